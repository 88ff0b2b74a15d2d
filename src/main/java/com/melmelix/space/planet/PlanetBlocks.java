/*
 * Maps each terrain material to the default state of a vanilla block, building the whole table on
 * first lookup and keeping it in a static field. get reads the field into a local and calls build
 * if it is still null. build asks block for every constant and fills an EnumMap, which then
 * answers every later lookup.
 */
package com.melmelix.space.planet;

import com.melmelix.space.planet.gen.PMat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Material→block map for the planet terrain, built lazily on first use. */
public final class PlanetBlocks {

    private PlanetBlocks() {}

    /**
     * Stays null until the first get. build runs only while it is null.
     */
    private static Map<PMat, BlockState> map;

    public static BlockState get(PMat m) {
        // Reading the field once means the null check and the lookup use the same map instance.
        Map<PMat, BlockState> s = map;
        if (s == null) { s = build(); map = s; }
        // build stores an entry for every constant, so this returns null only when the material
        // itself is null.
        return s.get(m);
    }

    private static Map<PMat, BlockState> build() {
        Map<PMat, BlockState> s = new EnumMap<>(PMat.class);
        // The switch in block is an exhaustive enum switch expression with no default. Adding a
        // material without a case therefore fails to compile, which keeps this map complete.
        for (PMat m : PMat.values()) s.put(m, block(m).defaultBlockState());
        return s;
    }

    private static Block block(PMat m) {
        return switch (m) {
            // AIR, LAVA and WATER go through the same lookup. Callers get air or the default,
            // source-level fluid state.
            case AIR -> Blocks.AIR;
            case BEDROCK -> Blocks.BEDROCK;
            case STONE -> Blocks.STONE;
            case ANDESITE -> Blocks.ANDESITE;
            case TUFF -> Blocks.TUFF;
            case DEEPSLATE -> Blocks.DEEPSLATE;
            case COBBLED_DEEPSLATE -> Blocks.COBBLED_DEEPSLATE;
            case BASALT -> Blocks.BASALT;
            case SMOOTH_BASALT -> Blocks.SMOOTH_BASALT;
            case BLACKSTONE -> Blocks.BLACKSTONE;
            case CALCITE -> Blocks.CALCITE;
            case DIORITE -> Blocks.DIORITE;
            case GRANITE -> Blocks.GRANITE;
            case GRAVEL -> Blocks.GRAVEL;
            case SMOOTH_STONE -> Blocks.SMOOTH_STONE;
            // Some materials differ from their block names, such as DRIPSTONE to DRIPSTONE_BLOCK
            // and the *_POWDER materials to concrete powder.
            case DRIPSTONE -> Blocks.DRIPSTONE_BLOCK;
            case MAGMA -> Blocks.MAGMA_BLOCK;
            case LAVA -> Blocks.LAVA;
            case WATER -> Blocks.WATER;
            case OBSIDIAN -> Blocks.OBSIDIAN;
            case RED_SAND -> Blocks.RED_SAND;
            case RED_SANDSTONE -> Blocks.RED_SANDSTONE;
            case SAND -> Blocks.SAND;
            case TERRACOTTA -> Blocks.TERRACOTTA;
            case RED_TERRACOTTA -> Blocks.RED_TERRACOTTA;
            case ORANGE_TERRACOTTA -> Blocks.ORANGE_TERRACOTTA;
            case BROWN_TERRACOTTA -> Blocks.BROWN_TERRACOTTA;
            case YELLOW_TERRACOTTA -> Blocks.YELLOW_TERRACOTTA;
            case WHITE_TERRACOTTA -> Blocks.WHITE_TERRACOTTA;
            case LIGHT_GRAY_TERRACOTTA -> Blocks.LIGHT_GRAY_TERRACOTTA;
            case GRAY_TERRACOTTA -> Blocks.GRAY_TERRACOTTA;
            case PINK_TERRACOTTA -> Blocks.PINK_TERRACOTTA;
            case LIGHT_BLUE_TERRACOTTA -> Blocks.LIGHT_BLUE_TERRACOTTA;
            case WHITE_CONCRETE -> Blocks.WHITE_CONCRETE;
            case LIGHT_GRAY_POWDER -> Blocks.LIGHT_GRAY_CONCRETE_POWDER;
            case GRAY_POWDER -> Blocks.GRAY_CONCRETE_POWDER;
            case WHITE_POWDER -> Blocks.WHITE_CONCRETE_POWDER;
            case YELLOW_POWDER -> Blocks.YELLOW_CONCRETE_POWDER;
            case BROWN_POWDER -> Blocks.BROWN_CONCRETE_POWDER;
            case SNOW -> Blocks.SNOW_BLOCK;
            case PACKED_ICE -> Blocks.PACKED_ICE;
            case BLUE_ICE -> Blocks.BLUE_ICE;
            case ICE -> Blocks.ICE;
            case PRISMARINE -> Blocks.PRISMARINE;
            case DARK_PRISMARINE -> Blocks.DARK_PRISMARINE;
            case CLAY -> Blocks.CLAY;
        };
    }
}
