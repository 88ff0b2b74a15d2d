package com.melmelix.kolkata.plan;

/**
 * A fixed route up to the roofs: a hay heap, a ladder out of it, and boards at the top.
 */
public final class CityRoofline {

    private CityRoofline() {}

    /** y of the boards. */
    public static final int BOARD_Y = 86;

    /** The single board's x. */
    public static final int SLOT_X = -14;

    /** The run of boards along x. */
    public static final int RUN_X0 = -26, RUN_X1 = -23;

    /** The boards' z extent. */
    public static final int BOARD_Z0 = 34, BOARD_Z1 = 35;

    /** The ladder column. */
    public static final int LADDER_X = -44, LADDER_Z = 37, LADDER_Y0 = CityPlan.GROUND, LADDER_Y1 = 82;

    /** The hay heap at the ladder's foot. */
    public static final int HEAP_X0 = -46, HEAP_X1 = -44, HEAP_Z0 = 31, HEAP_Z1 = 36;

    public static final int[][] BOXES = {
        {SLOT_X, BOARD_Y, BOARD_Z0, SLOT_X, BOARD_Y, BOARD_Z1},
        {RUN_X0, BOARD_Y, BOARD_Z0, RUN_X1, BOARD_Y, BOARD_Z1},
        {LADDER_X, CityPlan.GROUND, LADDER_Z, LADDER_X, LADDER_Y1, LADDER_Z},
        {HEAP_X0, CityPlan.GROUND, HEAP_Z0, HEAP_X1, CityPlan.GROUND + 2, HEAP_Z1},
    };

    public static int at(int x, int y, int z) {
        // This is a cheap bounding-box reject covering every part of the route: x from -46 to -14
        // and z from 31 to 37.
        if (x < HEAP_X0 || x > SLOT_X || z < HEAP_Z0 || z > LADDER_Z) return KolkataCodes.NONE;

        if (y == BOARD_Y && z >= BOARD_Z0 && z <= BOARD_Z1) {
            if (x == SLOT_X) return KolkataCodes.SPRUCE_PLANKS;
            // This gives a fixed pattern with no hashing, so the same boards come out dark oak on
            // every call.
            if (x >= RUN_X0 && x <= RUN_X1) return (x * 7 + z * 3) % 5 == 0 ? KolkataCodes.DARK_OAK_PLANKS : KolkataCodes.SPRUCE_PLANKS;
        }
        if (x == LADDER_X && z == LADDER_Z && y >= LADDER_Y0 && y <= LADDER_Y1) {
            return KolkataCodes.f(KolkataCodes.LADDER, 3);
        }
        if (x >= HEAP_X0 && x <= HEAP_X1 && z >= HEAP_Z0 && z <= HEAP_Z1) {
            // h is the height above the street surface. The heap steps inward: the full footprint
            // at h=0, a trimmed footprint at h=1, and two cells at h=2.
            int h = y - CityPlan.GROUND;
            if (h == 0) return KolkataCodes.HAY;
            if (h == 1 && x >= HEAP_X0 + 1 && z >= HEAP_Z0 + 1 && z <= HEAP_Z1 - 1) return KolkataCodes.HAY;
            if (h == 2 && x == HEAP_X1 && z >= HEAP_Z0 + 2 && z <= HEAP_Z0 + 3) return KolkataCodes.HAY;
        }
        return KolkataCodes.NONE;
    }
}
