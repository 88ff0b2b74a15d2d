/*
 * Holds the fixed layout of one underground site in local coordinates (u east along x, v along z,
 * y absolute) and turns it into world positions by adding the origin CX/CZ. Point getters return
 * fresh world-coordinate arrays. The lamp and vent getters build their lists of local {u, y, v, …}
 * points once, under the class lock, and cache them. The SPACES boxes, enclosed by BOUNDS, drive
 * the containment tests: space() finds the first box holding a point, and inFoundry, inHall and
 * inSealed read its index.
 */
package com.melmelix.quantum.realm.construct.foundry;

import java.util.ArrayList;
import java.util.List;

/**
 * The Foundry. Local u/v grid offset from (CX, CZ): u runs along x, v along z, in blocks; y is absolute.
 */
public final class FoundrySite {
    private FoundrySite() {}
    // site origin and ground level
    public static final int CX = 640, CZ = -4400, G = 70;

    // the entry passage
    public static final int PASS_HALF = 4, PASS_V0 = -250, PASS_STEPS = 48, PASS_AIR = 8, PASS_OPEN_V = -259;
    // the hall: half width, v range, floor, ceiling, gantry offset, depth
    public static final int HU = 60, HV0 = -176, HV1 = -303, HF = 0, HC = 64,
                     GANT = 22, HD = HF - 58, LOW = -28, HIGH = 44;
    // the ravine
    public static final int VOID_U = 24, VOID_V0 = -294, VOID_V1 = -206;
    /**
     * Inclusive on all sides and symmetric in u: u = 24, v = -294 is inside, u = -25 is not.
     */
    public static boolean voidAt(int u, int v) { return Math.abs(u) <= VOID_U && v >= VOID_V0 && v <= VOID_V1; }
    // the tramway trench (east)
    public static final int TR_U0 = 30, TR_U1 = 44, TR_V0 = -296, TR_V1 = -200, TR_STREAM_U = 37, STAIR_V0 = -204;
    /**
     * Unlike voidAt, this covers only positive u, so the trench lies on the east side alone.
     */
    public static boolean trenchAt(int u, int v) { return u >= TR_U0 && u <= TR_U1 && v >= TR_V0 && v <= TR_V1; }
    // the furnace array and the pits
    public static final int FURN_U = 53, FURN_R = 6;
    public static final int[] FURN_V = {-290, -266, -242, -218, -194};
    public static final int[][] PITS = {{26,-286,36,-276},{26,-246,36,-236},{26,-206,36,-196}};
    public static final int PIT_LAVA = -20;
    public static final int ST_U = 12, ST_V0 = -177, ST_V1 = -190, ST_Y = 5;
    // the station rooms and their doors
    public static final int RF = 5, R_V0 = -174, R_V1 = -150, R_AIR = 5, DOOR_A_V = -149;
    public static final int DOOR_S_V = -175;
    // the chamber
    public static final int CU = 0, CV = -122, CR = 26;
    public static final int CF = 5, C_WALL_TOP = 32;
    public static final int DOOR_B_U = 27, DA = -9, DB = -45;
    // the gallery and its presses
    public static final int GAL_U0 = 44, GAL_U1 = 48, GAL_V0 = -124, GAL_V1 = -91;
    public static final int[] PRESS_V = {-114, -108, -102, -96};
    // the shaft and its lift
    public static final int SH_U0 = 36, SH_U1 = 60, SH_V0 = -89, SH_V1 = -67, SH_TOP = 2, SH_LAVA = -38;
    public static final int LIFT_U = 63, LIFT_V = -72;
    // the corridor
    public static final int COR_U0 = 61, COR_U1 = 65, COR_V0 = -75, COR_V1 = -138;
    public static final int[] JET_V = {-86, -92, -98};
    public static final int[] ARC_V = {-112, -116, -120, -124};
    public static final int DOOR_C_U = 31;
    // the reactor: centre, radius, bottom, floor, y, wall top
    public static final int XU = 0, XV = -136, XR = 30;
    /**
     * Worked values: XF = 5 - 91 = -86, XB = -45, XY = -56, and X_WALL_TOP below is -30.
     */
    public static final int XF = CF - 91, XB = XF + 41, XY = XF + 30;
    public static final int X_WALL_TOP = XF + 56;
    public static final int CORE_R = 9;
    public static final int NOTES = 6, KEY_NOTE = 5;      // note count and the index of the key note

    public static final int DOOR_A = 0, DOOR_S = 1, DOOR_B = 2, DOOR_C = 3;
    /**
     * Adds the origin, so x(-13) = 627 and z(-110) = -4510.
     */
    public static int x(int u) { return CX + u; }
    public static int z(int v) { return CZ + v; }
    /**
     * Takes arguments as (u, y, v) but returns world order {x, y, z}.
     */
    private static int[] worldPos(int u, int y, int v) { return new int[] {x(u), y, z(v)}; }

    public static int[] passageHead() { return worldPos(0, G + 1, -249); }
    public static int[] landing() { return worldPos(0, 23, -301); }
    public static int[] device() { return worldPos(0, 7, -180); }
    public static int[] stationStand() { return worldPos(0, 6, -182); }
    /**
     * Adds 0.5 to x and z to stand on the block centre; y is the absolute 7.
     */
    public static double[] podStand() { return new double[] {x(0) + 0.5, 7, z(CV) + 0.5}; }
    public static int[] chamberDoor() { return worldPos(0, RF + 1, DOOR_A_V + 3); }
    public static int[] pymTerminal() { return worldPos(-11, RF + 1, CV); }
    public static int[] maintTerminal() { return worldPos(22, RF + 1, CV + 5); }
    /**
     * XF + 42 = -44 is the corridor floor level, and COR_V1 - 1 = -139 sits one block past the
     * corridor's far end.
     */
    public static int[] overrideTerminal() { return worldPos(36, XF + 42, COR_V1 - 1); }
    public static int[] coreConsole() { return worldPos(11, XF + 42, XV + 0); }
    public static int[] breaker() { return worldPos(46, -8, -66); }
    /**
     * The top switch sits at y DA + 2 = -7 and the bottom one at DB + 2 = -43.
     */
    public static int[] liftSwitch(boolean top) { return worldPos(65, (top ? DA : DB) + 2, LIFT_V); }
    /**
     * No range check on idx: index 0 gives v -78, index 2 gives -82.
     */
    public static int[] valve(int idx) { return worldPos(60, XF + 43, -78 - idx * 2); }

    /** Note positions; index 5 and any other index map to the key note's spot. */
    public static int[] note(int idx) {
        // Cases 0 to 4 are offsets from the chamber centre at y 7 (case 0 lands at v -168). The
        // default is an absolute spot at y -43.
        return switch (idx) {
            case 0 -> worldPos(-12, RF + 2, CV - 46);
            case 1 -> worldPos(-14, RF + 2, CV - 30);
            case 2 -> worldPos(12, RF + 2, CV - 48);
            case 3 -> worldPos(14, RF + 2, CV - 31);
            case 4 -> worldPos(6, RF + 2, CV - 57);
            default -> worldPos(73, XF + 43, -103);
        };
    }

    /**
     * Index 0 and any index outside 1 to 4 fall to the default, a chamber-level point at (19, 6,
     * -117).
     */
    public static int[] checkpoint(int idx) {
        return switch (idx) {
            case 1 -> worldPos(46, -8, CV);
            case 2 -> worldPos(46, -8, CV + 34);
            case 3 -> worldPos(63, XF + 42, LIFT_V - 5);
            case 4 -> worldPos(27, XF + 42, XV);
            default -> worldPos(19, RF + 1, CV + 5);
        };
    }

    /** Equipment box (min..max, world coordinates). */
    public static int[] equipment() { return new int[] {x(-13), 6, z(-110), x(-6), 8, z(-104)}; }
    /** Door boxes (min..max, world coordinates). */
    public static int[] door(int kind) {
        // A and S span u -2..2 at a single v; B spans v -124..-120 at a single u. Any kind other
        // than 0 to 2 returns the C box, y -44..-40, v -138..-134.
        return switch (kind) {
            case DOOR_A -> new int[] {x(-2), RF + 1, z(DOOR_A_V), x(2), RF + 5, z(DOOR_A_V)};
            case DOOR_S -> new int[] {x(-2), RF + 1, z(DOOR_S_V), x(2), RF + 5, z(DOOR_S_V)};
            case DOOR_B -> new int[] {x(DOOR_B_U), RF + 1, z(-124), x(DOOR_B_U), RF + 5, z(-120)};
            default -> new int[] {x(DOOR_C_U), XF + 42, z(COR_V1), x(DOOR_C_U), XF + 46, z(-134)};
        };
    }

    /** Points spaced evenly around a circle of radius r at height y. */
    private static void ring(List<int[]> out, int cu, int cv, double r, int y, int n, double phase) {
        // Angle i is (i + phase) · 2π / n, so phase 0.5 shifts every point by half a step.
        // Rounding to whole blocks can make points coincide when r is small.
        for (int i = 0; i < n; i++) {
            double a = (i + phase) * Math.PI * 2 / n;
            out.add(new int[] {cu + (int) Math.round(Math.cos(a) * r), y, cv + (int) Math.round(Math.sin(a) * r)});
        }
    }
    // ---- warning lamps, {u, y, v}
    private static List<int[]> warn;
    /**
     * Built once; every later call returns the same cached list. Entries are local {u, y, v}, not
     * world coordinates.
     */
    public static synchronized List<int[]> warningLamps() {
        if (warn != null) return warn;
        List<int[]> out = new ArrayList<>();
        // Radius CR + 1 = 27 at y CF + 9 = 14.
        ring(out, CU, CV, CR + 1, CF + 9, 16, 0.5); // chamber ring
        // v runs -171, -165, -159, -153, giving 8 lamps at u ±3.
        for (int v = R_V0 + 3; v <= R_V1; v += 6) { out.add(new int[] {-3, RF + 5, v}); out.add(new int[] {3, RF + 5, v}); }
        for (int v = GAL_V0 + 6; v <= GAL_V1; v += 6) out.add(new int[] {GAL_U0 - 1, -5, v});
        // v counts down from -81 to -131 in steps of 10 (6 lamps) at y XF + 45 = -41.
        for (int v = COR_V0 - 6; v >= COR_V1; v -= 10) out.add(new int[] {COR_U1 + 1, XF + 45, v});
        for (int u = 37; u < COR_U0; u += 10) out.add(new int[] {u, XF + 45, COR_V1 - 1});
        ring(out, XU, XV, XR + 1, XF + 47, 12, 0.5); // reactor ring
        // v from -295 to -199 in steps of 16 gives 7 rows, with the west wall at y 14 and the east
        // wall at y 38.
        for (int v = -295; v <= -184; v += 16) { out.add(new int[] {-61, 14, v}); out.add(new int[] {61, 38, v}); }
        out.add(new int[] {-3, RF + 5, -178}); out.add(new int[] {3, RF + 5, -178});
        // The list is stored before it is returned, so the null check above short-circuits all
        // later calls.
        warn = List.copyOf(out);
        return warn;
    }
    // ---- work lamps, {u, y, v}
    private static List<int[]> lamps;
    public static synchronized List<int[]> workLamps() {
        if (lamps != null) return lamps;
        List<int[]> out = new ArrayList<>();
        // v takes -291, -267, -243, -219, -195 and u takes -48 to 48 in steps of 24. The seeded
        // hash keeps roughly 62% of spots, the same ones on every run, and |u| > 6 drops the whole
        // u = 0 column. y = HC - 6 = 58.
        for (int v = HV1 + 12; v <= -188; v += 24) for (int u = -48; u <= 48; u += 24) // ceiling lamps on a 24-block grid, thinned by hash
            if (ConstructHash.h(u, v, 7L) < 0.62 && Math.abs(u) > 6) out.add(new int[] {u, HC - 6, v});
        for (int v = -290; v <= -210; v += 16) { out.add(new int[] {-12, 35, v}); out.add(new int[] {12, 35, v + 8}); }
        for (int v = -290; v <= -210; v += 16) { out.add(new int[] {-25, HF + 4, v}); out.add(new int[] {25, HF + 4, v}); } // hall side strips
        // HD + 33 = -58 + 33 = -25.
        for (int v = -286; v <= -214; v += 20) { out.add(new int[] {-24, HD + 33, v}); out.add(new int[] {24, HD + 33, v}); }
        // Gives v -168 and -156 at y RF + 6 = 11.
        for (int v = -168; v <= R_V1; v += 12) out.add(new int[] {0, RF + 6, v});
        for (int[] room : new int[][] {{-13, -167}, {-13, -155}, {13, -167}}) out.add(new int[] {room[0], RF + 6, room[1]});
        // Eight points at radius 16 and y 24; phase 0 puts the first point on the +u axis.
        ring(out, CU, CV, 16.0, 24, 8, 0.0);
        for (int v = -123; v <= GAL_V1; v += 12) out.add(new int[] {49, -6, v});
        out.add(new int[] {46, 0, -87});
        out.add(new int[] {56, 0, -78});
        // v -77, -89, -101, -113, -125: five lamps at y -41.
        for (int v = -77; v >= -132; v -= 12) out.add(new int[] {60, -41, v});
        for (int u = 34; u < 61; u += 12) out.add(new int[] {u, -39, XV});
        out.add(new int[] {71, -40, -103});
        out.add(new int[] {0, 10, -183});
        return lamps = List.copyOf(out);
    }
    // ---- vents, {u, y, v, type}
    private static List<int[]> vents;
    /**
     * The fourth element is a type code of 0, 1 or 2, handed to callers unchanged.
     */
    public static synchronized List<int[]> vents() {
        if (vents != null) return vents;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < FURN_V.length; i++) {
            // furnaceLit passes indices 0, 2 and 4, so vents appear at v -290, -242 and -194.
            if (furnaceLit(i)) out.add(new int[] {46, 3, FURN_V[i], 1});
        }
        for (int i = 0; i < FURN_V.length; i++) {
            // Two per lit furnace; the second is 57 blocks lower and 2 further along v.
            if (furnaceLit(i)) { out.add(new int[] {37, 0, FURN_V[i], 2}); out.add(new int[] {37, -57, FURN_V[i] + 2, 2}); }
        }
        // v -284, -262, -240, -218; each u follows the slag river's curve at that v.
        for (int v = -284; v <= -216; v += 22) { out.add(new int[] {slagRiver(v), -57, v, 2}); out.add(new int[] {-22, -27, v + 6, 0}); }
        for (int v = -283; v <= -196; v += 30) out.add(new int[] {-56, 1, v, 0});
        out.add(new int[] {-30, 1, -250, 0});
        out.add(new int[] {8, 1, -205, 0});
        out.add(new int[] {46, -8, -116, 0});
        out.add(new int[] {48, -36, -78, 2});
        out.add(new int[] {40, -36, -72, 2});
        out.add(new int[] {6, 6, -116, 0});
        out.add(new int[] {-6, 6, -128, 0});
        return vents = List.copyOf(out);
    }
    /** The slag river's u offset at v. */
    public static int slagRiver(int v) { return (int) Math.round(-4.0 + 9.0 * Math.sin(v / 13.0)); }
    /** Furnaces 1 and 3 stay dark. */
    public static boolean furnaceLit(int i) { return i != 1 && i != 3; }

    /** Collision keep-outs (inclusive world boxes). */
    public static int[][] protectedBoxes() {
        // One box covering BOUNDS in world coordinates, x 578..718, y -89..68, z -4705..-4464,
        // with the top capped at 68 rather than BOUNDS' 70.
        return new int[][] {{CX + BOUNDS[0], BOUNDS[1], CZ + BOUNDS[2], CX + BOUNDS[3], 68, CZ + BOUNDS[5]}};
    }

    static final class ConstructHash {
        static double h(long a, long b, long salt) {
            // Mixes the three inputs with odd multipliers and xor, then applies the SplitMix64
            // finaliser shifts and multiplies below.
            long h = a * -7046029254386353131L ^ b * -4417276706812531889L ^ (salt + 7300L) * 0x165667B19E3779B9L;
            h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32; h *= 0x94D049BB133111EBL; h ^= h >>> 29;
            // Keeping the top 53 bits and scaling by 2^-53 gives an exact double in [0, 1).
            return (h >>> 11) * 0x1.0p-53;
        }
    }

    /** Stable hash of (a, b, salt) in [0, 1). */
    public static double h(long a, long b, long salt) { return ConstructHash.h(a, b, salt); }

    /** {u0,y0,v0, u1,y1,v1} traversable spaces, inclusive. */
    public static final int[][] SPACES = {
        {-5, 64, -303, 5, 70, -250},
        {-61, -61, -304, 61, 65, -175},
        {-24, 5, -175, 24, 11, -149},
        {-27, 5, -149, 27, 44, -95},
        {27, -9, -125, 50, 12, -90},
        {35, -41, -90, 61, 3, -66},
        {61, -46, -74, 65, 3, -70},
        {60, -45, -139, 76, -38, -74},
        {31, -45, -139, 61, -38, -133},
        {-31, -87, -167, 31, -14, -105},
    };
    /**
     * Each SPACES box lies inside these limits.
     */
    public static final int[] BOUNDS = {-62, -89, -305, 78, 70, -64}; // {u0,y0,v0, u1,y1,v1}

    /**
     * Inclusive, and it ignores y.
     */
    public static boolean inBounds(int u, int v) { return u >= BOUNDS[0] && u <= BOUNDS[3] && v >= BOUNDS[2] && v <= BOUNDS[5]; }
    public static boolean touchesChunk(int cx, int cz) {
        // Shifting by 4 gives the chunk's first block, and the test overlaps its 16-block span.
        // For cx = 36, u0 = 576 - 640 = -64 and u0 + 15 = -49 ≥ -62, so it touches.
        int u0 = (cx << 4) - CX, v0 = (cz << 4) - CZ;
        return u0 + 15 >= BOUNDS[0] && u0 <= BOUNDS[3] && v0 + 15 >= BOUNDS[2] && v0 <= BOUNDS[5];
    }
    /** Index of the foundry space containing the point, expanded by {@code margin}; -1 outside. */
    public static int space(double x, double y, double z, double margin) {
        // Coordinates are not floored, so each upper bound gets +1 to cover the whole last block.
        double u = x - CX, v = z - CZ;
        // Rejects early above y 70.5 or below -89 less the margin.
        if (y > G + 0.5 || y < BOUNDS[1] - margin) return -1;
        // The first match wins. Boxes overlap (index 0 meets 1 at y 64 to 65), so the order
        // decides which index comes back.
        for (int i = 0; i < SPACES.length; i++) {
            int[] ss = SPACES[i];
            if (u >= ss[0] - margin && u <= ss[3] + 1 + margin
                    && y >= ss[1] - margin && y <= ss[4] + 1 + margin
                    && v >= ss[2] - margin && v <= ss[5] + 1 + margin)
                return i;
        }
        return -1;
    }
    /**
     * Also needs y below 69 and uses a 1-block margin.
     */
    public static boolean inFoundry(double x, double y, double z) { return y < G - 1 && space(x, y, z, 1.0) >= 0; }
    /** The hall proper. */ public static boolean inHall(double x, double y, double z) {
        // No margin, so a point in the overlap with box 0 returns 0 and is not in the hall.
        return space(x, y, z, 0.0) == 1;
    }
    /** The chamber cylinder. */
    public static boolean inChamber(double x, double y, double z) {
        // The +0.5 centres the test on a block; radius 26.6 slightly exceeds CR = 26. Height runs
        // 5 to 44.
        double du = x - CX - CU - 0.5, dv = z - CZ - CV - 0.5;
        return du*du + dv*dv <= 26.6 * 26.6 && y >= CF && y <= CF + 39;
    }
    /** The reactor cylinder. */
    public static boolean inReactor(double x, double y, double z) {
        double du = x - CX - XU - 0.5, dv = z - CZ - XV - 0.5;
        // Radius 30.6 against XR = 30; y runs from XF = -86 to -14.
        return du*du + dv*dv <= 30.6 * 30.6 && y >= XF && y <= -14;
    }
    /** Spaces from index 3 on, below y 44. */
    public static boolean inSealed(double x, double y, double z) {
        // Because space() returns the first match, a point that also lies in boxes 0 to 2 gets
        // that lower index and counts as not sealed.
        int s = space(x, y, z, 1.5);
        return s >= 3 && y < 44.0;
    }
}
