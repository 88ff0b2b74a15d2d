package com.melmelix.world.wakanda.depths;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.world.wakanda.WNoise;

/**
 * The palette of the deep: block ids resolved through {@link ChronoBuf}, plus the seeded noise the
 * depths use to pick rock.
 */
public final class DM {
    static final String NS = "melmelix:";

    private DM() {}

    static short id(String spec) {
        return ChronoBuf.id(spec);
    }

    // Own tech.
    public static final short AIR = ChronoBuf.AIR;
    public static final short PLATE = id(NS + "depths_plate");
    public static final short PANEL = id(NS + "depths_panel");
    public static final short FLOOR = id(NS + "depths_floor");
    public static final short CHANNEL = id(NS + "depths_channel");
    public static final short LIGHT = id(NS + "depths_light");
    public static final short CONDUIT = id(NS + "depths_conduit");
    public static final short GRATE = id(NS + "depths_grate");
    public static final short GLASS = id(NS + "depths_glass");
    public static final short DEPOSIT = id(NS + "depths_deposit");
    public static final short CORE = id(NS + "depths_core");
    public static final short MACHINE = id(NS + "depths_machine");
    public static final short WRECK = id(NS + "depths_wreck");
    public static final short HOT = id(NS + "depths_hot");
    public static final short FIELD = id(NS + "depths_field");
    public static final short LIFT = id(NS + "depths_lift");
    public static final short TERMINAL = id(NS + "depths_terminal");

    // Vibranium.
    public static final short VEIN = id(NS + "vibranium_vein");
    public static final short RAW = id(NS + "raw_vibranium_block");
    public static final short VIB = id(NS + "vibranium_block");
    public static final short TRIM = id(NS + "vibranium_trim");
    public static final short WPANEL = id(NS + "wakandan_panel_dark");

    // Deep vanilla stone.
    public static final short DEEP = id("deepslate");
    public static final short COBBLED = id("cobbled_deepslate");
    public static final short BASALT = id("smooth_basalt");
    public static final short BLACK = id("blackstone");
    public static final short TUFF = id("tuff");
    public static final short STONE = id("stone");
    public static final short ANDESITE = id("andesite");
    public static final short GRAVEL = id("gravel");
    public static final short COARSE = id("coarse_dirt");
    public static final short COAL = id("coal_block");
    public static final short POLISHED = id("polished_deepslate");

    // Furnishing.
    public static final short SLAB = id("polished_deepslate_slab[type=bottom]");
    public static final short SLAB_TOP = id("polished_deepslate_slab[type=top]");

    public static short stairs(String facing) {
        return id("polished_deepslate_stairs[facing=" + facing + ",half=bottom]");
    }

    public static final short BARS = id("iron_bars");
    public static final short CHAIN = id("chain[axis=y]");
    // Horizontal chains.
    public static final short CHAIN_Z = id("chain[axis=z]");
    public static final short CHAIN_X = id("chain[axis=x]");
    public static final short BARREL = id("barrel[facing=up]");
    public static final short RAIL_Z = id("rail[shape=north_south]");
    public static final short IRON = id("iron_block");
    public static final short ROD = id("end_rod[facing=up]");
    public static final short ROD_DOWN = id("end_rod[facing=down]");
    public static final short LANTERN = id("soul_lantern[hanging=true]");
    public static final short TINTED = id("tinted_glass");
    public static final short RED = id("red_terracotta");
    public static final short GREEN = id("green_terracotta");
    public static final short WALL = id("polished_deepslate_wall");

    /** Seeded noise channel for the deep. */
    public static final WNoise N = new WNoise(36757143L);
    /** A second, independent channel. */
    public static final WNoise N2 = new WNoise(36757144L);

    /** Seeded hash noise at a column. */
    public static double h(int x, int z, long salt) {
        // The salt only offsets the seed, so the same salt at the same column always gives the
        // same value; different salts act as separate channels.
        return WNoise.hash(91029504L + salt, x, z);
    }

    /** Seeded hash noise at a block, with the height folded into the seed. */
    public static double h3(int x, int y, int z, long salt) {
        // Folding y into the seed gives each layer its own pattern; the multiply wraps in long
        // arithmetic, which is fine for a seed. Salt times 31 keeps salts 1 to 4 from landing on
        // one seed at nearby heights.
        return WNoise.hash(91029504L + salt * 31 + y * 2654435761L, x, z);
    }

    /**
     * Rock for the walls and floor. A vibranium vein where the fine noise falls under {@code glitter},
     * otherwise mostly deepslate with cobbled deepslate, basalt, blackstone and tuff.
     */
    public static short rock(int x, int y, int z, double glitter) {
        // The vein test uses the fine noise directly, so a glitter of 0 gives no veins and raising
        // it only adds vein blocks.
        double veinA = h3(x, y, z, 1);
        if (veinA < glitter) return VEIN;
        // Halving the coordinates makes the coarse noise change every two blocks, giving patches
        // of 2x2x2; the shift floors negatives, so -1 and -2 share a cell.
        double macro = h3(x >> 1, y >> 1, z >> 1, 2), micro = veinA;
        // For example macro 0.5 and micro 0.2 give 0.41, deepslate. The thresholds assume both
        // inputs lie in 0 to 1.
        double m = macro * 0.7 + micro * 0.3; // coarse noise dominates, fine noise roughens it
        // A block that just missed being a vein has low micro noise, so it leans toward deepslate
        // here.
        if (m < 0.46) return DEEP;
        if (m < 0.62) return COBBLED;
        if (m < 0.78) return BASALT;
        if (m < 0.92) return BLACK;
        return TUFF;
    }

    /** Rougher, lighter rock for crags. */
    public static short crag(int x, int y, int z) {
        // The same 0.7 and 0.3 blend as rock, with salts 3 and 4 so crags do not mirror the walls,
        // and with no vein test.
        double m = h3(x >> 1, y >> 1, z >> 1, 3) * 0.7 + h3(x, y, z, 4) * 0.3;
        if (m < 0.50) return STONE;
        if (m < 0.68) return ANDESITE;
        if (m < 0.84) return TUFF;
        if (m < 0.95) return COBBLED;
        return DEEP;
    }
}
