/*
 * A block with one boolean state, LIT, which starts true. Server-side use passes the using player
 * and the block position to AdBeacons.playback. Client-side animation puts a red dust particle
 * above the block while LIT holds. This class never sets LIT to false itself.
 */
package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdBeacons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.joml.Vector3f;

/**
 * A wreck's distress transmitter. {@link #LIT} while it still calls; using it replays the beacon's
 * log ({@link AdBeacons#playback}).
 */
public class DistressBeaconBlock extends Block {
    /**
     * LIT is part of the block state, so it is saved with the block and animateTick can read it
     * without a block entity.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** The red blink of a transmitting beacon. */
    private static final DustParticleOptions BLINK = new DustParticleOptions(new Vector3f(1.0f, 0.15f, 0.1f), 1.0f);

    public DistressBeaconBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed beacon starts transmitting.
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    /**
     * LIT must be registered here, or the setValue call in the constructor would fail because the
     * state would have no such property.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /**
     * Playback runs only on the server and only for a ServerPlayer. sidedSuccess gives SUCCESS on
     * the client, so the hand swings, and CONSUME on the server.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) AdBeacons.playback(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Blinks about once a second while lit.
        if (!state.getValue(LIT)) return;
        // The particle is centred over the block, 0.1 above its top face, with zero velocity.
        level.addParticle(BLINK, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 0, 0, 0);
    }
}
