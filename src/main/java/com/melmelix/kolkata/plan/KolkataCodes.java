/*
 * Builds a palette of Minecraft block ids with preview colours, and packs a palette index, a
 * facing, modifier flags and a small value into one int code. Each palette constant is the index
 * that id() returns while static initialization runs top to bottom, so the lists read by name and
 * rgb are filled once, in declaration order. The helpers f and val OR fields onto a base index,
 * and base, facing and value mask them back out. The sign, prop, ghost and lamp helpers chain f
 * then val. The facing helpers treat N, E, S, W as a clockwise ring of four and map each facing to
 * a unit x/z step.
 */
package com.melmelix.kolkata.plan;

import java.util.ArrayList;
import java.util.List;

/** Block codes: a palette index in the low 10 bits, a facing in bits 10-11,
 *  modifier bits above that, and a 7-bit value field from bit 19. */
public final class KolkataCodes {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private KolkataCodes() {}

    // Facing order.
    public static final int N = 0, E = 1, S = 2, W = 3;

    // Modifier bits.
    public static final int TOP = 1 << 12;
    public static final int OPEN = 1 << 13;
    public static final int F6 = 1 << 14;
    public static final int CN = 1 << 15;
    public static final int CE = 1 << 16;
    public static final int CS = 1 << 17;
    /**
     * CW is bit 18, the last bit below the value field at bit 19, so bits 12 to 18 are all taken
     * and a further flag here would overlap what value() reads. f and val only OR their own fields
     * in, so they leave these flags as they were.
     */
    public static final int CW = 1 << 18;
    // Combined crowns.
    public static final int CNS = CN | CS;
    /**
     * CNS sets bits 15 and 17, and CEW sets bits 16 and 18. (code & CNS) == CNS requires both
     * bits, while a nonzero code & CNS means at least one is set.
     */
    public static final int CEW = CE | CW;

    // Palette: block id and preview colour, indexed by registration order.
    private static final List<String> IDS = new ArrayList<>();
    /**
     * Both lists are declared above every id() call because static initializers run in text order;
     * an id() call placed before them would find the list still null.
     */
    private static final List<Integer> RGB = new ArrayList<>();
    /**
     * Appends the pair to both lists and returns the new last index, so the two lists stay the
     * same length and entry i of one matches entry i of the other. The first call returns 0, the
     * second 1, and so on.
     */
    private static int id(String name, int rgb) { IDS.add(name); RGB.add(rgb); return IDS.size() - 1; }

    // ── Materials ─────────────────────────────────────────────────────────
    public static final int NONE = id("", 0xFF00FF);
    /**
     * The order is the encoding: NONE took index 0, AIR takes 1, and each later constant is one
     * more than the one registered before it. Inserting or removing an entry shifts the index of
     * every entry after it, and with it the meaning of any packed code already stored elsewhere.
     */
    public static final int AIR = id("minecraft:air", 0x101014);
    public static final int BARRIER = id("minecraft:barrier", 0x202024);
    public static final int STONE = id("minecraft:stone", 0x7D7D7D);
    public static final int DEEPSLATE = id("minecraft:deepslate", 0x505054);
    public static final int DIRT = id("minecraft:dirt", 0x86603E);
    public static final int COARSE_DIRT = id("minecraft:coarse_dirt", 0x775638);
    public static final int PACKED_MUD = id("minecraft:packed_mud", 0x8E6B50);
    public static final int MUD = id("minecraft:mud", 0x3C3530);
    public static final int GRAVEL = id("minecraft:gravel", 0x847F7C);
    /**
     * ASPHALT, ROAD_LINE and TILE_RED use block ids that are registered again further down
     * (C_GREY, C_YELLOW, P_BRICK). Each registration gets its own index, so two codes can name the
     * same block and differ only in preview colour, or not at all: ASPHALT and C_GREY share both
     * name and colour.
     */
    public static final int ASPHALT = id("minecraft:gray_concrete", 0x37393E);
    public static final int ASPHALT_WORN = id("minecraft:tuff", 0x6C6D66);
    public static final int ROAD_LINE = id("minecraft:yellow_concrete", 0xC8A020);
    public static final int KERB = id("minecraft:smooth_stone", 0x9E9E9E);
    public static final int KERB_SLAB = id("minecraft:smooth_stone_slab", 0xA6A6A6);
    public static final int PAVING = id("minecraft:polished_andesite", 0x848786);
    public static final int PAVING_CRACKED = id("minecraft:andesite", 0x888888);
    public static final int TILE_RED = id("minecraft:bricks", 0x96604F);
    public static final int COBBLE = id("minecraft:cobblestone", 0x7A7A7A);
    public static final int MOSSY_COBBLE = id("minecraft:mossy_cobblestone", 0x6A7A5A);
    public static final int RAIL = id("minecraft:rail", 0x8A7A5A);
    public static final int GRASS = id("minecraft:grass_block", 0x6A9A44);
    public static final int WATER = id("minecraft:water", 0x3A5A8A);

    // Walls.
    public static final int P_WHITE = id("minecraft:white_terracotta", 0xD1B2A1);
    public static final int P_CREAM = id("minecraft:smooth_sandstone", 0xE0D4A4);
    public static final int P_OCHRE = id("minecraft:yellow_terracotta", 0xBA8523);
    public static final int P_RED = id("minecraft:red_terracotta", 0x8F3D2E);
    public static final int P_BRICK = id("minecraft:bricks", 0x96604F);
    public static final int P_PINK = id("minecraft:pink_terracotta", 0xA14E4E);
    public static final int P_ORANGE = id("minecraft:orange_terracotta", 0xA15325);
    public static final int P_GREEN = id("minecraft:green_terracotta", 0x4C532A);
    public static final int P_TEAL = id("minecraft:cyan_terracotta", 0x575B5B);
    public static final int P_BLUE = id("minecraft:light_blue_terracotta", 0x716C89);
    public static final int P_GREY = id("minecraft:light_gray_terracotta", 0x876A61);
    public static final int P_DIRTY = id("minecraft:brown_terracotta", 0x4D3323);
    public static final int P_DARK = id("minecraft:gray_terracotta", 0x3A2A24);
    public static final int P_BASE = id("minecraft:terracotta", 0x985E43);
    public static final int MUD_BRICKS = id("minecraft:mud_bricks", 0x8A6A4E);
    public static final int STONE_BRICKS = id("minecraft:stone_bricks", 0x7A797A);
    public static final int CRACKED_BRICKS = id("minecraft:cracked_stone_bricks", 0x767576);
    public static final int MOSSY_BRICKS = id("minecraft:mossy_stone_bricks", 0x737C6A);
    public static final int CUT_SANDSTONE = id("minecraft:cut_sandstone", 0xD9CB9A);
    public static final int CHISELED_SANDSTONE = id("minecraft:chiseled_sandstone", 0xD8CA94);
    /**
     * Slab, stairs and wall variants reuse the colour of their full block (SANDSTONE_SLAB and
     * SANDSTONE_STAIRS match P_CREAM), so a colour preview cannot tell them apart and only name()
     * separates them.
     */
    public static final int SANDSTONE_SLAB = id("minecraft:smooth_sandstone_slab", 0xE0D4A4);
    public static final int SANDSTONE_STAIRS = id("minecraft:smooth_sandstone_stairs", 0xE0D4A4);
    public static final int SANDSTONE_WALL = id("minecraft:sandstone_wall", 0xD8CB98);
    public static final int QUARTZ = id("minecraft:smooth_quartz", 0xECE6DF);
    public static final int QUARTZ_SLAB = id("minecraft:smooth_quartz_slab", 0xECE6DF);
    public static final int QUARTZ_STAIRS = id("minecraft:smooth_quartz_stairs", 0xECE6DF);
    public static final int QUARTZ_PILLAR = id("minecraft:quartz_pillar", 0xEBE5DC);
    public static final int DIORITE = id("minecraft:polished_diorite", 0xC4C4C6);
    public static final int DIORITE_SLAB = id("minecraft:polished_diorite_slab", 0xC4C4C6);
    public static final int GRANITE = id("minecraft:polished_granite", 0x9A6A56);
    public static final int GRANITE_SLAB = id("minecraft:polished_granite_slab", 0x9A6A56);
    public static final int BRICK_SLAB = id("minecraft:brick_slab", 0x96604F);
    public static final int BRICK_STAIRS = id("minecraft:brick_stairs", 0x96604F);
    public static final int BRICK_WALL = id("minecraft:brick_wall", 0x96604F);
    public static final int MUD_BRICK_SLAB = id("minecraft:mud_brick_slab", 0x8A6A4E);
    public static final int STONE_BRICK_SLAB = id("minecraft:stone_brick_slab", 0x7A797A);
    public static final int STONE_BRICK_STAIRS = id("minecraft:stone_brick_stairs", 0x7A797A);
    public static final int ANDESITE_SLAB = id("minecraft:polished_andesite_slab", 0x848786);
    public static final int ANDESITE_STAIRS = id("minecraft:polished_andesite_stairs", 0x848786);
    public static final int TUFF_BRICKS = id("minecraft:tuff_bricks", 0x5E6058);
    public static final int C_WHITE = id("minecraft:white_concrete", 0xCFD5D6);
    public static final int C_LIGHT = id("minecraft:light_gray_concrete", 0x7D7D73);
    public static final int C_GREY = id("minecraft:gray_concrete", 0x37393E);
    public static final int C_BLACK = id("minecraft:black_concrete", 0x08090E);
    public static final int C_CYAN = id("minecraft:cyan_concrete", 0x157788);
    public static final int C_YELLOW = id("minecraft:yellow_concrete", 0xF0AF15);
    public static final int C_GREEN = id("minecraft:green_concrete", 0x495B24);
    public static final int C_LIME = id("minecraft:lime_concrete", 0x5EA918);
    public static final int C_BLUE = id("minecraft:blue_concrete", 0x2C2E8F);
    public static final int C_RED = id("minecraft:red_concrete", 0x8E2020);
    public static final int C_ORANGE = id("minecraft:orange_concrete", 0xE06100);
    public static final int C_BROWN = id("minecraft:brown_concrete", 0x603B1F);
    public static final int POLISHED_DEEPSLATE = id("minecraft:polished_deepslate", 0x484849);
    public static final int DEEPSLATE_TILES = id("minecraft:deepslate_tiles", 0x36363A);
    public static final int DEEPSLATE_TILE_SLAB = id("minecraft:deepslate_tile_slab", 0x3A3A3E);
    public static final int SMOOTH_BASALT = id("minecraft:smooth_basalt", 0x48484E);
    public static final int POLISHED_BLACKSTONE = id("minecraft:polished_blackstone", 0x35303A);
    public static final int CALCITE = id("minecraft:calcite", 0xDFE0DC);

    public static final int TUFF = id("minecraft:polished_tuff", 0x626A64);
    public static final int GLASS = id("minecraft:glass", 0xC0E0E8);
    public static final int GLASS_PANE = id("minecraft:glass_pane", 0xA8C8D4);

    public static final int PANE_DARK = id("minecraft:gray_stained_glass_pane", 0x4C4C4C);
    public static final int PANE_BLACK = id("minecraft:black_stained_glass_pane", 0x141414);
    public static final int PANE_AMBER = id("minecraft:orange_stained_glass_pane", 0xD87F33);
    public static final int PANE_YELLOW = id("minecraft:yellow_stained_glass_pane", 0xE5E533);
    public static final int PANE_GREEN = id("minecraft:green_stained_glass_pane", 0x667F33);
    public static final int PANE_CYAN = id("minecraft:cyan_stained_glass_pane", 0x4C7F99);
    public static final int PANE_WHITE = id("minecraft:white_stained_glass_pane", 0xE0E0E0);
    public static final int PANE_RED = id("minecraft:red_stained_glass_pane", 0x993333);
    public static final int PANE_BLUE = id("minecraft:blue_stained_glass_pane", 0x334CB2);
    public static final int TINTED = id("minecraft:tinted_glass", 0x2C2830);

    public static final int LANTERN = id("minecraft:lantern", 0xFFC040);
    public static final int SOUL_LANTERN = id("minecraft:soul_lantern", 0x60D8E0);
    public static final int SEA_LANTERN = id("minecraft:sea_lantern", 0xE8F4EE);
    public static final int GLOWSTONE = id("minecraft:glowstone", 0xF8D888);
    public static final int SHROOMLIGHT = id("minecraft:shroomlight", 0xF0903A);
    public static final int OCHRE_FROGLIGHT = id("minecraft:ochre_froglight", 0xF4E4A0);
    public static final int VERDANT_FROGLIGHT = id("minecraft:verdant_froglight", 0xD4ECC4);
    public static final int REDSTONE_LAMP = id("minecraft:redstone_lamp", 0x9A6030);
    public static final int END_ROD = id("minecraft:end_rod", 0xF0F0F0);
    /**
     * LIGHT has the same preview colour as AIR, so in a colour preview it looks like empty space.
     */
    public static final int LIGHT = id("minecraft:light", 0x101014);

    public static final int TORCH = id("minecraft:torch", 0xFFD060);
    public static final int CANDLE = id("minecraft:candle", 0xE8E0C8);

    public static final int CHAIN = id("minecraft:chain", 0x30343C);
    public static final int IRON_BARS = id("minecraft:iron_bars", 0x9A9A9A);
    public static final int IRON_BLOCK = id("minecraft:iron_block", 0xDCDCDC);
    public static final int IRON_DOOR = id("minecraft:iron_door", 0xC0C0C0);
    public static final int IRON_TRAPDOOR = id("minecraft:iron_trapdoor", 0xC0C0C0);
    public static final int ANVIL = id("minecraft:anvil", 0x444444);
    public static final int LIGHTNING_ROD = id("minecraft:lightning_rod", 0xC06A4A);
    public static final int CUT_COPPER = id("minecraft:waxed_cut_copper", 0xBF6B51);
    public static final int COPPER_GRATE = id("minecraft:waxed_copper_grate", 0xB8664A);
    public static final int OX_COPPER = id("minecraft:waxed_oxidized_cut_copper", 0x4F9A80);
    public static final int OX_COPPER_SLAB = id("minecraft:waxed_oxidized_cut_copper_slab", 0x4F9A80);
    public static final int OX_COPPER_GRATE = id("minecraft:waxed_oxidized_copper_grate", 0x4A9078);
    public static final int WEATHERED_COPPER = id("minecraft:waxed_weathered_cut_copper", 0x6C9A7E);
    public static final int COPPER_DOOR = id("minecraft:waxed_oxidized_copper_door", 0x4F9A80);
    public static final int COPPER_TRAPDOOR = id("minecraft:waxed_oxidized_copper_trapdoor", 0x4F9A80);
    // Alias: shares the CHAIN palette entry.
    public static final int IRON_CHAIN = CHAIN;

    public static final int HOPPER = id("minecraft:hopper", 0x4A4A4A);

    public static final int CAULDRON = id("minecraft:cauldron", 0x3A3A3A);

    // ── Woodwork ──────────────────────────────────────────────────────────
    public static final int OAK_PLANKS = id("minecraft:oak_planks", 0xA2834F);
    public static final int SPRUCE_PLANKS = id("minecraft:spruce_planks", 0x735531);
    public static final int DARK_OAK_PLANKS = id("minecraft:dark_oak_planks", 0x432B14);
    public static final int JUNGLE_PLANKS = id("minecraft:jungle_planks", 0xA07350);
    public static final int MANGROVE_PLANKS = id("minecraft:mangrove_planks", 0x773731);
    public static final int SPRUCE_SLAB = id("minecraft:spruce_slab", 0x735531);
    public static final int DARK_OAK_SLAB = id("minecraft:dark_oak_slab", 0x432B14);
    public static final int SPRUCE_STAIRS = id("minecraft:spruce_stairs", 0x735531);
    public static final int DARK_OAK_STAIRS = id("minecraft:dark_oak_stairs", 0x432B14);
    public static final int SPRUCE_FENCE = id("minecraft:spruce_fence", 0x735531);
    public static final int DARK_OAK_FENCE = id("minecraft:dark_oak_fence", 0x432B14);
    public static final int JUNGLE_FENCE = id("minecraft:jungle_fence", 0xA07350);
    public static final int DARK_OAK_DOOR = id("minecraft:dark_oak_door", 0x4A3018);
    public static final int SPRUCE_DOOR = id("minecraft:spruce_door", 0x6A4A2A);
    public static final int JUNGLE_DOOR = id("minecraft:jungle_door", 0x9A6A40);
    public static final int SPRUCE_TRAPDOOR = id("minecraft:spruce_trapdoor", 0x6A4A2A);
    public static final int DARK_OAK_TRAPDOOR = id("minecraft:dark_oak_trapdoor", 0x432B14);
    public static final int JUNGLE_TRAPDOOR = id("minecraft:jungle_trapdoor", 0x9A6A40);
    public static final int MANGROVE_TRAPDOOR = id("minecraft:mangrove_trapdoor", 0x773731);
    public static final int SPRUCE_LOG = id("minecraft:spruce_log", 0x3B2716);
    public static final int JUNGLE_LOG = id("minecraft:jungle_log", 0x56442A);
    public static final int JUNGLE_LEAVES = id("minecraft:jungle_leaves", 0x3A6A24);
    public static final int MANGROVE_ROOTS = id("minecraft:mangrove_roots", 0x4A3A2A);
    public static final int HANGING_ROOTS = id("minecraft:hanging_roots", 0x8A6A4A);
    public static final int VINE = id("minecraft:vine", 0x3A6A24);
    public static final int BAMBOO_PLANKS = id("minecraft:bamboo_planks", 0xC8B050);
    public static final int BAMBOO_FENCE = id("minecraft:bamboo_fence", 0xC8B050);
    public static final int BOOKSHELF = id("minecraft:bookshelf", 0x8A5A30);
    public static final int BARREL = id("minecraft:barrel", 0x7A5430);
    public static final int CHEST = id("minecraft:chest", 0x9A6A30);
    public static final int CRAFTING = id("minecraft:crafting_table", 0x8A6A40);
    public static final int LECTERN = id("minecraft:lectern", 0x9A7040);
    public static final int COMPOSTER = id("minecraft:composter", 0x7A5A30);

    // ── Carriers ──────────────────────────────────────────────────────────
    public static final int SCAFFOLD = id("minecraft:scaffolding", 0xB89A50);
    public static final int LADDER = id("minecraft:ladder", 0x8A6A3A);

    // ── Markings ──────────────────────────────────────────────────────────
    public static final int HAY = id("minecraft:hay_block", 0xB89A30);

    // ── Fabric & soft furnishing ──────────────────────────────────────────
    public static final int W_WHITE = id("minecraft:white_wool", 0xE8E8E8);
    public static final int W_RED = id("minecraft:red_wool", 0xA02A26);
    public static final int W_ORANGE = id("minecraft:orange_wool", 0xF07613);
    public static final int W_YELLOW = id("minecraft:yellow_wool", 0xE8C030);
    public static final int W_BLUE = id("minecraft:blue_wool", 0x34408C);
    public static final int W_LBLUE = id("minecraft:light_blue_wool", 0x3AAED8);
    public static final int W_GREEN = id("minecraft:green_wool", 0x506A1C);
    public static final int W_MAGENTA = id("minecraft:magenta_wool", 0xBD44B3);
    public static final int W_BROWN = id("minecraft:brown_wool", 0x724828);
    public static final int W_GREY = id("minecraft:gray_wool", 0x3E4448);
    public static final int W_BLACK = id("minecraft:black_wool", 0x16161A);
    // Carpets.
    public static final int K_WHITE = id("minecraft:white_carpet", 0xE8E8E8);
    public static final int K_RED = id("minecraft:red_carpet", 0xA02A26);
    public static final int K_ORANGE = id("minecraft:orange_carpet", 0xF07613);
    public static final int K_YELLOW = id("minecraft:yellow_carpet", 0xE8C030);
    public static final int K_BLUE = id("minecraft:blue_carpet", 0x34408C);
    public static final int K_LBLUE = id("minecraft:light_blue_carpet", 0x3AAED8);
    public static final int K_GREEN = id("minecraft:green_carpet", 0x506A1C);
    public static final int K_MAGENTA = id("minecraft:magenta_carpet", 0xBD44B3);
    public static final int K_BROWN = id("minecraft:brown_carpet", 0x724828);
    public static final int K_GREY = id("minecraft:gray_carpet", 0x3E4448);
    public static final int K_LGREY = id("minecraft:light_gray_carpet", 0x8E8E86);
    public static final int K_BLACK = id("minecraft:black_carpet", 0x16161A);
    public static final int K_MOSS = id("minecraft:moss_carpet", 0x5A7A2A);

    // ── Street furniture ──────────────────────────────────────────────────
    public static final int FLOWER_POT = id("minecraft:flower_pot", 0x7A4030);
    public static final int POTTED_FERN = id("minecraft:potted_fern", 0x4A7A3A);
    public static final int POTTED_BUSH = id("minecraft:potted_azalea_bush", 0x5A8A3A);
    public static final int POTTED_MARIGOLD = id("minecraft:potted_dandelion", 0xE8D020);
    public static final int POTTED_HIBISCUS = id("minecraft:potted_red_tulip", 0xD03A2A);
    public static final int DECORATED_POT = id("minecraft:decorated_pot", 0x9A5A40);
    public static final int BELL = id("minecraft:bell", 0xE0B030);
    public static final int CAKE = id("minecraft:cake", 0xF0E8E0);

    // ── Food stalls ──────────────────────────────────────────────────────
    public static final int MELON = id("minecraft:melon", 0x6A9A30);
    public static final int PUMPKIN = id("minecraft:pumpkin", 0xC07018);
    public static final int SMOKER = id("minecraft:smoker", 0x5A5048);
    public static final int FURNACE = id("minecraft:furnace", 0x6A6A6A);
    public static final int CAMPFIRE = id("minecraft:campfire", 0xD06020);
    public static final int STONECUTTER = id("minecraft:stonecutter", 0x7A7A7A);
    public static final int GRINDSTONE = id("minecraft:grindstone", 0x8A8A8A);
    public static final int LOOM = id("minecraft:loom", 0x9A7A50);

    // ── Entertainment ─────────────────────────────────────────────────────
    public static final int JUKEBOX = id("minecraft:jukebox", 0x6A4430);
    public static final int NOTE_BLOCK = id("minecraft:note_block", 0x6A4430);
    public static final int DAYLIGHT = id("minecraft:daylight_detector", 0x9A8A6A);
    public static final int TRIPWIRE_HOOK = id("minecraft:tripwire_hook", 0x6A5A40);

    // ── Dressing ──────────────────────────────────────────────────────────
    public static final int COBWEB = id("minecraft:cobweb", 0xD8D8D8);
    public static final int DEAD_BUSH = id("minecraft:dead_bush", 0x8A6A3A);
    public static final int SHORT_GRASS = id("minecraft:short_grass", 0x6A9A44);
    public static final int FERN = id("minecraft:fern", 0x5A8A3A);
    public static final int SCULK = id("minecraft:sculk", 0x0C1E24);
    public static final int SCULK_VEIN = id("minecraft:sculk_vein", 0x0C3A44);
    public static final int SNOW_LAYER = id("minecraft:snow", 0xF0F0F0);

    // ── Wiring ────────────────────────────────────────────────────────────
    public static final int TARGET = id("minecraft:target", 0xE0C0C0);
    public static final int HEAVY_PLATE = id("minecraft:heavy_weighted_pressure_plate", 0xC8C8C8);
    public static final int LIGHT_PLATE = id("minecraft:light_weighted_pressure_plate", 0xE0C040);
    public static final int STONE_BUTTON = id("minecraft:stone_button", 0x888888);
    public static final int LEVER = id("minecraft:lever", 0x6A5A40);

    public static final int REPEATER = id("minecraft:repeater", 0xA09080);
    public static final int COMPARATOR = id("minecraft:comparator", 0xA09080);
    public static final int OBSERVER = id("minecraft:observer", 0x5A5A5A);

    public static final int DISPENSER = id("minecraft:dispenser", 0x6A6A6A);
    public static final int BREWING = id("minecraft:brewing_stand", 0x7A6A50);

    // ── Mod blocks ────────────────────────────────────────────────────────
    public static final int SIGN = id("melmelix:kolkata_sign", 0xF0D040);
    public static final int PROP = id("melmelix:kolkata_prop", 0xD07A3A);
    public static final int GHOST = id("melmelix:kolkata_ghost", 0x302010);

    public static final int LAMP = id("melmelix:kolkata_lamp", 0xE0FFF0);
    public static final int KEYPAD = id("melmelix:kolkata_keypad", 0x30FF60);

    public static final int COBBLED_DEEPSLATE = id("minecraft:cobbled_deepslate", 0x4D4D50);
    public static final int DEEPSLATE_BRICKS = id("minecraft:deepslate_bricks", 0x46464A);
    public static final int CRACKED_DEEPSLATE_BRICKS = id("minecraft:cracked_deepslate_bricks", 0x404044);
    public static final int CRACKED_DEEPSLATE_TILES = id("minecraft:cracked_deepslate_tiles", 0x333337);
    public static final int DRIPSTONE = id("minecraft:dripstone_block", 0x866B5C);
    public static final int LIME_GLASS = id("minecraft:lime_stained_glass", 0x80C71F);
    public static final int YELLOW_GLASS = id("minecraft:yellow_stained_glass", 0xE5E533);

    // ── Hunt blocks ───────────────────────────────────────────────────────
    public static final int HIDE_GRATE = id("melmelix:hunt_grate", 0x6A7076);
    public static final int HIDE_VENT = id("melmelix:hunt_vent", 0x8A9096);
    public static final int HIDE_LOCKER = id("melmelix:hunt_locker", 0x5E6E78);
    public static final int HIDE_CABINET = id("melmelix:hunt_cabinet", 0x7A6A4A);
    public static final int C4_WALL = id("melmelix:hunt_c4_wall", 0xFF3020);
    public static final int BREAKER = id("melmelix:hunt_breaker", 0xE0B020);
    public static final int VAULT_WHEEL = id("melmelix:hunt_vault_wheel", 0xD0D0D0);
    public static final int GLOVE_BENCH = id("melmelix:hunt_glove_bench", 0x40C0FF);

    public static final int POL_DS_STAIRS = id("minecraft:polished_deepslate_stairs", 0x484849);
    public static final int POL_DS_SLAB = id("minecraft:polished_deepslate_slab", 0x484849);
    public static final int POL_DS_WALL = id("minecraft:polished_deepslate_wall", 0x484849);
    public static final int CHISELED_DEEPSLATE = id("minecraft:chiseled_deepslate", 0x363638);
    public static final int HEAVY_CORE_BLOCK = id("minecraft:heavy_core", 0x50545A);
    /**
     * This registers the same name and colour as POL_DS_STAIRS under a second index, so two
     * distinct codes resolve to one identical block.
     */
    public static final int POLISHED_DEEPSLATE_STAIRS = id("minecraft:polished_deepslate_stairs", 0x484849);

    // ── Lamp modes (value field of LAMP codes) ────────────────────────────
    public static final int LAMP_STEADY = 0, LAMP_FLICKER = 1, LAMP_DEAD = 2,
        LAMP_DIM = 3, LAMP_ERRATIC = 4, LAMP_HANGING = 5, LAMP_SMASHED = 6;
    /**
     * This is one past LAMP_SMASHED, so valid modes are 0 to LAMP_MODES - 1. Nothing in the
     * packing helpers checks a mode against it.
     */
    public static final int LAMP_MODES = 7;

    /** Block light a LAMP_* mode emits: Steady/Flicker 13,
     *  Hanging 8, Dim 9, Erratic 11, else 0 (dead / smashed). */
    public static int lampLight(int mode) {
        // Any mode outside 0 to 6 falls to default and yields 0, the same as dead or smashed, so
        // lampLight(9) is 0 and lampLights(9) is false.
        switch (mode) {
            case LAMP_STEADY: case LAMP_FLICKER: return 13;
            case LAMP_DIM: return 9;
            case LAMP_ERRATIC: return 11;
            case LAMP_HANGING: return 8;
            default: return 0;
        }
    }

    /** True iff a LAMP_* mode emits light (not dead / smashed). */
    public static boolean lampLights(int mode) { return lampLight(mode) > 0; }

    // ── Code packing ──────────────────────────────────────────────────────
    public static int count() { return IDS.size(); }
    /**
     * name and rgb take a bare palette index, so pass base(code) rather than a packed code. Any
     * set facing, flag or value bit lifts the index to at least 1024, far past count(), and
     * List.get then throws IndexOutOfBoundsException.
     */
    public static String name(int codeBase) { return IDS.get(codeBase); }
    /**
     * Unboxes the stored Integer. Every colour registered here fits in 24 bits as 0xRRGGBB, with
     * no alpha byte.
     */
    public static int rgb(int codeBase) { return RGB.get(codeBase); }

    /**
     * Keeps bits 0 to 9, so at most 1024 palette entries can be addressed, and drops the facing,
     * flag and value bits. For example, SIGN | 1 << 10 | 5 << 19 gives SIGN back.
     */
    public static int base(int code) { return code & 0x3FF; }
    /**
     * Shifts the base bits out and masks two bits, giving 0 to 3 in N, E, S, W order whatever flag
     * or value bits are set.
     */
    public static int facing(int code) { return (code >> 10) & 3; }
    /**
     * The unsigned shift followed by the 7-bit mask gives 0 to 127, and any bits above bit 25 are
     * ignored.
     */
    public static int value(int code) { return (code >>> 19) & 0x7F; }

    /**
     * Ors the facing into bits 10 and 11 without clearing them first, so codeBase must carry
     * facing 0 or the two facings merge: E then S gives 1 | 2 = 3, W. The facing argument is
     * masked, so 5 acts as 1 (E), and f(x, W) adds 3 << 10 = 3072.
     */
    public static int f(int codeBase, int facing) { return codeBase | ((facing & 3) << 10); }
    /**
     * Also ORs rather than replaces, so set the value once per code. A value above 127 is cut by
     * the mask, so 130 becomes 2. Facing and modifier bits already in code are kept.
     */
    public static int val(int code, int value) { return code | ((value & 0x7F) << 19); }
    /**
     * sign(5, E) builds SIGN | 1024 | 5 << 19, where 5 << 19 is 2621440. base, facing and value
     * then recover SIGN, 1 and 5, and idx must stay within 0 to 127 to survive the mask.
     */
    public static int sign(int idx, int facing) { return val(f(SIGN, facing), idx); }
    /**
     * Builds the code the same way as sign with PROP as the base, so the same 0 to 127 limit
     * applies to idx.
     */
    public static int prop(int idx, int facing) { return val(f(PROP, facing), idx); }
    // Value is clamped to 1..24.
    public static int ghost(int idx) { return val(GHOST, Math.max(1, Math.min(24, idx))); }
    /**
     * Here idx is a LAMP_* mode. It is not checked against LAMP_MODES, so a value of 7 to 127 is
     * stored as given, and lampLight gives 0 for it.
     */
    public static int lamp(int idx, int facing) { return val(f(LAMP, facing), idx); }

    /**
     * Adds two quarter turns modulo 4: N (0) becomes S (2), E (1) becomes W (3), S (2) gives 4 & 3
     * = 0, N, and W (3) gives 5 & 3 = 1, E.
     */
    public static int back(int facing) { return (facing + 2) & 3; }
    /**
     * Turns one quarter clockwise, with W (3) wrapping to 4 & 3 = 0, N. Three calls make a left
     * turn, and back is two calls.
     */
    public static int right(int facing) { return (facing + 1) & 3; }

    /**
     * These are unit steps indexed by facing: N moves to -z, E to +x, S to +z and W to -x, so
     * north points toward negative z.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};
    /**
     * Masking with 3 keeps any int in range, negatives included: -1 & 3 is 3, so dx(-1) returns
     * the W step of -1 and never throws.
     */
    public static int dx(int facing) { return DX[facing & 3]; }
    public static int dz(int facing) { return DZ[facing & 3]; }
}
