package com.melmelix.knowhere;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Block layout of the Game Hall, computed from coordinates alone. The hall
 * spans x[-42,-22] z[26,46] between its floor (y=115) and ceiling (y=122).
 * A stair in x[-27,-26] climbs south out of the hall to the kiosk over
 * x[-28,-25] z[45,57], whose floor is at y=124 and whose top is y=132.
 * at() returns a block id (0 = nothing to place); special() tells stair
 * steps and cabinet halves apart.
 */
public final class KnowhereArcade {

    private KnowhereArcade() {}

    // Hall, kiosk and overall bounds.
    public static final int X0 = -42, X1 = -22, Z0 = 26, Z1 = 46;
    /**
     * The hall's walls run from FLOOR to CEIL inclusive; hall() treats both as slab rows, so
     * raising CEIL also moves the lamp and trim pattern.
     */
    public static final int FLOOR = 115;   // hall floor
    public static final int CEIL = 122;    // hall ceiling
    public static final int KX0 = -28, KX1 = -25, KZ0 = 45, KZ1 = 57, KTOP = 132;
    public static final int SX0 = -27, SX1 = -26;   // stair opening
    /**
     * A step's y is 124 - (SZ_TOP - z): z=47 gives 116 and z=54 gives 123, so the steps stop one
     * block below the kiosk floor at z=55.
     */
    public static final int SZ_TOP = 55;            // stair steps are laid out relative to this z
    /**
     * Union of hall and kiosk; contains() checks the same span through X0..X1, Z0..KZ1 and
     * FLOOR..KTOP.
     */
    public static final int BX0 = -42, BX1 = -22, BY0 = 115, BY1 = 132, BZ0 = 26, BZ1 = 57;

    // Kinds returned by special(); 0 means none.
    public static final int STAIRS = 1;
    public static final int CABINET = 2;

    // Cabinet facings, packed into special().
    public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;

    // Cabinet positions and the game each one runs.
    public record Spot(int x, int z, int facing, String type) {}

    /**
     * Each (x, z) must be unique, because BY_COLUMN keeps only the last spot for a column.
     */
    public static final List<Spot> SPOTS = List.of(
            // West wall row.
            new Spot(-41, 29, EAST, "blockfall"),
            new Spot(-41, 31, EAST, "muncher_maze"),
            new Spot(-41, 33, EAST, "golem_rampage"),
            new Spot(-41, 35, EAST, "paddle_ball"),
            new Spot(-41, 37, EAST, "void_raiders"),
            new Spot(-41, 39, EAST, "bastion_breaker"),
            new Spot(-41, 41, EAST, "doom_quest"),
            new Spot(-41, 43, EAST, "mob_brawlers"),

            // Centre island, back to back.
            new Spot(-33, 32, WEST, "void_raiders"),
            new Spot(-33, 34, WEST, "blockfall"),
            new Spot(-33, 36, WEST, "muncher_maze"),
            new Spot(-32, 32, EAST, "golem_rampage"),
            new Spot(-32, 34, EAST, "paddle_ball"),
            new Spot(-32, 36, EAST, "emerald_trail"),

            // East wall row.
            new Spot(-23, 29, WEST, "nebula_racer"),
            new Spot(-23, 31, WEST, "astro_duel"),
            new Spot(-23, 33, WEST, "angry_chickens"),
            new Spot(-23, 35, WEST, "nebula_racer"),
            new Spot(-23, 37, WEST, "astro_duel"),
            new Spot(-23, 39, WEST, "nebula_racer"),

            // North wall row.
            new Spot(-38, 27, SOUTH, "astro_duel"),
            new Spot(-35, 27, SOUTH, "nebula_racer"),
            new Spot(-29, 27, SOUTH, "nebula_racer"),
            new Spot(-26, 27, SOUTH, "astro_duel")
    );
    /**
     * Distinct game types in first-seen order; special() packs the index into bits 8 and up, so
     * reordering SPOTS renumbers saved cabinet types.
     */
    public static final List<String> TYPES;
    private static final Map<Long, Spot> BY_COLUMN = new HashMap<>();

    static {
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (Spot spot : SPOTS) {
            types.add(spot.type());
            BY_COLUMN.put(key(spot.x(), spot.z()), spot);
        }
        TYPES = List.copyOf(types);
    }

    /**
     * Shifting x into the high word and masking z to 32 bits keeps negative z from sign-extending
     * over x.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public static boolean contains(int x, int y, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= KZ1 && y >= FLOOR && y <= KTOP;
    }

    /** Stable pseudo-random value in [0,1) for a column. */
    private static double hash(int x, int z, int salt) {
        // The multiplications wrap in long arithmetic; only the low 24 bits after mixing are used,
        // so h/2^24 lies in [0,1).
        long h = x * 2654435761L + z * 2246822507L + salt * 3266489909L;
        h ^= h >>> 15;
        h *= 739982445L;
        h ^= h >>> 12;
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    public static byte at(int x, int y, int z) {
        if (!contains(x, y, z)) return 0;
        // Stair shaft below the kiosk: one step up per block south.
        if (z > Z1 && z < SZ_TOP && x >= KX0 && x <= KX1 && y < 124) {
            int stepY = 124 - (SZ_TOP - z);
            if (x >= SX0 && x <= SX1) {
                // The step itself is 102; air (1) fills above it for headroom, and nothing is
                // placed below it.
                return y == stepY ? (byte) 102 : y > stepY ? (byte) 1 : (byte) 0;
            }
            // The side walls of the shaft only cover the step row and one row below; deeper blocks
            // are left unplaced.
            if (y >= stepY - 1) {
                return y == 120 && Math.floorMod(z, 3) == 0 ? (byte) 14 : (byte) 30;
            }
            return 0;
        }
        // Kiosk blocks only from its floor (y=124) up; lower blocks in the kiosk footprint fall to
        // the hall or return 0.
        if (z >= KZ0 && z <= KZ1 && x >= KX0 && x <= KX1 && y >= 124) return kiosk(x, y, z);
        if (x >= X0 && x <= X1 && z >= Z0 && z <= Z1 && y <= CEIL) return hall(x, y, z);
        return 0;
    }

    private static byte hall(int x, int y, int z) {
        boolean wx = x == X0 || x == X1;
        boolean wz = z == Z0 || z == Z1;
        int k = y - FLOOR;
        // Opening in the south wall where the stair starts.
        if (z == Z1 && x >= SX0 && x <= SX1) {
            // Floor of the doorway matches the plain hall floor; four air rows above it give a
            // 4-high opening.
            if (k == 0) return 20;
            return k <= 4 ? (byte) 1 : (byte) 30;
        }
        if (!wx && !wz) {
            if (y == FLOOR) {
                double h = hash(x, z, 7);
                // Odds follow from the thresholds: 5% for 21, 5% for 22, 3% for 23, 2% for 24, and
                // 85% plain floor.
                return h < 0.05 ? (byte) 21
                        : h < 0.1 ? (byte) 22 : h < 0.13 ? (byte) 23 : h < 0.15 ? (byte) 24 : (byte) 20;
            }
            if (y == CEIL) {
                // A lamp every 4 blocks, offset 2 from the corner (x=-40, -36, ...); 88 lies on
                // the diagonals where x+z is a multiple of 8.
                return Math.floorMod(x - X0, 4) == 2 && Math.floorMod(z - Z0, 4) == 2 ? (byte) 14
                        : Math.floorMod(x + z, 8) == 0 ? (byte) 88 : (byte) 20;
            }
            Spot spot = BY_COLUMN.get(key(x, z));
            // Cabinets take k=0..2 over the floor; special() marks only k=1 and k=2 as the cabinet
            // halves.
            if (spot != null && k <= 2) return 102;
            return 1;
        }
        if (y != FLOOR && y != CEIL) {
            // Pillars every 4 blocks are measured along the wall, z on the west and east walls and
            // x on the north and south walls.
            int along = wx ? z : x;
            if (Math.floorMod(along, 4) == 0) return k == 4 ? (byte) 51 : (byte) 30;
            return k == 2 ? (byte) 22 : k == 5 ? (byte) 21 : (byte) 29;
        }
        return 30;
    }

    private static byte kiosk(int x, int y, int z) {
        boolean wx = x == KX0 || x == KX1;
        boolean wz = z == KZ0 || z == KZ1;
        boolean wall = wx || wz;
        int k = y - 124;
        if (k == 0) {
            if (wall) return 30;
            // Leaves the kiosk floor open above the stair columns z 47..54 so the shaft comes out
            // inside.
            if (z > Z1 && z < SZ_TOP) return 1; // stairwell opening
            return 19;
        }
        if (k <= 4) {
            if (!wall) return 1;
            // Door two blocks wide and three high at z 55..56; k=4 over it stays wall.
            if (x == KX1 && (z == 55 || z == 56) && k <= 3) return 1; // opening in the east wall
            if (wx && wz) return k == 4 ? (byte) 51 : (byte) 21;
            if (wx && (k == 2 || k == 3) && Math.floorMod(z, 3) == 0) return 25;
            return k == 4 ? (byte) 22 : (byte) 30;
        }
        if (k == 5) return wall ? (byte) 21 : (byte) 20;
        // Panel along the east edge above the roof.
        if (x == KX1 && z >= 46 && z <= 56) {
            // Frame on the top and bottom rows and end columns; the inner rows alternate by z
            // parity.
            boolean edge = k == 6 || k == 8 || z == 46 || z == 56;
            return edge ? (byte) 22 : Math.floorMod(z, 2) == 0 ? (byte) 11 : (byte) 51;
        }
        if (x == KX0 && z == KZ0 && k <= 7) return 54;
        return 0;
    }

    public static int special(int x, int y, int z) {
        // The same step formula as at(), so a block is STAIRS exactly where at() places step 102
        // in the opening.
        if (z > Z1 && z < SZ_TOP && x >= SX0 && x <= SX1 && y == 124 - (SZ_TOP - z)) return STAIRS;
        Spot spot = BY_COLUMN.get(key(x, z));
        int k = y - FLOOR;
        if (spot != null && (k == 1 || k == 2)) {
            // Kind in the low bits, facing from bit 4, upper half in bit 6, type index from bit 8.
            return CABINET | spot.facing() << 4 | (k == 2 ? 1 : 0) << 6 | TYPES.indexOf(spot.type()) << 8;
        }
        return 0;
    }
}
