package com.melmelix.latveria;

/**
 * Shared blueprint of the hall: layout constants and geometry predicates in a local
 * frame, mapped to world coordinates through the anchor and rotation.
 */
public final class DoomstadtLayout {

    private DoomstadtLayout() {}

    public static final int ANCHOR_X = 0;

    public static final int ANCHOR_Y = 128;
    public static final int ANCHOR_Z = 0;
    public static final int ROTATION = 0;
    /** Layout revision number. */
    public static final int LAYOUT_BUILD = 5;
    /** Cut-corner octagon of the hall floor. */
    public static final int OCT_HALF = 15, OCT_Z0 = 1, OCT_Z1 = 30, OCT_CHAMFER = 6;
    public static final int OCT_CHAMFER_FRONT = 4;
    public static final int OCT_CZ = 16;

    /** Outer bounds of the hall room. */
    public static final int ROOM_X0 = -17;
    public static final int ROOM_X1 = OCT_Z1 - 13;
    public static final int ROOM_Z0 = -1;
    public static final int ROOM_Z1 = 32;
    /** Floor level of the hall. */
    public static final int FLOOR_Y = 0;
    /** Vault height at the ridge and at the side walls. */
    public static final int VAULT_PEAK_Y = 40, VAULT_SIDE_Y = 28;
    /** Entrance arch half-width and top. */
    public static final int ENTRY_HALF_W = 10, ENTRY_TOP_Y = 20;
    public static final int COURT_CX = 0, COURT_CZ = 12;
    public static final double COURT_R = 6.5, RING_OUTER = 6.0, RING_MID = 4.0, RING_INNER = 2.0;
    /** Dais step count and half-width of its top; the lower steps widen. */
    public static final int DAIS_STEPS = 8, DAIS_HALF_W = 4;
    /**
     * Adds one to the half-width when out is at least DAIS_STEPS - 4 and one more at DAIS_STEPS -
     * 1; with 8 steps, out 0..3 gives 4, 4..6 gives 5 and 7 gives 6.
     */
    public static int daisStepHalf(int out) {
        return DAIS_HALF_W + (out >= DAIS_STEPS - 4 ? 1 : 0) + (out >= DAIS_STEPS - 1 ? 1 : 0);
    }
    public static final int DAIS_Z0 = 27, DAIS_Z1 = 30, DAIS_TOP_Y = 4;
    public static final int DAIS_STEP_Z0 = 19, APRON_REACH = 14;
    public static final int THRONE_Z = 29;
    public static final int THRONE_SEAT_Y = 5, THRONE_BACK_Y = 7, THRONE_CREST_Y = 9;
    public static final double SEAT_Y = THRONE_SEAT_Y + 0.6875, DOOM_X = 0.43, DOOM_Z = 29.42, DOOM_SINK = 0.725;
    /** Dais lamp position. */
    public static final int DAIS_LAMP_X = 8, DAIS_LAMP_Z = 18, DAIS_LAMP_Y = 7;

    /** The rear window wall sits outside the octagon. */
    public static final int WINDOW_Z = ROOM_Z1, REVEAL_Z = WINDOW_Z - 1;
    public static final int[][] WINDOWS = {{-7, -5, ANCHOR_Z + 3, ANCHOR_Z + 30, ANCHOR_Z + 34}, {-3, 3, ANCHOR_Z + 5, ANCHOR_Z + 35, ANCHOR_Z + 39}, {5, 7, ANCHOR_Z + 3, ANCHOR_Z + 30, ANCHOR_Z + 34}};
    public static final int CUT_WIN_Z0 = 25, CUT_WIN_Z1 = 29, CUT_WIN_Y0 = 3, CUT_WIN_Y1 = 28;
    public static final int SIDE_WIN_Z0 = 10, SIDE_WIN_Z1 = 14, SIDE_WIN_Y0 = 7, SIDE_WIN_Y1 = 25;
    public static final int[][] PILLARS = {{6, 4}, {11, 9}, {11, 15}, {10, 21}};
    public static final int PILLAR_TOP = 25;

    // Camera steps: eye position (x, y, z) followed by look target (x, y, z), local frame.
    public static final double[] CAMERA_A = {0.5, 2.62, 2.5, 0.5, 6.0, 29.0};
    public static final double[] CAMERA_B = {0.5, 2.62, 9.5, 0.5, 6.0, 29.0};
    public static final double[] CAMERA_C = {9.5, 2.62, 12.5, 0.5, 6.0, 29.0};
    public static final double[] CAMERA_D = {0.5, 7.62, 27.5, 0.5, 1.0, 2.0};

    // ═══ The grand hall and its stair ═══
    public static final int PLATEAU_Y = -24;
    /** Grand hall bounds. */
    public static final int GH_X0 = 25, GH_X1 = 96, GH_Z0 = -65, GH_Z1 = ANCHOR_Z + 15;
    public static final int GH_FLOOR_Y = -23, GH_AXIS_Z = ANCHOR_Z - 25;
    /** Grand hall vault height on the axis and at the side walls. */
    public static final int GH_VAULT_PEAK = 36, GH_VAULT_SIDE = 24;
    /** The top landing of the grand stair runs from GH_X0 to here. */
    public static final int GH_TOP_X1 = 30;
    /** Upper flight: one block down every two blocks of x. */
    public static final int GS_UPPER_X0 = GH_TOP_X1 + 1, GS_UPPER_STEPS = 9;
    /** Middle landing. */
    public static final int GS_MID_X0 = 49, GS_MID_X1 = 54;
    /** Lower flight. */
    public static final int GS_LOWER_X0 = GS_MID_X1 + 1, GS_LOWER_STEPS = 7;
    public static final int GS_FOOT_X = 69;
    public static final int GS_HALF_W = 31;
    /** Column x positions. */
    public static final int[] GH_COLUMNS = {34, 46, 58, 70, 82, 94};
    public static final int GH_COLUMN_TOP = 18;
    /** Window x positions. */
    public static final int[] GH_WINDOWS = {40, 52, 64, 76, 88};
    public static final int GH_WIN_Y0 = -10, GH_WIN_Y1 = 14, GH_WIN_APEX = 18;
    /** Band window z positions. */
    public static final int[] GH_BAND = {-61, -53, -45, -5, 3, 11};
    public static final int GH_BAND_Y0 = 0, GH_BAND_Y1 = 20, GH_BAND_APEX = 24;
    /** Door span on the axis. */
    public static final int GH_DOOR_Z0 = GH_AXIS_Z - 5, GH_DOOR_Z1 = GH_AXIS_Z + 5, GH_DOOR_TOP = GH_FLOOR_Y + 15;
    public static final int GH_ARCH_TOP = 14;
    /** Landing level. */
    public static final int LANDING_Y = -5;
    /** Landing bounds. */
    public static final int LAND_X0 = GH_TOP_X1 - 42, LAND_X1 = GH_TOP_X1 - 8;
    public static final int LAND_Z0 = GH_AXIS_Z - 6, LAND_Z1 = GH_AXIS_Z + 6, LAND_TOP = LANDING_Y + 27;
    /** Mural on the landing wall: face x, centre z, bottom y, width and height. */
    public static final double MURAL_FACE_X = -11.97, MURAL_Z = -24.5, MURAL_Y0 = -3.0;
    public static final int MURAL_W = 11, MURAL_H = 15;

    /** Antechamber bounds and steps. */
    public static final int ANTE_HALF_W = 11, ANTE_Z0 = -18, ANTE_Z1 = -2;
    public static final int ANTE_STEP_Z0 = -12, ANTE_STEPS = 5;
    public static final int ANTE_TOP = 34;
    /** Chandelier position and vertical span. */
    public static final double CHANDELIER_X = 0.5, CHANDELIER_Z = ANCHOR_Z - 7.5;
    public static final int CHANDELIER_Y0 = GH_FLOOR_Y + 32, CHANDELIER_Y1 = GH_FLOOR_Y + 45;
    /** Keep bounds. */
    public static final int KEEP_X0 = -26, KEEP_X1 = 22, KEEP_Z0 = -38, KEEP_Z1 = -2;
    public static final int KEEP_TOP = GH_FLOOR_Y + 97;
    /** Forecourt bounds. */
    public static final int FORE_X0 = 101, FORE_X1 = 130, FORE_Z0 = -60, FORE_Z1 = 10;
    /** Gate bounds. */
    public static final int GATE_X0 = 131, GATE_X1 = 142, GATE_Z0 = -46, GATE_Z1 = -4, GATE_TOP = 0;
    /** Bridge span, half-width and pier x positions. */
    public static final int BRIDGE_X0 = 143, BRIDGE_X1 = 212, BRIDGE_HALF_W = 4;
    public static final int[] BRIDGE_PIERS = {166, 190};
    /** Arrival point in the forecourt. */
    public static final double ARRIVE_X = 102.5, ARRIVE_Y = -22.0, ARRIVE_Z = -24.5;
    /** Reference camera views, same layout as the camera steps. */
    public static final double[] CAM_GH_ENTRANCE = {102.5, -20.38, -24.5, 30.5, -4.0, -24.5};
    public static final double[] CAM_GH_REF02 = {78.5, -20.38, -24.5, 24.0, 3.0, -24.5};
    public static final double[] CAM_THRONE_REF01 = {-2.0, 2.6, -16.5, 1.0, 2.4, 26.0};
    public static final double[] CAM_THRONE_REF = {0.5, 2.62, -0.5, 0.5, 3.6, 29.5};

    /**
     * True when block (x, z) lies on the octagon floor in local coordinates; rows outside
     * OCT_Z0..OCT_Z1 or columns past OCT_HALF are rejected before the chamfer test.
     */
    public static boolean octIn(int x, int z) {
        if (z < OCT_Z0 || z > OCT_Z1 || Math.abs(x) > OCT_HALF) return false;
        int zFront = z - OCT_Z0;
        int zBack = OCT_Z1 - z;
        // The chamfer narrows the half-width by one per row toward either end; front row z = 1
        // allows 15 - 4 = 11, back row z = 30 allows 15 - 6 = 9.
        int allowedHalf = OCT_HALF - Math.max(
                Math.max(0, OCT_CHAMFER_FRONT - zFront),
                Math.max(0, OCT_CHAMFER - zBack));
        return Math.abs(x) <= allowedHalf;
    }

    /** Vault height: triangular across local x, constant along z. */
    public static int vaultY(int x, int z) {
        // Linear falloff from the ridge; x = 0 gives 40, |x| = 15 or beyond gives 28, x = 7 gives
        // 28 + round(12 * 8 / 15) = 34.
        return VAULT_SIDE_Y + (int) Math.round(
                (VAULT_PEAK_Y - VAULT_SIDE_Y) * Math.max(0.0, 1.0 - Math.abs(x) / (double) OCT_HALF));
    }

    /** Grand hall ceiling height: highest on the axis, falling toward the side walls. */
    public static int ghCeilingY(int z) {
        int peak = GH_VAULT_PEAK;
        // Scaled by the distance from the axis to GH_Z1 (40 blocks), so z = GH_Z1 gives 24; z
        // farther out than that, such as GH_Z0 at 40 away, also reaches 24, and beyond 40 it drops
        // below.
        return peak - (int) Math.round(Math.abs(z - GH_AXIS_Z) * (peak - GH_VAULT_SIDE) / (double) (GH_Z1 - GH_AXIS_Z));
    }

    /** Top block y of the grand stair at local x, or Integer.MIN_VALUE off the stair. */
    public static int grandStairTop(int x) {
        if (x >= GH_X0 && x <= GH_TOP_X1) return LANDING_Y;
        // Integer division makes each step two blocks deep; x = 31 and 32 give -6, x = 47 and 48
        // give -14.
        if (x >= GS_UPPER_X0 && x < GS_MID_X0) return LANDING_Y - 1 - (x - GS_UPPER_X0) / 2;
        // The middle landing sits one below the last upper step (-15), and the lower flight starts
        // one lower again at -16.
        if (x >= GS_MID_X0 && x <= GS_MID_X1) return LANDING_Y - 10;
        if (x >= GS_LOWER_X0 && x < GS_FOOT_X)
            return LANDING_Y - 11 - (x - GS_LOWER_X0) / 2;
        return Integer.MIN_VALUE;
    }

    /** Steps down from the dais top at (x, z), or DAIS_STEPS when off the dais. */
    public static int daisOut(int x, int z) {
        // front counts rows in front of the dais top; rows from DAIS_Z0 to DAIS_Z1 are the top
        // itself, where front is zero or negative and the narrowest half-width applies.
        int front = DAIS_Z0 - z, out;
        if (z > DAIS_Z1 || z < DAIS_STEP_Z0) out = DAIS_STEPS;
        else if (z >= DAIS_Z0) out = Math.abs(x) <= daisStepHalf(front) ? 0 : DAIS_STEPS;
        else out = Math.abs(x) <= daisStepHalf(front) ? front : DAIS_STEPS;
        return out;
    }

    /**
     * Walking surface height (one above the top block) at a local point; grand hall columns with
     * |z - axis| over 33 skip the stair and use the hall floor.
     */
    public static double surfaceY(double x, double z) {
        int px = (int) Math.floor(x), pz = (int) Math.floor(z);
        if (pz >= GH_Z0 && pz <= GH_Z1 && px >= GH_X0 && px <= GH_X1) {
            int top = (Math.abs(pz - GH_AXIS_Z) > 33 && px > GH_TOP_X1)
                    ? Integer.MIN_VALUE : grandStairTop(px);
            if (top == Integer.MIN_VALUE) top = GH_FLOOR_Y;
            return top + 1.0;
        }
        int p = daisOut(px, pz);
        // Each dais step drops half a block, so the top gives 5.0 and out = 7 gives 1.5; off the
        // dais the hall floor gives 1.0.
        return p < DAIS_STEPS ? DAIS_TOP_Y + 1 - p * 0.5 : FLOOR_Y + 1.0;
    }

    // ── Orientation: local ↔ world mapping through the anchor and rotation ──

    public static int worldX(int lx, int lz) {
        // Integer block mapping; rotation steps of 90 degrees, and any value outside 1..3 acts as
        // 0.
        switch (ROTATION) { case 1: return ANCHOR_X - lz; case 2: return ANCHOR_X - lx;
            case 3: return ANCHOR_X + lz; default: return ANCHOR_X + lx; }
    }
    public static int worldZ(int lx, int lz) {
        switch (ROTATION) { case 1: return ANCHOR_Z + lx; case 2: return ANCHOR_Z - lz;
            case 3: return ANCHOR_Z - lx; default: return ANCHOR_Z + lz; }
    }
    /**
     * Inverse of worldX/worldZ for the same ROTATION.
     */
    public static int localX(int wx, int wz) {
        int dx = wx - ANCHOR_X, dz = wz - ANCHOR_Z;
        switch (ROTATION) { case 1: return dz; case 2: return -dx; case 3: return -dz; default: return dx; }
    }
    public static int localZ(int wx, int wz) {
        int dx = wx - ANCHOR_X, dz = wz - ANCHOR_Z;
        switch (ROTATION) { case 1: return -dx; case 2: return -dz; case 3: return dx; default: return dz; }
    }
    public static double[] worldPoint(double lx, double lz) {
        // Rotated fractional points add 1.0 where an axis flips, so a point keeps its place inside
        // its block rather than moving to the neighbouring block edge.
        switch (ROTATION) { case 1: return new double[] { ANCHOR_X + 1.0 - lz, ANCHOR_Z + lx };
            case 2: return new double[] { ANCHOR_X + 1.0 - lx, ANCHOR_Z + 1.0 - lz };
            case 3: return new double[] { ANCHOR_X + lz, ANCHOR_Z + 1.0 - lx };
            default: return new double[] { ANCHOR_X + lx, ANCHOR_Z + lz }; }
    }
    /**
     * Inverse of worldPoint for the same ROTATION; mapping a point out and back returns it
     * unchanged.
     */
    public static double[] localPoint(double wx, double wz) {
        double dx = wx - ANCHOR_X, dz = wz - ANCHOR_Z;
        switch (ROTATION) { case 1: return new double[] { dz, 1.0 - dx };
            case 2: return new double[] { 1.0 - dx, 1.0 - dz };
            case 3: return new double[] { 1.0 - dz, dx };
            default: return new double[] { dx, dz }; }
    }
    /**
     * Yaw that faces local +z in world space.
     */
    public static float yawPlusZ() {
        return ROTATION * 90.0F;
    }
    public static float arrivalYaw() { return yawPlusZ() + 90.0F; }

    /** Volume predicates in local block coordinates. */
    public static boolean inHall(double lx, double ly, double lz) {
        // Floor rounds negative coordinates toward the lower block, so -0.2 tests block -1.
        return octIn((int) Math.floor(lx), (int) Math.floor(lz)) && ly > 0.5 && ly < 41.0;
    }
    public static boolean inGrandHall(double lx, double ly, double lz) {
        return lx > GH_X0 - 0.5 && lx < GH_X1 + 1.0 && lz > GH_Z0 && lz < GH_Z1 + 1.0
                && ly > GH_FLOOR_Y + 0.5 && ly < GH_VAULT_PEAK + 1.0;
    }
    /** The landing and the antechamber. */
    public static boolean inLanding(double lx, double ly, double lz) {
        // The landing part ends at x < 23.0 rather than LAND_X1.
        boolean pads = (lx > LAND_X0 && lx < 23.0 && lz > LAND_Z0 && lz < LAND_Z1 + 1);
        boolean ante = Math.abs(lx - 0.5) < ANTE_HALF_W + 0.5 && lz > ANTE_Z0 && lz < ANTE_Z1 + 1;
        // Both parts share one height band, from just above the landing up to the antechamber top.
        return (pads || ante) && ly > LANDING_Y + 0.5 && ly < ANTE_TOP + 1.0;
    }

    public static boolean inside(double lx, double ly, double lz) {
        return inHall(lx, ly, lz) || inGrandHall(lx, ly, lz) || inLanding(lx, ly, lz);
    }
}
