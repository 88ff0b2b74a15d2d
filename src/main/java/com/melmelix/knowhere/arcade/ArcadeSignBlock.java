/*
 * Defines a horizontally facing block that carries a block entity. The constructor gives the
 * default state the facing from ArcadeSign.FACING. Placement turns the block to face the placing
 * player, and every placed block gets an ArcadeSignBlockEntity.
 */
package com.melmelix.knowhere.arcade;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * The arcade sign: a horizontally facing block with its own block entity, placed facing
 * the player.
 */
public class ArcadeSignBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * simpleCodec rebuilds the block from its Properties alone, so the constructor must keep
     * taking only Properties.
     */
    public static final MapCodec<ArcadeSignBlock> CODEC = simpleCodec(ArcadeSignBlock::new);

    public ArcadeSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This call needs FACING already added in createBlockStateDefinition, since setValue on a
        // property the state lacks throws.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, ArcadeSign.FACING));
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
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north places a sign facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArcadeSignBlockEntity(pos, state);
    }
}
