/*
 * Sends clicks on the factory computer to Factories, and turns the block toward whoever places it.
 * A click with a ShipBlueprintItem hands that stack to Factories.loadSheet. Any other click falls
 * through to useWithoutItem, which opens the console through Factories.openAt. Both calls happen
 * only when the level is a ServerLevel and the player a ServerPlayer, and the client just reports
 * success. The facing defaults to south and is set at placement to point back at the placer.
 */
package com.melmelix.space.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The factory computer in a station's workshop. Right-click opens the factory console
 * ({@link Factories#openAt}); a blueprint sheet used on it is loaded ({@link Factories#loadSheet}).
 */
public class FactoryComputerBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public FactoryComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // South is only the default; it matters just for states made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but a blueprint sheet falls through to the plain click.
        if (!(stack.getItem() instanceof ShipBlueprintItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The stack is passed as it is, and any change to it is left to loadSheet.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) Factories.loadSheet(sl, pos, sp, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Reached with an empty hand and also, through PASS_TO_DEFAULT_BLOCK_INTERACTION, with any
        // held item other than a blueprint sheet.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) Factories.openAt(sl, pos, sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
