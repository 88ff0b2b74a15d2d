/*
 * Defines a block that draws nothing and shows no outline but still stops movement with a
 * collision box rising from its floor. The height state picks one of twenty-four precomputed
 * boxes, so one block type can stand from one sixteenth up to one and a half blocks tall.
 */
package com.melmelix.kolkata;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible block with no outline whose collision box rises from the floor
 * {@code height}/16 of a block (up to one and a half blocks).
 */
public class GhostBlock extends Block {

    public static final MapCodec<GhostBlock> CODEC = simpleCodec(GhostBlock::new);
    public static final IntegerProperty HEIGHT = IntegerProperty.create("height", 1, 24);

    /**
     * Sized 25 so a height value indexes its own box directly; slot 0 stays empty because HEIGHT
     * never goes below 1.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[25];
    static {
        for (int h = 1; h <= 24; h++) {
            // Block.box works in sixteenths, so h = 24 gives a box 24/16 = 1.5 blocks tall,
            // reaching into the cell above.
            SHAPES[h] = Block.box(0, 0, 0, 16, h, 16);
        }
    }

    public GhostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // 16 makes the default a full one-block box.
        registerDefaultState(stateDefinition.any().setValue(HEIGHT, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HEIGHT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty outline leaves nothing to highlight or aim at, while collision still comes from
        // getCollisionShape.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(HEIGHT)];
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through, so the invisible block casts no shadow below.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }
}
