/*
 * Lists every block the city generator can place, each with a block-state spec string and a packed
 * colour. WakandaCity resolves each spec once through WBlocks.id and caches the results in an
 * array indexed by ordinal, so generation turns a constant into a block id with one array lookup.
 * The four predicates classify constants in two ways: connects() and transparent() match text in
 * the spec, while thin() and glows() use fixed switch lists.
 */
package com.melmelix.world.wakanda.city.gen;

/**
 * The block palette the city draws with. Each spec is a registry id, optionally with block state
 * properties ({@code id} or {@code id[k=v,...]}); rgb is the material's colour.
 */
public enum CMat {
    /**
     * When the generator writes AIR, WakandaCity skips cells that already hold air, so air
     * placements only clear blocks that are not air.
     */
    AIR("minecraft:air", 0x000000),

    // terrain & path
    STONE("minecraft:stone", 0x7F7F7F),
    DIRT("minecraft:dirt", 0x8B6A47),
    COARSE_DIRT("minecraft:coarse_dirt", 0x77553A),
    GRASS("minecraft:grass_block", 0x6FA24A),
    MOSS("minecraft:moss_block", 0x5A7D2E),
    WATER("minecraft:water", 0x3F76E4),
    SAND("minecraft:sand", 0xDCCFA0),

    // mud & earth
    PACKED_MUD("minecraft:packed_mud", 0x8E6B50),
    MUD_BRICKS("minecraft:mud_bricks", 0x8A6A4F),
    /**
     * Slab specs fix the half. Bottom slabs sit in the lower half of the cell, and the separate
     * _TOP constants let the generator place upper-half slabs of the same block.
     */
    MUD_SLAB("minecraft:mud_brick_slab[type=bottom]", 0x8A6A4F),
    MUD_WALL("minecraft:mud_brick_wall", 0x8A6A4F),
    SANDSTONE("minecraft:sandstone", 0xD8CB9A),
    CUT_SANDSTONE("minecraft:cut_sandstone", 0xDACD9E),
    SMOOTH_SANDSTONE("minecraft:smooth_sandstone", 0xDFD3A5),
    CHISELED_SANDSTONE("minecraft:chiseled_sandstone", 0xCFC08C),
    SANDSTONE_SLAB("minecraft:smooth_sandstone_slab[type=bottom]", 0xDFD3A5),
    SANDSTONE_SLAB_TOP("minecraft:smooth_sandstone_slab[type=top]", 0xDFD3A5),
    SANDSTONE_WALL("minecraft:sandstone_wall", 0xD8CB9A),
    RED_SANDSTONE("minecraft:smooth_red_sandstone", 0xB5622A),
    CUT_RED_SANDSTONE("minecraft:cut_red_sandstone", 0xB9652C),
    CHISELED_RED_SANDSTONE("minecraft:chiseled_red_sandstone", 0xAE5E28),
    RED_SANDSTONE_WALL("minecraft:red_sandstone_wall", 0xB5622A),
    GRANITE("minecraft:polished_granite", 0x9A6B56),
    TERRACOTTA("minecraft:terracotta", 0x985E43),
    TC_ORANGE("minecraft:orange_terracotta", 0xA05325),
    TC_YELLOW("minecraft:yellow_terracotta", 0xBA8523),
    TC_WHITE("minecraft:white_terracotta", 0xD1B2A1),
    TC_RED("minecraft:red_terracotta", 0x8F3D2E),
    TC_BROWN("minecraft:brown_terracotta", 0x4D3324),
    TC_CYAN("minecraft:cyan_terracotta", 0x575B5B),
    TC_LIGHT_GRAY("minecraft:light_gray_terracotta", 0x876A61),
    TC_BLACK("minecraft:black_terracotta", 0x251610),
    GLAZED_ORANGE("minecraft:orange_glazed_terracotta", 0xC07B2C),
    GLAZED_YELLOW("minecraft:yellow_glazed_terracotta", 0xE4C04F),
    GLAZED_RED("minecraft:red_glazed_terracotta", 0xB43B31),
    GLAZED_CYAN("minecraft:cyan_glazed_terracotta", 0x34767D),
    BRICKS("minecraft:bricks", 0x966252),

    // stone
    CALCITE("minecraft:calcite", 0xDEDFDA),
    PLASTER("minecraft:white_concrete", 0xE2E4E4),
    BLACKSTONE("minecraft:polished_blackstone", 0x35303B),
    BLACKSTONE_BRICKS("minecraft:polished_blackstone_bricks", 0x302B33),
    CHISELED_BLACKSTONE("minecraft:chiseled_polished_blackstone", 0x352F3A),
    BLACKSTONE_SLAB("minecraft:polished_blackstone_slab[type=bottom]", 0x35303B),
    BLACKSTONE_WALL("minecraft:polished_blackstone_wall", 0x35303B),
    DEEPSLATE_TILES("minecraft:deepslate_tiles", 0x363639),
    POLISHED_DEEPSLATE("minecraft:polished_deepslate", 0x484849),
    DEEPSLATE_SLAB("minecraft:polished_deepslate_slab[type=bottom]", 0x484849),
    DEEPSLATE_SLAB_TOP("minecraft:polished_deepslate_slab[type=top]", 0x484849),
    DEEPSLATE_WALL("minecraft:polished_deepslate_wall", 0x484849),
    STONE_BRICKS("minecraft:stone_bricks", 0x7B7B7B),
    SMOOTH_STONE("minecraft:smooth_stone", 0x9E9E9E),
    SMOOTH_STONE_SLAB("minecraft:smooth_stone_slab[type=bottom]", 0x9E9E9E),
    ANDESITE("minecraft:polished_andesite", 0x848685),

    // Wakandan accents, metal & glass
    COPPER("minecraft:waxed_cut_copper", 0xBF6B4D),
    COPPER_EXPOSED("minecraft:waxed_exposed_cut_copper", 0xA27E68),
    COPPER_OXIDIZED("minecraft:waxed_oxidized_cut_copper", 0x4FAB90),
    COPPER_GRATE("minecraft:waxed_copper_grate", 0xC0705A),
    /**
     * The lit state is fixed here so the bulb gives light as placed, and glows() lists it
     * accordingly.
     */
    COPPER_BULB("minecraft:waxed_copper_bulb[lit=true]", 0xF0B060),
    GOLD("minecraft:gold_block", 0xF5D84A),
    RAW_GOLD("minecraft:raw_gold_block", 0xDDA436),
    IRON_BARS("minecraft:iron_bars", 0x8D8F8E),
    CHAIN("minecraft:chain", 0x3E4450),
    GLASS("minecraft:glass", 0xC0DCE0),
    TINTED_GLASS("minecraft:tinted_glass", 0x2E2833),
    GLASS_BROWN("minecraft:brown_stained_glass", 0x6E4E30),
    GLASS_ORANGE("minecraft:orange_stained_glass", 0xD17C30),
    GLASS_CYAN("minecraft:cyan_stained_glass", 0x4C8F9B),
    GLASS_PURPLE("minecraft:purple_stained_glass", 0x7A3FB0),
    GLASS_PANE("minecraft:glass_pane", 0xC0DCE0),
    /**
     * These five specs name blocks from CityRegistry; the namespace and path must equal the names
     * registered there for the spec to refer to those blocks.
     */
    PANEL("melmelix:wakandan_panel", 0xB0662E),
    PANEL_DARK("melmelix:wakandan_panel_dark", 0x5A3E28),
    TRIM("melmelix:vibranium_trim", 0x3C3A48),
    /**
     * glows() includes this strip, which matches the light level 12 set on the block in
     * CityRegistry.
     */
    LIGHT_STRIP("melmelix:cyan_light_strip", 0x6FF2F0),
    PATTERN_GLASS("melmelix:patterned_glass", 0x9C7A3E),

    // wood & foliage
    THATCH("minecraft:hay_block", 0xC9A43A),
    DARK_LOG("minecraft:dark_oak_log", 0x3C2E1A),
    DARK_PLANKS("minecraft:dark_oak_planks", 0x43301A),
    ACACIA_LOG("minecraft:acacia_log", 0x676157),
    ACACIA_PLANKS("minecraft:acacia_planks", 0xA85A32),
    ACACIA_FENCE("minecraft:acacia_fence", 0xA85A32),
    ACACIA_SLAB("minecraft:acacia_slab[type=bottom]", 0xA85A32),
    JUNGLE_LOG("minecraft:jungle_log", 0x55441C),
    JUNGLE_PLANKS("minecraft:jungle_planks", 0xA07350),
    BAMBOO_BLOCK("minecraft:bamboo_block", 0x7E9235),
    BAMBOO_MOSAIC("minecraft:bamboo_mosaic", 0xC4A94E),
    DARK_FENCE("minecraft:dark_oak_fence", 0x43301A),
    /**
     * Leaves are placed with persistent=true so they do not decay when no log is nearby.
     */
    LEAVES("minecraft:jungle_leaves[persistent=true]", 0x3E7F2A),
    ACACIA_LEAVES("minecraft:acacia_leaves[persistent=true]", 0x5E8F2C),
    DARK_LEAVES("minecraft:dark_oak_leaves[persistent=true]", 0x3A6B22),
    AZALEA_LEAVES("minecraft:flowering_azalea_leaves[persistent=true]", 0x6E8E3C),

    // plants
    SHORT_GRASS("minecraft:short_grass", 0x5E9640),
    FERN("minecraft:fern", 0x5A8A3C),
    POPPY("minecraft:poppy", 0xC8312A),
    DANDELION("minecraft:dandelion", 0xF2D332),
    ORANGE_TULIP("minecraft:orange_tulip", 0xE07A2A),
    ALLIUM("minecraft:allium", 0xB060D0),
    POTTED_FERN("minecraft:potted_fern", 0x6A7A40),
    POTTED_BAMBOO("minecraft:potted_bamboo", 0x7A9A40),
    MOSS_CARPET("minecraft:moss_carpet", 0x5A7D2E),

    // wool & carpet
    WOOL_ORANGE("minecraft:orange_wool", 0xF07613),
    WOOL_YELLOW("minecraft:yellow_wool", 0xF8C527),
    WOOL_RED("minecraft:red_wool", 0xA12722),
    WOOL_PURPLE("minecraft:purple_wool", 0x7A2AAD),
    WOOL_CYAN("minecraft:cyan_wool", 0x158991),
    WOOL_GREEN("minecraft:green_wool", 0x546D1B),
    WOOL_WHITE("minecraft:white_wool", 0xE9ECEC),
    WOOL_BLACK("minecraft:black_wool", 0x141519),
    CARPET_ORANGE("minecraft:orange_carpet", 0xF07613),
    CARPET_YELLOW("minecraft:yellow_carpet", 0xF8C527),
    CARPET_RED("minecraft:red_carpet", 0xA12722),
    CARPET_PURPLE("minecraft:purple_carpet", 0x7A2AAD),
    CARPET_CYAN("minecraft:cyan_carpet", 0x158991),
    CARPET_GREEN("minecraft:green_carpet", 0x546D1B),
    CARPET_WHITE("minecraft:white_carpet", 0xE9ECEC),
    CARPET_BLACK("minecraft:black_carpet", 0x141519),

    // light & fixtures
    LANTERN("minecraft:lantern", 0xE8A23A),
    LANTERN_HANG("minecraft:lantern[hanging=true]", 0xE8A23A),
    SEA_LANTERN("minecraft:sea_lantern", 0xD6F0EA),
    SHROOMLIGHT("minecraft:shroomlight", 0xF09A48),
    OCHRE_LIGHT("minecraft:ochre_froglight", 0xF5E7A0),
    PEARL_LIGHT("minecraft:pearlescent_froglight", 0xF0D8E8),
    END_ROD("minecraft:end_rod", 0xF0F0F0),
    GLOWSTONE("minecraft:glowstone", 0xF7D57B),

    // markets & workshops
    BARREL("minecraft:barrel[facing=up]", 0x8C6A3E),
    BOOKSHELF("minecraft:bookshelf", 0x7A5A34),
    CHISELED_BOOKSHELF("minecraft:chiseled_bookshelf", 0x7A5A34),
    LECTERN("minecraft:lectern", 0xA0784A),
    CRAFTING("minecraft:crafting_table", 0x9C6B3C),
    LOOM("minecraft:loom", 0xB09070),
    SMITHING("minecraft:smithing_table", 0x3E3F4E),
    /**
     * Level 3 is a full cauldron of water.
     */
    CAULDRON("minecraft:water_cauldron[level=3]", 0x4A4A4A),
    COMPOSTER("minecraft:composter", 0x7A5A30),
    /**
     * Placed unlit and left out of glows(); CANDLE below is lit and is included.
     */
    CAMPFIRE("minecraft:campfire[lit=false]", 0x6A4A2A),
    CANDLE("minecraft:candle[candles=3,lit=true]", 0xE8D8B0),
    ANVIL("minecraft:anvil", 0x444444),
    TARGET("minecraft:target", 0xE8C8B0),
    HAY("minecraft:hay_block", 0xC9A43A),
    MELON("minecraft:melon", 0x6E9B2C),
    PUMPKIN("minecraft:pumpkin", 0xD88A2A),

    SCAFFOLD("minecraft:scaffolding[bottom=false,distance=0]", 0xC8A86A),

    /**
     * The spec is a polished blackstone pressure plate, and thin() lists this constant among the
     * blocks that are not full cubes.
     */
    ARMOR_STAND_BASE("minecraft:polished_blackstone_pressure_plate", 0x35303B),

    // directional stairs & ladders
    STAIR_N("minecraft:polished_blackstone_brick_stairs[facing=north]", 0x302B33),
    STAIR_S("minecraft:polished_blackstone_brick_stairs[facing=south]", 0x302B33),
    STAIR_E("minecraft:polished_blackstone_brick_stairs[facing=east]", 0x302B33),
    STAIR_W("minecraft:polished_blackstone_brick_stairs[facing=west]", 0x302B33),
    SSTAIR_N("minecraft:smooth_sandstone_stairs[facing=north]", 0xDFD3A5),
    SSTAIR_S("minecraft:smooth_sandstone_stairs[facing=south]", 0xDFD3A5),
    SSTAIR_E("minecraft:smooth_sandstone_stairs[facing=east]", 0xDFD3A5),
    SSTAIR_W("minecraft:smooth_sandstone_stairs[facing=west]", 0xDFD3A5),
    MSTAIR_N("minecraft:mud_brick_stairs[facing=north]", 0x8A6A4F),
    MSTAIR_S("minecraft:mud_brick_stairs[facing=south]", 0x8A6A4F),
    MSTAIR_E("minecraft:mud_brick_stairs[facing=east]", 0x8A6A4F),
    MSTAIR_W("minecraft:mud_brick_stairs[facing=west]", 0x8A6A4F),
    /**
     * Ladders likewise carry their facing in the spec, and thin() lists all four.
     */
    LADDER_N("minecraft:ladder[facing=north]", 0x9C7A48),
    LADDER_S("minecraft:ladder[facing=south]", 0x9C7A48),
    LADDER_E("minecraft:ladder[facing=east]", 0x9C7A48),
    LADDER_W("minecraft:ladder[facing=west]", 0x9C7A48);

    /**
     * Registry id with an optional bracketed state; WakandaCity passes it unchanged to WBlocks.id.
     */
    public final String spec;
    /**
     * Packed as 0xRRGGBB with no alpha byte; for example, GOLD's 0xF5D84A splits into red 245,
     * green 216 and blue 74.
     */
    public final int rgb;

    CMat(String spec, int rgb) {
        this.spec = spec;
        this.rgb = rgb;
    }

    /** Fences, walls, panes and iron bars. */
    public boolean connects() {
        // The suffix tests run on the whole spec, so a spec that ends in a bracketed state would
        // not match even for a wall or fence. This matches ACACIA_FENCE, DARK_FENCE, the five
        // walls and GLASS_PANE, and IRON_BARS is added by identity.
        return spec.endsWith("_fence") || spec.endsWith("_wall") || spec.endsWith("_pane") || this == IRON_BARS;
    }

    /** Plants, carpets, lanterns, ladders and other blocks that are not full cubes. */
    public boolean thin() {
        // This is an explicit list rather than a spec test, so a new plant, carpet or fixture
        // constant must be added here to count as thin, and through thin() as transparent.
        return switch (this) {
            case CHAIN, SHORT_GRASS, FERN, POPPY, DANDELION, ORANGE_TULIP, ALLIUM,
                 POTTED_FERN, POTTED_BAMBOO, MOSS_CARPET, CARPET_ORANGE, CARPET_YELLOW,
                 CARPET_RED, CARPET_PURPLE, CARPET_CYAN, CARPET_GREEN, CARPET_WHITE, CARPET_BLACK,
                 LANTERN, LANTERN_HANG, END_ROD, CANDLE, ARMOR_STAND_BASE, LADDER_N, LADDER_S, LADDER_E, LADDER_W -> true;
            default -> false;
        };
    }

    /** Light-emitting materials. */
    public boolean glows() {
        // Also an explicit list: a constant glows only if it is named here, whatever lit state its
        // spec carries.
        return switch (this) {
            case COPPER_BULB, LIGHT_STRIP, LANTERN, LANTERN_HANG, SEA_LANTERN,
                 SHROOMLIGHT, OCHRE_LIGHT, PEARL_LIGHT, END_ROD, GLOWSTONE, CANDLE -> true;
            default -> false;
        };
    }

    /** Air, water, glass, thin and connecting blocks, and scaffolding. */
    public boolean transparent() {
        // Matching "glass" anywhere in the spec covers plain, tinted and stained glass, the glass
        // pane and the mod's patterned glass. thin() and connects() add plants, carpets, fences,
        // walls and bars as well.
        return this == AIR || spec.contains("glass") || this == WATER
                || thin() || connects() || this == SCAFFOLD;
    }
}
