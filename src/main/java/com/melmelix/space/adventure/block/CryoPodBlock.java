/*
 * Defines a pod block whose state holds a horizontal facing and an occupied flag. Placement turns
 * its front toward the placer, and only an occupied pod reacts to use or gives off frost
 * particles. On use, the server hands the player, position and state to AdBeacons.thaw. Both sides
 * report success so the hand swings, while an empty pod passes the interaction on. Rotate and
 * mirror keep FACING right when the block is transformed.
 */
package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdBeacons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A cryo pod. Using an occupied pod thaws it. */
public class CryoPodBlock extends Block {

    /**
     * Reuses the vanilla horizontal facing property, so only north, south, east and west are
     * allowed.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    public CryoPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every pod starts empty and facing north; getStateForPlacement then overrides the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OCCUPIED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls on them fail.
        builder.add(FACING, OCCUPIED);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the player's look direction, so a player looking east gets a pod whose front
        // faces west, back at them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!state.getValue(OCCUPIED)) return InteractionResult.PASS;   // only a pod that holds a sleeper is opened
        // The thaw runs only on the server and only for a real ServerPlayer; the client merely
        // predicts the result.
        if (!level.isClientSide && player instanceof ServerPlayer sp) AdBeacons.thaw(sp, pos, state);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Roughly one display tick in four emits a flake, and an empty pod never does.
        if (!state.getValue(OCCUPIED) || random.nextInt(4) != 0) return;
        Direction f = state.getValue(FACING);
        // For a pod facing south (steps 0 and +1), the flake starts at x+0.5, z+1.05, just past
        // the front face, 0.2 to 0.9 above the floor, drifting slowly outward and down.
        level.addParticle(ParticleTypes.SNOWFLAKE,
                pos.getX() + 0.5 + f.getStepX() * 0.55, pos.getY() + 0.2 + random.nextDouble() * 0.7, pos.getZ() + 0.5 + f.getStepZ() * 0.55,
                f.getStepX() * 0.01, -0.01, f.getStepZ() * 0.01);   // cold breath out of a sealed pod
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it implies for the current facing, which is then applied
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
