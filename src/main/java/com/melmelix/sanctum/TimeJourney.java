package com.melmelix.sanctum;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flight.Flight;
import com.melmelix.magic.MagicFreeze;
import com.melmelix.network.TimeJourneyPayload;
import com.melmelix.westview.UltimateBlow;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The time journey: a captor holds players in place while the client plays the
 * journey. The server pins each held player to a fixed spot, keeps them out of
 * flight, and cancels damage to and from them and all their interactions until
 * they are released.
 * <ul>
 *   <li>{@link #held} — whether a player is currently held (server side).</li>
 *   <li>{@link #HELD} — held players by UUID.</li>
 *   <li>{@link #anyFor} — whether a captor holds anyone.</li>
 *   <li>{@link #finish} — releases a captor's players and strikes them.</li>
 * </ul>
 * Held players are pinned to their spot, so position needs no save.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TimeJourney {
	/** 1.8 s. */
	public static final int TUNNEL = 36;
	/** 5.5 s. */
	public static final int SCENE = 110;
	public static final int SCENES = 4;
	/** 31 s — the whole journey as sent to the client. */
	public static final int TOTAL = 620;
	public static final float LEAVE_AT = 4.0F;

	private TimeJourney() {
	}

	/**
	 * A held player: the level and spot they are pinned to, their captor, and
	 * the game time the hold began.
	 * @param by the captor's UUID
	 */
	private record Hold(ServerLevel level, Vec3 at, UUID by, long start) {
	}

	private static final Map<UUID, Hold> HELD = new ConcurrentHashMap<>();

	public static boolean held(Player p) {
		return !p.level().isClientSide && HELD.containsKey(p.getUUID());
	}

	/** Does this captor currently hold any player. */
	static boolean anyFor(Entity by) {
		UUID id = by.getUUID();
		return HELD.values().stream().anyMatch(h -> h.by.equals(id));
	}

	/** Starts holding the player for the given captor. */
	static void start(ServerPlayer p, LivingEntity by) {
		// A player already held is not restarted, so the hold's start time and spot stay as first
		// set.
		if (!p.isAlive() || BossFights.exempt(p) || HELD.containsKey(p.getUUID())) {
			return;
		}
		ServerLevel level = p.serverLevel();
		if (Astral.isAstral(p)) {
			Astral.end(p);
		}
		Flight.stop(p);
		MagicFreeze.unfreeze(p);

		// Find the fixed spot, lifted as far as the body fits (up to 1.2 blocks).
		double up = 0.0D;
		for (double dy = 0.3D; dy <= 1.2D; dy += 0.3D) {
			if (level.noCollision(p, p.getBoundingBox().move(0.0D, dy, 0.0D))) {
				// Each 0.3 step is kept only while the lifted box is free, so the spot rises by 0,
				// 0.3, 0.6, 0.9 or 1.2 blocks and stops at the first blocked step.
				up = dy;
			} else {
				break;
			}
		}
		Vec3 at = p.position().add(0.0D, up, 0.0D);

		// The hold is stored before movement is zeroed and the payload sent, so the events below
		// cancel damage from this tick on.
		HELD.put(p.getUUID(), new Hold(level, at, by.getUUID(), level.getGameTime()));
		p.setNoGravity(true);
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0.0F;
		p.hurtMarked = true;
		Cutscenes.hold(p, 5);
		PacketDistributor.sendToPlayer(p, new TimeJourneyPayload(TOTAL));
		p.displayClientMessage(Component.translatable("message.melmelix.sanctum.time_journey")
			.withStyle(ChatFormatting.GREEN), true);
	}

	/** Releases every player held by this captor and strikes them. */
	static void finish(LivingEntity by) {
		UUID id = by.getUUID();
		// The keys are copied because release removes entries while iterating.
		for (UUID pid : new ArrayList<>(HELD.keySet())) {
			Hold h = HELD.get(pid);
			if (h == null || !h.by.equals(id)) continue;
			ServerPlayer p = h.level.getServer().getPlayerList().getPlayer(pid);
			if (p == null) {
				HELD.remove(pid);
				continue;
			}
			release(p);
			// Release comes before the strike so the strike lands on a player no longer shielded
			// by onHurt.
			UltimateBlow.strike(p, by, LEAVE_AT);
		}
	}

	/** Releases every player held by this captor, without a strike. */
	static void endFor(Entity by) {
		UUID id = by.getUUID();
		for (UUID pid : new ArrayList<>(HELD.keySet())) {
			Hold h = HELD.get(pid);
			if (h != null && h.by.equals(id)) {
				releaseId(h.level, pid);
			}
		}
	}

	/** Releases every player held in the given level. */
	public static void endAll(ServerLevel level) {
		for (UUID pid : new ArrayList<>(HELD.keySet())) {
			Hold h = HELD.get(pid);
			if (h != null && h.level == level) {
				releaseId(level, pid);
			}
		}
	}

	private static void releaseId(ServerLevel level, UUID pid) {
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(pid);
		if (p != null) release(p);
		else HELD.remove(pid); // offline; nothing pinned client-side
	}

	/**
	 * Releases the player early, without a strike.
	 *
	 * @return true if they were actually held
	 */
	public static boolean letGo(ServerPlayer p) {
		if (!HELD.containsKey(p.getUUID())) return false;
		release(p);
		return true;
	}

	private static void release(ServerPlayer p) {
		// Returns when the player was not held, so a second release, or death and dimension-change
		// events for unheld players, do nothing.
		if (HELD.remove(p.getUUID()) == null) return;
		p.setNoGravity(false);
		p.fallDistance = 0.0F;
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		if (p.isAlive()) {
			// Slow falling for 40 ticks covers the drop from the lifted spot once gravity returns.
			p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
		}
		Cutscenes.release(p);
		// Tell the client to clear the journey, if it is still connected.
		if (p.connection != null) {
			PacketDistributor.sendToPlayer(p, new TimeJourneyPayload(0));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (HELD.isEmpty()) return;
		for (UUID id : new ArrayList<>(HELD.keySet())) {
			Hold h = HELD.get(id);
			if (h == null) continue;
			ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
			if (p == null) {
				HELD.remove(id); // offline; nothing pinned client-side
				continue;
			}
			// Past the hold's time limit the player is let go.
			boolean finished = h.level.getGameTime() - h.start > 720L;
			// A player who died, changed level or became exempt is let go rather than pinned.
			if (!p.isAlive() || p.level() != h.level || finished || BossFights.exempt(p)) {
				release(p);
				continue;
			}
			pin(p, h);
		}
	}

	private static void pin(ServerPlayer p, Hold h) {
		if (Flight.state(p) != null) Flight.stop(p);
		p.setNoGravity(true);
		p.fallDistance = 0.0F;
		// 0.0625 is 0.25 squared: a player who drifted more than a quarter block is teleported
		// back, smaller drift is only stopped.
		if (p.position().distanceToSqr(h.at) > 0.0625D) {
			p.teleportTo(h.level, h.at.x, h.at.y, h.at.z, Set.of(), p.getYRot(), p.getXRot());
		}
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		Cutscenes.hold(p, 5);
	}

	// -- Cancel damage and interactions INTO and OUT OF the held ---------

	@SubscribeEvent
	public static void onHurt(LivingIncomingDamageEvent event) {
		if (HELD.isEmpty()) return;
		// Nothing that doesn't bypass invulnerability can reach the held.
		if (event.getEntity() instanceof ServerPlayer p && HELD.containsKey(p.getUUID())
			&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			event.setCanceled(true);
			return;
		}
		// The held can't deal damage either.
		if (event.getSource().getEntity() instanceof ServerPlayer attacker
			&& HELD.containsKey(attacker.getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		if (!HELD.isEmpty() && HELD.containsKey(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		if (!HELD.isEmpty() && HELD.containsKey(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!HELD.isEmpty() && HELD.containsKey(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (!HELD.isEmpty() && HELD.containsKey(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
		if (!HELD.isEmpty() && HELD.containsKey(event.getEntity().getUUID())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// On logout only gravity and fall distance are reset; no packet is sent to a leaving
		// client.
		if (event.getEntity() instanceof ServerPlayer p && HELD.remove(p.getUUID()) != null) {
			p.setNoGravity(false);
			p.fallDistance = 0.0F;
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			release(p);
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			release(p);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static, so it is cleared to keep holds from carrying into the next server run
		// in the same process.
		HELD.clear();
	}
}
