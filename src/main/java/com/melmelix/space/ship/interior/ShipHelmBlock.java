/*
 * Lets a player take the ship's helm from inside the interior. On the server, a right-click by a
 * ServerPlayer passes that player and the clicked position to InteriorTransfer.takeHelm. The
 * facing defaults to north and is set at placement toward the placer. createBlockStateDefinition
 * must register FACING, or the setValue calls in the constructor and at placement would throw.
 */
package com.melmelix.space.ship.interior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The helm inside a ship's interior; right-click takes the helm of the linked ship ({@link InteriorTransfer#takeHelm}). */
public class ShipHelmBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ShipHelmBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking west places the helm facing east, back toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server seats the player; the client gets a success so the arm swings.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The helm block's position is what reaches takeHelm, not the player's own position.
            InteriorTransfer.takeHelm(sp, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
