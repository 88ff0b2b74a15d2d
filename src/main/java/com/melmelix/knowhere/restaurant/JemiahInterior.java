/*
 * Works out which byte code a restaurant interior puts at each block position: a round main room,
 * a boxed kitchen, a bar and their furniture. The static initializer fills PROPS with packed
 * furniture entries and CHAINS with hanging heights before any lookup runs, using table, seat and
 * bar positions from JemiahSpots. at() checks props first, then the kitchen box, the alcove and
 * the partition walls, and finally dome(). dome() splits on the JemiahSpots.dome value into room,
 * doorway, windows, sign and shell. prop() hands the packed entries to callers so they can tell a
 * furniture position from a plain block.
 */
package com.melmelix.knowhere.restaurant;

import java.util.HashMap;
import java.util.Map;

public final class JemiahInterior {
    private JemiahInterior() {}

    /**
     * Codes returned by at(); NONE is what it gives for layers outside 0..14, above the kitchen
     * and beyond the shell.
     */
    private static final byte NONE = 0;
    private static final byte AIR = 1;
    private static final byte DARK = 20;
    private static final byte SEA  = 14;
    private static final byte WHITE  = 43;
    private static final byte SHROOM = 12;
    private static final byte GLOW   = 11;
    private static final byte PB   = 30;
    private static final byte RED  = 31;
    private static final byte CHAIN  = 40;
    private static final byte CALCITE = 10;
    private static final byte TILES = 44;
    private static final byte PDEEP = 36;
    private static final byte NEON_L = 23;
    private static final byte NEON_O = 24;
    private static final byte GLASS_C = 26;
    private static final byte PEARL = 51;
    private static final byte VERDANT = 52;
    private static final byte DECK2 = 19;
    private static final byte WOOD = 105;
    private static final byte GLASS_R = 84;
    private static final byte COPPER = 72;
    private static final byte COPPER_W = 74;
    private static final byte T_RED = 78;
    private static final byte T_CYAN = 77;
    private static final byte T_LGRAY = 81;
    private static final byte BARREL = 93;
    private static final byte IRON = 75;
    private static final byte GLASS_Y = 87;

    /**
     * Kinds for NS_JEMIAH props; each must fit the six bits put() gives it, and KINDS sizes
     * JemiahPropBlock's KIND property and shape tables.
     */
    public static final int K_STOVE = 0;
    public static final int K_GRILL = 1;
    public static final int K_OVEN = 2;
    public static final int K_HOOD = 3;
    public static final int K_DUCT = 4;
    public static final int K_PREP = 5;
    public static final int K_PREP_BOWLS = 6;
    public static final int K_FRIDGE_LO = 7;
    public static final int K_FRIDGE_HI = 8;
    public static final int K_KSHELF = 9;
    public static final int K_PASS = 10;
    public static final int K_HEAT_LAMP = 11;
    public static final int K_DISH_RACK = 12;
    public static final int K_POT_RACK = 13;
    public static final int K_TABLE = 14;
    public static final int K_CHAIR = 15;
    public static final int K_STOOL = 16;
    public static final int K_HOST = 17;
    public static final int K_PLANT = 18;
    public static final int K_LAMP = 19;
    public static final int K_PLATE = 20;
    public static final int K_TRAY = 21;
    public static final int K_CRATES  = 22;
    public static final int K_MENU_BOARD = 23;
    public static final int K_DELI = 24;
    public static final int K_TABLE2 = 25;
    public static final int KINDS = 26;

    /**
     * NS_CASINO entries use bare kind numbers 0 to 6 plus the fridge kinds, which standIn maps by
     * its own casino rule.
     */
    public static final int NS_CASINO = 0;
    public static final int NS_JEMIAH = 1;
    public static final int NS_SINK = 2;

    public static final int FS = 0, FW = 1, FN = 2, FE = 3;

    /**
     * Filled only by put() in the static initializer; a second put at the same key replaces the
     * first.
     */
    private static final Map<Long, Integer> PROPS = new HashMap<>();
    /**
     * Hanging height per column: layers above the stored k become CHAIN in both kitchen() and
     * roomAir().
     */
    private static final Map<Long, Integer> CHAINS = new HashMap<>();

    /**
     * Storing 4 as the chain height makes the column above the lamp, from layer 5 upward, render
     * as chain.
     */
    private static void lamp(int x, int z) {
        put(NS_JEMIAH, x, 4, z, K_LAMP, FN);
        CHAINS.put(key2(x, z), 4);
    }

    private static int facing(float yaw) {
        // Yaw 100 gives round(1.11) = 1, FW; yaw -90 gives -1, which floorMod turns into 3, FE.
        int q = Math.floorMod(Math.round(yaw / 90f), 4);
        return q == 0 ? FS : q == 1 ? FW : q == 2 ? FN : FE;
    }

    // Packed value: namespace in bits 8+, kind in bits 2..7, facing in bits 0..1.
    private static void put(int ns, int x, int k, int z, int kind, int facing) {
        PROPS.put(key(x, 124 + k, z), (ns << 8) | (kind << 2) | facing);
    }

    private static long key(int x, int y, int z) {
        // Each coordinate is masked into its own 20-bit field, so values from -524288 to 524287
        // never collide.
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    private static long key2(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public static int prop(int x, int y, int z) {
        // Positions outside this box report no prop even if put() stored one there; y is
        // range-checked only through the key mask.
        if (x < -37 || x > -6 || z < -46 || z > -4) return -1;
        Integer p = PROPS.get(key(x, y, z));
        return p == null ? -1 : p;
    }

    public static byte at(int x, int y, int z) {
        // The tests run in priority order, so a prop overrides any wall, floor or shell block at
        // its position.
        int k = y - 124;
        if (k < 0 || k > 14) return NONE;
        int p = prop(x, y, z);
        if (p >= 0) return standIn(p);
        // The kitchen owns layers 0 to 6 of its box and leaves the rest NONE, so dome() never
        // draws inside it.
        if (x >= -36 && x <= -24 && z >= -45 && z <= -34)
            return k <= 6 ? kitchen(x, k, z) : NONE;
        if (JemiahSpots.inAlcove(x, z) && k <= 4)
            return k == 0 ? TILES : k == 4 ? PB : AIR;
        if ((x == -31 || x == -24) && z >= -33 && z <= -32 && k <= 4 && !JemiahSpots.room(x, k, z))
            return PB;
        return dome(x, k, z);
    }

    // Plain block used in place of a prop.
    private static byte standIn(int p) {
        int ns = p >> 8, kind = (p >> 2) & 63;
        if (ns == NS_SINK) return IRON;
        if (ns == NS_CASINO) {
            // K_FRIDGE_LO is 7 and K_FRIDGE_HI is 8, so the back bar's fridges split between
            // GLASS_Y and the shared code for 6 and 8; kinds 0 to 3 fall to WOOD.
            return kind == 6 || kind == 8 ? (byte) 34 : (kind >= 4 && kind <= 7) ? GLASS_Y : WOOD;
        }
        return switch (kind) {
            case K_KSHELF, K_TABLE, K_HOST, K_CRATES, K_TABLE2 -> WOOD;
            case K_STOVE, K_GRILL, K_OVEN, K_HOOD, K_DUCT, K_PREP, K_PREP_BOWLS, K_FRIDGE_LO, K_FRIDGE_HI, K_PASS, K_DISH_RACK -> IRON;
            case K_LAMP, K_HEAT_LAMP -> GLOW;
            case K_CHAIR, K_STOOL -> (byte) 103;
            case K_DELI -> GLASS_C;
            case K_PLANT -> (byte) 61;
            default -> CHAIN;
        };
    }

    private static byte kitchen(int x, int k, int z) {
        // The floor test runs before the wall test, so the wall base still gets the checkerboard.
        boolean wall = x == -36 || x == -24 || z == -45 || z == -34;
        if (k == 0) return ((x + z) & 1) == 0 ? WHITE : T_LGRAY;
        if (k == 6) {
            // Java's % keeps the sign, but a zero result is zero either way: x = -31 gives -30 % 3
            // = 0, so it is lit.
            boolean lit = !wall && (x + 1) % 3 == 0 && (z + 1) % 3 == 0;
            return lit ? SEA : DECK2;
        }
        if (wall) {
            // Openings in the z = -34 wall: a window over the layer-1 pass props at x -29..-27,
            // and a doorway at x -26..-25.
            if (z == -34 && x >= -29 && x <= -27 && k >= 2 && k <= 3) return AIR;
            if (z == -34 && x >= -26 && x <= -25 && k <= 3) return AIR;
            if (z == -34 && k == 4 && x >= -30 && x <= -24) return COPPER;
            return k <= 2 ? T_CYAN : CALCITE;
        }
        Integer chain = CHAINS.get(key2(x, z));
        // Pot-rack columns store 4, so layer 5 becomes CHAIN and layer 6 stays ceiling.
        if (chain != null && k > chain) return CHAIN;
        return AIR;
    }

    private static byte dome(int x, int k, int z) {
        // Bands of E: below 11.6 is the room, up to 14 the shell, and the door-side features reach
        // to 17; dx and dz are offsets from (-22, -22).
        final double E = JemiahSpots.dome(x, k, z);
        final int dx = x - -22, dz = z - -22, adx = Math.abs(dx);
        final double win = 17.0;

        if (E < 11.6) return roomAir(x, k, z, dx, dz);

        if (dz > 0 && k >= 1 && k <= 4 && adx <= 2 && E <= 17.0) return AIR;
        // With the five-wide opening already returned, this frame only hits adx 3 or layer 5,
        // striped by layer parity.
        if (dz > 0 && k >= 1 && k <= 5 && adx <= 3
                && E > 11.0 && E <= win) {
            return k % 2 == 1 ? SEA : WHITE;
        }

        // Two round windows centred at dx -8 and +8 on layer 7. Inside E 12.8 they are lined with
        // SEA, the ring past rr 2.6 is framing, and the centre column and layer 7 form bars; e.g.
        // dx 8 on layer 9 gives rr 2 on the bar column, DARK.
        if (dz > 4 && E <= 14.8) {
            for (int s = -1; s <= 1; s += 2) {
                double rr = Math.hypot(dx - s * 8, k - 7);
                if (rr <= 3.6) {
                    if (E <= 12.8) return SEA;
                    if (rr > 2.6) return COPPER_W;
                    return (dx - s * 8 == 0 || k == 7) ? DARK
                            : GLASS_C;
                }
            }
        }

        // Awning: even dx columns are COPPER_W, odd ones DARK on layers 6 and 7 and left NONE on
        // layer 5.
        if (dz > 0 && k >= 5 && k <= 7 && adx <= 4
                && E > 14.0 && E <= 16.0) {
            if (k == 5) return (Math.floorMod(dx, 2) == 0) ? COPPER_W : NONE;
            return (Math.floorMod(dx, 2) == 0) ? COPPER_W : DARK;
        }
        if (k == 3 && adx == 5 && dz > 0 && E > 14.0 && E < 15.5)
            return GLOW;

        if (E > 14.0) return NONE;

        final boolean outer = E > 12.8;
        if (k == 0) return PB;
        if (outer) {
            // Speckled band at layer 9, 55% WHITE by the position hash, broken where the sign
            // sits.
            if (dz > 4 && k == 9 && adx >= 3)
                return hash(x, k, z) < 0.55 ? WHITE : SEA;
            // Sign panel five wide on layers 9 to 12, with a NEON_L border and VERDANT at its
            // centre.
            if (dz > 1 && k >= 9 && k <= 12 && adx <= 2) {
                return (adx == 2 || k == 9 || k == 12) ? NEON_L
                        : (dx == 0 && k == 10) ? VERDANT : DARK;
            }
            return k % 2 == 0 ? GLASS_R : RED;
        }
        // Inner lining: wood up to layer 3, a copper band at 4, then the ribbed ceiling.
        if (k <= 3) return WOOD;
        if (k == 4) return COPPER;
        final double horiz = Math.hypot(dx, dz);
        if (horiz < 2.5) return PEARL;
        final double ang = Math.atan2(dz, dx);
        final double step = Math.PI / 6.0;
        // Distance from the nearest of twelve radial ribs.
        final double rib = Math.abs(ang - step * Math.rint(ang / step)) * horiz;
        return rib < 0.55 ? SHROOM : DARK;
    }

    private static byte roomAir(int x, int k, int z, int dx, int dz) {
        if (k == 0) return floor(x, z, dx, dz);
        // Columns from x -11 eastward are solid, with a NEON_O strip at layer 5.
        if (x >= -11) return k == 5 ? NEON_O : WOOD;
        Integer chain = CHAINS.get(key2(x, z));
        if (chain != null && k > chain) return CHAIN;
        if (k == 1 && x == -27 && z == -12) return BARREL;
        return AIR;
    }

    private static byte floor(int x, int z, int dx, int dz) {
        // Bar tiles, then the PB ring past radius 10.6, a three-wide runner toward the door, and
        // rugs under tables: 3 by 3 for four seats and 3 by 1 otherwise.
        if (x > -15 && Math.abs(dz) <= 7) return TILES;
        final double r = Math.hypot(dx, dz);
        if (r >= 10.6) return PB;
        if (dz >= 6 && Math.abs(dx) <= 1) return RED;
        for (JemiahSpots.Table t : JemiahSpots.TABLES)
            if (Math.abs(x - t.x()) <= 1 && Math.abs(z - t.z()) <= (t.seats() == 4 ? 1 : 0)) return T_RED;
        if (x == -16) return PDEEP;
        return WOOD;
    }

    // Deterministic pseudo-random value in [0, 1) for a position.
    private static double hash(int x, int y, int z) {
        // The low 16 bits are non-negative even when h is negative, and the same position always
        // yields the same value.
        long h = x * 0x9E3779B1L + y * 0x85EBCA6BL + z * 0xC2B2AE35L + 120L;
        h ^= h >>> 15;
        h *= 0x2C1B3C6DL;
        h ^= h >>> 12;
        return ((h & 0xFFFF) / 65536.0);
    }

    static {
        for (JemiahSpots.Table t : JemiahSpots.TABLES) {
            put(NS_JEMIAH, t.x(), 1, t.z(), t.seats() == 4 ? K_TABLE : K_TABLE2, t.seats() == 4 ? FN : FE);
            lamp(t.x(), t.z());
        }
        for (JemiahSpots.Place p : JemiahSpots.PLACES)
            put(NS_JEMIAH, p.bx(), 1, p.bz(), p.stool() ? K_STOOL : K_CHAIR,
                    p.stool() ? FE : facing(p.yaw()));
        // Front bar counter on x = -15, with kind 3 at the two well rows and end caps at z -29 and
        // -15.
        for (int z = -28; z <= -16; z++) {
            boolean well = z == JemiahSpots.BAR_WELLS[0][2] || z == JemiahSpots.BAR_WELLS[1][2];
            put(NS_CASINO, -15, 1, z, well ? 3 : 2, FW);
        }
        for (int x = -15; x <= -13; x++) {
            put(NS_CASINO, x, 1, -29, 2, FN);
            put(NS_CASINO, x, 1, -15, 2, FS);
        }
        // Back bar at x = -12. Tap rows skip the layer-2 fridge, and high fridges go where z is a
        // multiple of three. Layer 4 adds kind 6 within four of z -22, the midpoint of -28 and
        // -16, so z -26..-18.
        for (int z = -27; z <= -17; z++) {
            boolean taps = z == JemiahSpots.BAR_TAPS[0][2] || z == JemiahSpots.BAR_TAPS[1][2];
            boolean sink = z == JemiahSpots.BAR_SINK[2];
            if (sink) put(NS_SINK, -12, 1, z, 0, FW);
            else put(NS_CASINO, -12, 1, z, taps ? 1 : 0, FW);
            if (!taps) put(NS_CASINO, -12, 2, z, Math.floorMod(z, 3) == 0 ? K_FRIDGE_HI : K_FRIDGE_LO, FW);
            put(NS_CASINO, -12, 3, z, Math.floorMod(z, 2) == 0 ? 4 : 5, FW);
            if (Math.abs(z - ((-28 + -16) / 2)) <= 4) put(NS_CASINO, -12, 4, z, 6, FW);
        }
        for (int z = -26; z <= -18; z += 4) lamp(-15, z);
        put(NS_JEMIAH, JemiahSpots.HOST[0], 1, JemiahSpots.HOST[1], K_HOST, FW);
        for (int[] d : JemiahSpots.DELI) put(NS_JEMIAH, d[0], 1, d[1], K_DELI, FN);
        for (int[] pl : new int[][]{{-19, -12}, {-32, -19}, {-32, -26}, {-17, -31}})
            put(NS_JEMIAH, pl[0], 1, pl[1], K_PLANT, FN);
        put(NS_JEMIAH, -30, 2, -33, K_MENU_BOARD, FS);
        put(NS_JEMIAH, -29, 2, -33, K_MENU_BOARD, FS);

        // The back row sits one in from the z = -45 wall; the hood and two ducts over the cooking
        // line reach just under the layer-6 ceiling.
        final int n = -44;
        put(NS_JEMIAH, -34, 1, n, K_STOVE, FS);
        put(NS_JEMIAH, -33, 1, n, K_STOVE, FS);
        put(NS_JEMIAH, -32, 1, n, K_GRILL, FS);
        put(NS_JEMIAH, -31, 1, n, K_GRILL, FS);
        put(NS_JEMIAH, -30, 1, n, K_OVEN, FS);
        put(NS_JEMIAH, -29, 1, n, K_PREP, FS);
        put(NS_JEMIAH, -28, 1, n, K_PREP_BOWLS, FS);
        put(NS_JEMIAH, -27, 1, n, K_PREP, FS);
        put(NS_SINK, -26, 1, n, 0, FS);
        put(NS_JEMIAH, -25, 1, n, K_DISH_RACK, FS);
        for (int x = -34; x <= -30; x++) { put(NS_JEMIAH,x,3,n,K_HOOD,FS); put(NS_JEMIAH,x,4,n,K_DUCT,FS); put(NS_JEMIAH,x,5,n,K_DUCT,FS); }
        for (int x = -29; x <= -25; x++) put(NS_JEMIAH,x,3,n,K_KSHELF,FS);

        for (int z = -42; z <= -41; z++) { put(NS_JEMIAH,-35,1,z,K_FRIDGE_LO,FE); put(NS_JEMIAH,-35,2,z,K_FRIDGE_HI,FE); }
        for (int z = -40; z <= -38; z++) { put(NS_JEMIAH,-35,1,z,K_PREP_BOWLS,FE); put(NS_JEMIAH,-35,3,z,K_KSHELF,FE); }
        put(NS_JEMIAH,-35,1,-36,K_CRATES, FE);put(NS_JEMIAH,-35,1,-35,K_CRATES,FE); put(NS_JEMIAH,-34,1,-35,K_CRATES,FN);

        for (int z = -42; z <= -38; z++) { put(NS_JEMIAH,-25,1,z,z == -40 ? K_PREP_BOWLS : K_PREP,FW); put(NS_JEMIAH,-25,3,z,K_KSHELF,FW); }
        for (int x = -33; x <= -30; x++) put(NS_JEMIAH,x,1,-39,x == -31 ? K_PREP_BOWLS : K_PREP,FS);
        // Island pot racks hang at layer 4 with chain above, split between south and north facing.
        for (int x = -33; x <= -30; x++) { put(NS_JEMIAH,x,4,-39,K_POT_RACK,x < -31 ? FS : FN); CHAINS.put(key2(x,-39),4); }
        for (int x = -29; x <= -27; x++) { put(NS_JEMIAH,x,1,-34,K_PASS,FS); put(NS_JEMIAH,x,3,-35,K_HEAT_LAMP,FS); }
    }
}
