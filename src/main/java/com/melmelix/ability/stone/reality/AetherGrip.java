/*
 * Runs a held ability that, on each hold tick, looks for a living target up to RANGE blocks along
 * the player's aim and, once it finds one, hands the drain to DrainChannel using SPEC. A Grip
 * record per player in GRIPS, keyed by UUID, lasts from the start of a hold until release, logout
 * or server stop. Its latched flag decides the miss cooldown on release, and its broken flag
 * blocks any further latch during that hold. DrainChannel reports endings back through ended, and
 * tick tries a new latch whenever no channel is active and the grip is not broken.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.DrainChannel;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Aether Grip: hold to latch a drain onto the living thing you look at. Releasing without ever
 * latching costs a short cooldown.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AetherGrip {
	public static final double RANGE = 20.0;
	public static final int DRAIN_EVERY = 10;
	public static final float DRAIN = 1.0F;
	/** Drain multiplier at full mastery. */
	public static final float DRAIN_MASTERED = 1.6F;
	public static final float LIFESTEAL = 0.5F;
	public static final int MISS_COOLDOWN = 20;

	/**
	 * Both flags start false and are only ever set to true, and each new hold replaces the record.
	 */
	private static final class Grip { boolean broken, latched; }
	private static final Map<UUID, Grip> GRIPS = new HashMap<>();

	/**
	 * The damage factor per drain is (1 + 0.6 × mastery) × offense, so a mastery of 0 gives plain
	 * offense and a mastery of 1 gives 1.6 times it. ended is the callback DrainChannel uses when
	 * the channel finishes.
	 */
	private static final DrainChannel.Spec SPEC = new DrainChannel.Spec(
			GemAbility.AETHER_GRIP, 0, DRAIN_EVERY,
			(caster, t) -> (1.0F + (DRAIN_MASTERED - 1.0F) * RealityFx.mastery(caster)) * RealityFx.offense(caster),
			RealityFx::source, LIFESTEAL, 0.0F, 0, -1, "aether_grip", AetherGrip::ended);

	private AetherGrip() {
	}

	public static void register() {
		ServerAbilities.register(GemAbility.AETHER_GRIP, new AbilityHandler() {
			@Override
			public void hold(ServerPlayer player, boolean started) {
				if (started) {
					// A stale grip must not survive a re-press, or its drain would never end.
					AetherGrip.end(player, false);
					GRIPS.put(player.getUUID(), new Grip());
				}
				// This also runs on the pressing tick, so a latch can happen on the same tick as
				// the press.
				AetherGrip.tick(player);
			}

			@Override
			public void release(ServerPlayer player) {
				Grip g = GRIPS.get(player.getUUID());
				// A null g means no hold was started or it was already ended. Only a hold that
				// never latched pays MISS_COOLDOWN, which is 20 ticks.
				if (g != null && !g.latched) {
					RealityFx.cooldownLater(player, GemAbility.AETHER_GRIP, MISS_COOLDOWN, false);
				}
				AetherGrip.end(player, true);
			}

			@Override
			public int state(ServerPlayer player) {
				return DrainChannel.active(player, GemAbility.AETHER_GRIP) ? 1 : 0;
			}
		});
	}

	private static void tick(ServerPlayer player) {
		Grip g = GRIPS.get(player.getUUID());
		// An active channel means a drain is already running, and this check keeps tick from
		// starting a second one on every hold tick.
		if (g == null || g.broken || DrainChannel.active(player, GemAbility.AETHER_GRIP)) {
			return;
		}
		latch(player, g);
	}

	/**
	 * Any reason other than the three below leaves broken unchanged, so a grip that is still held
	 * can latch again on a later hold tick.
	 */
	private static void ended(ServerPlayer player, DrainChannel.Channel c, DrainChannel.End reason) {
		Grip g = GRIPS.get(player.getUUID());
		if (g == null) {
			return;
		}
		// A forcefield, the victim tearing free or a severed link breaks the grip, so it won't
		// latch again during this hold.
		if (reason == DrainChannel.End.FORCEFIELD
				|| reason == DrainChannel.End.TORE_FREE || reason == DrainChannel.End.SEVERED) {
			g.broken = true;
		}
	}

	private static void latch(ServerPlayer player, Grip g) {
		EntityHitResult hit = Aim.entity(player, RANGE, e -> e instanceof LivingEntity, 0.3);
		if (hit == null || !RealityFx.touchable(hit.getEntity(), player)) {
			return; // nothing to pin; keep looking while held
		}
		LivingEntity t = (LivingEntity) hit.getEntity();
		if (RealityFx.shielded(t)) {
			RealityFx.deflected(player, t);
			g.broken = true; // deflected; no further latch during this hold
			return;
		}
		g.latched = true;
		// The channel is given the ability's longest hold plus 5 ticks, so it is never shorter
		// than a hold.
		DrainChannel.start(player, t, SPEC, GemAbility.AETHER_GRIP.maxHoldTicks() + 5);
		ServerLevel level = player.serverLevel();
		level.playSound(null, t.getX(), t.getY(), t.getZ(),
				SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.5F, 1.6F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.7F);
		RealityFx.puff(level, RealityFx.middle(t), 10, t.getBbWidth() / 2.0 + 0.2);
	}

	private static void end(ServerPlayer player, boolean sound) {
		// The record is removed before stop, so the ended callback that stop may trigger finds no
		// grip and returns at once.
		Grip g = GRIPS.remove(player.getUUID());
		if (g == null) {
			return;
		}
		if (sound && DrainChannel.active(player, GemAbility.AETHER_GRIP)) {
			player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.SCULK_BLOCK_BREAK, SoundSource.PLAYERS, 0.8F, 0.6F);
		}
		DrainChannel.stop(player, GemAbility.AETHER_GRIP, DrainChannel.End.STOPPED);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			end(player, false);
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Only the map is cleared here, and no channel is stopped.
		GRIPS.clear();
	}
}
