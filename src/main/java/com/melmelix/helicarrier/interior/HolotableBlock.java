/*
 * Defines a waist-high table block that is drawn from its own model and also carries a block
 * entity for the hologram renderer. getShape gives a full-width box 14 pixels tall, which outline
 * and collision both use by default. newBlockEntity gives each table a HubFixtureBlockEntity of
 * the holotable type.
 */
package com.melmelix.helicarrier.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The bridge holotable — a waist-high table whose hologram is drawn by HolotableRenderer.
 */
public class HolotableBlock extends BaseEntityBlock {
    public static final MapCodec<HolotableBlock> CODEC = simpleCodec(HolotableBlock::new);

    // Table top at 14 pixels, the full cell wide.
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 14, 16);

    public HolotableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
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
        // The type is looked up at call time, so it must already be registered before any
        // holotable is placed or loaded.
        return new HubFixtureBlockEntity(HubInteriorRegistry.HOLOTABLE_BE.get(), pos, state);
    }
}
