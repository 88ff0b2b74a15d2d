/*
 * Turns each block-state spec the Construct uses into a short id through ChronoBuf.id, once, while
 * the class initialises, so building code can fill a ChronoBuf with plain numbers. Specs without a
 * namespace name vanilla blocks, and those with NS name the blocks ConstructRegistry registers.
 * Bracketed property values pick one state, so the bottom and top slabs are separate ids. Two ids
 * and both hashes come from the Chronopolis palette CM.
 */
package com.melmelix.quantum.realm.construct;

import com.melmelix.quantum.realm.chronopolis.CM;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * The block states the Construct is built from, parsed once into shorts.
 */
public final class KM {

    private KM() {}

    /**
     * Prefix for the mod's own blocks; the name after it must match an id registered in
     * ConstructRegistry, e.g. construct_plate.
     */
    static final String NS = "melmelix:";

    public static final short AIR = ChronoBuf.AIR;
    /**
     * cave_air is parsed as its own id, distinct from AIR, so either can be placed.
     */
    public static final short CLEAR = id("cave_air");

    public static final short PLATE = id(NS + "construct_plate");
    public static final short PANEL = id(NS + "construct_panel");
    public static final short RIB = id(NS + "construct_rib");
    public static final short FLOOR = id(NS + "construct_floor");
    public static final short FDARK = id(NS + "construct_floor_dark");
    public static final short GLASS = id(NS + "construct_glass");
    public static final short LIGHT = id(NS + "construct_light");
    public static final short GLOW = id(NS + "construct_glow");
    public static final short CONDUIT = id(NS + "construct_conduit");
    public static final short RELIC = id(NS + "construct_relic");
    public static final short GRATE = id(NS + "construct_grate");
    public static final short CORE = id(NS + "construct_core");
    /** Shared with the Chronopolis palette. */
    public static final short LAB_LIGHT = CM.LIGHT;
    public static final short SLATE = CM.SLATE;

    public static final short MOSS = id("moss_block");
    public static final short WATER = id("water");

    public static final short QUARTZ = id("smooth_quartz");
    public static final short SLAB = id("smooth_quartz_slab[type=bottom]");
    public static final short SLAB_TOP = id("smooth_quartz_slab[type=top]");
    public static final short ROD = id("end_rod[facing=up]");
    public static final short ROD_DOWN = id("end_rod[facing=down]");
    public static final short CHAIN = id("chain[axis=y]");

    public static final short LOG = id("birch_log[axis=y]");
    public static final short LEAF = id("azalea_leaves[persistent=true]");
    public static final short BLOOM = id("flowering_azalea_leaves[persistent=true]");
    public static final short SHROOM = id("shroomlight");
    public static final short BARREL = id("barrel[facing=up]");
    public static final short SHELF = id("bookshelf");

    public static final short AMETHYST = id("amethyst_block");
    public static final short CLUSTER = id("amethyst_cluster[facing=up]");

    public static final short IRON = id("iron_block");

    public static final short BONE = id("bone_block[axis=y]");
    public static final short CARPET = id("light_blue_carpet");
    public static final short CARPET_W = id("white_carpet");
    public static final short CANDLE = id("candle[candles=3,lit=true]");
    public static final short CAKE = id("cake");
    public static final short LILY = id("lily_pad");
    /**
     * The spec sets waterlogged=true, so this state holds water in the same cell.
     */
    public static final short PICKLE = id("sea_pickle[pickles=3,waterlogged=true]");
    public static final short FERN = id("fern");
    public static final short AZALEA = id("flowering_azalea");
    public static final short BERRY = id("sweet_berry_bush[age=3]");
    public static final short TORCHFLOWER = id("torchflower");
    public static final short POT = id("decorated_pot");
    public static final short LAVA_VAT = id("lava_cauldron");
    public static final short CAMPFIRE = id("campfire[lit=true]");
    /**
     * Each entry is parsed to its own id; the order of entries decides which index gives which
     * flower.
     */
    public static final short[] FLOWERS = {
        id("azure_bluet"), id("oxeye_daisy"), id("blue_orchid"),
        id("white_tulip"), id("allium"), id("lily_of_the_valley")
    };
    public static final short[] POTTED = {
        id("potted_fern"), id("potted_azalea_bush"),
        id("potted_blue_orchid"), id("potted_flowering_azalea_bush")
    };

    /**
     * Every constant above goes through here, in declaration order, when KM is first loaded.
     */
    static short id(String spec) {
        return ChronoBuf.id(spec);
    }

    /** A bottom-half smooth quartz stair with the given {@code facing}. */
    public static short stairs(String facing) {
        // Builds and parses the spec on each call; facing must be a facing name such as north, and
        // the half is always bottom.
        return id("smooth_quartz_stairs[facing=" + facing + ",half=bottom]");
    }

    /** One half of a white bed; {@code head} picks the head or the foot part. */
    public static short bed(String facing, boolean head) {
        // For example, bed("east", true) parses white_bed[facing=east,part=head]; a whole bed
        // needs both parts.
        return id("white_bed[facing=" + facing + ",part=" + (head ? "head" : "foot") + "]");
    }

    /** 2D hash of {@code (a, b)}, salted into the Construct's own range. */
    public static double h(long a, long b, long salt) {
        // The salt is offset by 5000 before it reaches CM.h, so salt 3 here hashes as salt 5003
        // there.
        return CM.h(a, b, 5000L + salt);
    }

    /** 3D hash of {@code (a, b, c)}, salted into the Construct's own range. */
    public static double h3(long a, long b, long c, long salt) {
        // Same offset as h: h3(a, b, c, 0) equals CM.h3(a, b, c, 5000).
        return CM.h3(a, b, c, 5000L + salt);
    }
}
