/*
 * Maps any integer block position of a large airship to one of the integer material codes declared
 * below, with NONE meaning air. Everything is pure static computation over constant tables, so no
 * state is kept and calls may come in any order. at() asks raw(), which tries stair runs first,
 * then single rotor and fan blocks, then splits at DECK_Y into the deck-and-island layer and the
 * below-deck layer; in each layer the first rule that matches decides. Below the deck, cells
 * inside the hull profile go to the corridors, hangar, engine hall and forward hall before the
 * plain shell, and cells outside it go to sponsons, struts, nozzles and trim. at() then turns
 * selected interior air into GLOW blocks.
 */
package com.melmelix.helicarrier.world;

/**
 * Block-by-block shape of the helicarrier. Functions:
 *
 *   at(x,y,z)        -> material code (0 air)
 *   inside(x,y,z)    -> within the hull or an island tier
 *   window(x,y,z)    -> hull window band
 *
 * Hull volumes use depth profiles (flare + V-keel); interiors
 * (engine hall, hangar, forward hall, corridors) are hand-placed.
 */
public final class HullShape {

    private HullShape() {}

    // ---------- block codes ----------
    public static final int NONE = 0;
    /**
     * Each code is both a value that at() returns and an index into SOLID; NONE, 0, is air and
     * every other code is a placed block.
     */
    public static final int FILL = 1;
    public static final int H_LIGHT = 2;
    public static final int H_MID = 3;
    public static final int H_DARK = 4;
    public static final int H_TILE = 5;
    public static final int H_DEEP = 6;
    public static final int IRON = 7;
    public static final int DECK = 8;
    public static final int SEAM = 9;
    public static final int W_LINE = 10;
    public static final int Y_LINE = 11;
    public static final int BLACK = 12;
    public static final int LAMP = 13;
    public static final int LAMP_Y = 14;
    public static final int BULB = 15;
    public static final int GLASS = 16;
    public static final int GLASS_LB = 17;
    public static final int BARS = 18;
    public static final int BARRIER = 19;
    public static final int GRATE = 20;
    public static final int COPPER = 21;
    public static final int CUT_COPPER = 22;
    public static final int COPPER_GRATE = 23;
    public static final int CHAIN_X = 24;
    public static final int CHAIN_Y = 25;
    public static final int CHAIN_Z = 26;
    public static final int STAIR_E = 27;   // stair step
    public static final int ROTOR_DECK = 28; // rotor hubs
    public static final int FAN_Z = 29;
    public static final int FAN_X = 30;
    public static final int FAN_Z_SMALL = 31;
    public static final int WHITE = 32;
    public static final int BLACKSTONE = 33;
    public static final int RED_LIGHT = 34;
    public static final int ROD = 35;
    public static final int SHROOM = 36;
    public static final int SLAB = 37;
    public static final int CRATE = 38;
    public static final int STAIR_EU = 39;  // block under a stair step
    public static final int GLOW = 40;      // light placed in open interior air
    /**
     * Number of codes; SOLID is created with the same count, 41, written as a literal.
     */
    public static final int CODES = 41;

    /**
     * Indexed by code, and only the codes listed in the static block are true, so glass, bars,
     * grates, chains, stairs, slabs, fans and GLOW all count as not solid.
     */
    private static final boolean[] SOLID = new boolean[41];
    static {
        for (int c : new int[]{FILL, H_LIGHT, H_MID, H_DARK, H_TILE, H_DEEP, IRON, DECK, SEAM, W_LINE, Y_LINE, BLACK, LAMP, LAMP_Y, BULB, COPPER, CUT_COPPER, WHITE, BLACKSTONE, SHROOM, CRATE})
            SOLID[c] = true;
    }

    /** Whether the code is a full solid block. */
    public static boolean solid(int code) {
        // The range test makes NONE, negative codes and codes of 41 or more report false rather
        // than throw.
        return code > 0 && code < SOLID.length && SOLID[code];
    }

    /** Codes that iron bars connect to: bars, glass and every solid block. */
    public static boolean barsConnect(int code) {
        return code == BARS || code == GLASS || code == GLASS_LB || solid(code);
    }

    // ---------- regions & anchors ----------
    public static final int DECK_Y = 159;
    public static final int MIN_Y = 94;
    public static final int MAX_Y = 206;
    public static final int HULL_W = 36;        // deck half-width amidships
    /**
     * deckHalf() returns -1 outside STERN..TIP, while raw() keeps an 8-block margin aft of STERN,
     * so the stern nozzles down to x -146 are still reached.
     */
    public static final int STERN = -140;
    public static final int TIP = 176;

    /**
     * Rotor centres for the four sponsons, paired index by index with RZ; one index i selects the
     * pod, arm, well, strut and shaft of that rotor, and the signs of RX and RZ give its end and
     * side.
     */
    static final int[] RX = {-84, -84, 84, 84};
    static final int[] RZ = {-74, 74, -74, 74};
    /**
     * well() also demands |z| of at least 46, which any point within 22 of a centre at |z| 74
     * already has.
     */
    public static final int WELL_R = 22;
    /**
     * Outer radius of each round pod, used both for the deck outline in deckEdge() and for the pod
     * shell in sponsonBody().
     */
    static final double POD_R = 27.5;
    /**
     * sponsonBody() places the shaft, cone and spokes at fixed offsets under this row.
     */
    public static final int ROTOR_Y = 154;

    // island tiers {xmin,xmax,zmin,zmax,yFloor,yRoof,aftChamfer,foreChamfer}
    static final int[][] TIERS = {
            {-34, 32, 29, 45, 159, 169, 3, 9},
            {-28, 22, 30, 44, 169, 178, 3, 7},
            {-22, 14, 31, 43, 178, 187, 2, 6},
            {-14,  6, 32, 42, 187, 192, 2, 4},
    };
    // stair runs climbing towards +x {xStart,zmin,zmax,yLow,yHigh}
    static final int[][] RUNS = {
            {-97, 25, 26, 146, 159},
            {-99, 20, 21, 112, 124},
            {-60, -25, -24, 124, 135},
            {-40, 24, 25, 135, 146},
            {-20, 41, 42, 159, 169},
            {-4, 39, 40, 169, 178},
            {-6, 37, 38, 178, 187},
            {-2, 35, 36, 187, 192},
    };
    /**
     * Inclusive bounds of a deck opening. The column at x 8, just past x1, holds a stair block at
     * deck height, and topHatchRail() fences the other three sides.
     */
    static final int[] TOP_HATCH = {3, 7, 4, 5};   // x0,x1,z0,z1
    // small pad rings on the stern deck
    static final int[][] SMALL_PADS = {{-131, 22}, {-131, -22}, {-110, -24}};
    // 3x5 painted digits 0 and 7
    private static final String[] DIGIT_0 = {"111", "101", "101", "101", "111"};
    /**
     * Each string is one row of three cells, '1' meaning painted; number() reads row 0 at the
     * highest x of the number.
     */
    private static final String[] DIGIT_7 = {"111", "001", "001", "010", "010"};
    // hull window bands {x0,x1,y0,y1,side (0 = both),mullionStep,minAbsZ}
    public static final int[][] WINDOWS = {
            {52, 80, 140, 143, -1, 8, 30},
            {58, 82, 140, 143, 1, 8, 30},
            {98, 121, 150, 155, 0, 6, 26},
    };
    // corridors {x0,x1,z0,z1,floorY}
    static final int[][] CORRIDORS = {
            {-10, -3, -10, -3, 112},
            {-2, 47,  -10, -8, 112},
            {-10, -3, -5,  -3, 124},
    };
    // hangar and engine hall
    static final int HX0 = -139, HX1 = -3, HY0 = 146, HY1 = 158, HZ = 28;
    /**
     * Engine hall air runs from EX0 to EX1 in x and from above EY0 up to EY1; its side and end
     * walls sit one block beyond, and the floor lies on EY0 itself.
     */
    static final int EX0 = -119, EX1 = -11, EY0 = 112, EY1 = 145;
    // drums
    static final int[] DRUM_X = {-100, -40};
    // machine blocks {x,z}
    static final int[][] MACHINES = {
            {60, 16}, {60, -16}, {96, 14}, {96, -14}, {64, 0}, {92, 0}
    };
    // rear wall gears {centerZ, centerY, radius, 0 = cut copper else light panel}
    static final double[][] GEAR_WALL = {
            {-14, 128, 10, 0}, {2, 122, 6, 1}, {14, 131, 8, 0},
            {-2, 139, 4, 1}, {22, 118, 5, 1}, {-24, 116, 3, 1}, {24, 141, 3, 1},
    };
    // ---------- forward hall ----------
    static final int FX0 = 48, FX1 = 111, FY0 = 112, FY1 = 123;

    // ================= queries =================

    public static int at(int x, int y, int z) {
        // Glow is tried only on air, so it cannot replace a placed block.
        int c = raw(x, y, z);
        if (c == NONE && glow(x, y, z)) return GLOW;
        return c;
    }

    /**
     * Example: in the hangar at x -59, z 1 (both 1 mod 3), the floor at y 146 is WHITE and y 147
     * is empty, so y 148 becomes GLOW, two blocks above the floor. The inside() test keeps these
     * lights off the open deck and out of the sky.
     */
    static boolean glow(int x, int y, int z) {
        // interior air on a 3x3 grid, with one free block below and
        // something to stand on under that
        if (Math.floorMod(x, 3) != 1 || Math.floorMod(z, 3) != 1) return false;
        if (!inside(x, y, z)) return false;
        if (raw(x, y - 1, z) != NONE) return false;
        int g = raw(x, y - 2, z);
        // Accepted floors are solid blocks, gratings, both stair codes and slabs; bars, glass and
        // chains do not count, so no light hangs above a railing.
        return solid(g) || g == GRATE || g == STAIR_E || g == STAIR_EU || g == SLAB;
    }

    /** Block code without the glow pass. */
    static int raw(int x, int y, int z) {
        // Out-of-range cells are air without further tests; |z| 104 still clears the pods, whose
        // centres at |z| 74 plus radius 27.5 reach 101.5.
        if (y < MIN_Y || y > MAX_Y || x < STERN - 8 || x > TIP + 2 || Math.abs(z) > 104) return NONE;
        // Stair runs go first, so their NONE headroom cuts through floors, hull and deck; -1 means
        // no run covers the cell.
        int s = stair(x, y, z);
        if (s >= 0) return s;
        // Single rotor and fan blocks take precedence over every surrounding shell or housing.
        int r = rotorBlock(x, y, z);
        if (r != NONE) return r;
        return y >= DECK_Y ? above(x, y, z) : below(x, y, z);
    }

    /**
     * Fixed single blocks: the four rotor hubs at ROTOR_Y, the fans at (-78, 130, ±14) and at x
     * -30 and -66 on the y 119 centre line, and the small fans at (78, 118, ±12). turbines() and
     * forwardHall() leave the blade planes empty around them.
     */
    static int rotorBlock(int x, int y, int z) {
        if (y == ROTOR_Y) {
            for (int i = 0; i < 4; i++)
                if (x == RX[i] && z == RZ[i]) return ROTOR_DECK;
        }
        if (y == 130 && x == -78 && (z == 14 || z == -14)) return FAN_Z;
        if (y == 119 && z == 0 && (x == -30 || x == -66)) return FAN_X;
        if (y == 118 && x == 78 && (z == 12 || z == -12)) return FAN_Z_SMALL;
        return NONE;
    }

    // ---------- deck outline ----------

    /** Deck half-width at x, or -1 beyond bow and stern. */
    static double deckHalf(int x) {
        // Example: at x 136 the bow taper gives u 0.5 and 2 + 34·(1 − 0.5^2.2) ≈ 28.6. The width
        // meets 36 at x 96 and falls to 2 at TIP.
        if (x < STERN || x > TIP) return -1;
        if (x > 96) {
            double u = (x - 96) / 80.0;
            return 2 + 34 * (1 - Math.pow(u, 2.2));
        }
        // Aft of x -116 the width shrinks by 0.33 per block, and aft of -136 by a further 1.5 per
        // block; at x -140 that is 36 − 24·0.33 − 4·1.5 ≈ 22.1.
        if (x < -116) {
            double d = 36 - (-116 - x) * 0.33;
            return x < -136 ? d - (-136 - x) * 1.5 : d;
        }
        return 36;
    }

    /** Distance inside the main deck outline (negative = outside). */
    static double mainEdge(int x, int z) {
        double d = deckHalf(x);
        // -99 lies far below any real distance, so max() in deckEdge() lets the sponson terms win
        // and every threshold test reads it as outside.
        return d < 0 ? -99 : d - Math.abs(z);
    }

    static double rotorR(int i, int x, int z) {
        double dx = x - RX[i];
        double dz = z - RZ[i];
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Position along a sponson arm: 0 at the hull side, 1 at the pod. */
    static double armT(int z) {
        // Example: |z| 30 gives 0, |z| 42 gives 0.5 and |z| 54 gives 1; armEdge() rejects values
        // outside 0..1.
        return (Math.abs(z) - 30) / 24.0;
    }

    static double armCentre(int i, double t) {
        // The centre line runs from 26 blocks inboard of the rotor at the hull side to the rotor's
        // own x at the pod; for RX 84 that is x 58 to 84.
        return RX[i] - Integer.signum(RX[i]) * 26.0 * (1 - t);
    }

    static double armHalf(double t) {
        return 22 - 4 * t;
    }

    /** Distance inside sponson arm i (negative = outside). */
    static double armEdge(int i, int x, int z) {
        if (Integer.signum(z) != Integer.signum(RZ[i])) return -99;
        double t = armT(z);
        if (t < 0 || t > 1) return -99;
        // The 0.68 factor stretches the edge bands: the chamfer (below 1.5) covers about 2.2
        // blocks of x and the slab band (below 3) about 4.4. Example: rotor 2 at t 0.5 has centre
        // 71 and half-width 20, so x 89 scores (20 − 18)·0.68 ≈ 1.36, a chamfer cell.
        return (armHalf(t) - Math.abs(x - armCentre(i, t))) * 0.68;
    }

    /** Index of the sponson (pod or arm) covering x,z, or -1. */
    static int sponson(int x, int z) {
        // No pod or arm reaches inside |z| 29. The first index whose pod or arm covers the point
        // is returned.
        if (Math.abs(z) < 29) return -1;
        for (int i = 0; i < 4; i++)
            if (rotorR(i, x, z) <= POD_R || armEdge(i, x, z) >= 0) return i;
        return -1;
    }

    /** Distance inside the whole deck outline including sponsons. */
    static double deckEdge(int x, int z) {
        // The hull outline, pod discs and arms are merged by taking the largest distance, so the
        // thresholds in above() (1.5 and 3.0) apply to their union.
        double e = mainEdge(x, z);
        if (Math.abs(z) >= 29) {
            for (int i = 0; i < 4; i++)
                e = Math.max(e, Math.max(POD_R - rotorR(i, x, z), armEdge(i, x, z)));
        }
        return e;
    }

    /** Open rotor well. */
    static boolean well(int x, int z) {
        if (Math.abs(z) < 46) return false;
        for (int i = 0; i < 4; i++)
            if (rotorR(i, x, z) < WELL_R) return true;
        return false;
    }

    // ================= the deck and above =================

    static int above(int x, int y, int z) {
        // island tiers take precedence over the deck
        if (island(x, z)) {
            // Tier 0's floor is at DECK_Y, so anywhere in its footprint island() returns a code
            // for every height from the deck up, and deck paint never shows there.
            int c = island(x, y, z);
            if (c >= 0) return c;
        }
        if (y == DECK_Y) {
            // The top step of the hatch stair lies in the deck plane at x 8, so it is tested
            // before hatch() would clear that column.
            if (x == TOP_HATCH[1] + 1 && z >= TOP_HATCH[2] && z <= TOP_HATCH[3]) return STAIR_E;
            if (hatch(x, z) || well(x, z)) return NONE;
            double e = deckEdge(x, z);
            // Openings come first, then the outer chamfer and the slab inset measured by
            // deckEdge(), then the rim block for walkable columns bordering non-deck, and paint
            // for the rest. Example: e 2.0 gives a slab, and a walkable column next to a well gets
            // H_LIGHT.
            if (e < 1.5) return NONE;        // chamfer edge
            if (e < 3.0) return SLAB;        // edge inset
            if (edge(x, z)) return H_LIGHT;  // rim
            return deckPaint(x, z);
        }
        // Up to three rows above walkable deck: hatch and stair rails at y 160, and along the rim
        // a row of bars topped by two barrier rows.
        if (y <= DECK_Y + 3 && walkDeck(x, z)) {
            if (y == DECK_Y + 1 && (stairRail(x, y, z) || topHatchRail(x, z))) return BARS;
            if (edge(x, z) && !island(x, z))
                return y == DECK_Y + 1 ? BARS : BARRIER;   // rail, then barrier
            // Two short walls at x 84, H_MID at y 160 capped with H_LIGHT at y 161.
            if (y <= DECK_Y + 2 && x == 84 &&
                (z >= -27 && z <= -21 || z >= -17 && z <= -11))
                return y == DECK_Y + 2 ? H_LIGHT : H_MID;
        }
        return NONE;
    }

    /** Deck markings. */
    static int deckPaint(int x, int z) {
        // sponson decks: intake ring, grille ring, arm centre line
        int sp = sponson(x, z);
        // Sponson paint applies only where mainEdge() is below 3, so points that are walkable on
        // the main deck keep the main markings.
        if (sp >= 0 && mainEdge(x, z) < 3.0) {
            double r = rotorR(sp, x, z);
            // Ring between the well (radius 22) and radius 24: (a + π)·18/π counts 10° sectors,
            // and the low bit alternates yellow and black.
            if (r < POD_R - 3.5) {
                double a = Math.atan2(z - RZ[sp], x - RX[sp]);
                return ((int) Math.floor((a + Math.PI) * 18 / Math.PI) & 1) == 0 ? Y_LINE : BLACK;
            }
            if (r < POD_R) {
                // Sixteen lamps, one every 22.5°, where the angle in units of π/8 is within 0.1 of
                // a whole number; seams elsewhere on the ring.
                double a = Math.atan2(z - RZ[sp], x - RX[sp]) * 8 / Math.PI;
                return Math.abs(a - Math.rint(a)) < 0.1 ? LAMP : SEAM;
            }
            double t = armT(z);
            // A stripe about one block wide along armCentre(): for z mod 4, 0 is a lamp, 1 and 2
            // are yellow, and 3 is plain deck.
            if (Math.abs(x - armCentre(sp, t)) < 0.6)
                return Math.floorMod(z, 4) == 0 ? LAMP
                        : Math.floorMod(z, 4) < 3 ? Y_LINE : DECK;
            return Math.floorMod(x, 9) == 0 || Math.floorMod(z, 9) == 0 ? SEAM : DECK;
        }
        // From x -100 aft lies the main pad, centred at x -119, z 0.
        if (x <= -100) {
            // stern: main pad circle and small pads
            if (x >= -101) return Math.floorMod(x + z, 4) < 2 ? Y_LINE : BLACK;
            double d = Math.hypot(x + 119, z);
            // Rings by distance from the pad centre: yellow from 8.5 to 9.5, white from 10 to
            // 11.2, and from 11.7 to 12.7 a ring with twelve lamps, one every 30°.
            if (d >= 10 && d < 11.2) return W_LINE;
            if (d >= 8.5 && d < 9.5) return Y_LINE;
            if (d >= 11.7 && d < 12.7) {
                double a = Math.atan2(z, x + 119) * 6 / Math.PI;
                return Math.abs(a - Math.rint(a)) < 0.12 ? LAMP : DECK;
            }
            // "H" in the middle of the pad
            int u = x + 119;
            // u is x relative to the pad centre; the two bars at |z| 3..4 run 11 blocks along x
            // and the crossbar |u| ≤ 1 joins them.
            if (Math.abs(z) >= 3 && Math.abs(z) <= 4 && Math.abs(u) <= 5 || Math.abs(u) <= 1 && Math.abs(z) <= 3) return W_LINE;
            // Each small pad has a yellow ring from 5 to 6 and a white dot under 1.5; the first
            // pad in SMALL_PADS that covers the point wins.
            for (int[] p : SMALL_PADS) {
                double dp = Math.hypot(x - p[0], z - p[1]);
                if (dp >= 5 && dp < 6) return Y_LINE;
                if (dp < 1.5) return W_LINE;
            }
            return Math.floorMod(x, 16) == 0 || Math.floorMod(z, 12) == 6 ? SEAM : DECK;
        }
        // square over the hangar skylight
        if (x >= -60 && x <= -44 && z >= -8 && z <= 8) {
            // A hazard frame on the square's border and a finer seam grid inside; hangar() lights
            // a square in its ceiling at the same x and z.
            if (x == -60 || x == -44 || z == -8 || z == 8)
                return Math.floorMod(x + z, 4) < 2 ? Y_LINE : BLACK;
            return Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0 ? SEAM : H_MID;
        }
        // port runway strip
        if (x >= -96 && z >= -30 && z <= -8) {
            // Lamps every 8 blocks on the strip's edges at z -30 and -8, with yellow lines one
            // block in.
            if ((z == -30 || z == -8) && Math.floorMod(x, 8) == 0 && x <= 124) return LAMP;
            if (z == -29 || z == -9) return Y_LINE;
            int n = number(x, z);
            // Number cells decide the whole 15 by 19 area at x 40..54, z -28..-10, painted or
            // bare.
            if (n >= 0) return n == 1 ? W_LINE : DECK;
            // Threshold bars at x -94..-89: (z + 27) mod 3 gives two white rows, then one bare,
            // across z -27..-11.
            if (x >= -94 && x <= -89 && z >= -27 && z <= -11)
                return Math.floorMod(z + 27, 3) != 2 ? W_LINE : DECK;
            if (x >= -74 && x <= -64 && (z == -26 || z == -25 || z == -13 || z == -12)) return W_LINE;
            // Two lines at z -24 and -14 from x 88 to 130, with an iron block at x 92.
            if ((z == -24 || z == -14) && x >= 88 && x <= 130)
                return x == 92 ? IRON : BLACKSTONE;
            // Dashes run 8 on and 6 off, counted from x -84.
            if (z == -19 && x >= -84 && x <= 150 && Math.floorMod(x + 84, 14) < 8)
                return W_LINE;                               // centre line dashes
        }
        // A yellow dashed line on z 4, 4 blocks on and 2 off.
        if (z == 4 && x >= -96 && x <= 120 && Math.floorMod(x, 6) < 4) return Y_LINE;
        if (x >= -3 && x <= 1 && z >= 25 && z <= 28) return Math.floorMod(x, 2) == 0 ? W_LINE : DECK;
        // Forward of x 150 the stripes follow x − |z|, which makes chevrons symmetric about z 0.
        if (x >= 150 && Math.floorMod(x - Math.abs(z), 6) < 2) return Y_LINE;
        return Math.floorMod(x, 16) == 0 || Math.floorMod(z, 12) == 6 ? SEAM : DECK;
    }

    /** Painted runway number "07": 1 = paint, 0 = bare, -1 = outside. */
    static int number(int x, int z) {
        // -1 outside the box lets deckPaint() fall through to its other rules.
        if (x < 40 || x > 54 || z < -28 || z > -10) return -1;
        // Example: x 54, z -28 gives row 0, dz 0, digit 0, column 0; DIGIT_0[0] is "111", so the
        // cell is painted. Integer division groups 3 blocks of x into a row and 3 blocks of z into
        // a column.
        int row = (54 - x) / 3, dz = z + 28;
        if (dz == 9) return 0; // gap between the digits
        // dz 0..8 cover the three columns of the 0 and dz 10..18 those of the 7.
        int digit = dz < 9 ? 0 : 1, col = (dz < 9 ? dz : dz - 10) / 3;
        String[] g = digit == 0 ? DIGIT_0 : DIGIT_7;
        return g[row].charAt(col) == '1' ? 1 : 0;
    }

    // ---------- deck island ----------

    static boolean inTier(int[] t, int x, int z) {
        // TIERS rows are {xmin, xmax, zmin, zmax, yFloor, yRoof, aft chamfer, fore chamfer}.
        // Corners are cut at 45°: a point stays only if its combined x and z distance from each
        // corner reaches that end's chamfer, c at xmin and f at xmax. Example for tier 0 (c 3):
        // (-34, 29) scores 0 and is cut, while (-34, 32) scores 3 and stays.
        if (x < t[0] || x > t[1] || z < t[2] || z > t[3]) return false;
        int c = t[6], f = t[7];
        return x - t[0] + (z - t[2]) >= c && x - t[0] + (t[3] - z) >= c
                && t[1] - x + (z - t[2]) >= f && t[1] - x + (t[3] - z) >= f;
    }

    static boolean island(int x, int z) {
        // Footprint of tier 0; each higher tier's rectangle lies within tier 0's rectangle.
        return inTier(TIERS[0], x, z);
    }

    /** Island block at x,y,z, or -1 when no tier covers it. */
    static int island(int x, int y, int z) {
        int t = -1;
        // Searching from the top tier down takes the first tier whose floor is at or below y and
        // whose footprint holds x, z, so higher tiers win above their floors. Each roof height
        // equals the next tier's floor, so at y 169 a cell inside tier 1 is tier 1's floor, while
        // just outside it the same height is tier 0's roof.
        for (int i = TIERS.length - 1; i >= 0; i--) {
            if (y >= TIERS[i][4] && inTier(TIERS[i], x, z)) {
                t = i;
                break;
            }
        }
        if (t < 0) return -1;
        int[] tier = TIERS[t];
        boolean topTier = t == TIERS.length - 1;
        // Above this tier's roof, and with no higher tier covering the cell: roof fittings.
        if (y > tier[5]) return islandRoof(t, x, y, z);
        // A wall cell is one where at least one of the four side neighbours is outside the tier.
        boolean wall = !inTier(tier, x + 1, z) || !inTier(tier, x - 1, z) || !inTier(tier, x, z + 1) || !inTier(tier, x, z - 1);
        if (y == tier[4]) return stairHole(x, y, z) ? NONE : H_MID;
        if (y == tier[5]) {
            // Holes are cut only in the top roof here; a lower roof cell under a higher tier is
            // that tier's floor instead, where floor holes are cut.
            if (topTier && stairHole(x, y, z)) return NONE;
            return wall ? H_DEEP : H_LIGHT;
        }
        if (wall) {
            // doorway in the lowest tier
            if (t == 0 && z == tier[2] && x >= -2 && x <= 0 && y <= DECK_Y + 3) return NONE;
            // xFace marks the long faces at zmin and zmax; corner marks the chamfer cells, which
            // lie on neither long face nor on the xmin or xmax ends.
            boolean xFace = z == tier[2] || z == tier[3];
            boolean corner = !xFace && x != tier[0] && x != tier[1];
            // f is the height above this tier's floor and h the tier's height, for example 10 for
            // tier 0.
            int f = y - tier[4];
            int h = tier[5] - tier[4];
            boolean band;                 // glazed rows per tier
            switch (t) {
                case 0: band = f >= 4 && f <= 6; break;
                case 1: band = f >= 3 && f <= 6; break;
                case 2: band = f >= 2 && f <= 7; break;
                default: band = f >= 2 && f <= 3; break;
            }
            int mull = t == 2 ? 3 : t == 1 ? 4 : 5;
            int along = xFace ? x : z;
            // Glass fills the band except at the mullions; chamfer cells are glazed only on tier 2
            // or at the fore chamfer, within the fore chamfer's reach of xmax.
            if (band && (!corner || t == 2 || x > tier[1] - tier[7]) && Math.floorMod(along, mull) != 0) return GLASS;
            // Lamps along the long faces one row under the roof, every 8 blocks of x.
            if (f == h - 1 && xFace && Math.floorMod(x, 8) == 0 && !corner) return LAMP;
            // Rows 1 and h − 1 are H_MID stripes; the other rows are white, or H_MID on the
            // chamfers.
            if (f != 1 && f != h - 1) return corner ? H_MID : WHITE;
            return H_MID;
        }
        // A row of blocks one in from a long face at one above the floor: tier 2 along its zmin
        // side with LAMP_Y every 3 blocks, and tier 0 at x 4..22 on its zmax side every 4.
        if (t == 2 && z == tier[2] + 1 && y == tier[4] + 1 && x >= tier[0] + 3 && x <= tier[1] - 6)
            return Math.floorMod(x, 3) == 0 ? LAMP_Y : H_DEEP;
        if (t == 0 && z == tier[3] - 1 && y == tier[4] + 1 && x >= 4 && x <= 22)
            return Math.floorMod(x, 4) == 0 ? LAMP_Y : H_DEEP;
        // Ceiling lights one row under each roof on a 6-block grid.
        if (y == tier[5] - 1 && Math.floorMod(x, 6) == 0 && Math.floorMod(z, 6) == 3) return LAMP;
        return NONE;
    }

    /** Roof fittings above tier t: rails, mast, dishes. */
    static int islandRoof(int t, int x, int y, int z) {
        int[] tier = TIERS[t];
        boolean topTier = t == TIERS.length - 1;
        // rim uses all eight neighbours, so the diagonal chamfer cells are fenced too.
        boolean rim = !inTier(tier, x + 1, z) || !inTier(tier, x - 1, z) || !inTier(tier, x, z + 1) || !inTier(tier, x, z - 1)
                || !inTier(tier, x + 1, z + 1) || !inTier(tier, x - 1, z - 1) || !inTier(tier, x + 1, z - 1)
                || !inTier(tier, x - 1, z + 1);
        if (topTier) {
            // mast with a red light on top and two cross arms
            if (x == -6 && z == 37) {
                if (y <= 201) return H_LIGHT;
                return y == 202 ? IRON : y == 203 ? RED_LIGHT : NONE;
            }
            if (y == 198 && x == -6 && z >= 34 && z <= 40) return BARS;
            if (y == 196 && z == 37 && x >= -9 && x <= -3) return BARS;
            if (x == 2 && z == 39 && y <= tier[5] + 3) return ROD;
            if (rim) {
                // A rail, then two barrier rows, around the top roof's edge.
                if (y == tier[5] + 1) return BARS;
                if (y <= tier[5] + 3) return BARRIER;
            }
            return NONE;
        }
        // Lower roofs get a parapet one block high on their rim.
        if (rim && y == tier[5] + 1) return H_LIGHT;
        if (t == 2) {
            // dish on a post
            if (x == 10 && z == 37 && y <= tier[5] + 2) return H_DEEP;
            if (x == 10) {
                double dz = z - 37;
                double dy = y - (tier[5] + 5.5);
                double d = Math.sqrt(dz * dz + dy * dy);
                if (d <= 1.0) return IRON;
                if (d <= 3.2) return WHITE;
            }
        }
        if (t == 1) {
            // radome
            double dx = x - 17.5;
            double dy = y - (tier[5] + 3.0);
            double dz = z - 37.0;
            if (dx * dx + dy * dy + dz * dz <= 7.290000000000001 && y > tier[5]) return WHITE;
        }
        return NONE;
    }

    /**
     * RUNS rows are {xStart, zmin, zmax, yLow, yHigh}; a run has yHigh − yLow steps, one per block
     * of x, rising towards +x across its z span. Example for the first run: 13 steps, with the
     * step at y 147 for x -97 and at 159, the deck plane, for x -85.
     */
    static int stair(int x, int y, int z) {
        for (int[] r : RUNS) {
            if (z < r[1] || z > r[2] || y <= r[3] || y > r[4]) continue;
            int n = r[4] - r[3], i = x - r[0];
            if (i < 0 || i >= n) continue;
            int step = r[3] + 1 + i;
            if (y == step) return STAIR_E;
            // block under each step, headroom above it
            if (y == step - 1 && y > r[3]) return STAIR_EU;
            // Headroom ends at yHigh. A cell two or more below its step is not claimed here: the
            // loop moves on, and if no run claims it, -1 lets the normal layers decide.
            if (y > step && y <= Math.min(step + 3, r[4])) return NONE;
        }
        return -1;
    }

    /** Opening in the floor at the top of each run. */
    static boolean stairHole(int x, int y, int z) {
        // The hole is three blocks at x xStart + n − 4 to xStart + n − 2 on the yHigh plane, just
        // before the top step; for the first run that is x -88..-86 at y 159.
        for (int[] r : RUNS) {
            if (y != r[4] || z < r[1] || z > r[2]) continue;
            int n = r[4] - r[3];
            if (x >= r[0] + n - 4 && x <= r[0] + n - 2) return true;
        }
        return false;
    }

    /** Handrail around each stair hole: both sides and the low-x end. */
    static boolean stairRail(int x, int y, int z) {
        // Rails stand one row above yHigh. The sides run from one block behind the hole to its
        // high end and the back closes the low-x end, which leaves the top step's end open.
        for (int[] r : RUNS) {
            if (y != r[4] + 1) continue;
            int n = r[4] - r[3], h0 = r[0] + n - 4, h1 = r[0] + n - 2;
            boolean side = (z == r[1] - 1 || z == r[2] + 1) && x >= h0 - 1 && x <= h1;
            boolean back = x == h0 - 1 && z >= r[1] && z <= r[2];
            if (side || back) return true;
        }
        return false;
    }

    /** Deck openings: stair holes, the top hatch and its stair column. */
    static boolean hatch(int x, int z) {
        // The stair column just past the top hatch counts as an opening for walk and rim tests,
        // even though above() gives it a stair block first.
        return stairHole(x, DECK_Y, z)
                || topHatch(x, z)
                || x == TOP_HATCH[1] + 1 && z >= TOP_HATCH[2] && z <= TOP_HATCH[3];
    }

    static boolean topHatch(int x, int z) {
        return x >= TOP_HATCH[0] && x <= TOP_HATCH[1] && z >= TOP_HATCH[2] && z <= TOP_HATCH[3];
    }

    /** Rail around the top-hatch opening: both sides and the low-x end. */
    static boolean topHatchRail(int x, int z) {
        // Side rails extend one block past both ends of the opening; the back rail at x 2 closes
        // the low-x end.
        boolean side = (z == TOP_HATCH[2] - 1 || z == TOP_HATCH[3] + 1) && x >= TOP_HATCH[0] - 1 && x <= TOP_HATCH[1] + 1;
        boolean back = x == TOP_HATCH[0] - 1 && z >= TOP_HATCH[2] && z <= TOP_HATCH[3];
        return side || back;
    }

    /** Walkable deck: inside the edge band and not in a well or hatch. */
    static boolean walkDeck(int x, int z) {
        // At least 3 blocks inside the merged outline are needed, so the chamfer and slab bands
        // are not walkable.
        return deckEdge(x, z) >= 3.0 && !well(x, z) && !hatch(x, z);
    }

    /** Walkable deck, hatch or island column. */
    static boolean deckish(int x, int z) {
        // Openings and island columns count as deck for rim detection, so no rim is drawn beside a
        // hatch or against the island, while wells do get one.
        return walkDeck(x, z) || hatch(x, z) || island(x, z);
    }

    /** Column next to a non-deck column (8-neighbourhood). */
    static boolean edge(int x, int z) {
        // A column is rim if any of its eight neighbours is not walkable, not an opening and not
        // island, for example next to a well or the slab band.
        return !deckish(x + 1, z) || !deckish(x - 1, z) || !deckish(x, z + 1) || !deckish(x, z - 1)
                || !deckish(x + 1, z + 1) || !deckish(x - 1, z - 1) || !deckish(x - 1, z + 1) || !deckish(x + 1, z - 1);
    }

    /**
     * WINDOWS rows are {x0, x1, y0, y1, side, mullion step, min |z|}; side 0 glazes both sides,
     * otherwise only the side with that sign of z. Columns where x is a multiple of the step stay
     * wall.
     */
    public static boolean window(int x, int y, int z) {
        for (int[] w : WINDOWS) {
            if (x >= w[0] && x <= w[1] && y >= w[2] && y <= w[3] && Math.abs(z) >= w[6]
                    && (w[4] == 0 || Integer.signum(z) == w[4]) && Math.floorMod(x, w[5]) != 0) return true;
        }
        return false;
    }

    // ---------- shell geometry ----------

    static double flare(int y) {
        // Below y 156 the sides tuck in a quarter block per row, reaching the 4.5 limit at y 138.
        return y >= 156 ? 0 : Math.min(4.5, (156 - y) / 4.0);
    }

    static double vee(int y) {
        // The V-keel limits width only below y 124: 30.75 at y 123, 22.5 at y 112, then 1.7 less
        // per row, about 3.8 at y 101. 99 means no limit.
        if (y >= 124) return 99;
        if (y >= 112) return 31.5 - (124 - y) * 0.75;
        return 22.5 - (112 - y) * 1.7;
    }

    static int bottom(int x) {
        // Lowest hull row: 101 amidships, rising towards the bow and more steeply towards the
        // stern; x 176 gives 101 + 136²·0.0017 ≈ 132, and x -140 gives 101 + 35²·0.017 ≈ 121.
        if (x > 40) return (int) Math.floor(101 + (x - 40) * (double) (x - 40) * 0.0017);
        if (x < -105) return (int) Math.floor(101 + (-105 - x) * (double) (-105 - x) * 0.017);
        return 101;
    }

    static int prowTop(int x) {
        // Top of the lower prow forward of x 134, falling one row per 4 blocks: 137 at x 134..137,
        // 127 at x 176.
        return 137 - (x - 134) / 4;
    }

    static int visorBottom(int x) {
        // Lower edge of the upper visor forward of x 134: 155 at x 135, 157 at x 176.
        return 155 + (x - 135) / 14;
    }

    /** Hull half-width at x,y; negative = outside the hull. */
    static double hullHalf(int x, int y) {
        if (y > 158) return -1;
        double d = deckHalf(x);
        if (d < 0 || y < bottom(x)) return -1;
        // Cuts an opening from y 138 to 157: full height for x 123..134, and only below
        // visorBottom() further forward.
        if (x > 122 && y >= 138 && y <= 157 && (x <= 134 || y < visorBottom(x))) return -1;
        // Forward of x 134 and below y 138, everything above prowTop() is open, leaving a separate
        // lower prow.
        if (x > 134 && y < 138 && y > prowTop(x)) return -1;
        // The deck half-width minus the flare, capped by the V-keel.
        return Math.min(d - flare(y), vee(y));
    }

    static boolean inHull(int x, int y, int z) {
        double w = hullHalf(x, y);
        return w >= 0 && Math.abs(z) <= w;
    }

    /** Within the hull or an island tier. */
    public static boolean inside(int x, int y, int z) {
        // Tier volumes count from floor to roof inclusive; the roof fittings above them do not.
        if (inHull(x, y, z)) return true;
        for (int[] t : TIERS)
            if (y >= t[4] && y <= t[5] && inTier(t, x, z)) return true;
        return false;
    }

    // ================= below the deck =================

    static int below(int x, int y, int z) {
        // 1. hull shell
        int az = Math.abs(z);
        // Cells within the hull cross-section go to hull() for interiors and shell, so every later
        // step only sees cells outside the hull.
        double w = hullHalf(x, y);
        if (w >= 0 && az <= w) return hull(x, y, z, w);
        // sponson pods and arms
        int sp = sponson(x, z);
        // A NONE from the sponson lets the later outside layers still try the cell.
        if (sp >= 0) { int c = sponsonBody(sp, x, y, z); if (c != NONE) return c; }
        // 2. sloped support under the island
        if (island(x, z) && z > 30 && y >= 147 && z <= 33 + (y - 146))
            return Math.floorMod(y, 3) == 0 ? H_DEEP : H_MID;
        // 3. pylon struts
        for (int i = 0; i < 4; i++) {
            // All four struts are tried; strut() itself rejects struts on the other side of z.
            int c = strut(i, x, y, z);
            if (c != NONE) return c;
        }
        // 4. tail nozzles
        int n = nozzle(x, y, z);
        if (n != NONE) return n;
        // 5. port-side gallery outside the hull
        if (z < 0 && x >= -32 && x <= 32 && y >= 150 && y <= 153) {
            // out is the distance past the deck edge, and deckHalf is 36 here, so the gallery
            // spans |z| 35..41: bars on the outermost row and at the ends x ±32, a walkway at y
            // 152, a band with lamps at y 151 and a narrower underside at y 150.
            double out = az - deckHalf(x);
            if (out > -2 && out <= 5) {
                if (y == 153) return out > 4 || Math.abs(x) == 32 ? BARS : NONE;
                if (y == 152) return Math.floorMod(x, 8) == 0 ? SEAM : DECK;
                if (y == 151 && out <= 4) return Math.floorMod(x, 6) == 0 ? LAMP : H_DEEP;
                if (y == 150 && out <= 2.5) return H_TILE;
            }
        }
        // 6. ledge under the deck edge (y146..147)
        if ((y == 146 || y == 147) && x >= -122 && x <= 121) {
            // Fills from the hull side to one block short of the deck edge; at x 0 and y 147 the
            // hull reaches |z| 33 (36 − 2.25 flare), so the ledge covers |z| 34..35.
            double hw = hullHalf(x, y);
            if (hw >= 0 && az <= deckHalf(x) - 1)
                return y == 147 ? H_MID : (Math.floorMod(x, 8) == 4 ? LAMP : H_DEEP);
        }
        // 7. keel ridge
        int b = bottom(x);
        if (y < b) {
            // k is the depth below the hull bottom; each deeper row is 5 blocks shorter at the
            // stern end and 6 at the bow end, so row 1 spans x -99..144 and row 4 spans x
            // -84..126.
            int k = b - y;
            // narrows in x with depth
            if (az <= 1 && k <= 4 && x >= -104 + k * 5 && x <= 150 - k * 6)
                return k == 4 ? H_DEEP : (Math.floorMod(x, 12) == 0 && k == 1 ? LAMP : H_TILE);
        }
        // 8. twin fins under the stern
        if (az == 10 && y < b && y >= b - 6 && x >= -128 + (b - y) * 2 && x <= -96 - (b - y))
            return y == b - 6 ? LAMP : H_TILE;
        // 9. twin pods under the belly
        for (int s = -1; s <= 1; s += 2) {
            // Two flat ellipsoids centred at y 104.5, z ±13, with half-lengths 64 in x, 3.4 in z
            // and 3.2 in y; the V-keel's half-width is about 8.9 at y 104, so they sit outside the
            // hull. Lamps cover both ends from |x| 58.
            double dx = x / 64.0, dz = (z - s * 13) / 3.4, dy = (y - 104.5) / 3.2;
            if (dx * dx + dz * dz + dy * dy <= 1) return Math.abs(x) >= 58 ? LAMP : (Math.floorMod(x, 10) == 0 ? H_DEEP : H_MID);
        }
        // 10. glass dome under the bow
        double dx = x - 112, dy = y - 107, dz = z;
        // A sphere of radius 4 at (112, 107, 0), kept to cells below the hull bottom, which is 109
        // at x 112.
        if (dx * dx + dy * dy + dz * dz <= 16 && y < bottom(x))
            return y <= 104 ? GLASS_LB : WHITE;
        // 11. external ribs on the hull sides
        if (y >= 112 && y <= 155 && Math.floorMod(x, 16) == 8 && y != 146 && y != 147 && sp < 0) {
            double wr = hullHalf(x, y);
            // One block outside the hull surface every 16 blocks of x, skipping the ledge rows
            // 146..147 and sponson columns.
            if (wr >= 0 && az == (int) Math.floor(wr) + 1 && x >= -130 && x <= 120)
                return y == 155 || y == 112 ? H_DEEP : H_MID;
        }
        return NONE;
    }

    /** Below-deck body of sponson i: rotor shaft in the well, pod and arm shells. */
    static int sponsonBody(int i, int x, int y, int z) {
        // Within the well radius only the shaft, cone and spokes are placed, and every other cell
        // is open.
        double r = rotorR(i, x, z);
        if (r < WELL_R) {
            // rotor shaft and the hub beneath it
            if (r <= 2.5 && y >= ROTOR_Y - 4 && y <= ROTOR_Y - 1) return y == ROTOR_Y - 1 ? H_DEEP : H_DARK;
            // An inverted cone from y 143 to 149 that widens 0.3 per row, with SHROOM at its tip
            // and a lamp ring at y 145.
            if (y >= ROTOR_Y - 11 && y <= ROTOR_Y - 5 && r <= 1 + (y - (ROTOR_Y - 11)) * 0.3)
                return y == ROTOR_Y - 11 ? SHROOM : (y == ROTOR_Y - 9 ? LAMP : H_DEEP);
            if (y == ROTOR_Y - 2 && r > 2.5) {
                // three support spokes
                double a = Math.atan2(z - RZ[i], x - RX[i]);
                for (int k = 0; k < 3; k++) {
                    // Spokes lie at 30°, 150° and 270°. s is normalised to -π..π, |s|·r
                    // approximates the distance from the spoke's line, and cos(s) > 0 keeps only
                    // the outward half.
                    double s = a - (Math.PI / 6 + k * 2 * Math.PI / 3);
                    s = Math.atan2(Math.sin(s), Math.cos(s));
                    if (Math.abs(s) * r < 0.9 && Math.cos(s) > 0) return H_DEEP;
                }
            }
            return NONE;
        }
        if (y >= DECK_Y) return NONE;
        double ae = armEdge(i, x, z);
        // pod ring around the well
        if (r <= POD_R) {
            // The pod underside is flat at y 151 inside radius 23.5, then rises 1.3 per block to
            // 156 at the rim; where the arm overlaps the pod, the lower of the two undersides is
            // used.
            int bot = r < POD_R - 4 ? ROTOR_Y - 3 : (int) Math.floor(ROTOR_Y - 3 + (r - (POD_R - 4)) * 1.3);
            if (ae >= 0) bot = Math.min(bot, armBottom(ae, z));
            if (y < bot) return NONE;
            if (y == DECK_Y - 1) return H_LIGHT;
            if (r < POD_R - 4) {
                if (y == DECK_Y - 3) {
                    double a = Math.atan2(z - RZ[i], x - RX[i]) * 4 / Math.PI;
                    // Eight lamps, one every 45°, on the inner part at y 156.
                    if (Math.abs(a - Math.rint(a)) < 0.08) return LAMP;
                }
                return y == bot ? H_TILE : (y == DECK_Y - 6 ? H_DARK : H_DEEP);
            }
            // Outer ring: sixteen lamps at y 157, and panel lines every 15° of angle.
            if (y == DECK_Y - 2) { double a = Math.atan2(z - RZ[i], x - RX[i]) * 8 / Math.PI; return Math.abs(a - Math.rint(a)) < 0.1 ? LAMP : H_DEEP; }
            if (y == bot) return H_TILE;
            double a = Math.atan2(z - RZ[i], x - RX[i]) * 12 / Math.PI;
            return Math.abs(a - Math.rint(a)) < 0.12 ? H_MID : H_LIGHT;
        }
        if (ae >= 0) {
            int bot = armBottom(ae, z);
            if (y < bot) return NONE;
            if (y == DECK_Y - 1) return H_LIGHT;
            // The arm has a light top row, lamps every 6 blocks of |z| in the row beneath, and
            // panel lines where |z| mod 6 is 3.
            if (y == DECK_Y - 2) return Math.floorMod(Math.abs(z), 6) == 0 ? LAMP : H_DEEP;
            if (y == bot) return H_TILE;
            return Math.floorMod(Math.abs(z), 6) == 3 ? H_MID : H_LIGHT;
        }
        return NONE;
    }

    /** Underside height of a sponson arm; rises towards the arm's edges. */
    static int armBottom(double ae, int z) {
        // The arm underside rises from y 146 at the hull side to 152 at the pod, rises further
        // within 2.5 of the arm's edge, and is capped at y 157. Example: t 0.5 and ae 1 give 149 +
        // ceil(2.4) = 152.
        double t = Math.max(0, armT(z));
        int bot = (int) Math.floor(DECK_Y - 13 + 6 * t);
        if (ae < 2.5) bot += (int) Math.ceil((2.5 - ae) * 1.6);
        return Math.min(bot, DECK_Y - 2);
    }

    static int strut(int i, int x, int y, int z) {
        // Each strut is a rod of radius 1.9 (squared 3.61) from 28 below the deck, 22 blocks
        // inboard of the rotor at |z| 30, to 7 below the deck, 2 inboard at |z| 50; t is the
        // projection onto that segment. For rotor 2 it runs from (62, 131, -30) to (82, 152, -50).
        if (Integer.signum(z) != Integer.signum(RZ[i]) || Math.abs(z) < 28) return NONE;
        int f = Integer.signum(RX[i]), s = Integer.signum(RZ[i]);
        double ax = RX[i] - f * 22, ay = DECK_Y - 28, az = s * 30;
        double bx = RX[i] - f * 2, by = DECK_Y - 7, bz = s * (Math.abs(RZ[i]) - 24);
        double ux = bx - ax, uy = by - ay, uz = bz - az, len2 = ux * ux + uy * uy + uz * uz;
        double t = ((x - ax) * ux + (y - ay) * uy + (z - az) * uz) / len2;
        if (t < 0 || t > 1) return NONE;
        double px = ax + ux * t - x, py = ay + uy * t - y, pz = az + uz * t - z;
        if (px * px + py * py + pz * pz <= 3.61)
            return Math.floorMod((int) Math.round(t * 12), 4) == 0 ? H_TILE : H_DARK;
        return NONE;
    }

    static int nozzle(int x, int y, int z) {
        // Two tubes along x centred at y 128, |z| 10, with outer radius 5.7, from x -146 to -134.
        // The aft face has a lamp core, a glass ring and a frame, x -145 holds a lamp disc, and
        // further forward a banded shell surrounds a filled core.
        if (x < -146 || x > -134 || y < 121 || y > 135) return NONE;
        double dy = y - 128, dz = Math.abs(z) - 10, d = Math.sqrt(dy * dy + dz * dz);
        if (d > 5.7) return NONE;
        if (x == -146) return d < 2 ? LAMP : (d < 4.2 ? GLASS_LB : H_DEEP);
        if (x == -145 && d < 4.2) return LAMP;
        if (d > 4.7) return Math.floorMod(x, 3) == 0 ? H_TILE : H_DARK;
        return FILL;
    }

    // ================= interior volumes =================

    static int hull(int x, int y, int z, double w) {
        // Interior volumes in fixed priority, each returning -1 when it does not claim the cell;
        // only then does skin() draw the shell.
        int c = corridor(x, y, z);
        if (c >= 0) return c;
        c = hangar(x, y, z);
        if (c >= 0) return c;
        c = engineHall(x, y, z);
        if (c >= 0) return c;
        c = forwardHall(x, y, z, w);
        if (c >= 0) return c;
        return skin(x, y, z, w);
    }

    static int skin(int x, int y, int z, double w) {
        int az = Math.abs(z);
        // exposed face of the shell; the top row is exposed where the deck edge is chamfered away
        boolean outer = !inHull(x + 1, y, z) || !inHull(x - 1, y, z) || !inHull(x, y - 1, z)
                || !inHull(x, y, z + 1) || !inHull(x, y, z - 1)
                || (y == 158 ? deckEdge(x, z) < 1.5 : !inHull(x, y + 1, z));
        // hullHalf() is -1 above y 158, so the y 158 row tests the deck edge instead of its upper
        // neighbour; otherwise the whole top row would count as exposed. Window cells are glass on
        // the surface and empty behind it.
        if (window(x, y, z)) return outer ? GLASS : NONE;
        if (!outer) return FILL;
        // Exposed faces are painted in zones by height: the top row, a band with lamps at 157,
        // then four shades down to the keel, plus centre-line lamps every 20 blocks at |z| ≤ 2
        // from y 105 down.
        if (y == 158) return H_LIGHT;
        if (y == 157 || y == 156)
            return y == 157 && Math.floorMod(x, 6) == 0 ? LAMP : H_DEEP;
        if (y >= 148) return Math.floorMod(x, 12) == 0 ? H_MID : H_LIGHT;
        if (y >= 138) return Math.floorMod(x, 12) != 0 && y != 140 ? H_LIGHT : H_MID;
        if (y >= 124) { if (y == 130) return H_DARK;
            return Math.floorMod(x, 6) == 0 ? H_LIGHT : H_MID; }
        if (y >= 112) return Math.floorMod(x, 8) == 0 || y == 118 ? H_TILE : H_DARK;
        if (y <= 105 && Math.floorMod(x, 20) == 0 && az <= 2) return LAMP;
        return H_TILE;
    }

    static int corridor(int x, int y, int z) {
        // CORRIDORS rows are {x0, x1, z0, z1, floorY}: air over z0..z1 for the three rows above
        // the floor, walls at z0 − 1 and z1 + 1, a ceiling four above the floor, and no end walls
        // in x. The first two share floor 112 and meet at x -3 and -2, so their open ends join.
        int shell = -1;
        for (int[] c : CORRIDORS) {
            if (x < c[0] || x > c[1] || y < c[4] || y > c[4] + 4 || z < c[2] - 1 || z > c[3] + 1) continue;
            boolean in = z >= c[2] && z <= c[3];
            if (in && (y > c[4] && y < c[4] + 4)) return NONE;
            int mid = (c[2] + c[3]) / 2;
            int code;
            if (y == c[4]) code = in ? (z == mid && Math.floorMod(x, 2) == 0 ? H_LIGHT : H_MID) : H_DEEP;
            else if (y == c[4] + 4) code = in && z == mid && Math.floorMod(x, 4) == 0 ? LAMP : H_DEEP;
            else code = y == c[4] + 1 ? H_DEEP : H_LIGHT;
            if (shell == -1 || in) shell = code;             // interior cells take precedence over walls
        }
        return shell;
    }

    static int hangarHalf(int x) {
        // x is clamped to -140 because hullHalf() is -1 aft of STERN; the width follows the hull
        // at y 146, less 2 and at most 28. Example: x -140 gives floor(19.58) − 2 = 17.
        return (int) Math.min(28, Math.floor(hullHalf(Math.max(x, -140), 146)) - 2);
    }

    static int hangar(int x, int y, int z) {
        int az = Math.abs(z);
        // Claims x -140..-3, y 146..158 and |z| up to hz + 1; other cells are left to the other
        // volumes.
        if (x < -140 || x > -3 || y < HY0 || y > HY1) return -1;
        int hz = hangarHalf(x);
        if (az > hz + 1) return -1;
        int bay = hz - 2;                       // stern opening half-width
        if (x <= -139) {                        // stern opening and its frame
            // Over the opening (|z| ≤ bay, y 147..156), x -140 holds a barrier with bars along y
            // 147 and x -139 is clear. A striped frame rings it at x -139, the rest of that column
            // is dark, and x -140 beyond the opening is left to skin().
            if (az <= bay && y > HY0 && y < HY1 - 1)
                return x == -140 ? (y == 147 ? BARS : BARRIER) : NONE;
            if (x == -139 && az <= bay + 1 && y > HY0 && y < HY1) return Math.floorMod(y, 2) == 0 ? Y_LINE : BLACK;
            return x == -140 ? -1 : H_DEEP;
        }
        if (y == HY0) {                         // floor
            // Floor: dark beyond hz, hazard stripes on hz, dashed yellow lines at |z| 10, centre
            // lamps aft of x -64, a small mark at x -4, and a grid elsewhere.
            if (az > hz) return H_DARK;
            if (stairHole(x, y, z)) return NONE;
            if (az == hz) return Math.floorMod(x, 4) < 2 ? Y_LINE : BLACK;
            if (az == 10 && Math.floorMod(x, 5) < 3) return Y_LINE;
            if (az == 0 && Math.floorMod(x, 6) == 0 && x < -64) return LAMP;
            if (x == -4 && (z == -5 || z == -4)) return Y_LINE;
            return Math.floorMod(x, 8) == 0 || Math.floorMod(z, 7) == 0 ? H_LIGHT : WHITE;
        }
        if (y == HY1) {                         // ceiling
            // A lit frame under the square that deckPaint() draws on the deck at the same x and z;
            // other ceiling lamps sit on a 4 by 6 grid.
            if (x >= -60 && x <= -44 && az <= 8) return x == -60 || x == -44 || az == 8 ? LAMP_Y : H_LIGHT;
            if (az < hz && Math.floorMod(x, 4) == 2 && Math.floorMod(z, 6) == 3) return LAMP;
            return Math.floorMod(x, 8) == 0 ? H_MID : WHITE;
        }
        if (az == hz + 1) {                     // side walls
            if (Math.floorMod(x, 8) == 0) return H_DEEP;
            int f = y - HY0;
            if (y == HY0 + 6 && Math.floorMod(x, 8) == 4) return LAMP;
            // Wall rows: dark at f 1 and 2, a yellow stripe at f 3, H_MID under the ceiling and
            // white between, with posts every 8 blocks and lamps at y 152 between them.
            return f <= 2 ? H_DARK : (f == 3 ? Y_LINE : (y == HY1 - 1 ? H_MID : WHITE));
        }
        if (stairRail(x, y, z)) return BARS;
        if (az == hz && Math.floorMod(x, 8) == 0) return H_DEEP;
        if (y == HY1 - 1 && Math.floorMod(x, 8) == 0 && (x < -60 || x > -44 || az > 8)) return H_DARK; // ceiling beams
        // Striped posts at the four corners of the skylight square.
        if ((x == -60 || x == -44) && az == 8) return Math.floorMod(y, 2) == 0 ? Y_LINE : BLACK;
        // crates stacked along the walls
        if (az == hz && y <= HY0 + 2 && Math.floorMod(x, 16) >= 3 && Math.floorMod(x, 16) <= 5 && x > -134 && x < -8 && stair(x, y, z) < 0 && !(y == HY0 + 2 && Math.floorMod(x, 16) == 5))
            return CRATE;
        return NONE;
    }

    static int hallHalf(int y) {
        // The half-width follows the hull at x 0, less 2 and at most 29, so the V-keel narrows the
        // hall near its floor: 20 at y 112, 25 at y 118, 29 from y 124.
        double w = hullHalf(0, y);
        return Math.min(29, (int) Math.floor(w) - 2);
    }

    static int engineHall(int x, int y, int z) {
        // Outside the air volume a cell is floor, side wall with gears, or plain end wall; only
        // floor-level cells beyond the footprint return -1.
        if (x < EX0 - 1 || x > EX1 + 1 || y < EY0 || y > EY1) return -1;
        int az = Math.abs(z);
        int hw = hallHalf(y);
        if (az > hw + 1) return -1;
        boolean inside = x >= EX0 && x <= EX1 && az <= hw && y > EY0;
        if (!inside) {
            if (y == EY0) {
                if (az <= hw && x >= EX0 && x <= EX1)
                    return Math.floorMod(x, 10) == 0 || Math.floorMod(z, 10) == 0 ? BLACKSTONE : H_TILE;
                return -1;
            }
            if (az == hw + 1 && x >= EX0 && x <= EX1) {
                int g = sideGears(x, y);
                if (g != -1) return g;
                // Copper stripes every 12 blocks of x where no gear covers the wall.
                return Math.floorMod(x, 12) == 6 ? COPPER : H_DEEP;
            }
            return H_DEEP;
        }
        // rear wall gear train
        if (x == EX0) {
            // Gears are drawn on the first air column at x EX0, not on the end wall behind it, and
            // their gaps return NONE, which ends the search.
            int g = gearWall(z, y);
            if (g != -1) return g;
        }
        // Inside the hall the order is turbines, catwalks, drums, then pipes, chains and fixtures;
        // the first result other than -1 wins.
        int c = turbines(x, y, z);
        if (c != -1) return c;
        // grating decks at y124 and y135
        c = catwalks(x, y, z, hw);
        if (c != -1) return c;
        c = drums(x, y, z);
        if (c != -1) return c;
        // pipes and chains under the ceiling
        if (y == 143 && (az == 20 || az == 16) && x <= -12) return COPPER;
        if (y >= 144 && (az == 20 || az == 16) && Math.floorMod(x, 6) == 0) return CHAIN_Y;
        if (y == 141 && az == 6) return CUT_COPPER;
        if (y >= 142 && az == 6 && Math.floorMod(x, 6) == 3) return CHAIN_Y;
        // The top air row, EY1, carries ceiling lamps on an 8-block grid.
        if (y == EY1 && Math.floorMod(x, 8) == 4 && Math.floorMod(z, 8) == 4) return LAMP;
        // A block two rows high at x -13 across |z| 8..16, with LAMP_Y and BULB alternating on
        // top.
        if (x == -13 && y <= 114 && az >= 8 && az <= 16) return y == 114 ? (Math.floorMod(z, 3) == 0 ? LAMP_Y : BULB) : H_DEEP;
        return NONE;
    }

    static int turbines(int x, int y, int z) {
        int az = Math.abs(z);
        // fan housings at (-78,130,+-14)
        double dx = x + 78, dy = y - 130, d = Math.sqrt(dx * dx + dy * dy);
        // Housings centred at x -78, y 130 on the planes |z| 13..15. The hub test d ≤ 3.2 has no z
        // limit, so it forms a shaft across the hall's width, broken only by the empty blade plane
        // at |z| 14 where the fan block sits.
        if (d <= 8.3) {
            if (Math.abs(az - 14) <= 1 && d >= 6.6) return Math.abs(az - 14) == 0 ? H_DARK : H_DEEP;
            if (az == 14 && d < 6.6) return NONE;                 // blade plane clearance
            // Four arms in the planes beside the blades, along the x and y axes through the
            // centre.
            if (Math.abs(az - 14) == 1 && d > 3.2 && (Math.abs(dx) < 0.6 || Math.abs(dy) < 0.6)) return H_DEEP;
            if (d <= 3.2) {
                if (d > 2.2 && Math.floorMod(z, 6) == 0) return LAMP;
                return Math.floorMod(z, 6) == 3 && d > 2.2 ? COPPER : H_DEEP;
            }
        }
        // drive shaft along y119, z0 with fans at x -30 and -66
        double ey = y - 119, ez = z, e = Math.sqrt(ey * ey + ez * ez);
        if (x >= EX0 + 2 && x <= EX1 - 2) {
            boolean fan = x == -30 || x == -66;
            boolean nearFan = Math.abs(x + 30) <= 1 || Math.abs(x + 66) <= 1;
            // Around each shaft fan, a ring housing three columns thick (fan x ± 1), the blade
            // plane emptied inside radius 4.3, and cross spokes in the neighbouring columns.
            if (nearFan && e >= 4.3 && e <= 5.9) return H_DEEP;
            if (fan && e < 4.3) return NONE;
            if (nearFan && !fan && e > 2.2 && e < 4.3 && (Math.abs(ey) < 0.6 || Math.abs(ez) < 0.6))
                return H_DEEP;                                    // support spokes
            if (e <= 2.2) return Math.floorMod(x, 5) == 0 && e > 1.2 ? COPPER : H_LIGHT;
            // Posts under the shaft every 12 blocks, from the floor up to y 116.
            if (Math.floorMod(x, 12) == 6 && az <= 1 && y < 117) return H_DEEP;     // shaft supports
        }
        return -1;
    }

    // ---------- catwalks & drums ----------

    static int catwalks(int x, int y, int z, int hw) {
        // Grating covers the side walkways (|z| ≥ 23) and the forward platform from x -16; the
        // lower deck adds a centre spine of |z| ≤ 2 from x -112 and two-block bridges at x -86/-85
        // and -56/-55. Example: (-86, 124, 10) is grated, while (-86, 135, 10) is open and returns
        // -1, so other layers decide.
        int az = Math.abs(z);
        boolean fwd = x >= -16;
        boolean bridge = x == -86 || x == -85 || x == -56 || x == -55;
        if (y == EY0 + 12 || y == EY0 + 23) {   // grating decks
            boolean lower = y == EY0 + 12;
            if (stairHole(x, y, z)) return NONE;
            boolean open = az < 23 && !fwd
                    && (!lower || az > 2 || x < -112)
                    && (!lower || !bridge || az > 22);
            return open ? -1 : GRATE;
        }
        if (y == EY0 + 13 || y == EY0 + 24) {   // rails on the decks
            boolean lower = y == EY0 + 13;
            // Rails one row above each deck line the forward platform's edge at x -16 and the
            // walkway edges at |z| 23, and on the lower deck both sides of the spine and its aft
            // end at x -112; gaps remain where the spine and bridges meet other grating.
            if (stairRail(x, y, z)) return BARS;
            if (x == -16 && az <= 22 && !(lower && az <= 2)) return BARS;
            if (fwd) return -1;
            if (az == 23 && !(lower && bridge)) return BARS;
            if (lower && az == 2 && x >= -112 && x < -16 && !bridge) return BARS;
            if (lower && x == -112 && az <= 1) return BARS;
        }
        return -1;
    }

    /** Toothed gear disc in the plane; -1 where the gear is absent. */
    static int gear(double du, double dv, double r, int body) {
        // du and dv are offsets in the gear's plane. Beyond r + 1.2 the gear is absent; the outer
        // 1.2 keeps only tooth lobes where cos(a·teeth) > 0.1; inward come a rim 1.5 deep, an iron
        // axle, a dark hub, and four spokes along the axes where |sin 2a|·d < 0.9. Example: r 10
        // gives 22 teeth and a hub out to 3.2, and r 3 gives max(8, 7) = 8 teeth. Gaps return
        // NONE, which callers treat as claimed air.
        double d = Math.sqrt(du * du + dv * dv);
        if (d > r + 1.2) return -1;
        double a = Math.atan2(dv, du);
        int teeth = Math.max(8, (int) Math.round(r * 2.2));
        if (d > r) return Math.cos(a * teeth) > 0.1 ? body : -1;
        if (d > r - 1.5) return body;
        if (d < 1.0) return IRON;             // axle
        if (d < Math.max(1.6, r * 0.32)) return H_DEEP;
        double s = Math.abs(Math.sin(a * 2));
        return s * d < 0.9 ? body : NONE;    // spokes
    }

    static int gearWall(int z, int y) {
        // GEAR_WALL rows are {centre z, centre y, radius, 0 for cut copper, else H_LIGHT}; where
        // two gears overlap, the earlier row wins.
        for (double[] g : GEAR_WALL) {
            int c = gear(z - g[0], y - g[1], g[2], g[3] == 0 ? CUT_COPPER : H_LIGHT);
            if (c != -1) return c;
        }
        return -1;
    }

    /** Side walls: two rows of alternating large and small gears. */
    static int sideGears(int x, int y) {
        // Two rows at y 129.5 and 140, with centres every 9 blocks from x -114 to -24. Only the
        // nearest centre index k and its two neighbours are tested, since teeth reach at most 4.8
        // from a centre. Even k are large cut copper gears and odd k small light ones; for
        // example, x -100 gives k 2, centre -96.
        for (int row = 0; row < 2; row++) {
            double cy = row == 0 ? 129.5 : 140, c0 = -114, gap = 9;
            int k = (int) Math.floor((x - c0) / gap + 0.5);
            for (int kk = k - 1; kk <= k + 1; kk++) {
                double cx = c0 + kk * gap;
                if (cx < -115 || cx > -19) continue;
                boolean big = (kk & 1) == 0;
                int c = gear(x - cx, y - cy, big ? 3.6 : 2.6,
                        big ? CUT_COPPER : H_LIGHT);
                if (c != -1) return c;
            }
        }
        return -1;
    }

    static int drums(int x, int y, int z) {
        // Four drums, at x -100 and -40 on both sides at |z| 12: a filled core of radius 4 inside
        // a shell to 5.2 up to y 140, copper bands every 6 rows, eight lamps per ring on rows that
        // are 3 mod 6, a cap at y 141, and a pipe of radius 1.5 above it.
        if (y > EY1) return -1;
        int az = Math.abs(z);
        for (int cx : DRUM_X) {
            double dx = x - cx, dz = az - 12, d = Math.sqrt(dx * dx + dz * dz);
            if (y <= 140 && d <= 5.2) {
                if (d <= 4.0) return FILL;
                if (Math.floorMod(y, 6) == 0) return COPPER;
                double a = Math.atan2(dz, dx) * 4 / Math.PI;
                return Math.abs(a - Math.rint(a)) < 0.1 && Math.floorMod(y, 6) == 3 ? LAMP : H_LIGHT;
            }
            if (y == 141 && d <= 4.2) return H_DEEP;         // drum cap
            if (y >= 142 && d <= 1.5) return COPPER;         // pipe up to the ceiling
        }
        return -1;
    }

    // ---------- forward hall ----------

    static int forwardHall(int x, int y, int z, double w) {
        // The bounds include the walls one block outside x 48..111, the floor at y 112 and the
        // ceiling at 123. The half-width follows the hull at this x and y, less 2 and at most 27,
        // so the hall narrows towards its floor.
        if (x < FX0 - 1 || x > FX1 + 1 || y < FY0 || y > FY1) return -1;
        int az = Math.abs(z);
        int hw = Math.min(27, (int) Math.floor(hullHalf(x, y)) - 2);
        if (az > hw + 1) return -1;
        boolean inside = x >= FX0 && x <= FX1 && az <= hw && y > FY0 && y < FY1;
        if (!inside) {
            // Floor and ceiling rows extend under and over the walls; ceiling lamps stay within
            // hw.
            if (y == FY0) return Math.floorMod(x, 10) == 0 ? BLACKSTONE : H_TILE;
            if (y == FY1) return Math.floorMod(x, 8) == 4 && Math.floorMod(z, 8) == 4 && az <= hw ? LAMP : H_DEEP;
            if (az == hw + 1) {
                // Wall gears centred at y 117.5 every 8.5 blocks from x 52 to 103, alternating
                // large and small; the loop stops at the first gear found among the nearest three.
                int g = -1, k = (int) Math.floor((x - 52) / 8.5 + 0.5);
                for (int kk = k - 1; kk <= k + 1 && g == -1; kk++) {
                    double cx = 52 + kk * 8.5;
                    if (cx < 51 || cx > 108) continue;
                    boolean big = (kk & 1) == 0;
                    g = gear(x - cx, y - 117.5, big ? 3.4 : 2.4, big ? CUT_COPPER : H_LIGHT);
                }
                if (g != -1) return g;
            }
            return H_DEEP;
        }
        // small fan housings at z = +-12
        double dx = x - 78, dy = y - 118, d = Math.sqrt(dx * dx + dy * dy);
        // Housings around the small fans at (78, 118, ±12): a ring from 3.8 to 5.0 on |z| 11..13,
        // the blade plane emptied, and cross spokes beside it. As in the engine hall, the hub test
        // d ≤ 2.2 has no z limit and forms a shaft across the hall.
        if (Math.abs(az - 12) <= 1 && d >= 3.8 && d <= 5.0) return H_DEEP;
        if (az == 12 && d < 3.8) return NONE;               // blade plane clearance
        if (Math.abs(az - 12) == 1 && d > 2.2 && d < 3.8 && (Math.abs(dx) < 0.6 || Math.abs(dy) < 0.6))
            return H_DEEP;
        if (d <= 2.2) return Math.floorMod(z, 6) == 0 && d > 1.2 ? LAMP : (Math.floorMod(z, 6) == 3 ? COPPER : H_DEEP);
        // machine blocks
        for (int[] m : MACHINES) {
            // Six 5 by 5 blocks up to y 118: a filled core, dark sides with a copper grate row at
            // y 116, and a top with a bulb at the centre and copper corners.
            if (Math.abs(x - m[0]) <= 2 && Math.abs(z - m[1]) <= 2 && y <= 118) {
                if (y == 118) return x == m[0] && z == m[1] ? BULB : (Math.abs(x - m[0]) == 2 && Math.abs(z - m[1]) == 2 ? COPPER : H_DEEP);
                if (Math.abs(x - m[0]) == 2 || Math.abs(z - m[1]) == 2) return y == 116 ? COPPER_GRATE : H_DARK;
                return FILL;
            }
        }
        // Copper pipes along x under the ceiling at |z| 8 and 20.
        if (y == 122 && (az == 8 || az == 20)) return COPPER;
        return NONE;
    }
}
