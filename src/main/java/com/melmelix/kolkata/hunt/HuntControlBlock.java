/*
 * Defines a horizontally facing block whose constructor-given kind picks both its outline and what
 * a use does on the server. The outline comes from a table built once per facing and indexed by
 * kind. A use on the client, or by a spectator, only returns a result and changes nothing. On the
 * server the breaker hands the zone containing the position to Hazards, the wheel toggles USED,
 * plays two sounds and notifies VaultDoor, and the bench passes the player and position to
 * GlovesRoom.
 */
package com.melmelix.kolkata.hunt;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Fixtures that are only a shape and a verb.
 *
 *   0 breaker  pulls the zone's lever.
 *   1 wheel    turns the vault door's wheel.
 *   2 bench    hands out the gloves.
 *
 * Use is handled on the server only.
 */
public class HuntControlBlock extends HorizontalDirectionalBlock {

    public static final int BREAKER = 0;
    public static final int WHEEL = 1;
    public static final int BENCH = 2;

    /** Flipped each time the wheel is turned. */
    public static final BooleanProperty USED = BooleanProperty.create("used");

    /**
     * One array per facing, indexed by kind, so kind must be 0, 1 or 2 for getShape to find an
     * entry.
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Filled once when the class loads, so getShape is only a map lookup and an array index.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            SHAPES.put(d, new VoxelShape[]{
                // Breaker: against the back of the block.
                HideSpotBlock.box(d, 3, 0, 11, 13, 16, 16),
                // Wheel: a thin full-width slab at the back.
                HideSpotBlock.box(d, 0, 0, 12, 16, 16, 16),
                // Bench: 15 pixels high, not a full block.
                HideSpotBlock.box(d, 0, 0, 2, 16, 15, 16),
            });
        }
    }

    private final int kind;
    private final MapCodec<HuntControlBlock> codec;

    public HuntControlBlock(int kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // The codec rebuilds the block with the same kind, because kind is not carried in the
        // properties it decodes.
        this.codec = simpleCodec(p -> new HuntControlBlock(kind, p));
        // Both properties must also be added in createBlockStateDefinition, or these setValue
        // calls would throw.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(USED, false));
    }

    public int kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, USED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, a wheel facing east returns SHAPES.get(EAST)[1].
        return SHAPES.get(state.getValue(FACING))[kind];
    }

    /** Lets skylight pass through the block. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // For the client this is sidedSuccess(true); a spectator on the server gets
        // sidedSuccess(false) and nothing happens.
        if (level.isClientSide || !(player instanceof ServerPlayer sp) || sp.isSpectator()) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        switch (kind) {
            case BREAKER -> {
                Hazards.leverPulled(sp.serverLevel(), Hazards.zoneOf(pos), sp);
            }
            case WHEEL -> {
                // USED is flipped, not set, so every turn makes a new state that is sent to
                // clients; its value only records whether the turn count is odd or even.
                level.setBlock(pos, state.setValue(USED, !state.getValue(USED)),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 0.6f);
                level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.8f, 0.5f);
                VaultDoor.wheelTurned(sp);
            }
            case BENCH -> {
                GlovesRoom.take(sp, pos);
            }
        }
        // The server reports success for every kind once its branch has run.
        return InteractionResult.SUCCESS;
    }
}
