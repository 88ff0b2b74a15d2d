/*
 * Block whose work is done by a ReactorCoreBlockEntity. The codec rebuilds the block from its
 * properties alone, and the ticker links the entity's serverTick on the server side only.
 */
package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A wreck's spent reactor core. Its block entity pulses radiation over whoever stands near it. */
public class ReactorCoreBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the codec from the properties-only constructor, and codec() must return
     * it.
     */
    public static final MapCodec<ReactorCoreBlock> CODEC = simpleCodec(ReactorCoreBlock::new);

    public ReactorCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // model to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorCoreBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns null when type is not the registered reactor entity type, so an
     * entity of any other type gets no ticker.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, AdRegistry.REACTOR_BE.get(), ReactorCoreBlockEntity::serverTick);
    }
}
