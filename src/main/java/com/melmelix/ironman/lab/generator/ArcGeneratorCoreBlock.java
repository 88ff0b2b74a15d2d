/*
 * A generator block that also carries the ArcGeneratorBlockEntity. It keeps the parent's invisible
 * rendering, clicks and break handling, and adds a block entity that ticks only on the server
 * through its static serverTick.
 */
package com.melmelix.ironman.lab.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The master block of a formed ARC Generator: it keeps the {@link ArcGeneratorBlockEntity}. */
public class ArcGeneratorCoreBlock extends ArcGeneratorBlock implements EntityBlock {
    /**
     * Hides the parent's CODEC so that codec() builds this class.
     */
    public static final MapCodec<ArcGeneratorCoreBlock> CODEC = simpleCodec(ArcGeneratorCoreBlock::new);

    public ArcGeneratorCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only this block creates the generator entity that the other generator blocks route to.
        return new ArcGeneratorBlockEntity(pos, state);
    }

    /**
     * Returns null on the client and for any type but the registered generator type, so the
     * unchecked cast only meets generator entities.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server.
        return level.isClientSide || type != ArcGenerators.GENERATOR_BE.get() ? null
                : (l, p, s, be) -> ArcGeneratorBlockEntity.serverTick(l, p, s, (ArcGeneratorBlockEntity) be);
    }
}
