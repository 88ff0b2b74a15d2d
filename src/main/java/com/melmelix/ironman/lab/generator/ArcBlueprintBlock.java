package com.melmelix.ironman.lab.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ARC Generator blueprint laid on the ground. It marks the pattern's origin; its facing
 * turns the pattern ({@link #fit}). The ghost of the pattern is drawn by its renderer.
 */
public class ArcBlueprintBlock extends BaseEntityBlock {
    public static final MapCodec<ArcBlueprintBlock> CODEC = simpleCodec(ArcBlueprintBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** A sheet on the floor. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public ArcBlueprintBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The pattern is turned the way the placing player looks.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /** The pattern placement of a blueprint at {@code pos}: north is no turn, each step clockwise one more. */
    public static ArcPattern.Fit fit(BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
        return new ArcPattern.Fit(pos, (facing.get2DDataValue() + 2) & 3);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArcBlueprintBlockEntity(pos, state);
    }
}
