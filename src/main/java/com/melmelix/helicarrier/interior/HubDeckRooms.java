/*
 * Resolves one block code for any point of a Hub Deck room. at() hands the point to a per-room
 * function. Most of these first call frame() for the shell, wall faces, wall-edge floor and
 * ceiling rows and doorways, and act only when frame() returns -1. The room function then paints
 * its own floor row, ceiling row and fittings from hardcoded absolute coordinates and heights. The
 * DOORS table is shared by door(), which frame() uses, and by byDoor(), which rooms use to keep
 * fittings out of doorways. A few rooms test special cells before calling frame() so that those
 * cells override the walls.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.helicarrier.HelicarrierLayout;

/**
 * Single-block layouts for the rooms of the Hub Deck. Room shells come from
 * {@link HelicarrierLayout.Room}; this file resolves the walls, floors, ceilings and
 * fittings of each room to a block code.
 */
final class HubDeckRooms {

    private HubDeckRooms() {}

    /**
     * Rooms with no case here resolve to 0 everywhere. Nothing checks that the point lies inside
     * the room: frame() only tests equality with the room's bounds, so points outside are treated
     * as interior unless they are above the ceiling.
     */
    static int at(HelicarrierLayout.Room r, int x, int y, int z) {
        return switch (r) {
            case L1_PASSAGE -> passage1(x, y, z);
            case TRAINING -> training(x, y, z);
            case RANGE -> range(x, y, z);
            case MESS_HALL -> mess(x, y, z);
            case BRIEFING -> briefing(x, y, z);
            case COMMS -> comms(x, y, z);
            case L3_STUB -> stub3(x, y, z);
            case L3_PASSAGE -> passage3(x, y, z);
            case ARMOURY -> armoury(x, y, z);
            case STORES -> stores(x, y, z);
            case INTERROGATION -> interrogation(x, y, z);
            case DETENTION -> detention(x, y, z);
            case L4_PASSAGE -> passage4(x, y, z);
            case QUARTERS -> quarters(x, y, z);
            case WASHROOM -> washroom(x, y, z);
            case LAUNDRY -> laundry(x, y, z);
            default -> 0;
        };
    }

    /**
     * Every doorway on the Hub Deck as {@code {x0, z0, x1, z1, footY, alongX}}.
     * {@code alongX} is 0 when the jambs sit beside the opening in x, 1 when they sit in z.
     */
    static final int[][] DOORS = {
        // ---- foot level 147 ----
        {-1, -7, 0, -7, 147, 0},
        {22, -7, 24, -6, 147, 0},
        {47, -7, 49, -6, 147, 0},
        {77, -7, 79, -6, 147, 0},
        {28, -14, 30, -13, 147, 0},
        {56, -14, 58, -13, 147, 0},
        {88, 11, 90, 12, 147, 0},
        // ---- foot level 125 ----
        {-1, -7, 0, -7, 125, 0},
        {-1, -15, 1, -14, 125, 0},
        {30, -22, 32, -21, 125, 0},
        {70, -22, 72, -21, 125, 0},
        {50, -15, 52, -14, 125, 0},
        {89, -19, 90, -17, 125, 1},
        // ---- foot level 113 ----
        {-1, -7, 0, -7, 113, 0},
        {20, -7, 22, -6, 113, 0},
        {40, -7, 42, -6, 113, 0},
        {28, -12, 30, -11, 113, 0},
    };

    /** {@code 0} inside a doorway, {@code 4} for its lintel and jambs, else -1. */
    static int door(int x, int y, int z) {
        // Entries are scanned in table order and the first one that matches decides the result.
        // For {22, -7, 24, -6, 147, 0}, rows 147..149 inside the x and z spans give 0 and row 150
        // gives the lintel 4.
        for (int[] d : DOORS) {
            // Only rows foot to foot+3 belong to a doorway: three open rows plus one lintel row.
            if (y < d[4] || y > d[4] + 3) continue;
            boolean inX = HubInteriorLayout.in(x, d[0], d[2]);
            boolean inZ = HubInteriorLayout.in(z, d[1], d[3]);
            if (inX && inZ) return y <= d[4] + 2 ? 0 : 4;
            // jambs either side of the opening
            if (d[5] == 0 ? inZ && (x == d[0] - 1 || x == d[2] + 1)
                          : inX && (z == d[1] - 1 || z == d[3] + 1)) {
                // With alongX 0 the jambs are the columns just outside the x span, within the z
                // span; with 1 they are just outside the z span. Because the y test allows foot+3,
                // jambs also cover the lintel row.
                return 4;
            }
        }
        // -1 lets frame() fall through to corner, band and panelling rules.
        return -1;
    }

    /** True for any column within {@code pad} blocks of a doorway at the given foot level. */
    static boolean byDoor(int x, int z, int feet, int pad) {
        // Unlike door(), there is no y test. A door counts only if its foot level equals feet
        // exactly.
        for (int[] d : DOORS) {
            if (d[4] != feet) continue;
            // The door rectangle is grown by pad on every side, inclusive. Example: pad 3 around
            // {22, -7, 24, -6} covers x 19..27 and z -10..-3.
            if (x >= d[0] - pad && x <= d[2] + pad && z >= d[1] - pad && z <= d[3] + pad) return true;
        }
        return false;
    }

    /**
     * The shared room-frame resolver: above the ceiling is solid shell, floor and ceiling
     * rows of the walls are plain, doorways win over wall panelling, and tall rooms get a
     * band and periodic lights along their walls. Returns {@code -1} for the interior.
     */
    static int frame(HelicarrierLayout.Room r, int x, int y, int z, int fy, int cy) {
        // Anything above the ceiling is shell, whatever its x and z.
        if (y > cy) return 1;
        // Only the four boundary planes are walls. Interior floor and ceiling cells also get -1,
        // so the room function must paint those rows itself.
        boolean wx = x == r.x0 || x == r.x1, wz = z == r.z0 || z == r.z1;
        if (!wx && !wz) return -1;
        // Wall cells on the floor or ceiling row are settled before doorways. Doors start one row
        // above the floor, so a doorway never cuts these rows.
        if (y == fy || y == cy) return 4;

        // Doorways are tested before the corner post, so a doorway cell that lands on a corner
        // stays open.
        int d = door(x, y, z);
        if (d >= 0) return d;
        if (wx && wz) return 42;                              // corner post

        // Corners have already returned, so each cell here lies on exactly one face. Faces at a z
        // bound run along x, and faces at an x bound run along z.
        int along = wz ? x : z;                               // run coordinate of this wall face
        // Only rooms whose floor-to-ceiling gap exceeds 9 get the band. For the mess hall
        // (146..158, gap 12) the band is row 152, and lights sit on row 154 wherever the run
        // coordinate mod 6 is 3, e.g. 9, 15, 21.
        if (cy - fy > 9) {
            if (y == fy + 6) return 4;
            if (y == fy + 8 && Math.floorMod(along, 6) == 3)
                return 20;
        }
        // All other wall cells are left to the ship's shared wall pattern, keyed by run position
        // and height within the room.
        return HubInteriorLayout.shipWall(along, y, fy, cy);
    }

    /**
     * The west opening is tested before frame(), so no wall, corner or doorway rule can fill it.
     * Its floor row alternates 8 and 9 by z parity.
     */
    private static int passage1(int x, int y, int z) {
        // opening at the west end of the passage
        if (x == -2 && HubInteriorLayout.in(z, -12, -8)) {
            if (y == 146) return Math.floorMod(z, 2) == 0 ? 8 : 9;
            if (HubInteriorLayout.in(y, 147, 150)) return 0;
        }
        int f = frame(HelicarrierLayout.Room.L1_PASSAGE, x, y, z, 146, 151);
        if (f >= 0) return f;
        // The first four tests put a marker tile on the floor row next to each doorway: z -8 faces
        // the doors at z -7..-6 and z -12 faces those at z -14..-13. They run before the centre
        // strip, so they win where the two overlap.
        if (y == 146) {
            if (z == -8 && (HubInteriorLayout.in(x, 22, 24) || HubInteriorLayout.in(x, 47, 49)))
                return 52;
            if (z == -8 && HubInteriorLayout.in(x, 77, 79))
                return 51;
            if (z == -12 && HubInteriorLayout.in(x, 28, 30))
                return 8;
            if (z == -12 && HubInteriorLayout.in(x, 56, 58))
                return 41;
            if (z == -10)                                  // centre strip
                return Math.floorMod(x, 4) == 0 ? 21 : 7;
            return HubInteriorLayout.shipFloor(x, z);
        }
        if (y == 151) {
            // The centre line gets a light every third x, and the rest of the ceiling gets a rib
            // every sixth x.
            if (z == -10) return Math.floorMod(x, 3) == 0 ? 20 : 3;
            return Math.floorMod(x, 6) == 0 ? 4 : 3;
        }
        if (y == 150 && z == -12) return HubInteriorLayout.c(45, 1, 0);
        // fittings along both long walls, kept clear of doorways
        if (y == 147 && (z == -12 || z == -8) && x > 2 && !byDoor(x, z, 147, 3)) {
            // Bays repeat every 14 x: offsets 6 and 7 get a c(28) facing into the passage, and
            // offset 11 gets a c(46) whose variant cycles with x / 14. Example: x 39 gives 39 mod
            // 14 = 11 and 39 / 14 = 2, so variant 2 on both walls, because no door at foot 147,
            // padded by 3, reaches it.
            int bay = Math.floorMod(x, 14);
            if (bay == 6 || bay == 7) return HubInteriorLayout.c(28, z == -12 ? 0 : 2, 3);
            if (bay == 11) return HubInteriorLayout.c(46, 0, Math.floorMod(x / 14, 3));
        }
        return 0;
    }

    /**
     * z starts of the table groups: each b spans z b..b+3, with benches at b and b+3 and the table
     * at b+1 and b+2.
     */
    static final int[] MESS_BENCHES = {-3, 4, 11};
    /**
     * Inclusive x spans of the table runs, shared by every bench row.
     */
    static final int[][] MESS_TABLES = {{13, 20}, {26, 33}, {38, 45}, {51, 58}};

    /**
     * A tall room (146..158), so frame() adds the wall band and wall lights.
     */
    private static int mess(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.MESS_HALL, x, y, z, 146, 158);
        if (f >= 0) return f;
        if (y == 146) {
            // + binds tighter than &, so this tests the parity of x+z, a checkerboard on the
            // galley side. On the strip, only z 18 gets 21 every third x; z 19 is all 7.
            if (z >= 20) return (x + z & 1) == 0 ? 13 : 11;
            if (z != 18 && z != 19) return HubInteriorLayout.shipFloor(x, z);
            return z == 18 && Math.floorMod(x, 3) == 0 ? 21 : 7;
        }
        if (y == 158) {
            // On the galley side, x not divisible by 6 gives a light where z mod 3 is 1 and 3
            // elsewhere. Every sixth x, and the whole hall side, uses the shared ceiling.
            return z >= 21 && Math.floorMod(x, 6) != 0 ? Math.floorMod(z, 3) == 1 ? 20 : 3
                    : HubInteriorLayout.shipCeiling(x, z);
        }
        // serving counter between the hall and the galley, with a gap to walk through
        boolean gap = HubInteriorLayout.in(x, 35, 36);
        // The counter row z 20 is handled in full here: the rows from 151 up form a wall above it.
        if (z == 20) {
            // Rows 151 and 157 are 4, the rest 2, except row 154 where x mod 8 is 2 (x 34 gives
            // 20). This runs before the gap test, so the walk-through opening only affects rows
            // below 151.
            if (y >= 151) return y != 151 && y != 157 ? y == 154 && Math.floorMod(x, 8) == 2 ? 20 : 2 : 4;
            if (gap) return 0;
            // The top row of the counter is a prop inside x 13..58 and 5 beyond it.
            if (y == 147) return HubInteriorLayout.in(x, 13, 58) ? HubInteriorLayout.prop(0, 7) : 5;
            // The four x values getting 4 are the counter ends and the two edges of the gap.
            if (y == 148) return x != 12 && x != 59 && x != 34 && x != 37 ? 15 : 4;
            // Rows 149 and 150 stay open between the counter top and the upper wall.
            return 0;
        }
        // The row in front of the counter gets seats along it and, on row 152, a fitting every
        // eighth x, on the same x cycle as the counter lights.
        if (z == 19) {
            if (y == 147 && !gap && HubInteriorLayout.in(x, 13, 58)) return HubInteriorLayout.c(47, 0, 1);
            if (y == 152 && Math.floorMod(x, 8) == 2 && !gap) return HubInteriorLayout.c(23, 0, 5);
            return 0;
        }
        // The counter rows are already settled, so the galley only ever sees z of 21 or more.
        if (z >= 21) return galley(x, y, z);
        // rows of tables with benches either side
        for (int b : MESS_BENCHES) {
            for (int[] t : MESS_TABLES) {
                if (!HubInteriorLayout.in(x, t[0], t[1])) continue;
                if (y == 147 && (z == b || z == b + 3)) return HubInteriorLayout.c(47, 0, 0);
                if (y == 147 && (z == b + 1 || z == b + 2)) return 29;
                int mid = (t[0] + t[1]) / 2;
                if (y == 148 && z == b + 1 && x == mid) return HubInteriorLayout.c(46, 0, Math.floorMod(x + b, 3));
                if (z == b + 2 && x == mid) {
                    if (y == 153) return 53;
                    if (HubInteriorLayout.in(y, 154, 157)) return 19;
                }
            }
        }
        // Along the east wall, row 148 cycles with z mod 3: 0 gives 49, 1 gives 50, 2 is left
        // open.
        if (x == 59 && HubInteriorLayout.in(z, -4, 6)) {
            if (y == 147) return 5;
            if (y == 148) return Math.floorMod(z, 3) == 0 ? 49 : Math.floorMod(z, 3) == 1 ? 50 : 0;
        }
        if (x == 12 && y == 151 && (z == 1 || z == 8 || z == 15)) return HubInteriorLayout.c(23, 1, 5);
        if (y == 147 && (x == 12 || x == 58) && (z == -5 || z == 17)) return HubInteriorLayout.c(46, 0, 1);
        return 0;
    }

    /**
     * Back row z 29: k = x mod 8 picks the row-147 prop. Offset 5 gives variant 3 only where x mod
     * 16 is 13, e.g. x 29, while x 21 gets variant 2. Row 149 is a continuous prop, and offset 3
     * continues up through rows 150..157.
     */
    private static int galley(int x, int y, int z) {
        if (z == 29 && HubInteriorLayout.in(x, 13, 58)) {
            int k = Math.floorMod(x, 8);
            if (y == 147) {
                return switch (k) {
                    case 0 -> HubInteriorLayout.prop(0, 4);
                    case 2, 3, 6 -> HubInteriorLayout.prop(0, 0);
                    case 4 -> HubInteriorLayout.prop(0, 1);
                    case 5 -> HubInteriorLayout.prop(0, Math.floorMod(x, 16) == 13 ? 3 : 2);
                    case 7 -> HubInteriorLayout.prop(0, 7);
                    default -> HubInteriorLayout.prop(0, 2);
                };
            }
            if (y == 148 && k == 0) return HubInteriorLayout.prop(0, 5);
            if (y == 149) return HubInteriorLayout.prop(0, 6);
            if (HubInteriorLayout.in(y, 150, 157) && k == 3) return HubInteriorLayout.prop(0, 11);
            return 0;
        }
        // Two islands, x 15..31 and 40..56. On row 147 the first prop argument is 0 on z 24 and 2
        // on z 25.
        boolean island = HubInteriorLayout.in(x, 15, 31) || HubInteriorLayout.in(x, 40, 56);
        if (island && (z == 24 || z == 25) && y == 147) return HubInteriorLayout.prop(z == 24 ? 0 : 2, 9);
        if (island && z == 24) {
            // Over the z 24 side of each island: a c(48) run on row 154, hung from 19 at the four
            // island ends.
            if (y == 154) return HubInteriorLayout.c(48, 1);
            if (HubInteriorLayout.in(y, 155, 157) && (x == 15 || x == 31 || x == 40 || x == 56)) return 19;
        }
        if (x == 12 && HubInteriorLayout.in(z, 22, 28)) {
            if (z == 22 || z == 24)
                return y == 147 ? HubInteriorLayout.prop(1, 4) : y == 148 ? HubInteriorLayout.prop(1, 5) : 0;
            if (z == 26 || z == 27) return y == 147 ? HubInteriorLayout.prop(1, 8) : 0;
            // Only z 23, 25 and 28 reach here. Row 147 is 43 for all three, row 148 is 43 only for
            // z 25 and 28, and higher rows are open.
            return HubInteriorLayout.in(y, 147, 148) && z != 23 ? 43 : y == 147 ? 43 : 0;
        }
        // z 25 is the odd one out: variant 3 on row 147 and nothing on row 149.
        if (x == 59 && HubInteriorLayout.in(z, 22, 28)) {
            if (y == 147) return HubInteriorLayout.prop(3, z == 25 ? 3 : 2);
            if (y == 149 && z != 25) return HubInteriorLayout.prop(3, 10);
        }
        return 0;
    }

    /**
     * A tall room (146..158), so its walls carry the band and lights.
     */
    private static int training(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.TRAINING, x, y, z, 146, 158);
        if (f >= 0) return f;
        if (y == 146) {
            // The floor under the x 29..33, z -24..-20 patch becomes 4, under the 32 layer placed
            // on row 147 below.
            if (HubInteriorLayout.in(x, 29, 33) && HubInteriorLayout.in(z, -24, -20)) return 4;
            return HubInteriorLayout.shipFloor(x, z);
        }
        if (y == 158) {
            // A ceiling light block over the ring, whose footprint is x 15..25, z -27..-17.
            if (HubInteriorLayout.in(x, 17, 23) && HubInteriorLayout.in(z, -25, -19)) return 20;
            return HubInteriorLayout.shipCeiling(x, z);
        }
        // raised ring with corner posts and ropes
        if (HubInteriorLayout.in(x, 15, 25) && HubInteriorLayout.in(z, -27, -17)) {
            boolean ex = x == 15 || x == 25;
            boolean ez = z == -27 || z == -17;
            // Inside the ring its deck row is 7, and the perimeter is 4.
            if (y == 147) return !ex && !ez ? 7 : 4;
            if (y == 148 && !ex && !ez) return 32;
            // A grid of 54 every third x and z, e.g. (16, -26), since floorMod(-26, 3) is 1.
            if (y == 150 && !ex && !ez && Math.floorMod(x, 3) == 1 && Math.floorMod(z, 3) == 1) return 54;
            if (ex && ez) return HubInteriorLayout.in(y, 148, 150) ? 37 : 0;
            // && binds before ||. Interior cells, rows other than 149 and 150, and x 19..21 on z
            // -17 (the rope opening) stay open. The rest is rope, c(48) with 1 on the z edges and
            // 0 on the x edges.
            if (!ex && !ez || y != 149 && y != 150 || z == -17 && HubInteriorLayout.in(x, 19, 21)) return 0;
            return HubInteriorLayout.c(48, ez ? 1 : 0);
        }
        if (z == -16 && HubInteriorLayout.in(x, 19, 21) && y == 147) return HubInteriorLayout.c(28, 0, 0);
        // Columns on the north row at x 30, 34 and 38: 9 for rows 148..150 and 19 up to 157.
        if (z == -27 && (x == 30 || x == 34 || x == 38)) {
            if (HubInteriorLayout.in(y, 148, 150)) return 9;
            if (HubInteriorLayout.in(y, 151, 157)) return 19;
        }
        if (y == 147 && HubInteriorLayout.in(x, 29, 33) && HubInteriorLayout.in(z, -24, -20)) return 32;
        // Every third x from 34 to 46 (34, 37, 40, 43, 46).
        if (x >= 34 && x <= 46 && Math.floorMod(x - 34, 3) == 0) {
            if ((z == -16 || z == -15) && y == 147) return 9;
            if (z == -17 && HubInteriorLayout.in(y, 147, 148)) return y == 147 ? 37 : 5;
        }
        // The same station is built at z -24 and z -20: a c(47) on x 41..42, posts at x 43 one z
        // either side, and a c(48) on row 149 across all three z.
        for (int bz : new int[]{-24, -20}) {
            if (z == bz && HubInteriorLayout.in(x, 41, 42) && y == 147) return HubInteriorLayout.c(47, 0, 0);
            if (x == 43 && HubInteriorLayout.in(z, bz - 1, bz + 1)) {
                if (z != bz && HubInteriorLayout.in(y, 147, 148)) return 37;
                if (y == 149) return HubInteriorLayout.c(48, 0);
            }
        }
        if (x == 47 && HubInteriorLayout.in(z, -28, -22)) {
            if (y == 147) return 4;
            if (y == 148 && Math.floorMod(z, 2) == 0) return HubInteriorLayout.c(61, 3);
        }
        if (x == 12 && HubInteriorLayout.in(z, -28, -18) && HubInteriorLayout.in(y, 147, 148))
            return HubInteriorLayout.c(44, 1, 2);
        if (x == 12 && z == -15) return y == 147 ? 5 : y == 148 ? 50 : 0;
        return 0;
    }

    /**
     * Lane z values, paired by index with TARGET_X: lane -28 has its target at x 91, lane -20 at x
     * 75.
     */
    static final int[] LANES = {-28, -24, -20, -16};
    static final int[] TARGET_X = {91, 83, 75, 87};

    private static int range(int x, int y, int z) {
        // Floor 146 and ceiling 152 give a gap of 6, so no wall band is added.
        int f = frame(HelicarrierLayout.Room.RANGE, x, y, z, 146, 152);
        if (f >= 0) return f;
        // The divider rows lie midway between the lanes.
        boolean divider = z == -26 || z == -22 || z == -18;
        if (y == 146) {
            // Markers on the divider lines every eighth x from 64: 64, 72, 80, 88.
            if (x >= 64 && divider && Math.floorMod(x, 8) == 0) return 21;
            if (x == 59) return 4;
            return HubInteriorLayout.shipFloor(x, z);
        }
        if (y == 152) {
            for (int lane : LANES) {
                // Each lane gets a ceiling light line from x 60 on, every third x.
                if (z == lane && x >= 60) return Math.floorMod(x, 3) == 0 ? 20 : 3;
            }
            return HubInteriorLayout.shipCeiling(x, z);
        }
        // firing-line partition with an opening
        if (x == 59) {
            // Rows 147..149 at z -21..-20 are open, and the row above them is 4.
            if (HubInteriorLayout.in(z, -21, -20)) return HubInteriorLayout.in(y, 147, 149) ? 0 : 4;
            // Example: z -25 at row 149 gives 15. z -22 and -19 frame the opening, and rows 147
            // and 151 run along the partition as 4.
            if (z != -22 && z != -19 && y != 147 && y != 151) return 15;
            return 4;
        }
        // Separators on the divider rows just past the partition: 2 on rows 147..148, capped with
        // 4 on row 149.
        if (HubInteriorLayout.in(x, 61, 63) && divider && HubInteriorLayout.in(y, 147, 149)) return y == 149 ? 4 : 2;
        if (x == 63 && !divider && y == 147) return 29;
        // Every interior row at x 93 is 40.
        if (x == 93) return 40;
        // one target per lane
        for (int i = 0; i < LANES.length; i++) {
            // Each target is 59 on rows 148..149 with 19 on rows 150..151. Example: index 2 puts
            // it at z -20, x 75.
            if (z == LANES[i] && x == TARGET_X[i]) {
                if (y == 148 || y == 149) return 59;
                if (y == 150 || y == 151) return 19;
            }
        }
        // The top row depends on parity: x 52 fills rows 147..148, while x 53 fills only 147.
        if (z == -29 && HubInteriorLayout.in(x, 52, 55)
                && HubInteriorLayout.in(y, 147, Math.floorMod(x, 2) == 0 ? 148 : 147)) return 43;
        if (z == -15 && x == 52 && y == 147) return HubInteriorLayout.c(46, 0, 2);
        return 0;
    }

    /**
     * x positions of the seat rows, every four blocks.
     */
    static final int[] BRIEF_ROWS = {68, 72, 76, 80, 84};

    private static int briefing(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.BRIEFING, x, y, z, 146, 153);
        if (f >= 0) return f;
        // The aisle strip at z 1..2 gets 21 every third x and 7 otherwise.
        if (y == 146)
            return HubInteriorLayout.in(z, 1, 2) ? Math.floorMod(x, 3) == 0 ? 21 : 7 : HubInteriorLayout.shipFloor(x, z);
        if (y == 153) return HubInteriorLayout.shipCeiling(x, z);
        if (x == 93 && z == 2 && y == 150) return HubInteriorLayout.c(23, 3, 6);
        // raised platform at the east end
        if (HubInteriorLayout.in(x, 89, 92) && HubInteriorLayout.in(z, -4, 9) && y == 147) return x == 89 ? 4 : 7;
        if (x == 88 && HubInteriorLayout.in(z, 1, 2) && y == 147) return HubInteriorLayout.c(28, 1, 0);
        if (x == 90 && z == 6 && y == 148) return HubInteriorLayout.c(62, 3);
        // seating rows either side of the centre aisle
        for (int b : BRIEF_ROWS) {
            if (y == 147 && HubInteriorLayout.in(z, -4, 9) && !HubInteriorLayout.in(z, 1, 2)) {
                if (x == b) return HubInteriorLayout.c(29, 0, 1);
                if (x == b - 1) return HubInteriorLayout.c(44, 3, 2);
            }
        }
        // A low unit at x 65: 4 on row 147, with c(22) only at its two ends on row 148.
        if (x == 65 && HubInteriorLayout.in(z, 0, 3)) {
            if (y == 147) return 4;
            if (y == 148 && (z == 0 || z == 3)) return HubInteriorLayout.c(22, 1, 1);
        }
        return 0;
    }

    private static int comms(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.COMMS, x, y, z, 146, 153);
        if (f >= 0) return f;
        // Floor strips along z 20 and 25, with 21 every third x.
        if (y == 146)
            return z != 20 && z != 25 ? HubInteriorLayout.shipFloor(x, z) : Math.floorMod(x, 3) == 0 ? 21 : 7;
        if (y == 153) return HubInteriorLayout.shipCeiling(x, z);
        if (z == 29 && x == 77 && y == 150) return HubInteriorLayout.c(23, 0, 7);
        // desk rows with seats on their north side
        for (int dz : new int[]{18, 23, 27}) {
            if (!HubInteriorLayout.in(x, 68, 87)) continue;
            if (z == dz) {
                if (y == 147) return Math.floorMod(x, 5) == 0 ? 21 : 4;
                if (y == 148 && Math.floorMod(x, 2) == 1) return HubInteriorLayout.c(22, 0, Math.floorMod(x + dz, 3));
            }
            if (z == dz - 1 && y == 147 && Math.floorMod(x, 4) == 1) return HubInteriorLayout.c(28, 0, 1);
        }
        // Even z from 14 to 28 along x 92: rows 147..150 are 5, except row 148, which is 21.
        if (x == 92 && HubInteriorLayout.in(z, 14, 28) && Math.floorMod(z, 2) == 0 && HubInteriorLayout.in(y, 147, 150))
            return y == 148 ? 21 : 5;
        if (x == 64 && HubInteriorLayout.in(z, 14, 17)) {
            if (y == 147) return 4;
            if (y == 148 && z != 15) return HubInteriorLayout.c(22, 1, 2);
        }
        return 0;
    }

    private static int stub3(int x, int y, int z) {
        // The floor row is 7 on the x 0 line and 6 elsewhere. The ceiling has a light on that line
        // at even z.
        int f = frame(HelicarrierLayout.Room.L3_STUB, x, y, z, 124, 130);
        if (f >= 0) return f;
        if (y == 124) return x == 0 ? 7 : 6;
        if (y == 130) return x == 0 && Math.floorMod(z, 2) == 0 ? 20 : 3;
        return 0;
    }

    private static int passage3(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.L3_PASSAGE, x, y, z, 124, 130);
        if (f >= 0) return f;
        if (y == 124) {
            // + binds before &, so the east end x ≥ 84, z -19..-17 is a parity checkerboard,
            // tested before the centre strip.
            if (x >= 84 && HubInteriorLayout.in(z, -19, -17)) return (x + z & 1) == 0 ? 8 : 9;
            if (z == -18) return Math.floorMod(x, 4) == 0 ? 21 : 7;
            return HubInteriorLayout.shipFloor(x, z);
        }
        if (y == 130) {
            if (z == -18) return Math.floorMod(x, 3) == 0 ? 20 : 3;
            return Math.floorMod(x, 6) == 0 ? 4 : 3;
        }
        if (y == 129 && z == -16 && x > 2) return HubInteriorLayout.c(45, 1, 0);
        // Every twelfth x at offset 6 (6, 18, ..., 78) on both long walls, from x 3 to 85.
        if (y == 128 && x > 2 && x < 86 && (z == -20 || z == -16) && Math.floorMod(x, 12) == 6) return 52;
        return 0;
    }

    private static int armoury(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.ARMOURY, x, y, z, 124, 131);
        if (f >= 0) return f;
        if (y == 124) return HubInteriorLayout.shipFloor(x, z);
        if (y == 131) return HubInteriorLayout.shipCeiling(x, z);
        // racks along the north wall
        if (z == -29 && HubInteriorLayout.in(x, 15, 43)) {
            return switch (y) {
                case 125 -> 4;
                case 126 -> HubInteriorLayout.c(45, 0, 1);
                case 127 -> HubInteriorLayout.c(44, 2, 1);
                case 128 -> Math.floorMod(x, 3) == 0 ? 43 : 0;
                default -> 0;
            };
        }
        // Everything in the x 45..51, z -29..-24 block returns here. Its z -24 front and x 45 side
        // are 18 for rows 125..128, and its inside gets a checkerboard of 43 on row 125 only.
        if (HubInteriorLayout.in(x, 45, 51) && HubInteriorLayout.in(z, -29, -24)) {
            if ((z == -24 || x == 45) && HubInteriorLayout.in(y, 125, 128)) return 18;
            if (z != -24 && x != 45 && y == 125 && Math.floorMod(x + z, 2) == 0) return 43;
            return 0;
        }
        if (z == -26 && HubInteriorLayout.in(x, 18, 40)) {
            if (y == 125) return 5;
            // x mod 6 = 2 gives x 20, 26, 32, 38.
            if (y == 126 && Math.floorMod(x, 6) == 2) return HubInteriorLayout.c(61, 1);
        }
        // && binds before ||, so row 125 is filled and row 126 only at even x.
        if (z == -23 && (HubInteriorLayout.in(x, 15, 25) || HubInteriorLayout.in(x, 37, 43))
                && (y == 125 || y == 126 && Math.floorMod(x, 2) == 0)) return 43;
        if (z == -24 && HubInteriorLayout.in(x, 33, 35)) {
            if (y == 125) return 4;
            if (y == 126 && x == 34) return HubInteriorLayout.c(22, 0, 0);
        }
        return 0;
    }

    private static int stores(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.STORES, x, y, z, 124, 131);
        if (f >= 0) return f;
        if (y == 124) return HubInteriorLayout.shipFloor(x, z);
        // Even x gets a light except on rows z -24 and -28, which use the shared ceiling.
        if (y == 131)
            return z != -24 && z != -28 && Math.floorMod(x, 2) == 0 ? 20 : HubInteriorLayout.shipCeiling(x, z);
        // shelving rows: the north wall and a double row down the middle
        boolean row = z == -29
                || (z == -26 || z == -25) && HubInteriorLayout.in(x, 58, 86) && !HubInteriorLayout.in(x, 69, 73);
        // Uprights every fifth x, a top layer on row 128, and row 127 gaps where (7x + z) mod 3 is
        // 0. Example: x 62, z -26 gives 408, a gap; x 61 gives 401, filled.
        if (row && HubInteriorLayout.in(y, 125, 128)) {
            if (Math.floorMod(x, 5) == 0) return 37;
            if (y == 128) return 29;
            return y == 127 && Math.floorMod(x * 7 + z, 3) == 0 ? 0 : 43;
        }
        return 0;
    }

    private static int interrogation(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.INTERROGATION, x, y, z, 124, 130);
        if (f >= 0) return f;
        if (y == 124) {
            // Corridor side z ≤ -11 has a strip on z -12. The cell side is all 6.
            if (z <= -11)
                return z == -12 ? Math.floorMod(x, 4) == 0 ? 21 : 7 : HubInteriorLayout.shipFloor(x, z);
            return 6;
        }
        if (y == 130) return HubInteriorLayout.shipCeiling(x, z);
        // cells repeat every 13 blocks from x = 48; u is the offset inside a cell
        int k = Math.floorDiv(x - 48, 13);
        int b = 48 + 13 * k;
        // floorDiv keeps u in 0..12 even left of 48. Example: x 70 gives k 1, b 61, u 9.
        int u = x - b;
        if (z <= -11) {
            // On row 125, only where x mod 9 < 2 and at least two blocks from any foot-125
            // doorway.
            if (z == -13 && y == 125 && !byDoor(x, z, 125, 2) && Math.floorMod(x, 9) < 2)
                return HubInteriorLayout.c(28, 0, 3);
            if (z == -12 && HubInteriorLayout.in(x, 82, 84))
                return y == 125 ? 4 : y == 126 && x == 83 ? HubInteriorLayout.c(22, 2, 1) : 0;
            return 0;
        }
        // cell front wall facing the corridor
        if (z == -10) {
            // Each cell front has two openings, u 1..2 and 7..8, on rows 125..127. Jambs at u 0,
            // 3, 6 and 9 and the lintel row 128 are 4. On row 129 the first opening gets 51 and
            // the second 52.
            if (u == 12) return 42;
            if ((u == 1 || u == 2 || u == 7 || u == 8) && HubInteriorLayout.in(y, 125, 127)) return 0;
            if ((u == 0 || u == 3 || u == 6 || u == 9) && HubInteriorLayout.in(y, 125, 128)
                    || y == 128 && (u == 1 || u == 2 || u == 7 || u == 8)) return 4;
            if (y == 129 && (u == 2 || u == 8)) return u == 2 ? 51 : 52;
            return HubInteriorLayout.shipWall(x, y, 124, 130);
        }
        // Side walls between cells run along z, so z is their run coordinate.
        if (u == 12) return HubInteriorLayout.shipWall(z, y, 124, 130);
        // partition between observation side and interview side
        if (u == 4) {
            // A 60 window on rows 126..128 over z -8..1; the rest is 2, with rows 125 and 129 as
            // 4.
            if (HubInteriorLayout.in(z, -8, 1) && HubInteriorLayout.in(y, 126, 128)) return 60;
            return y != 125 && y != 129 ? 2 : 4;
        }
        // u 0..3 is one side of the partition, and everything there returns here.
        if (u < 4) {
            if (u == 3 && HubInteriorLayout.in(z, -7, 0)) {
                if (y == 125) return 4;
                if (y == 126 && (z == -6 || z == -2)) return HubInteriorLayout.c(22, 3, 1);
            }
            if (u == 2 && (z == -6 || z == -2) && y == 125) return HubInteriorLayout.c(28, 3, 1);
            if (u == 0 && z == 2 && y == 125) return 43;
            return 0;
        }
        // The u 8 column puts 5 on row 125 at z -4..-3, chairs at z -5 and -2, and 63 on row 129
        // at z -3.
        if (u == 8) {
            if (HubInteriorLayout.in(z, -4, -3) && y == 125) return 5;
            if (z == -5 && y == 125) return HubInteriorLayout.c(28, 0, 1);
            if (z == -2 && y == 125) return HubInteriorLayout.c(29, 0, 1);
            if (z == -3 && y == 129) return 63;
        }
        if (u == 7 && z == -5 && y == 125) return HubInteriorLayout.c(28, 0, 1);
        if (u == 11 && z == 2 && HubInteriorLayout.in(y, 125, 126)) return y == 125 ? 4 : HubInteriorLayout.c(22, 0, 2);
        return 0;
    }

    static final int[] CELL_X = {95, 100, 105, 110};

    private static int detention(int x, int y, int z) {
        // Gap 13, so the walls get the band on row 130 and lights on row 132.
        int f = frame(HelicarrierLayout.Room.DETENTION, x, y, z, 124, 137);
        if (f >= 0) return f;
        // the block is mirrored about z = 0
        int az = Math.abs(z);
        // Results depend only on |z|, except for the stair facing, which takes its sign from s.
        int s = z < 0 ? -1 : 1;
        if (y == 124) {
            if (HubInteriorLayout.in(x, 101, 107) && az <= 3) return 7;
            // The az 8 lines get 21 every third x up to x 115, and 40 between.
            if (az == 8 && x <= 115) return Math.floorMod(x, 3) == 0 ? 21 : 40;
            return HubInteriorLayout.shipFloor(x, z);
        }
        // Over the hall, a light where x mod 4 is 1 and az is 1, 4 or 7; otherwise 3. Over the
        // cell rows it is 4.
        if (y == 137) return az <= 8 ? Math.floorMod(x, 4) == 1 && az % 3 == 1 ? 20 : 3 : 4;
        // two tiers of cells on each side
        if (az >= 12) {
            // x ≤ 93 is open below row 130 and solid from there up; x ≥ 114 is solid.
            if (x <= 93) return y >= 130 ? 42 : 0;
            if (x >= 114) return 42;
            boolean wall = x == 94 || x == 99 || x == 104 || x == 109;
            // Cells lie between walls at x 94, 99, 104 and 109, so each has interior x like
            // 95..98. Row 130 divides the tiers, row 135 is the upper ceiling, and row 136 is
            // solid.
            if (y != 130 && y != 135) {
                if (y == 136) return 42;
                if (wall) return az == 12 ? 4 : 2;
                if (az == 12) return 18;
                int feet = y < 130 ? 125 : 131;
                // x here is 95..113 and never a wall x, so the offset is 0..3. Example: x 103
                // gives u 3 and 50 on the back row az 19.
                int u = (x - 95) % 5;
                if (y == feet && az == 19 && u <= 2) return HubInteriorLayout.c(47, 0, 0);
                if (y == feet && az == 19 && u == 3) return 50;
                return 0;
            }
            // Rows 130 and 135 are 4, with a light at az 16 and u 1, i.e. x 96, 101, 106, 111.
            if (az >= 13 && !wall && (x - 95) % 5 == 1 && az == 16) return 20;
            return 4;
        }
        // upper-tier walkway in front of the cells
        if (az >= 9) {
            // The walkway floor is row 130, with a light every fourth x. Row 131 on az 9 is a
            // railing up to x 115.
            if (y == 130) return Math.floorMod(x, 4) == 0 ? 20 : 5;
            if (y == 131 && az == 9 && x <= 115) return 18;
            return 0;
        }
        // stairs up to the walkways at the east end
        if (x >= 116) {
            if (az == 8) return y == 130 ? 5 : y < 130 ? 42 : 0;
            if (az >= 3) {
                // The steps climb one row per az: az 3 gives step 125 and az 7 gives 129, reaching
                // the az 8 landing at row 130. Below a step is solid and above it open.
                int step = 125 + (az - 3);
                if (y == step) return HubInteriorLayout.c(28, s > 0 ? 2 : 0, 0);
                return y < step ? 42 : 0;
            }
        }
        // central guard post
        if (HubInteriorLayout.in(x, 101, 107) && az <= 3) {
            boolean ring = x == 101 || x == 107 || az == 3;
            // The ring is x 101, x 107 or az 3, leaving (104, 3) open as the entry. This applies
            // only to positive z, so the z -3 side stays closed.
            if (ring && (x != 104 || z != 3)) {
                if (y == 125) return (x + z) % 3 == 0 ? 21 : 4;
                if (y == 126 && (x + z) % 2 == 0) {
                    // Each railing c(22) faces a side: z -3 gives 2, z 3 gives 0, the x 101 side
                    // gives 1 and the x 107 side gives 3.
                    int face = z == -3 ? 2 : z == 3 ? 0 : x == 101 ? 1 : 3;
                    return HubInteriorLayout.c(22, face, Math.floorMod(x - z, 3));
                }
                return 0;
            }
            // A central column at (104, 0) up to row 136.
            if (x == 104 && z == 0) return y <= 136 ? 5 : 0;
            // Four c(23) on row 129 sit on the cells next to the column, with a facing chosen by
            // side.
            if (y == 129 && (x == 104 && az == 1 || z == 0 && Math.abs(x - 104) == 1)) {
                int face = z == -1 ? 0 : z == 1 ? 2 : x == 103 ? 3 : 1;
                return HubInteriorLayout.c(23, face, 5);
            }
            return 0;
        }
        return 0;
    }

    private static int passage4(int x, int y, int z) {
        // open ends of the passage
        if ((x == -2 || x == 46) && HubInteriorLayout.in(z, -10, -8) && HubInteriorLayout.in(y, 113, 115)) return 0;
        int f = frame(HelicarrierLayout.Room.L4_PASSAGE, x, y, z, 112, 116);
        if (f >= 0) return f;
        // The z -9 floor line alternates 20 and 7 by x parity; the rest is 6.
        if (y == 112) return z == -9 ? Math.floorMod(x, 2) == 0 ? 20 : 7 : 6;
        if (y == 116) return z == -9 && Math.floorMod(x, 4) == 0 ? 20 : 3;
        return 0;
    }

    /**
     * Each r uses z r as the head row and r+1 as the foot row.
     */
    static final int[] BUNK_ROWS = {-2, 2, 9, 13, 18};

    private static int quarters(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.QUARTERS, x, y, z, 112, 119);
        if (f >= 0) return f;
        // The floor under z 4..8 is 7.
        if (y == 112) return HubInteriorLayout.in(z, 4, 8) ? 7 : HubInteriorLayout.shipFloor(x, z);
        if (y == 119) return HubInteriorLayout.shipCeiling(x, z);
        if (z == -5 && !HubInteriorLayout.in(x, 19, 23) && HubInteriorLayout.in(y, 113, 114))
            return HubInteriorLayout.c(44, 2, 2);
        // two-high bunks in rows, split by an aisle at x 20..22
        for (int r : BUNK_ROWS) {
            // Precedence makes this skip cells outside z r..r+1, and the aisle columns.
            if (z != r && z != r + 1 || HubInteriorLayout.in(x, 20, 22)) continue;
            boolean head = z == r;
            // k 2 columns, e.g. x 14 and 17, and x 35 are posts. Example: x 15 gives k 0 and a
            // bunk stack: 30 on row 113, 31 or 32 on rows 114 and 116, 29 on row 115.
            int k = Math.floorMod(x - 12, 3);
            if (k != 2 && x != 35) {
                return switch (y) {
                    case 113 -> 30;
                    case 114, 116 -> head ? 31 : 32;
                    case 115 -> 29;
                    default -> 0;
                };
            }
            // At a post column the head row gets 43 on row 113, and the foot row is 37 for rows
            // 113..116.
            if (head) return y == 113 ? 43 : 0;
            return HubInteriorLayout.in(y, 113, 116) ? 37 : 0;
        }
        if (HubInteriorLayout.in(x, 24, 25) && HubInteriorLayout.in(z, 5, 6)) return y == 113 ? 5 : 0;
        if (y == 113 && (x == 23 || x == 26) && HubInteriorLayout.in(z, 5, 6))
            return HubInteriorLayout.c(28, x == 23 ? 3 : 1, 1);
        if (x == 12 && z == 5 && y == 115) return HubInteriorLayout.c(23, 1, 5);
        return 0;
    }

    private static int washroom(int x, int y, int z) {
        // Tested before frame(), so these x 46 cells override the wall.
        if (x == 46 && HubInteriorLayout.in(z, -2, 6) && HubInteriorLayout.in(y, 115, 116)) return 55;
        int f = frame(HelicarrierLayout.Room.WASHROOM, x, y, z, 112, 119);
        if (f >= 0) return f;
        if (y == 112) return (x + z & 1) == 0 ? 13 : 11;
        // Lights where z mod 3 is 1, except on the x 38 and x 46 lines.
        if (y == 119) return Math.floorMod(z, 3) == 1 && x != 38 && x != 46 ? 20 : 11;
        // Along x 45 on row 113, even z gives 50 and odd z gives 11.
        if (x == 45 && HubInteriorLayout.in(z, -2, 6) && y == 113) return Math.floorMod(z, 2) == 0 ? 50 : 11;
        if (x == 39 && HubInteriorLayout.in(z, 2, 8) && y == 113) return HubInteriorLayout.c(47, 0, 0);
        // stall partitions
        if ((x == 41 || x == 44) && HubInteriorLayout.in(z, 13, 19)) {
            // The z 13 front is 12 on rows 113..116. Further back the partition is 17 on rows
            // 113..115, topped with 12 on row 116.
            if (z == 13) return HubInteriorLayout.in(y, 113, 116) ? 12 : 0;
            if (HubInteriorLayout.in(y, 113, 115)) return 17;
            return y == 116 ? 12 : 0;
        }
        if (z == 19 && (x == 40 || x == 43 || x == 45) && y == 116) return HubInteriorLayout.c(45, 0, 0);
        // Only z 16 passes, so the z range test adds nothing.
        if (HubInteriorLayout.in(z, 14, 19) && y == 113 && (x == 39 || x == 42) && z == 16)
            return HubInteriorLayout.c(44, 0, 0);
        return 0;
    }

    private static int laundry(int x, int y, int z) {
        int f = frame(HelicarrierLayout.Room.LAUNDRY, x, y, z, 112, 119);
        if (f >= 0) return f;
        if (y == 112) return HubInteriorLayout.shipFloor(x, z);
        if (y == 119) return HubInteriorLayout.shipCeiling(x, z);

        // machine row along the north wall, a divider every third block
        if (z == -19 && HubInteriorLayout.in(x, 13, 44)) {
            // Every third x from 15 (15, 18, ...) is a two-high divider, and the x between hold a
            // c(58) under a c(56).
            if (Math.floorMod(x - 13, 3) == 2)
                return HubInteriorLayout.in(y, 113, 114) ? 5 : 0;
            if (y == 113) return HubInteriorLayout.c(58, 2);
            if (y == 114) return HubInteriorLayout.c(56, 2);
            return 0;
        }
        if (z == -16 && (HubInteriorLayout.in(x, 15, 25) || HubInteriorLayout.in(x, 33, 43))
                && y == 113) return 5;
        if (y == 113 && z == -14 && (x == 17 || x == 37 || x == 41))
            return 43;
        if ((x == 12 || x == 45) && HubInteriorLayout.in(z, -18, -14) && HubInteriorLayout.in(y, 113, 115))
            return y == 115 && z % 2 == 0 ? 0 : 43;
        return 0;
    }

}
