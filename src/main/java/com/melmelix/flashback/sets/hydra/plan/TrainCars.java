package com.melmelix.flashback.sets.hydra.plan;

import java.util.function.IntUnaryOperator;

/**
 * A five-car train: officer's car, troop car, flak car, tender and engine.
 * Cells are given in train coordinates: x along the train from its rear end,
 * y as world height, z off the centre line of the track.
 */
public final class TrainCars {
    private TrainCars() {}

    public static final int RAIL_Y = 64;
    public static final int FLOOR = 65;
    public static final int ROOF = 69;

    public static final int OFFICER0 = 0, OFFICER1 = 13;
    public static final int TROOP0 = 15, TROOP1 = 28;
    public static final int FLAK0 = 30, FLAK1 = 40;
    public static final int TENDER0 = 42, TENDER1 = 49;
    public static final int LOCO0 = 51, LOCO1 = 66;
    public static final int LENGTH = 67;
    public static final int HALF_W = 3;
    public static final int TOP = 72;

    /** Train x of the officer's desk and of the flak gun. */
    public static final int DESK_X = 4, GUN_X = 35;

    /** The cell at train coordinates (tx,y,tz); 0 is air. */
    public static int cell(int tx, int y, int tz) {
        // Anything outside the train's box is air, so callers can query any coordinate.
        if (tx < 0 || tx >= LENGTH || y < RAIL_Y || y > TOP || Math.abs(tz) > HALF_W) return 0;
        if (in(tx, OFFICER0, OFFICER1)) return officer(tx - OFFICER0, y, tz);
        if (in(tx, TROOP0, TROOP1)) return troop(tx - TROOP0, y, tz);
        if (in(tx, FLAK0, FLAK1)) return flak(tx - FLAK0, y, tz);
        if (in(tx, TENDER0, TENDER1)) return tender(tx - TENDER0, y, tz);
        if (in(tx, LOCO0, LOCO1)) return loco(tx - LOCO0, y, tz);
        // The coupling columns are train x 14, 29, 41 and 50, between the x ranges of the cars.
        return gap(y, tz);   // the couplings between the cars
    }

    private static boolean in(int v, int a, int b) {
        return v >= a && v <= b;
    }

    /** The coupling between two cars. */
    private static int gap(int y, int tz) {
        if (y == RAIL_Y && tz == 0)
            return M.c(46, 2);
        if (y == RAIL_Y && Math.abs(tz) >= 2)
            return M.c(42);
        if (y == FLOOR && Math.abs(tz) <= 1)
            return M.c(66, 0, true, 0);
        return 0;
    }

    /** Running gear at rail height: a bogie near each end of the car. */
    private static int running(int x, int len, int tz) {
        // Bogies span x 1..3 and len−4..len−2; the axle cell is at the middle of each.
        boolean bogie = (x >= 1 && x <= 3) || (x >= len - 4 && x <= len - 2);
        if (bogie && Math.abs(tz) == 1)
            return M.c(123, 2);
        if (bogie && tz == 0 && (x == 2 || x == len - 3))
            return M.c(110);
        return 0;
    }

    /** Car floor: the given cell inside, a frame cell along the edges. */
    private static int floor(int x, int len, int tz, int inside) {
        // The edges of the floor use the frame cell, so floorCell only shows inside.
        if (Math.abs(tz) == HALF_W || x == 0 || x == len - 1)
            return M.c(42);
        return M.c(inside);
    }

    /** A wall cell, with an optional window and a rib every {@code rib} cells. */
    private static int plate(int x, int y, boolean window, int rib) {
        if (y == FLOOR + 2 && window)
            return M.c(89, 2);
        // Ribs fall on car x divisible by rib, and windows take priority over them.
        if (rib > 0 && x % rib == 0)
            return M.c(42);
        return M.c(y == FLOOR + 1 ? 40 : 54);
    }

    /** A roof cell of a car. */
    private static int roof(int x, int len, int tz) {
        if (tz == -HALF_W) return M.c(65, 3);
        if (tz == HALF_W) return M.c(65, 1);
        if ((x == 0 || x == len - 1) && Math.abs(tz) < HALF_W) return M.c(42);
        // The roof's outer edges are sloped cells facing outward; the row inside them and both
        // ends use the frame cell; the middle uses the other half-cell.
        return M.c(Math.abs(tz) == HALF_W - 1 ? 42 : 66, 0, true, 0);
    }

    /** A two-high door in the middle of a car's end wall. */
    private static int endDoor(int y, int tz, boolean front) {
        if (tz == 0 && (y == FLOOR + 1 || y == FLOOR + 2))
            return M.c(47, front ? 4 : 2, y == FLOOR + 2, 0);
        return 0;
    }

    /**
     * The common body of a car: running gear, floor, walls with end doors and
     * the roof. {@code interior} gets the packed interior position (read it with
     * ix, iy and iz) and returns the cell there, or 0 for the default. Returns 0
     * above the roof so cars can add to it.
     */
    private static int box(int x, int len, int y, int tz, int floorCell, int rib,
                           boolean windows, IntUnaryOperator interior) {
        // The order by height comes first; floor, roof and rail rows are never given to the
        // interior callback.
        if (y == RAIL_Y) return running(x, len, tz);
        if (y == FLOOR) return floor(x, len, tz, floorCell);
        if (y == ROOF) return roof(x, len, tz);
        if (y > ROOF) return 0;
        boolean end = x == 0 || x == len - 1;
        boolean side = Math.abs(tz) == HALF_W;
        if (end) {
            // The end at x = len−1 is the front; the door faces differ by end.
            int d = endDoor(y, tz, x == len - 1);
            if (d != 0) return d;
            return side ? M.c(42) : plate(x, y, false, 0);
        }
        if (side) {
            // Windows fall on every third x, starting at 4, and never next to the ends.
            boolean win = windows && x % 3 == 1 && x > 1 && x < len - 2;
            return plate(x, y, win, rib);
        }
        int in = interior == null ? 0
                : interior.applyAsInt((y - FLOOR - 1) << 10 | (x & 0x7F) << 3 | (tz + HALF_W));
        // An interior cell that returns 0 becomes cell 1, not air, so inside the car is never left
        // empty.
        return in != 0 ? in : M.c(1);
    }

    private static int ix(int key) {
        return (key >> 3) & 0x7F;
    }

    private static int iy(int key) {
        return key >> 10;
    }

    private static int iz(int key) {
        return (key & 7) - HALF_W;
    }

    // -- the officer's car --

    /** Officer's car: a windowed car with its fittings inside. */
    private static int officer(int x, int y, int tz) {
        final int len = OFFICER1 - OFFICER0 + 1;             // 14
        // On the officer's car, the first row of wall above the floor carries cell 133, except at
        // every fourth x, where the ribs show.
        if (Math.abs(tz) == HALF_W && y == FLOOR + 1 && x > 0 && x < len - 1 && x % 4 != 0)
            return M.c(133);
        return box(x, len, y, tz, 103, 4, true, k -> {
            int ix = ix(k), iy = iy(k), iz = iz(k);
            if (iy == 0 && iz == 0 && ix > 1 && ix < len - 2)
                return M.c(130);
            if (ix == 4 && iz == -2 && iy == 0) return M.c(103);
            if (ix == 5 && iz == -2 && iy == 0) return M.c(132, 1);
            if (ix == 4 && iz == -1 && iy == 0) return M.c(69, 1);
            if ((ix == 8 || ix == 9) && iz == 2 && iy <= 1)
                return M.c(131);
            if (ix == 11 && iz == 2 && iy == 0) return M.c(44);
            if (ix == 11 && iz == 2 && iy == 1) return M.c(62);
            if ((ix == 3 || ix == 9) && iz == 0 && iy == 2)
                return M.c(82, 0, true, 0);
            return 0;
        });
    }

    // -- the troop car --

    /** Troop car: a windowed car with benches along both sides. */
    private static int troop(int x, int y, int tz) {
        final int len = TROOP1 - TROOP0 + 1;                 // 14
        return box(x, len, y, tz, 102, 4, true, k -> {
            int ix = ix(k), iy = iy(k), iz = iz(k);
            // benches either side of the aisle
            if (iy == 0 && Math.abs(iz) == 2 && ix > 1 && ix < len - 3 && ix % 5 != 0)
                return M.c(67, iz < 0 ? 1 : 3);
            if ((ix == 4 || ix == 10) && iz == 0 && iy == 2)
                return M.c(82, 0, true, 0);
            if (ix == len - 3 && Math.abs(iz) == 2 && iy == 1)
                return M.c(46, 0);
            if (ix == len - 3 && Math.abs(iz) == 2 && iy == 0)
                return M.c(101, 0);
            return 0;
        });
    }

    // -- the flak car --

    /** The flak car: an open flat car with a low rim and the gun mounted at its middle. */
    private static int flak(int x, int y, int tz) {
        final int len = FLAK1 - FLAK0 + 1;                   // 11
        if (y == RAIL_Y) return running(x, len, tz);
        if (y == FLOOR) return floor(x, len, tz, 42);
        // The gun sits at flak-car x 5, the middle of its 11 cells.
        int g = x - (GUN_X - FLAK0);                         // x relative to the gun
        boolean rim = Math.abs(tz) == HALF_W || x == 0 || x == len - 1;
        if (y == FLOOR + 1) {
            // The rim alternates two cells every third step of x + tz; Java's % can be negative
            // for negative tz, so only exact 0 picks the frame cell.
            if (rim) return (x + tz) % 3 == 0
                    ? M.c(42) : M.c(40);
            if (Math.abs(g) <= 1 && Math.abs(tz) <= 1) return M.c(42);   // the gun's base
            if ((x == 2 || x == len - 3) && Math.abs(tz) == 2)
                return M.c(101, 0);
            return M.c(1);
        }
        if (y == FLOOR + 2) {
            if (rim && (x + tz) % 2 == 0 && tz != 0)
                return M.c(66);
            if (g == 0 && tz == 0) return M.c(117, 0);
            if (Math.abs(g) == 1 && tz == 0) return M.c(48, g < 0 ? 4 : 2, false, 1);
            return M.c(1);
        }
        if (y >= FLOOR + 3 && y <= FLOOR + 5 && g == 0 && tz == 0)
            return M.c(73, 0);
        // The flak car fills its space up to FLOOR + 5 with cell 1 rather than air, like the
        // inside of the closed cars.
        if (y <= FLOOR + 5) return M.c(1);
        return 0;
    }

    // -- the tender --

    /** Tender: walled bunker filled with a heap that thins out towards the top. */
    private static int tender(int x, int y, int tz) {
        final int len = TENDER1 - TENDER0 + 1;               // 8
        if (y == RAIL_Y) return running(x, len, tz);
        if (y == FLOOR) return floor(x, len, tz, 42);
        boolean rim = Math.abs(tz) == HALF_W || x == 0 || x == len - 1;
        if (y <= FLOOR + 3) {
            if (rim) return plate(x, y, false, 0);
            return M.c(109);
        }
        // The top of the heap thins: the row one in from the side loses every third cell, and the
        // layer above shrinks by one more on each side and drops cells by (7x + tz) % 4.
        if (y == FLOOR + 4 && !rim && Math.abs(tz) <= HALF_W - 1 && x > 0 && x < len - 1)
            return Math.abs(tz) == HALF_W - 1 && (x + tz) % 3 == 0
                    ? 0 : M.c(109);
        if (y == FLOOR + 5 && Math.abs(tz) <= HALF_W - 2 && x > 1 && x < len - 2 && (x * 7 + tz) % 4 != 0)
            return M.c(109);
        return 0;
    }

    // -- the engine --

    /** Engine: cab at the rear, boiler forward of it, wheels along the sides. */
    private static int loco(int x, int y, int tz) {
        final int len = LOCO1 - LOCO0 + 1;                   // 16
        final int az = Math.abs(tz);
        if (y == RAIL_Y) {
            // Wheels cover engine x 6..13 on both sides at rail and floor height; at rail height,
            // x ≡ 2 mod 3 is left for running gear.
            if (x >= 6 && x <= 13 && az == HALF_W && x % 3 != 2)
                return M.c(123, 2);
            // The front end, x = 15, holds the buffer rather than bogie gear.
            if (x == len - 1) return az <= HALF_W - 1 ? M.c(65, 4) : 0;
            return running(x, len, tz);
        }
        if (y == FLOOR) {
            if (x >= 6 && x <= 13 && az == HALF_W)
                return x % 3 == 0 ? M.c(123, 2) : M.c(46, 2);
            if (x == len - 1) return az <= HALF_W - 1 ? M.c(133) : 0;
            return floor(x, len, tz, 42);
        }
        // the cab
        if (x <= 4) {
            // The cab is treated as a five-long car for its roof, so its end at x = 4 gets the
            // frame row.
            if (y == ROOF) return roof(x, 5, tz);
            if (y > ROOF) return 0;
            if (x == 0 && tz == 0 && (y == FLOOR + 1 || y == FLOOR + 2))
                return M.c(47, 2, y == FLOOR + 2, 0);   // the rear door
            if (az == HALF_W || x == 0) {                    // cab walls
                if (y == FLOOR + 2 && (x == 2 || x == 3) && az == HALF_W)
                    return M.c(89, 2);
                if (x == 4 && az == HALF_W) return M.c(42);
                return plate(x, y, false, 0);
            }
            if (x == 4) {                                    // the wall between cab and boiler
                if (y == FLOOR + 1 && tz == 0) return M.c(112, 4, true, 0);
                if (y == FLOOR + 3 && az == 1) return M.c(89, 1);
                return M.c(42);
            }
            if (x == 3 && y == FLOOR + 1 && tz == -2) return M.c(71, 4, false, 0);
            return M.c(1);
        }
        // the boiler: a round barrel along the engine
        double dy = y - (FLOOR + 2.5);
        double r2 = dy * dy + tz * tz;
        // The boiler is a cylinder of radius √6.6 ≈ 2.57 around y = FLOOR + 2.5, so it spans about
        // five cells in height and across, from x 5 to 14.
        boolean boiler = x >= 5 && x <= len - 2 && r2 <= 6.6 && y >= FLOOR + 1;
        if (boiler) {
            if (x == len - 2)                                // the boiler's front end
                return y == FLOOR + 2 && tz == 0 ? M.c(81, 0, true, 0)
                        : M.c(42);
            // Every fourth x from 5 is a band of the frame cell around the barrel.
            return (x - 5) % 4 == 0
                    ? M.c(42) : M.c(123, 2);
        }
        // what stands around and on top of the boiler
        if (y == FLOOR + 1 && az == HALF_W && x >= 5 && x <= len - 2)
            return M.c(66);
        if (x == 9 && tz == 0 && y == FLOOR + 5)
            return M.c(42);
        if (x == 12 && tz == 0 && (y == FLOOR + 5 || y == FLOOR + 6))
            return M.c(123, 0);
        if (x == 12 && tz == 0 && y == FLOOR + 7)
            return M.c(66);
        if (x == len - 1 && y == FLOOR + 1 && az <= 1)
            return M.c(66);
        return 0;
    }
}
