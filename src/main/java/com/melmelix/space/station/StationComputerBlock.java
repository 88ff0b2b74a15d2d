/*
 * Defines a facing station computer block with a block entity. It keeps BaseEntityBlock's default
 * invisible render shape, so no block model draws, and a server-side use passes the player and
 * position to StationNetwork.openComputer.
 */
package com.melmelix.space.station;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The station computer. Its block entity renderer draws the whole fixture; using it opens the
 * station computer screen (StationNetwork.openComputer).
 */
public class StationComputerBlock extends BaseEntityBlock {
    /**
     * The codec is rebuilt from the block properties, and codec() returns it as BaseEntityBlock
     * requires.
     */
    public static final MapCodec<StationComputerBlock> CODEC = simpleCodec(StationComputerBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public StationComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement replaces it with the direction facing
        // the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here before any state of this block can carry it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The server checks the station and sends the screen's state; the client only swings.
        if (!level.isClientSide && player instanceof ServerPlayer sp) StationNetwork.openComputer(sp, pos);
        // This returns SUCCESS on the client and CONSUME on the server, so the use is not passed
        // on to other handlers.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed computer gets its own new StationComputerBlockEntity at its position.
        return new StationComputerBlockEntity(pos, state);
    }
}
