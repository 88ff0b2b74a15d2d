package com.melmelix.rider.chain;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderCombat;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderMoves;
import com.melmelix.rider.moves.Soulfire;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;
import com.melmelix.rider.moves.kit2.HellShotgun;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "melmelix")
public final class ChainWhip {
	private static final int SUB = 6;
	private static final int NODES = 10;

	/** One active swing. */
	private static final class Swing {
		final ServerPlayer owner;
		int pattern, combo;
		long start;
		float yaw, pitch, speed = 1.0f;
		double length;
		float damage;
		boolean buffered;
		final Set<Integer> hit = new HashSet<>();
		final Set<Integer> burned = new HashSet<>();
		double[] last;            // chain flat from the previous tick
		Vec3 lastFeet;
		/** The aim point in body space, from the block or entity the look ray found. */
		double[] aim;
		double[] warp;
		Swing(ServerPlayer owner) { this.owner = owner; }

		/** Animation time: ticks since the start, scaled by the swing speed. */
		float elapsed(long now) { return (now - start) * speed; }
	}

	private static final Map<UUID, Swing> ACTIVE = new ConcurrentHashMap<>();
	/** Last swing per player: {start, combo, cooldownEnd}. */
	private static final Map<UUID, long[]> LAST = new ConcurrentHashMap<>();
	/** The trail a swing's tip left behind, as world-space segments. */
	private static final Map<UUID, ArrayDeque<Ember>> TRAILS = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<Integer>> TRAIL_BURNED = new ConcurrentHashMap<>();
	/** Hotbar state as last seen: bit0 carried, bit1 held and owned. */
	private static final Map<UUID, Byte> HELD = new ConcurrentHashMap<>();

	private record Ember(Vec3 from, Vec3 to, long born, UUID owner) {}

	private ChainWhip() {}

	/** Called for every entity a swing strikes. */
	@FunctionalInterface
	public interface StrikeHook { void hit(ServerPlayer player, LivingEntity target, float damage, boolean tip, boolean heavy, int pattern); }
	/** Called for every entity the trail burns. */
	@FunctionalInterface
	public interface TrailHook { void burn(ServerPlayer player, LivingEntity target); }
	/** Final scaling of the whip's damage. Identity by default. */
	@FunctionalInterface
	public interface DamageScale { float scale(ServerPlayer player, LivingEntity target, float damage); }

	public static final List<StrikeHook> STRIKE_HOOKS = new CopyOnWriteArrayList<>();
	public static final List<TrailHook> TRAIL_HOOKS = new CopyOnWriteArrayList<>();
	public static volatile DamageScale damageScale = (p, t, d) -> d;

	public static boolean busy(Player p) {
		if (p.level().isClientSide) return clientBusy.test(p);
		return ACTIVE.containsKey(p.getUUID());
	}

	/** Client-side check for an active swing. */
	public static java.util.function.Predicate<Player> clientBusy = p -> false;

	/** Server entry point: a left-click with the whip. Extends the combo, or starts one. */
	public static void request(ServerPlayer p) {
		if (!ChainManifest.held(p) || !ChainManifest.owns(p, p.getMainHandItem()) || !Rider.isFlameOn(p)) return;
		if (p.isSpectator() || !p.isAlive()) return;
		if (ChainLasso.launch(p)) return; // a ready lasso takes the click
		if (ChainLasso.busy(p)) return;
		if (p.isUsingItem() && ChainManifest.isChain(p.getUseItem())) return;
		if (RiderMoves.blocksM1(p)) return;

		long now = p.serverLevel().getGameTime();
		Swing cur = ACTIVE.get(p.getUUID());
		if (cur != null) {
			float t = cur.elapsed(now);
			// Past the chain point, the press advances the combo (the finisher does not chain).
			if (t >= WhipArc.chainPoint(cur.pattern) && cur.pattern != 3) {
				next(p, cur.combo + 1, now);
			} else {
				cur.buffered = true; // too early: remember it
			}
			return;
		}
		long[] last = LAST.get(p.getUUID());
		// cooldownEnd is 0 unless the last swing was the finisher, so this only blocks after
		// pattern 3.
		if (last != null && now < last[2]) return;
		// Within the reset window of the last swing's start the combo continues from its step,
		// otherwise it restarts at 0.
		int step = last != null && now - last[0] <= ChainConfig.get(ChainConfig.WHIP_COMBO_RESET, 14)
				? (int) last[1] + 1 : 0;
		next(p, step, now);
	}

	private static void next(ServerPlayer p, int step, long now) {
		Swing old = ACTIVE.remove(p.getUUID());
		if (old != null) ended(old, now);

		// floorMod keeps the step in 0 to 3 after the finisher, so step 4 wraps back to the first
		// pattern.
		int combo = Math.floorMod(step, 4);
		Swing s = new Swing(p);
		s.combo = combo;
		s.pattern = combo;
		s.start = now;
		s.speed = SpiritUnleashed.whipSpeed(p);
		s.yaw = p.getYRot();
		// Pitch is kept in radians, yaw in degrees; strike converts yaw itself when it needs
		// radians.
		s.pitch = p.getXRot() * Mth.DEG_TO_RAD;
		s.length = (float) ChainConfig.get(ChainConfig.WHIP_LENGTH, 15.0);
		s.damage = damage(p, s.pattern);
		s.lastFeet = p.position();
		// The reach is a little past the chain length so the aim point can sit just inside a
		// target at the edge.
		s.aim = WhipArc.toBody(s.lastFeet, s.yaw, aimPoint(p, s.length + 0.55));
		s.warp = WhipArc.warp(s.pattern, s.pitch, s.length, s.aim);
		s.last = WhipArc.worldChain(s.pattern, 0, s.yaw, s.pitch, s.length, s.lastFeet, NODES, s.warp);
		ACTIVE.put(p.getUUID(), s);
		// A fresh burn set per swing lets the trail burn each entity once per swing, not once for
		// the whole combo.
		TRAIL_BURNED.put(p.getUUID(), new HashSet<>());

		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
				new ChainNet.WhipPayload(p.getId(), s.pattern, s.yaw, s.pitch, (float) s.length, combo, true,
						(float) s.aim[0], (float) s.aim[1], (float) s.aim[2], s.speed));

		// Whoosh, rattle and roar from the holder; the finisher's roar is louder.
		ServerLevel lvl = p.serverLevel();
		double x = p.getX(), y = p.getY() + 1.3, z = p.getZ();
		float pitch = 0.9f + 0.08f * combo + lvl.random.nextFloat() * 0.1f;
		lvl.playSound(null, x, y, z, ChainRegistry.WHOOSH.get(), SoundSource.PLAYERS, 1f,
				s.pattern == 3 ? 0.85f : pitch);
		lvl.playSound(null, x, y, z, ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.7f,
				0.8f + 0.1f * combo);
		lvl.playSound(null, x, y, z, ChainRegistry.ROAR.get(), SoundSource.PLAYERS,
				s.pattern == 3 ? 0.75f : 0.5f, 1.05f + lvl.random.nextFloat() * 0.15f);
	}

	/** Base damage of a swing of the given pattern, from the player's mastery punch. */
	public static float damage(Player p, int pattern) {
		float pat = pattern == 3 ? 1.25f : pattern == 2 ? 1.15f : 1.0f;
		return (float) (RiderCombat.masteryPunch(p) * ChainConfig.get(ChainConfig.WHIP_DAMAGE, 1.15)) * pat;
	}

	/** Where the chain ends, in the world: the reach ray stopped by a block, or the
	 *  entity it hits, pushed in by a small margin. */
	static Vec3 aimPoint(ServerPlayer p, double reach) {
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getViewVector(1);
		Vec3 end = eye.add(look.scale(reach));
		BlockHitResult block = p.level().clip(new net.minecraft.world.level.ClipContext(eye, end,
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, p));
		if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
		AABB box = p.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
		EntityHitResult ent = ProjectileUtil.getEntityHitResult(p, eye, end, box,
				e -> e != p && !e.isSpectator() && e.isPickable() && e != p.getVehicle() && e.getVehicle() != p,
				eye.distanceToSqr(end));
		if (ent != null) {
			Entity e = ent.getEntity();
			// Sink the point slightly into the body along the look direction.
			Vec3 at = ent.getLocation();
			// The sink is at most 0.3 blocks and at most 40 percent of the entity's width, so thin
			// targets are not passed through.
			double in = Math.min(0.3, e.getBbWidth() * 0.4);
			return at.add(look.scale(in));
		}
		return end;
	}

	private static void ended(Swing s, long now) {
		// Only the finisher leaves a cooldown, shortened by the swing speed.
		long rest = s.pattern == 3 ? now + Math.round(ChainConfig.get(ChainConfig.WHIP_FINISHER_COOLDOWN, 16) / s.speed) : 0L;
		// Recorded on every end, including cancels, so a later press can continue the combo from
		// here.
		LAST.put(s.owner.getUUID(), new long[] {now, s.combo, rest});
	}

	/** Ends the player's active swing, if any, and tells the clients. */
	public static void cancel(ServerPlayer p) {
		Swing s = ACTIVE.remove(p.getUUID());
		if (s != null) {
			ended(s, p.serverLevel().getGameTime());
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, ChainNet.WhipPayload.cancel(p.getId()));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post e) {
		if (!ACTIVE.isEmpty()) {
			Iterator<Swing> it = ACTIVE.values().iterator();
			while (it.hasNext()) {
				Swing s = it.next();
				ServerPlayer p = s.owner;
				long now = p.serverLevel().getGameTime();
				// Any of these ends the swing silently on the server and sends a cancel to the
				// clients.
				if (p.isRemoved() || !p.isAlive() || !ChainManifest.held(p) || !Rider.isFlameOn(p)
						|| ChainLasso.busy(p)) { // the lasso takes over the chain
					it.remove();
					ended(s, now);
					PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, ChainNet.WhipPayload.cancel(p.getId()));
					continue;
				}
				float t = s.elapsed(now);
				sweep(s, t);

				// A buffered press chains into the next swing once the chain point is reached.
				if (s.buffered && t >= WhipArc.chainPoint(s.pattern) && s.pattern != 3) {
					it.remove();
					ended(s, now);
					next(p, s.combo + 1, now);
					continue;
				}
				// Swings end on their own only here; the buffered-press branch above ends them
				// early.
				if (t >= WhipArc.duration(s.pattern)) {
					it.remove();
					ended(s, now);
				}
			}
		}
		if (!TRAILS.isEmpty()) burnTrails();
	}

	/** Moves the chain from last tick's pose to this one in sub-steps and strikes whatever
	 *  a segment passes through. */
	private static void sweep(Swing s, float t) {
		ServerPlayer p = s.owner;
		ServerLevel lvl = p.serverLevel();
		Vec3 feet = p.position();
		float dt = s.speed;

		// Only look for targets while the strike window is open.
		boolean live = WhipArc.active(s.pattern, t) || WhipArc.active(s.pattern, t - dt);
		AABB reach = p.getBoundingBox().inflate(s.length + 1.5);
		List<LivingEntity> near = live ? lvl.getEntitiesOfClass(LivingEntity.class, reach, e -> valid(p, e)) : List.of();

		double[] prev = s.last;
		Vec3 prevFeet = s.lastFeet;
		ArrayDeque<Ember> trail = TRAILS.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
		long now = lvl.getGameTime();

		// At least six sub-steps per tick, more at higher speed.
		int sub = Math.max(SUB, Mth.ceil(SUB * dt));
		for (int k = 1; k <= sub; k++) {
			float f = (float) k / sub;
			// Sub-step times run from just after last tick's time t - dt up to t itself, matching
			// how s.last was computed at the end of the previous sweep.
			float tk = t - dt + dt * f;
			// Feet are interpolated too, so a moving holder does not drag the whole chain in one
			// jump at the first sub-step.
			Vec3 at = prevFeet.lerp(feet, f);
			double[] cur = WhipArc.worldChain(s.pattern, tk, s.yaw, s.pitch, s.length, at, NODES, s.warp);
			boolean act = WhipArc.active(s.pattern, tk);
			if (act) {
				// A trail segment for the tip's movement.
				Vec3 a = new Vec3(prev[27], prev[28], prev[29]);
				Vec3 b = new Vec3(cur[27], cur[28], cur[29]);
				// Tiny movements are dropped so a still tip does not flood the trail queue.
				if (a.distanceToSqr(b) > 1.0e-4) trail.add(new Ember(a, b, now, p.getUUID()));

				for (LivingEntity e : near) {
					// Each entity is struck once per swing; the hit set lives on the Swing, so the
					// next combo step can strike it again.
					if (s.hit.contains(e.getId()) || !e.isAlive()) continue;
					int node = touch(e, prev, cur);
					if (node >= 0) {
						s.hit.add(e.getId());
						strike(s, e, node, prev, cur, tk);
					}
				}
			}
			prev = cur;
		}
		s.last = prev;
		s.lastFeet = feet;

		// The crack of pattern 2 at the tip: near the strike end at normal speed, or when
		// this tick steps over it at higher speed.
		float crack = WhipArc.strikeEnd(s.pattern);
		if (s.pattern == 2 && (dt <= 1.0f
				? Math.abs(t - crack) < 0.6f
				: (t - dt) < crack && crack <= t)) {
			// Node 9 times three components: the tip's x in the flat chain array.
			int i = 9 * 3;
			lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA, prev[i], prev[i + 1], prev[i + 2], 4, 0.2, 0.05, 0.2, 0.0);
			lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, prev[i], prev[i + 1], prev[i + 2], 12, 0.35, 0.05, 0.35, 0.04);
			lvl.playSound(null, prev[i], prev[i + 1], prev[i + 2], ChainRegistry.IMPACT.get(), SoundSource.PLAYERS, 0.6f, 1.25f);
		}
	}

	/** Index of the node nearest the tip whose segment touches the entity, or -1. Each
	 *  segment is checked at three points between the previous and current pose, plus the
	 *  node's own path between them. */
	private static int touch(LivingEntity e, double[] a, double[] b) {
		AABB box = e.getBoundingBox().inflate(0.4);
		// Walking from the tip inward makes the first match the outermost node, which decides tip
		// versus body damage.
		for (int i = NODES - 1; i >= 1; i--) { // from the tip inward
			for (int layer = 0; layer < 3; layer++) {
				// f takes 0, 0.5 and 1 across layers 0 to 2.
				double f = layer * .5; // between the previous and current pose: start, middle, end
				Vec3 start = lerp(a, b, i - 1, f), end = lerp(a, b, i, f);
				if (box.contains(end) || box.clip(start, end).isPresent()) return i;
			}
			// the node's own path between the two poses
			Vec3 p0 = lerp(a, b, i, 0), p1 = lerp(a, b, i, 1);
			if (box.clip(p0, p1).isPresent()) return i;
		}
		return -1;
	}

	private static Vec3 lerp(double[] a, double[] b, int i, double f) {
		int j = i * 3;
		return new Vec3(Mth.lerp(f, a[j], b[j]), Mth.lerp(f, a[j + 1], b[j + 1]), Mth.lerp(f, a[j + 2], b[j + 2]));
	}

	private static void strike(Swing s, LivingEntity e, int node, double[] prev, double[] cur, float t) {
		ServerPlayer p = s.owner;
		ServerLevel lvl = p.serverLevel();
		// Nodes 7 to 9 of the ten count as the tip; touch returns the outermost touching node, so
		// a hit near the end is a tip hit.
		boolean tip = node >= 7;
		boolean finisher = s.pattern == 3;

		// WhipArc.force is mixed as 60 percent floor plus 40 percent scaled; a force of 0.5 gives
		// a factor of 0.8.
		float force = .6f + .4f * WhipArc.force(s.pattern, t);
		float dmg = s.damage * force * (tip ? 1.0f : (float) ChainConfig.get(ChainConfig.WHIP_BODY_FACTOR, .7));
		dmg = damageScale.scale(p, e, RiderDamage.ability(p, e, dmg, GemAbility.MANIFEST_CHAIN));

		e.hurt(p.damageSources().playerAttack(p), dmg);
		Soulfire.add(e, p, 1, false);
		e.igniteForSeconds(ChainConfig.get(ChainConfig.WHIP_FIRE_SECONDS, 5));

		boolean heavy = tip || s.pattern == 2 || finisher;
		for (StrikeHook h : STRIKE_HOOKS) h.hit(p, e, dmg, tip, heavy, s.pattern);

		// Knockback along the node's own travel, not the player's facing. LivingEntity.knockback
		// pushes against (x, z), hence the negation.
		int j = node * 3;
		Vec3 v = new Vec3(cur[j] - prev[j], 0, cur[j + 2] - prev[j + 2]);
		// A stab, or a node that barely moved, falls back to the swing's facing so normalize never
		// sees a zero vector.
		if (s.pattern == 2 || v.lengthSqr() < 1.0e-5) {
			float yaw = s.yaw * Mth.DEG_TO_RAD;
			v = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw)); // a stab drives forward, wherever the node has got to
		}
		v = v.normalize();
		double kb = ChainConfig.get(ChainConfig.WHIP_KNOCKBACK, .9) * (tip ? 1.0 : .7) * (finisher ? 1.3 : 1.0);
		// knockback pushes away from the given direction, so the travel vector is negated to push
		// along it.
		e.knockback(kb, -v.x, -v.z);
		if (s.pattern == 2) e.setDeltaMovement(e.getDeltaMovement().multiply(1, .4, 1)); // keeps the stab's knockback low
		// Forces the velocity change to reach the client this tick.
		e.hurtMarked = true;

		Vec3 c = e.position().add(0, e.getBbHeight() * .55, 0);
		lvl.playSound(null, c.x, c.y, c.z, ChainRegistry.IMPACT.get(), SoundSource.PLAYERS, 1f,
				(tip ? .95f : .8f) + lvl.random.nextFloat() * .15f);
		lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, c.x, c.y, c.z, 14, 0.25, 0.3, 0.25, 0.06);
		lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA, c.x, c.y, c.z, 3, 0.2, 0.2, 0.2, 0.0);
		lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, c.x, c.y, c.z, 8, 0.3, 0.3, 0.3, 0.3);

		Set<Integer> burned = TRAIL_BURNED.get(p.getUUID());
		// Marks the struck entity so burnTrails skips it for the rest of the swing; next()
		// replaces the set on each new swing.
		if (burned != null) burned.add(e.getId()); // the link just set it: the trail must not double it
	}

	/** Burns entities that touch a recent trail segment, once each per swing, and drops
	 *  expired segments. */
	private static void burnTrails() {
		Iterator<Map.Entry<UUID, ArrayDeque<Ember>>> it = TRAILS.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			ArrayDeque<Ember> q = en.getValue();
			Swing s = ACTIVE.get(en.getKey());
			// Trails outlive the swing: without one, look the owner up.
			ServerPlayer owner = s != null ? s.owner : null;
			// A trail whose swing has ended still burns; the owner is only looked up when there
			// are segments left.
			if (owner == null && !q.isEmpty()) owner = ownerOf(en.getKey());
			// Trails with no resolvable owner, or emptied once their swing has ended, are dropped
			// with their burn set.
			if (owner == null || (s == null && q.isEmpty())) { it.remove(); TRAIL_BURNED.remove(en.getKey()); continue; }

			ServerLevel lvl = owner.serverLevel();
			long now = lvl.getGameTime();
			int life = ChainConfig.get(ChainConfig.WHIP_TRAIL_TICKS, 12);
			while (!q.isEmpty() && now - q.peekFirst().born() > life) q.pollFirst();
			if (q.isEmpty()) continue;

			// One box around all live segments limits the entity query to a single lookup.
			AABB all = null;
			for (Ember em : q) {
				AABB b = new AABB(em.from(), em.to());
				all = all == null ? b : all.minmax(b);
			}
			Set<Integer> burned = TRAIL_BURNED.computeIfAbsent(en.getKey(), k -> new HashSet<>());
			ServerPlayer trailOwner = owner;
			for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class, all.inflate(0.6), e -> valid(trailOwner, e))) {
				if (burned.contains(e.getId())) continue; // already burned by the link or an earlier ember
				AABB box = e.getBoundingBox().inflate(0.45);
				for (Ember em : q) {
					if (box.contains(em.from()) || box.clip(em.from(), em.to()).isPresent()) {
						burned.add(e.getId()); // one burn per swing
						e.hurt(owner.damageSources().playerAttack(owner), damageScale.scale(owner, e,
								RiderDamage.ability(owner, e, (float) ChainConfig.get(ChainConfig.WHIP_TRAIL_DAMAGE, 3.0), GemAbility.MANIFEST_CHAIN)));
						Soulfire.add(e, owner, 1, true);
						for (TrailHook h : TRAIL_HOOKS) h.burn(owner, e);
						// Keeps any longer fire the entity already has instead of shortening it.
						e.igniteForSeconds(Math.max(e.getRemainingFireTicks() / 20,
								ChainConfig.get(ChainConfig.WHIP_TRAIL_FIRE_SECONDS, 3)));
						Vec3 c = e.position().add(0, e.getBbHeight() * .5, 0);
						lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, c.x, c.y, c.z, 8, 0.2, 0.3, 0.2, 0.02);
						break;
					}
				}
			}
		}
	}

	/** The live swing's owner first, then the server's player list. */
	private static ServerPlayer ownerOf(UUID id) {
		for (Swing s : ACTIVE.values()) if (s.owner.getUUID().equals(id)) return s.owner;
		MinecraftServer srv = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
		return srv == null ? null : srv.getPlayerList().getPlayer(id);
	}

	private static boolean valid(ServerPlayer p, LivingEntity e) {
		if (e == p || !e.isAlive() || e.isSpectator() || e instanceof ArmorStand) return false;
		// Allies, owned pets, mounts, passengers, creative players and players the holder may not
		// harm are all excluded here and in the trail.
		if (e.isAlliedTo(p)) return false;
		if (e instanceof net.minecraft.world.entity.OwnableEntity own && p.getUUID().equals(own.getOwnerUUID()))
			return false;
		if (e == p.getVehicle() || e.getVehicle() == p) return false; // own mount or passenger
		if (e instanceof ServerPlayer sp && (sp.isCreative() || !p.canHarmPlayer(sp))) return false;
		return true;
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		// A left-click with the owned chain swings the whip instead of a plain attack.
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Cancelling the event replaces the vanilla attack with a swing request; request itself
		// rechecks ownership and flame.
		if (ChainManifest.held(p) && ChainManifest.owns(p, p.getMainHandItem()) && !HellShotgun.armed(p)) { // an armed shotgun keeps the click
			event.setCanceled(true);
			request(p);
		}
	}

	/** Equip and unequip sounds for the chain; putting it away cancels the swing. */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		boolean has = ChainManifest.has(p);
		boolean held = has && ChainManifest.held(p) && ChainManifest.owns(p, p.getMainHandItem());
		// Bit 0 is set when the chain is carried, bit 1 when it is held in the main hand and
		// owned.
		byte now = (byte) ((has ? 1 : 0) | (held ? 2 : 0));
		Byte was = HELD.put(p.getUUID(), now);
		// A first sighting, no change, a dead player, or a chain not carried on both ticks plays
		// no sound.
		if (was == null || was == now || !has || (was & 1) == 0 || !p.isAlive()) return;
		boolean wasHeld = (was & 2) != 0;
		if (held == wasHeld) return;

		ServerLevel lvl = p.serverLevel();
		double x = p.getX(), y = p.getY() + 1.1, z = p.getZ();
		lvl.playSound(null, x, y, z,
				held ? ChainRegistry.EQUIP.get() : ChainRegistry.UNEQUIP.get(),
				SoundSource.PLAYERS, .9f, .92f + lvl.random.nextFloat() * .16f);
		if (!held) cancel(p); // a swing already in the air has to stop the moment it is put away
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			ACTIVE.remove(p.getUUID());
			LAST.remove(p.getUUID());
			// Trails and their burn sets go together so burnTrails never sees one without the
			// other.
			TRAILS.remove(p.getUUID()); TRAIL_BURNED.remove(p.getUUID());
			HELD.remove(p.getUUID());
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			cancel(p);
			// Trail points are in the old dimension's coordinates and would burn in the wrong
			// place.
			TRAILS.remove(p.getUUID()); // old coordinates, old dimension
		}
	}

	@SubscribeEvent
	public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
		// Static state would otherwise carry over into the next world in the same JVM.
		ACTIVE.clear();
		LAST.clear();
		TRAILS.clear();
		TRAIL_BURNED.clear();
		HELD.clear();
	}
}
