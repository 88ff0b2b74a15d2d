package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.chronopolis.CM;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * The block states the city is built from, parsed once into shorts, and its hashes.
 */
public final class XM {

    private XM() {}

    /** The mod namespace plus the "city_" prefix every city block id carries. */
    static final String NS = "melmelix:city_";

    public static final short AIR = ChronoBuf.AIR;

    // Hull and decks.
    public static final short HULL = id(NS + "hull");
    public static final short DARK = id(NS + "hull_dark");
    public static final short RIB = id(NS + "rib");
    public static final short PIPES = id(NS + "pipes");
    public static final short VENT = id(NS + "vent");
    public static final short WALL = id("polished_blackstone_wall");
    public static final short DECK = id(NS + "deck");
    public static final short MARK = id(NS + "deck_mark");
    public static final short LAND = id(NS + "landing_light");
    public static final short SLAB = id("smooth_stone_slab[type=bottom]");

    // Windows and glass.
    public static final short WIN = id(NS + "window");
    public static final short WIN_BLUE = id(NS + "window_blue");
    public static final short WIN_DARK = id(NS + "window_dark");
    public static final short GLASS = id(NS + "glass");
    public static final short CANOPY = id(NS + "canopy");
    public static final short BLUE_GLASS = id("blue_stained_glass");

    // Industry and cargo.
    public static final short TANK = id(NS + "tank");
    public static final short STACK = id(NS + "smokestack");
    public static final short CARGO = id(NS + "cargo");
    public static final short CRATE = id(NS + "crate");
    public static final short BARREL = id("barrel[facing=up]");
    public static final short SKIFF = id(NS + "skiff");
    public static final short CHAIN = id("chain[axis=y]");
    public static final short ROD = id("lightning_rod[facing=up]");

    // Light and signs.
    public static final short LAMP = id(NS + "lamp");
    public static final short NEON_M = id(NS + "neon_magenta");
    public static final short NEON_C = id(NS + "neon_cyan");
    public static final short NEON_G = id(NS + "neon_green");
    public static final short SIGN = id(NS + "sign");
    public static final short LANTERN = id("lantern[hanging=true]");
    public static final short LANTERN_UP = id("lantern[hanging=false]");
    public static final short SOUL = id("soul_lantern[hanging=true]");
    public static final short END_ROD = id("end_rod[facing=up]");

    // Venues.
    public static final short GOLD = id(NS + "gold");
    public static final short TERRACE = id(NS + "terrace");
    public static final short COUNTER = id(NS + "bar_counter");
    public static final short LIFT = id(NS + "lift");
    public static final short HOLO = id(NS + "holo");
    public static final short TABLE = id(NS + "table_lamp");
    public static final short DRINKS = id(NS + "drinks");
    public static final short AWNING = id(NS + "awning");
    public static final short CARPET_C = id("cyan_carpet");
    public static final short CARPET_O = id("orange_carpet");
    public static final short CARPET_P = id("purple_carpet");
    public static final short CARPET_R = id("red_carpet");
    public static final short POT = id("decorated_pot");
    public static final short LEAVES = id("flowering_azalea_leaves[persistent=true]");
    public static final short SHROOM = id("shroomlight");
    public static final short AMETHYST = id("amethyst_block");

    static short id(String spec) {
        return ChronoBuf.id(spec);
    }

    /** A city seat turned to {@code facing}. */
    public static short seat(String facing) {
        return id(NS + "seat[facing=" + facing + "]");
    }

    /** A railing (gold or black) connected toward north, east, south and west as given. */
    public static short rail(boolean gold, boolean n, boolean e, boolean s, boolean w) {
        return id(NS + (gold ? "gold_rail" : "rail") + "[east=" + e + ",north=" + n + ",south=" + s
                + ",waterlogged=false,west=" + w + "]");
    }

    /** One tile of the 16 x 16 mural. */
    public static short mural(int col, int row) {
        return id(NS + "mural[col=" + col + ",row=" + row + "]");
    }

    /** 2D hash of {@code (a, b)}, salted into the city's own range. */
    public static double h(long a, long b, long salt) {
        // Adding 7000 keeps the city's hash streams apart from the other sites' small salts.
        return CM.h(a, b, 7000L + salt);
    }

    /** 3D hash of {@code (a, b, c)}, salted into the city's own range. */
    public static double h3(long a, long b, long c, long salt) {
        return CM.h3(a, b, c, 7000L + salt);
    }
}
