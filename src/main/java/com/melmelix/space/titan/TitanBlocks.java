/*
 * Turns each TMat material into a vanilla block state. Each state is built on its first request
 * and reused after that. get looks in an array indexed by the enum ordinal, and on a miss it calls
 * make. make's switch picks a block and sets any property the material needs, using the helpers
 * leaves, bench and step. Materials with no vanilla block of the same name map onto a similar one,
 * as PAVE does onto smooth sandstone.
 */
package com.melmelix.space.titan;

import com.melmelix.space.titan.gen.TMat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * {@link TMat} → block state, cached per material.
 *
 * <p>Names that are not vanilla blocks ({@code PAVE*}, {@code GRASS},
 * {@code MOSS}) map to the closest vanilla block.
 */
public final class TitanBlocks {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private TitanBlocks() {}

    /**
     * One slot per TMat constant, sized from TMat.values().length when the class loads; a null
     * slot means that material has not been asked for yet.
     */
    private static final BlockState[] STATES = new BlockState[TMat.values().length];

    /**
     * A null m fails at m.ordinal(). For example, the first get(PAVE) finds its slot null, has
     * make return smooth sandstone and stores it; every later get(PAVE) returns the stored state
     * without calling make.
     */
    public static BlockState get(TMat m) {
        BlockState s = STATES[m.ordinal()];
        if (s == null) {
            s = make(m);
            STATES[m.ordinal()] = s;
        }
        return s;
    }

    /** Leaves are flagged persistent so they do not decay. */
    private static BlockState leaves(Block block) {
        // Vanilla leaf decay skips leaves with PERSISTENT set, so leaves placed far from any log,
        // such as HEDGE, stay in place.
        return block.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
    }

    /**
     * Only the facing is set, so the other stair properties keep their defaults: bottom half,
     * straight shape, not waterlogged.
     */
    private static BlockState bench(Direction facing) {
        return Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    /**
     * Built the same way as bench, but from smooth sandstone stairs, the same material PAVE uses.
     */
    private static BlockState step(Direction facing) {
        return Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    /**
     * The switch expression has no default branch, so every TMat constant needs its own case here;
     * a constant added without one stops the code from building instead of returning null.
     */
    private static BlockState make(TMat m) {
        return switch (m) {
            // With AIR, the caller can skip the write when a spot is already empty.
            case AIR -> Blocks.AIR.defaultBlockState();
            case BEDROCK -> Blocks.BEDROCK.defaultBlockState();

            // ground
            case STONE -> Blocks.STONE.defaultBlockState();
            case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
            case ANDESITE -> Blocks.ANDESITE.defaultBlockState();
            case GRANITE -> Blocks.GRANITE.defaultBlockState();
            case DIORITE -> Blocks.DIORITE.defaultBlockState();
            case CALCITE -> Blocks.CALCITE.defaultBlockState();
            case TUFF -> Blocks.TUFF.defaultBlockState();
            // Maps to mossy cobblestone, not to mossy stone bricks.
            case MOSSY_STONE -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case DIRT -> Blocks.DIRT.defaultBlockState();
            case COARSE_DIRT -> Blocks.COARSE_DIRT.defaultBlockState();
            // GRASS is the full grass block; the plant on top of it is SHORT_GRASS.
            case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
            case PODZOL -> Blocks.PODZOL.defaultBlockState();
            case MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();
            case SAND -> Blocks.SAND.defaultBlockState();
            case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            case CLAY -> Blocks.CLAY.defaultBlockState();
            case MUD -> Blocks.MUD.defaultBlockState();
            // The default water state is a full source block.
            case WATER -> Blocks.WATER.defaultBlockState();

            // ground cover
            case SHORT_GRASS -> Blocks.SHORT_GRASS.defaultBlockState();
            // The two halves of a tall plant are separate materials, so a whole plant needs the LO
            // state with the HI state directly above it.
            case TALL_GRASS_LO -> Blocks.TALL_GRASS.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
            case TALL_GRASS_HI -> Blocks.TALL_GRASS.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            case FERN -> Blocks.FERN.defaultBlockState();
            case POPPY -> Blocks.POPPY.defaultBlockState();
            case DANDELION -> Blocks.DANDELION.defaultBlockState();
            case CORNFLOWER -> Blocks.CORNFLOWER.defaultBlockState();
            case OXEYE -> Blocks.OXEYE_DAISY.defaultBlockState();
            case ALLIUM -> Blocks.ALLIUM.defaultBlockState();
            case BLUET -> Blocks.AZURE_BLUET.defaultBlockState();
            case PINK_TULIP -> Blocks.PINK_TULIP.defaultBlockState();
            // Lilac is a double plant like tall grass, and its two halves are split in the same
            // way.
            case LILAC_LO -> Blocks.LILAC.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
            case LILAC_HI -> Blocks.LILAC.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            case LILY_PAD -> Blocks.LILY_PAD.defaultBlockState();
            case CANE -> Blocks.SUGAR_CANE.defaultBlockState();
            case SEAGRASS -> Blocks.SEAGRASS.defaultBlockState();
            case PINK_PETALS -> Blocks.PINK_PETALS.defaultBlockState();
            case MOSS_CARPET -> Blocks.MOSS_CARPET.defaultBlockState();

            // trees
            case OAK_LOG -> Blocks.OAK_LOG.defaultBlockState();
            case OAK_WOOD -> Blocks.OAK_WOOD.defaultBlockState();
            // Every leaf material goes through leaves(), so all of them are persistent.
            case OAK_LEAVES -> leaves(Blocks.OAK_LEAVES);
            case DARK_OAK_LOG -> Blocks.DARK_OAK_LOG.defaultBlockState();
            case DARK_OAK_WOOD -> Blocks.DARK_OAK_WOOD.defaultBlockState();
            case DARK_OAK_LEAVES -> leaves(Blocks.DARK_OAK_LEAVES);
            case BIRCH_LOG -> Blocks.BIRCH_LOG.defaultBlockState();
            case BIRCH_LEAVES -> leaves(Blocks.BIRCH_LEAVES);
            case AZALEA_LEAVES -> leaves(Blocks.AZALEA_LEAVES);
            // BLOOM_LEAVES is the flowering variant of azalea leaves.
            case BLOOM_LEAVES -> leaves(Blocks.FLOWERING_AZALEA_LEAVES);
            case CHERRY_LOG -> Blocks.CHERRY_LOG.defaultBlockState();
            case CHERRY_LEAVES -> leaves(Blocks.CHERRY_LEAVES);
            case JUNGLE_LEAVES -> leaves(Blocks.JUNGLE_LEAVES);

            // paved roads
            case PAVE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case PAVE_CUT -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case PAVE_RED -> Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState();
            case PAVE_RED_CUT -> Blocks.CUT_RED_SANDSTONE.defaultBlockState();
            // PAVE_GREY is the only paving material that does not use sandstone.
            case PAVE_GREY -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            // The default slab state is a bottom slab, so it fills the lower half of its block.
            case PAVE_SLAB -> Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState();
            case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
            // The default wall state has no side connections; any joining to neighbours must be
            // worked out from the blocks around it.
            case BOLLARD -> Blocks.SANDSTONE_WALL.defaultBlockState();

            // stone family
            case SMOOTH_STONE -> Blocks.SMOOTH_STONE.defaultBlockState();
            case SMOOTH_STONE_SLAB -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
            case QUARTZ -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case QUARTZ_PILLAR -> Blocks.QUARTZ_PILLAR.defaultBlockState();
            case QUARTZ_BRICKS -> Blocks.QUARTZ_BRICKS.defaultBlockState();
            case MUD_BRICKS -> Blocks.MUD_BRICKS.defaultBlockState();
            case TERRACOTTA -> Blocks.TERRACOTTA.defaultBlockState();
            case WHITE_TERRACOTTA -> Blocks.WHITE_TERRACOTTA.defaultBlockState();
            case POLISHED_DEEPSLATE -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case DEEPSLATE_TILES -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case STONE_BRICKS -> Blocks.STONE_BRICKS.defaultBlockState();

            // copper
            case TEAL -> Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState();
            case TEAL_CUT -> Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
            case TEAL_GRATE -> Blocks.WAXED_OXIDIZED_COPPER_GRATE.defaultBlockState();
            case VERDIGRIS -> Blocks.WAXED_WEATHERED_COPPER.defaultBlockState();
            case VERDIGRIS_CUT -> Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState();
            case BRONZE -> Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
            case BRONZE_CUT -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            case BRONZE_DULL -> Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
            // LIT is set to true so the bulb gives light as soon as it is placed, with no redstone
            // pulse needed to switch it on.
            case BULB -> Blocks.WAXED_COPPER_BULB.defaultBlockState()
                    .setValue(BlockStateProperties.LIT, true);

            // prismarine
            case PRISMARINE -> Blocks.PRISMARINE.defaultBlockState();
            case PRISMARINE_BRICKS -> Blocks.PRISMARINE_BRICKS.defaultBlockState();
            case DARK_PRISMARINE -> Blocks.DARK_PRISMARINE.defaultBlockState();

            // glass
            case GLASS -> Blocks.GLASS.defaultBlockState();
            case GLASS_CYAN -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            case GLASS_BLUE -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();

            // lights
            case SEA_LANTERN -> Blocks.SEA_LANTERN.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState();
            // HANGING makes the lantern hang from the block above it instead of resting on the one
            // below.
            case LANTERN_HANG -> Blocks.LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true);
            case END_ROD -> Blocks.END_ROD.defaultBlockState();
            case LIGHTNING_ROD -> Blocks.LIGHTNING_ROD.defaultBlockState();
            // The light block is invisible, and its default state gives light level 15.
            case LIGHT -> Blocks.LIGHT.defaultBlockState();

            // metal and concrete
            case IRON_BARS -> Blocks.IRON_BARS.defaultBlockState();
            case CHAIN -> Blocks.CHAIN.defaultBlockState();
            case WHITE_CONCRETE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case YELLOW_CONCRETE -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case GREY_CONCRETE -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case CYAN_CONCRETE -> Blocks.CYAN_CONCRETE.defaultBlockState();

            // wool and carpet
            case WOOL_CYAN -> Blocks.CYAN_WOOL.defaultBlockState();
            case WOOL_ORANGE -> Blocks.ORANGE_WOOL.defaultBlockState();
            case WOOL_PURPLE -> Blocks.PURPLE_WOOL.defaultBlockState();
            case WOOL_WHITE -> Blocks.WHITE_WOOL.defaultBlockState();
            case WOOL_YELLOW -> Blocks.YELLOW_WOOL.defaultBlockState();
            case WOOL_RED -> Blocks.RED_WOOL.defaultBlockState();
            case WOOL_LIME -> Blocks.LIME_WOOL.defaultBlockState();
            case CARPET_CYAN -> Blocks.CYAN_CARPET.defaultBlockState();
            case CARPET_PURPLE -> Blocks.PURPLE_CARPET.defaultBlockState();

            // life
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case HAY -> Blocks.HAY_BLOCK.defaultBlockState();
            case MELON -> Blocks.MELON.defaultBlockState();
            case PUMPKIN -> Blocks.PUMPKIN.defaultBlockState();
            case CRAFTING -> Blocks.CRAFTING_TABLE.defaultBlockState();
            case BOOKSHELF -> Blocks.BOOKSHELF.defaultBlockState();
            case OAK_PLANKS -> Blocks.OAK_PLANKS.defaultBlockState();
            case SPRUCE_PLANKS -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case COMPOSTER -> Blocks.COMPOSTER.defaultBlockState();
            case FLOWER_POT -> Blocks.FLOWER_POT.defaultBlockState();
            // HEDGE gets its own cache slot, but it holds the same state as AZALEA_LEAVES.
            case HEDGE -> leaves(Blocks.AZALEA_LEAVES);

            // furnishing — stair blocks double as seats and steps
            case BENCH_N -> bench(Direction.NORTH);
            case BENCH_E -> bench(Direction.EAST);
            case BENCH_S -> bench(Direction.SOUTH);
            case BENCH_W -> bench(Direction.WEST);
            case STEP_N -> step(Direction.NORTH);
            case STEP_E -> step(Direction.EAST);
            case STEP_S -> step(Direction.SOUTH);
            case STEP_W -> step(Direction.WEST);
            case CAMPFIRE -> Blocks.CAMPFIRE.defaultBlockState();
            // A water cauldron's default state is filled to level 1 of 3.
            case CAULDRON_WATER -> Blocks.WATER_CAULDRON.defaultBlockState();

            // The bell's default state stands on the floor and faces north.
            case BELL -> Blocks.BELL.defaultBlockState();
        };
    }
}
