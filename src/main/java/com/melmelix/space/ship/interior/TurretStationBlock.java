/*
 * Defines a ship-interior seat block whose state holds a horizontal facing and a turret index. On
 * the server, right-clicking it passes the player, the block position and that index to
 * InteriorTransfer.takeTurret, while the client side only reports success.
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A turret seat inside a ship's interior. {@link #TURRET} picks which of the ship's two turrets it
 * mans; right-click takes that seat ({@link InteriorTransfer#takeTurret}).
 */
public class TurretStationBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which turret this station mans, 0 or 1. */
    public static final IntegerProperty TURRET = IntegerProperty.create("turret", 0, 1);

    public TurretStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is north-facing with turret 0, and placement below changes only the
        // facing, so a hand-placed station always mans turret 0.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TURRET, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TURRET);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This is the opposite of the placer's horizontal look, so the front faces the player:
        // someone looking east gets a west-facing station.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // The seat is taken only on the server side, where the player is a ServerPlayer; the
        // client call falls straight through to the return.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            InteriorTransfer.takeTurret(sp, pos, state.getValue(TURRET));
        }
        // This returns SUCCESS on the client, so the arm swings, and CONSUME on the server, which
        // ends the use without passing it to other handlers.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
