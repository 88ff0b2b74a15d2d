/*
 * Lists every material a settlement plan can hold, each with a packed 0xRRGGBB colour. Predicate
 * methods (soft, glass, fluid, connects, chest, light) classify the materials, and several
 * materials match more than one; CYAN_PANE, for example, is soft, glass and connects. CivPlan
 * stores a material as its ordinal + 1 in a byte, and of() turns an ordinal back into a constant.
 * Block facing is not stored separately, so each direction is its own constant (the _N/_E/_S/_W
 * sets).
 */
package com.melmelix.space.civ.gen;

/**
 * Block palette used by settlement plans, each entry with an RGB colour.
 */
public enum CivMat {
    /**
     * AIR is a real material, distinct from an unset cell. CivPlan.Builder.clear writes it to
     * carve space, and empty() treats it the same as unset.
     */
    AIR(0x000000),
    QUARTZ(0xEBE5DE),
    SMOOTH_QUARTZ(0xECE6DF),
    QUARTZ_PILLAR(0xE8E2DA),
    QUARTZ_BRICKS(0xE6E0D8),
    CHISELED_QUARTZ(0xE2DCD2),
    CALCITE(0xE0E0DC),
    POLISHED_DEEPSLATE(0x48484C),
    DEEPSLATE_TILES(0x3A3A3E),
    CHISELED_DEEPSLATE(0x36363A),
    POLISHED_DIORITE(0xC0C0C2),
    SMOOTH_STONE(0xA8A8A8),
    POLISHED_ANDESITE(0x8A8C8C),
    AMETHYST(0x8A62C4),
    AMETHYST_CLUSTER(0xA07AE0),
    PURPUR_PILLAR(0xAB80AB),
    TINTED_GLASS(0x2C2630),
    LIGHT_BLUE_GLASS(0x9CCBE8),
    CYAN_GLASS(0x4C99B2),
    CYAN_PANE(0x4C99B2),
    WHITE_GLASS(0xD8E8EC),
    CUT_COPPER(0xBF6B4C),
    OXIDIZED_COPPER(0x4FA08C),
    COPPER_GRATE(0xC06A48),
    IRON_BLOCK(0xD8D8D8),
    IRON_BARS(0x9A9A9A),
    CHAIN(0x555560),
    LIGHTNING_ROD(0xC06A48),
    END_ROD(0xF0F0E8),
    SEA_LANTERN(0xD0E8E0),
    COPPER_BULB(0xF0A050),
    DAYLIGHT_PANEL(0x4A5A6A),
    LODESTONE(0x9A9AA0),
    OBSERVER(0x6A6A6A),
    TARGET(0xD8B0A0),
    REDSTONE_LAMP(0xF0B040),
    MUD_BRICKS(0x8C6C50),
    PACKED_MUD(0x8A6A48),
    MUD(0x3A3A40),
    TERRACOTTA(0x985E43),
    BROWN_TERRACOTTA(0x4D3324),
    ORANGE_TERRACOTTA(0xA15325),
    HAY(0xC8A040),
    MOSS(0x5B8A2C),
    MOSS_CARPET(0x5B8A2C),
    COARSE_DIRT(0x6A4A30),
    ROOTED_DIRT(0x8A6A4A),
    COBBLE(0x7A7A7A),
    MOSSY_COBBLE(0x6A7A5A),
    SPRUCE_PLANKS(0x6A4A2A),
    SPRUCE_LOG(0x3A2A1A),
    SPRUCE_FENCE(0x6A4A2A),
    SPRUCE_SLAB(0x6A4A2A),
    /**
     * The four facings share one colour; only the constant carries the direction.
     */
    SPRUCE_STAIRS_N(0x6A4A2A),
    SPRUCE_STAIRS_E(0x6A4A2A),
    SPRUCE_STAIRS_S(0x6A4A2A),
    SPRUCE_STAIRS_W(0x6A4A2A),
    SPRUCE_TRAPDOOR(0x6A4A2A),
    DARK_OAK_PLANKS(0x3E2912),
    PACKED_ICE(0x8DB4F5),
    BLUE_ICE(0x74A8FD),
    ICE(0x9AD0F0),
    SNOW(0xF0FAFA),
    SNOW_LAYER(0xF0FAFA),
    FROSTED_STONE(0x7F8690),
    PRISMARINE(0x63A397),
    DARK_PRISMARINE(0x335B4B),
    SOUL_LANTERN(0x60D0E0),
    SOUL_LANTERN_HANG(0x60D0E0),
    WOOL_ORANGE(0xF07613),
    WOOL_BROWN(0x6A4A2A),
    WOOL_LIME(0x6AB020),
    WOOL_CYAN(0x158A90),
    WOOL_RED(0xA02020),
    WOOL_WHITE(0xE8ECEC),
    CARPET_ORANGE(0xF07613),
    CARPET_BROWN(0x6A4A2A),
    CARPET_CYAN(0x158A90),
    CARPET_RED(0xA02020),
    BARREL(0x8A6438),
    CHEST_N(0xA07030),
    CHEST_E(0xA07030),
    CHEST_S(0xA07030),
    CHEST_W(0xA07030),
    CAMPFIRE(0xE08030),
    LANTERN(0xF0B040),
    LANTERN_HANG(0xF0B040),
    LECTERN_N(0x9A7A4A),
    LECTERN_E(0x9A7A4A),
    LECTERN_S(0x9A7A4A),
    LECTERN_W(0x9A7A4A),
    CRAFTING_TABLE(0x8A6A3A),
    SMITHING_TABLE(0x4A4A4A),
    CARTOGRAPHY(0x7A5A3A),
    COMPOSTER(0x6A4A2A),
    OAK_FENCE(0x9A7A4A),
    OAK_PLANKS(0xA08050),
    SCAFFOLD(0xC0A060),
    WATER(0x3F76E4),
    /**
     * Four numbered variants whose colours get lighter with the number. Of these, light() returns
     * true only for GLIMCAP_3.
     */
    GLIMCAP_0(0x6A8A6A),
    GLIMCAP_1(0x7AA07A),
    GLIMCAP_2(0x9AC090),
    GLIMCAP_3(0xD0F0B0),
    FARM_SOIL(0x5A4030),
    GRAVEL(0x8A8480),
    STONE_BRICKS(0x7A7A7A),
    ANDESITE_WALL(0x8A8C8C),
    COBBLE_WALL(0x7A7A7A);

    /**
     * Cached once because values() returns a new array copy on every call, and of() runs per block
     * read.
     */
    private static final CivMat[] ALL = values();

    /**
     * Packed 0xRRGGBB without alpha; AIR uses 0.
     */
    public final int rgb;

    CivMat(int rgb) {
        this.rgb = rgb;
    }

    /**
     * i is an ordinal, not the stored byte code; callers subtract 1 first. An index outside
     * 0..ALL.length-1 throws ArrayIndexOutOfBoundsException.
     */
    public static CivMat of(int i) {
        return ALL[i];
    }

    /**
     * Includes AIR and thin, hanging or partial blocks. Every material that connects() also counts
     * as soft.
     */
    public boolean soft() {
        return switch (this) {
            case AIR, AMETHYST_CLUSTER, CYAN_PANE, IRON_BARS, CHAIN, LIGHTNING_ROD,
                 END_ROD, MOSS_CARPET, SPRUCE_FENCE, SPRUCE_TRAPDOOR, SNOW_LAYER,
                 SOUL_LANTERN, SOUL_LANTERN_HANG, CARPET_ORANGE, CARPET_BROWN,
                 CARPET_CYAN, CARPET_RED, CAMPFIRE, LANTERN, LANTERN_HANG,
                 OAK_FENCE, SCAFFOLD, GLIMCAP_0, GLIMCAP_1, GLIMCAP_2, GLIMCAP_3,
                 ANDESITE_WALL, COBBLE_WALL -> true;
            default -> false;
        };
    }

    /**
     * Counts ICE and the pane as glass, not only the full glass blocks.
     */
    public boolean glass() {
        return this == TINTED_GLASS || this == LIGHT_BLUE_GLASS
                || this == CYAN_GLASS || this == CYAN_PANE || this == WHITE_GLASS
                || this == ICE;
    }

    public boolean fluid() {
        return this == WATER;
    }

    /**
     * Bars, the pane, fences and walls; each of these is also soft.
     */
    public boolean connects() {
        return this == IRON_BARS || this == CYAN_PANE || this == SPRUCE_FENCE
                || this == OAK_FENCE || this == ANDESITE_WALL || this == COBBLE_WALL;
    }

    public boolean chest() {
        return this == CHEST_N || this == CHEST_E || this == CHEST_S || this == CHEST_W;
    }

    /**
     * Includes AMETHYST_CLUSTER and GLIMCAP_3 but no other GLIMCAP stage. Several of these, such
     * as the lanterns, are also soft.
     */
    public boolean light() {
        return switch (this) {
            case AMETHYST_CLUSTER, END_ROD, SEA_LANTERN, COPPER_BULB, REDSTONE_LAMP,
                 SOUL_LANTERN, SOUL_LANTERN_HANG, CAMPFIRE, LANTERN, LANTERN_HANG,
                 GLIMCAP_3 -> true;
            default -> false;
        };
    }
}
