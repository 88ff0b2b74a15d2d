package com.melmelix.knowhere.casino;

import java.util.HashMap;
import java.util.Map;

/**
 * The casino's inside surfaces as a pure function of position. Furniture
 * that has no simple algebraic description is kept as a sparse
 * position→kind table instead, answered by {@link #prop}.
 */
public final class CasinoInterior {

    private CasinoInterior() {}

    // --- footprint ---------------------------------------------------------------
    private static final int GX0 = -49, GX1 = -27, GZ0 = 0, GZ1 = 44;
    private static final int OWN_Y  = 124;
    private static final int FLOOR2 = OWN_Y + 10;
    private static final int CEIL   = OWN_Y + 22;
    private static final int DX     = -42,  DZ  = 15;   // atrium corner
    private static final int CAGE_Z = 25;               // cage counter row
    private static final int BITE_X = -31;              // rail beside the stairwell
    private static final int BITE_Z0 = 6, BITE_Z1 = 13; // stairwell, inclusive

    // --- palette -----------------------------------------------------------------
    private static final byte NONE = 0, AIR = 1, DARK = 20, GOLD = 32, RED = 31, PEARL = 51, BARS = 47,
            CHAIN = 40, HANG = 42, PBLACK = 29, CRYING = 66, FELT = 104, DECK = 105, CURTAIN = 107,
            TILE = 83,
                    TILE2 = 76,
                    TILE_TRIM = 78,
                    WART  = 106,
                    STOOL = 103,
                    SHROOM = 12;

    // --- props ---------------------------------------------------------------
    /** Facings. */
    public static final int FS = 0, FW = 1, FN = 2, FE = 3;

    // prop kinds; a kind decides the block that stands in its place
    public static final int K_BACK_CABINET = 0, K_BACK_TAPS  = 1, K_COUNTER       = 2, K_COUNTER_WELL = 3,
            K_SHELF_A        = 4, K_SHELF_B     = 5, K_SHELF_GLASSES = 6, K_COUNTER_BOTTLES = 7,
            K_GLASS_RACK     = 8, K_BJ_FELT     = 9, K_BJ_EDGE       = 10, K_CHIP_RACK       = 11,
            K_TABLE_BASE     = 12, K_RUG        = 13, K_RUG_EDGE     = 14, K_PILLAR_BASE     = 15,
            K_PILLAR_SHAFT   = 16, K_PILLAR_CAP = 17, K_CHANDELIER   = 18, K_TABLE_LAMP      = 19,
            K_MIC            = 20, K_SPEAKER    = 21, K_AMP          = 22, K_MUSIC_STAND     = 23,
            K_SPOTLIGHT      = 24, K_BALUSTRADE = 25, K_STAIR        = 26, K_ARMCHAIR        = 27,
            K_STOOL          = 28, K_LOUNGE_TABLE = 29, K_BANQUETTE  = 30, K_SIDE_TABLE      = 31,
            KINDS            = 32, K_SINK       = 63;   // outside the regular kind range

    private static byte stand(int kind) {
        return switch (kind) {
            case K_PILLAR_BASE, K_PILLAR_SHAFT, K_SPEAKER, K_AMP -> PBLACK;
            case K_PILLAR_CAP -> GOLD;
            case K_CHANDELIER, K_TABLE_LAMP, K_SPOTLIGHT -> HANG;
            case K_MIC, K_MUSIC_STAND -> CHAIN;
            case K_RUG, K_RUG_EDGE -> AIR;      // rugs stay walkable
            case K_SHELF_A, K_SHELF_B, K_COUNTER_BOTTLES -> (byte) 87;
            case K_SHELF_GLASSES, K_GLASS_RACK -> (byte) 34;
            case K_CHIP_RACK, K_BJ_FELT, K_BJ_EDGE -> FELT;
            case K_ARMCHAIR, K_STOOL, K_BANQUETTE -> STOOL;
            case K_SINK -> (byte) 75;
            case K_BALUSTRADE -> (byte) 38;
            case K_STAIR -> (byte) 39;
            default -> DECK;
        };
    }

    // --- the prop table --------------------------------------------------------
    private static final Map<Long, Integer> PROPS = new HashMap<>();            // key3 -> kind<<2 | facing
    private static final Map<Long, Integer> CABINET = new HashMap<>();          // key(x,z) -> index
    private static final Map<Long, int[]>   CHAINS  = new HashMap<>();          // key(x,z) -> {k0,k1}

    static {
        // slot cabinets by column
        for (int i = 0; i < CasinoSpots.CABINETS.length; i++) {
            CABINET.put(key(CasinoSpots.CABINETS[i].x(), CasinoSpots.CABINETS[i].z()), i);
        }
        // seats
        for (double[]   s : CasinoSpots.SLOT_SEATS)                                  seat(s, K_STOOL);
        for (double[][] t : CasinoSpots.BLACKJACK_SEATS) for (double[] s : t) seat(s, K_STOOL);
        for (double[][] t : CasinoSpots.CARD_TABLE_SEATS) for (double[] s : t) seat(s, K_STOOL);
        for (double[]   s : CasinoSpots.ROULETTE_SEATS)                              seat(s, K_STOOL);
        for (double[]   s : CasinoSpots.BAR_STOOLS)                                  seat(s, K_STOOL);
        for (double[]   s : CasinoSpots.LOUNGE_SEATS)
            seat(s, Math.floor(s[0]) == -28 && s[1] < 134 ? K_BANQUETTE : K_ARMCHAIR);
        for (int z = 30; z <= 42; z += 1) put(-28, 1, z, K_BANQUETTE, FW);

        // blackjack tables: felt, edge and chip rack
        for (int[] d : CasinoSpots.BJ) {
            // d[2] is the table's floor offset; props sit one block above it.
            int k = d[2] + 1;
            for (int[] f : CasinoSpots.BJ_FELT) {
                // A felt cell is an edge on the far x side (f[0] == 2) or on either z side (|f[1]|
                // == 2). The cell at offset (1, 0) holds the chip rack instead.
                boolean edge = f[0] == 2 || Math.abs(f[1]) == 2;
                int kind = (f[0] == 1 && f[1] == 0) ? K_CHIP_RACK : edge ? K_BJ_EDGE : K_BJ_FELT;
                put(d[0] + f[0], k, d[1] + f[1], kind, FE);
            }
            for (int dz = -1; dz <= 1; dz++) {           // the dealer's side
                put(d[0] - 1, k, d[1] + dz, K_BACK_CABINET, FE);
            }
        }
        for (int[] c : CasinoSpots.CARD) {
            for (int dx = 0; dx <= 2; dx++) for (int dz = 0; dz <= 2; dz++)
                put(c[0] + dx, c[2] + 1, c[1] + dz, K_TABLE_BASE, FN);
        }
        for (int x = -41; x <= -37; x++) for (int z = 25; z <= 26; z++) put(x, 1, z, K_TABLE_BASE, FN);
        for (int[] t : CasinoSpots.LOUNGE_TABLES) put(t[0], t[2] + 1, t[1], K_LOUNGE_TABLE, FN);
        for (int[] t : CasinoSpots.SIDE_TABLES)   put(t[0], t[2] + 1, t[1], K_SIDE_TABLE, t[0] < -40 ? FE : FW);

        // hanging lamps and chandeliers, each on a chain
        var lamps = new int[][] {
                {-46, 17, 6}, {-46, 26, 6}, {-40, 17, 6}, {-34, 17, 6},
                {CasinoSpots.ROULETTE_LAMPS[0][0], CasinoSpots.ROULETTE_LAMPS[0][1], 6},
                {CasinoSpots.ROULETTE_LAMPS[1][0], CasinoSpots.ROULETTE_LAMPS[1][1], 6},
                {-46, 10, 15}, {-45, 4, 15}, {-39, 4, 15}};
        // Lamp triples are {x, z, k}, unlike the {x, z} argument order of chain(). The chain
        // starts one block above the lamp.
        for (int[] l : lamps) { put(l[0], l[2], l[1], K_TABLE_LAMP, FN); chain(l[0], l[1], l[2] + 1); }
        for (int[] l : new int[][] { {-37, 18, 14}, {-37, 22, 13}, {-36, 26, 14}, {-41, 35, 17}, {-35, 35, 17}, {-37, 7, 17} }) {
            put(l[0], l[2], l[1], K_CHANDELIER, FN); chain(l[0], l[1], l[2] + 1);
        }

        // pillars, on both storeys, plus the two beside the stage
        for (int[] p : CasinoSpots.PILLARS) { column(p[0], p[1], 1, 7); column(p[0], p[1], 10, 19); }
        column(-41, 38, 1, 7); column(-30, 38, 1, 7);

        // the gallery's balustrades round the atrium, and the stair with its rail
        for (int z = 15; z <= 28; z++) { put(-43, 10, z, K_BALUSTRADE, FE); put(-32, 10, z, K_BALUSTRADE, FW); }
        for (int x = -42; x <= -33; x++) { put(x, 10, 14, K_BALUSTRADE, FS); put(x, 10, 29, K_BALUSTRADE, FN); }
        for (int z = BITE_Z0; z <= BITE_Z1; z++) {
            put(-31, 10, z, K_BALUSTRADE, FE);
            int n = step(z);
            for (int x = -30; x <= -28; x++) put(x, n, z, K_STAIR, FN);
            // The lower rail stands just above each step and only below the mezzanine's underside
            // at k = 8. At z = 6 (step 8) no rail is placed.
            if (n + 1 < 8) put(-31, n + 1, z, K_BALUSTRADE, FW);
        }
        // The row at z = 5 gets a stair block at k = 9, one above the highest step, joining the
        // upper floor.
        for (int x = -30; x <= -28; x++) { put(x, 10, 14, K_BALUSTRADE, FN); put(x, 9, 5, K_STAIR, FN); }

        // the bars
        groundBar();
        skyBar();

        // the cage counter
        for (int x = -33; x <= -28; x++) put(x, 1, 25, K_COUNTER, FN);
        // stage equipment
        put(-36, 2, 38, K_MIC, FN);
        put(-38, 2, 40, K_MUSIC_STAND, FN);
        put(-40, 2, 42, K_SPEAKER, FN);
        put(-31, 2, 42, K_SPEAKER, FN);
        put(-33, 2, 42, K_AMP, FN);
        put(-38, 7, 37, K_SPOTLIGHT, FS);
        put(-33, 7, 37, K_SPOTLIGHT, FS);

        // rugs
        rug(-40, -31, 35, 37, 1);
        rug(-46, -45, 15, 28, 10);
        rug(-30, -29, 15, 28, 10);
        rug(-47, -31, 31, 37, 10);
        rug(-47, -36, 1, 7, 10);
    }

    /** The ground-floor bar: back shelving along the west wall, the counter in front. */
    private static void groundBar() {
        final int sx = GX0 + 1, cx = sx + 3;
        for (int z = GZ0 + 31; z <= GZ1 - 3; z++) {
            boolean taps = z == CasinoSpots.BAR_TAPS[0][2] || z == CasinoSpots.BAR_TAPS[1][2];
            boolean sink = z == CasinoSpots.BAR_SINKS[0][2];
            put(sx, 1, z, sink ? K_SINK : taps ? K_BACK_TAPS : K_BACK_CABINET, FE);
            // The taps and the sink leave the level above them empty of bottles and glass racks.
            if (!sink && !taps) put(sx, 2, z, (z % 3 == 0) ? K_GLASS_RACK : K_COUNTER_BOTTLES, FE);
            put(sx, 3, z, (z % 2 == 0) ? K_SHELF_A : K_SHELF_B, FE);
            put(sx, 4, z, K_SHELF_GLASSES, FE);
            put(sx, 5, z, (z % 2 == 0) ? K_SHELF_B : K_SHELF_A, FE);
        }
        for (int z = GZ0 + 30; z <= GZ1 - 2; z++) {
            boolean well = z == CasinoSpots.BAR_WELLS[0][2] || z == CasinoSpots.BAR_WELLS[1][2];
            put(cx, 1, z, well ? K_COUNTER_WELL : K_COUNTER, FE);
        }
        // Short returns at both ends of the counter, reaching the two columns between it and the
        // back shelving.
        for (int x = cx - 2; x < cx; x++) { put(x, 1, GZ0 + 30, K_COUNTER, FN); put(x, 1, GZ1 - 2, K_COUNTER, FS); }
    }

    /** The upper-floor bar: back shelving along the north wall, the counter in front. */
    private static void skyBar() {
        // k is the upper storey's floor layer, 10. The back shelving is on the row beside the
        // north wall and the counter three rows in front.
        final int k = FLOOR2 - OWN_Y, sz = GZ1 - 1, cz = sz - 3;
        for (int x = GX0 + 3; x <= GX1 - 4; x++) {
            boolean taps = x == CasinoSpots.BAR_TAPS[2][0] || x == CasinoSpots.BAR_TAPS[3][0];
            boolean sink = x == CasinoSpots.BAR_SINKS[1][0];
            put(x, k, sz, sink ? K_SINK : taps ? K_BACK_TAPS : K_BACK_CABINET, FN);
            if (!sink && !taps) put(x, k + 1, sz, (x % 3 == 0) ? K_GLASS_RACK : K_COUNTER_BOTTLES, FN);
            put(x, k + 2, sz, (x % 2 == 0) ? K_SHELF_A : K_SHELF_B, FN);
            put(x, k + 3, sz, K_SHELF_GLASSES, FN);
            put(x, k + 4, sz, (x % 2 == 0) ? K_SHELF_B : K_SHELF_A, FN);
            boolean well = x == CasinoSpots.BAR_WELLS[2][0] || x == CasinoSpots.BAR_WELLS[3][0];
            put(x, k, cz, well ? K_COUNTER_WELL : K_COUNTER, FN);
        }
        // The counter's ends turn back toward the wall, closing the bar on both sides.
        put(GX0 + 2, k, cz, K_COUNTER, FN);
        put(GX1 - 3, k, cz, K_COUNTER, FN);
        for (int z = cz + 1; z < sz; z++) {
            put(GX0 + 2, k, z, K_COUNTER, FW);
            put(GX1 - 3, k, z, K_COUNTER, FE);
        }
    }

    // --- geometry helpers -------------------------------------------------------
    private static int step(int z) { return 13 - z + 1; }

    private static void column(int x, int z, int k0, int k1) {
        put(x, k0, z, K_PILLAR_BASE, FN);
        for (int k = k0 + 1; k < k1; k++) put(x, k, z, K_PILLAR_SHAFT, FN);
        put(x, k1, z, K_PILLAR_CAP, FN);
    }

    /** Lays a rug with a border edge, skipping cells already taken by props or cabinets. */
    private static void rug(int x0, int x1, int z0, int z1, int k) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // Rugs are laid after everything else and must not sit under a slot cabinet column,
            // whose cells come from ground() rather than the prop table.
            if (CABINET.containsKey(key(x, z)) || PROPS.containsKey(key3(x, OWN_Y + k, z))) continue;
            // Edge facing points outward: the z ends take priority, so the corners face north or
            // south.
            int f = z == z0 ? FN : z == z1 ? FS : x == x0 ? FW : x == x1 ? FE : -1;
            put(x, k, z, f < 0 ? K_RUG : K_RUG_EDGE, f < 0 ? FN : f);
        }
    }

    private static void put(int x, int k, int z, int kind, int facing) {
        // The first prop placed at a cell wins; later puts to the same cell are ignored. So the
        // order of the static block decides overlaps: seats, then tables, lamps, pillars,
        // balustrades and stair, bars, counter, stage gear, with rugs last.
        PROPS.putIfAbsent(key3(x, OWN_Y + k, z), (kind << 2) | facing);
    }

    private static void seat(double[] s, int kind) {
        int x = (int) Math.floor(s[0]), z = (int) Math.floor(s[2]);
        // A seat at or above the second floor's height is placed on storey k = 10, otherwise on k
        // = 1.
        int k = s[1] >= FLOOR2 ? 10 : 1;
        // Yaw in degrees maps to a facing by rounding to quarter turns. For example, 90 gives 1
        // (FW) and -90 gives 3 (FE).
        int f = Math.floorMod((int) Math.round(s[3] / 90.0), 4);
        put(x, k, z, kind, f);
    }

    private static void chain(int x, int z, int fromK) {
        // chains run up to the dome inside the atrium, otherwise to their storey's ceiling
        CHAINS.put(key(x, z), new int[] { fromK, inAtrium(x, z) ? 20 : fromK < 9 ? 7 : 19 });
    }

    /**
     * Column key: x in the high 32 bits, z in the low 32 bits. The mask keeps a negative z from
     * sign-extending over x.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
    private static long key3(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into 12 bits, so coordinates differing by a
        // multiple of 2^26 (or y by 4096) share a key. Every coordinate used here is far inside
        // those ranges.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    /** kind<<2|facing at a position, or -1. */
    public static int prop(int x, int y, int z) {
        // The bounds are exclusive, so walls (x == GX0/GX1, z == GZ0/GZ1), the floor (y == OWN_Y)
        // and everything from k = 20 up never report a prop.
        if (x <= GX0 || x >= GX1 || z <= GZ0 || z >= GZ1 || y <= OWN_Y || y >= OWN_Y + 20) return -1;
        Integer p = PROPS.get(key3(x, y, z));
        return p == null ? -1 : p;
    }

    // --- materials --------------------------------------------------------------
    static boolean inAtrium(int x, int z) {
        return x >= DX && x <= DX + 9 && z >= DZ && z <= GZ1 - 16;
    }

    private static boolean ring(int x, int z) {
        return x >= DX - 1 && x <= DX + 10 && z >= DZ - 1 && z <= GZ1 - 15 && !inAtrium(x, z);
    }

    private static boolean stairwell(int x, int z) {
        return x >= GX0 + 19 && x <= GX0 + 21 && z >= BITE_Z0 && z <= BITE_Z1;
    }

    private static boolean pillar(int x, int z) {
        for (int[] p : CasinoSpots.PILLARS) if (p[0] == x && p[1] == z) return true;
        return false;
    }

    public static byte at(int x, int y, int z) {
        // Everything outside the footprint, below the floor or above the ceiling layer (k = 22)
        // yields NONE.
        if (x < GX0 || x > GX1 || z < GZ0 || z > GZ1) return NONE;
        int k = y - OWN_Y;
        if (k < 0 || k > (CEIL - OWN_Y)) return NONE;

        boolean wx = x == GX0 || x == GX1, wz = z == GZ0 || z == GZ1;
        // Walls are resolved before props and chains, so nothing placed in the table can show
        // through a wall.
        if (wx || wz) return wall(x, z, k, wx, wz);

        // The ceiling has a light on a four-block grid where both x and z are 2 mod 4.
        if (k == CEIL - OWN_Y) return Math.floorMod(x, 4) == 2 && Math.floorMod(z, 4) == 2 ? (byte) 11 : DARK;
        if (k == 0) return floor(x, z);

        int p = prop(x, y, z);
        // A prop outranks the chain and the storey surfaces, so a lamp sits at the bottom of its
        // chain column.
        if (p >= 0) return stand(p >> 2);
        int[] ch = CHAINS.get(key(x, z));
        if (ch != null && k >= ch[0] && k <= ch[1]) return CHAIN;

        if (k < 8) return ground(x, z, k);
        if (k == 8) return ceiling(x, z);          // the mezzanine's underside
        if (k == 9) return upperFloor(x, z);
        if (k < 20) return upper(x, z, k);
        return dome(x, z, k);
    }

    private static byte wall(int x, int z, int k, boolean wx, boolean wz) {
        // The east doorway is open for three blocks (z = 21 to 23) from k = 1 to 4. This is
        // checked before the plinth and crown.
        if (x == GX1 && Math.abs(z - 22) <= 1 && k >= 1 && k <= 4) return AIR;    // the opening in the east wall
        if (k == 0) return DARK;                                                  // the plinth
        if (k == CEIL - OWN_Y) return GOLD;                                       // the crown
        // position along the wall, for the panel joints
        int along = wx ? z : x;

        if (k > 19) {                                                 // upper band: gold ribs every fourth block
            if ((wx && Math.floorMod(z, 4) == 0) || (wz && Math.floorMod(x, 4) == 0)) return GOLD;
            return k == 20 ? RED : SHROOM;
        }

        // the true corner reads as a corner
        if (wx && wz) return TILE;
        if (k == 8) return TILE;                          // under the mezzanine floor
        if (k == 9) return GOLD;                          // the mezzanine's band

        // the frame round the opening
        if (x == GX1 && Math.abs(z - 22) == 2 && k < 8) return k == 7 ? GOLD : TILE;
        // The lintel over the doorway sits at k = 5, with a gap at k = 6 below the frame's gold
        // top at k = 7.
        if (x == GX1 && Math.abs(z - 22) <= 1 && k == 5) return GOLD;

        // floor two is panelled like floor one
        int kk = k < 8 ? k : k - 9;
        int top = k < 8 ? 7 : 10;

        // panels with a joint every six blocks
        int p = Math.floorMod(along - 1, 6);
        if (p == 0) return kk == top ? GOLD : kk == 5 ? SHROOM : TILE;
        if (kk <= 2) return DECK;                                     // the dado
        if (kk == 3 || kk == top) return TILE;                        // the rails above the dado and at the top
        if (p >= 2 && p <= 4 && kk >= 4 && kk <= top - 1) return WART; // the panel's inset
        return TILE;
    }

    private static byte floor(int x, int z) {
        if (x >= GX0 + 1 && x <= GX0 + 4 && z >= GZ0 + 30 && z <= GZ1 - 2) return DECK;
        // The stage's floor strip, covering the last six rows before the north wall.
        if (x >= DX + 2 && x <= DX + 11 && z >= GZ1 - 6) return DECK;
        // a runner leading to the opening in the east wall
        if (x >= DX + 6 && Math.abs(z - 22) <= 1) return z == 22 ? RED : TILE;
        // a runner leading from the foot of the stair
        if (x >= BITE_X + 1 && x <= BITE_X + 3 && z > BITE_Z1 && z < BITE_Z1 + 8)
            return (x == BITE_X + 2) ? RED : TILE;

        return carpet(x, z, 0);
    }

    /** Carpet pattern from a sine/cosine field; {@code seed} varies it per storey. */
    private static byte carpet(int x, int z, int seed) {
        double n = Math.sin(x * 0.62 + Math.sin(z * 0.41 + seed) * 1.7)
                 + Math.cos(z * 0.66 + Math.sin(x * 0.37 + seed) * 1.6);
        // n ranges over about -2 to 2. The bands near 0 and ±1.25 give the pattern's lines, and
        // WART fills the rest.
        if (Math.abs(n) < 0.20) return TILE2;
        if (Math.abs(n - 1.25) < 0.13 || Math.abs(n + 1.25) < 0.13) return TILE_TRIM;
        return WART;
    }

    private static byte ceiling(int x, int z) {
        if (inAtrium(x, z) || stairwell(x, z)) return AIR;
        if (pillar(x, z) || ring(x, z)) return GOLD;
        // a gold strip over the stair rail and the stair head
        if ((x == BITE_X && z >= BITE_Z0 && z <= BITE_Z1 + 1) || (z == BITE_Z1 + 1 && x >= -30)) return GOLD;
        // lights on a four-block grid
        boolean shroom = Math.floorMod(x, 4) == 1 && Math.floorMod(z, 4) == 1;
        return shroom ? SHROOM : DARK;
    }

    private static byte upperFloor(int x, int z) {
        if (inAtrium(x, z) || stairwell(x, z)) return AIR;
        if (pillar(x, z)) return TILE;            // a plinth at the column's foot
        // the upper bar's floor
        if (z >= GZ1 - 4 && x >= GX0 + 2 && x <= GX1 - 3) return DECK;
        // The stair head north of the stairwell on the upper floor, with the red stripe along its
        // middle column.
        if (x >= BITE_X && z < BITE_Z0) {
            // a runner at the stair head
            return (x == BITE_X + 2) ? RED : TILE;
        }
        return carpet(x, z, 3);
    }

    private static byte dome(int x, int z, int k) {
        boolean open = inAtrium(x, z);
        // the lowest dome layer: open over the atrium, framed round it
        if (k == 20) {
            if (open) return AIR;
            if (ring(x, z)) return CRYING;
            return (Math.floorMod(x, 4) == 1 && Math.floorMod(z, 4) == 1) ? SHROOM : DARK;
        }
        // above the atrium: pearl studs on a three-block grid
        if (open) return (Math.floorMod(x, 3) == 0 && Math.floorMod(z, 3) == 0) ? PEARL : DARK;
        return DARK;
    }

    private static byte ground(int x, int z, int k) {
        // the slot cabinets
        Integer cab = CABINET.get(key(x, z));
        // A cabinet column is black at k = 1 with its face block at k = 2 and open above, ahead of
        // any stair or bar geometry.
        if (cab != null) return k == 1 ? PBLACK : k == 2 ? (byte) 13 : AIR;

        // the stair: solid below each step
        if (stairwell(x, z)) return k < step(z) ? DECK : AIR;
        if (x == BITE_X && z >= BITE_Z0 && z <= BITE_Z1) {
            int n = step(z);
            // The rail column beside the stair is solid under each step and gold at the step's own
            // height.
            return k < n ? DECK : k == n ? GOLD : AIR;
        }
        byte b;
        // Zero is NONE, meaning "not this feature", so the checks fall through in order: bar,
        // cage, stage.
        if ((b = bar(x, z, k))  != 0) return b;
        if ((b = cage(x, z, k)) != 0) return b;
        if ((b = stage(x, z, k)) != 0) return b;
        return AIR;
    }

    private static byte upper(int x, int z, int k) {
        int kk = k - 9;
        // the upper bar's back wall and canopy
        if (z >= GZ1 - 4 && x >= GX0 + 2 && x <= GX1 - 3) {
            if (z == GZ1 - 1 && (x == GX0 + 2 || x == GX1 - 3)) return kk <= 1 ? DECK : kk <= 6 ? TILE : GOLD;
            if (z == GZ1 - 1 && kk == 6) return (Math.floorMod(x, 3) == 0) ? GOLD : TILE;
            if (kk == 8) return (z == GZ1 - 4) ? ((Math.floorMod(x, 3) == 1) ? HANG : DARK) : DARK;
            if (kk >= 9) return (z == GZ1 - 4) ? GOLD : DARK;
        }
        // pillar shafts continue through the upper storey
        if (pillar(x, z)) return PBLACK;
        return AIR;
    }

    /** The ground-floor bar's back wall and canopy. */
    private static byte bar(int x, int z, int k) {
        // The bar region spans the rows z = 30 to 42 and the columns up to x = GX0 + 4.
        if (z < GZ0 + 30 || z > GZ1 - 2 || x > GX0 + 4) return NONE;
        if (x == GX0 + 1) {
            if (z == GZ0 + 30 || z == GZ1 - 2) return k <= 1 ? DECK : k <= 6 ? TILE : GOLD;
            return k == 6 ? ((Math.floorMod(z, 3) == 0) ? GOLD : TILE)
                 : k == 7 ? DARK : AIR;
        }
        if (k == 7) return x == GX0 + 4 ? ((Math.floorMod(z, 3) == 1) ? HANG : DARK) : DARK;
        return AIR;
    }

    private static byte cage(int x, int z, int k) {
        // The cage's front row is the counter at z = 25, with its back at z = 28 and its west side
        // at x = -34.
        if (x < -34 || x > GX1 - 1 || z < CAGE_Z || z > CAGE_Z + 3) return NONE;
        boolean counter = z == CAGE_Z;
        boolean side = x == -34 || z == CAGE_Z + 3;
        if (!counter && !side) {
            // The cage's inner ceiling at k = 4 is dark, with one light beside the stairwell rail.
            if (k == 4) return (x == BITE_X && z == CAGE_Z + 1) ? SHROOM : DARK;
            return AIR;
        }
        if (k == 1) return TILE;
        // A one-block gap at x = -32, k = 2 in the counter's bars serves as the service window.
        if (k == 2 || k == 3) return (counter && x == -32 && k == 2) ? AIR : BARS;
        if (k == 4) return GOLD;
        return AIR;
    }

    /** The stage platform and its curtains. */
    private static byte stage(int x, int z, int k) {
        // The curtain row against the north wall runs the full stage height.
        if (z == GZ1 - 1 && x >= -41 && x <= -30) return CURTAIN;
        if (x >= -40 && x <= -31 && z >= GZ1 - 6 && z <= GZ1 - 2) {
            if (k == 1) return (z == GZ1 - 6 && Math.floorMod(x, 3) == 0) ? SHROOM : DECK;
            if (k == 7 && z >= GZ1 - 3) return CURTAIN;
            return AIR;
        }
        return NONE;
    }

}
