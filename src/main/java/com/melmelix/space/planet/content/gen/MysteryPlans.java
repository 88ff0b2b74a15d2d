/*
 * Lays out a small landmark around the POI floor height y, inside a 33 by 33 column box that runs
 * from y-6 to y+16. build picks one layout by theme and falls back to a cairn. Each layout method
 * writes blocks relative to the centre and marks one chest with the MYSTERY loot ordinal. build
 * adds the entry and lore marks at the centre after the layout. The array, lander and cairn clear
 * their site with TownPlans.clear; the monolith cuts its own bowl and the capsule carves only its
 * interior. Variation is drawn from Plans.hash on the POI and local coordinates.
 */
package com.melmelix.space.planet.content.gen;

/** Layouts for mystery landmarks: one per theme, with a cairn as the fallback. */
final class MysteryPlans {

    private MysteryPlans() {
    }

    static Plan build(Poi poi) {
        int y = poi.floor();
        // The u and v bounds of ±16 cover the monolith bowl (radius 10.5) and the capsule (v ±10).
        // y-6 matches the capsule's lowest scanned layer.
        Plan.Builder b = new Plan.Builder(poi, -16, 16, y - 6, y + 16, -16, 16);
        switch (poi.theme()) {
            case MOON -> monolith(b, y);      // the obsidian monolith
            case MERCURY -> array(b, y);      // the panel array
            case PHOBOS -> lander(b, y);      // the crashed lander
            case ENCELADUS -> frozen(b, y);   // the buried capsule
            default -> cairn(b, y);           // stone cairn everywhere else
        }
        // Written after the layout, at the centre, one block above the floor.
        b.mark(Plan.Type.ENTRY, 0, y + 1, 0, 14);
        b.mark(Plan.Type.LORE, 0, y + 1, 0, 0);
        return b.build();
    }

    /** The black monolith with its seam, in a shallow cleared bowl. */
    static void monolith(Plan.Builder b, int y) {
        for (int u = -11; u <= 11; u++) {
            for (int v = -11; v <= 11; v++) {
                double dist = Math.hypot(u, v);
                if (dist > 10.5) {
                    continue;
                }
                // Inside radius 6 the air starts at y instead of y+1, which lowers that disc's
                // floor to y-1. The air reaches y+14 everywhere in the bowl.
                int dip = dist < 6 ? 1 : 0;
                // Gravel goes only on the outer ring (8.5 to 10.5), where dip is 0, and only where
                // the hash is below 0.3.
                if (dist > 8.5 && Plans.hash(b.poi(), u, v) < 0.3) {
                    b.set(u, y - dip, v, CMat.GRAVEL);
                }
                for (int h = y - dip + 1; h <= y + 14; h++) {
                    b.set(u, h, v, CMat.AIR);
                }
            }
        }
        // Seven mounds on radius 8; the even k (0, 2, 4, 6) get a second block.
        for (int k = 0; k < 7; k++) { // stone mounds ringing it
            double a = 2 * Math.PI * k / 7;
            int u = (int) Math.round(8 * Math.cos(a));
            int v = (int) Math.round(8 * Math.sin(a));
            b.set(u, y + 1, v, CMat.POLISHED_ANDESITE);
            if (k % 2 == 0) {
                b.set(u, y + 2, v, CMat.POLISHED_ANDESITE);
            }
        }
        for (int h = 0; h <= 12; h++) { // the monolith: a black blade with a seam
            // The blade is three wide in u below h=8 and one wide above. Rows 11 and 12 keep only
            // v=0, so the tip is a single column.
            int w = h < 8 ? 1 : 0;
            for (int u = -w; u <= w; u++) {
                for (int v = -1; v <= 1; v++) {
                    if (h < 11 || v == 0) {
                        // The two conditions form one crying-obsidian column at u=0, v=-1. The
                        // first covers h 1..7, where w is 1; the second covers h 8..10.
                        boolean seam = (u == 0 && v == -1 && h >= 1 && h <= 9 && w == 1)
                                || (u == 0 && v == -1 && h >= 8 && h <= 10);
                        b.set(u, y + h, v, seam ? CMat.CRYING_OBSIDIAN : CMat.OBSIDIAN);
                    }
                }
            }
        }
        b.set(0, y + 13, 0, CMat.END_ROD);
        // The chest lies inside the dipped disc (dist 3), whose floor is y-1, so it rests at y.
        b.set(0, y, -3, CMat.CHEST_S);
        b.set(0, y + 1, -3, CMat.AIR);
        b.mark(Plan.Type.CHEST, 0, y, -3, Plan.Loot.MYSTERY.ordinal());
    }

    /** An array of concrete panels in rows, some of them toppled. */
    static void array(Plan.Builder b, int y) {
        TownPlans.clear(b, 14, y, 8);
        // Four rows at v -9, -4, 1 and 6, and three columns starting at u -12, -5 and 2. Each
        // panel is 5 long in u and 3 deep in v.
        for (int row = 0; row < 4; row++) {
            int v = -9 + row * 5;
            for (int col = 0; col < 3; col++) {
                int u0 = -12 + col * 7;
                // A hash below 0.4 lays the panel flat at y+1 with no post. Otherwise it stands on
                // bars at y+1..y+2.
                boolean toppled = Plans.hash(b.poi(), row, col) < 0.4;
                if (!toppled) { // stubby support post
                    b.set(u0 + 2, y + 1, v, CMat.IRON_BARS);
                    b.set(u0 + 2, y + 2, v, CMat.IRON_BARS);
                }
                for (int du = 0; du < 5; du++) { // the 5-wide panel, slight staggered tilt
                    for (int dv = -1; dv <= 1; dv++) {
                        // Standing panels tilt, with dv -1 and 0 at y+3 and dv 1 at y+4, and
                        // trapdoors on both u ends. Toppled panels instead stripe blue and black
                        // along u.
                        int py = toppled ? y + 1 : y + 3 + (dv < 0 ? 0 : dv > 0 ? 1 : 0);
                        CMat m = (du == 0 || du == 4) ? CMat.IRON_TRAPDOOR
                                : CMat.BLUE_CONCRETE;
                        if (toppled) {
                            m = du % 2 == 0 ? CMat.BLUE_CONCRETE : CMat.BLACK_CONCRETE;
                        }
                        b.set(u0 + du, py, v + dv, m);
                    }
                }
            }
        }
        // control drum beside the rows
        Plans.Pal p = Plans.pal(Poi.Theme.GANYMEDE);
        TownPlans.drum(b, p, 10, 10, y, 3, 4, 1);
        b.set(10, y + 1, 12, CMat.CHEST_N);
        b.mark(Plan.Type.CHEST, 10, y + 1, 12, Plan.Loot.MYSTERY.ordinal());
        b.set(9, y + 1, 11, CMat.COPPER_BULB);
    }

    /** A crashed lander standing on its legs. */
    static void lander(Plan.Builder b, int y) {
        TownPlans.clear(b, 10, y, 10);
        // Leaves three blocks of leg, y+1..y+3, under the body.
        int by = y + 4; // body bottom
        for (int u = -3; u <= 3; u++) { // faceted body
            for (int v = -3; v <= 3; v++) {
                // The body is a diamond |u|+|v| <= 4 cut from a 7x7 square, four blocks tall. Only
                // the shell (sides, bottom and top) is solid.
                if (Math.abs(u) + Math.abs(v) > 4) {
                    continue;
                }
                for (int h = by; h <= by + 3; h++) {
                    boolean shell = Math.abs(u) == 3 || Math.abs(v) == 3 || Math.abs(u) + Math.abs(v) == 4
                            || h == by || h == by + 3;
                    // Windows sit at by+1 where the shell crosses an axis, that is (±3, 0) and (0,
                    // ±3).
                    b.set(u, h, v, !shell ? CMat.AIR
                            : h == by + 3 ? CMat.CHISELED_COPPER
                            : (h == by + 1 && (u == 0 || v == 0)) ? CMat.ORANGE_GLASS
                            : CMat.CUT_COPPER);
                }
            }
        }
        b.set(0, by + 4, 0, CMat.LIGHTNING_ROD); // sensor mast
        b.set(1, by + 4, 1, CMat.IRON_BARS);
        b.set(1, by + 5, 1, CMat.SMOOTH_STONE_SLAB);
        // hatch on the +v face, with copper slab steps down
        b.set(0, by + 1, 3, CMat.AIR);
        b.set(0, by + 2, 3, CMat.AIR);
        for (int i = 1; i <= 4; i++) {
            b.set(0, by + 1 - i, 3 + i, CMat.CUT_COPPER_SLAB);
        }
        int[][] legs = {{4, 4}, {-4, 4}, {4, -4}, {-4, -4}};
        for (int i = 0; i < 4; i++) {
            int lu = legs[i][0];
            int lv = legs[i][1];
            // Leg i=2 at (4, -4) stops one block lower and carries a chain at y+2.
            int top = by - (i == 2 ? 1 : 0); // one leg is a block short, with a chain link
            for (int h = y + 1; h < top; h++) {
                b.set(lu, h, lv, i == 2 && h == y + 2 ? CMat.CHAIN : CMat.IRON_BARS);
            }
            b.set(lu, y, lv, CMat.IRON_TRAPDOOR); // foot plate on the surface
            // Adds a copper block at (±3, ±3) on the body's bottom layer, diagonally above each
            // leg top, where the diamond (|u|+|v| = 6) has none.
            b.set(lu - Integer.signum(lu), by, lv - Integer.signum(lv), CMat.CUT_COPPER);
        }
        // The chest sits on the body's floor, inside the hull.
        b.set(-1, by + 1, -1, CMat.CHEST_S);
        b.mark(Plan.Type.CHEST, -1, by + 1, -1, Plan.Loot.MYSTERY.ordinal());
        b.set(1, by + 2, -2, CMat.COPPER_BULB);
    }

    /** Frozen memories: a tilted capsule half-buried in ice. */
    static void frozen(Plan.Builder b, int y) {
        // a capsule along the segment a→b, tapering toward the top end
        double ax = 0;
        double ay = y - 5;
        double az = -7;
        double bx = 0;
        double by = y + 10;
        double bz = 7;
        double lx = bx - ax;
        double ly = by - ay;
        double lz = bz - az;
        // The axis runs from (0, y-5, -7) to (0, y+10, 7), so len is sqrt(15² + 14²), about 20.5.
        double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
        for (int u = -6; u <= 6; u++) {
            for (int v = -10; v <= 10; v++) {
                for (int py = y - 6; py <= y + 12; py++) {
                    double px = u - ax;
                    double wy = py - ay;
                    double pz = v - az;
                    // t is the cell's projection onto the axis as a fraction of its length. Cells
                    // past either end are skipped, which gives the capsule flat ends.
                    double t = (px * lx + wy * ly + pz * lz) / (len * len);
                    if (t < 0 || t > 1) {
                        continue;
                    }
                    // c is the offset from the nearest axis point, so d is the cell's distance to
                    // the axis.
                    double cx = px - lx * t;
                    double cy = wy - ly * t;
                    double cz = pz - lz * t;
                    double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
                    // The radius holds at 3.4 up to t=0.7, then shrinks as a square root. At t=1
                    // it is 3.4·sqrt(1 - 0.3/0.32) = 0.85, so the top end never closes to a point.
                    double r = t < 0.7 ? 3.4 : 3.4 * Math.sqrt(Math.max(0, 1 - (t - 0.7) / 0.32));
                    if (d > r) {
                        continue;
                    }
                    if (d > r - 1.0) { // the hull
                        // The hull is the outer one-block layer. Glass goes where the cell lies
                        // more than 0.8 above the axis near the top end. Elsewhere, bands repeat
                        // every 4 blocks along the axis: deepslate at 0, cyan at 2 on the u>1
                        // side, iron otherwise.
                        b.set(u, py, v, cy > 0.8 && t > 0.62 ? CMat.TINTED_GLASS
                                : ((int) Math.floor(t * len)) % 4 == 0
                                ? CMat.POLISHED_DEEPSLATE
                                : u > 1 && ((int) Math.floor(t * len)) % 4 == 2
                                ? CMat.CYAN_CONCRETE : CMat.IRON_BLOCK);
                    } else if (py > y - 1) { // hollow interior above ground
                        // Only cells from y upward are cleared, so the buried part below ground
                        // keeps what was there.
                        b.set(u, py, v, CMat.AIR);
                    }
                }
            }
        }
        for (int u = -7; u <= 7; u++) { // ice scattered on the floor
            for (int v = -10; v <= 3; v++) {
                // The ellipse is centred on v=-4. A null from b.get means the cell has not been
                // set yet, so ice never replaces the capsule.
                double d = Math.hypot(u * 0.9, (v + 4) * 0.7);
                double h = Plans.hash(b.poi(), u * 3, v * 5);
                if (d < 6.5 && h < 0.55 && b.get(u, y + 1, v) == null) {
                    b.set(u, y + 1, v, h < 0.2 ? CMat.BLUE_ICE : CMat.PACKED_ICE);
                    // The lowest hashes (below 0.1) stack a second block when that cell is also
                    // free.
                    if (h < 0.1 && b.get(u, y + 2, v) == null) {
                        b.set(u, y + 2, v, CMat.PACKED_ICE);
                    }
                }
            }
        }
        // Cut after the hull and ice so the doorway through the hull at u 3..4 stays open. The
        // floor at y then replaces the air the interior pass left there.
        b.fill(3, 4, y + 1, y + 2, -2, -1, CMat.AIR); // doorway
        b.fill(-1, 2, y, y, -3, 0, CMat.POLISHED_DEEPSLATE); // floor
        b.fill(-1, 2, y + 1, y + 3, -3, 0, CMat.AIR); // keep inside hollow
        b.set(0, y + 1, -2, CMat.CHEST_E);
        b.mark(Plan.Type.CHEST, 0, y + 1, -2, Plan.Loot.MYSTERY.ordinal());
    }

    /** Fallback: a ring of standing stones around an amethyst marker. */
    static void cairn(Plan.Builder b, int y) {
        TownPlans.clear(b, 11, y, 8);
        for (int u = -10; u <= 10; u++) { // deepslate center pad
            for (int v = -10; v <= 10; v++) {
                double dist = Math.hypot(u, v);
                // Only cells within 3.5 of the centre are set: polished inside 2, tiles in the
                // ring.
                if (dist < 3.5) {
                    b.set(u, y, v, dist < 2 ? CMat.POLISHED_DEEPSLATE : CMat.DEEPSLATE_TILES);
                }
            }
        }
        for (int k = 0; k < 7; k++) { // standing stones
            double a = 2 * Math.PI * k / 7 + 0.3;
            int u = (int) Math.round(7 * Math.cos(a));
            int v = (int) Math.round(7 * Math.sin(a));
            // The height is 3 plus the truncated hash times 3, so a hash in [0,1) gives 3 to 5
            // blocks, with a chiseled top.
            int h = 3 + (int) (Plans.hash(b.poi(), k, 3) * 3);
            for (int i = 1; i <= h; i++) {
                b.set(u, y + i, v, i == h ? CMat.CHISELED_DEEPSLATE : CMat.DEEPSLATE_BRICKS);
            }
            // k = 0, 3 and 6 get one more brick above the chiseled top.
            if (k % 3 == 0) {
                b.set(u, y + h + 1, v, CMat.DEEPSLATE_BRICKS);
            }
        }
        // A 3x3 plinth at y+1 carries amethyst at y+2 and y+3 with an end rod on top, and lights
        // on its four sides at y+2.
        b.fill(-1, 1, y + 1, y + 1, -1, 1, CMat.POLISHED_DEEPSLATE);
        b.set(0, y + 2, 0, CMat.AMETHYST);
        b.set(0, y + 3, 0, CMat.AMETHYST);
        b.set(0, y + 4, 0, CMat.END_ROD);
        for (int[] off : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            b.set(off[0], y + 2, off[1], CMat.PEARL_LIGHT);
        }
        // The chest sits at v=2, just past the plinth's edge, on the tile ring of the pad.
        b.set(0, y + 1, 2, CMat.CHEST_S);
        b.mark(Plan.Type.CHEST, 0, y + 1, 2, Plan.Loot.MYSTERY.ordinal());
    }
}
