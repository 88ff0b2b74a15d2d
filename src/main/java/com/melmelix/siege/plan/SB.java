/*
 * Builds a fixed block palette during class initialisation and provides small deterministic noise
 * helpers. Each reg call appends one spec string and one colour-and-flags pair to two parallel
 * lists, and the returned index becomes that block's public code. Static initialisers run in
 * textual order, so codes follow declaration order, and SPECS and INFO must stay declared above
 * the first constant or reg would find them still null. The spec, rgb, flags and solid methods
 * read back through the same code. The hash and noise methods share no state with the palette and
 * depend only on their arguments.
 */
package com.melmelix.siege.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds each palette block's registry spec, a representative colour, and
 * behaviour flags. Blocks are referenced by integer code, the index of their
 * registration.
 */
public final class SB {
    /**
     * The class has no instances; every member is static and is reached through the class name.
     */
    private SB() {
    }

    /**
     * The flags are distinct powers of two, so they combine with | and are tested with &; for
     * example THIN | CLEAR | GLOW is 0x07.
     */
    public static final int GLOW = 0x01;
    public static final int THIN = 0x02;
    public static final int CLEAR = 0x04;
    public static final int LIQUID = 0x08;

    /**
     * SPECS and INFO are parallel lists: position i in each describes code i, and reg keeps their
     * lengths equal.
     */
    private static final List<String> SPECS = new ArrayList<>();
    /**
     * Each entry is a two-element array holding the 0xRRGGBB colour at index 0 and the flag bits
     * at index 1.
     */
    private static final List<int[]> INFO = new ArrayList<>();

    /**
     * reg returns the new entry's index, which is the list size minus one after adding. The first
     * call returns 0 (NONE) and the second returns 1 (AIR). Duplicate specs are not rejected, and
     * each registration gets its own code.
     */
    private static int reg(String spec, int rgb, int flags) {
        // A spec without a colon gets the "minecraft:" namespace added, so "air" is stored as
        // "minecraft:air". Specs that already name a namespace, such as "melmelix:...", are
        // kept as written. The check only looks for a colon, and block-state brackets contain
        // none.
        SPECS.add(spec.indexOf(':') < 0 ? "minecraft:" + spec : spec);
        // Both lists are appended before the size is read, so the returned code is valid in both.
        INFO.add(new int[] { rgb, flags });
        // SPECS.size() - 1 equals INFO's last index only because both lists grow together in this
        // method.
        return SPECS.size() - 1;
    }

    /**
     * A flag value of 0 means an opaque, full, non-glowing block, which solid() reports as true.
     */
    private static int reg(String spec, int rgb) {
        return reg(spec, rgb, 0);
    }

    /**
     * The code is a list index; a negative value or one at or above count() makes List.get throw
     * IndexOutOfBoundsException.
     */
    public static String spec(int code) {
        return SPECS.get(code);
    }

    /**
     * The value is a plain 24-bit RGB colour with no alpha byte; for example, 0x7F7F7F for STONE.
     */
    public static int rgb(int code) {
        return INFO.get(code)[0];
    }

    /**
     * The result is the bitwise OR of whatever flags were passed at registration, or 0 through the
     * two-argument reg.
     */
    public static int flags(int code) {
        return INFO.get(code)[1];
    }

    /**
     * Valid codes run from 0 to count() - 1. The count is fixed once class initialisation has run
     * every reg call.
     */
    public static int count() {
        return SPECS.size();
    }

    // Both map to air; AIR carries the CLEAR flag, and no code up to AIR
    // counts as solid.
    public static final int NONE = reg("air", 0x000000);
    /**
     * NONE gets code 0 and AIR gets code 1. Both store the spec "minecraft:air", and only AIR is
     * flagged CLEAR.
     */
    public static final int AIR = reg("air", 0x000000, CLEAR);

    // natural terrain
    public static final int GRASS = reg("grass_block", 0x5E9A44);
    public static final int DIRT = reg("dirt", 0x8B6A47);
    public static final int COARSE = reg("coarse_dirt", 0x77553A);
    public static final int MOSS = reg("moss_block", 0x5A7D2E);
    public static final int STONE = reg("stone", 0x7F7F7F);
    public static final int ANDESITE = reg("andesite", 0x888888);
    public static final int TUFF = reg("tuff", 0x6C6D66);
    public static final int DEEPSLATE = reg("deepslate", 0x505053);
    public static final int COBBLED_DEEP = reg("cobbled_deepslate", 0x4D4D50);
    public static final int GRAVEL = reg("gravel", 0x84807E);
    public static final int BASALT = reg("smooth_basalt", 0x48484E);
    public static final int BLACKSTONE_RAW = reg("blackstone", 0x2A2529);
    public static final int COAL = reg("coal_block", 0x161616);
    public static final int MAGMA = reg("magma_block", 0x8E3F1C, GLOW);
    public static final int CALCITE = reg("calcite", 0xDEDFDA);
    public static final int SAND = reg("sand", 0xDCCFA0);
    public static final int WATER = reg("water", 0x3F76E4, LIQUID | CLEAR);
    public static final int SNOW = reg("snow_block", 0xF4FAFA);
    public static final int PACKED_MUD = reg("packed_mud", 0x8E6B50);
    public static final int ROOTED = reg("rooted_dirt", 0x90674C);
    public static final int PODZOL = reg("podzol", 0x5A3F18);

    // masonry and decorative blocks
    public static final int BLACKSTONE = reg("polished_blackstone", 0x35303B);
    public static final int BLACK_BRICKS = reg("polished_blackstone_bricks", 0x302B33);
    public static final int CRACKED_BLACK = reg("cracked_polished_blackstone_bricks", 0x2C2830);
    public static final int CHISELED_BLACK = reg("chiseled_polished_blackstone", 0x352F3A);
    /**
     * The bottom slab is flagged THIN, so solid() returns false for it.
     */
    public static final int BLACK_SLAB = reg("polished_blackstone_slab[type=bottom]", 0x35303B, THIN);
    /** Top-half slab matching BLACK_SLAB. */
    public static final int BLACK_SLAB_TOP = reg("polished_blackstone_slab[type=top]", 0x35303B);
    public static final int GILDED = reg("gilded_blackstone", 0x55402A);
    public static final int DEEP_TILES = reg("deepslate_tiles", 0x363639);
    public static final int CRACKED_TILES = reg("cracked_deepslate_tiles", 0x333336);
    public static final int POLISHED_DEEP = reg("polished_deepslate", 0x484849);
    public static final int CHISELED_DEEP = reg("chiseled_deepslate", 0x3A3A3C);
    public static final int SANDSTONE = reg("smooth_sandstone", 0xDFD3A5);
    public static final int CUT_SANDSTONE = reg("cut_sandstone", 0xDACD9E);
    public static final int CHISELED_SAND = reg("chiseled_sandstone", 0xCFC08C);
    public static final int SAND_SLAB = reg("smooth_sandstone_slab[type=bottom]", 0xDFD3A5, THIN);
    public static final int SAND_SLAB_TOP = reg("smooth_sandstone_slab[type=top]", 0xDFD3A5);
    public static final int RED_SAND = reg("smooth_red_sandstone", 0xB5622A);
    public static final int CHISELED_RED = reg("chiseled_red_sandstone", 0xAE5E28);
    public static final int TC_ORANGE = reg("orange_terracotta", 0xA05325);
    public static final int TC_BROWN = reg("brown_terracotta", 0x4D3324);
    public static final int TC_WHITE = reg("white_terracotta", 0xD1B2A1);
    public static final int TC_YELLOW = reg("yellow_terracotta", 0xBA8523);
    public static final int TC_BLACK = reg("black_terracotta", 0x251610);
    public static final int STONE_BRICKS = reg("stone_bricks", 0x7B7B7B);
    public static final int CRACKED_BRICKS = reg("cracked_stone_bricks", 0x767676);
    public static final int MOSSY_BRICKS = reg("mossy_stone_bricks", 0x73796A);
    public static final int COPPER = reg("waxed_cut_copper", 0xBF6B4D);
    /** See-through waxed copper grate. */
    public static final int COPPER_GRATE = reg("waxed_copper_grate", 0xC0705A, CLEAR);
    public static final int GOLD = reg("gold_block", 0xF5D84A);
    public static final int RAW_GOLD = reg("raw_gold_block", 0xDDA436);

    // blocks from the melmelix mod
    public static final int PANEL = reg("melmelix:wakandan_panel", 0xB0662E);
    public static final int PANEL_DARK = reg("melmelix:wakandan_panel_dark", 0x5A3E28);
    public static final int TRIM = reg("melmelix:vibranium_trim", 0x3C3A48);
    public static final int STRIP = reg("melmelix:cyan_light_strip", 0x6FF2F0, GLOW);
    public static final int PATTERN_GLASS = reg("melmelix:patterned_glass", 0x9C7A3E, CLEAR);

    public static final int GLASS_PURPLE = reg("purple_stained_glass", 0x7A3FB0, CLEAR);
    public static final int GLASS_ORANGE = reg("orange_stained_glass", 0xD17C30, CLEAR);
    public static final int GLASS_BLUE = reg("light_blue_stained_glass", 0x66A6DE, CLEAR);
    public static final int TINTED = reg("tinted_glass", 0x2E2833, CLEAR);
    public static final int GLASS = reg("glass", 0xC0DCE0, CLEAR);
    public static final int IRON = reg("iron_block", 0xD8D8D8);
    public static final int NETHERITE = reg("netherite_block", 0x443F41);
    public static final int OBSIDIAN = reg("obsidian", 0x15101F);
    public static final int CRYING = reg("crying_obsidian", 0x2A0A5A, GLOW);
    public static final int AMETHYST = reg("amethyst_block", 0x8A63C8);
    public static final int BUD = reg("budding_amethyst", 0x8560C0);
    public static final int PURPUR = reg("purpur_block", 0xA97DA9);
    public static final int QUARTZ = reg("smooth_quartz", 0xECE6DF);

    /**
     * Each facing is a separate code with its own block-state spec, and all four share one colour.
     */
    public static final int STAIR_N = reg("polished_blackstone_brick_stairs[facing=north]", 0x302B33, THIN);
    public static final int STAIR_S = reg("polished_blackstone_brick_stairs[facing=south]", 0x302B33, THIN);
    public static final int STAIR_E = reg("polished_blackstone_brick_stairs[facing=east]", 0x302B33, THIN);
    public static final int STAIR_W = reg("polished_blackstone_brick_stairs[facing=west]", 0x302B33, THIN);
    public static final int SSTAIR_N = reg("smooth_sandstone_stairs[facing=north]", 0xDFD3A5, THIN);
    public static final int SSTAIR_S = reg("smooth_sandstone_stairs[facing=south]", 0xDFD3A5, THIN);
    public static final int SSTAIR_E = reg("smooth_sandstone_stairs[facing=east]", 0xDFD3A5, THIN);
    public static final int SSTAIR_W = reg("smooth_sandstone_stairs[facing=west]", 0xDFD3A5, THIN);
    /**
     * THIN | CLEAR keeps ladders out of solid(), so each ladder is non-solid on two counts.
     */
    public static final int LADDER_N = reg("ladder[facing=north]", 0x9C7A48, THIN | CLEAR);
    public static final int LADDER_S = reg("ladder[facing=south]", 0x9C7A48, THIN | CLEAR);
    public static final int LADDER_E = reg("ladder[facing=east]", 0x9C7A48, THIN | CLEAR);
    public static final int LADDER_W = reg("ladder[facing=west]", 0x9C7A48, THIN | CLEAR);
    public static final int ACACIA_LOG = reg("acacia_log", 0x676157);
    public static final int ACACIA_WOOD = reg("acacia_wood", 0x676157);
    public static final int ACACIA_LEAVES = reg("acacia_leaves[persistent=true]", 0x6A7039, CLEAR);
    public static final int DARK_LOG = reg("dark_oak_log", 0x3C2E1A);
    public static final int DARK_WOOD = reg("dark_oak_wood", 0x3C2E1A);
    public static final int DARK_PLANKS = reg("dark_oak_planks", 0x43301A);
    public static final int DARK_LEAVES = reg("dark_oak_leaves[persistent=true]", 0x3A6B22, CLEAR);
    public static final int AZALEA = reg("flowering_azalea_leaves[persistent=true]", 0x6E8E3C, CLEAR);
    public static final int CHERRY_LEAVES = reg("cherry_leaves[persistent=true]", 0xE8B4D8, CLEAR);
    public static final int SHORT_GRASS = reg("short_grass", 0x5E9640, THIN | CLEAR);
    public static final int FERN = reg("fern", 0x5A8A3C, THIN | CLEAR);
    public static final int ALLIUM = reg("allium", 0xB060D0, THIN | CLEAR);
    public static final int ORCHID = reg("blue_orchid", 0x2FA8E8, THIN | CLEAR);
    public static final int CORNFLOWER = reg("cornflower", 0x466AEB, THIN | CLEAR);
    public static final int LILAC = reg("lilac[half=lower]", 0xB98ACB, THIN | CLEAR);
    public static final int LILAC_TOP = reg("lilac[half=upper]", 0xB98ACB, THIN | CLEAR);
    /**
     * This block carries all three visual flags (0x07). It comes from the melmelix namespace, so
     * reg keeps the spec as written.
     */
    public static final int HERB = reg("melmelix:heart_herb", 0xB45CFF, THIN | CLEAR | GLOW);
    public static final int MOSS_CARPET = reg("moss_carpet", 0x5A7D2E, THIN | CLEAR);
    public static final int HAY = reg("hay_block", 0xC9A43A);
    public static final int WOOL_PURPLE = reg("purple_wool", 0x7A2AAD);
    public static final int WOOL_BLACK = reg("black_wool", 0x141519);
    public static final int WOOL_ORANGE = reg("orange_wool", 0xF07613);
    public static final int WOOL_RED = reg("red_wool", 0xA12722);
    public static final int WOOL_YELLOW = reg("yellow_wool", 0xF8C527);
    public static final int WOOL_WHITE = reg("white_wool", 0xE9ECEC);
    public static final int WOOL_CYAN = reg("cyan_wool", 0x158991);
    public static final int CARPET_PURPLE = reg("purple_carpet", 0x7A2AAD, THIN | CLEAR);
    public static final int CARPET_BLACK = reg("black_carpet", 0x141519, THIN | CLEAR);
    public static final int CARPET_ORANGE = reg("orange_carpet", 0xF07613, THIN | CLEAR);
    public static final int CARPET_WHITE = reg("white_carpet", 0xE9ECEC, THIN | CLEAR);
    public static final int BARREL = reg("barrel[facing=up]", 0x8C6A3E);
    /**
     * Scaffolding is CLEAR but not THIN; either flag alone is enough to make solid() return false.
     */
    public static final int SCAFFOLD = reg("scaffolding[bottom=false,distance=0]", 0xC8A86A, CLEAR);
    public static final int MELON = reg("melon", 0x6E9B2C);
    public static final int PUMPKIN = reg("pumpkin", 0xD88A2A);
    public static final int NYLIUM = reg("warped_nylium", 0x2B7265);
    public static final int SPROUTS = reg("nether_sprouts", 0x14B485, THIN | CLEAR);
    public static final int WARPED_ROOTS = reg("warped_roots", 0x14A08A, THIN | CLEAR);
    public static final int SCULK = reg("sculk", 0x0C1E28);
    public static final int MYCELIUM = reg("mycelium", 0x5E5168);
    public static final int DEAD_BUSH = reg("dead_bush", 0x6B5A4A, THIN | CLEAR);

    public static final int LANTERN = reg("lantern", 0xE8A23A, THIN | CLEAR | GLOW);
    public static final int LANTERN_HANG = reg("lantern[hanging=true]", 0xE8A23A, THIN | CLEAR | GLOW);
    public static final int SOUL_LANTERN = reg("soul_lantern", 0x52D8E8, THIN | CLEAR | GLOW);
    public static final int SOUL_HANG = reg("soul_lantern[hanging=true]", 0x52D8E8, THIN | CLEAR | GLOW);
    public static final int SOUL_FIRE = reg("soul_campfire[lit=true]", 0x52D8E8, THIN | CLEAR | GLOW);
    public static final int CAMPFIRE = reg("campfire[lit=true]", 0xF08A28, THIN | CLEAR | GLOW);
    public static final int CAMPFIRE_OUT = reg("campfire[lit=false]", 0x4A3A2A, THIN | CLEAR);
    public static final int SEA_LANTERN = reg("sea_lantern", 0xD6F0EA, GLOW);
    public static final int SHROOMLIGHT = reg("shroomlight", 0xF09A48, GLOW);
    public static final int PEARL = reg("pearlescent_froglight", 0xF0D8E8, GLOW);
    public static final int OCHRE = reg("ochre_froglight", 0xF5E7A0, GLOW);
    public static final int VERDANT = reg("verdant_froglight", 0xD8F2C8, GLOW);
    public static final int END_ROD = reg("end_rod", 0xF0F0F0, THIN | CLEAR | GLOW);
    public static final int CANDLES = reg("candle[candles=3,lit=true]", 0xE8D8B0, THIN | CLEAR | GLOW);
    public static final int PURPLE_CANDLES = reg("purple_candle[candles=4,lit=true]", 0xB070E0, THIN | CLEAR | GLOW);
    public static final int CLUSTER = reg("amethyst_cluster[facing=up]", 0xC9A8F5, THIN | CLEAR | GLOW);
    public static final int GLOWSTONE = reg("glowstone", 0xF7D57B, GLOW);
    /** Invisible light block, level 13. */
    public static final int LIGHT = reg("light[level=13]", 0x000000, CLEAR | THIN);
    /** Invisible light block, level 8. */
    public static final int LIGHT_DIM = reg("light[level=8]", 0x000000, CLEAR | THIN);
    public static final int BULB = reg("waxed_copper_bulb[lit=true]", 0xF0B060, GLOW);
    public static final int REDSTONE_LAMP = reg("redstone_lamp[lit=true]", 0xE8B060, GLOW);
    public static final int VIBRANIUM = reg("melmelix:vibranium_ore", 0x5E63C8);
    /** Emissive vibranium vein. */
    public static final int VEIN = reg("melmelix:vibranium_vein", 0x7C8CFF, GLOW);
    public static final int LAPIS = reg("lapis_block", 0x1F43A0);
    public static final int BLUE_ICE = reg("blue_ice", 0x74A8FA);
    /** Vertical chain. */
    public static final int CHAIN = reg("chain[axis=y]", 0x3E4450, THIN | CLEAR);
    /** Upright lightning rod. */
    public static final int BANNER_ROD = reg("lightning_rod[facing=up]", 0xC0704A, THIN | CLEAR);

    // utility blocks
    public static final int ANVIL = reg("anvil", 0x444444, THIN);
    public static final int CAULDRON = reg("cauldron", 0x4A4A4A, THIN);

    /**
     * The barrier is flagged CLEAR, so solid() returns false even though it is a full block.
     */
    public static final int BARRIER = reg("barrier", 0x000000, CLEAR);

    // jungle wood
    public static final int JUNGLE_LOG = reg("jungle_log", 0x55442B);
    public static final int JUNGLE_PLANKS = reg("jungle_planks", 0xA0734D);
    public static final int JUNGLE_SLAB = reg("jungle_slab[type=bottom]", 0xA0734D, THIN);
    public static final int JUNGLE_FENCE = reg("jungle_fence", 0xA0734D, THIN | CLEAR);
    public static final int STRIPPED_JUNGLE = reg("stripped_jungle_log", 0xAB8458);
    public static final int JUNGLE_LEAVES = reg("jungle_leaves[persistent=true]", 0x30801E, CLEAR);

    // mud brick
    public static final int MUD_BRICKS = reg("mud_bricks", 0x8A6A50);
    public static final int MUD_WALL = reg("mud_brick_wall", 0x8A6A50, THIN);

    // cobblestone and stone brick
    public static final int COBBLE = reg("cobblestone", 0x7A7A7A);
    public static final int MOSSY_COBBLE = reg("mossy_cobblestone", 0x6E7A60);
    public static final int COBBLE_SLAB = reg("cobblestone_slab[type=bottom]", 0x7A7A7A, THIN);
    public static final int BRICK_SLAB = reg("stone_brick_slab[type=bottom]", 0x7B7B7B, THIN);
    public static final int COBBLE_WALL = reg("cobblestone_wall", 0x7A7A7A, THIN);

    // mud slab, fully hydrated farmland and grown crops
    public static final int MUD_SLAB = reg("mud_brick_slab[type=bottom]", 0x8A6A50, THIN);
    public static final int FARMLAND = reg("farmland[moisture=7]", 0x5C3E22);
    public static final int WHEAT = reg("wheat[age=7]", 0xC8B44A, THIN | CLEAR);
    public static final int CARROTS = reg("carrots[age=7]", 0x4E9A2E, THIN | CLEAR);

    // spruce and snow
    public static final int SPRUCE_LOG = reg("spruce_log", 0x3A2A18);
    public static final int SPRUCE_LEAVES = reg("spruce_leaves[persistent=true]", 0x3A5A3A, CLEAR);
    public static final int SNOW_LAYER = reg("snow[layers=2]", 0xF4FAFA, THIN | CLEAR);
    public static final int POWDER = reg("powder_snow", 0xF4FAFA);

    // spruce planks and chain
    public static final int SPRUCE_PLANKS = reg("spruce_planks", 0x6E5233);
    public static final int SPRUCE_FENCE = reg("spruce_fence", 0x6E5233, THIN | CLEAR);
    /** X-oriented chain. */
    public static final int CHAIN_X = reg("chain[axis=x]", 0x3E4450, THIN | CLEAR);

    // waterside plants
    public static final int LILY = reg("lily_pad", 0x208030, THIN | CLEAR);
    public static final int CANE = reg("sugar_cane", 0x7AB050, THIN | CLEAR);

    // north-facing stairs
    public static final int STAIR_STONE_N = reg("stone_brick_stairs[facing=north]", 0x7B7B7B, THIN);
    public static final int STAIR_COBBLE_N = reg("cobblestone_stairs[facing=north]", 0x7A7A7A, THIN);

    /**
     * The stored spec is "minecraft:gray_carpet" with colour 0x3E4448; the constant's name does
     * not change what gets registered.
     */
    public static final int BLACK_WOOL_CARPET = reg("gray_carpet", 0x3E4448, THIN | CLEAR);

    // note block and sideways hay bale
    public static final int DRUM = reg("note_block", 0x6A4A30);
    /**
     * This is a separate code from HAY because its spec adds the axis=x block state, although both
     * share a colour.
     */
    public static final int TARGET_HAY = reg("hay_block[axis=x]", 0xC9A43A);

    /** True for codes past AIR with neither THIN nor CLEAR set. */
    public static boolean solid(int c) {
        // For example, STONE has flags 0, so the result is true. WATER has LIQUID | CLEAR (0x0C),
        // and 0x0C & 0x06 is 0x04, which gives false. LIQUID and GLOW do not affect the result.
        // Codes 0 and 1 fail c > AIR, and so does any negative code, which short-circuits before
        // flags() can throw. Codes at or past count() reach flags() and throw.
        return c > AIR && (flags(c) & (THIN | CLEAR)) == 0;
    }

    // --- deterministic value noise -------------------------------------------------------
    // Same position + seed always gives the same value in [0, 1).

    public static double hash(long x, long z, long seed) {
        // Each coordinate is multiplied by an odd 64-bit constant and the products are XORed.
        // Overflow simply wraps modulo 2^64 under Java long arithmetic, so any input, negative
        // ones included, is valid.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        // The xor-shift and multiply rounds fold high bits into the low bits, which are the only
        // bits kept on return; without them, nearby inputs would give similar low bits.
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The mask keeps the low 24 bits and dividing by 2^24 (16777216) maps them into [0, 1). A
        // mask of 0 gives 0.0, and 0xFFFFFF gives 16777215/16777216, just under 1. Every step is
        // exact in a double.
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    /** 3D hash, folded into the 2D one. */
    public static double hash3(long x, long y, long z, long seed) {
        // y is folded into both 2D arguments with different multipliers, so changing y shifts x
        // and z at once. Because three values collapse to two, distinct (x, y, z) triples can
        // share a result.
        return hash(x * 31L + y * 1013L, z * 17L - y * 7L, seed);
    }

    /** Bilinear value noise at frequency 1, smoothstep-interpolated. */
    public static double noise(double x, double z, long seed) {
        // Math.floor is used before the cast so that negative inputs round down. For x = -0.25, x0
        // is -1 and fx is 0.75, whereas a plain cast would give 0 and a negative fraction.
        long x0 = (long) Math.floor(x);
        long z0 = (long) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep 3t² − 2t³ keeps 0 and 1 fixed and flattens the slope at lattice points. For
        // example, t = 0.25 becomes 0.15625 and t = 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        // The four corners are hashed at integer lattice points. Neighbouring cells hash the same
        // shared corners, so the noise is continuous across cell borders.
        double a = hash(x0, z0, seed);
        double b = hash(x0 + 1, z0, seed);
        double c = hash(x0, z0 + 1, seed);
        double d = hash(x0 + 1, z0 + 1, seed);
        // This is the expanded bilinear blend. At fx = fz = 0 it gives a, at fx = 1, fz = 0 it
        // gives b, and at fx = fz = 1 the terms cancel to d. The weights are non-negative and sum
        // to 1, so the result stays between the smallest and largest corner value and inside [0,
        // 1). Callers change the frequency by scaling x and z before calling.
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }
}
