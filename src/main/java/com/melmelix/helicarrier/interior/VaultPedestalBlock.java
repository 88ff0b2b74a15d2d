/*
 * Defines the pedestal block, which carries a block entity. Its codec is built from the properties
 * constructor. The block is drawn as an ordinary model with a column-shaped outline. Each placed
 * pedestal gets a HubFixtureBlockEntity of the pedestal type.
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
 * The vault pedestal the Tesseract rests on (see {@link VaultTesseract}); VaultPedestalRenderer
 * draws what sits on it.
 */
public class VaultPedestalBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, so the block has no other settings
     * to serialize.
     */
    public static final MapCodec<VaultPedestalBlock> CODEC = simpleCodec(VaultPedestalBlock::new);

    // A column two pixels in from each side, the full height.
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 16, 14);

    public VaultPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock would otherwise leave the block's own model undrawn.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same column is returned for every state and context, so selection and collision
        // share it.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The registered type is looked up when the entity is made, after registration has run.
        return new HubFixtureBlockEntity(HubInteriorRegistry.PEDESTAL_BE.get(), pos, state);
    }
}
