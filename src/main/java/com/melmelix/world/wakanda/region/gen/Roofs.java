package com.melmelix.world.wakanda.region.gen;

/**
 * Gabled and hipped roofs of full blocks, slabs and locally oriented stairs, placed through a {@link Frame}.
 *
 * <p>Hip geometry, at inset depth {@code k}: the ring's edges are stairs, its corners are full blocks and its inside is cleared; once the ring
 * is two blocks thin or less, the crown is a line of full blocks capped with slabs, or slabs alone when it is one block thin.
 */
public final class Roofs {

    private Roofs() {}

    /**
     * Material to full block: woods take planks, brick and tile families take the plural, anything else is itself.
     */
    static String full(String m) {
        return switch (m) {
            case "oak",
                    "spruce",
                    "jungle",
                    "acacia",
                    "dark_oak",
                    "mangrove",
                    "cherry",
                    "bamboo" -> m + "_planks";
            case "stone_brick" -> m + "s";
            case "polished_blackstone_brick" -> m + "s";
            case "mud_brick", "deepslate_tile", "deepslate_brick", "tuff_brick" -> m + "s";
            default -> m;
        };
    }

    /**
     * A hip roof over the rectangle {@code [u0,u1] x [v0,v1]}, climbing one level per inset to a ridge.
     */
    public static void hip(Frame f, int u0, int v0, int u1, int v1, int y, String m) {
        String st = m + "_stairs";
        Blk block = Blk.of(full(m));
        Blk slab = Blk.slab(m + "_slab", false);
        // Each pass shrinks the rectangle by one on every side and climbs one level, so a 7 by 5
        // base takes passes k = 0 and 1 before reaching the ridge at k = 2.
        for (int k = 0; ; k++) {
            int a0 = u0 + k, a1 = u1 - k, b0 = v0 + k, b1 = v1 - k;
            // The rectangle has inverted on an axis, which can only happen when the input itself
            // is inverted; nothing is placed then.
            if (a0 > a1 || b0 > b1) return;
            // Once either axis spans two blocks or fewer the ring would have no inside, so this
            // becomes the crown and ends the roof.
            if (a1 - a0 <= 1 || b1 - b0 <= 1) {
                // Ridge: full blocks topped with slabs, or slabs alone when one block thin.
                boolean wide = (a1 - a0) >= 1 && (b1 - b0) >= 1;
                f.fill(a0, y + k, b0, a1, y + k, b1, wide ? block : slab);
                if (wide) f.fill(a0, y + k + 1, b0, a1, y + k + 1, b1, slab);
                return;
            }
            for (int u = a0; u <= a1; u++) {
                for (int v = b0; v <= b1; v++) {
                    boolean eu0 = u == a0, eu1 = u == a1, ev0 = v == b0, ev1 = v == b1;
                    // Cells off every edge are cleared so blocks left inside the ring from earlier
                    // passes don't show under the stairs above.
                    if (!(eu0 || eu1 || ev0 || ev1)) {
                        f.set(u, y + k, v, B.AIR);
                    } else if ((eu0 || eu1) && (ev0 || ev1)) {
                        f.set(u, y + k, v, block); // corner fill
                    } else if (eu0) {
                        // Edges at u = a0 and u = a1 take facing codes 1 and 3, which are
                        // opposite; v edges take 0 and 2, so each edge faces back toward its own
                        // side.
                        f.set(u, y + k, v, f.stairs(st, 1));
                    } else if (eu1) {
                        f.set(u, y + k, v, f.stairs(st, 3));
                    } else if (ev0) {
                        f.set(u, y + k, v, f.stairs(st, 0));
                    } else {
                        f.set(u, y + k, v, f.stairs(st, 2));
                    }
                }
            }
        }
    }

    /**
     * A gable roof: two pitches climbing to a ridge along {@code v}. {@code pitch} is the rise in blocks per step inward; only the top layer of
     * each step is stairs. Gable-end infill is {@code gable}, or air when null.
     */
    public static void gable(
            Frame f, int u0, int v0, int u1, int v1, int y, String m, Blk gable, int pitch) {
        String st = m + "_stairs";
        Blk block = Blk.of(full(m));
        Blk slab = Blk.slab(m + "_slab", false);
        // For u0 = 0 and u1 = 6, half is 3 and mid is 3; the pitches meet in the single column u =
        // 3.
        int half = (u1 - u0) / 2;
        int mid = u0 + half;
        // True when the width u1 - u0 + 1 is odd, meaning the two pitches meet in one shared
        // column.
        boolean odd = ((u1 - u0) % 2) == 0;
        for (int k = 0; k <= half; k++) {
            int ua = u0 + k, ub = u1 - k;
            for (int p = 0; p < pitch; p++) {
                // Each inward step rises pitch levels, so with pitch 2, step k = 1 fills heights y
                // + 2 and y + 3.
                int yy = y + k * pitch + p;
                for (int v = v0; v <= v1; v++) {
                    // Both pitches have reached the same column: a solid stack topped with a slab.
                    if (ua == ub) {
                        f.set(ua, yy, v, p == pitch - 1 ? slab : block);
                        continue;
                    }
                    if (p == pitch - 1) {
                        f.set(ua, yy, v, f.stairs(st, 1));
                        f.set(ub, yy, v, f.stairs(st, 3));
                    } else {
                        f.set(ua, yy, v, block);
                        f.set(ub, yy, v, block);
                    }
                    if (ub - ua > 1) { // between the pitches
                        // Infill goes one row inside each end, at v0 + 1 and v1 - 1; every other
                        // row between the pitches is air.
                        boolean end = v == v0 + 1 || v == v1 - 1;
                        for (int u = ua + 1; u < ub; u++)
                            f.set(u, yy, v, end && gable != null ? gable : B.AIR);
                    }
                }
            }
        }
        // Ridge caps for an even width: slabs over the two middle columns.
        if (!odd) {
            for (int v = v0; v <= v1; v++) {
                // Sits one level above the top layer of the last pitch step, k = half.
                f.set(mid, y + (half + 1) * pitch, v, slab);
                f.set(mid + 1, y + (half + 1) * pitch, v, slab);
            }
        }
    }
}
