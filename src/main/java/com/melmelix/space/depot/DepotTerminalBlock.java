/*
 * Gives a fuel depot a terminal that turns toward whoever places it and sells fuel through the
 * vanilla trading screen. A plain right-click wraps the offers from DepotTrades.forLevel in a
 * TownMerchant and opens its screen for the clicking player. The facing lives in the block state:
 * it is registered in createBlockStateDefinition, given a north default in the constructor, and
 * set at placement. The trade screen opens only on the server.
 */
package com.melmelix.space.depot;

import com.melmelix.space.planet.content.TownMerchant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A fuel depot's terminal: right-click trades for oil and canisters ({@link DepotTrades#forLevel}). */
public class DepotTerminalBlock extends Block {
    /**
     * Reuses the vanilla horizontal facing property, so the terminal can only face one of the four
     * compass directions.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public DepotTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The super constructor has already built stateDefinition with FACING, so the default can
        // be set here; north applies to any state made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The terminal takes the opposite of the placer's look, so a player facing east places it
        // facing west, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The offers are built fresh for this level on every use.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The screen title is a translation key, so the player's client resolves it.
            new TownMerchant(DepotTrades.forLevel(level))
                    .open(sp, Component.translatable("block.melmelix.fuel_depot_terminal"));
        }
        // Reports success on both sides, so the click is consumed and the client swings the arm
        // even when nothing opens.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
