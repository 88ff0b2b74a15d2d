/*
 * Gives short ids for the foundry's block specs: vanilla specs are passed bare, mod specs get the
 * NS prefix, and a few constants reuse values from KM and ChronoBuf. The fixed specs are resolved
 * once, when the class is initialized, and the factory methods build a spec from their facing or
 * part arguments on each call.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.construct.KM;

/**
 * Foundry block specs resolved to ids through {@link ChronoBuf#id}.
 */
public final class FM {

    /**
     * Prefix joined to every mod-owned spec; vanilla specs such as "lava" are passed without it.
     */
    static final String NS = "melmelix:";

    private FM() {}

    public static final short AIR = ChronoBuf.AIR;
    /**
     * Each of these is resolved once, during class initialization, so later reads are plain field
     * accesses with no lookup.
     */
    public static final short STEEL = id(NS + "foundry_steel"),
            HULL = id(NS + "foundry_hull"),
            RUST = id(NS + "foundry_rust");
    public static final short DECK = id(NS + "foundry_deck"),
            GRATE = id(NS + "foundry_grate");
    public static final short BEAM = id(NS + "foundry_beam");
    public static final short HAZ = id(NS + "foundry_hazard");
    public static final short PIPE = id(NS + "foundry_pipe"),
            BELT = id(NS + "foundry_belt"),
            DOOR = id(NS + "foundry_blast_door"),
            LAMP_ON = id(NS + "foundry_lamp[lit=true]"),
            LAMP_OFF = id(NS + "foundry_lamp[lit=false]"),
            WARN_ON = id(NS + "foundry_warning[lit=true]"),
            WARN_OFF = id(NS + "foundry_warning[lit=false]");
    public static final short LAVA = id("lava"), WATER = id("water"), MAGMA = id("magma_block");
    public static final short CHAIN = id("chain[axis=y]");
    public static final short BARS_U = id("iron_bars[east=true,west=true]"),
            BARS_V = id("iron_bars[north=true,south=true]"),
            BARS_X = id("iron_bars[east=true,west=true,north=true,south=true]");
    public static final short TILES = id("deepslate_tiles");
    public static final short GLASS_B = id("light_blue_stained_glass"),
            GLASS_W = id("white_stained_glass"),
            GLASS_G = id("light_gray_stained_glass"),
            GLASS_O = id("orange_stained_glass");
    public static final short SOOT = id("blackstone"), COAL = id("coal_block");
    /**
     * BARREL and the later KM aliases copy KM's ids, so FM and KM give the same value for those
     * blocks.
     */
    public static final short BARREL = KM.BARREL,
            BARREL_OPEN = id("barrel[facing=up,open=true]");
    public static final short ROD_DOWN = id("lightning_rod[facing=down]"),
            ROD_UP = id("lightning_rod[facing=up]"),
            ROD_E = id("lightning_rod[facing=east]"),
            ROD_W = id("lightning_rod[facing=west]");
    public static final short CAULDRON = id("cauldron");
    public static final short ANVIL = id("damaged_anvil[facing=north]");
    public static final short POT = id("decorated_pot");
    public static final short CANDLE = id("candle[candles=2,lit=false]"),
            CAMPFIRE = id("campfire[lit=false]");
    public static final short CARPET = id("gray_carpet");
    public static final short STAND = id("brewing_stand"),
            CRAFT = id("crafting_table");
    public static final short COLD = KM.LIGHT;
    public static final short GLOW = KM.GLOW;
    public static final short CONDUIT = KM.CONDUIT,
            CORE = KM.CORE;
    public static final short PLATE = KM.PLATE,
            PANEL = KM.PANEL,
            RIB = KM.RIB;
    /** Signal device spec, turned to face north. */
    public static final short DEVICE = id("melmelix:pym_signal_device[facing=south]"
            .replace("facing=south", "facing=north"));

    /**
     * Single point through which every constant and factory here gets its id.
     */
    static short id(String spec) {
        return ChronoBuf.id(spec);
    }

    /** Bottom-half polished deepslate stairs facing {@code facing}. */
    public static short stairs(String facing) {
        return id("polished_deepslate_stairs[facing=" + facing + ",half=bottom]");
    }

    /**
     * The part value is inserted as-is into the part property, whose values on FoundryBlocks.Part
     * are the PartKind names head, torso, legs and limb.
     */
    public static short part(String part, String facing) {
        return id(NS + "foundry_part[part=" + part + ",facing=" + facing + "]");
    }

    /**
     * The boolean joins the string as "true" or "false", so terminal("east", true) resolves
     * "melmelix:foundry_terminal[facing=east,lit=true]".
     */
    public static short terminal(String facing, boolean lit) {
        return id(NS + "foundry_terminal[facing=" + facing + ",lit=" + lit + "]");
    }

    /**
     * Always asks for turn=0, the lowest value of FoundryBlocks.TURN.
     */
    public static short valve(String facing) {
        return id(NS + "foundry_valve[facing=" + facing + ",turn=0]");
    }

    /**
     * Always resolves the unlit state.
     */
    public static short sw(String facing) {
        return id(NS + "foundry_switch[facing=" + facing + ",lit=false]");
    }

    public static short note(String facing) {
        return id(NS + "foundry_note[facing=" + facing + "]");
    }

    /**
     * Index i is i quarter turns clockwise from north.
     */
    static final String[] DIRS = {"north", "east", "south", "west"};

    /** Maps a fraction of a full turn to a horizontal direction name. */
    public static String dir(double h) {
        // Scales to quarter turns, truncates toward zero and masks into 0..3: h=0.3 gives 1
        // (east), h=1.6 gives 6&3=2 (south), h=-0.3 gives -1&3=3 (west), h=-0.1 gives 0 (north).
        return DIRS[(int) (h * 4) & 3];
    }
}
