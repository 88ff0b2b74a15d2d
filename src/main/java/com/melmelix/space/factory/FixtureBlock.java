package com.melmelix.space.factory;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A station fixture: the building station (the factory pad) or a docking clamp. Both are drawn by
 * the fixture renderer. A punch reads out the progress ({@link Factories#statusAt}); a clamp's
 * right-click opens its hangar bay ({@link HangarStorage#openAtClamp}).
 */
public class FixtureBlock extends BaseEntityBlock {
    public static final MapCodec<FixtureBlock> CODEC = simpleCodec(FixtureBlock::new);

    public FixtureBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** The building station is the factory pad; the other fixture is a docking clamp. */
    private boolean pad() {
        return this == Factory.BUILDING_STATION.get();
    }

    /** No collision: the drawn clamps and pad lie within the cell, where ships rest and dock. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) Factories.statusAt(sl, pos, sp, pad());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (pad()) return InteractionResult.PASS;
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) HangarStorage.openAtClamp(sl, pos, sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FixtureBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the client, where the clamp and rig animate.
        return level.isClientSide
                ? createTickerHelper(type, Factory.FIXTURE_BE.get(), FixtureBlockEntity::clientTick)
                : null;
    }
}
