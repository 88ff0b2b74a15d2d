package com.melmelix.gamma.chamber;

/**
 * The chamber skeleton, as pure math: which role each cell of the machine box has, and the
 * tank placements around it. No blocks, no world — just geometry.
 *
 * <p>The box is 5×5 and four high: iron corner posts, tinted walls above an iron bottom row,
 * a door in the -z wall, a glass-paned roof on an iron frame, a rod hanging in the middle,
 * and one tank outside the middle of each wall.</p>
 */
public final class ChamberLayout {

    private ChamberLayout() {}

    // block roles
    public static final int OPEN     = 0; // air inside the chamber
    public static final int IRON     = 1; // corner posts, bottom wall row, roof frame, above the door
    public static final int TINTED   = 2; // wall blocks above the bottom row
    public static final int GLASS    = 3; // roof panes
    public static final int DOOR_LOW = 4; // bottom half of the door
    public static final int DOOR_HIGH = 5; // upper half of the door
    public static final int ROD      = 6; // center column at the top of the inner air
    public static final int TANK    = 7;  // one of the four tank blocks
    public static final int NONE     = -1; // outside the machine box

    public static final int R = 2;       // chamber container half-width
    public static final int ROOF = 3;    // roof layer y
    public static final int INSIDE_TOP = 2; // top y of the inner air

    // the doorway column in the -z wall
    public static final int DOOR_X = -1;
    public static final int DOOR_Z = -2;

    // the four tank slots, stored (x, z, facing quarter turns)
    public static final int[][] TANKS = { {0,-3,0}, {3,0,1}, {0,3,2}, {-3,0,3} };


    /** Block role at container-local {@code (x, y, z)}. */
    public static int at(int x, int y, int z) {
        // Tanks sit outside the box, so this check comes before the bounds test would return NONE.
        for (int[] t : TANKS) if (y == 0 && x == t[0] && z == t[1]) return TANK;
        int ax = Math.abs(x), az = Math.abs(z);
        // y runs 0..R+1, so the roof (y = 3) matches ROOF.
        if (ax > R || az > R || y < 0 || y > R + 1) return NONE;
        // Edges and the two centre lines are iron frame, leaving four 1×1 glass panes.
        if (y == R + 1) return (ax == R || az == R || x == 0 || z == 0) ? IRON : GLASS; // roof frame
        boolean edge = ax == R || az == R;
        // Only (0, R, 0) is ROD, the top layer of the inner air.
        if (!edge) return (x == 0 && z == 0 && y == R) ? ROD : OPEN;
        if (ax == R && az == R) return IRON;       // outer corner post
        // The door column is iron above its two door halves.
        if (x == DOOR_X && z == DOOR_Z) return y == 0 ? DOOR_LOW : y == 1 ? DOOR_HIGH : IRON;
        if (y == 0) return IRON;                   // bottom wall row
        return TINTED;
    }

    /** Container-local {@code (x, y, z)} inside the chamber air. */
    public static boolean inside(int x, int y, int z) {
        // Strict bounds exclude the walls: the inner air is 3×3 by three high.
        return Math.abs(x) < R && Math.abs(z) < R && y >= 0 && y <= INSIDE_TOP;
    }

    /** Rotates {@code (dx, dz)} by {@code rot} quarter turns. */

    public static int[] turn(int dx, int dz, int rot) {
        // rot & 3 keeps any int, negative included, in 0..3.
        return switch (rot & 3) {
            case 1 -> new int[]{ -dz, dx }; // clockwise: +x → +z
            case 2 -> new int[]{ -dx, -dz };// 180: +x → -x
            case 3 -> new int[]{ dz, -dx }; // counter: +x → -z
            default -> new int[]{ dx, dz };
        };
    }

    /** Role lookup at an offset rotated by {@code rot} — the rotation is undone via its inverse. */

    public static int atTurned(int dx, int y, int dz, int rot) {
        // (4 - r) & 3 is the inverse turn: for rot = 1 it applies three quarter turns, mapping a
        // turned offset back to layout space.
        int[] l = turn(dx, dz, (4 - (rot & 3)) & 3);
        return at(l[0], y, l[1]);
    }

    /** Tank {@code i}'s horizontal facing index at placement rotation {@code rot}. */

    public static int tankFacing(int i, int rot) {
        // A tank's stored facing plus the placement rotation, wrapped to 0..3 as an index into
        // DIRS.
        return (TANKS[i][2] + rot) & 3;
    }

    public static final int PIPE_RISE = 4;
    public static final double PIPE_REACH = 2.0;
}
