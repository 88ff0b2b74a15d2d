/*
 * Maps every cell of a rectangular lab room to an integer block code, so a builder can ask for any
 * (x, y, z) and get back what belongs there. at() splits the work by height: rows above the
 * ceiling, the floor row and the ceiling row are answered directly, border cells between them go
 * to wall(), and all others go to inside(). inside() sends the cells around the chamber origin to
 * chamber(), which turns ChamberLayout's own codes into room codes. vaultCut() wraps at() and adds
 * a short annex past the east wall. The methods keep no state of their own and share only the
 * constants.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.gamma.chamber.ChamberLayout;
import com.melmelix.helicarrier.HelicarrierLayout;

/**
 * The Banner lab: block codes for every cell of the room, with the gamma chamber set into
 * its floor and the vault annex cut through the east wall.
 */
public final class BannerLabRoom {
    private BannerLabRoom() {}

    /**
     * Cells with x equal to X0 or X1, or z equal to Z0 or Z1, are the walls, so the open interior
     * spans x 12..21 and z -12..12.
     */
    public static final int X0 = 11, X1 = 22, Z0 = -13, Z1 = 13;
    /**
     * Both rows are answered before the wall and interior checks, so wall() and inside() only ever
     * see y from 125 to 131.
     */
    public static final int FLOOR = 124, CEIL = 132;
    public static final int D_WHITEBOARD = 8, D_SCAN = 9;
    /** The east-wall window: |z| ≤ WIN_Z, rows WIN_Y0..WIN_Y1. */
    static final int WIN_Z = 2, WIN_Y0 = 126, WIN_Y1 = 128, WIN_PANE_X = X1 + 2;
    /** Where the lab's occupant stands, facing east. */
    public static final double POST_X = 17.5, POST_Y = FLOOR + 1.0, POST_Z = 3.5;
    public static final float POST_YAW = -90f;

    public static final int DOOR_Z = 1;
    /** Origin and rotation of the gamma chamber. */
    public static final int CHAMBER_X = 17, CHAMBER_Y = FLOOR + 1, CHAMBER_Z = 8, CHAMBER_ROT = 0;

    /** Block code for one cell of the room. */
    public static int at(int x, int y, int z) {
        // Any cell above the ceiling reads as code 1.
        if (y > CEIL) return 1;
        if (y == FLOOR) return floor(x, z);
        if (y == CEIL) {
            if (x == X0 || x == X1 || z == Z0 || z == Z1) return 12;
            if (HubInteriorLayout.in(x, 17, 21) && HubInteriorLayout.in(z, -2, 2))
                return x == 19 && z == 0 ? 20 : 12;
            // floorMod(z, 3) is 0 for z = -12, -9, …, 12, which gives every third row code 20
            // except at x 12 and 21.
            return Math.floorMod(z, 3) == 0 && x != 12 && x != 21 ? 20 : 11;
        }
        // The floor and ceiling rows have already returned, so their edge cells never reach
        // wall().
        if (x == X0 || x == X1 || z == Z0 || z == Z1) return wall(x, y, z);
        return inside(x, y, z);
    }

    private static int floor(int x, int z) {
        if (x == X0 || x == X1 || z == Z0 || z == Z1) return 12;
        if (HubInteriorLayout.in(x, 12, 13) && HubInteriorLayout.in(z, -1, 1))
            return (x + z & 1) == 0 ? D_WHITEBOARD : D_SCAN;
        // the platform around the column at x=19, z=0
        int dx = x - 19, dz = z;
        // A Chebyshev distance of 2 from (19, 0) forms a square ring, so (21, 1) and (17, -2) both
        // get 21.
        if (Math.max(Math.abs(dx), Math.abs(dz)) == 2 && x <= 21) return 21;
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) return 5;
        // Along z=0 this gives x=14 → 21, x=15 → 7 and x=16 → 21.
        if (z == 0 && HubInteriorLayout.in(x, 14, 16)) return Math.floorMod(x, 2) == 0 ? 21 : 7;
        // rings around the chamber
        int cx = x - CHAMBER_X, cz = z - CHAMBER_Z;
        // The square rings are measured from (17, 8). For (15, 3), cx is -2 and cz is -5, so r is
        // 5 and the cell falls to the last checkerboard, where (15 + 3) & 1 = 0 gives 13.
        int r = Math.max(Math.abs(cx), Math.abs(cz));
        if (r <= 1) return 5;
        if (r == 2) return 12;
        if (r == 3)
            return (x + z & 1) == 0 ? D_WHITEBOARD : D_SCAN;
        return (x + z & 1) == 0 ? 13 : 11;
    }

    private static int wall(int x, int y, int z) {
        // the west door opening
        if (x == X0 && HubInteriorLayout.in(z, -1, 1)) {
            // The floor row never reaches this method, so the opening covers y 125..127, the
            // lintel sits at 128 and code 10 fills the rows above.
            if (y <= CEIL - 5) return 0;
            return y == CEIL - 4 ? 21 : 10;
        }
        if (x == X0 && Math.abs(z) == 2 && y <= CEIL - 4) return 12;
        // the east window and its frame
        if (x == X1 && Math.abs(z) <= 2 && y >= WIN_Y0 && y <= WIN_Y1) return 0;
        // The frame is tested before the trim rows below, so its lower bar at y 125 stays 5
        // instead of becoming 12.
        if (x == X1 && (Math.abs(z) == 3 && HubInteriorLayout.in(y, WIN_Y0 - 1, WIN_Y1 + 1)
                || Math.abs(z) <= 3 && (y == WIN_Y0 - 1 || y == WIN_Y1 + 1))) return 5;
        // On the east and west walls wx is z; on the north and south walls it is x.
        int wx = x == X0 || x == X1 ? z : x;  // position along the wall
        if (y == FLOOR + 1 || y == CEIL - 1) return 12;
        // floorMod keeps negative positions in 0..5, so z=-3 on a side wall counts as 3 and gets
        // the accent 21 at y 129.
        if (y == CEIL - 3 && Math.floorMod(wx, 6) == 3) return 21;
        return Math.floorMod(wx, 6) == 0 ? 11 : 10;
    }

    private static int inside(int x, int y, int z) {
        // This is checked first, so chamber cells override every fixture test below. Coordinates
        // are shifted so that the chamber origin is (0, 0, 0) and dy counts up from the first row
        // above the floor.
        if (HubInteriorLayout.in(x, 14, 20) && HubInteriorLayout.in(z, 5, 11)
                && HubInteriorLayout.in(y, FLOOR + 1, CEIL - 4)) {
            return chamber(x - CHAMBER_X, y - (FLOOR + 1), z - CHAMBER_Z);
        }
        // the column on the platform
        if (x == 19 && z == 0) {
            if (y == FLOOR + 1) return 5;
            if (y == FLOOR + 2) return 39;
            if (y == FLOOR + 3) return HubInteriorLayout.c(45, 1, 0);
            if (y == FLOOR + 4) return 41;
            if (y == FLOOR + 5) return HubInteriorLayout.c(45, 0, 1);
            if (y == FLOOR + 6) return HubInteriorLayout.c(19, 0);
            if (y == FLOOR + 7) return HubInteriorLayout.c(19, 0);
        }
        if (HubInteriorLayout.in(x, 20, 21) && z == 0 && y == FLOOR + 3)
            return HubInteriorLayout.c(45, 1, 0);
        if (x == 20 && Math.abs(z) == 2 && HubInteriorLayout.in(y, FLOOR + 1, FLOOR + 5))
            return y == FLOOR + 1 ? 5 : 37;
        if (x == 20 && Math.abs(z) <= 2 && y == FLOOR + 6) return 4;
        if (x == 20 && Math.abs(z) == 1 && y == FLOOR + 7) return HubInteriorLayout.c(19, 0);
        if (x == 20 && z == 0 && y == FLOOR + 4) return 55;
        if (x == 19 && Math.abs(z) == 1) {
            if (y == FLOOR + 1) return HubInteriorLayout.prop(z < 0 ? 0 : 2, 22);
            if (y == FLOOR + 2) return HubInteriorLayout.c(45, 0, 1);
            if (y == FLOOR + 3) return HubInteriorLayout.c(45, z < 0 ? 2 : 0, 0);
        }
        if (x == 18 && z == 0 && y == FLOOR + 1) return HubInteriorLayout.prop(3, 16);
        if (x == 21 && z == 5 && y == FLOOR + 4) return HubInteriorLayout.c(23, 3, 9);
        if (x == 21 && HubInteriorLayout.in(z, 4, 6) && y == FLOOR + 1)
            return z == 5 ? HubInteriorLayout.prop(3, 16) : 12;
        // the work row along the west wall
        if (x == 12 && HubInteriorLayout.in(z, -11, -4)) {
            // WORK_ROW repeats every six cells through floorMod: z=-11 gives index 1 (code 12),
            // and z=-4 gives index 2 (code 15).
            if (y == FLOOR + 1) return HubInteriorLayout.prop(1, WORK_ROW[Math.floorMod(z, WORK_ROW.length)]);
            if (y == FLOOR + 4 && z == -8) return HubInteriorLayout.c(23, 1, 8);
            return 0;
        }
        // the row along the south wall
        if (z == -12) {
            if (HubInteriorLayout.in(x, 14, 15))
                return y == FLOOR + 1 ? HubInteriorLayout.prop(2, 17)
                                      : y == FLOOR + 2 ? HubInteriorLayout.prop(2, 18)
                                      : 0;
            if (x == 17 && y == FLOOR + 1) return HubInteriorLayout.prop(2, 19);
            if (HubInteriorLayout.in(x, 19, 20) && HubInteriorLayout.in(y, FLOOR + 1, FLOOR + 2))
                return HubInteriorLayout.prop(2, 20);
            if (x == 13 && y == FLOOR + 1) return HubInteriorLayout.prop(2, 12);
            if (x == 18 && y == FLOOR + 4) return HubInteriorLayout.c(23, 2, 3);
            return 0;
        }
        if (x == 21 && z == -8 && y == FLOOR + 4) return HubInteriorLayout.c(23, 3, 2);
        if (x == 21 && HubInteriorLayout.in(z, -10, -6) && y == FLOOR + 1)
            return z == -8 ? HubInteriorLayout.prop(3, 16) : 12;
        if (x == 21 && (z == -9 || z == -7) && y == FLOOR + 2)
            return HubInteriorLayout.c(22, 3, Math.floorMod(z, 3));
        if (HubInteriorLayout.in(x, 15, 17) && z == -7) {
            if (y == FLOOR + 1) return x == 16 ? 21 : 4;
            if (y == FLOOR + 2 && x != 16)
                return HubInteriorLayout.c(22, x == 15 ? 0 : 2, x == 15 ? 0 : 2);
            return 0;
        }
        if (y == FLOOR + 1 && x == 16 && (z == -9 || z == -5))
            return HubInteriorLayout.c(28, z == -9 ? 2 : 0, 1);
        // the row along the north wall
        if (z == 12 && HubInteriorLayout.in(x, 13, 15)) {
            if (y == FLOOR + 1) return 30;
            if (y == FLOOR + 2) return x == 13 ? 31 : 32;
            if (y == FLOOR + 4 && x == 14) return HubInteriorLayout.c(23, 0, 3);
            return 0;
        }
        if (z == 12 && x == 16 && y == FLOOR + 1) return 43;
        if (x == 12 && HubInteriorLayout.in(z, 6, 10) && HubInteriorLayout.in(y, FLOOR + 1, FLOOR + 3)) {
            return y == FLOOR + 3 && z == 8 ? HubInteriorLayout.c(46, 0, 1) : 38;
        }
        if (x == 12 && z == 4 && y == FLOOR + 1) return HubInteriorLayout.c(46, 0, 2);
        if (HubInteriorLayout.in(x, 18, 20) && z == 12) {
            if (y == FLOOR + 1) return x == 19 ? 21 : 4;
            if (y == FLOOR + 2 && x == 18) return HubInteriorLayout.c(22, 0, 1);
            if (y == FLOOR + 2 && x == 20) return HubInteriorLayout.c(62, 0);
            return 0;
        }
        if (x == 21 && z == 11 && y == FLOOR + 1) return 50;
        if (x == 21 && z == 9 && HubInteriorLayout.in(y, FLOOR + 1, FLOOR + 2))
            return HubInteriorLayout.c(44, 3, 2);
        return 0;
    }

    /** The chamber, in coordinates relative to its origin. */
    private static int chamber(int dx, int dy, int dz) {
        // Codes 1..7 from ChamberLayout map to room codes, and any other value yields 0.
        switch (ChamberLayout.atTurned(dx, dy, dz, CHAMBER_ROT)) {
            case 1: return 5;
            case 2: return 60;
            case 3: return 14;
            case 4: return HubInteriorLayout.c(66, 2, 2);
            case 5: return HubInteriorLayout.c(66, 2, 3);
            case 6: return HubInteriorLayout.c(45, 0, 2);
            case 7: {
                // find which tank sits in this cell to face it the right way
                int tank = 0;
                // The loop turns each tank's (x, z) by CHAMBER_ROT and compares it with this cell.
                // The last match wins, and if nothing matches, tank 0's facing is used.
                for (int j = 0; j < ChamberLayout.TANKS.length; j++) {
                    int[] turned = ChamberLayout.turn(ChamberLayout.TANKS[j][0], ChamberLayout.TANKS[j][1], CHAMBER_ROT);
                    if (turned[0] == dx && turned[1] == dz) tank = j;
                }
                return HubInteriorLayout.c(65, ChamberLayout.tankFacing(tank, CHAMBER_ROT));
            }
            default: return 0;
        }
    }

    /**
     * The array is filled during class initialisation, so it is ready before any method here reads
     * it, even though it is declared below them.
     */
    private static final int[] WORK_ROW = {13, 12, 15, 16, 14, 12};

    /** The room plus the vault annex cut east of it; -1 outside both. */
    public static int vaultCut(int x, int y, int z) {
        // Every x up to X1 goes to at() unchanged, so the room reads exactly as at() returns it.
        if (x <= X1) return at(x, y, z);
        // The annex is three columns, x 23..25, with |z| ≤ 3 and y 125..129.
        if (x <= X1 + 3 && Math.abs(z) <= 3 && y >= FLOOR + 1 && y <= FLOOR + 5) {
            int dx = x - HelicarrierLayout.VAULT_PEDESTAL[0], dz = z - HelicarrierLayout.VAULT_PEDESTAL[2];
            // On the outermost column, cells whose squared distance to the pedestal's x and z is
            // at most 49 (a radius of 7) are left out as -1.
            if (x == X1 + 3 && dx * dx + dz * dz <= 49) return -1;
            // For example, x=24, z=0, y=127 is in the opening and gives the pane code 14. At x=23
            // the same cell gives 0. x=23, z=3, y=125 is not in the opening and gives 5.
            boolean opening = Math.abs(z) <= 2 && y >= FLOOR + 2 && y <= FLOOR + 4;
            if (!opening) return x == X1 + 3 ? -1 : 5;
            return x == X1 + 2 ? 14 : 0;
        }
        return -1;
    }

}
