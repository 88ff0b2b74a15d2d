/*
 * Turns the numeric block codes of the finale levels into fixed block states through one switch in
 * block(int). Every code from 400 through 534 has a mapping, and several codes share a result. Any
 * other value, including zero and negatives, falls through to air. The private helpers only change
 * properties on a block's default state. A returned state therefore carries exactly the
 * orientation, connection, half or light values listed, with the block's defaults for everything
 * else.
 */
package com.melmelix.flashback.hellfire.finale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Maps the block codes of the finale levels to block states; unknown codes give air.
 */
public final class FinaleSet {

    /**
     * Static lookup only; never instantiated.
     */
    private FinaleSet() {
    }

    /**
     * Used for codes that need no property changes; for example, 401 gives dirt exactly as the
     * block defines it.
     */
    private static BlockState defaultState(Block block) {
        return block.defaultBlockState();
    }

    /**
     * Sets the AXIS property. Code 442 gives a spruce log lying along X and 443 one along Z, while
     * 441 keeps the upright Y default.
     */
    private static BlockState axis(Block block, Direction.Axis axis) {
        return block.defaultBlockState().setValue(BlockStateProperties.AXIS, axis);
    }

    /**
     * The block must have HORIZONTAL_FACING, or setValue throws IllegalArgumentException. The
     * stairs and the blast furnace passed here have it.
     */
    private static BlockState facingState(Block block, Direction facing) {
        return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    /**
     * Turns on both east and west connection flags, so the state is a straight east-west run of
     * fence, pane or bars. Codes 426, 432 and 449 use it.
     */
    private static BlockState eastWestState(Block block) {
        return block.defaultBlockState()
                .setValue(BlockStateProperties.EAST, true)
                .setValue(BlockStateProperties.WEST, true);
    }

    /**
     * North-south counterpart of eastWestState. Codes 450 and 522 use it for glass pane and iron
     * bars.
     */
    private static BlockState northSouthState(Block block) {
        return block.defaultBlockState()
                .setValue(BlockStateProperties.NORTH, true)
                .setValue(BlockStateProperties.SOUTH, true);
    }

    /**
     * Always a spruce door. Each half is a separate code: 451 is the lower half facing east and
     * 452 the upper, and 518 and 519 are the same pair facing north.
     */
    private static BlockState door(Direction facing, boolean upper) {
        return Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                        upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
    }

    /**
     * The count must fit the CANDLES range of 1 to 4, or setValue throws. The only caller, code
     * 440, passes 3.
     */
    private static BlockState candles(int count) {
        return Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.CANDLES, count)
                .setValue(BlockStateProperties.LIT, true);
    }

    /**
     * No world access happens here, so a given code always yields an equal state. For example, 409
     * and 467 both give cobblestone, while 600 or -1 give air.
     */
    public static BlockState block(int id) {
        return switch (id) {
            case 400 -> defaultState(Blocks.STONE);
            case 401 -> defaultState(Blocks.DIRT);
            case 402 -> defaultState(Blocks.COARSE_DIRT);
            case 403 -> defaultState(Blocks.DIRT_PATH);
            case 404 -> defaultState(Blocks.MUD);
            // The default water state is a source block at level 0.
            case 405 -> defaultState(Blocks.WATER);
            case 406 -> defaultState(Blocks.PODZOL);
            case 407 -> defaultState(Blocks.ROOTED_DIRT);
            case 408 -> defaultState(Blocks.GRAVEL);
            case 409, 467 -> defaultState(Blocks.COBBLESTONE);
            case 410, 468 -> defaultState(Blocks.MOSSY_COBBLESTONE);
            case 411, 412 -> defaultState(Blocks.PACKED_MUD);
            case 413 -> defaultState(Blocks.DEAD_BUSH);
            case 414 -> defaultState(Blocks.SHORT_GRASS);
            case 415 -> defaultState(Blocks.FERN);
            case 416 -> defaultState(Blocks.LILY_PAD);
            case 417 -> defaultState(Blocks.MOSS_CARPET);
            case 418 -> defaultState(Blocks.MANGROVE_LOG);
            case 419 -> defaultState(Blocks.MANGROVE_ROOTS);
            // Marked persistent so the leaves do not decay when no log is nearby.
            case 420 -> Blocks.MANGROVE_LEAVES.defaultBlockState()
                    .setValue(BlockStateProperties.PERSISTENT, true);
            case 421 -> defaultState(Blocks.HANGING_ROOTS);
            case 422 -> defaultState(Blocks.DARK_OAK_WOOD);
            case 423 -> defaultState(Blocks.COBWEB);

            case 424, 534 -> defaultState(Blocks.TUFF);
            case 425, 431, 458 -> defaultState(Blocks.SPRUCE_FENCE);
            case 426 -> eastWestState(Blocks.SPRUCE_FENCE);
            // Only the east and west sides are set to TALL; north, south and up keep the wall's
            // defaults.
            case 427 -> Blocks.STONE_BRICK_WALL.defaultBlockState()
                    .setValue(BlockStateProperties.EAST_WALL, WallSide.TALL)
                    .setValue(BlockStateProperties.WEST_WALL, WallSide.TALL);
            case 428 -> Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState()
                    .setValue(BlockStateProperties.EAST_WALL, WallSide.TALL)
                    .setValue(BlockStateProperties.WEST_WALL, WallSide.TALL);
            case 429 -> defaultState(Blocks.ANDESITE_WALL);
            case 430, 517 -> defaultState(Blocks.SMOOTH_STONE_SLAB);
            case 432 -> eastWestState(Blocks.IRON_BARS);

            // Six codes share plain stone bricks.
            case 433, 434, 466, 477, 478, 529 -> defaultState(Blocks.STONE_BRICKS);
            case 435, 530 -> defaultState(Blocks.CRACKED_STONE_BRICKS);
            case 436, 531 -> defaultState(Blocks.MOSSY_STONE_BRICKS);
            case 437 -> defaultState(Blocks.STONE_BRICK_SLAB);

            case 438 -> defaultState(Blocks.LANTERN);
            // Hanging lanterns attach to the underside of the block above; 532 is the same soul
            // lantern standing on the floor.
            case 439 -> Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true);
            case 440 -> candles(3);

            case 441 -> defaultState(Blocks.SPRUCE_LOG);
            case 442 -> axis(Blocks.SPRUCE_LOG, Direction.Axis.X);
            case 443 -> axis(Blocks.SPRUCE_LOG, Direction.Axis.Z);
            case 444 -> defaultState(Blocks.SPRUCE_PLANKS);
            case 445, 493, 496 -> defaultState(Blocks.DARK_OAK_PLANKS);

            case 446 -> facingState(Blocks.SPRUCE_STAIRS, Direction.SOUTH);
            case 447 -> facingState(Blocks.SPRUCE_STAIRS, Direction.NORTH);
            case 448, 460, 473 -> defaultState(Blocks.SPRUCE_SLAB);
            case 449 -> eastWestState(Blocks.GLASS_PANE);
            case 450 -> northSouthState(Blocks.GLASS_PANE);
            case 451 -> door(Direction.EAST, false);
            case 452 -> door(Direction.EAST, true);
            // HALF TOP puts the closed trapdoor against the upper face of its block space.
            case 453, 462 -> Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.HALF, Half.TOP);
            case 454 -> defaultState(Blocks.WHITE_CARPET);
            case 455 -> defaultState(Blocks.LIGHT_GRAY_CARPET);
            case 456 -> facingState(Blocks.BLAST_FURNACE, Direction.EAST);
            case 457 -> defaultState(Blocks.COBBLED_DEEPSLATE_WALL);
            // Upper-half slab, unlike 448, 460 and 473, which keep the bottom default.
            case 459 -> Blocks.SPRUCE_SLAB.defaultBlockState()
                    .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            case 461 -> defaultState(Blocks.BARREL);
            case 463 -> Blocks.LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true);
            case 464 -> defaultState(Blocks.BROWN_CARPET);
            case 465 -> defaultState(Blocks.HAY_BLOCK);

            case 469, 482 -> axis(Blocks.DARK_OAK_LOG, Direction.Axis.X);
            case 470 -> axis(Blocks.DARK_OAK_LOG, Direction.Axis.Z);
            case 471, 527 -> defaultState(Blocks.DEEPSLATE_TILES);
            // An open trapdoor with every other property left at its default.
            case 472 -> Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.OPEN, true);
            case 474 -> defaultState(Blocks.CAULDRON);
            case 475 -> defaultState(Blocks.CHAIN);
            case 476, 524 -> defaultState(Blocks.CALCITE);
            case 479 -> facingState(Blocks.DEEPSLATE_TILE_STAIRS, Direction.WEST);
            case 480 -> facingState(Blocks.DEEPSLATE_TILE_STAIRS, Direction.EAST);
            case 481, 528 -> defaultState(Blocks.DEEPSLATE_TILE_SLAB);
            case 483 -> defaultState(Blocks.RED_STAINED_GLASS);
            case 484 -> defaultState(Blocks.BLUE_STAINED_GLASS);
            case 485 -> defaultState(Blocks.YELLOW_STAINED_GLASS);
            case 486 -> defaultState(Blocks.WAXED_COPPER_BLOCK);
            case 487, 514 -> facingState(Blocks.DARK_OAK_STAIRS, Direction.NORTH);
            case 488 -> defaultState(Blocks.CHISELED_STONE_BRICKS);
            case 489 -> defaultState(Blocks.RED_CARPET);
            case 490 -> defaultState(Blocks.RED_TERRACOTTA);
            case 491 -> defaultState(Blocks.POLISHED_ANDESITE);
            case 492 -> defaultState(Blocks.POLISHED_DEEPSLATE);
            case 494, 515 -> defaultState(Blocks.GILDED_BLACKSTONE);
            case 495 -> facingState(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH);
            // Invisible light blocks. LEVEL allows 0 to 15, and these codes use 6, 10 and 14.
            case 497 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 6);
            case 498 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 10);
            case 499 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14);
            case 500 -> defaultState(Blocks.COAL_BLOCK);
            // Gives the same tuff as 424 and 534.
            case 501 -> defaultState(Blocks.TUFF);
            case 502 -> defaultState(Blocks.BLACKSTONE);
            case 503 -> defaultState(Blocks.OBSIDIAN);
            case 504 -> defaultState(Blocks.CRYING_OBSIDIAN);
            case 505 -> defaultState(Blocks.BASALT);
            case 506 -> defaultState(Blocks.SOUL_SOIL);
            case 507 -> defaultState(Blocks.MAGMA_BLOCK);
            case 508 -> defaultState(Blocks.PEARLESCENT_FROGLIGHT);
            case 509 -> defaultState(Blocks.AMETHYST_BLOCK);
            case 510 -> defaultState(Blocks.SCULK);
            case 511 -> defaultState(Blocks.COBBLESTONE_SLAB);
            case 512 -> defaultState(Blocks.COBBLED_DEEPSLATE);
            case 513 -> defaultState(Blocks.STONE_BRICK_SLAB);
            case 516 -> defaultState(Blocks.BONE_BLOCK);
            case 518 -> door(Direction.NORTH, false);
            case 519 -> door(Direction.NORTH, true);
            case 520 -> defaultState(Blocks.TERRACOTTA);
            // A chain laid along Z; 475 keeps the vertical default.
            case 521 -> axis(Blocks.CHAIN, Direction.Axis.Z);
            case 522 -> northSouthState(Blocks.IRON_BARS);
            case 523 -> defaultState(Blocks.SOUL_SAND);
            case 525 -> defaultState(Blocks.DIORITE);
            case 526 -> defaultState(Blocks.ANDESITE);
            case 532 -> defaultState(Blocks.SOUL_LANTERN);
            case 533 -> defaultState(Blocks.MYCELIUM);
            // Every code outside 400 to 534 lands here and becomes air.
            default -> Blocks.AIR.defaultBlockState();
        };
    }
}
