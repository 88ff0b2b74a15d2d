/*
 * Defines a bench block with a block entity, whose state holds a horizontal facing and a fixed
 * flag. Using it on the server opens the shared BenchCrafting menu for its position. On the
 * server, each tick goes to ModuleFabricatorBlockEntity.serverTick through the ticker below.
 * Placement sets only the facing, so FIXED stays false unless the state is set some other way.
 */
package com.melmelix.space.shipyard;

import com.melmelix.ironman.bench.BenchCrafting;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The module fabricator: a bench that crafts ship modules through the shared bench crafting.
 * {@link #FIXED} marks the one a station workshop places beside its factory computer.
 */
public class ModuleFabricatorBlock extends BaseEntityBlock {
    /**
     * The codec is built by simpleCodec from the block properties and returned by codec(), which
     * BaseEntityBlock requires.
     */
    public static final MapCodec<ModuleFabricatorBlock> CODEC = simpleCodec(ModuleFabricatorBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty FIXED = BooleanProperty.create("fixed");

    public ModuleFabricatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FIXED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property later used with setValue must be added here, or setValue throws
        // IllegalArgumentException on this block's states.
        builder.add(FACING, FIXED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placer, and FIXED keeps its default of false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default; MODEL makes the block's baked model draw.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server opens the menu; the client gets SUCCESS so the hand swings, and the
        // server gets CONSUME.
        if (!level.isClientSide && player instanceof ServerPlayer sp) BenchCrafting.open(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ModuleFabricatorBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns the ticker only when the requested type is FABRICATOR_BE and null
     * otherwise, so serverTick is never handed to any other block entity type.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, ShipyardRegistry.FABRICATOR_BE.get(), ModuleFabricatorBlockEntity::serverTick);
    }
}
