/*
 * Picks the block material for each cell of three palace wings: two great halls built from one
 * GreatHall layout (Heroes and Treasury), a library, and a chambers suite with a balcony. Each
 * piece's at(x, y, z) turns world coordinates into a local column lx and a height k = y - 115,
 * then tests cells in a fixed order of corridor, walls, floor, vault or ceiling, and finally
 * interior furnishings, returning a Mat or null. Library and Chambers sit mirrored about x = 0 and
 * share NX0, NZ0..NZ1, NDOOR_Z and sideCorridor, so their doors and corridors line up. Shared
 * helpers such as skin, vaultK, statue and heroAt keep wall cladding, vault height and statue
 * placement consistent across pieces.
 */
package com.melmelix.world.asgard.gen;

public final class RoyalWings {

    /**
     * Great-hall footprint: GX0..GX1 is measured in the local lx, GZ0..GZ1 in world z, and GCZ =
     * (72 + 136) / 2 is the hall's centre line. G_WALL and G_RISE set the vault height, and the
     * G_DOOR constants size the west door.
     */
    static final int GX0 = 38;
    static final int GX1 = 106;
    static final int GZ0 = 72;
    static final int GZ1 = 136;
    static final int GCZ = 104;
    static final int G_WALL = 24;
    static final int G_RISE = 14;
    static final int G_DOOR_HW = 4;
    static final int G_DOOR_H = 14;

    private RoyalWings() { }

    /**
     * Outer wall cladding. Cells at or above top become the gold cap. For along = 41 (m = 1) and k
     * = 5, floorMod(5, 20) = 5 gives GLASS, so windows run in bands k 3..17, 23..37 and so on. The
     * k > 0 test stops negative heights from wrapping into a band, since floorMod(-5, 20) = 15.
     * Even m gives fluted gold and odd m gives plain gold.
     */
    static Mat skin(int along, int k, int top) {
        if (k >= top) return Mat.GOLD_BLOCK;
        int m = Math.floorMod(along, 4);
        if (m == 1 && Math.floorMod(k, 20) >= 3 && Math.floorMod(k, 20) <= 17 && k > 0) return Mat.GLASS;
        return (m % 2 == 0) ? Mat.GOLD_FLUTED : Mat.GOLD;
    }

    /**
     * The four statue columns are 13 apart, matching rib() (50, 63, 76, 89). The rows sit at z 80
     * and 128, 24 either side of GCZ, and the great statue stands at lx 97.
     */
    public static final int[] STATUE_X = { 50, 63, 76, 89 };
    public static final int STATUE_ZN = GCZ - 24;
    public static final int STATUE_ZS = GCZ + 24;
    public static final int GREAT_X = GX1 - 9;

    /**
     * Half width and height of the plinths, plus the figure scales passed to Statues.at.
     */
    static final int PLINTH_HW = 2;
    static final int PLINTH_H = 3;
    static final int GREAT_HW = 3;
    static final int GREAT_H = 4;
    static final double GREAT_SCALE = 1.8;
    static final double SIDE_SCALE = 1.25;

    /**
     * Centre column of the treasury dais and the radius of its ring of glass cases.
     */
    public static final int DAIS_X = 72;
    static final double CASE_RING = 16.0;

    /**
     * Library and chambers layout. NX0, NX1 and CH_X1 are local lx, while RUNE_X and STAIR_X0/X1
     * are world x. Because Library uses lx = -x, RUNE_X = -62 falls at lx 62 and the stair lane at
     * lx 31..33.
     */
    static final int NX0 = 24;
    static final int NX1 = 100;
    static final int NZ0 = -172;
    static final int NZ1 = -108;
    static final int NDOOR_Z = -121;
    static final int NDOOR_HW = 3;
    static final int LIB_H = 28;
    static final int GAL_K = 11;
    static final int GAL_W = 4;
    public static final int RUNE_X = -62;
    public static final int RUNE_Z = -140;
    static final double RUNE_R = 10.0;
    static final int STAIR_X0 = -33;
    static final int STAIR_X1 = -31;
    static final int STAIR_Z0 = -127;
    static final int STAIR_LANDING = 3;
    static final int POST_STEP = 6;
    static final int CH_H = 20;
    static final int CH_X1 = 80;
    static final int BED_X = 75;
    static final int HEARTH_X = 52;
    static final int BALC_X0 = 38;
    static final int BALC_X1 = 66;
    static final int BALC_OUT = 10;

    /**
     * Vault height over a hall row. It falls off as the square of the distance from the centre
     * line. dz = 0 gives 24 + 14 = 38. dz = 15 gives t = 0.5 and 14 × 0.75 = 10.5, which rounds to
     * 11, for a height of 35. Any |dz| ≥ 30 gives G_WALL, so the side walls (dz ±32) meet the
     * vault at 24.
     */
    static int vaultK(int dz) {
        double half = 30.0;
        double t = Math.min(1, Math.abs(dz) / half);
        return G_WALL + (int) Math.round(G_RISE * (1 - t * t));
    }

    /**
     * Uses the same eight angles as Treasury.inside, so these entries match the ring cases it
     * builds. For i = 0 the angle is 22.5°, giving the offset (round(14.78), round(6.12)) = (15,
     * 6) and the cell (87, 110). The ninth entry is the dais centre. The third number is 2 for
     * ring entries and 5 for the centre.
     */
    public static int[][] treasuryCases() {
        int[][] out = new int[9][];
        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 8 + i * Math.PI / 4;
            out[i] = new int[]{ DAIS_X + (int) Math.round(Math.cos(a) * CASE_RING),
                    GCZ + (int) Math.round(Math.sin(a) * CASE_RING), 2 };
        }
        out[8] = new int[]{ DAIS_X, GCZ, 5 };
        return out;
    }

    /**
     * Shared shell for both great halls. sx is the x sign: +1 takes the box x 24..GX1, -1 mirrors
     * it to -GX1..-24. Subclasses only fill in the floor, inner-wall and interior hooks.
     */
    abstract static class GreatHall extends Piece {
        final int sx;

        GreatHall(int order, int sx) {
            super(order, new Box(sx > 0 ? 24 : -GX1, 113, GZ0, sx > 0 ? GX1 : -24, 156, GZ1));
            this.sx = sx;
        }

        @Override
        protected Mat at(int x, int y, int z) {
            // Multiplying by sx mirrors the Heroes hall into the same local layout as the
            // Treasury. k = 0 is the walking level at y 115.
            int lx = x * sx, k = y - 115, dz = z - GCZ;
            int adz = Math.abs(dz);
            // Columns lx 24..37 lie between the box edge and the hall wall and hold the entry
            // corridor.
            if (lx < GX0) return corridor(lx, k, dz);

            // Walls are two blocks thick on every side. The vault height is worked out once per
            // cell, and nothing is placed more than two layers above it.
            boolean wallX = lx <= GX0 + 1 || lx >= GX1 - 1;
            boolean wallZ = z <= GZ0 + 1 || z >= GZ1 - 1;
            int ceil = vaultK(dz);
            if (k > ceil + 2) return null;
            if (!wallX && !wallZ) {
                // Only k = -1 is floor. Deeper cells inside the hall get nothing.
                if (k < 0) return k == -1 ? floor(lx, dz) : null;
                // Two layers sit over the vault surface, cream directly above it and gold on top.
                if (k > ceil) return k == ceil + 1 ? Mat.CREAM : Mat.GOLD;
                if (k == ceil) return vault(lx, dz);
                Mat m = inside(lx, k, dz);
                return m != null ? m : Mat.AIR;
            }
            boolean outer = lx == GX0 || lx == GX1 || z == GZ0 || z == GZ1;
            // The west door is cut through both wall layers: 9 wide (|dz| ≤ 4) and k 0..14. It is
            // framed at |dz| = 5 with a lintel at k = 15.
            if (lx <= GX0 + 1 && adz <= G_DOOR_HW && k >= 0 && k <= G_DOOR_H) return Mat.AIR;
            if (lx <= GX0 + 1 && (adz == G_DOOR_HW + 1 && k >= 0 && k <= G_DOOR_H + 1
                    || adz <= G_DOOR_HW + 1 && k == G_DOOR_H + 1)) return Mat.GOLD_BLOCK;
            if (k < 0) return Mat.CREAM;
            // The outer face follows the vault profile. On the long walls along is lx; on the end
            // walls it is z, and the gold cap starts at vaultK(dz). This gives the end walls a
            // gable that peaks at 38 where dz = 0.
            if (outer) return k > ceil ? Mat.GOLD
                    : skin(lx != GX0 && lx != GX1 ? lx : z, k, ceil);

            // When the hook returns null, the inner layer falls back to marble bricks.
            Mat w = innerWall(lx, k, dz, z <= GZ0 + 1, lx >= GX1 - 1);
            return w != null ? w : Mat.MARBLE_BRICKS;
        }

        /**
         * Vault surface pattern: lights every 4 columns along the ridge (dz = 0), lights at |dz| =
         * 3, 9, 15… on rib lines, and scattered lights elsewhere where |dz| % 9 == 4 and
         * floorMod(lx - 2, 13) == 6.
         */
        Mat vault(int lx, int dz) {
            if (dz == 0) return Math.floorMod(lx, 4) == 0 ? Mat.LIGHT : Mat.GOLD_BLOCK;
            if (rib(lx)) return Math.abs(dz) % 6 == 3 ? Mat.LIGHT : Mat.GOLD;
            return Math.abs(dz) % 9 == 4 && Math.floorMod(lx - 2, 13) == 6 ? Mat.LIGHT : Mat.MARBLE;
        }

        /**
         * Ribs fall at lx 50, 63, 76, 89 and 102, the same columns as the statues.
         */
        boolean rib(int lx) { return Math.floorMod(lx - 50, 13) == 0; }

        /**
         * Entry passage. lx 24 is the box edge and is opened wider (|dz| ≤ 6, k up to 22). The
         * passage itself is |dz| ≤ 5 and k -1..16. Columns 24..27 form a gold-block portal, and
         * further in the walls are marble with a light every fourth column at k 6.
         */
        Mat corridor(int lx, int k, int dz) {
            int adz = Math.abs(dz);
            if (lx == 24) return (adz <= G_DOOR_HW + 2 && k >= 0 && k <= 22) ? Mat.AIR : null;
            if (adz > G_DOOR_HW + 1 || k > G_DOOR_H + 2 || k < -1) return null;
            boolean portal = lx <= 27;
            if (k == -1) return adz <= 1 ? Mat.GOLD : Mat.MARBLE;
            if (adz == G_DOOR_HW + 1 || k >= G_DOOR_H + 1) {
                if (portal) return Mat.GOLD_BLOCK;
                return k == 6 && Math.floorMod(lx, 4) == 0 ? Mat.LIGHT
                        : k >= G_DOOR_H + 1 ? Mat.GOLD : Mat.MARBLE_BRICKS;
            }
            // Chamfers the top corners into an arch: k = 12 blocks |dz| ≥ 2, k = 13 blocks |dz| ≥
            // 3, and k = 14 blocks |dz| = 4.
            if (k >= 12 && adz >= G_DOOR_HW - (G_DOOR_H - k)) return portal ? Mat.GOLD_BLOCK : Mat.GOLD;
            if (k == 0 && adz <= 1) return Mat.CARPET_RED;
            return Mat.AIR;
        }

        /**
         * Hooks each hall supplies. floor is for the k = -1 interior, innerWall for the inner wall
         * layer (north and end flag which layer), and inside for interior cells, where null
         * becomes AIR.
         */
        abstract Mat floor(int lx, int dz);
        abstract Mat innerWall(int lx, int k, int dz, boolean north, boolean end);
        abstract Mat inside(int lx, int k, int dz);
    }

    /**
     * Hall of statues on the negative-x side, since sx = -1.
     */
    static final class Heroes extends GreatHall {
        Heroes() { super(57, -1); }

        /**
         * A marble aisle with gold edges runs in from the door to lx 92 (GX1 - 13 = 93 excluded).
         * Floor lights sit beside each statue at |dz| = 20, midway between ribs (lx 44, 57, 70,
         * 83, 96) at |dz| = 8, and at lx 91..92 where |dz| = 4. Elsewhere gold grid lines on the
         * rib columns and at |dz| = 4, 12, 20, 28 frame a checker of marble and marble bricks.
         */
        @Override Mat floor(int lx, int dz) {
            int adz = Math.abs(dz);
            if (adz <= 3 && lx < GX1 - 13) return adz == 3 ? Mat.GOLD : Mat.MARBLE;
            for (int sxp : STATUE_X)
                if (Math.abs(lx - sxp) == 2 && adz == 20) return Mat.LIGHT;
            if (Math.floorMod(lx - 50 + 6, 13) == 0 && adz == 8) return Mat.LIGHT;
            if (lx >= GX1 - 15 && lx <= GX1 - 14 && adz == 4) return Mat.LIGHT;
            return (Math.floorMod(lx - 50, 13) == 0 || adz % 8 == 4)
                    ? Mat.GOLD : (Math.floorMod(lx + dz, 2) == 0 ? Mat.MARBLE : Mat.MARBLE_BRICKS);
        }

        /**
         * k = 23 is a gold band on every inner wall. The east end wall carries a sunburst centred
         * at dz 0, k 30: a light core under 2, and within 13 a ring near 9.5 plus rays wherever
         * the rounded angle mod 20 is below 5. Its remaining cells are marble, with lights at k 7
         * and 16 where floorMod(dz, 8) is 4.
         */
        @Override Mat innerWall(int lx, int k, int dz, boolean north, boolean end) {
            if (k == G_WALL - 1) return Mat.GOLD;
            if (end) {
                int dk = k - 30;
                double d = dist(dz, dk);
                if (d < 2) return Mat.LIGHT;
                if (d < 13) {
                    double a = Math.toDegrees(Math.atan2(dk, dz));
                    if (Math.floorMod((int) Math.round(a), 20) < 5
                            || Math.abs(d - 9.5) < 0.5) return Mat.GOLD_BLOCK;
                }
                if (k == 7 || k == 16) return Math.floorMod(dz, 8) == 4 ? Mat.LIGHT : (k <= 1
                        ? Mat.CHISELED_MARBLE : Mat.MARBLE);
                return k <= 1 ? Mat.CHISELED_MARBLE : Mat.MARBLE;
            }
            // Along the door wall only the base course (k ≤ 1) is placed. Above it null leaves the
            // marble-brick fallback.
            if (lx <= GX0 + 1) return k <= 1 ? Mat.CHISELED_MARBLE : null;
            // Pilasters flank each statue column at lx ± 1, with a marble pillar in the middle
            // that is lit at k 9 and 15.
            for (int sxp : STATUE_X) {
                if (Math.abs(lx - sxp) <= 1) {
                    if (lx == sxp && (k == 9 || k == 15)) return Mat.LIGHT;
                    return lx == sxp ? Mat.MARBLE_PILLAR : Mat.CHISELED_MARBLE;
                }
            }
            // Banners hang on the three columns around lx ≡ 56 (mod 13), which sit between the
            // statue bays, from k 4 to 16. The middle column starts at k 4 and the side ones at 5,
            // so each banner ends in a point. Colour alternates by lx / 13: 56 gives 4, which is
            // blue; 69 gives 5, which is green.
            int mid = Math.floorMod(lx - 50 - 6, 13);
            if (lx > STATUE_X[0] && lx < STATUE_X[3] + 7 && (mid == 0 || mid == 12 || mid == 1) && k >= 4 && k <= 16) {
                boolean edge = mid != 0 || k == 16;
                int tip = mid == 0 ? 4 : 5;
                if (k < tip) return null;
                return edge ? Mat.WOOL_YELLOW : ((lx / 13) % 2 == 0 ? Mat.WOOL_BLUE : Mat.WOOL_GREEN);
            }
            return k <= 1 ? Mat.CHISELED_MARBLE : null;
        }

        /**
         * Tests run in a fixed order: carpet, side statues, great statue, lamp posts, aisle posts,
         * braziers. An earlier match hides any later one in the same cell.
         */
        @Override Mat inside(int lx, int k, int dz) {
            int adz = Math.abs(dz);

            if (k == 0 && adz <= 2 && lx < GX1 - 13) return adz == 2 ? Mat.CARPET_GOLD : Mat.CARPET_RED;

            // Eight statues stand in two rows at z 80 and 128. fz is +1 for the north row and -1
            // for the south row, so both face the aisle. heroAt picks an even index for north and
            // an odd one for south.
            for (int sxp : STATUE_X)
                for (int side = -1; side <= 1; side += 2) {
                    int pz = (side < 0 ? STATUE_ZN : STATUE_ZS) - GCZ;
                    Mat m = statue(lx - sxp, k, dz - pz, side < 0 ? 1 : -1, heroAt(sxp, side), SIDE_SCALE,
                            PLINTH_HW, PLINTH_H);
                    if (m != null) return m;
                }

            Mat great = greatStatue(lx - GREAT_X, k, dz);
            if (great != null) return great;

            // Lamp posts stand 3 columns either side of each statue and 5 blocks nearer the aisle:
            // fluted gold, gold-block collar at k 7, light at k 8.
            for (int sxp : STATUE_X)
                for (int side = -1; side <= 1; side += 2) {
                    int pz = (side < 0 ? STATUE_ZN + 5 : STATUE_ZS - 5) - GCZ;
                    if (Math.abs(lx - sxp) == 3 && dz == pz && k <= 8)
                        return k == 8 ? Mat.LIGHT : (k == 7 ? Mat.GOLD_BLOCK
                                : (k == 0 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED));
                }

            // A pair of taller posts flanks the aisle end at lx 91, with the light at k 12.
            if (lx == GX1 - 15 && adz == 4 && k <= 12)
                return k == 12 ? Mat.LIGHT : (k == 11 || k == 0 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED);

            // Braziers stand midway between neighbouring statues at |dz| = 14. Integer division
            // puts them at lx 56, 69 and 82.
            for (int i = 0; i + 1 < STATUE_X.length; i++) {
                int bx = (STATUE_X[i] + STATUE_X[i + 1]) / 2;
                if (lx == bx && adz == 14 && k <= 3)
                    return k == 3 ? Mat.CAMPFIRE : (k == 0 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED);
            }
            return null;
        }

        /**
         * The great statue's plinth is 7 × 7 and 4 tall, with lights only on its two corners
         * nearest the door (dx = -3). Above it the figure is sampled with u = dz and w = -dx, so
         * it faces back down the hall. The + 0.5 samples each block at mid-height.
         */
        private static Mat greatStatue(int dx, int k, int dz) {
            int hw = GREAT_HW, ph = GREAT_H;
            if (Math.abs(dx) <= hw && Math.abs(dz) <= hw && k < ph) {
                boolean rim = Math.abs(dx) == hw || Math.abs(dz) == hw;
                if (k == ph - 1 && dx == -hw && Math.abs(dz) == hw) return Mat.LIGHT;
                return k == ph - 1 ? (rim ? Mat.GOLD : Mat.MARBLE)
                        : (rim ? Mat.CHISELED_MARBLE : Mat.MARBLE_BRICKS);
            }
            if (Math.abs(dx) <= 7 && Math.abs(dz) <= 11 && k >= ph) {
                double u = dz, w = -dx;
                return Statues.at(Statues.BOR, GREAT_SCALE, u, (k - ph) + 0.5, w);
            }
            return null;
        }
    }

    /**
     * Finds the index of lx in STATUE_X and falls back to 0 when lx is not listed. Example: lx 76
     * with side +1 gives HEROES[2 × 2 + 1] = HEROES[5].
     */
    static Statues.Hero heroAt(int lx, int side) {
        int i = 0;
        for (int j = 0; j < STATUE_X.length; j++) if (STATUE_X[j] == lx) i = j;
        return Statues.HEROES[i * 2 + (side < 0 ? 0 : 1)];
    }

    /**
     * Generic plinth plus figure. The top layer lights the two rim corners where dz × fz = hw,
     * which is the side the figure faces. Multiplying dx and dz by fz turns the figure 180° for fz
     * = -1, so one model serves both rows. Anything beyond 9 blocks horizontally gives null.
     */
    static Mat statue(int dx, int k, int dz, int fz, Statues.Hero hero, double scale, int hw, int ph) {
        if (Math.abs(dx) <= hw && Math.abs(dz) <= hw && k < ph) {
            boolean rim = Math.abs(dx) == hw || Math.abs(dz) == hw;
            if (k == ph - 1) {
                if (Math.abs(dx) == hw && dz * fz == hw) return Mat.LIGHT;
                return rim ? Mat.GOLD : Mat.MARBLE;
            }
            return rim ? Mat.CHISELED_MARBLE : Mat.MARBLE_BRICKS;
        }
        if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9 && k >= ph) {
            double u = dx * fz, w = dz * fz;
            return Statues.at(hero, scale, u, (k - ph) + 0.5, w);
        }
        return null;
    }

    /**
     * Treasury on the positive-x side, since sx = +1.
     */
    static final class Treasury extends GreatHall {
        Treasury() { super(58, +1); }

        /**
         * Gold rings on the floor where dist gives about 11.5 and about 19.5 from the dais centre.
         * Gold grid lines run at lx ≡ 2 (mod 8) and dz ≡ 0 (mod 8), with lights at their crossings
         * beyond 12.
         */
        @Override Mat floor(int lx, int dz) {
            double d = dist(lx - DAIS_X, dz);
            if (Math.abs(d - (CASE_RING - 4.5)) < 0.5
                    || Math.abs(d - (CASE_RING + 3.5)) < 0.5) return Mat.GOLD_BLOCK;
            if (Math.floorMod(lx, 8) == 2 && Math.floorMod(dz, 8) == 0 && d > 12)
                return Mat.LIGHT;
            return (Math.floorMod(lx, 8) == 2 || Math.floorMod(dz, 8) == 0)
                    ? Mat.GOLD : Mat.PAVING;
        }

        /**
         * The end wall carries a medallion centred at k 11. Under 1.5 it is a light; under 9.5 it
         * has a gold-block outer rim above 8.5, a ring near 4.5 and spokes 6° wide every 45°.
         * Outside 9.5 the cell falls through to the pilaster and banner rules.
         */
        @Override Mat innerWall(int lx, int k, int dz, boolean north, boolean end) {
            if (k == G_WALL - 1) return Mat.GOLD_BLOCK;
            if (end) {
                int dk = k - 11;
                double d = dist(dz, dk);
                if (d < 1.5) return Mat.LIGHT;
                if (d < 9.5) {
                    double a = Math.toDegrees(Math.atan2(dk, dz));
                    return (d > 8.5 || Math.abs(d - 4.5) < 0.5 || Math.floorMod((int) Math.round(a), 45) < 6)
                            ? Mat.GOLD_BLOCK : Mat.GOLD;
                }
            }
            // Pilasters stand at lx 2, 14, 26 … (every 12) with a gold-block base.
            if (Math.floorMod(lx - 2, 12) == 0) return k <= 1 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;

            /* A banner between the ribs, pointed at its lower end. */
            int m = Math.floorMod(lx - 2, 12);
            // The banner spans m 5..7 and k 5..15. The test k - 5 ≥ |m - 6| starts the middle
            // column at k 5 and the outer columns at k 6. The middle is red below k 15 with a
            // yellow border.
            if (!end && lx > GX0 + 3 && m >= 5 && m <= 7 && k >= 5 && k <= 15
                    && k - 5 >= Math.abs(m - 6))
                return m == 6 && k < 15 ? Mat.WOOL_RED : Mat.WOOL_YELLOW;

            /* A gold base course, cream above. */
            return k <= 1 ? Mat.GOLD : Mat.CREAM;
        }

        /**
         * Checks run in this order: dais, centre case, ring cases, columns, gold heaps, lanterns.
         */
        @Override Mat inside(int lx, int k, int dz) {
            int adz = Math.abs(dz);
            int ddx = lx - DAIS_X;

            /* The dais plinth and a ring of glass reliquary cases. */
            double d = dist(ddx, dz);
            // Three tiers, with radius r = 9.5 − 2.5k: 9.5, 7 and 4.5 for k 0, 1 and 2. The
            // outermost one-block band of each tier is trimmed.
            if (d <= 9.5 && k <= 2) {
                double r = 9.5 - k * 2.5;
                if (d <= r) {
                    if (d > r - 1) return k == 0 ? Mat.MARBLE_BRICKS : Mat.GOLD;
                    return k == 2 ? Mat.CHISELED_MARBLE : Mat.MARBLE;
                }
            }
            // The centre case sits on the top tier (base 3). The ring cases use the same angles as
            // treasuryCases and start at the floor.
            Mat c = glassCase(ddx, k, dz, 3);
            if (c != null) return c;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI / 8 + i * Math.PI / 4;
                int cx = (int) Math.round(Math.cos(a) * CASE_RING);
                int cz = (int) Math.round(Math.sin(a) * CASE_RING);
                c = glassCase(ddx - cx, k, dz - cz, 0);
                if (c != null) return c;
            }

            /* Gilded columns along the side walls, in line with the ribs. */
            if (adz >= 21 && adz <= 23 && lx > GX0 + 4 && lx < GX1 - 4) {
                int col = Math.floorMod(lx - 2, 12);
                double cd = dist(Math.min(col, 12 - col), adz - 22);
                if ((col <= 1 || col >= 11) && cd <= 1.5) {
                    int ceil = vaultK(dz);
                    if (k >= ceil - 1) return Mat.GOLD_BLOCK;
                    if (k == 0) return Mat.GOLD_BLOCK;
                    return k % 8 == 4 ? Mat.LIGHT : Mat.GOLD_FLUTED;
                }
            }

            /* Heaps of gold along both side walls. */
            Mat heap = heap(lx, k, dz);
            if (heap != null) return heap;

            /* Lanterns hung on chains from the vault. */
            if (adz == 12 && Math.floorMod(lx - GX0 - 6, 12) == 0 && k >= 12
                    && k < vaultK(dz))
                return k == 12 ? Mat.HANGING_LANTERN : Mat.CHAIN;

            return null;
        }

        /**
         * A 3 × 3 case stacked from base: marble foot, gold band, two glass layers around an open
         * core, and a lit gold cap at base + 4. Cells above the cap or outside the footprint give
         * null.
         */
        static Mat glassCase(int dx, int k, int dz, int base) {
            if (Math.abs(dx) > 1 || Math.abs(dz) > 1) return null;
            int kk = k - base;
            boolean mid = dx == 0 && dz == 0;
            if (kk < 0) return null;
            if (kk == 0) return mid ? Mat.CHISELED_MARBLE : Mat.MARBLE;
            if (kk == 1) return mid ? Mat.GOLD_BLOCK : Mat.GOLD;
            if (kk == 2 || kk == 3) return mid ? Mat.AIR : Mat.WINDOW;
            if (kk == 4) return mid ? Mat.LIGHT : Mat.GOLD;
            return null;
        }

        /**
         * Only the wall-side strip (|dz| ≥ 24) holds heaps, and inZ runs 6 to 0 toward the wall.
         * Six mounds per side start at lx 46 and step 10.5, each shifted and sized by Noise.hash,
         * with a separate seed for dz > 0 and dz ≤ 0. The mound height is the highest (r − dd) ×
         * 0.7. Example: r = 8 with the cell on a mound centre at inZ 0 gives h = 5.6, so k 0..5
         * fill.
         */
        static Mat heap(int lx, int k, int dz) {
            int adz = Math.abs(dz);
            if (adz < 24) return null;
            int inZ = 30 - adz; /* 0 at the wall, 6 at the aisle */
            double h = 0;
            for (int i = 0; i < 6; i++) {
                double cx = (GX0 + 8) + i * 10.5
                        + (Noise.hash(i, dz > 0 ? 1L : 0L, 1101L) - 0.5) * 4;
                double r = 6.5 + Noise.hash(i, dz > 0 ? 1L : 0L, 1102L) * 3;
                double dd = dist(lx - cx, inZ * 1.6);
                h = Math.max(h, (r - dd) * 0.7);
            }
            if (h <= 0) return null;
            if (k < h)
                return Noise.hash3(lx, k, dz, 1103L) < .3 ? Mat.RAW_GOLD : Mat.GOLD_HEAP;
            /* A chest at the foot of a low heap, facing the aisle. */
            if (k == 0 && inZ == 6 && Math.floorMod(lx, 9) == 4
                    && h > 0 && h < 1.6)
                return dz > 0 ? Mat.Q_CHEST_N : Mat.Q_CHEST_S;
            return null;
        }
    }

    /**
     * Door passage shared by Library and Chambers: |dz| ≤ 4 and k -1..11. It has a gold centre
     * line in the floor, marble-brick walls at |dz| = 4 and a roof at k 10..11, with a light at k
     * 5 every fourth column.
     */
    static Mat sideCorridor(int lx, int k, int dz) {
        int adz = Math.abs(dz);
        if (adz > NDOOR_HW + 1 || k > 11 || k < -1) return null;
        if (k == -1) return adz <= NDOOR_HW ? (dz == 0 ? Mat.GOLD : Mat.MARBLE) : null;
        if (adz == NDOOR_HW + 1 || k >= 10) {
            return (k == 5 && Math.floorMod(lx, 4) == 0)
                    ? Mat.LIGHT : Mat.MARBLE_BRICKS;
        }
        return Mat.AIR;
    }

    /**
     * Library on the negative-x side, with lx = -x mirroring it onto the Chambers layout.
     */
    static final class Library extends Piece {
        Library() { super(59, new Box(-NX1, 113, NZ0, -14, 145, NZ1)); }

        @Override protected Mat at(int x, int y, int z) {
            int lx = -x, k = y - 115;
            if (lx < NX0) {
                // Cells within dist NDOOR_HW + 12 of (x 0, door z) give null, so both wings leave
                // that area to whatever is built between them.
                if (dist(x, z - NDOOR_Z) <= NDOOR_HW + 12) return null;
                return sideCorridor(lx, k, z - NDOOR_Z);
            }
            boolean wall = lx <= NX0 + 1 || lx >= NX1 - 1 || z <= NZ0 + 1 || z >= NZ1 - 1;
            if (k > LIB_H + 2) return null;
            if (wall) {
                boolean outer = lx == NX0 || lx == NX1 || z == NZ0 || z == NZ1;
                // The door is cut through both wall layers at |dz| ≤ 3, k 0..9, framed by dark
                // logs at |dz| = 4 and a lintel at k 10.
                if (lx <= NX0 + 1 && Math.abs(z - NDOOR_Z) <= NDOOR_HW && k >= 0 && k <= 9)
                    return Mat.AIR;
                if (lx <= NX0 + 1 && Math.abs(z - NDOOR_Z) == NDOOR_HW + 1 && k <= 10)
                    return Mat.DARK_LOG;
                if (lx <= NX0 + 1 && Math.abs(z - NDOOR_Z) <= NDOOR_HW + 1 && k == 10)
                    return Mat.DARK_LOG;
                // On the inner layer, BEAM_X runs on the north and south walls (along = lx) and
                // BEAM_Z on the end walls (along = z), at the gallery height and the ceiling. A
                // log post stands every 6 blocks along the wall.
                if (!outer && k >= 0 && k <= LIB_H) {
                    if (k == GAL_K || k == LIB_H) /* beams at the gallery floor and the ceiling */
                        return lx > NX0 + 1 && lx < NX1 - 1 ? Mat.BEAM_X : Mat.BEAM_Z;
                    int along = lx > NX0 + 1 && lx < NX1 - 1 ? lx : z;
                    if (Math.floorMod(along, 6) == 0) return Mat.DARK_LOG;
                    return k <= 1 ? Mat.DEEPSLATE_BRICKS : Mat.SPRUCE_PLANKS;
                }
                return k < 0 ? Mat.CREAM
                        : (k > LIB_H ? Mat.GOLD : skin(lx != NX0 && lx != NX1 ? lx : z, k, LIB_H));
            }
            if (k < 0) return k == -1 ? libFloor(lx, z) : null;
            // The ceiling is a beam grid every 8 blocks with a light centred in each bay at (4,
            // 4).
            if (k == LIB_H) {
                boolean bx = Math.floorMod(lx, 8) == 0, bz = Math.floorMod(z, 8) == 0;
                if (bx || bz) return bx ? Mat.BEAM_Z : Mat.BEAM_X;
                return Math.floorMod(lx, 8) == 4 && Math.floorMod(z, 8) == 4 ? Mat.LIGHT
                        : Mat.DARK_PLANKS;
            }
            if (k > LIB_H) return Mat.CREAM;
            Mat m = libInside(x, lx, k, z);
            return m != null ? m : Mat.AIR;
        }

        private static Mat libFloor(int lx, int z) {
            // Since x = -lx, -lx - RUNE_X equals x - RUNE_X, the same centre runestone and the
            // lectern use. Inside 12.5 it lays a rune ring near 6, a chiselled centre under 2.5
            // and a gold border near 12.
            double d = dist(-lx - RUNE_X, z - RUNE_Z);
            if (d <= RUNE_R + 2.5) {
                if (Math.abs(d - (RUNE_R - 4)) < 0.5) return Mat.FORGE_RUNE;
                if (d < 2.5) return Mat.CHISELED_DEEPSLATE;
                if (Math.abs(d - (RUNE_R + 2)) < 0.5) return Mat.GOLD;
                return Mat.DEEPSLATE_TILES;
            }
            if (Math.floorMod(lx, 8) == 4 && Math.floorMod(z, 8) == 4) return Mat.LIGHT;
            if (Math.abs(z - NDOOR_Z) <= 1 && lx < 60) return Mat.DARK_PLANKS; /* a runner in from the door */
            return Math.floorMod(lx + z, 7) == 0 ? Mat.DARK_PLANKS : Mat.SPRUCE_PLANKS;
        }

        private static Mat libInside(int x, int lx, int k, int z) {
            // in is how far a cell lies from the innermost wall layer: 0 is the shelf ring and
            // 1..4 is the gallery.
            int inX = Math.min(lx - (NX0 + 2), (NX1 - 2) - lx);
            int inZ = Math.min(z - (NZ0 + 2), (NZ1 - 2) - z);
            int in = Math.min(inX, inZ); /* 0 at the shelves along the walls */

            // The doorway keeps the shelves and gallery posts out of the 7 columns inside the
            // door.
            boolean doorway = lx <= NX0 + 7 && Math.abs(z - NDOOR_Z) <= NDOOR_HW && k <= 9;

            /* The stair up to the gallery. */
            Mat st = libStair(x, k, z);
            // The stair is tested first. Its AIR headroom returns null here, which at turns into
            // AIR, so no later rule can fill the stair lane.
            if (st != null) return st == Mat.AIR ? null : st;

            /* The shelf ring along the walls, and the gallery above it. */
            if (in == 0 && !doorway) {
                if (k == GAL_K) return Mat.DARK_PLANKS; /* gallery floor */
                // One shelf in about every eleven cells, where (3lx + 5z + k) mod 11 is 0, gets a
                // facing shelf block.
                return Math.floorMod(lx * 3 + z * 5 + k, 11) == 0
                        ? shelfFacing(lx, z) : Mat.BOOKSHELF;
            }
            if (in > 0 && in <= GAL_W) {
                boolean edge = in == GAL_W;
                int along = inX == in ? z : lx;
                boolean corner = inX == GAL_W && inZ == GAL_W;
                // Rail posts stand at the corners and every 6 blocks. landing leaves the rail open
                // where the stair arrives: inX = 4 with lx < 62 is lx 30, beside the stair lane,
                // and z runs -140..-137.
                boolean postLine = edge && (corner || Math.floorMod(along, 6) == 0);
                /* the bay the stair lands on leaves its rail open */
                boolean landing = edge && inX == GAL_W
                        && lx < 62 && z <= -137 && z >= -140;
                if (k == GAL_K) { /* the gallery floor */
                    if (edge) return inX == in ? Mat.BEAM_Z : Mat.BEAM_X;
                    return in == GAL_W - 2 && Math.floorMod(along, 6) == 0 ? Mat.LIGHT
                            : Mat.DARK_PLANKS;
                }
                if (!edge) return null; /* open to the hall below */
                if (k == GAL_K - 1) return inX == in ? Mat.BEAM_Z : Mat.BEAM_X;
                /* the rail: logs at the posts, a fence between, lanterns on every other post */
                if (k == GAL_K + 1) return landing ? null : postLine ? Mat.DARK_LOG : Mat.FENCE;
                if (k == GAL_K + 2 && postLine && !landing
                        && Math.floorMod(along, 12) == 0) return Mat.LANTERN;
                // Posts under the gallery edge carry it down to the floor, except in the doorway.
                if (k < GAL_K - 1 && postLine && !doorway) return Mat.DARK_LOG; /* posts down to the floor */
                return null;
            }

            /* The runestone ring. */
            Mat stone = runestone(x, k, z);
            if (stone != null) return stone;

            /* A lectern at the ring's centre. */
            double rd = dist(x - RUNE_X, z - RUNE_Z);
            // Only the single centre cell (distance 0) gets the lectern. The rest of the 2.5
            // radius at k 0 is left clear.
            if (rd < 2.5 && k == 0) return rd < 1.0 ? Mat.LECTERN_E : null;

            /* Freestanding shelf rows. */
            if (lx >= 80 && lx <= 92) {
                // Four double rows of shelves, back to back, with lanterns on the front row at lx
                // 80, 86 and 92.
                for (int tz : new int[]{ -162, -154, -126, -118 })
                    if (z == tz || z == tz + 1) {
                        if (k <= 4) return z == tz ? Mat.SHELF_N : Mat.SHELF_S;
                        if (k == 5 && (lx == 80 || lx == 86 || lx == 92) && z == tz)
                            return Mat.LANTERN;
                    }
            }

            /* Reading tables with lecterns at the ends and benches alongside. */
            for (int tz : new int[]{ NZ0 + 12, NZ1 - 12 })
                for (int tx : new int[]{ 44, 62 }) {
                    // Four tables at z -160 and -120 and lx 44 and 62. Each is 9 long, with log
                    // ends, lecterns at both ends, candles where lx is divisible by 3, and slab
                    // benches on both sides.
                    if (z == tz && lx >= tx - 4 && lx <= tx + 4) {
                        if (k == 0) return lx == tx - 4 || lx == tx + 4 ? Mat.DARK_LOG : Mat.DARK_PLANKS;
                        if (k == 1) return lx == tx - 4 ? Mat.LECTERN_W
                                : (lx == tx + 4 ? Mat.LECTERN_E
                                : (Math.floorMod(lx, 3) == 0 ? Mat.CANDLES : null));
                    }
                    if ((z == tz - 1 || z == tz + 1) && lx > tx - 4 && lx < tx + 4 && k == 0)
                        return Mat.ROOF_SLAB;
                }

            /* Soul lanterns hung on chains from the ceiling. */
            if (Math.floorMod(lx, 16) == 8 && Math.floorMod(z, 16) == 4
                    && k >= LIB_H - 7 && in > GAL_W)
                return k == LIB_H - 7 ? Mat.SOUL_LANTERN : Mat.CHAIN;

            return null;
        }

        private static Mat libStair(int x, int k, int z) {
            // The lane climbs one block per step northward from z -127. step = min(11, -127 - z)
            // gives 0 at z -127, 6 at -133 and 11 from -138 on, so z -138..-140 is the 3-long
            // landing flush with the gallery floor.
            int top = -138;
            int end = top - STAIR_LANDING + 1;
            boolean lane = x >= STAIR_X0 && x <= STAIR_X1;
            boolean rail = x == STAIR_X0 - 1;
            if (!lane && !rail) return null;
            if (z > STAIR_Z0 || z < end || k < 0) return null;
            int step = Math.min(GAL_K, STAIR_Z0 - z);

            if (lane) {
                if (k == step) return step == GAL_K ? Mat.DARK_PLANKS
                        : Mat.ROOF_N; /* the top step is flush with the gallery floor */
                if (k < step) return Mat.DARK_PLANKS; /* the solid flight */
                // Three air layers above each tread leave headroom, and anything above that is
                // left alone.
                return k <= step + 3 ? Mat.AIR : null;
            }
            // The rail side (x -34) has log newels with lanterns at both ends, a fence at step +
            // 1, a two-block plank stringer and bookshelves filling below.
            boolean newel = z == STAIR_Z0 || z == end;
            if (newel) return k <= step + 1 ? Mat.DARK_LOG
                    : (k == step + 2 ? Mat.LANTERN : null);
            if (k == step + 1) return Mat.FENCE;
            if (k == step || k == step - 1) return Mat.DARK_PLANKS;
            if (k < step - 1) return Mat.BOOKSHELF;
            return null;
        }

        private static Mat shelfFacing(int lx, int z) {
            // Shelf blocks face away from their wall: west wall, east wall, then the north wall (z
            // ≤ -170) against the south one.
            if (lx <= NX0 + 2) return Mat.SHELF_W;
            if (lx >= NX1 - 2) return Mat.SHELF_E;
            return z <= NZ0 + 2 ? Mat.SHELF_S : Mat.SHELF_N;
        }

        private static Mat runestone(int x, int k, int z) {
            // Eight stones stand at 45° steps on a 10-block radius around the centre. Each cell is
            // projected onto the stone's tangent (along) and radial (depth) axes, and a cell
            // counts as stone when |along| ≤ 1.3 and |depth| ≤ 0.6. Example: stone 0 is centred at
            // (-52, -140), with along = z + 140 and depth = x + 52.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                double cx = RUNE_X + Math.cos(a) * RUNE_R, cz = RUNE_Z + Math.sin(a) * RUNE_R;
                double tx = -Math.sin(a), tz = Math.cos(a);
                double rx = x + 0.5 - (cx + 0.5), rz = z + 0.5 - (cz + 0.5);
                double along = rx * tx + rz * tz, depth = rx * Math.cos(a) + rz * Math.sin(a);
                if (Math.abs(along) > 1.3 || Math.abs(depth) > 0.6) continue;
                /* One block lower at the stone's edges. */
                int top = 6 - (Math.abs(along) > 0.8 ? 1 : 0);
                if (k > top) return null;
                if (k == top) return Mat.CHISELED_DEEPSLATE;
                // Runes fill k 2..4 where (k + i + round(2·along)) is not a multiple of 3, so each
                // stone's pattern is offset from the next one.
                if (k >= 2 && k <= 4 && Math.floorMod(k + i + (int) Math.round(along * 2), 3) != 0)
                    return Mat.FORGE_RUNE;
                return k == 0 ? Mat.DEEPSLATE_BRICKS : Mat.POLISHED_DEEPSLATE;
            }
            return null;
        }
    }

    /**
     * The box reaches 11 past NZ0 for the north balcony and down to y 102 for its stepped
     * underside.
     */
    static final class Chambers extends Piece {
        Chambers() { super(60, new Box(14, 102, NZ0 - 11, CH_X1, 137, NZ1)); }

        @Override protected Mat at(int x, int y, int z) {
            int lx = x, k = y - 115;
            if (lx < NX0) {
                if (dist(x, z - NDOOR_Z) <= NDOOR_HW + 12) return null;
                return sideCorridor(lx, k, z - NDOOR_Z);
            }
            // z below NZ0 lies outside the north wall and belongs to the balcony.
            if (z < NZ0) return balcony(lx, k, z);
            boolean wall = lx <= NX0 + 1 || lx >= CH_X1 - 1 || z <= NZ0 + 1 || z >= NZ1 - 1;
            if (k > CH_H + 2 || k < -1) return null;
            if (wall) {
                boolean outer = lx == NX0 || lx == CH_X1 || z == NZ0 || z == NZ1;
                if (lx <= NX0 + 1 && Math.abs(z - NDOOR_Z) <= NDOOR_HW && k >= 0 && k <= 9)
                    return Mat.AIR;
                // The gold frame covers |dz| = 4 up to k 10, the lintel at k 10 and a sill at k -1
                // under the opening.
                if (lx <= NX0 + 1 && Math.abs(z - NDOOR_Z) <= NDOOR_HW + 1 && k <= 10
                        && (k < 0 || k > 9 || Math.abs(z - NDOOR_Z) > NDOOR_HW))
                    return Mat.GOLD_BLOCK;
                // The hearth is tested before the arches and panels, so its chimney breast and
                // firebox cut through the north wall.
                Mat fire = hearth(lx, k, z);
                if (fire != null) return fire;
                /* Arched openings onto the balcony. */
                if (z <= NZ0 + 1 && lx >= BALC_X0 + 2 && lx <= BALC_X1 - 2 && k >= 0) {
                    // Arches between lx 40 and 64 repeat every 8, with m 0 and 7 as piers. Opening
                    // heights come from 8 − max(0, |2m − 7| − 3) / 2: m 1 and 6 give 7, m 2..5
                    // give 8. Gold blocks fill above them up to k 9.
                    int m = Math.floorMod(lx - BALC_X0 - 2, 8);
                    if (m >= 1 && m <= 6 && k <= 8 - Math.max(0, Math.abs(m * 2 - 7) - 3) / 2)
                        return Mat.AIR;
                    if (m >= 1 && m <= 6 && k <= 9) return Mat.GOLD_BLOCK;
                }
                if (!outer && k >= 0 && k <= CH_H) {
                    // Pilasters every 9 along the wall. Between them, m 2..7 and k 4..14 hold a
                    // red wool panel with a yellow border.
                    if (Math.floorMod(lx > NX0 + 1 && lx < CH_X1 - 1 ? lx : z, 9) == 0)
                        return k <= 1 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
                    int m = Math.floorMod(lx > NX0 + 1 && lx < CH_X1 - 1 ? lx : z, 9);
                    if (k >= 4 && k <= G_WALL - 10 && m >= 2 && m <= 7)
                        return m == 2 || m == 7 || k == G_WALL - 10 || k == 4
                                ? Mat.WOOL_YELLOW : Mat.WOOL_RED;
                    return k <= 1 ? Mat.GOLD : (k == CH_H - 1 ? Mat.GOLD_BLOCK : Mat.CREAM);
                }
                return k < 0 ? Mat.CREAM
                        : (k > CH_H ? Mat.GOLD : skin(lx != NX0 && lx != CH_X1 ? lx : z, k, CH_H));
            }
            if (k == -1) return chamberFloor(lx, z);
            if (k == CH_H) {
                // The ceiling at k 20 has a gold grid every 9 with CELESTIAL infill. The two
                // layers above it are cream.
                if (Math.floorMod(lx, 9) == 0 || Math.floorMod(z, 9) == 0) return Mat.GOLD;
                return Mat.CELESTIAL;
            }
            if (k > CH_H) return Mat.CREAM;
            Mat fire = hearth(lx, k, z);
            if (fire != null) return fire;
            Mat m = chamberInside(lx, k, z);
            return m != null ? m : Mat.AIR;
        }

        private static Mat chamberFloor(int lx, int z) {
            // The marble under the bed dais covers lx ≥ 63, z -150..-130. The grid and lights
            // elsewhere line up with the ceiling's 9-block grid.
            if (lx >= BED_X - 12 && z >= -150 && z <= -130) return Mat.MARBLE; /* the bed dais */
            if (Math.floorMod(lx, 9) == 0 && Math.floorMod(z, 9) == 0) return Mat.LIGHT;
            if (Math.floorMod(lx, 9) == 0 || Math.floorMod(z, 9) == 0) return Mat.GOLD;
            return Mat.PAVING;
        }

        private static Mat hearth(int lx, int k, int z) {
            int dx = lx - HEARTH_X;
            int adx = Math.abs(dx);
            if (adx > 4 || z > NZ0 + 4 || k < 0 || k > CH_H) return null;
            // out 0 is the inner wall layer (z -171), and negative out lies behind it. The firebox
            // is 5 wide and 4 tall, with a campfire on its floor.
            int out = z - (NZ0 + 1); /* 0 at the wall, deepening south */
            if (out < 0) return adx <= 2 && k <= 3 ? Mat.STONE_BRICKS : null; /* the firebox behind the wall */
            if (out == 0) {
                if (adx <= 2 && k <= 3) return k == 0 ? Mat.CAMPFIRE : Mat.AIR;
                if (k <= 5) return Mat.CHISELED_MARBLE; /* the surround */
                return k % 3 == 0 ? Mat.GOLD_BLOCK : Mat.GOLD; /* the gilded chimney breast */
            }
            if (out == 1) {
                if (k == 4 && adx <= 4) return Mat.MARBLE; /* the mantel shelf */
                if (adx >= 3 && k <= 3) return Mat.MARBLE_PILLAR; /* side columns */
                if (adx <= 2 && k == 0) return Mat.CAMPFIRE;
                // The hood starts at k 6 and narrows by one column every 4 layers: half width 4
                // for k 6..9, 3 for k 10..13, and so on.
                if (k >= G_WALL - 18 && adx <= 4 - (k - (G_WALL - 18)) / 4) return Mat.GOLD; /* the tapering hood */
                return k == CH_H - 15 && adx <= 4 ? Mat.CANDLES : null; /* candles on the mantel */
            }
            return null;
        }

        private static Mat chamberInside(int lx, int k, int z) {
            // The dais is the same rectangle as chamberFloor's marble. Its k 0 layer is stepped at
            // lx 63 and gold-rimmed, carpeted where the bed leaves cells empty.
            boolean dais = lx >= BED_X - 12 && z >= -150 && z <= -130;
            /* The raised dais with the bed. */
            if (dais && k == 0) {
                if (lx == BED_X - 12) return Mat.MARBLE_STAIRS_E; /* the step up */
                if (z == -150 || z == -130) return Mat.GOLD; /* the rim */
                Mat bed = bed(lx, 0, z);
                return bed != null ? bed : Mat.CARPET_RED;
            }
            if (dais) {
                Mat bed = bed(lx, k, z);
                if (bed != null) return bed;
            }
            /* A runner from the door to the dais. */
            if (k == 0 && Math.abs(z - NDOOR_Z) <= NDOOR_HW - 1 && lx < BED_X - 12)
                return Math.abs(z - NDOOR_Z) == NDOOR_HW - 1 ? Mat.CARPET_GOLD : Mat.CARPET_BLUE;
            // The rug before the hearth covers z -168..-161 (fz 2..9) with a gold border at |fdx|
            // = 5 and the fz ends. Slab benches stand at |fdx| = 6 for fz 4..8.
            int fdx = lx - HEARTH_X, fz = z - (NZ0 + 2);
            if (k == 0 && Math.abs(fdx) <= 6 && fz >= 2 && fz <= 9)
                return (Math.abs(fdx) == 5 || fz == 2 || fz == 9)
                        ? Mat.CARPET_GOLD : (fz >= 4 && fz <= 8 && Math.abs(fdx) == 6 ? Mat.ROOF_SLAB : Mat.CARPET_RED);
            /* A long table laid with candles and cake, benches along both sides. */
            if (z >= -142 && z <= -138 && lx >= 30 && lx <= 46) {
                if (z == -140 && k == 0) return Mat.DARK_PLANKS;
                if (z == -140 && k == 1)
                    return Math.floorMod(lx, 4) == 0 ? Mat.CANDLES
                            : (Math.floorMod(lx, 8) == 6 ? Mat.CAKE : null);
                if ((z == -142 || z == -138) && k == 0 && Math.floorMod(lx, 3) == 0)
                    return Mat.ROOF_SLAB;
            }
            /* Candle stands in the corners. */
            boolean corner = (lx == NX0 + 4 || lx == CH_X1 - 4) && (z == NZ0 + 4 || z == NZ1 - 4);
            if (corner && k <= 3) return k == 3 ? Mat.CANDLES
                    : (k == 0 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED);
            /* chain chandeliers to the ceiling */
            if (Math.floorMod(lx, 18) == 4 && Math.floorMod(z, 18) == 13
                    && k >= CH_H - 5) return k == CH_H - 5 ? Mat.HANGING_LANTERN : Mat.CHAIN;
            return null;
        }

        /**
         * The bed area spans lx 73..76 and z -143..-138. It has gold corner posts to k 7, a canopy
         * at k 8 with a yellow border, a red valance on the z sides and a two-wide bed at k 0 (z
         * -141, -140). The gold headboard at lx 76 rises to k 1.
         */
        private static Mat bed(int lx, int k, int z) {
            boolean span = lx >= BED_X - 2 && lx <= BED_X + 1 && z >= -143 && z <= -138;
            if (!span) return null;
            boolean post = (lx == BED_X - 2 || lx == BED_X + 1) && (z == -143 || z == -138);
            if (post && k <= 7) return k == 0 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
            if (k == 8) return lx == BED_X - 2 || lx == BED_X + 1 || z == -143 || z == -138
                    ? Mat.WOOL_YELLOW : Mat.WOOL_RED;
            if (k == 7 && (z == -143 || z == -138) && !post)
                return Mat.WOOL_RED; /* the valance */
            if (k == 0 && (z == -141 || z == -140)) {
                if (lx == BED_X) return Mat.Q_BED_HEAD_E;
                if (lx == BED_X - 1) return Mat.Q_BED_FOOT_E;
                if (lx == BED_X + 1) return Mat.GOLD_BLOCK; /* the headboard */
            }
            if (k == 1 && lx == BED_X + 1 && z >= -142 && z <= -139)
                return Mat.GOLD; /* the headboard's top */
            return null;
        }

        /**
         * The balcony runs lx 38..66 and out to z -182, with out = 1 next to the wall.
         */
        private static Mat balcony(int lx, int k, int z) {
            if (lx < BALC_X0 || lx > BALC_X1 || z < NZ0 - BALC_OUT) return null;
            boolean edge = lx == BALC_X0 || lx == BALC_X1 || z == NZ0 - BALC_OUT;
            int out = NZ0 - z;
            if (k == -1) return edge ? Mat.GOLD : ((lx + z) % 5 == 0 ? Mat.GOLD : Mat.MARBLE);
            // The underside steps inward: at out = 1 it reaches k -10, and each block further out
            // is one layer shallower, so it tapers to nothing at the rim.
            if (k < -1) return -k - 1 <= BALC_OUT - out && -k <= BALC_OUT + 1
                    ? (k % 3 == 0 ? Mat.GOLD : Mat.CREAM) : null; /* the stepped underside */
            if (edge) {
                // Rail blocks line the edge, with a gold block and lantern every fourth cell along
                // lx + z. The 11 layers above the floor are cleared to AIR.
                if (k == 0) return Math.floorMod(lx + z, 4) == 0 ? Mat.GOLD_BLOCK : Mat.RAIL;
                if (k == 1 && Math.floorMod(lx + z, 4) == 0) return Mat.LANTERN;
            }
            return k <= BALC_OUT ? Mat.AIR : null;
        }
    }
}
