/*
 * A block that moves the player between two fixed points taken from PrimePlan, LIFT_FOOT and
 * LIFT_TOP. The block's own height decides the direction, and going up is refused unless the
 * player holds the cipher or is in creative mode. The teleport itself runs only on the server,
 * while animateTick draws idle particles on the client.
 */
package com.melmelix.space.chitauri;

import com.melmelix.space.chitauri.gen.PrimePlan;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** An elevator on Chitauri Prime: carries the player between the lift foot
 *  and the lift top. Riding it upward requires the command cipher. */
public class HiveLiftBlock extends Block {
	public HiveLiftBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// On the client, or for a player who is not a ServerPlayer, nothing happens, but SUCCESS
		// is still returned so the interaction counts as handled.
		if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
			return InteractionResult.SUCCESS;
		}
		// Outside Prime, PASS lets the click fall through to other handling.
		if (!PrimeWorld.isPrime(level)) {
			return InteractionResult.PASS;
		}
		// A lift below y 252 sends the player up and one at or above it sends them down. For
		// example, a lift at y 70 goes up and one at y 260 goes down.
		boolean up = pos.getY() < 252;
		// Going up needs the cipher in the inventory, unless in creative.
		if (up && !sp.isCreative() && !sp.getInventory().contains(PrimeRegistry.CIPHER.get().getDefaultInstance())) {
			sp.displayClientMessage(Component.translatable("melmelix.prime.lift.sealed")
					.withStyle(ChatFormatting.LIGHT_PURPLE), true);
			sl.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1f, 0.6f);
			return InteractionResult.CONSUME;
		}
		int[] to = up ? PrimePlan.LIFT_TOP : PrimePlan.LIFT_FOOT;
		// The departure burst is taken from the player's position before teleportTo moves them.
		burst(sl, sp.getX(), sp.getY(), sp.getZ());
		// Adding 0.5 centres the player on the target block; they face yaw -90 (east) when
		// arriving up and 180 (north) when arriving down.
		sp.teleportTo(sl, to[0] + 0.5, to[1], to[2] + 0.5, up ? -90f : 180f, 0f);
		// Fall distance built up before the jump would otherwise be applied as damage at the
		// landing spot.
		sp.fallDistance = 0f;
		burst(sl, to[0] + 0.5, to[1], to[2] + 0.5);
		sp.displayClientMessage(Component.translatable(up
				? "melmelix.prime.lift.up" : "melmelix.prime.lift.down")
				.withStyle(ChatFormatting.LIGHT_PURPLE), true);
		return InteractionResult.CONSUME;
	}

	private static void burst(ServerLevel sl, double x, double y, double z) {
		sl.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y + 1.0, z, 60, 0.35, 0.9, 0.35, 0.02);
		sl.sendParticles(ParticleTypes.END_ROD, x, y + 1.0, z, 16, 0.25, 0.9, 0.25, 0.04);
		sl.playSound(null, x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.6f, 1.5f);
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// A thin thread of light rising above the lift.
		if (random.nextInt(3) == 0) {
			level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1 + random.nextDouble() * 2.0,
					pos.getZ() + 0.5, 0.0, 0.05, 0.0);
		}
	}
}
