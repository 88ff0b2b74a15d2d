package com.melmelix.quantum.story.footage;

/**
 * Block plan of the Pym lab room that hosts the footage reels.
 *
 * <p>Inside footprint is 19 × 15 (x −9..9, z −7..7), between the floor at y 63 and the ceiling at
 * y 69, with walls one block outside that. A pure function of position.
 */
public final class PymLabPlan {

    /** Room shell: floor world-y, ceiling y, interior corners. */
    public static final int FLOOR = 63, CEIL = 69;
    /**
     * These bounds are inclusive. Walls sit at X0-1, X1+1, Z0-1 and Z1+1, so at covers 21 × 17
     * columns in total.
     */
    public static final int X0 = -9, X1 = 9, Z0 = -7, Z1 = 7;

    /** Centre of the platform. */
    public static final int PX = 4, PZ = 0;

    /** Outside the plan, and empty space. */
    public static final int NONE = -1, AIR = 0;
    /** Block kinds the plan hands out. */
    public static final int FLOOR_A = 1, FLOOR_B = 2, PANEL = 3, TRIM = 4, PLASTER = 5, CEILING = 6,
            LAMP = 7, STEEL = 8, COPPER = 9, MAST = 10, MAST_TOP = 11, HOOD = 12, CONSOLE = 13,
            PANEL_TOP = 14, LEVER = 15, BOARD = 16, BOARD_FRAME = 17, CABINET = 18, SHELF = 19,
            REEL = 20, SCOPE = 21, BENCH = 22, VIALS = 23, ANT_SOIL = 24, ANT_GLASS = 25,
            DOOR_LOW = 26, DOOR_HIGH = 27, CHAIR = 28, LECTERN = 29, PIPE_X = 30, BULB = 31,
            EMITTER = 32, CAMERA = 33, CRATE = 34, RUG = 35, BASEBOARD = 36, WINDOW = 37;

    private PymLabPlan() {}

    /** Space kind at position (x, y, z), or {@link #NONE} if out of range, absolute coords. */
    public static int at(int x, int y, int z) {
        // Anything outside the shell, including the wall ring and the slabs at FLOOR-1 and CEIL+1,
        // returns NONE.
        if (x < X0 - 1 || x > X1 + 1 || z < Z0 - 1 || z > Z1 + 1 || y < FLOOR - 1 || y > CEIL + 1)
            return NONE;

        // The slabs under the floor and above the ceiling both use CEILING blocks.
        if (y == FLOOR - 1 || y == CEIL + 1) return CEILING;
        boolean wallX = (x == X0 - 1 || x == X1 + 1), wallZ = (z == Z0 - 1 || z == Z1 + 1);
        // The floor and ceiling rows over the wall ring become TRIM, which gives the room a border
        // on both levels.
        if (y == FLOOR) return (wallX || wallZ) ? TRIM : floor(x, z);
        if (y == CEIL) return (wallX || wallZ) ? TRIM : ceiling(x, z);
        if (wallX || wallZ) return wall(x, y, z, wallX, wallZ);
        return inside(x, y, z);
    }

    private static int floor(int x, int z) {
        int dx = x - PX, dz = z - PZ;
        int r2 = dx * dx + dz * dz;
        // Squared distances from the platform centre. r2 ≤ 5 covers the 5×5 disc minus its
        // corners, and r2 ≤ 10 adds a one-block copper ring around it.
        if (r2 <= 5) return STEEL; // the platform
        if (r2 <= 10) return COPPER; // ring around the platform
        if (x >= -3 && x <= -1 && z >= -1 && z <= 1) return RUG; // rug under the chair
        // chequered tiles
        return ((x + z) & 1) == 0 ? FLOOR_A : FLOOR_B;
    }

    private static int ceiling(int x, int z) {
        int dx = x - PX, dz = z - PZ;
        // hood with a bulb above the platform
        if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2) {
            return (dx == 0 && dz == 0) ? BULB : HOOD;
        }
        // lamp rows at z = ±4, and a short row along the middle at the west end
        if ((z == -4 || z == 4) && Math.floorMod(x, 3) == 0) return LAMP;
        if (z == 0 && x >= -8 && x <= -4 && Math.floorMod(x, 2) == 0) return LAMP;
        return CEILING;
    }

    private static int wall(int x, int y, int z, boolean wallX, boolean wallZ) {
        // door at x=-6 in the south wall
        if (wallZ && z == Z1 + 1 && x == -6 && y >= FLOOR + 1 && y <= FLOOR + 2) {
            return y == FLOOR + 1 ? DOOR_LOW : DOOR_HIGH;
        }
        // framed board on the west wall
        if (wallX && x == X0 - 1 && z >= -5 && z <= 3 && y >= FLOOR + 2 && y <= CEIL - 1) {
            boolean frame = z == -5 || z == 3 || y == FLOOR + 2 || y == CEIL - 1;
            return frame ? BOARD_FRAME : BOARD;
        }
        // window on the east wall
        if (wallX && x == X1 + 1 && Math.abs(z) <= 1 && y == FLOOR + 4) return WINDOW;
        // baseboard, panelling, a trim line, then plaster above
        if (y == FLOOR + 1) return BASEBOARD;
        if (y == FLOOR + 2) return PANEL;
        if (y == FLOOR + 3) return TRIM;
        return PLASTER;
    }

    private static int inside(int x, int y, int z) {
        int dx = x - PX, dz = z - PZ, h = y - FLOOR;

        // ---- the rig on the platform ----
        if (Math.abs(dx) == 2 && Math.abs(dz) == 2) return h <= 3 ? (h == 3 ? MAST_TOP : MAST) : AIR;
        if (dx == 0 && dz == 0 && h == 5) return EMITTER; // emitter above the platform centre
        // pipe running along the middle at h 5
        if (z == 0 && h == 5 && x >= -1 && x <= 1) return PIPE_X;

        // ---- console with the lever in the middle, chair and lectern behind it ----
        if (x == 0 && Math.abs(z) <= 2) {
            if (h == 1) return CONSOLE;
            if (h == 2) return z == 0 ? LEVER : PANEL_TOP;
            return AIR;
        }
        if (x == -2 && z == 0 && h == 1) return CHAIR;
        if (x == -3 && z == 3 && h == 1) return LECTERN;

        // ---- north wall: reels, scopes, the vial bench and an ant farm ----
        if (x == X0 && z == Z0 && h == 5) return CAMERA;
        if (z == Z0) {
            if (x >= -8 && x <= -5) return h <= 2 ? REEL : AIR;
            // The lower row of scopes is continuous. The upper row has scopes only on even x,
            // using & 1, which also works for negative x in two's complement.
            if (x >= -4 && x <= 1) return h == 1 ? SCOPE : (h == 2 && (x & 1) == 0 ? SCOPE : AIR);
            // Vials skip x=4 on the bench top, in line with the platform centre.
            if (x >= 3 && x <= 6) return h == 1 ? BENCH : (h == 2 && x != 4 ? VIALS : AIR);
            if (x == 8) return h == 1 ? ANT_SOIL : (h == 2 ? ANT_GLASS : AIR);
            return AIR;
        }
        if (x == 8 && z == Z0 + 1) return h == 1 ? ANT_SOIL : (h == 2 ? ANT_GLASS : AIR);

        // ---- south wall: cabinets and shelving, kept clear around the door ----
        if (z == Z1) {
            // Cabinets and shelving stay out of x -8..-7 and -5..-4. Only x=-6 lines up with the
            // door, so the columns on either side of it are left clear as well.
            if (x >= -8 && x <= -7 || x >= -5 && x <= -4) return AIR;
            if (x >= -3 && x <= 2) return h <= 2 ? CABINET : AIR;
            if (x >= 4 && x <= 8) return h <= 3 ? SHELF : AIR;
            return AIR;
        }
        if (x == 8 && z == Z1 - 1 && h == 1) return CRATE;

        return AIR;
    }
}
