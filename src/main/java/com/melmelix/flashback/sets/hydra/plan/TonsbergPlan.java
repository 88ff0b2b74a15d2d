package com.melmelix.flashback.sets.hydra.plan;

import com.melmelix.tonsberg.TonsbergLayout;

/**
 * Tønsberg: the village layout standing in its clearing and fields, with
 * spruce forest and boulders all around. The ground is level with the village
 * grid near the middle, rolls further out and rises into mountains far away.
 */
public final class TonsbergPlan extends Plan {
    public static final TonsbergPlan INSTANCE = new TonsbergPlan();

    /** Ground level of the village grid. */
    public static final int G = 63;

    /**
     * The vertical range holds the deepest fill (y 40 up) and the mountain peaks: ground adds at
     * most about 40 + 150 + 13 + 1.2 above G, so roughly 267, and boulders and snow stand a few
     * cells higher; maxY is 272.
     */
    private static final int MIN_Y = 62 - 22, MAX_Y = 62 + 210;

    private TonsbergPlan() {}

    @Override
    public int minY() {
        return MIN_Y;
    }

    @Override
    public int maxY() {
        return MAX_Y;
    }

    // -- local coordinates --

    /** The village clearing. */
    static final int VX0 = -38, VZ0 = -50, VX1 = 38, VZ1 = 33;
    /** The fields next to the village clearing. */
    static final int FX0 = -46, FZ0 = 33, FX1 = 46, FZ1 = 66;

    /**
     * Footprints of the layout's parts in local coordinates, computed once
     * from the layout.
     */
    private static final int[][] PART_BOX = new int[TonsbergLayout.PARTS.length][];
    /** Parts drawn as burnt ruins. */
    private static final boolean[] BURNT = new boolean[TonsbergLayout.PARTS.length];
    static {
        // Each footprint is the rotated pair of opposite corners of the part's box, offset to the
        // part's position; min and max reorder them, since a rotation can swap which corner lies
        // lowest.
        for (int i = 0; i < TonsbergLayout.PARTS.length; i++) {
            var p = TonsbergLayout.PARTS[i];
            var b = TonsbergLayout.box(p);
            var m = TonsbergLayout.rotate(b[0], b[2], p.rot());
            var n = TonsbergLayout.rotate(b[3], b[5], p.rot());
            PART_BOX[i] = new int[]{
                    p.x() + Math.min(m[0], n[0]), p.z() + Math.min(m[1], n[1]),
                    p.x() + Math.max(m[0], n[0]), p.z() + Math.max(m[1], n[1])};
        }
        // Parts 4 and 8 are the burnt ones; the indices follow the order of TonsbergLayout.PARTS.
        BURNT[4] = true;
        BURNT[8] = true;
    }

    public static final int CHURCH_X = TonsbergLayout.PARTS[1].x();
    public static final int CHURCH_Z = TonsbergLayout.PARTS[1].z();

    /** Grid spacing of the spruce placement. */
    private static final int CELL = 7;
    /** Grid spacing of the boulder placement. */
    private static final int BOULDER = 19;

    /** A point given in the church's own coordinates, in local coordinates of the plan. */
    public static int[] church(int lx, int ly, int lz) {
        // Part 1 is the church; CHURCH_X and CHURCH_Z use the same index.
        var p = TonsbergLayout.PARTS[1];
        var r = TonsbergLayout.rotate(lx, lz, p.rot());
        return new int[]{p.x() + r[0], G + ly, p.z() + r[1]};
    }

    // -- terrain --

    /**
     * Height of the ground column at local (x,z): level around the village,
     * rolling further out, and rising into mountains far away.
     */
    public static int ground(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        double h = 0;
        if (r > 84) {                                              // rolling country beyond the village
            // The roll fades in over 40 blocks past r = 84, so the level ground has no step at the
            // edge: at r = 104, k = 0.5 and the swing is at most ±0.6.
            double k = Math.min(1, (r - 84) / 40);
            h += k * 2.4 * (M.fbm(x, z, 26.0, 31) - 0.5);
        }
        if (r > 150) {                                             // the mountains
            // Smoothstep on t eases the mountains in over r 150..380 with zero slope at both ends;
            // at r = 265, t = 0.5 gives 0.5 after easing.
            double t = Math.min(1, (r - 150) / 230);
            t = t * t * (3 - 2 * t);
            double ridge = M.fbm(x, z, 110.0, 5);
            h += t * (40 + 150 * ridge) + t * 26 * (M.noise(x, z, 23.0, 9) - 0.5);
        }
        // Rounding keeps the level middle exactly at G, because h is 0 there.
        return G + (int) Math.round(h);
    }

    /** Inside the village clearing or its fields, widened by margin; trees stay out of it. */
    static boolean clearing(int x, int z, int margin) {
        return inBox(x, z, VX0 - margin, VZ0 - margin, VX1 + margin, VZ1 + margin)
                || inBox(x, z, FX0 - margin, FZ0 - margin, FX1 + margin, FZ1 + margin);
    }

    @Override
    protected void column(int x, int z, int[] col) {
        int h = ground(x, z);
        boolean clear = clearing(x, z, 0);
        // Steepness is the sum of central differences along x and z; 4 or more counts as steep.
        // This takes four extra ground calls per column.
        boolean steep = Math.abs(ground(x + 1, z) - ground(x - 1, z))
                + Math.abs(ground(x, z + 1) - ground(x, z - 1)) >= 4;

        // the ground below the surface
        fill(col, 40, h - 4, M.c(6));
        // Only steep slopes well above the village get cell 6 right below the surface; elsewhere
        // the three cells under the top are 3.
        fill(col, h - 3, h - 1, M.c(steep && h > G + 30 ? 6 : 3));
        put(col, h, surface(x, z, h, steep, clear));

        // the village: every layout part whose footprint covers this column
        boolean village = false;
        for (int i = 0; i < PART_BOX.length; i++) {
            int[] b = PART_BOX[i];
            // The footprint test is a cheap rejection; the exact test in the part's own frame
            // follows, since the rotated box can be larger than the part.
            if (x < b[0] || x > b[2] || z < b[1] || z > b[3]) continue;
            var p = TonsbergLayout.PARTS[i];
            var m = TonsbergLayout.unrotate(x - p.x(), z - p.z(), p.rot());
            var bb = TonsbergLayout.box(p);
            if (m[0] < bb[0] || m[0] > bb[3] || m[1] < bb[2] || m[1] > bb[5]) continue;
            // Layout cells are placed from the part's depth (which may be below ground) up to the
            // top of its box, at G + ly; later parts overwrite earlier ones where footprints
            // overlap.
            for (int ly = TonsbergLayout.depth(p); ly <= bb[4]; ly++) {
                int cell = TonsbergLayout.at(p, m[0], ly, m[1]);
                if (TonsbergLayout.code(cell) == 0) continue;     // empty layout cell
                put(col, G + ly, scar(i, cell, x, G + ly, z, ly));
                village = true;
            }
        }

        // Scorching runs after the village so it reads what the parts left at ground level; layout
        // cells are charred only for the codes listed and only on about a third of columns.
        int top = get(col, G);
        if (scorched(x, z)) {                                      // burnt ground at village level
            if (!M.isTons(top)) {
                put(col, G, M.hash(x, 0, z, 41) % 3 == 0
                        ? M.c(110) : M.c(4));
            } else {
                int code = TonsbergLayout.code(M.tonsCell(top));
                if ((code == 2 || code == 3 || code == 9 || code == 8)
                        && M.hash(x, 0, z, 43) % 3 == 0) {
                    put(col, G, M.c(110));
                }
            }
        }

        // Columns covered by any part get neither meadow nor forest.
        if (!village && clear) {
            meadow(x, z, col);
        } else if (!village) {
            forest(x, z, h, col);
        }
    }

    /** The top cell of the ground column. */
    private static int surface(int x, int z, int h, boolean steep, boolean clear) {
        // Order matters: height beats steepness, and steepness beats the clearing, so a high steep
        // slope inside the clearing still shows rock.
        if (h > G + 92) return M.c(7);
        if (steep && h > G + 24) {
            return M.c(M.hash(x, 0, z, 3) % 4 == 0 ? 15 : 6);
        }
        if (clear) {
            // A narrow strip at x −1..1, z 22..44 gets its own surface mix inside the clearing.
            if (inBox(x, z, -1, 22, 1, 44)) {
                return M.c(M.hash(x, 0, z, 6) % 4 == 0 ? 4 : 24);
            }
            return M.c(M.fbm(x, z, 9.0, 12) > 0.72 ? 4 : 2);
        }
        double n = M.fbm(x, z, 14.0, 7);
        if (h > G + 60) return M.c(n > 0.55 ? 4 : 6);
        return M.c(n > 0.62 ? 4 : (n > 0.40 ? 5 : 2));
    }

    /** Patches of burnt ground in the village, sparing a strip in its middle. */
    static boolean scorched(int x, int z) {
        // The strip x −6..6, z −42..−6 is never scorched, and scorching stops at z 30, short of
        // the clearing's edge at 33.
        return !inBox(x, z, -6, -42, 6, -6)
                && inBox(x, z, VX0, VZ0, VX1, 30)
                && M.fbm(x, z, 7.0, 77) > 0.69;
    }

    /**
     * The cell a layout part puts at this voxel, weathered: some cells of
     * code 27 are replaced outside the church, and burnt parts lose or char
     * part of their cells.
     */
    private static int scar(int part, int cell, int x, int y, int z, int ly) {
        int code = TonsbergLayout.code(cell);
        // Part 1, the church, always keeps its code-27 cells; elsewhere about 40% of them become
        // air.
        if (code == 27 && part != 1 && M.hash(x, y, z, 51) % 100 < 40)
            return M.c(1);
        if (!BURNT[part]) return M.tons(part, cell);
        return switch (code) {
            case 10, 11, 12, 13, 14, 15, 50, 63 -> {
                if (M.hash(x, y, z, 54) % 100 < 34)
                    yield M.c(M.hash(x, y, z, 55) % 3 == 0 ? 109 : 110);
                yield M.tons(part, cell);
            }
            case 16, 17, 18, 19, 20, 21 -> {
                // In burnt parts, cells of these codes at 5 or more layout levels up are cut away
                // by a coherent noise mask, seeded per part, so holes form patches rather than
                // speckle.
                if (ly >= 5 && M.noise(x, z, 3.2, 52 + part) < 0.48)
                    yield M.c(1);
                if (M.hash(x, y, z, 53) % 4 == 0) yield M.c(110);
                yield M.tons(part, cell);
            }
            case 30, 33, 34, 39, 41, 42, 43 -> M.c(1);
            default -> M.tons(part, cell);
        };
    }

    // -- the open ground of the clearing --

    private void meadow(int x, int z, int[] col) {
        int top = get(col, G);
        // Layout cells and anything already standing on the ground are left alone.
        if (M.isTons(top) || get(col, G + 1) != 0) return;
        int code = M.code(top);
        if (code == 2) {
            int r = M.hash(x, 1, z, 61) % 100;
            if (r < 9) {
                put(col, G + 1, M.c(22));
            } else if (r < 11 && inBox(x, z, FX0, FZ0 + 4, FX1, FZ1)) {
                put(col, G + 1, M.c(20));
            }
        }
        if (scorched(x, z) && M.hash(x, 2, z, 62) % 220 == 0)
            put(col, G + 1, M.c(106, 3));
    }

    // -- the forest --

    private void forest(int x, int z, int h, int[] col) {
        // spruces: at most one per 7×7 cell; the neighbouring cells are checked
        // too, since a crown reaches over the border of its cell
        int gi = Math.floorDiv(x, 7), gj = Math.floorDiv(z, 7);
        for (int i = gi - 1; i <= gi + 1; i++)
            for (int j = gj - 1; j <= gj + 1; j++) {
                // About 74% of grid cells hold a spruce. Its trunk is placed 1..5 into its 7-wide
                // cell, so a crown of radius up to 4.6 can reach into either neighbour; a 3×3
                // neighbourhood covers that.
                if (M.rand(i, 0, j, 101) > 0.74) continue;
                int tx = i * 7 + 1 + M.hash(i, 1, j, 102) % 5;
                int tz = j * 7 + 1 + M.hash(i, 2, j, 103) % 5;
                double q = M.rand(i, 3, j, 104);
                int size = q < 0.14 ? 2 : 1;
                // The ternary binds as size 2 → 4.6, else 2.6 plus up to 0.9.
                double r = size == 2 ? 4.6 : 2.6 + M.rand(i, 4, j, 105) * 0.9;
                int height = size == 2 ? 20 + M.hash(i, 5, j, 106) % 9 : 9 + M.hash(i, 5, j, 106) % 8;
                // keep the crown out of the clearing, with a ragged edge
                int ragged = (int) Math.round((M.noise(tx, tz, 11.0, 107) - 0.5) * 10);
                // The margin is the crown radius plus one, shifted by up to ±5 of noise; a
                // negative result lets the crown reach into the clearing.
                if (clearing(tx, tz, (int) Math.ceil(r) + 1 - ragged)) continue;
                int base = ground(tx, tz) + 1;
                // No spruces above G + 70.
                if (base > G + 70) continue;
                Spruce.draw(this, col, x, z, tx, tz, base, size, height, r, i * 31 + j);
            }
        // boulders
        int bi = Math.floorDiv(x, 19), bj = Math.floorDiv(z, 19);
        for (int i = bi - 1; i <= bi + 1; i++)
            for (int j = bj - 1; j <= bj + 1; j++) {
                if (M.rand(i, 0, j, 201) > 0.4) continue;
                // Boulders sit 3..15 into their 19-wide cell and are at most 2.9 wide in radius,
                // so they rarely cross the cell border; the neighbours are checked anyway.
                double bx = i * 19 + 3 + M.hash(i, 1, j, 202) % 13;
                double bz = j * 19 + 3 + M.hash(i, 2, j, 203) % 13;
                double br = 1.3 + M.rand(i, 3, j, 204) * 1.6;
                double d = Math.hypot(x - bx, z - bz);
                if (d > br) continue;
                if (clearing((int) bx, (int) bz, 4)) continue;
                // A boulder is a flattened dome: height √(br² − d²)·0.85 above its centre's
                // ground, and it is stacked from this column's own ground upward, so on a slope it
                // can be shorter than that on one side.
                int bh = (int) Math.round(Math.sqrt(br * br - d * d) * 0.85);
                int base = ground((int) bx, (int) bz);
                for (int y = h + 1; y <= base + bh; y++) {
                    int m = M.hash(x, y, z, 205) % 10;
                    put(col, y, M.c(y == base + bh
                            ? (m < 6 ? 17 : 14)
                            : (m < 4 ? 16 : (m < 7 ? 17 : 15))));
                }
            }
        // the forest floor
        if (get(col, h + 1) == 0) {
            int code = M.code(get(col, h));
            if (code == 2 || code == 5 || code == 4) {
                int r = M.hash(x, 7, z, 301) % 100;
                if (r < 7) {
                    put(col, h + 1, M.c(20));
                } else if (r < 9) {
                    put(col, h + 1, M.c(21));
                    // A two-high plant takes cells h+1 and h+2; if h+2 is occupied it falls back
                    // to the one-high cell 20.
                    if (get(col, h + 2) == 0) put(col, h + 2, M.c(21, 0, true, 0));
                    else put(col, h + 1, M.c(20));
                } else if (r < 10 && code != 4) {
                    put(col, h + 1, M.c(23));
                } else if (r < 16 && code == 2) {
                    put(col, h + 1, M.c(22));
                }
            }
        }
        // Above G + 92 the surface is cell 7 and the canopies get snow; the layer is 1..3 thick.
        if (h > G + 92) {
            Spruce.snowOnLeaves(col, x, z, 7);                   // snow on the canopies
            if (get(col, h + 1) == 0)
                put(col, h + 1, M.c(8, 0, false, 1 + M.hash(x, 0, z, 8) % 3));
        }
    }
}
