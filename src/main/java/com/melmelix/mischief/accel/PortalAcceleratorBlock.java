package com.melmelix.mischief.accel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The portal accelerator: a three-block column placed by the invasion (PART 0 base, 1 core,
 * 2 top). The base carries the block entity, whose renderer draws the whole machine; the
 * blocks themselves are only its collision.
 */
public class PortalAcceleratorBlock extends Block implements EntityBlock {

    public static final MapCodec<PortalAcceleratorBlock> CODEC = simpleCodec(PortalAcceleratorBlock::new);
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

    /** The plinth is a full block; the core and top are the narrower column. */
    private static final VoxelShape BASE = Block.box(0, 0, 0, 16, 16, 16);
    private static final VoxelShape COLUMN = Block.box(3, 0, 3, 13, 16, 13);

    public PortalAcceleratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(PART) == 0 ? BASE : COLUMN;
    }

    /** Drawn by the base's block entity renderer, so no part has a block model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Only the base carries the block entity, so the machine is drawn and run once. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new PortalAcceleratorBlockEntity(pos, state) : null;
    }
}
