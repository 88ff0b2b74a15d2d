/*
 * Holds the fixed layout of the Depths site as integer constants in (u, v, y) site space.
 * Alongside them are helpers that turn those offsets into world positions, spawn lists and
 * membership tests. Most positions are built by at or enc, which add the origin and 0.5 to centre
 * on a block. captives, banner and ultronAppears give world numbers directly, with a yaw as the
 * last element. encounters combines fixed guard posts with ten patrols read from DeepPlan.PATROLS.
 * The containment tests subtract the origin again and check boxes, an ellipse or circles, each
 * with small margins.
 */
package com.melmelix.world.wakanda.depths;

import java.util.List;

/**
 * Fixed coordinates of the Depths site and what a coordinate means there.
 *
 * <p>Site space is (u, v) relative to the origin (OX, OZ): x = OX + u, z = OZ + v.
 */
public final class DepthsSite {

    private DepthsSite() {}

    /**
     * u = 0 is world x 900 and v = 0 is world z 1216.
     */
    public static final int OX = 900, OZ = 1216;

    // ---------------------------------------------------------------- footprint
    public static final int U0 = -236, U1 = 236, V0 = -70, V1 = 484;

    // ---------------------------------------------------------------- levels (y)
    public static final int Y_MIN = -190;
    public static final int Y_TOP = 250;
    /**
     * Several deep levels are offsets from this value: SHAFT_BOTTOM is -34, OBS_Y is -86, VC_Y is
     * -99, VC_TOP is -62 and AR_Y is -178.
     */
    public static final int DEEP = -128;
    public static final int GY = 90;        // ground floor
    public static final int MOUTH_V = -62;

    // ---------------------------------------------------------------- internals
    public static final int HALL_HALF = 7;     // gate hall half-width
    /**
     * The hall floor stays flat up to RAMP_V0 and reaches TERRACE_Y exactly at RAMP_V1, because
     * (68 - 8) / 3 = 20 and 90 - 20 = 70.
     */
    public static final int RAMP_V0 = 8, RAMP_V1 = 68;
    public static final int HALL_H = 11;
    public static final int TERRACE_Y = 70, TERRACE_HALF = 18, TERRACE_V1 = 96;

    // ---------------------------------------------------------------- cavern
    public static final int CAV_U = 0, CAV_V = 140, CAV_A = 80, CAV_B = 64;
    public static final int CAV_FLOOR = 34, CAV_ROOF = 102;

    /** Hall floor profile: level to v=8, then ramping down to the terrace. */
    public static int hallFloor(int v) {
        // For v of 8 or less, including every negative v, the floor is simply GY.
        if (v <= RAMP_V0) return GY;
        // Integer division drops one block for every three of v. For example, v = 40 gives 90 - 32
        // / 3 = 90 - 10 = 80. The max clamps the result at 70 beyond v = 68.
        return Math.max(TERRACE_Y, GY - (v - RAMP_V0) / 3);
    }

    // ---------------------------------------------------------------- spindle
    public static final int SP_U = 0, SP_V = 140;
    public static final int[] SP_DECK_Y = {GY - 44, GY - 32, GY - 20}; // 46,58,70
    /**
     * Each radius pairs with SP_DECK_Y by index, so the lowest deck at y 46 has radius 19 and the
     * top deck at 70, level with the terrace, has radius 11.
     */
    public static final int[] SP_DECK_R = {19, 15, 11};
    public static final int SHAFT_U = -42, SHAFT_V = 156;
    /**
     * SHAFT_BOTTOM works out to -128 + 94 = -34.
     */
    public static final int SHAFT_R = 11, SHAFT_BOTTOM = DEEP + 94;

    // ---------------------------------------------------------------- south terrace
    public static final int S_TERRACE_HALF = 12;
    public static final int S_TERRACE_V0 = 184;

    // ---------------------------------------------------------------- rift and lab
    public static final int RIFT_V0 = 198;
    /**
     * inRift narrows this span, counting only v from 205 to 262 and y from 28 to 90.
     */
    public static final int RIFT_V1 = 262, RIFT_FLOOR = 30, RIFT_ROOF = 86;
    public static final int LAB_HALF = 38, LAB_V0 = 264, LAB_V1 = 318;
    public static final int LAB_Y = -98, LAB_H = 18;   // -98 .. -80
    public static final int OBS_HALF = 13, OBS_V0 = 320;
    public static final int OBS_Y = DEEP + 42, OBS_H = 9;     // -86 .. -77
    public static final int STAIR_V0 = 307;
    // The vision chamber, centred at (AX_U, AX_V).
    public static final int AX_U = 0, AX_V = 352, VC_R = 18, VC_Y = DEEP + 29, VC_TOP = DEEP + 66;
    /**
     * BODY_Y at -83 lies between the chamber floor VC_Y (-99) and VC_TOP (-62).
     */
    public static final int OCULUS_R = 6, BODY_Y = -83; // vision hover level

    // ---------------------------------------------------------------- arena
    public static final int AR_Y = DEEP - 50;
    public static final int AR_R = 56;
    public static final int AR_FLAT = 44;
    public static final int AR_SPRING = -134; // vault height at the rim
    public static final int AR_APEX = -102;   // vault height at the centre

    /** Arena vault height at radius r: elliptic from AR_APEX at the centre down to AR_SPRING at AR_R. */
    public static double vaultY(double r) {
        // At or beyond the rim radius the vault stays at the spring height.
        if (r >= AR_R) return AR_SPRING;
        // This is a quarter-ellipse. r = 0 gives -134 + 32 = -102, r = 28 gives -134 + 32 × √0.75
        // ≈ -106.3, and r approaching 56 falls to -134.
        return AR_SPRING + (AR_APEX - AR_SPRING) * Math.sqrt(1.0 - r / AR_R * (r / AR_R));
    }
    /**
     * RING1_Y is -168 and RING2_Y is -154, both measured from AR_Y = -178.
     */
    public static final int RING1_Y = AR_Y + 10, RING1_R = 46;
    public static final int RING2_Y = AR_Y + 24, RING2_R = 50;
    public static final int LIFT_U = 0, LIFT_V = 300;

    // ---------------------------------------------------------------- absolute helpers
    public static int x(int u) { return OX + u; }
    public static int z(int v) { return OZ + v; }

    /**
     * Only x and z get the +0.5 block centring; y is passed through unchanged.
     */
    private static double[] at(double u, double y, double v) {
        return new double[] {OX + u + 0.5, y, OZ + v + 0.5};
    }

    /**
     * With OX 900 and OZ 1216, this resolves to (900.5, 91, 1160.5).
     */
    public static double[] arrival() { return at(0, GY + 1, -56); }
    public static double[] gate() { return at(0, GY + 1, 2); }
    public static double[] terrace() { return at(0, TERRACE_Y + 1, 90); }
    public static double[] labDoor() { return at(0, LAB_Y + 1, LAB_V0 + 2); }
    /** The captives' positions with yaw. */
    public static double[][] captives() {
        // In site space the four entries sit around u ≈ 24, v ≈ 300, one facing each of the yaws
        // 90, 0, 270 and 180. All of them have v ≥ 284, so nearCaptives covers every one.
        return new double[][] {
                {918.5, LAB_Y + 1, 1516.5, 90}, {924.5, LAB_Y + 1, 1522.5, 0},
                {930.5, LAB_Y + 1, 1516.5, 270}, {924.5, LAB_Y + 1, 1510.5, 180}};
    }
    /** The banner position with yaw. */
    public static double[] banner() { return new double[] {870.5, LAB_Y + 1, 1524.5, 270}; }
    /**
     * This holds only in the back part of the lab, from v 284 up to the lab's far edge at LAB_V1 +
     * 1.
     */
    public static boolean nearCaptives(double x, double y, double z) {
        double v = z - OZ;
        return inLab(x, y, z) && v >= 284;
    }
    public static double[] observation() { return at(0, OBS_Y + 1, 329); }
    /**
     * Unlike the other helpers this returns a whole block position with no centring: (900, -85,
     * 1548).
     */
    public static int[] labTerminal() { return new int[] {OX, OBS_Y + 1, OZ + 332}; }
    public static double[] visionBody() { return at(0, BODY_Y, AX_V); }
    /** Where Ultron appears, with yaw. */
    public static double[] ultronAppears() { return new double[] {OX + 0.5, OBS_Y + 1, OZ + 323.5, 0}; }
    /** Start of the fall into the vision chamber. */
    public static double[] fallStart() { return at(0, BODY_Y, AX_V - VC_R); }
    /** Waypoints of the fall from the chamber down to the arena landing. */
    public static double[][] fallShaft() {
        // The waypoints descend through y -83, -88, -98 and -110, then -148, and end at the
        // landing at -177. Meanwhile v moves from 336 to 364.
        return new double[][] {
                at(0, BODY_Y, AX_V - 16), at(0, BODY_Y - 5, AX_V - 6),
                at(0, BODY_Y - 15, AX_V), at(0, BODY_Y - 27, AX_V),
                at(0, AR_Y + 30, AX_V + 2), arenaLanding()};
    }
    public static double[] arenaLanding() { return at(0, AR_Y + 1, AX_V + 12); }
    /**
     * The wake point is in the lab at v 296, y -97.
     */
    public static double[] wake() { return at(0, LAB_Y + 1, LAB_V0 + 32); }
    public static double[] arenaCentre() { return at(0, AR_Y + 1, AX_V); }

    // ---------------------------------------------------------------- encounters
    /** A guard spawn: world position, spread, and counts of bots, drones and heavies. */
    public record Encounter(String id, double x, double y, double z, double spread, int bots, int drones,
                            int heavies, boolean optional) {}

    /**
     * Converts site offsets to world coordinates and centres x and z on a block. y is taken as
     * given.
     */
    private static Encounter enc(String id, double u, double y, double v, double spread,
                                 int bots, int drones, int heavies, boolean optional) {
        return new Encounter(id, OX + u + 0.5, y, OZ + v + 0.5, spread, bots, drones, heavies, optional);
    }

    public static List<Encounter> encounters() {
        // The order of this list is fixed. Every y is one above a floor, for example hall at
        // hallFloor(40) + 1 = 81. The floor_west, floor_east and shaft entries, at GY - 53 = 37,
        // are the only optional ones.
        return List.of(
                enc("hall", 0, hallFloor(40) + 1, 40, 3, 2, 0, 0, false),
                enc("terrace", 0, TERRACE_Y + 1, 84, 6, 2, 2, 0, false),
                enc("spindle", 0, SP_DECK_Y[0] + 1, 126, 6, 3, 1, 0, false),
                enc("floor_west", -46, GY - 53, SP_V - 18, 7, 3, 0, 1, true),
                enc("floor_east", 44, GY - 53, SP_V + 10, 7, 2, 2, 0, true),
                enc("shaft", -42, GY - 53, SP_V - 2, 5, 0, 3, 0, true),
                enc("south", 0, TERRACE_Y + 1, S_TERRACE_V0 + 6, 5, 2, 1, 0, false),
                enc("rift", 0, RIFT_FLOOR + 1, 236, 4, 2, 2, 1, false),
                enc("lab_gate", 0, LAB_Y + 1, LAB_V0 + 8, 5, 2, 0, 1, false),
                enc("lab_west", -24, LAB_Y + 1, LAB_V0 + 20, 5, 2, 1, 0, false),
                deep(0), deep(1), deep(2), deep(3), deep(4),
                deep(5), deep(6), deep(7), deep(8), deep(9));
    }

    /**
     * Each PATROLS row is read as u, y, v, spread, bots, drones, heavies. The casts truncate the
     * counts toward zero, and every deep patrol is marked not optional.
     */
    private static Encounter deep(int i) {
        double[] q = DeepPlan.PATROLS[i];
        return enc("deep_" + i, q[0], q[1], q[2], q[3],
                (int) q[4], (int) q[5], (int) q[6], false);
    }

    /** The wreck pieces: position, angle and piece index. */
    public static double[][] wrecks() {
        // Each row holds world x, y, z, an angle and a piece index, all stored as doubles. The two
        // ramp pieces follow the hall slope, at y 87 for v 22 and y 77 for v 50.
        return new double[][] {
                {OX - 10 + 0.5, GY + 1, OZ - 56 + 0.5, 40, 0},
                {OX + 12 + 0.5, GY + 1, OZ - 48 + 0.5, 200, 0},
                {OX + 3 + 0.5, GY + 1, OZ - 39 + 0.5, 120, 1},
                {OX - 7 + 0.5, GY + 1, OZ - 28 + 0.5, 300, 0},
                {OX + 5 + 0.5, GY + 1, OZ - 18 + 0.5, 75, 2},
                {OX - 4 + 0.5, GY + 1, OZ - 9 + 0.5, 160, 0},
                {OX + 2 + 0.5, GY + 1, OZ + 5 + 0.5, 10, 0},
                // two pieces on the hall ramp
                {OX - 5 + 0.5, hallFloor(22) + 1, OZ + 22 + 0.5, 250, 1},
                {OX + 4 + 0.5, hallFloor(50) + 1, OZ + 50 + 0.5, 95, 0}
        };
    }

    // ---------------------------------------------------------------- containment
    public static boolean inFootprint(double x, double z) {
        double u = x - OX, v = z - OZ;
        // The +1 on the upper bounds takes in the whole last block column. For example u runs from
        // -236 through 237, so block x 1136, spanning u 236 to 237, counts as inside.
        return u >= U0 && u <= U1 + 1 && v >= V0 && v <= V1 + 1;
    }

    /** Inside the site. Negative v is the approach span. */
    public static boolean inside(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        if (!inFootprint(x, z)) return false;
        // On the approach side, only a corridor with |u| ≤ 40 and y from 88 to 130 counts.
        if (v < 0) return Math.abs(u) <= 40 && y >= GY - 2 && y <= GY + 40;
        // For v ≥ 0 there is no lower y bound, so anything below 114 inside the footprint counts.
        return y <= 114;
    }

    /** Over the approach span. */
    public static boolean onApproach(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        // The span starts at v -68 and stops short of v 0. It is narrower than inside's corridor,
        // at |u| ≤ 34 and y from 87 to 120.
        return v >= V0 + 2 && v < 0 && Math.abs(u) <= 34
                && y >= GY - 3 && y <= GY + 30;
    }

    /** Inside the gate hall. */
    public static boolean inGate(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        // This covers v from 1 to 68, |u| ≤ 8, and y from the terrace at 70 up to 103.
        return v >= 1 && v <= RAMP_V1 && Math.abs(u) <= HALL_HALF + 1
                && y >= TERRACE_Y && y <= GY + HALL_H + 2;
    }

    public static boolean inCavern(double x, double y, double z) {
        double u = x - OX - CAV_U, v = z - OZ - CAV_V;
        // d is the normalised ellipse distance, where 1.0 is the rim. u = 80, v = 0 gives exactly
        // 1.0.
        double d = (u * u) / (double) (CAV_A * CAV_A) + (v * v) / (double) (CAV_B * CAV_B);
        // The 1.05 allows a small margin, so u = 82 gives 6724 / 6400 ≈ 1.05 and is already
        // outside.
        return d <= 1.05 && y >= -34 && y <= CAV_ROOF + 6;
    }

    public static boolean inRift(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        return v > RIFT_V0 + 6 && v < RIFT_V1 + 1 && Math.abs(u) <= 16 && y >= RIFT_FLOOR - 2 && y <= RIFT_ROOF + 4;
    }

    /** Inside the lab hall. */
    public static boolean inLab(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        // Accepts |u| ≤ 39, v from 263 to 319, and y from -98 to -78.
        return Math.abs(u) <= LAB_HALF + 1 && v >= LAB_V0 - 1 && v <= LAB_V1 + 1
                && y >= LAB_Y && y <= LAB_Y + LAB_H + 2;
    }

    /** Inside the observation deck. */
    public static boolean inObservation(double x, double y, double z) {
        double u = x - OX, v = z - OZ;
        // Accepts v from 319 to 340 and y from -86 to -75.
        return Math.abs(u) <= OBS_HALF + 1 && v >= OBS_V0 - 1 && v <= 340
                && y >= OBS_Y && y <= OBS_Y + OBS_H + 2;
    }

    public static boolean inVisionChamber(double x, double y, double z) {
        double u = x - OX - AX_U, v = z - OZ - AX_V;
        // The horizontal radius is 19.5 and y runs from -102 to -60.
        return u * u + v * v <= (VC_R + 1.5) * (VC_R + 1.5) && y >= VC_Y - 3 && y <= VC_TOP + 2;
    }

    public static boolean inArena(double x, double y, double z) {
        // The extra 0.5 centres the circle on the middle of the axis block.
        double u = x - OX - AX_U - 0.5, v = z - OZ - AX_V - 0.5;
        // The radius is 57.5 and y runs from -180 to -100.
        return u * u + v * v <= (AR_R + 1.5) * (AR_R + 1.5) && y >= AR_Y - 2 && y <= AR_Y + 78;
    }

    /** The site's x/z bounds as minX, minZ, maxX, maxZ. */
    public static int[] footprint() { return new int[] {OX + U0, OZ + V0, OX + U1, OZ + V1}; }
    /** The arena with a margin, as from/to corners. */
    public static int[] arenaBox() { return new int[] {OX + AX_U - AR_R - 8, AR_Y - 10, OZ + AX_V - AR_R - 8, OX + AX_U + AR_R + 8, AR_Y + 120, OZ + AX_V + AR_R + 8}; }
    /** Protected boxes, as from/to corners. */
    public static int[][] protectedBoxes() {
        // The first box covers the approach span. The second covers |u| ≤ 88 from v 1 to 424, from
        // Y_MIN up to 114. The third spans the full footprint width below y 46.
        return new int[][] {
                // approach span
                {OX - 40, GY - 6, OZ + V0 + 4, OX + 40, GY + 44, OZ + 12},
                {OX - 88, Y_MIN, OZ + 1, OX + 88, 114, OZ + 424},
                {OX + U0, Y_MIN, OZ + 1, OX + U1, 46, OZ + V1}
        };
    }
}
