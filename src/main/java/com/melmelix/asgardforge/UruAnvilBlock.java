/*
 * Defines a block with a four-way horizontal FACING property that is set at placement to face back
 * toward the placing player. Its anvil-shaped outline is chosen by the axis of that facing. The
 * state definition registers FACING, which the constructor's default state, placement and shape
 * all depend on.
 */
package com.melmelix.asgardforge;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Uru Anvil: a horizontally facing, anvil-shaped block that faces the
 * player who places it.
 */
public class UruAnvilBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<UruAnvilBlock> CODEC = simpleCodec(UruAnvilBlock::new);
    // Anvil outline (base, waist, top) along X, and the same turned along Z.
    private static final VoxelShape ALONG_X = Shapes.or(
            Block.box(0.5, 0, 1.5, 15.5, 5.5, 14.5),
            Block.box(4, 5.5, 5, 12, 11, 11),
            Block.box(0, 11, 2.5, 16, 16, 13.5));
    private static final VoxelShape ALONG_Z = Shapes.or(
            Block.box(1.5, 0, 0.5, 14.5, 5.5, 15.5),
            Block.box(5, 5.5, 4, 11, 11, 12),
            Block.box(2.5, 11, 0, 13.5, 16, 16));

    public UruAnvilBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // getHorizontalDirection is the way the player is looking, so its opposite makes the front
        // face the player; a player looking east places a west-facing anvil.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // North- or south-facing anvils (Z axis) take the shape whose length runs along X, across
        // their facing, while east or west facings take the Z-long shape.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }
}
