/*
 * Packs a block id, a facing, state flags and a small value into one int, and keeps a palette of
 * block names, preview colors and light levels indexed by block id. Each palette constant's
 * initializer calls id(), which appends to three parallel lists and returns the new index, so ids
 * run 0, 1, 2… in declaration order. Callers build a code from one of these ids with face() and
 * then OR in flag or axis constants. Readers split a code with base, facing and value, and look up
 * name, rgb and glow. The lists are filled only during class initialization, since id() is private
 * and called only from field initializers; after that they are read through the accessors.
 */
package com.melmelix.mischief.nyc.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * The city plan's cell alphabet. A voxel encodes to one int:
 * <ul>
 *   <li>bits 0-9 — base block id ({@link #NONE} = empty);
 *   <li>bits 10-11 — facing (0 N, 1 E, 2 S, 3 W), composed by {@link #face};
 *   <li>bits 12-18 — state flags ({@link #TOP}, {@link #OPEN}, {@link #F6},
 *       fence/wall connectivity);
 *   <li>bits 19-25 — a small value, read by {@link #value} (axis tags,
 *       {@link #LIT}).
 * </ul>
 * Block ids resolve to a block name, a preview color and a light level
 * through {@link #name}, {@link #rgb} and {@link #glow}.
 */
public final class NycCodes {

    /**
     * Private so the class, which holds only static constants and functions, is never
     * instantiated.
     */
    private NycCodes() { }

    // ---- code math --------------------------------------------------------
    public static final int N = 0, E = 1, S = 2, W = 3;

    /** Low 10 bits: base block id. */
    public static int base(int code) { return code & 0x3FF; }

    /** Facing (bits 10-11). */
    public static int facing(int code) { return (code >> 10) & 0x3; }

    /** Value field (bits 19-25). */
    public static int value(int code) { return (code >> 19) & 0x7F; }

    /** Compose a voxel: base id plus a 2-bit facing. */
    public static int face(int base, int f) {
        // Only the low two bits of f are kept, so f = 5 becomes 1 (E). The base is ORed in without
        // a mask, so it must already fit in 10 bits and carry no facing of its own. Example: STONE
        // is id 2, so face(STONE, S) = 2 | (2 << 10) = 2050. base(2050) gives 2 back and
        // facing(2050) gives 2.
        return base | ((f & 3) << 10);
    }

    // ---- state bits -------------------------------------------------------
    public static final int TOP        = 0x1000;
    /**
     * OPEN is bit 13 and TOP (0x1000) is bit 12. Flags are ORed onto a composed code and never
     * overlap the base or facing bits, so base() and facing() still read the same values
     * afterward.
     */
    public static final int OPEN       = 0x2000;
    /**
     * Bit 14, the last flag before the connectivity bits.
     */
    public static final int F6         = 0x4000;
    /**
     * One bit per side, bits 15 to 18 in N, E, S, W order. They are independent, so any mix of
     * sides can be set at once.
     */
    public static final int CN = 0x8000, CE = 0x10000, CS = 0x20000, CW = 0x40000;
    /**
     * Masks for two opposite sides together. For example, code | CEW sets both the east and west
     * bits in one step.
     */
    public static final int CNS = CN | CS, CEW = CE | CW;
    /**
     * Bit 19 is the lowest bit of the value field that value() reads. A code carrying LIT and no
     * other value bits gives value() = 1.
     */
    public static final int LIT = 0x80000;
    /**
     * Axis tags are stored as the numbers 1, 2 and 3 shifted into the value field, so value()
     * returns 1, 2 or 3 for them. Zero is left for a code with no tag.
     */
    public static final int AX_X = 1 << 19, AX_Y = 2 << 19, AX_Z = 3 << 19;

    // ---- the palette: { block id, rgb, glow } -----------------------------
    private static final List<String> IDS = new ArrayList<>();
    /**
     * RGB and GLOW run in parallel with IDS: index i in all three describes block id i. They are
     * declared above every palette constant because static initializers run in source order. If
     * the lists were moved below the constants, the first id() call would hit a null list during
     * class initialization.
     */
    private static final List<Integer> RGB = new ArrayList<>();
    private static final List<Integer> GLOW = new ArrayList<>();

    /**
     * Entries registered through this overload emit no light (glow 0).
     */
    private static int id(String block, int rgb) { return id(block, rgb, 0); }
    /**
     * Appends one entry to each list and returns the index just used. Ids are therefore
     * consecutive, and each call makes a new id, even for a block name that is already registered.
     */
    private static int id(String block, int rgb, int glow) {
        IDS.add(block); RGB.add(rgb); GLOW.add(glow);
        return IDS.size() - 1;
    }

    /** Not a real block: the "no match / no color" sentinel (magenta). */
    public static final int NONE = id("", 0xFF00FF);
    /**
     * AIR takes id 1, so an air voxel has a nonzero code and can be told apart from NONE.
     */
    public static final int AIR = id("minecraft:air", 0x101014);
    public static final int STONE = id("minecraft:stone", 0x7D7D7D);
    public static final int DIRT = id("minecraft:dirt", 0x86603E);
    public static final int COARSE_DIRT = id("minecraft:coarse_dirt", 0x775638);
    public static final int GRAVEL = id("minecraft:gravel", 0x847F7C);
    public static final int GRASS = id("minecraft:grass_block", 0x6A9A44);
    public static final int MOSS = id("minecraft:moss_block", 0x596D2C);
    /**
     * ASPHALT and C_GREY further down register the same block name and color. Because each id()
     * call appends, they get separate ids that resolve identically through name, rgb and glow. The
     * same holds for LINE_WHITE and C_WHITE, and for LINE_YELLOW and C_YELLOW.
     */
    public static final int ASPHALT = id("minecraft:gray_concrete", 0x37393E);
    public static final int ASPHALT_PATCH = id("minecraft:gray_concrete_powder", 0x4C5054);
    public static final int ASPHALT_DARK = id("minecraft:black_concrete", 0x08090E);
    public static final int LINE_WHITE = id("minecraft:white_concrete", 0xCFD5D6);
    public static final int LINE_YELLOW = id("minecraft:yellow_concrete", 0xF0AF15);
    public static final int WALK = id("minecraft:smooth_stone", 0x9E9E9E);
    public static final int WALK_SLAB = id("minecraft:smooth_stone_slab", 0xA6A6A6);
    public static final int CURB_SLAB = id("minecraft:polished_andesite_slab", 0x848786);
    public static final int CURB = id("minecraft:polished_andesite", 0x848786);
    public static final int ANDESITE = id("minecraft:andesite", 0x888888);
    public static final int TUFF = id("minecraft:tuff", 0x6C6D66);
    public static final int MANHOLE = id("minecraft:polished_blackstone_pressure_plate", 0x35303A);
    public static final int LIMESTONE = id("minecraft:smooth_sandstone", 0xD8CFA6);
    public static final int LIMESTONE_CUT = id("minecraft:cut_sandstone", 0xD9CB9A);
    public static final int LIMESTONE_CARVED = id("minecraft:chiseled_sandstone", 0xD8CA94);
    public static final int LIMESTONE_SLAB = id("minecraft:smooth_sandstone_slab", 0xD8CFA6);
    public static final int LIMESTONE_STAIRS = id("minecraft:smooth_sandstone_stairs", 0xD8CFA6);
    public static final int LIMESTONE_WALL = id("minecraft:sandstone_wall", 0xD8CB98);
    public static final int BUFF = id("minecraft:white_terracotta", 0xD1B2A1);
    public static final int TAN = id("minecraft:end_stone_bricks", 0xDADCA0);
    public static final int BRICK = id("minecraft:bricks", 0x96604F);
    public static final int BRICK_SLAB = id("minecraft:brick_slab", 0x96604F);
    public static final int BRICK_STAIRS = id("minecraft:brick_stairs", 0x96604F);
    public static final int BRICK_DARK = id("minecraft:red_terracotta", 0x8F3D2E);
    public static final int BRICK_BROWN = id("minecraft:brown_terracotta", 0x4D3323);
    public static final int BRICK_ORANGE = id("minecraft:terracotta", 0x985E43);
    public static final int BRICK_GREY = id("minecraft:light_gray_terracotta", 0x876A61);
    public static final int BRICK_MUD = id("minecraft:mud_bricks", 0x8A6A4E);
    public static final int BROWNSTONE = id("minecraft:packed_mud", 0x8E6B50);
    /**
     * BROWNSTONE_DARK repeats BRICK_BROWN's block and color under a different id, so code that
     * compares base ids treats the two as different materials.
     */
    public static final int BROWNSTONE_DARK = id("minecraft:brown_terracotta", 0x4D3323);
    public static final int GRANITE = id("minecraft:polished_granite", 0x9A6A56);
    public static final int GRANITE_SLAB = id("minecraft:polished_granite_slab", 0x9A6A56);
    public static final int MARBLE = id("minecraft:smooth_quartz", 0xECE6DF);
    public static final int MARBLE_SLAB = id("minecraft:smooth_quartz_slab", 0xECE6DF);
    public static final int MARBLE_STAIRS = id("minecraft:smooth_quartz_stairs", 0xECE6DF);
    public static final int MARBLE_PILLAR = id("minecraft:quartz_pillar", 0xEBE5DC);
    public static final int MARBLE_BRICKS = id("minecraft:quartz_bricks", 0xEAE5DE);
    public static final int MARBLE_CARVED = id("minecraft:chiseled_quartz_block", 0xE7E2DA);
    public static final int CALCITE = id("minecraft:calcite", 0xDFE0DC);
    public static final int DIORITE = id("minecraft:polished_diorite", 0xC4C4C6);
    public static final int DIORITE_SLAB = id("minecraft:polished_diorite_slab", 0xC4C4C6);
    public static final int STONE_BRICKS = id("minecraft:stone_bricks", 0x7A797A);
    public static final int STONE_BRICK_WALL = id("minecraft:stone_brick_wall", 0x7A797A);
    public static final int STONE_BRICK_SLAB = id("minecraft:stone_brick_slab", 0x7A797A);
    public static final int STONE_BRICK_STAIRS = id("minecraft:stone_brick_stairs", 0x7A797A);
    public static final int BLACK_GRANITE = id("minecraft:polished_blackstone", 0x35303A);
    public static final int BLACK_BRICKS = id("minecraft:polished_blackstone_bricks", 0x302B33);
    public static final int DEEPSLATE_TILES = id("minecraft:deepslate_tiles", 0x36363A);
    public static final int DEEPSLATE_POLISHED = id("minecraft:polished_deepslate", 0x484849);
    public static final int POLE_WALL = id("minecraft:polished_deepslate_wall", 0x484849);
    public static final int POLE_SLAB = id("minecraft:polished_deepslate_slab", 0x484849);
    public static final int TUFF_BRICKS = id("minecraft:tuff_bricks", 0x5E6058);
    /**
     * C_WHITE resolves to the same block name and color as LINE_WHITE but has its own id.
     */
    public static final int C_WHITE = id("minecraft:white_concrete", 0xCFD5D6);
    public static final int C_LIGHT = id("minecraft:light_gray_concrete", 0x7D7D73);
    public static final int C_GREY = id("minecraft:gray_concrete", 0x37393E);
    public static final int C_BLACK = id("minecraft:black_concrete", 0x08090E);
    public static final int C_YELLOW = id("minecraft:yellow_concrete", 0xF0AF15);
    public static final int C_RED = id("minecraft:red_concrete", 0x8E2020);
    public static final int C_BLUE = id("minecraft:blue_concrete", 0x2C2E8F);
    public static final int C_LBLUE = id("minecraft:light_blue_concrete", 0x2389C6);
    public static final int C_GREEN = id("minecraft:green_concrete", 0x495B24);
    public static final int C_ORANGE = id("minecraft:orange_concrete", 0xE06100);
    public static final int C_CYAN = id("minecraft:cyan_concrete", 0x157788);
    public static final int C_BROWN = id("minecraft:brown_concrete", 0x603B1F);
    public static final int STEEL = id("minecraft:iron_block", 0xDCDCDC);
    public static final int STEEL_BARS = id("minecraft:iron_bars", 0x8A8C8E);
    public static final int STEEL_TRAPDOOR = id("minecraft:iron_trapdoor", 0xC8C8C8);
    public static final int STEEL_DOOR = id("minecraft:iron_door", 0xC8C8C8);
    public static final int CHAIN = id("minecraft:chain", 0x3C4048);
    public static final int GOLD = id("minecraft:gold_block", 0xF6D03C);
    public static final int COPPER_GREEN = id("minecraft:waxed_oxidized_copper", 0x52A185);
    public static final int COPPER_GREEN_CUT = id("minecraft:waxed_oxidized_cut_copper", 0x4F9A80);
    public static final int COPPER_BRONZE = id("minecraft:waxed_weathered_copper", 0x6C9A6E);
    public static final int COPPER = id("minecraft:waxed_copper_block", 0xC0694C);
    public static final int COPPER_GRATE = id("minecraft:waxed_oxidized_copper_grate", 0x52A185);
    public static final int PRISMARINE = id("minecraft:dark_prismarine", 0x345C4C);
    public static final int WARPED = id("minecraft:warped_planks", 0x2B6963);
    public static final int SCAFFOLD = id("minecraft:scaffolding", 0xC0A060);
    public static final int LADDER = id("minecraft:ladder", 0x9A7A48);
    public static final int GLASS = id("minecraft:glass", 0xB8D8E0);
    public static final int G_BLUE = id("minecraft:light_blue_stained_glass", 0x6A9FC8);
    public static final int G_CYAN = id("minecraft:cyan_stained_glass", 0x4A8494);
    public static final int G_GREY = id("minecraft:gray_stained_glass", 0x4C4F56);
    public static final int G_LIGHT = id("minecraft:light_gray_stained_glass", 0x9A9EA2);
    public static final int G_BLACK = id("minecraft:black_stained_glass", 0x1C1E22);
    public static final int G_DBLUE = id("minecraft:blue_stained_glass", 0x34508C);
    public static final int G_GREEN = id("minecraft:green_stained_glass", 0x56704A);
    public static final int G_BROWN = id("minecraft:brown_stained_glass", 0x664C34);
    public static final int G_TINT = id("minecraft:tinted_glass", 0x2C2830);
    public static final int PANE = id("minecraft:glass_pane", 0xB8D8E0);
    public static final int PANE_GREY = id("minecraft:gray_stained_glass_pane", 0x4C4F56);
    public static final int OAK = id("minecraft:oak_planks", 0xA2834F);
    public static final int OAK_SLAB = id("minecraft:oak_slab", 0xA2834F);
    public static final int OAK_STAIRS = id("minecraft:oak_stairs", 0xA2834F);
    public static final int OAK_LOG = id("minecraft:oak_log", 0x6D5532);
    public static final int OAK_FENCE = id("minecraft:oak_fence", 0xA2834F);
    public static final int SPRUCE = id("minecraft:spruce_planks", 0x725431);
    public static final int SPRUCE_LOG = id("minecraft:stripped_spruce_log", 0x7A5A36);
    public static final int SPRUCE_SLAB = id("minecraft:spruce_slab", 0x725431);
    public static final int SPRUCE_STAIRS = id("minecraft:spruce_stairs", 0x725431);
    public static final int SPRUCE_FENCE = id("minecraft:spruce_fence", 0x725431);
    public static final int DARK_OAK = id("minecraft:dark_oak_planks", 0x43301A);
    public static final int DARK_OAK_FENCE = id("minecraft:dark_oak_fence", 0x43301A);
    public static final int DARK_OAK_SLAB = id("minecraft:dark_oak_slab", 0x43301A);
    public static final int BIRCH = id("minecraft:birch_planks", 0xC0AF79);
    public static final int PLYWOOD = id("minecraft:stripped_birch_wood", 0xC4B07C);
    public static final int LEAVES = id("minecraft:oak_leaves", 0x4A7A2C);
    public static final int LEAVES_LIGHT = id("minecraft:birch_leaves", 0x6A8C40);
    public static final int HEDGE = id("minecraft:azalea_leaves", 0x5A7A30);
    public static final int SHORT_GRASS = id("minecraft:short_grass", 0x6A9A44);
    public static final int FLOWER_RED = id("minecraft:red_tulip", 0xC03030);
    public static final int FLOWER_PINK = id("minecraft:pink_tulip", 0xE0A0B0);
    public static final int FLOWER_WHITE = id("minecraft:white_tulip", 0xE8E8E0);
    public static final int W_RED = id("minecraft:red_wool", 0xA02722);
    public static final int W_GREEN = id("minecraft:green_wool", 0x546D1B);
    public static final int W_BLUE = id("minecraft:blue_wool", 0x35399D);
    public static final int W_YELLOW = id("minecraft:yellow_wool", 0xF8C527);
    public static final int W_WHITE = id("minecraft:white_wool", 0xE9ECEC);
    public static final int W_BLACK = id("minecraft:black_wool", 0x15151A);
    public static final int W_ORANGE = id("minecraft:orange_wool", 0xF07613);
    public static final int CARPET_RED = id("minecraft:red_carpet", 0xA02722);
    public static final int CARPET_YELLOW = id("minecraft:yellow_carpet", 0xF8C527);
    public static final int CARPET_GREEN = id("minecraft:green_carpet", 0x546D1B);
    public static final int CARPET_BLACK = id("minecraft:black_carpet", 0x15151A);
    public static final int BOOKSHELF = id("minecraft:bookshelf", 0x6B5434);
    public static final int BARREL = id("minecraft:barrel", 0x8A6A40);
    public static final int CAULDRON = id("minecraft:cauldron", 0x4A4A4C);
    public static final int COMPOSTER = id("minecraft:composter", 0x6A4A2A);
    public static final int SMOKER = id("minecraft:smoker", 0x5A5A5A);
    public static final int FLOWER_POT = id("minecraft:potted_azalea_bush", 0x5A7A30);
    public static final int RED_NB_WALL = id("minecraft:red_nether_brick_wall", 0x5A1A1A);
    public static final int NB_FENCE = id("minecraft:nether_brick_fence", 0x2C1418);
    public static final int RAIL = id("minecraft:rail", 0x8A7A5A);
    public static final int WATER = id("minecraft:water", 0x3A5A8A);
    public static final int BARRIER = id("minecraft:barrier", 0x202024);
    public static final int LIGHTNING_ROD = id("minecraft:lightning_rod", 0xC0694C);
    /**
     * The third argument is the light level returned by glow(). END_ROD uses 14, the lamp entries
     * below use 15, and any entry registered without it has 0.
     */
    public static final int END_ROD = id("minecraft:end_rod", 0xF0EEE0, 14);
    public static final int LAMP_SEA = id("minecraft:sea_lantern", 0xD8E8E0, 15);
    public static final int LAMP_WARM = id("minecraft:ochre_froglight", 0xF5E2A0, 15);
    public static final int LAMP_PEARL = id("minecraft:pearlescent_froglight", 0xF2E4EA, 15);
    public static final int LAMP_GREEN = id("minecraft:verdant_froglight", 0xD8F0C8, 15);
    public static final int LAMP_SHROOM = id("minecraft:shroomlight", 0xF09A48, 15);
    public static final int GLOWSTONE = id("minecraft:glowstone", 0xF0C870, 15);
    /**
     * LANTERN is registered with light level 15.
     */
    public static final int LANTERN = id("minecraft:lantern", 0x4A4A50, 15);
    /**
     * Registered without a light level, so glow() returns 0 for it.
     */
    public static final int REDSTONE_BLOCK = id("minecraft:redstone_block", 0xB01808);

    /**
     * An id is a position in the lists, and codes store ids. Appending new entries after the
     * existing ones keeps every earlier id unchanged. Inserting an entry higher up would shift
     * every later id, so codes built before the change would decode to different blocks.
     */
    public static final int C_MAGENTA = id("minecraft:magenta_concrete", 0xA9309F);
    public static final int C_PINK = id("minecraft:pink_concrete", 0xD5658E);
    public static final int C_LIME = id("minecraft:lime_concrete", 0x5EA918);
    public static final int C_PURPLE = id("minecraft:purple_concrete", 0x64209C);
    public static final int G_RED = id("minecraft:red_stained_glass", 0x993333);
    public static final int G_WHITE = id("minecraft:white_stained_glass", 0xE8EEF0);
    /**
     * Same block name and color as PANE, registered again under a separate id.
     */
    public static final int PANE_CLEAR = id("minecraft:glass_pane", 0xB8D8E0);
    public static final int PANE_WHITE = id("minecraft:white_stained_glass_pane", 0xE8EEF0);
    public static final int PANE_LBLUE = id("minecraft:light_blue_stained_glass_pane", 0x6A9FC8);
    public static final int PACKED_ICE = id("minecraft:packed_ice", 0x8EB4F0);
    public static final int QUARTZ_SLAB = id("minecraft:smooth_quartz_slab", 0xECE6DF);
    public static final int CUT_COPPER = id("minecraft:waxed_cut_copper", 0xBF6B51);
    /**
     * A lit entry among the copper blocks; glow() returns 15 for it.
     */
    public static final int COPPER_BULB = id("minecraft:waxed_copper_bulb", 0xC0694C, 15);
    /**
     * Repeats CHAIN's block and color with a new id, so the two constants are not equal as ints.
     */
    public static final int IRON_CHAIN = id("minecraft:chain", 0x3C4048);

    /**
     * BLACK_CARPET has the same block and color as CARPET_BLACK but a different id.
     */
    public static final int BLACK_CARPET = id("minecraft:black_carpet", 0x15151A);
    public static final int WHITE_CARPET = id("minecraft:white_carpet", 0xE9ECEC);
    public static final int GRAY_CARPET = id("minecraft:gray_carpet", 0x3E4447);
    public static final int LBLUE_CARPET = id("minecraft:light_blue_carpet", 0x3AAFD9);
    public static final int DARK_OAK_STAIRS = id("minecraft:dark_oak_stairs", 0x43301A);
    public static final int DARK_OAK_TRAPDOOR = id("minecraft:dark_oak_trapdoor", 0x43301A);
    public static final int SPRUCE_TRAPDOOR = id("minecraft:spruce_trapdoor", 0x725431);
    public static final int QUARTZ_STAIRS = id("minecraft:quartz_stairs", 0xECE6DF);
    public static final int BLACKSTONE_SLAB = id("minecraft:polished_blackstone_slab", 0x35303A);
    public static final int BLACKSTONE_STAIRS = id("minecraft:polished_blackstone_stairs", 0x35303A);
    public static final int DEEPSLATE_TILE_SLAB = id("minecraft:deepslate_tile_slab", 0x36363A);
    public static final int POTTED_FERN = id("minecraft:potted_fern", 0x5A7A30);
    public static final int POTTED_BAMBOO = id("minecraft:potted_bamboo", 0x6A8C30);
    public static final int BREWING_STAND = id("minecraft:brewing_stand", 0x7A6A50);
    public static final int DECORATED_POT = id("minecraft:decorated_pot", 0x9A5A40);
    public static final int CANDLE = id("minecraft:candle", 0xE0D0A0);
    public static final int GREEN_CANDLE = id("minecraft:green_candle", 0x4A6A2A);
    public static final int BROWN_CANDLE = id("minecraft:brown_candle", 0x6A4A2A);
    public static final int RED_CANDLE = id("minecraft:red_candle", 0xA02020);
    public static final int AMETHYST_CLUSTER = id("minecraft:amethyst_cluster", 0xA080D0);
    public static final int SMOOTH_BASALT = id("minecraft:smooth_basalt", 0x48484E);
    public static final int LODESTONE = id("minecraft:lodestone", 0x8A8A8C);
    public static final int BASALT_POLISHED = id("minecraft:polished_basalt", 0x5A5A60);
    public static final int HEAVY_PLATE = id("minecraft:heavy_weighted_pressure_plate", 0xDCDCDC);
    public static final int LIGHT_GRAY_CARPET = id("minecraft:light_gray_carpet", 0x8E8E86);

    /**
     * Each entry takes the next index. The palette must stay under 1024 entries, because base()
     * keeps only 10 bits and a larger id would spill into the facing bits when composed.
     */
    public static final int W_LBLUE = id("minecraft:light_blue_wool", 0x3AAFD9);
    public static final int W_GRAY = id("minecraft:gray_wool", 0x3E4447);

    // ---- accessors --------------------------------------------------------
    public static int count() { return IDS.size(); }
    /**
     * Takes a base id, not a full code: unlike rgb and glow, it does not apply base() itself.
     * Example: name(2) is stone, but name(2050) returns the empty string, because 2050 is past the
     * end of the list. An id below zero or at or past count() also gives the empty string.
     */
    public static String name(int b) { return b >= 0 && b < IDS.size() ? IDS.get(b) : ""; }
    /**
     * Masks the code with base() first, so facing, flags and the value field do not change the
     * color. For example, face(STONE, S) | TOP still gives STONE's color. An id at or past the end
     * of the list falls back to NONE's magenta.
     */
    public static int rgb(int code) { int b = base(code); return b >= 0 && b < RGB.size() ? RGB.get(b) : 0xFF00FF; }
    /**
     * Looks up the light level by base id, ignoring all other fields, and returns 0 for an id
     * outside the palette.
     */
    public static int glow(int code) { int b = base(code); return b >= 0 && b < GLOW.size() ? GLOW.get(b) : 0; }
}
