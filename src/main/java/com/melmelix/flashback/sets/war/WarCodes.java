/*
 * Defines the war-set block palette as two parallel lists, block id and preview color. The lists
 * are filled in declaration order while the class initializes, so each constant holds its own list
 * index. It also packs a palette index plus placement bits into one int code. The packers f, val,
 * panel and dials build codes; base, facing and value read them back; WarPalette turns a finished
 * code into a block state. Inserting an entry in the middle shifts every index after it, so any
 * code kept as a plain number would then point at a different block.
 */
package com.melmelix.flashback.sets.war;

import java.util.ArrayList;
import java.util.List;

/**
 * Bit-packed block codes + the universal block palette for war sets. Each block is one int:
 *
 * <pre>
 *   bits 0..9   base index into the palette                (blocks + the project's tile blocks)
 *   bits 10..11 horizontal facing N/E/S/W
 *   bit 12      top — upper door half, top half, top slab, hanging
 *   bit 13      open
 *   bit 14      also apply the facing to six-way facing blocks
 *   bits 15..18 fence/pane/wall connections N/E/S/W
 *   bits 19..25 value — door hinge, lit flag, log axis, rail orientation, floor attachment,
 *                 composter level, panel index, dial kind
 * </pre>
 *
 * Table index {@link #NONE} (palette entry 0) is reserved as the "leave whatever is there"
 * stamp value. Every block-name must resolve to a non-air block — {@link WarPalette} builds
 * air (and logs a warning) if a name is mistyped, so keep the list honest.
 */
public final class WarCodes {
    // --- horizontal facing ----------------------------------------------------------------

    public static final int N = 0, E = 1, S = 2, W = 3;

    // --- flag bits ------------------------------------------------------------------------

    public static final int TOP = 4096;
    /**
     * OPEN is 1<<13 and TOP above it is 1<<12. Both sit above the 12 bits used by index and
     * facing, so OR-ing them onto a code leaves those lower fields untouched.
     */
    public static final int OPEN = 8192;
    /**
     * F6 matters only for blocks with a six-way facing property. Without it, WarPalette leaves
     * their facing at its default, except barrels, which it turns up.
     */
    public static final int F6 = 16384;
    /**
     * WarPalette reads these as true/false sides for fences, panes and bars, and as a low side or
     * none for walls. CN through CW follow the same N/E/S/W order as the facing values.
     */
    public static final int CN = 32768;
    public static final int CE = 65536;
    public static final int CS = 131072;
    /**
     * CNS below is CN | CS = 32768 + 131072 = 163840, and CEW is CE | CW = 65536 + 262144 =
     * 327680. Use them for a straight run.
     */
    public static final int CW = 262144;
    /** North + south connections. */
    public static final int CNS = 163840;
    /** East + west connections. */
    public static final int CEW = 327680;

    /**
     * Holds only static members; no instances are made.
     */
    private WarCodes() {}

    /**
     * Declared before every id(...) constant so the list already exists when those initializers
     * run. Static fields initialize top to bottom, so a later declaration would leave it null at
     * the first id call.
     */
    private static final List<String> IDS = new ArrayList<>();
    /**
     * Kept in step with IDS: each id call adds to both, so an index is valid for both lists or for
     * neither.
     */
    private static final List<Integer> RGB = new ArrayList<>();

    /**
     * Appends one entry and returns its index, the new size minus one. The first call returns 0
     * (NONE), then 1 (AIR), then 2 (BARRIER), and so on. Duplicate names are not detected and get
     * separate indices.
     */
    private static int id(final String modelId, final int rgb) {
        IDS.add(modelId);
        RGB.add(rgb);
        return IDS.size() - 1;
    }

    /** Palette size. */
    public static int count() { return IDS.size(); }

    /** Block id for a palette entry ("" = the NONE stamp marker). */
    public static String name(final int idx) { return IDS.get(idx); }

    /** Color of a palette entry, 0xRRGGBB. */
    public static int rgb(final int idx) { return RGB.get(idx); }

    /** Palette index of the NONE marker ({@code NONE = 0}). */
    public static final int NONE = id("", 0xFF00FF);

    // --- base table -----------------------------------------------------------------------

    public static final int AIR             = id("minecraft:air", 0x101014);
    public static final int BARRIER         = id("minecraft:barrier", 0x202024);
    // --- ground & stone -------------------------------------------------------------------
    public static final int STONE           = id("minecraft:stone", 0x7D7D7D);
    /**
     * Worked indexing: NONE is 0, AIR 1, BARRIER 2, STONE 3 and DIRT 4, since each declaration
     * calls id once, in order.
     */
    public static final int DIRT            = id("minecraft:dirt", 0x86603E);
    public static final int COARSE_DIRT     = id("minecraft:coarse_dirt", 0x775638);
    public static final int GRASS           = id("minecraft:grass_block", 0x6A9A44);
    public static final int SAND            = id("minecraft:sand", 0xDBCFA0);
    public static final int SANDSTONE       = id("minecraft:sandstone", 0xD8CB98);
    public static final int SMOOTH_SANDSTONE = id("minecraft:smooth_sandstone", 0xE0D4A4);
    public static final int SMOOTH_SANDSTONE_SLAB = id("minecraft:smooth_sandstone_slab", 0xE0D4A4);
    public static final int CUT_SANDSTONE   = id("minecraft:cut_sandstone", 0xD9CB9A);
    public static final int SANDSTONE_WALL  = id("minecraft:sandstone_wall", 0xD8CB98);
    public static final int GRAVEL          = id("minecraft:gravel", 0x847F7C);
    public static final int PACKED_MUD      = id("minecraft:packed_mud", 0x8E6B50);
    public static final int COBBLE          = id("minecraft:cobblestone", 0x7A7A7A);
    public static final int ANDESITE        = id("minecraft:andesite", 0x888888);
    public static final int POLISHED_ANDESITE = id("minecraft:polished_andesite", 0x848786);
    public static final int SMOOTH_STONE    = id("minecraft:smooth_stone", 0x9E9E9E);
    public static final int SMOOTH_STONE_SLAB = id("minecraft:smooth_stone_slab", 0xA6A6A6);
    public static final int STONE_BRICKS    = id("minecraft:stone_bricks", 0x7A797A);
    public static final int STONE_BRICK_SLAB = id("minecraft:stone_brick_slab", 0x7A797A);
    public static final int STONE_BRICK_STAIRS = id("minecraft:stone_brick_stairs", 0x7A797A);
    public static final int BRICKS          = id("minecraft:bricks", 0x96604F);
    public static final int MUD_BRICKS      = id("minecraft:mud_bricks", 0x8A6A4E);
    public static final int POLISHED_GRANITE = id("minecraft:polished_granite", 0x9A6A56);
    public static final int POLISHED_DIORITE = id("minecraft:polished_diorite", 0xC4C4C6);
    public static final int CALCITE         = id("minecraft:calcite", 0xDFE0DC);
    public static final int SMOOTH_QUARTZ   = id("minecraft:smooth_quartz", 0xECE6DF);
    public static final int DEEPSLATE_TILES = id("minecraft:deepslate_tiles", 0x36363A);
    public static final int DEEPSLATE_TILE_STAIRS = id("minecraft:deepslate_tile_stairs", 0x3A3A3E);
    public static final int DEEPSLATE_TILE_SLAB = id("minecraft:deepslate_tile_slab", 0x3A3A3E);
    public static final int DEEPSLATE_TILE_WALL = id("minecraft:deepslate_tile_wall", 0x3A3A3E);
    public static final int POLISHED_DEEPSLATE = id("minecraft:polished_deepslate", 0x484849);
    public static final int POLISHED_BLACKSTONE = id("minecraft:polished_blackstone", 0x35303A);
    public static final int POLISHED_BLACKSTONE_SLAB = id("minecraft:polished_blackstone_slab", 0x35303A);
    public static final int POLISHED_BLACKSTONE_WALL = id("minecraft:polished_blackstone_wall", 0x35303A);
    public static final int DARK_PRISMARINE_SLAB = id("minecraft:dark_prismarine_slab", 0x335B4B);
    public static final int RED_NETHER_BRICK_STAIRS = id("minecraft:red_nether_brick_stairs", 0x5A1C1E);
    public static final int QUARTZ_STAIRS = id("minecraft:quartz_stairs", 0xECE6DF);

    // --- concrete & terracotta ------------------------------------------------------------

    public static final int WHITE_CONCRETE  = id("minecraft:white_concrete", 0xCFD5D6);
    public static final int LIGHT_GRAY_CONCRETE = id("minecraft:light_gray_concrete", 0x7D7D73);
    public static final int GRAY_CONCRETE   = id("minecraft:gray_concrete", 0x37393E);
    public static final int BLACK_CONCRETE  = id("minecraft:black_concrete", 0x08090E);
    public static final int TERRACOTTA      = id("minecraft:terracotta", 0x985E43);
    public static final int WHITE_TERRACOTTA = id("minecraft:white_terracotta", 0xD1B2A1);
    public static final int LIGHT_GRAY_TERRACOTTA = id("minecraft:light_gray_terracotta", 0x876A61);
    public static final int GRAY_TERRACOTTA = id("minecraft:gray_terracotta", 0x3A2A24);
    public static final int BROWN_TERRACOTTA = id("minecraft:brown_terracotta", 0x4D3323);
    public static final int RED_TERRACOTTA  = id("minecraft:red_terracotta", 0x8F3D2E);
    public static final int ORANGE_TERRACOTTA = id("minecraft:orange_terracotta", 0xA15325);
    public static final int YELLOW_TERRACOTTA = id("minecraft:yellow_terracotta", 0xBA8523);
    public static final int GREEN_TERRACOTTA = id("minecraft:green_terracotta", 0x4C532A);
    public static final int BLUE_TERRACOTTA = id("minecraft:blue_terracotta", 0x4A3B5B);

    // --- glass & light --------------------------------------------------------------------

    public static final int GLASS           = id("minecraft:glass", 0xC0E0E8);
    public static final int GLASS_PANE      = id("minecraft:glass_pane", 0xA8C8D4);
    public static final int GRAY_GLASS_PANE = id("minecraft:gray_stained_glass_pane", 0x4C4C4C);
    public static final int SEA_LANTERN     = id("minecraft:sea_lantern", 0xE8F4EE);
    public static final int GLOWSTONE       = id("minecraft:glowstone", 0xF8D888);
    public static final int LANTERN         = id("minecraft:lantern", 0xFFC040);
    public static final int CHAIN           = id("minecraft:chain", 0x30343C);
    public static final int REDSTONE_TORCH  = id("minecraft:redstone_torch", 0xD02010);

    // --- metal ----------------------------------------------------------------------------

    public static final int IRON_BARS       = id("minecraft:iron_bars", 0x9A9A9A);
    public static final int IRON_BLOCK      = id("minecraft:iron_block", 0xDCDCDC);
    public static final int IRON_TRAPDOOR   = id("minecraft:iron_trapdoor", 0xC0C0C0);
    public static final int ANVIL           = id("minecraft:anvil", 0x444444);
    public static final int RAIL            = id("minecraft:rail", 0x8A7A5A);
    public static final int LIGHTNING_ROD   = id("minecraft:lightning_rod", 0xC06A4A);
    /**
     * The copper constants leave out the word waxed, but their registry ids are the waxed
     * variants.
     */
    public static final int CUT_COPPER      = id("minecraft:waxed_cut_copper", 0xBF6B51);
    public static final int COPPER_BLOCK    = id("minecraft:waxed_copper_block", 0xC06C50);
    public static final int COPPER_BULB     = id("minecraft:waxed_copper_bulb", 0xFFB070);
    public static final int COPPER_GRATE    = id("minecraft:waxed_copper_grate", 0xB8664A);
    public static final int WEATHERED_CUT_COPPER = id("minecraft:waxed_weathered_cut_copper", 0x6C9A7E);
    public static final int WEATHERED_CUT_COPPER_SLAB = id("minecraft:waxed_weathered_cut_copper_slab", 0x6C9A7E);
    public static final int WEATHERED_COPPER = id("minecraft:waxed_weathered_copper", 0x6AA082);

    // --- wood, slabs & stairs -------------------------------------------------------------

    public static final int OAK_PLANKS      = id("minecraft:oak_planks", 0xA2834F);
    public static final int SPRUCE_PLANKS   = id("minecraft:spruce_planks", 0x735531);
    public static final int DARK_OAK_PLANKS = id("minecraft:dark_oak_planks", 0x432B14);
    public static final int BIRCH_PLANKS    = id("minecraft:birch_planks", 0xC0AF79);
    public static final int SPRUCE_SLAB     = id("minecraft:spruce_slab", 0x735531);
    public static final int DARK_OAK_SLAB   = id("minecraft:dark_oak_slab", 0x432B14);
    public static final int SPRUCE_STAIRS   = id("minecraft:spruce_stairs", 0x735531);
    public static final int DARK_OAK_STAIRS = id("minecraft:dark_oak_stairs", 0x432B14);
    public static final int SPRUCE_FENCE    = id("minecraft:spruce_fence", 0x735531);
    public static final int DARK_OAK_FENCE  = id("minecraft:dark_oak_fence", 0x432B14);
    public static final int DARK_OAK_DOOR   = id("minecraft:dark_oak_door", 0x4A3018);
    public static final int SPRUCE_DOOR     = id("minecraft:spruce_door", 0x6A4A2A);
    public static final int SPRUCE_TRAPDOOR = id("minecraft:spruce_trapdoor", 0x6A4A2A);
    public static final int SPRUCE_LOG      = id("minecraft:spruce_log", 0x3B2716);
    public static final int OAK_LOG         = id("minecraft:oak_log", 0x6B5332);
    public static final int STRIPPED_DARK_OAK_LOG = id("minecraft:stripped_dark_oak_log", 0x4B3A26);
    public static final int OAK_LEAVES      = id("minecraft:oak_leaves", 0x4A7A2A);

    // --- props & furnishings --------------------------------------------------------------

    public static final int BOOKSHELF       = id("minecraft:bookshelf", 0x8A5A30);
    public static final int CHISELED_BOOKSHELF = id("minecraft:chiseled_bookshelf", 0x7A5030);
    public static final int BARREL          = id("minecraft:barrel", 0x7A5430);
    public static final int LECTERN         = id("minecraft:lectern", 0x9A7040);
    public static final int CARTOGRAPHY_TABLE = id("minecraft:cartography_table", 0x6A5038);
    public static final int JUKEBOX         = id("minecraft:jukebox", 0x6A4430);
    public static final int NOTE_BLOCK      = id("minecraft:note_block", 0x6A4430);
    public static final int HAY             = id("minecraft:hay_block", 0xB89A30);
    public static final int BELL            = id("minecraft:bell", 0xE0B030);
    public static final int FLOWER_POT      = id("minecraft:flower_pot", 0x7A4030);
    public static final int POTTED_FERN     = id("minecraft:potted_fern", 0x4A7A3A);
    public static final int CANDLE          = id("minecraft:candle", 0xE8E0C8);
    public static final int DECORATED_POT   = id("minecraft:decorated_pot", 0x9A5A40);
    public static final int CAULDRON        = id("minecraft:cauldron", 0x3A3A3A);
    public static final int BREWING_STAND   = id("minecraft:brewing_stand", 0x7A6A50);
    public static final int DROPPER         = id("minecraft:dropper", 0x6A6A6A);
    public static final int OBSERVER        = id("minecraft:observer", 0x5A5A5A);
    public static final int DAYLIGHT_DETECTOR = id("minecraft:daylight_detector", 0x9A8A6A);
    public static final int REPEATER        = id("minecraft:repeater", 0xA09080);
    public static final int COMPARATOR      = id("minecraft:comparator", 0xA09080);
    public static final int LEVER           = id("minecraft:lever", 0x6A5A40);
    public static final int STONE_BUTTON    = id("minecraft:stone_button", 0x888888);
    public static final int LADDER          = id("minecraft:ladder", 0x8A6A3A);
    public static final int DEAD_BUSH       = id("minecraft:dead_bush", 0x8A6A3A);
    public static final int CACTUS          = id("minecraft:cactus", 0x4A7A2A);
    public static final int WHITE_WOOL      = id("minecraft:white_wool", 0xE8E8E8);
    public static final int RED_CARPET      = id("minecraft:red_carpet", 0x9A2A26);
    public static final int WHITE_CARPET    = id("minecraft:white_carpet", 0xE8E8E8);
    public static final int BROWN_CARPET    = id("minecraft:brown_carpet", 0x6A4428);
    public static final int BLACK_CARPET    = id("minecraft:black_carpet", 0x141418);
    public static final int COMPOSTER       = id("minecraft:composter", 0x7A5A30);
    public static final int MELON           = id("minecraft:melon", 0x6A9A30);
    public static final int PUMPKIN         = id("minecraft:pumpkin", 0xC07018);
    public static final int CAKE            = id("minecraft:cake", 0xF0E8E0);
    public static final int LOOM            = id("minecraft:loom", 0x9A7A50);
    public static final int SMOKER          = id("minecraft:smoker", 0x5A5048);
    public static final int FURNACE         = id("minecraft:furnace", 0x6A6A6A);
    public static final int CHEST           = id("minecraft:chest", 0x9A6A30);
    public static final int GRINDSTONE      = id("minecraft:grindstone", 0x8A8A8A);
    /**
     * Maps to the heavy weighted pressure plate id; the constant name does not match the registry
     * name.
     */
    public static final int SCALE_PLATE     = id("minecraft:heavy_weighted_pressure_plate", 0xC8C8C8);
    public static final int POTTED_POPPY    = id("minecraft:potted_poppy", 0xC02A20);
    public static final int POTTED_DANDELION = id("minecraft:potted_dandelion", 0xE8D020);
    public static final int POTTED_ORCHID   = id("minecraft:potted_blue_orchid", 0x30A0D0);
    public static final int POTTED_ALLIUM   = id("minecraft:potted_allium", 0xA060D0);
    public static final int POTTED_TULIP    = id("minecraft:potted_red_tulip", 0xD03A2A);
    public static final int POTTED_AZALEA   = id("minecraft:potted_flowering_azalea_bush", 0x6A8A3A);
    /**
     * Maps to the white stained glass pane id, so it takes pane connections like GLASS_PANE.
     */
    public static final int NET_CURTAIN     = id("minecraft:white_stained_glass_pane", 0xE0E0E0);
    public static final int RED_WOOL        = id("minecraft:red_wool", 0xA02A26);
    public static final int YELLOW_WOOL     = id("minecraft:yellow_wool", 0xE8C030);
    public static final int BLUE_WOOL       = id("minecraft:blue_wool", 0x34408C);
    public static final int GREEN_WOOL      = id("minecraft:green_wool", 0x506A1C);
    public static final int BROWN_WOOL      = id("minecraft:brown_wool", 0x724828);
    public static final int GRAY_WOOL       = id("minecraft:gray_wool", 0x3E4448);
    public static final int LIGHT_GRAY_WOOL = id("minecraft:light_gray_wool", 0x8E8E86);
    public static final int BLACK_WOOL      = id("minecraft:black_wool", 0x16161A);
    public static final int LIGHT_BLUE_WOOL = id("minecraft:light_blue_wool", 0x3AAED8);
    public static final int BLUE_CARPET     = id("minecraft:blue_carpet", 0x34408C);
    public static final int GREEN_CARPET    = id("minecraft:green_carpet", 0x506A1C);
    public static final int YELLOW_CARPET   = id("minecraft:yellow_carpet", 0xE8C030);
    public static final int LIGHT_GRAY_CARPET = id("minecraft:light_gray_carpet", 0x8E8E86);
    public static final int OAK_SLAB        = id("minecraft:oak_slab", 0xA2834F);
    public static final int BIRCH_SLAB      = id("minecraft:birch_slab", 0xC0AF79);
    public static final int DARK_OAK_TRAPDOOR = id("minecraft:dark_oak_trapdoor", 0x432B14);
    public static final int SMOOTH_QUARTZ_SLAB = id("minecraft:smooth_quartz_slab", 0xECE6DF);
    public static final int YELLOW_CONCRETE = id("minecraft:yellow_concrete", 0xF0AF15);
    public static final int TARGET_BLOCK    = id("minecraft:target", 0xE8D0C0);
    // --- mod blocks -----------------------------------------------------------------------
    public static final int PANEL           = id("melmelix:war_panel", 0xF0E0A0);
    /**
     * Mod blocks go through the same registry lookup as vanilla ones. If this id is not
     * registered, WarPalette builds air and logs a warning.
     */
    public static final int DIALS           = id("melmelix:dial_wall", 0x3A6A54);
    /**
     * CHAMBER is the last entry, so count() is its index plus one. Every index must stay below
     * 1024, because base() keeps only 10 bits.
     */
    public static final int CHAMBER         = id("melmelix:vita_ray_chamber", 0x7AB08A);

    // --- unpackers --------------------------------------------------------------------------

    /** Palette index (bits 0..9). */
    public static int base(final int code) {
        // Keeps the low 10 bits, so the result is 0..1023 whatever flags are set. For example,
        // f(STONE, E) = 1027 gives back 3.
        return code & 0x3FF;
    }

    /** Horizontal facing (bits 10..11). */
    public static int facing(final int code) {
        // Shift binds tighter than AND, so this is (code >> 10) & 3. The mask keeps the result
        // 0..3, which WarPalette uses directly as an index into its N/E/S/W array; 1027 >> 10 is
        // 1, which is E.
        return code >> 10 & 3;
    }

    /** Value field (bits 19..25). */
    public static int value(final int code) {
        // An unsigned shift and a 7-bit mask give 0..127. Each block type reads this field
        // differently (hinge, lit, axis, rail, attach face, composter level, panel, dial kind), so
        // only the block decides what a number means.
        return code >>> 19 & 0x7F;
    }

    // --- packers ----------------------------------------------------------------------------

    public static int f(final int idx, final int facing) {
        // Facing is masked to two bits, so 4 wraps to N and 5 to E. The idx is not masked, and
        // this ORs rather than replaces. Call it only on a code whose facing bits are still zero:
        // f(f(STONE, E), S) gives W, since 1 | 2 = 3.
        return idx | (facing & 3) << 10;
    }

    public static int val(final int idx, final int value) {
        // Values over 127 wrap, so 128 becomes 0 and 130 becomes 2. Like f, this ORs onto idx, so
        // set the field only once.
        return idx | (value & 0x7F) << 19;
    }

    /** War panel placed facing {@code facing}, showing panel {@code index}. */
    public static int panel(final int index, final int facing) {
        // Composes f, then val. For example, panel(5, W) is PANEL | 3 << 10 | 5 << 19, and
        // WarPalette later caps the panel index at 106.
        return val(f(PANEL, facing), index);
    }

    /** Dial wall showing dial kind {@code kind}. */
    public static int dials(final int kind) {
        // No facing bits are set, so if the dial wall has a horizontal facing property it comes
        // out as N. WarPalette caps kind at 3.
        return val(DIALS, kind);
    }

    /** The opposite horizontal facing. */
    public static int back(final int facing) {
        // Adding 2 and masking rotates half a turn: N 0 to S 2, E 1 to W 3, S 2 to N 0 (4 & 3),
        // and W 3 to E 1 (5 & 3).
        return (facing + 2) & 3;
    }
}
