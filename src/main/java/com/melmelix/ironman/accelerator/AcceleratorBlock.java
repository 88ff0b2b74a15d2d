/*
 * Core block of the particle accelerator, which owns an AcceleratorBlockEntity and sends each tick
 * to that entity's client or server tick method, depending on the side. While FORMED is true the
 * block draws no model and lets skylight through. When a player breaks it, the block runs the same
 * break logic as the casing parts. Any other removal that replaces it with a different block
 * reverts the structure through the block entity, unless AcceleratorBlockEntity.busy is set.
 */
package com.melmelix.ironman.accelerator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The accelerator's core block, at the centre of the ring. Its block entity
 * holds the formed structure.
 */
public class AcceleratorBlock extends BaseEntityBlock {
    /**
     * Codec built from the one-argument constructor, returned by codec() as BaseEntityBlock
     * requires.
     */
    public static final MapCodec<AcceleratorBlock> CODEC = simpleCodec(AcceleratorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Shared with {@link AcceleratorPartBlock}. */
    public static final BooleanProperty FORMED = AcceleratorPartBlock.FORMED;
    /** Glow level, 0 to 15. */
    public static final IntegerProperty GLOW = IntegerProperty.create("glow", 0, 15);

    public AcceleratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed core faces north, is unformed and has glow 0.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false)
                .setValue(GLOW, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED, GLOW);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Unformed, it renders as an ordinary block model; formed, the model is hidden.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AcceleratorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> entityType) {
        // createTickerHelper yields a ticker only when entityType is CORE_BE, so other block
        // entity types get none here.
        return level.isClientSide
                ? createTickerHelper(entityType, AcceleratorRegistry.CORE_BE.get(),
                (lvl, pos, st, be) -> AcceleratorBlockEntity.clientTick(lvl, pos, st, be))
                : createTickerHelper(entityType, AcceleratorRegistry.CORE_BE.get(),
                (lvl, pos, st, be) -> AcceleratorBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes only while formed, matching the invisible render shape.
        return state.getValue(FORMED);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives nothing, so the core cannot be cloned from the world.
        return ItemStack.EMPTY;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The shared break logic runs before the super call: on the server it may drop the block
        // this position originally held, then reverts the structure.
        AcceleratorPartBlock.broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removal by any other means than a state change of this block reverts the structure.
        if (!AcceleratorBlockEntity.busy && !state.is(newState.getBlock())
                && !level.isClientSide && level.getBlockEntity(pos) instanceof AcceleratorBlockEntity be) {
            // The block check skips pure property changes of this block, such as FORMED or GLOW
            // updates. While busy is set, removals are not treated as breaks at all.
            be.revert(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
