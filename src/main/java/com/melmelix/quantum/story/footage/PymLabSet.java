/*
 * Supplies the block layout of a fixed flashback scene: it reports a vertical range and a
 * rectangular footprint, and answers each block request by taking a numeric code from PymLabPlan
 * and turning it into a concrete block state. The singleton holds no state, so its methods can be
 * called in any order. A code of -1 from the plan comes back as null, code 0 and any unknown code
 * become air, and one code picks its block from the x coordinate.
 */
package com.melmelix.quantum.story.footage;

import com.melmelix.flashback.sets.FlashbackSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Flashback set for the Pym lab: maps the codes from {@link PymLabPlan} to block states.
 */
public final class PymLabSet implements FlashbackSet {
    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final PymLabSet INSTANCE = new PymLabSet();
    private PymLabSet() {}

    /**
     * The vertical bounds reported to the flashback system are fixed at 62 and 70 and do not
     * depend on any argument.
     */
    @Override public int minY() { return 62; }
    @Override public int maxY() { return 70; }

    @Override
    public boolean inPlay(int lx, int lz, int playRadius) {
        // The footprint is a fixed 19 by 15 rectangle around the local origin, x from -9 to 9 and
        // z from -7 to 7; playRadius is not consulted, so the area is the same whatever radius is
        // passed.
        return lx >= -9 && lx <= 9 && lz >= -7 && lz <= 7;
    }

    @Override
    public BlockState at(int lx, int y, int lz) {
        // The plan's -1 is passed on as null rather than mapped to air, so a caller can tell "no
        // block given" apart from code 0, which is explicit air.
        int code = PymLabPlan.at(lx, y, lz);
        return code == -1 ? null : block(code, lx, lz);
    }

    /**
     * Each code maps to one block state, most with default properties and some with a fixed
     * facing, half, axis or lit value, so directional blocks sit the same way each time the scene
     * is built.
     */
    private static BlockState block(int code, int x, int z) {
        return switch (code) {
            case 0 -> Blocks.AIR.defaultBlockState();
            case 1 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 2 -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case 3 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case 4 -> Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
            case 5 -> Blocks.CALCITE.defaultBlockState();
            case 6 -> Blocks.SMOOTH_STONE.defaultBlockState();
            case 7 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 8 -> Blocks.IRON_BLOCK.defaultBlockState();
            case 9 -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            case 10 -> Blocks.LIGHTNING_ROD.defaultBlockState();
            case 11 -> Blocks.END_ROD.defaultBlockState();
            // A top-half trapdoor lies against the upper face of its block space.
            case 12 -> Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HALF, Half.TOP);
            case 13 -> Blocks.CRAFTER.defaultBlockState();
            case 14 -> Blocks.DAYLIGHT_DETECTOR.defaultBlockState();
            // The lever lies on the floor, pointing east.
            case 15 -> Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR).setValue(LeverBlock.FACING, Direction.EAST);
            case 16 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 17 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case 18 -> Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
            case 19 -> Blocks.BOOKSHELF.defaultBlockState();
            // Jukeboxes and note blocks alternate along x.
            case 20 -> (x & 1) == 0 ? Blocks.JUKEBOX.defaultBlockState()
                : Blocks.NOTE_BLOCK.defaultBlockState();
            case 21 -> Blocks.OBSERVER.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.NORTH);
            case 22 -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState()
                .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            case 23 -> Blocks.BREWING_STAND.defaultBlockState();
            case 24 -> Blocks.COARSE_DIRT.defaultBlockState();
            case 25 -> Blocks.GLASS.defaultBlockState();
            // Codes 26 and 27 are the lower and upper halves of the same north-facing iron door,
            // so a whole door needs 27 directly above 26 in the plan.
            case 26 -> Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
            case 27 -> Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
            case 28 -> Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
            case 29 -> Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
            case 30 -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            case 31 -> Blocks.WAXED_COPPER_BULB.defaultBlockState()
                .setValue(BlockStateProperties.LIT, true);
            case 32 -> Blocks.END_ROD.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.DOWN);
            case 33 -> Blocks.DISPENSER.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.SOUTH);
            case 34 -> Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP);
            case 35 -> Blocks.BROWN_WOOL.defaultBlockState();
            case 36 -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case 37 -> Blocks.BLACK_STAINED_GLASS.defaultBlockState();
            // Any other code becomes air, so an unexpected code leaves an empty spot instead of
            // throwing.
            default -> Blocks.AIR.defaultBlockState();
        };
    }
}
