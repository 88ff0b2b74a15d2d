/*
 * Casing placement runs only on the server, copies the base's facing into each casing and numbers
 * its PART by height above the base. Removal clears casing only when the block itself is replaced
 * rather than just changing state, only on the server, and only outside Mirage.swapping.
 * getStateForPlacement turns the chamber toward the placer, and every chamber carries a field-less
 * HubFixtureBlockEntity of type CRYO_BE.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The cryo chamber base block. Placing it stacks casing blocks upward; removing it
 * clears the casing above. Interaction is handled by {@link CryoChamber}.
 */
public class CryoChamberBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<CryoChamberBlock> CODEC = simpleCodec(CryoChamberBlock::new);

    /** Number of casing blocks stacked above the chamber. */
    public static final int HEIGHT = 3;

    public CryoChamberBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SOUTH is only the registered default; placed blocks take their facing from
        // getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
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
        // A player looking north places a chamber facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Flag 3 on setBlock below updates neighbours and sends the change to clients.
        if (level.isClientSide) return;
        // With HEIGHT 3 the parts are 1, 2 and 3; if offset 2 is not replaceable, only part 1 is
        // placed and offset 3 is left alone even when free.
        for (int i = 1; i <= HEIGHT; i++) {
            BlockPos upper = pos.above(i);
            if (!level.getBlockState(upper).canBeReplaced()) break; // stop at the first obstruction
            level.setBlock(upper, HubInteriorRegistry.CRYO_CASING.get().defaultBlockState()
                    .setValue(CryoCasingBlock.FACING, state.getValue(FACING))
                    .setValue(CryoCasingBlock.PART, i), 3);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // During a Mirage swap the casing is kept in place.
        if (!state.is(newState.getBlock()) && !level.isClientSide && !Mirage.swapping()) {
            for (int i = 1; i <= HEIGHT; i++) {
                BlockPos upper = pos.above(i);
                // Only CryoCasingBlock cells are removed, so a foreign block that stopped
                // placement is never touched.
                if (level.getBlockState(upper).getBlock() instanceof CryoCasingBlock) {
                    level.removeBlock(upper, false);
                }
            }
        }
        // Runs on every path; the base class removes the block entity here when the block changes.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return CryoChamber.use(level, pos, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HubFixtureBlockEntity(HubInteriorRegistry.CRYO_BE.get(), pos, state);
    }
}
