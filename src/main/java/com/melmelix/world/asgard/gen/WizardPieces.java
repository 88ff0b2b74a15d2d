package com.melmelix.world.asgard.gen;

/**
 * <b>The Wizard's sanctum</b>, west of the Main Palace (x -118..-30): a
 * blackstone hall reached from the atrium by a private gold bridge and an
 * arched passage through the east wall.
 *
 * <p>Inside: a star-chart floor around the orrery (x -84), bookshelf walls on
 * both long sides under a gallery reached by two stairs, three portals on the
 * west wall, reference stacks with lecterns, display cases, and a counter
 * with the enchanting table, brewing stands and workshop end to the east.
 * A stepped underside with a central stem hangs below the floor, and four
 * spires crown the roof corners.
 */
public final class WizardPieces {
    private WizardPieces() {}

    public static final int FLOOR = 307;
    public static final int CZ = -72;
    public static final int X0 = -118;
    public static final int X1 = -30;
    public static final int Z0 = -100;
    public static final int Z1 = -44;
    static final int WALL_H = 26;
    static final int GAL_K = 12;
    static final int GAL_W = 3;
    static final int CROWN = 24;
    static final int FOOTING = ForgePieces.FOOTING;
    static final int BRIDGE_X1 = 16;
    static final int BRIDGE_HW = 2;
    static final int ARCH_HW = 4;
    static final int ARCH_H = 8;
    /** The counter's x. */
    public static final int COUNTER_X = -47;
    public static final int COUNTER_HW = 5;
    /** A standing spot at the counter. */
    public static final double[] AT_COUNTER = { COUNTER_X - 0.5, CZ + 0.5, -90.0 };
    /** x of the enchanting table. */
    static final int TABLE_X = -54;
    public static final int ORRERY_X = -84;
    static final double ORRERY_R = 10.0;
    public static final int ORRERY_K = 9;
    /** z offsets of the three portals. */
    public static final int[] PORTAL_DZ = { -15, 0, 15 };
    public static final int PORTAL_HW = 3;
    public static final int PORTAL_H = 11;
    public static final int PORTAL_DAIS = 2;
    /** Display cases (x, z offset). */
    public static final int[][] CASES = { { -64, -14 }, { -64, 14 }, { -104, -14 }, { -104, 14 }, { -84, -17 }, { -84, 17 } };
    static final int STAIR_X0 = -52;
    static final int STAIR_DZ0 = 21;
    static final int STAIR_DZ1 = 22;
    public static final int[][] BOOKS = { { -96, 3, -20 }, { -72, 3, 20 }, { -84, 20, 0 } };

    public static int[] box() {
        return new int[] { X0, FOOTING, Z0, BRIDGE_X1, FLOOR + 50, Z1 };
    }

    static boolean inWalls(int x, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1;
    }

    static boolean interior(int x, int z) {
        return x >= X0 + 2 && x <= X1 - 2 && z >= Z0 + 2 && z <= Z1 - 2;
    }

    /** Centres of the three portals on the west wall. */
    public static double[][] portalCentres() {
        double[][] out = new double[PORTAL_DZ.length][];
        // The centres sit 3.5 blocks east of X0, in front of the plates, at k 8.5.
        for (int i = 0; i < PORTAL_DZ.length; i++) out[i] = new double[] { X0 + 3.5, FLOOR + 8.5, CZ + PORTAL_DZ[i] + 0.5 };
        return out;
    }

    public static final class Sanctum extends Piece {
        public Sanctum() { super(56, new Box(X0, FOOTING, Z0, BRIDGE_X1, FLOOR + 50, Z1)); }

        @Override
        protected Mat at(int x, int y, int z) {
            // k is the height above the floor, and dz is the offset from the hall's centre line,
            // so dz 0 is z -72. The order of the tests below matters: the crown and the underside
            // are taken before the wall shell, so both run over the full footprint, rim included.
            int dz = (z - CZ), k = y - FLOOR;
            if (!inWalls(x, z)) {
                // This is the distance of (x, dz) from x 0 on the centre line. Cells within the
                // atrium radius get the bridge, and all other cells outside the walls get the
                // passage.
                double ad = Piece.dist(x, dz);
                if (ad <= PalacePieces.ATRIUM_R)
                    return bridge(x, dz, k, ad);
                return passage(x, dz, k, ad);
            }
            if (k > WALL_H + 2)
                return crown(x, z, k - (WALL_H + 2));
            if (k < -2)
                return underside(x, y, z, k);
            if (!interior(x, z))
                return wall(x, y, z, k);
            if (k < 0)
                return Mat.CREAM;
            if (k == 0)
                return floor(x, dz);
            if (k == WALL_H + 2)
                return Mat.CREAM;
            if (k == WALL_H + 1)
                return ceiling(x, dz);
            Mat m = furnish(x, dz, k);
            return m != null ? m : Mat.AIR;
        }

        /** The private bridge inside the atrium, running east of the sanctum. */
        private static Mat bridge(int x, int dz, int k, double ad) {
            int adz = Math.abs(dz);
            // The bridge is five blocks wide (|dz| <= 2) and spans only k -1..1. It reaches x 16,
            // which is why box() and the Sanctum's Box extend east to BRIDGE_X1.
            if (x > BRIDGE_X1 || adz > BRIDGE_HW || k < -1 || k > 1)
                return null;
            if (k == 1) {
                // From distance 14.5 outward, the middle three cells above the deck are cleared as
                // AIR, but only east of x 0. Everywhere else at this height, null leaves the cell
                // to other pieces.
                if (adz <= 1 && ad >= 14.5)
                    return x > 0 ? Mat.AIR : null;
                // The side rails stop at x 14, two blocks short of the bridge end.
                return adz == BRIDGE_HW && x <= 14 ? Mat.RAIL : null;
            }
            if (k == 0)
                return adz == BRIDGE_HW ? Mat.GOLD : (dz == 0 ? (Math.floorMod(x, 6) == 0 ? Mat.LIGHT : Mat.GOLD_BLOCK) : Mat.QUARTZ);
            return adz == BRIDGE_HW ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
        }

        /** The arched passage between the atrium and the sanctum's east wall. */
        private static Mat passage(int x, int dz, int k, double ad) {
            int adz = Math.abs(dz);
            // The passage covers x -29..-18, |dz| <= 4 and k 0..9, so it starts just outside the
            // east wall at X1 -30.
            if (x <= X1 || x > -18 || adz > ARCH_HW || k < 0 || k > ARCH_H + 1)
                return null;
            // Cells within 2.4 of the atrium radius count as part of the atrium wall and get the
            // gold arch instead of the corridor lining.
            boolean atriumWall = ad <= PalacePieces.ATRIUM_R + 2.4;
            // The walkway void is five wide and six high, matching the doorway cut through the
            // wall.
            if (adz <= 2 && k >= 1 && k <= 6) {
                if (!atriumWall && x == -28 && dz == 0 && k == 6)
                    return Mat.SOUL_LANTERN;
                return Mat.AIR;
            }
            // the arch where the passage meets the atrium wall
            if (atriumWall) {
                if (k == 0)
                    return adz <= 2 ? Mat.GOLD : null;
                if (adz == ARCH_HW)
                    return k <= ARCH_H ? Mat.GOLD_FLUTED : Mat.GOLD_BLOCK;
                if (adz != 3 && k != 7)
                    return k == ARCH_H ? Mat.MYSTIC_FIRE : Mat.GOLD_BLOCK;
                return Mat.GOLD_BLOCK;
            }
            if (adz <= 3 && k <= 7) {
                if (k == 0)
                    return dz == 0 ? Mat.GOLD : Mat.QUARTZ;
                if (k == 7)
                    return dz == 0 && Math.floorMod(x, 4) == 2 ? Mat.LIGHT : Mat.GOLD;
                if (adz == 3 && k == 4 && Math.floorMod(x, 4) == 0)
                    return Mat.CRYING_OBSIDIAN;
                return k == 1 ? Mat.GOLD : Mat.CREAM;
            }
            return null;
        }

        private static Mat crown(int x, int z, int h) {
            if (h > 22)
                return null;
            // The four spires stand three blocks in from each roof corner.
            for (int[] c : new int[][] { { X0 + 3, Z0 + 3 }, { X0 + 3, Z1 - 3 }, { X1 - 3, Z0 + 3 }, { X1 - 3, Z1 - 3 } }) {
                double d = Piece.dist(x - c[0], z - c[1]);
                // The radius tapers linearly from 3.2 at h 0 to 0 at h 22, and is never less than
                // 0.5. For example, at h 11 it is 1.6.
                double r = 3.2 * (1 - h / 22.0);
                if (d <= Math.max(0.5, r)) {
                    if (h >= 20 && d < 0.8)
                        return Mat.CRYING_OBSIDIAN;
                    // eight alternating sectors around each spire
                    int sector = (int) Math.floor((Math.atan2(z - c[1], x - c[0]) + Math.PI) / (2 * Math.PI) * 8);
                    return sector % 2 == 0 ? Mat.GOLD_FLUTED : (h % 6 == 3 ? Mat.PURPLE_GLASS : Mat.GOLD);
                }
            }
            boolean rim = (x == X0 || x == X1 || z == Z0 || z == Z1);
            // This is a parapet one layer above the roof on the outer rim, with a gap wherever the
            // coordinate along the edge is a multiple of 3.
            return h == 1 && rim && Math.floorMod(x != X0 && x != X1 ? x : z, 3) != 0 ? Mat.GOLD_BLOCK : null;
        }

        /**
         * The stem centre is at x -74.
         */
        static final int STEM_X = X0 + 44;
        static final int STEM_HW = 6;
        static final double STEP_IN = 0.7;

        /**
         * The underside below the floor: terraces stepping inward as they
         * descend, plus a square stem under the centre. Only the shells of
         * both are solid.
         */
        private static Mat underside(int x, int y, int z, int k) {
            if (y < FOOTING)
                return null;
            // The inset grows by 0.7 per layer below k -2. It is 0.7 at k -3 and 7.0 at k -12.
            double in = (-k - 2) * STEP_IN;
            int dz = z - CZ;
            boolean inRect = x >= X0 + in && x <= X1 - in && z >= Z0 + in && z <= Z1 - in;
            boolean inStem = Math.abs(x - STEM_X) <= STEM_HW && Math.abs(dz) <= STEM_HW;
            if (!inRect && !inStem)
                return null;
            boolean innerRect = x >= X0 + in + 1 && x <= X1 - in - 1 && z >= Z0 + in + 1 && z <= Z1 - in - 1;
            boolean innerStem = Math.abs(x - STEM_X) <= STEM_HW - 1 && Math.abs(dz) <= STEM_HW - 1;
            // Only the one-block skins survive. Interiors of the terraces and of the stem stay
            // empty, and so do stem-interior cells that poke out through a terrace's edge.
            if ((inRect && innerRect) || (!inRect && innerStem) || (inRect && inStem && !innerRect && innerStem))
                return null;
            // The stem's skin.
            if (!inRect) {
                int u = Math.abs(x - STEM_X) == STEM_HW ? dz : (x - STEM_X);
                // The stem skin uses Integer.MAX_VALUE as its height argument.
                return RoyalWings.skin(u, y, Integer.MAX_VALUE);
            }
            // Terrace shells: a gold rib every fourth layer.
            return Math.floorMod(-k, 4) == 0 ? Mat.GOLD : Mat.GOLD_FLUTED;
        }

        private static Mat wall(int x, int y, int z, int k) {
            if (y < FOOTING)
                return null;
            boolean outer = (x == X0 || x == X1 || z == Z0 || z == Z1);
            int dz = z - CZ;
            // the doorway from the east passage
            if (x >= X1 - 1 && Math.abs(dz) <= 2 && k >= 1 && k <= 6)
                return Mat.AIR;
            // This is a gold frame on the inner layer: jambs at |dz| 3 from k 0 to 7, with a
            // lintel at k 7.
            if (x == X1 - 1 && (Math.abs(dz) == 3 && k >= 0 && k <= 7 || Math.abs(dz) <= 3 && k == 7))
                return Mat.GOLD_BLOCK;
            if (k > 0 && k < WALL_H + 1) {
                if (outer)
                    return RoyalWings.skin(x == X0 || x == X1 ? z : x, k, WALL_H);
                // Gilded bands run at the gallery floor height and under the cornice.
                if (k == WALL_H || k == GAL_K)
                    return Mat.GILDED_BLACKSTONE;
                boolean ew = x == X0 + 1 || x == X1 - 1;
                int along = ew ? (z - Z0) : (x - X0);
                // Pilasters stand every fourth block along the inner face. Counting starts from Z0
                // on the west and east faces and from X0 on the other two.
                if (Math.floorMod(along, 4) == 0)
                    return k == 1 || k == WALL_H - 1 ? Mat.CHISELED_BLACKSTONE : (k % 5 == 0 ? Mat.CRYING_OBSIDIAN : Mat.POLISHED_BLACKSTONE);
                return k == 1 ? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
            }
            return outer ? (k <= 0 ? (Math.floorMod(y, 20) == 0 ? Mat.GOLD : Mat.GOLD_FLUTED) : Mat.GOLD_BLOCK)
                    : (k == WALL_H + 1 ? Mat.GILDED_BLACKSTONE : Mat.CREAM);
        }

        private static Mat floor(int x, int dz) {
            // The star-chart: radial rays + concentric obsidian rings.
            double cd = Piece.dist(x - ORRERY_X, dz);
            if (cd <= ORRERY_R + 1.5) {
                // The rings sit at radius 10 and radius 5.5 around the orrery.
                if (Math.abs(cd - ORRERY_R) < 0.6 || Math.abs(cd - 5.5) < 0.5)
                    return Mat.CRYING_OBSIDIAN;
                // centre stone, then gilded rays every 30 degrees
                if (cd < 1.5)
                    return Mat.CHISELED_BLACKSTONE;
                double a = Math.toDegrees(Math.atan2(dz, x - ORRERY_X));
                // Each ray covers the 4 degrees starting at every multiple of 30.
                return Math.floorMod((int) Math.round(a), 30) < 4 ? Mat.GILDED_BLACKSTONE : Mat.POLISHED_BLACKSTONE;
            }
            // the enchanting table's plinth
            if (x >= TABLE_X - 1 && x <= TABLE_X + 1 && Math.abs(dz) <= 1)
                return Mat.GILDED_BLACKSTONE;
            // the central aisle
            if (Math.abs(dz) <= 1 && (x > COUNTER_X + 1 || x < TABLE_X - 2))
                return Math.abs(dz) == 1 ? Mat.GILDED_BLACKSTONE : Mat.CRYING_OBSIDIAN;
            // floor lights along both sides
            if (Math.floorMod(x, 10) == 5 && Math.abs(dz) == 8)
                return Mat.LIGHT;
            return Math.floorMod(x + dz, 2) == 0 ? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
        }

        private static Mat ceiling(int x, int dz) {
            // Ribs down the centre line and across every eighth block.
            if (dz == 0 || Math.floorMod(x - X0, 8) == 0)
                return Mat.CRYING_OBSIDIAN;
            if (Math.floorMod(x - X0, 8) == 4 && Math.floorMod(dz, 8) == 4)
                return Mat.PURPLE_GLASS;
            return Math.floorMod(dz, 4) == 0 ? Mat.POLISHED_BLACKSTONE : Mat.BLACKSTONE;
        }

        @SuppressWarnings("unused")
        private static Mat furnish(int x, int dz, int k) {
            int adz = Math.abs(dz);
            // The values -26 and 26 are the interior's z limits relative to CZ, so inZ 0 means the
            // cell touches the long side walls.
            int inX = Math.min(x - (X0 + 2), (X1 - 2) - x), inZ = Math.min(dz - (-26), 26 - dz);
            // ── Stairs climbing west to the gallery, one on each side.
            if (adz >= STAIR_DZ0 && adz <= STAIR_DZ1 && x <= STAIR_X0 && x >= STAIR_X0 - GAL_K) {
                // The step height equals the distance west of x -52. It reaches the gallery (k 12)
                // at x -64, and three blocks of headroom are cleared above each tread.
                int step = STAIR_X0 - x;
                if (k == step)
                    return step == GAL_K ? Mat.BLACKSTONE_BRICKS : Mat.DARK_STAIRS_W;
                if (k < step)
                    return Mat.BLACKSTONE_BRICKS;
                if (k <= step + 3)
                    return Mat.AIR;
            }
            // ── Bookshelf walls along both long sides, with the gallery above.
            if (inZ == 0 && x < -50) {
                if (k == 12) return Mat.BLACKSTONE_BRICKS;            // gallery floor
                // GAL_K + 13 is 25, the top course just under the cornice.
                if (k == 11 || k == GAL_K + 13) return Math.floorMod(x, 6) == 0 ? Mat.END_ROD : Mat.BOOKSHELF;   // rows of end-rod lights
                return Math.floorMod(x * 7 + k * 3, 13) == 0 ? (dz < 0 ? Mat.SHELF_S : Mat.SHELF_N) : Mat.BOOKSHELF;
            }
            if (inZ > 0 && inZ <= 3 && x < -50 && x > X0 + 2) {
                if (k == 12) return inZ == 3 ? Mat.GILDED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;              // the gallery deck
                // The rail is left open at x -63..-65, where the stairs arrive at the gallery.
                if (k == 13 && inZ == 3) { boolean head = x <= -63 && x >= -65; return head ? Mat.AIR : (Math.floorMod(x, 8) == 0 ? Mat.CHISELED_BLACKSTONE : Mat.DARK_RAIL); }
                if (k == 14 && inZ == 3 && Math.floorMod(x, 8) == 0) return Mat.CANDLES;                  // candles on the rail posts
                if (k == 11 && inZ == 3 && Math.floorMod(x, 8) == 4) return Mat.SOUL_LANTERN;              // lanterns under the gallery edge
                if (k < 11 && inZ == 3 && Math.floorMod(x, 8) == 0) return Mat.POLISHED_BLACKSTONE;        // the gallery's posts
                // Because k must equal 13, this only places clusters on the gallery deck.
                if (k > GAL_K && inZ < 3 && k == GAL_K + 1 && Math.floorMod(x, 10) == 3) return Mat.AMETHYST_CLUSTER;
                return null;
            }
            // The three portals on the west wall.
            Mat gal = portal(x, dz, k);
            if (gal != null)
                return gal;
            if (x == X0 + 2 && k > GAL_K + 2)
                return k == WALL_H - 1 ? Mat.END_ROD : Mat.BOOKSHELF;            // west wall stacks above the portals
            // ── The counter, with candles and amethyst on top.
            if (x == COUNTER_X && adz <= COUNTER_HW) {
                if (k == 1) return adz == COUNTER_HW ? Mat.CHISELED_BLACKSTONE : Mat.BLACKSTONE_BRICKS;
                if (k == 2 && adz == 4) return Mat.CANDLES;
                if (k == 2 && adz == 2) return Mat.AMETHYST_CLUSTER;
                return null;
            }
            // ── The enchanting table, flanked by end rods.
            if (x == TABLE_X && dz == 0 && k == 1)
                return Mat.ENCHANTING;
            if (x == TABLE_X && adz == 2 && k == 1)
                return Mat.END_ROD;
            // ── The workshop end beyond the counter.
            if (dz == -9 && k == 1 && x > COUNTER_X) {
                if (x == -42 || x == -38)
                    return Mat.BREWING;
                if (x == -40)
                    return Mat.CAULDRON;
            }
            // This places two barrels at the base, plus one stacked barrel at x -34.
            if (dz == -10 && (x == -35 || x == -34) && k <= 2 && (k != 2 || x != -35))
                return Mat.BARREL;
            if (dz == 9 && x > COUNTER_X && (x == -42 || x == -40 || x == -38)) {
                if (k == 1)
                    return Mat.AMETHYST;
                if (k == 2)
                    return Mat.AMETHYST_CLUSTER;
            }
            // Bookshelves line the long walls of the workshop end up to k 5, with candles on top.
            if (x > -46 && inZ == 0 && k <= 6)
                return k == 6 ? Mat.CANDLES : Mat.BOOKSHELF;
            // ── The ORRERY.
            double cd = Piece.dist(x - ORRERY_X, dz);
            // A rail ringing the dais.
            if (k == 1 && Math.abs(cd - (ORRERY_R + 1.0)) < 0.5) {
                double a = Math.toDegrees(Math.atan2(dz, x - ORRERY_X));
                int q = Math.floorMod((int) Math.round(a), 90);
                // q is the angle modulo 90, so the rail leaves a gap within 8 degrees of each
                // compass direction.
                if (q > 8 && q < 82)   // gaps at the four primaries
                    return Math.floorMod((int) Math.round(a), 15) < 3 ? Mat.GILDED_BLACKSTONE : Mat.DARK_RAIL;
            }
            if (cd < 1.0 && k <= 3)
                return k == 3 ? Mat.GILDED_BLACKSTONE : Mat.CRYING_OBSIDIAN;   // spindle
            // Display cases, recoloured to blackstone and purple glass.
            for (int[] c : CASES) {
                // The case recipe is shared with the treasury and its materials are swapped for
                // this palette. Any material not listed passes through unchanged.
                Mat tm = RoyalWings.Treasury.glassCase(x - c[0], k - 1, dz - c[1], 0);
                if (tm != null)
                    return tm == Mat.WINDOW ? Mat.PURPLE_GLASS : tm == Mat.MARBLE ? Mat.POLISHED_BLACKSTONE
                            : tm == Mat.CHISELED_MARBLE ? Mat.CHISELED_BLACKSTONE : tm == Mat.GOLD ? Mat.GILDED_BLACKSTONE : tm;
            }
            // ── Reference stacks: two-deep shelf rows with lecterns at the ends
            // and a candle on top.
            if (adz >= 18 && adz <= 19 && x <= COUNTER_X - 19 && x >= COUNTER_X - 59
                    && Math.floorMod(x - (COUNTER_X - 59), 14) < 9) {
                int sx = Math.floorMod(x - (COUNTER_X - 59), 14);
                if (sx == 0 || sx == 8) return k == 1 ? (sx == 0 ? Mat.LECTERN_W : Mat.LECTERN_E) : null;  // reading lecterns
                if (k <= 5) {
                    // The two rows of a stack face in opposite directions.
                    return adz == 18 ? (dz < 0 ? Mat.SHELF_S : Mat.SHELF_N) : (dz < 0 ? Mat.SHELF_N : Mat.SHELF_S);
                }
                if (k == 6 && sx == 4) return Mat.CANDLES;
            }
            // ── Hanging soul lanterns over the hall.
            if (Math.floorMod(x - X0, 12) == 6 && (adz == ARCH_HW + 2 || adz == ARCH_HW + 9) && k >= 20 && x < -50)
                return k == 20 ? Mat.SOUL_LANTERN : Mat.CHAIN;
            // ── Hanging lanterns over the workshop end.
            if (x > -47 && (x == -36 || x == -42) && adz == ARCH_HW + 1 && k >= GAL_K + 5)
                return k == GAL_K + 5 ? Mat.SOUL_LANTERN : Mat.CHAIN;
            return null;
        }

        /** A portal: stepped dais, obsidian plate in a crying-obsidian and gilded frame, carved lintel. */
        private static Mat portal(int x, int dz, int k) {
            for (int pdz : PORTAL_DZ) {
                // a is the offset from this portal's centre. The portals sit at CZ - 15, CZ and CZ
                // + 15.
                int a = dz - pdz, aa = Math.abs(a);
                if (aa > PORTAL_HW + 2)
                    continue;
                int out = x - (X0 + 2);
                // The ascending STAIR: steps climbing to the frame plane.
                if (k <= PORTAL_DAIS && out <= 4 - k + 1 && aa <= PORTAL_HW + 2)
                    return k == 0 ? null : (out == 4 - k + 1 ? Mat.GILDED_BLACKSTONE : Mat.POLISHED_BLACKSTONE);
                if (out > 1)
                    continue;
                int ky = k - PORTAL_DAIS;
                if (ky < 1 || ky > PORTAL_H + 2)
                    continue;
                // Above ky 8 the opening narrows by one block per layer, reaching zero width at ky
                // 11 to form a pointed head.
                int open = ky <= PORTAL_H - 3 ? PORTAL_HW : PORTAL_HW - (ky - (PORTAL_H - 3));
                if (aa <= open && ky <= PORTAL_H)
                    return out == 0 ? Mat.OBSIDIAN : Mat.AIR;          // the opening
                if (aa <= open + 1 && ky <= PORTAL_H + 1)
                    return (ky + aa) % 3 == 0 ? Mat.CRYING_OBSIDIAN : Mat.GILDED_BLACKSTONE;
                if (aa <= open + 2 && ky <= PORTAL_H + 2 && out == 0)
                    return Mat.CHISELED_BLACKSTONE;                    // carved lintel
            }
            return null;
        }
    }
}
