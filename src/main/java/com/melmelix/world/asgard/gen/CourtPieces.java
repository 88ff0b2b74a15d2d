package com.melmelix.world.asgard.gen;

/**
 * Court pieces: the painted heavens above the nave with its hanging lamps,
 * the observatory ring and deck, and the domed rotunda.
 */
public final class CourtPieces {

    static final int MURAL_Y0 = 159;        // lowest painted row of the vault

    // The great tree: medallion centre and radius on the mural.
    static final double TREE_V = -36, TREE_R = 19;
    // Nave lamps: both sides at |x| = LAMP_X, every LAMP_DZ from LAMP_Z0, lantern at LAMP_Y.
    static final int LAMP_X = 11, LAMP_Z0 = 18, LAMP_DZ = 24, LAMP_Y = 153;

    private CourtPieces() {}

    /** The realms hanging in the tree. */
    static final double[][] REALMS = {           // {u, v offset from TREE_V, radius, kind}
        { 0.0, 1.5, 3.4, 0 },
        { -9.5, -3.0, 2.6, 1 },
        { 9.5, -3.0, 2.6, 2 },
        { 0.0, -13.0, 2.9, 3 },
        { -11.0, -15.0, 2.5, 4 }, { 11.0, -15.0, 2.5, 5 },
        { 0.0, -26.0, 2.4, 6 },
        { -8.0, -25.0, 2.4, 7 }, { 8.0, -25.0, 2.4, 8 }
    };

    /** Line figures painted along the mural. */
    static final double[][][] FIGURES = {                  // each: points (NaN = pen up)
        {
                             { -14, 24 }, { -11, 22 }, { -8, 23 }, { -6, 27 }, { -9, 30 }, { -13, 31 }, { Double.NaN, 0 },
                             { -8, 23 }, { -5, 20 }, { -3, 21 }, { Double.NaN, 0 }, { -13, 31 }, { -15, 34 } },
        {
                             { 8, 56 }, { 13, 56 }, { 13, 60 }, { 8, 60 }, { 8, 56 }, { Double.NaN, 0 }, { 10.5, 60 }, { 10.5, 68 } },
        {
                             { -15, 84 }, { -12, 88 }, { -6, 88 }, { -3, 84 }, { Double.NaN, 0 }, { -9, 88 }, { -9, 78 }, { -5, 82 }, { -9, 82 } },
        {
                             { 6, 112 }, { 10, 110 }, { 14, 112 }, { Double.NaN, 0 }, { 7, 112 }, { 6, 116 }, { Double.NaN, 0 }, { 9, 112 }, { 9, 116 }, { Double.NaN, 0 }, { 12, 112 }, { 12, 116 }, { Double.NaN, 0 }, { 14, 112 }, { 15, 116 }, { Double.NaN, 0 }, { 14, 112 }, { 16, 109 } },
        {
                             { -12, 140 }, { -9, 138 }, { -6, 140 }, { Double.NaN, 0 }, { -9, 138 }, { -9, 142 }, { Double.NaN, 0 }, { -12, 150 }, { -9, 148 }, { -6, 150 }, { Double.NaN, 0 }, { -9, 148 }, { -9, 152 } },
        {
                             { 6, 168 }, { 9, 165 }, { 12, 165 }, { 15, 168 }, { 12, 171 }, { 9, 171 }, { 6, 168 }, { Double.NaN, 0 }, { 10.5, 167 }, { 10.5, 169 } }
    };

    // =====================================================================
    // THE HEAVENS — the painted shell above the nave vault
    // =====================================================================

    static final class Heavens extends Piece {
        Heavens() { super(52, new Box(-24, 151, -45, 24, 190, 205)); }

        @Override protected Mat at(int x, int y, int z) {
            // Lamps are checked before the MURAL_Y0 cut-off because the bottom cap sits at LAMP_Y
            // - 1 = 152, below the mural rows.
            Mat lamp = lamp(x, y, z);
            if (lamp != null) return lamp;
            if (y < MURAL_Y0) return null;
            int ceil = PalacePieces.naveCeiling(x);
            if (z == -45) {   // end wall: the mural runs on below the vault
                // The end wall carries the mural down below the vault. Each layer under the
                // ceiling moves v 0.9 further from -45, so the painting seems to continue across
                // the vault and down the wall. For example, 10 rows below the ceiling paints v =
                // -54.
                if (y <= ceil && y >= 156) return mural(x, -45.0 - (ceil - y) * 0.9);
                return null;
            }
            if (z >= -44 && y > ceil) {
                // paint only the layer that can be seen from below the vault
                boolean seen = y == ceil + 1 || x < 24 && y <= PalacePieces.naveCeiling(x + 1)
                        || x > -24 && y <= PalacePieces.naveCeiling(x - 1);
                if (!seen) return null;
                return mural(x, z);
            }
            return null;
        }

        /** Hanging lamps: gold caps above and below a sea lantern, chain up to the vault. */
        private static Mat lamp(int x, int y, int z) {
            // Lamps hang at z = 18, 42, 66 and so on. The z >= LAMP_Z0 test keeps floorMod from
            // also placing them at negative z.
            if (Math.abs(x) == LAMP_X && z >= LAMP_Z0 && Math.floorMod(z - LAMP_Z0, LAMP_DZ) == 0 && y >= LAMP_Y - 1) {
                int ceil = PalacePieces.naveCeiling(x);
                // The chain stops at the vault ceiling, so a low ceiling cuts the lamp short
                // instead of letting it poke through.
                if (y > ceil) return null;
                if (y == LAMP_Y - 1 || y == LAMP_Y + 1) return Mat.GOLD_BLOCK;
                // Everything between the top cap and the ceiling is chain.
                return y == LAMP_Y ? Mat.SEA_LANTERN : Mat.CHAIN;
            }
            return null;
        }
    }

    static Mat mural(double u, double v) {
        // The rounded cell coordinates feed only the cell-based patterns (bands, dotted ring,
        // starfield). Every shape is tested on the exact u and v.
        int iu = (int) Math.round(u), iv = (int) Math.round(v);
        // 1. THE TREE — its medallion wins over everything else
        double md = Piece.dist(u, v - TREE_V);
        // The medallion spans v from about -55.6 to -16.4 around TREE_V = -36. Inside it only the
        // rim, the dotted ring, the tree and a nebula-free starfield are drawn.
        if (md <= TREE_R + 0.6) {
            if (Math.abs(md - TREE_R) <= 0.6) return Mat.GOLD_BLOCK;             // the rim
            // The dotted ring lies 1.6 inside the rim. The hash on iu*3 + iv*5 lights 3 of every 7
            // cells to break it into dots.
            if (Math.abs(md - (TREE_R - 1.6)) <= 0.45
                    && Math.floorMod(iu * 3 + iv * 5, 7) < 3) return Mat.LIGHT;   // dotted inner ring
            Mat t = tree(u, v); if (t != null) return t;
            return field(iu, iv, true);
        }
        // Outside the medallion, only the tree parts below v = -54 are painted. This covers the
        // lowest realms, the v = -62 one with radius 2.4 reaching about -64.4. They overlap the
        // rim and continue past it.
        if (v < -54) { Mat t = tree(u, v); if (t != null) return t; } // parts of the tree beyond the medallion
        // 2. gold bands across the vault, the dragon and the figures
        if (Math.floorMod(iv, 12) == 0 && v > -44) return Mat.GOLD;
        if (v > 12 && v < 198) {
            // The dragon's spine swings 4.5 either side of u = 0, with one full wave per 2π·9 ≈
            // 56.5 rows of v.
            double su = 4.5 * Math.sin((v - 12) / 9.0);
            if (Math.abs(u - su) < 0.55) {
                // the serpentine body, pearl where it crests
                double crest = Math.cos((v - 12) / 9.0);
                return Math.abs(crest) < 0.06 ? Mat.FROG_PEARL : Mat.GOLD_BLOCK;
            }
            // The head is a disc of radius 2.2 centred on the body line at v = 192. It is only
            // tested past v = 186.
            if (v > 186 && Piece.dist(u - su, v - 192) < 2.2) return Mat.GOLD_BLOCK; // the head
        }
        // Figures come after the dragon, so the dragon covers any figure that crosses it.
        for (double[][] fig : FIGURES) { Mat m = figure(fig, u, v); if (m != null) return m; }
        // 3. the starfield fills the rest
        return field(iu, iv, false);
    }

    /** The sky background: scattered lights, and nebulae outside the medallion. */
    static Mat field(int u, int v, boolean inMedallion) {
        double h = Noise.hash(u, v, 1051L);
        // About 1% of cells become lights and another 0.6% sea lanterns. The hash makes the choice
        // fixed per cell.
        if (h < 0.010) return Mat.LIGHT;
        if (h < 0.016) return Mat.SEA_LANTERN;
        // no nebulae inside the medallion
        if (!inMedallion) {
            // The fbm is stretched more along v than u, so nebulae come out elongated down the
            // vault. The small hash term roughens their edges.
            double n = Noise.fbm(u / 6.0, v / 11.0, 1052L, 3) + (Noise.hash(u, v, 1054L) - 0.5) * 0.05;
            if (n > 0.66) return Mat.NEBULA;
        }
        return Mat.CELESTIAL;
    }

    /** Rasterize one figure's polyline: pearl at the points, gold along the strokes. */
    static Mat figure(double[][] pts, double u, double v) {
        // Points are checked before strokes so that joints and single dots show as pearl over the
        // gold lines.
        for (double[] p : pts)
            if (!Double.isNaN(p[0]) && Math.abs(u - p[0]) < 0.6 && Math.abs(v - p[1]) < 0.6)
                return Mat.FROG_PEARL;   // joints (and dots)
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] a = pts[i], b = pts[i + 1];
            // A NaN point lifts the pen. Its second value is never read, and no stroke is drawn to
            // or from it.
            if (Double.isNaN(a[0]) || Double.isNaN(b[0])) continue;
            if (segDist(u, v, a[0], a[1], b[0], b[1]) < 0.45) return Mat.GOLD;
        }
        return null;
    }

    static double segDist(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        // t is the projection onto the segment, clamped to 0..1, so points past either end measure
        // to the nearer endpoint. A zero-length segment measures to its single point.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l2));
        return Piece.dist(px - (ax + t * dx), pz - (az + t * dz));
    }

    static Mat tree(double u, double v) {
        // the realms, each ringed in gold
        for (double[] r : REALMS) {
            // Realms are tested first, so their discs cover the trunk and limbs beneath them. Each
            // disc has a gold ring from r - 0.5 to r + 0.5.
            double d = Piece.dist(u - r[0], v - (TREE_V + r[1]));
            if (d <= r[2] + 0.5) return d > r[2] - 0.5 ? Mat.GOLD_BLOCK
                    : realm((int) r[3], u - r[0], v - (TREE_V + r[1]));
        }
        // trunk — tapered
        double av = v - TREE_V, half = 1.6 - 0.04 * av;
        if (av > -24 && av < 1 && Math.abs(u) < half) return Math.abs(u) < half - 1 ? Mat.GOLD_BLOCK : Mat.GOLD;
        // limbs
        double[][] limbs = { { 0, -3, -9.5, -3 }, { 0, -3, 9.5, -3 }, { 0, -6, -11, -15 }, { 0, -6, 11, -15 },
                { 0, -1, -5, 1 }, { 0, -1, 5, 1 }, { -5, 1, -9.5, -3 }, { 5, 1, 9.5, -3 }, { 0, -22, -8, -25 },
                { 0, -22, 8, -25 }, { 0, -22, 0, -26 }, { -8, -25, -14, -30 }, { 8, -25, 14, -30 },
                { 0, -24, -4, -32 }, { 0, -24, 4, -32 } };
        // Limb endpoints are given in u and av, relative to TREE_V, like the REALMS offsets.
        // Several limbs end at realm centres.
        for (double[] l : limbs) if (segDist(u, av, l[0], l[1], l[2], l[3]) < 0.6) return Mat.GOLD;
        // the sparse green crown
        if (av > 2 && av < 13 && Piece.dist(u, av - 2) < 13
                && Noise.hash((long) Math.floor(u), (long) Math.floor(v), 1053L) < 0.16)
            return Math.floorMod((int) Math.floor(u) + (int) Math.floor(v), 3) == 0
                    ? Mat.FROG_VERDANT : Mat.LIGHT;
        return null;
    }

    static Mat realm(int which, double du, double dv) {
        // The mark splits a realm into diagonal stripes, since du is scaled by 1.7 before it is
        // added to dv.
        boolean mark = Math.floorMod((int) Math.floor(du * 1.7 + dv), 3) == 0;
        return switch (which) {
            case 0 -> Piece.dist(du, dv) < 1.2 ? Mat.GOLD_BLOCK : Mat.LIGHT;
            case 1 -> Mat.FROG_PEARL;
            case 2 -> mark ? Mat.FROG_OCHRE : Mat.FROG_VERDANT;
            case 3 -> mark ? Mat.FROG_VERDANT : Mat.SEA_LANTERN;
            case 4 -> mark ? Mat.WHITE_CONCRETE : Mat.SEA_LANTERN;
            case 5 -> Mat.CRYING_OBSIDIAN;
            case 6 -> mark ? Mat.GOLD_BLOCK : Mat.FORGE_FIRE;
            case 7 -> mark ? Mat.MAGMA : Mat.SHROOMLIGHT;
            // Kind 8 and any other value fall through to this pattern.
            default -> mark ? Mat.FROG_PEARL : Mat.SEA_LANTERN;
        };
    }

    public static final double[][] RAVENS = {
                {  2.5, 120.0, -35.5 }, { -1.5, 120.0, -35.5 } };

    static final int[][] COURTIERS = {
            { -14, 4 }, { 15, 10 }, { -15, 34 }, { 14, 46 }, { -13, 70 },
            { 16, 84 }, { -16, 112 }, { 13, 124 }, { -14, 150 }, { 15, 166 },
            { -12, -8 }, { 13, -2 } };

    // =====================================================================
    // THE OBSERVATORY — the ring around the atrium and the round deck
    // =====================================================================

    static final double RING_IN = PalacePieces.ATRIUM_R + 2.4;
    static final double RING_OUT = 32.5;
    public static final int DECK_Z = -113;
    static final double DECK_R = 13.5;

    static boolean onDeck(int x, int z) { return Piece.dist(x, z - DECK_Z) <= DECK_R; }
    public static final int DECK_Y = 461;
    static final int RING_SOUTH = 6;   // the ring stops this far past the atrium centre
    public static final double[] ARMILLARY = { 0.5, DECK_Y + 4, -112.5 }; // its center
    public static final int ROT_Z = DECK_Z - 8;
    public static final int ROT_R = 13, ROT_H = 22;
    static final int NDOOR_HW = 3, NDOOR_H = 10;

    /** The walkable ring around the atrium (centred at z = -72), cut off beyond RING_SOUTH. */
    static boolean onRing(int x, int z) {
        // The atrium centre is z = -72.
        int az = z - -72;
        double d = Piece.dist(x, az);
        // The ring is cut off south of az = 6, and it starts half a block inside RING_IN, matching
        // the shaft cut in Observatory.at.
        return az <= RING_SOUTH && d > RING_IN - 0.5 && d <= RING_OUT;
    }

    static final class Observatory extends Piece {
        Observatory() { super(53, new Box(-33, DECK_Y - 20, -128, 33, DECK_Y + 8, -66)); }

        @Override protected Mat at(int x, int y, int z) {
            boolean deck = onDeck(x, z), ring = onRing(x, z);
            int az = z - -72;
            double ad = Piece.dist(x, az);
            // Anything within the atrium radius is left empty on every layer, even where the deck
            // overlaps.
            if (ad <= RING_IN - 0.5) return null;   // the atrium shaft stays open
            int k = y - DECK_Y;
            if (!deck && !ring) return null;
            // distance in from the outer rim of the deck or ring
            double edge = deck && ring ? Math.max(DECK_R - Piece.dist(x, z - DECK_Z), RING_OUT - ad)
                    : deck ? DECK_R - Piece.dist(x, z - DECK_Z) : RING_OUT - ad;
            if (k < 0) {
                int down = -k;
                if (deck) {
                    // an inverted cone under the deck, closed by a lit keystone
                    double r = DECK_R - down * 0.8;
                    double dd = Piece.dist(x, z - DECK_Z);
                    if (dd <= r) {
                        if (down == 19 || r < 1.5) return dd < 1.0 ? Mat.LIGHT : Mat.GOLD_BLOCK;
                        // Only a shell about 1.2 thick is filled, with a gold band every fourth
                        // layer.
                        return dd > r - 1.2 ? (down % 4 == 0 ? Mat.GOLD : Mat.GOLD_FLUTED) : null; // hollow shell
                    }
                }
                // the ring's underside, each layer receding from the outer rim
                if (ring && edge >= down * 1.0 && down <= RING_SOUTH)
                    return down % 3 == 0 ? Mat.GOLD : Mat.GOLD_FLUTED;
                return null;
            }
            if (k == 0) {   // the floor
                if (edge < 1.0) return Mat.GOLD;
                if (deck) {
                    int dx = x, dz = z - DECK_Z;
                    double d = Piece.dist(dx, dz), a = Math.toDegrees(Piece.angle(dx, dz));
                    if (Math.abs(d - 4) < 0.5 || Math.abs(d - 10) < 0.5) return Mat.GOLD_BLOCK; // inner and outer rings
                    if (d > 4 && d < 10) {
                        // tapering gold rays on the four main bearings
                        double off = Math.floorMod((int) Math.round(a), 45);
                        double sg = Math.min(off, 45 - off) * Math.PI / 180 * d;
                        // This test keeps only bearings within about 22° of 0, 90, 180 and 270, so
                        // the diagonal rays are dropped.
                        if (sg < 0.5 + (10 - d) * 0.12 && Math.floorMod((int) Math.round(a + 22.5), 90) < 46) return Mat.GOLD;
                    }
                    // Twelve lights, one every 30°, each about 4° wide, sit just outside the rays.
                    if (Math.abs(d - 11.5) < 0.5 && Math.floorMod((int) Math.round(a), 30) < 4)
                        return Mat.LIGHT;
                    return d < 4 ? Mat.CHISELED_MARBLE : Mat.MARBLE;
                }
                return Math.abs(ad - 29) < 0.5 ? Mat.GOLD : Mat.MARBLE; // ring: a gold line along it
            }
            // the balustrade along the rim, with lanterns on the posts
            if (edge < 1.0) {
                double a = Math.toDegrees(deck && !ring ? Piece.angle(x, z - DECK_Z) : Piece.angle(x, az));
                // Posts come every 12° and are about 3° wide.
                boolean post = Math.floorMod((int) Math.round(a), 12) < 3;
                if (k == 1) return post ? Mat.GOLD_BLOCK : Mat.RAIL;
                if (k == 2 && post) return Mat.LANTERN;
                // Two layers of air above the rail keep the walkway around the posts clear.
                if (k <= 4) return Mat.AIR;
                return null;
            }
            if (deck) {
                // Furniture is placed in deck-local coordinates, centred on x = 0, z = DECK_Z.
                Mat m = deckFurniture(x - 0, z - DECK_Z, k);
                if (m != null) return m;
            }
            // Interior cells are set to air up to 8 layers to clear anything an earlier piece
            // placed.
            if (k <= 8) return Mat.AIR;         // open to the sky
            return null;
        }

        private static Mat deckFurniture(int dx, int dz, int k) {
            int adx = Math.abs(dx), adz = Math.abs(dz);
            if (adx <= 1 && adz <= 1) {    // the central plinth
                if (k == 1) return adx + adz == 0 ? Mat.CHISELED_MARBLE : Mat.MARBLE_SLAB;
                if (k == 2 && adx + adz == 0) return Mat.MARBLE_PILLAR;
                return k <= 8 ? Mat.AIR : null;
            }
            double d = Piece.dist(dx, dz);
            if (k == 1 && Math.abs(d - 7) < 0.5 && adx > 1 && adz > 1) return Mat.MARBLE_SLAB; // ring of seats
            if (k == 1 && d > 8.5 && d < 9.5) {          // a lectern on three of the bearings
                if (dx == 0 && dz < 0) return Mat.LECTERN_S;
                if (dz == 0 && dx > 0) return Mat.LECTERN_W;
                if (dz == 0 && dx < 0) return Mat.LECTERN_E;
            }
            return null;
        }
    }

    // =====================================================================
    // THE ROTUNDA — a domed hall with a basin, reached by a passage from the atrium
    // =====================================================================

    static final class Rotunda extends Piece {
        Rotunda() { super(54, new Box(-ROT_R - 3, 113,
                ROT_Z - ROT_R - 3, ROT_R + 3, 145,
                -72 - (int) PalacePieces.ATRIUM_R + 2)); }

        @Override protected Mat at(int x, int y, int z) {
            int k = y - 115;
            int ax = Math.abs(x), dz = z - ROT_Z;
            double d = Piece.dist(x, dz);
            double atr = Piece.dist(x, z - -72);
            if (atr <= PalacePieces.ATRIUM_R) return null;  // the atrium stays open
            // Beyond the drum on the atrium side, only the passage is built, and it is at most 9
            // wide.
            if (d > 15 && dz > 0) {
                // the passage toward the atrium
                if (ax <= 4 && k <= 12) {
                    if (k == -1) return ax <= 3 ? (x == 0 ? Mat.GOLD : Mat.MARBLE) : null;
                    // Inside the passage there is air up to k = 10, with a lantern under the roof
                    // every 4 blocks of z.
                    if (ax != 4 && k != 11 && k != 12) {
                        if (k >= 0 && k <= 10)
                            return k == 10 && Math.floorMod(z, 4) == 2 ? Mat.HANGING_LANTERN : Mat.AIR;
                        return null;
                    }
                    // walls and roof, gold where they meet the atrium
                    if (atr <= PalacePieces.ATRIUM_R + 2.4) return Mat.GOLD_BLOCK;
                    return k == 4 && Math.floorMod(z, 4) == 0 ? Mat.LIGHT : Mat.CREAM;
                }
                return null;
            }
            if (d > 15) return null;
            // height of the dome's inner surface above the floor
            double h = 22 + Math.sqrt(Math.max(0, 169 - d * d)) * 0.55;
            if (k == -1) {   // floor, with a water basin at the centre
                if (d > 13) return Mat.CREAM;
                if (d < 4.5) return d < 3.5 ? Mat.WATER : Mat.MARBLE_BRICKS;
                double a = Math.toDegrees(Piece.angle(x, dz));
                if (Math.abs(d - 9) < 0.5 || (Math.floorMod((int) Math.round(a), 45) == 0 && d > 5))
                    return Mat.GOLD;   // inlaid gold ring and rays
                return Mat.MARBLE;
            }
            if (k < -1) return null;
            // There are two door openings, 11 high: a band |dz| <= 3 cut through both sides of the
            // drum, and the passage side, dz > 0 with |x| <= 3.
            boolean door = k <= 10 && Math.abs(dz) <= 3 || k <= 10 && ax <= 3 && dz > 0;
            if (d > 13) {   // outer wall, gold bands every eighth layer
                if (door) return Mat.AIR;
                // The outer wall rises 2 layers past the dome's inner surface so it meets the dome
                // shell.
                if (k > h + 2) return null;
                return k % 8 == 0 ? Mat.GOLD : Mat.CREAM;
            }
            if (d > 12 && k == 11 && (Math.abs(dz) <= 3 || ax <= 3 && dz > 0)) return Mat.GOLD_BLOCK;
            if (d > 12 && !door) {                          // inner drum with gold pilasters
                double a = Math.toDegrees(Piece.angle(x, dz));
                if (Math.floorMod((int) Math.round(a), 30) < 4)
                    return k == 21 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
                return k == 5 || k == 21 ? Mat.GOLD : Mat.MARBLE;
            }
            if (d > 12 && door) return k == 11 ? Mat.GOLD_BLOCK : Mat.AIR; // doorway lintels
            // the dome
            if (k >= 22) {
                if (k > h) {
                    // The shell is 1.5 thick above the inner surface, with gold on every sixth
                    // diagonal.
                    if (k <= h + 1.5) return Math.floorMod(x + dz, 6) == 0 ? Mat.GOLD : Mat.CREAM;
                    return null;
                }
                if (k > h - 1.2) {
                    if (d < 2.5) return Mat.LIGHT;         // the lit eye
                    double a = Math.toDegrees(Piece.angle(x, dz));
                    return Math.floorMod((int) Math.round(a), 30) < 4 ? Mat.GOLD : Mat.CELESTIAL;
                }
                return Mat.AIR;
            }
            // the central column over the basin
            if (d < 4.5) {
                if (d < 1.0) {
                    if (k <= 5) return k == 5 ? Mat.GOLD_BLOCK : Mat.GOLD_FLUTED;
                    if (k == 6) return Mat.LIGHT;
                }
                if (k == 4 && d < 2.2) return Mat.GOLD;
                if (k == 0 && d >= 3.5) return Mat.MARBLE_SLAB;   // basin rim
            }
            // four braziers on the diagonals
            if (Math.abs(d - 10.5) < 0.7 && ax == Math.abs(dz) && k <= 2)
                return k == 2 ? Mat.CAMPFIRE : Mat.GOLD_FLUTED;
            // Air fills up to k = 22, where the dome branch takes over.
            return k <= 22 ? Mat.AIR : null;
        }
    }
}
