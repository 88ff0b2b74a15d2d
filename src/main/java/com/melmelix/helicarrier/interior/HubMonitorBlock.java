/*
 * Defines the wall monitor. Placement picks the facing, createBlockStateDefinition declares FACING
 * and SCREEN, the constructor sets their defaults, and getShape picks one of two precomputed
 * frames from the axis of the facing. Nothing here changes SCREEN after placement, so it starts
 * and stays at 0.
 */
package com.melmelix.helicarrier.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A hub wall monitor — a horizontally facing block with a thin frame
 * shape. {@link #SCREEN} selects one of three screen states.
 */
public class HubMonitorBlock extends HorizontalDirectionalBlock {
    /**
     * Rebuilds the block from its Properties alone, through the one-argument constructor.
     */
    public static final MapCodec<HubMonitorBlock> CODEC = simpleCodec(HubMonitorBlock::new);

    /**
     * Three values, 0 to 2 inclusive.
     */
    public static final IntegerProperty SCREEN = IntegerProperty.create("screen", 0, 2);

    // Frames for north/south and east/west facings.
    private static final VoxelShape NS = Block.box(1, 0, 5, 15, 13, 11);
    /**
     * EW is NS with x and z swapped: 14 pixels along the wall, 6 deep and 13 tall, centred in the
     * cell.
     */
    private static final VoxelShape EW = Block.box(5, 0, 1, 11, 13, 15);

    public HubMonitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(SCREEN, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SCREEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a monitor facing south.
        // SCREEN keeps its default of 0.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH and SOUTH lie on the Z axis and use NS; EAST and WEST use EW.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? NS : EW;
    }
}
