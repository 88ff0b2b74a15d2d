package com.melmelix.kolkata;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.BruteAnimCore;
import com.melmelix.lostintime.StoryHold;
import com.melmelix.quest.QuestLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

	enum Phase {
		IDLE, WAKE, BURST, CHASE,
		CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE, WIN,
		DOWN, JOLT, LAB, GAS, BLACKOUT, HANDOFF, DONE,
		/** Split rooms: this room's hunt is done and it is skipped. */
		ROOM_DONE,
		HURL,
		CORRIDOR,
		COR_CAUGHT,
		CLAP,
		MAZE
	}

	private static Phase phase = Phase.IDLE;
	private static int clock, at;
	private static Entity beast;
	private static int hits;
	/** The banner that replaces the brute once it has shrunk. */
	private static CastEntity banner;
	private static int huntAt;
	private static int glovesAt = -1;
	private static boolean glovesOpen;
	private static boolean hiddenMarked;
	private static final Set<Integer> USED_ZONES = new HashSet<>();
	private static final Map<UUID, Integer> CAUGHT = new HashMap<>();
	private static UUID engager;
	private static float bar;
	private static boolean qteFull;
	private static final ArrayDeque<Integer> PRESSES = new ArrayDeque<>();
	private static float spinFrom, spinTo;
	/** Per-player blackout start ticks, keyed to the {@link #clock}. */
	private static final Map<UUID, Integer> BLACK_AT = new HashMap<>();
	private static final Set<UUID> BLACKED = new HashSet<>();
	private static int blackFrom;
	/** Flung debris, each paired with the tick at which it is broken. */
	private static final List<FallingBlockEntity> DEBRIS = new ArrayList<>();
	private static final List<Integer> DEBRIS_UNTIL = new ArrayList<>();
	private static int bannerLieAt = -1;
	/** Where the brute stood just before it was swapped for the banner. */
	private static Vec3 swapAt;
	private static int killAt;
	private static UUID killVictim;
	private static List<UUID> killWho;

	private static int toEyesLater;

	/** One hunt room's saved state, swapped in and out of the static fields while split. */
	private static final class Room {
		/**
		 * The room index is copied into HuntLinks.room on every swap.
		 */
		final int idx; // the HuntLinks plot
		final List<UUID> members = new ArrayList<>();
		Phase phase = Phase.IDLE;
		int at;
		Entity beast;
		int hits;
		int huntAt;
		int glovesAt = -1;
		boolean glovesOpen;
		boolean hiddenMarked, won;
		final Set<Integer> usedZones = new HashSet<>();
		final Map<UUID, Integer> caught = new HashMap<>();
		UUID engager;
		float bar;
		boolean qteFull;
		final ArrayDeque<Integer> presses = new ArrayDeque<>();
		float spinFrom, spinTo;
		/**
		 * Starts far in the past so a fresh room never counts as having just had a kill.
		 */
		int killAt = -1000;
		UUID killVictim;
		List<UUID> killWho = new ArrayList<>();
		int toEyesLater = -1;

		Room(int idx) { this.idx = idx; }
	}

	private static int roomSize;

	private static boolean split;

	private static final List<Room> ROOMS;
	/** The room whose state is currently held in the static fields. */
	private static Room cur;

	private static final Map<UUID, GameType> SPEC;

	// --- The gas ---

	private static void gas(ServerLevel lvl, List<ServerPlayer> near, int t) {
		Vec3 at = beastPos();
		Vec3 room = HuntLinks.labCentre();

		// The gas refills every 4 ticks, its density climbing over the first 120 ticks.
		if (t % 4 == 0) {
			HuntLinks.fillGas(lvl);
			float density = Math.min(1f, t / 120f);
			lvl.sendParticles(new DustParticleOptions(new Vector3f(0.72f, 0.78f, 0.22f), 2.4f),
					room.x, room.y + 1.0, room.z, Math.round(10 + 30f * density), 5.0, 1.2, 5.0, 0);
		}
		if (t % 20 == 0) {
			sound(lvl, room, SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.4f);
		}

		if (t == 26) {
			HuntLinks.play(beast, BruteAction.GAS_CHOKE, 1f);
			float myYaw = beastYaw();
			Vec3 face = fwd(myYaw), right = left(myYaw);
			Vec3 orbitFrom = at.add(face.scale(8.0)).add(right.scale(3.5)).add(0, 0.6, 0);
			shot(near, key(orbitFrom, at.add(0, 3.2, 0), 0),
					key(at.add(face.scale(6.5)).add(right.scale(2.8)).add(0, 0.9, 0),
							at.add(face.scale(4.24)).add(0, 3.4, 0), 106));
		}

		// A roar, step and shake come every 14 ticks while the brute staggers, stopping before the
		// collapse at 132.
		if (t > 26 && t < 132 && t % 14 == 0) {
			sound(lvl, at, SoundEvents.RAVAGER_ROAR, 1.6f, 1.1f + lvl.getRandom().nextFloat() * 0.2f);
			sound(lvl, at, SoundEvents.IRON_GOLEM_STEP, 2.5f, 0.4f);
			shake(near, 8, 0.4f);
		}

		if (t < 132 && beast != null) {
			gasWalk(near, at, t);
		}

		// The brute collapses at t=132.
		if (t == 132) {
			HuntLinks.cineMove(beast, null, 0);
			HuntLinks.play(beast, BruteAction.FALL_UNCONSCIOUS, 1f);
			Vec3 deadRight = left(beastYaw());
			Vec3 faintFrom = at.add(deadRight.scale(7.0)).add(0, 1.0, 0);
			shot(near, key(faintFrom, at.add(0, 1.6, 0), 0),
					key(at.add(deadRight.scale(6.0)).add(0, 0.8, 0), at.add(0, 0.6, 0), 52));
		}
		if (t == 166) {
			sound(lvl, at, SoundEvents.ANVIL_LAND, 3.0f, 0.3f);
			lvl.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.2, at.z, 40, 2.0, 0.2, 2.0, 0.08);
			shake(near, 22, 1.2f);
		}

		// At t=184 the brute shrinks back; the banner takes its place once the animation ends.
		if (t == 184) {
			HuntLinks.play(beast, BruteAction.DETRANSFORM, 1f);
			Vec3 gasRight = left(beastYaw()), gasFace = fwd(beastYaw());
			Vec3 closeAt = at.add(gasRight.scale(3.5)).add(gasFace.scale(1.0)).add(0, 2.4, 0);
			Vec3 settleAt = at.add(gasRight.scale(2.4)).add(gasFace.scale(0.4)).add(0, 1.5, 0);
			shot(near, key(closeAt, at.add(0, 0.4, 0), 0),
					key(settleAt, at.add(gasFace.scale(0.3)).add(0, 0.3, 0), shrinkLen() + 6 + 72));
		}
		// The banner appears six ticks after the shrink animation ends; with the 140-tick fallback
		// that is tick 330.
		int bannerAt = 184 + shrinkLen() + 6;
		// The brute's position is captured five ticks early so the green burst has a fixed spot
		// after the brute is removed.
		if (t == bannerAt - 5) {
			swapAt = at; // the brute's spot, before the remove.
		}
		// The burst's own clock starts at zero here, so its flash, at local tick 5, lines up with
		// the banner swap.
		if (t >= bannerAt - 5 && t < bannerAt + 30 && swapAt != null) {
			pulse(lvl, near, swapAt, t - (bannerAt - 5));
		}
		// While shrinking, the dust spread and growl pitch follow the brute's current scale, so
		// the growl rises in pitch as the brute gets smaller.
		if (t >= 184 && t < bannerAt && beast != null) {
			float grow = HuntLinks.scale(beast);
			if (t % 6 == 0) {
				lvl.sendParticles(new DustParticleOptions(new Vector3f(0.3f, 0.95f, 0.35f), 1.0f),
						at.x, at.y + 0.6, at.z, 6, 0.8 * grow, 0.4, 0.8 * grow, 0);
			}
			if (t % 20 == 0) {
				sound(lvl, at, KolkataRegistry.GROWL.get(), 0.9f, 0.7f + 0.6f * (1f - grow));
			}
		}
		if (t == bannerAt) {
			float plantYaw = beastYaw();
			// The banner is planted 0.8 blocks behind where the brute faced, dropped to the floor.
			Vec3 plant = HuntLinks.floor(lvl, at.subtract(fwd(plantYaw).scale(0.8)));
			if (beast != null) {
				HuntLinks.release(beast);
				beast.discard();
				beast = null;
			}
			banner = CastEntity.spawn(lvl, CastRole.KOLKATA_BANNER, 0,
					plant.x, plant.y, plant.z, plantYaw);
			banner.addTag(KolkataTrip.tag());
			banner.addTag("melmelix_kolkata_banner");
			banner.setActor(true);
			banner.setPoseKey("uncurl");
			lvl.addFreshEntity(banner);
			KolkataTrip.track(banner);
			// Counted on the global clock, not the gas tick, so it holds across phase changes.
			bannerLieAt = clock + 80;
			tell(near, "banner", ChatFormatting.DARK_GREEN);
		}
		if (t == bannerAt + 72) {
			Vec3 unfurl = banner == null ? at : banner.position();
			toEyes(near, unfurl.add(2.2, 1.6, 0.6), unfurl.add(0, 0.3, 0), 30);
		}
		// The blackout starts once the camera has had 30 ticks to reach the players' eyes after
		// the unfurl.
		if (t >= bannerAt + 72 + 30) {
			startBlackout(lvl, near);
		}
	}

	/** The green burst where the brute turns into the banner; {@code t} counts from its start. */
	private static void pulse(ServerLevel lvl, List<ServerPlayer> near, Vec3 at, int t) {
		DustParticleOptions green = new DustParticleOptions(new Vector3f(0.35f, 1f, 0.4f), 1.6f);
		if (t == 0) {
			sound(lvl, at, SoundEvents.BEACON_DEACTIVATE, 1.4f, 0.6f);
			sound(lvl, at, SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.5f);
		}
		if (t == 5) {
			for (ServerPlayer p : near) {
				ScreenFx.flash(p, 0x7CFF8A, 10);
			}
			sound(lvl, at, SoundEvents.FIRE_EXTINGUISH, 1.5f, 0.7f);
			lvl.sendParticles(green, at.x, at.y + 0.5, at.z, 60, 0.8, 0.4, 0.8, 0.02);
			lvl.sendParticles(ParticleTypes.GLOW, at.x, at.y + 0.6, at.z, 20, 0.7, 0.3, 0.7, 0.05);
		}
		// Dense cloud at first, then a sparse trickle of smoke.
		if (t < 13) {
			lvl.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.4, at.z, 8, 0.7, 0.2, 0.7, 0.03);
			lvl.sendParticles(green, at.x, at.y + 0.5, at.z, 10, 0.7, 0.3, 0.7, 0);
		} else if (t % 3 == 0) {
			lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.3, at.z, 1, 0.5, 0.1, 0.5, 0.01);
			lvl.sendParticles(ParticleTypes.WHITE_SMOKE, at.x, at.y + 0.4, at.z, 3, 0.6, 0.1, 0.6, 0.02);
		}
	}

	/** Starts the blackout, giving each player a staggered start tick. */
	private static void startBlackout(ServerLevel lvl, List<ServerPlayer> near) {
		go(Phase.BLACKOUT);
		blackFrom = clock;
		BLACK_AT.clear();
		BLACKED.clear();
		int i = 0;
		for (ServerPlayer p : near) {
			BLACK_AT.put(p.getUUID(), clock + i * 26 + lvl.getRandom().nextInt(12));
			i++;
		}
	}

	/** Knocks each player out in turn; hands off once all are out or after 600 ticks. */
	private static void blackout(ServerLevel lvl, List<ServerPlayer> near) {
		Vec3 room = HuntLinks.labCentre();
		if (clock % 4 == 0) {
			HuntLinks.fillGas(lvl);
			lvl.sendParticles(new DustParticleOptions(new Vector3f(0.72f, 0.78f, 0.22f), 2.4f),
					room.x, room.y + 1.0, room.z, 40, 5.0, 1.2, 5.0, 0);
		}
		int out = 0;
		for (ServerPlayer p : near) {
			UUID id = p.getUUID();
			Integer fromO = BLACK_AT.get(id);
			// A player who joins during the blackout, with no start tick yet, starts from now.
			if (fromO == null) {
				fromO = clock;
				BLACK_AT.put(id, fromO);
			}
			int t = clock - fromO;
			if (t == 0) {
				HuntNetwork.blackout(p, 1, 110);
				p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 310, 0, false, false));
				p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 510, 4, false, false));
				p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 310, 0, false, false));
				StoryHold.line(p, 410);
				p.displayClientMessage(Component.translatable("message.melmelix.kolkata.hunt.gas_you")
						.withStyle(ChatFormatting.DARK_GREEN), true);
				p.connection.send(new ClientboundSoundPacket(LabSounds.RING, SoundSource.AMBIENT,
						p.getX(), p.getEyeY(), p.getZ(), 0.6f, 0.8f, p.getRandom().nextLong()));
			}
			if (t > 0 && t % 20 == 0 && t < 110) {
				lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_HURT,
						SoundSource.PLAYERS, 0.4f, 0.6f);
			}
			// Each player is fully out 110 ticks after their own start, matching the stage-one
			// blackout length.
			if (t == 110) {
				HuntNetwork.blackout(p, 2, 110);
				BLACKED.add(id);
				lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.IRON_GOLEM_STEP,
						SoundSource.PLAYERS, 0.5f, 1.4f);
			}
			if (BLACKED.contains(id)) {
				out++;
				StoryHold.line(p, 40);
			}
		}
		// A 600-tick cap stops one player who never reaches 110 ticks, or who left, from holding
		// the whole group in the blackout.
		if (out >= near.size() || clock - blackFrom > 600) {
			for (ServerPlayer p : near) {
				HuntNetwork.blackout(p, 2, 110);
				BLACKED.add(p.getUUID());
			}
			KolkataTrip.markAll(1056080918478848L);
			for (ServerPlayer p : near) {
				QuestLog.slain(p, "gamma_beast");
			}
			go(Phase.HANDOFF);
		}
	}

	// --- The hand off ---

	/** Releases the players and starts the next scene at the banner. */
	private static void handOff(ServerLevel lvl, List<ServerPlayer> near) {
		// The phase is set to DONE first so this runs only once, even if later steps fail. The
		// player list is copied because the release calls below may change who counts as near.
		go(Phase.DONE);
		List<ServerPlayer> held = new ArrayList<>(near);
		for (ServerPlayer p : held) {
			StoryHold.release(p);
			p.removeEffect(MobEffects.DARKNESS);
			p.removeEffect(MobEffects.CONFUSION);
			p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		}
		// If no banner exists, the scene starts at the lab's inside point, facing a yaw of 90.
		Vec3 bannerAt = banner != null ? banner.position()
				: HuntLinks.floor(lvl, HuntLinks.labInside());
		float yaw = banner != null ? banner.getYRot() : 90f;
		HuntLinks.beginSunsGoingDown(lvl, held, bannerAt, yaw);
		for (ServerPlayer p : held) {
			HuntNetwork.blackout(p, 0, 0);
			HuntNetwork.hud(p, 0, 0, 0);
		}
		BLACKED.clear();
		BLACK_AT.clear();
	}

	/** Spawns the brute fresh at {@code at}, retiring any old one first. */
	private static void spawnBeast(ServerLevel lvl, Vec3 at, float yaw) {
		// An older brute still in the world is released and removed, so at most one brute per room
		// is tracked.
		if (beast != null && !beast.isRemoved()) {
			HuntLinks.release(beast);
			beast.discard();
		}
		beast = HuntLinks.spawnBeast(lvl, at, yaw);
		if (beast != null) {
			beast.addTag(KolkataTrip.tag());
			KolkataTrip.track(beast);
		}
	}

	/** Cancels stray beasts loaded from disk that do not belong to the hunt. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().isClientSide() && Kolkata.isLevel(event.getLevel())
				&& HuntLinks.isBeast(event.getEntity())) {
			Entity e = event.getEntity();
			if (!isHuntBeast(e) && event.loadedFromDisk()) {
				event.setCanceled(true);
			}
		}
	}

	/**
	 * Returns null when the list is empty. Squared distance is enough for comparing.
	 */
	private static ServerPlayer nearest(List<ServerPlayer> near, Vec3 to) {
		ServerPlayer best = null;
		double d = Double.MAX_VALUE;
		for (ServerPlayer p : near) {
			double q = p.position().distanceToSqr(to);
			if (q < d) {
				d = q;
				best = p;
			}
		}
		return best;
	}

	/**
	 * An empty list gives the origin rather than dividing by zero.
	 */
	private static Vec3 centre(List<ServerPlayer> near) {
		if (near.isEmpty()) {
			return Vec3.ZERO;
		}
		Vec3 s = Vec3.ZERO;
		for (ServerPlayer p : near) {
			s = s.add(p.position());
		}
		return s.scale(1.0 / near.size());
	}

	/** Smoothstep easing. */
	private static double smooth(double k) {
		return k * k * (3.0 - 2.0 * k);
	}

	private static float smooth(float k) {
		return k * k * (3f - 2f * k);
	}

	private static int shrinkLen() {
		return ticksOf(BruteAction.DETRANSFORM, 140);
	}

	/**
	 * Always 65 ticks; the 40-tick floor never applies.
	 */
	private static int catchLen() {
		return Math.max(Math.round(57f) + 8, 40);
	}

	/** Length of an animation in ticks, or {@code fallback} when it has none. */
	private static int ticksOf(BruteAction action, int fallback) {
		float s = BruteAnimCore.duration(action);
		return s <= 0f ? fallback : Math.round(s * 20f);
	}

	/**
	 * The block drops nothing when it breaks. Setting hurtMarked sends the new velocity to clients
	 * straight away.
	 */
	private static void fling(ServerLevel lvl, BlockPos pos, BlockState s, Vec3 v, int life) {
		FallingBlockEntity f = FallingBlockEntity.fall(lvl, pos, s);
		f.disableDrop();
		f.setDeltaMovement(v);
		f.hurtMarked = true;
		DEBRIS.add(f);
		DEBRIS_UNTIL.add(clock + life);
	}

	/** Drops dead debris and breaks debris whose time is up. */
	private static void tendDebris(ServerLevel lvl) {
		for (int i = DEBRIS.size() - 1; i >= 0; i--) {
			FallingBlockEntity f = DEBRIS.get(i);
			if (!f.isAlive()) {
				DEBRIS.remove(i);
				DEBRIS_UNTIL.remove(i);
			} else if (clock >= DEBRIS_UNTIL.get(i)) {
				// Level event 2001 plays the block-break sound and particles for that block state
				// before the debris is removed.
				lvl.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
				f.discard();
				DEBRIS.remove(i);
				DEBRIS_UNTIL.remove(i);
			}
		}
	}

	/**
	 * Picks cobbled deepslate half the time, cracked bricks a quarter of the time, and gray
	 * concrete a quarter of the time.
	 */
	private static BlockState rubble(ServerLevel lvl) {
		float r = lvl.getRandom().nextFloat();
		return r < 0.5f ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
				: r < 0.75f ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
				: Blocks.GRAY_CONCRETE.defaultBlockState();
	}

	// --- Rooms ---

	public static void setRoomSize(int n) {
		// Clamped to between 1 and 4.
		roomSize = Math.max(1, Math.min(4, n));
	}

	public static int roomSize() {
		return roomSize;
	}

	/** Copies the live static state into {@code r}. */
	private static void save(Room r) {
		r.phase = phase;
		r.at = at;
		r.beast = beast;
		r.hits = hits;
		r.huntAt = huntAt;
		r.glovesAt = glovesAt;
		r.glovesOpen = glovesOpen;
		r.hiddenMarked = hiddenMarked;
		r.usedZones.clear();
		r.usedZones.addAll(USED_ZONES);
		r.caught.clear();
		r.caught.putAll(CAUGHT);
		r.engager = engager;
		r.bar = bar;
		r.qteFull = qteFull;
		r.presses.clear();
		r.presses.addAll(PRESSES);
		r.spinFrom = spinFrom;
		r.spinTo = spinTo;
		r.killAt = killAt;
		r.killVictim = killVictim;
		// The kill list is shared by reference, not copied, so the room and the statics point at
		// the same list until one of them replaces it.
		r.killWho = killWho;
		r.toEyesLater = toEyesLater;
	}

	/** Copies {@code r}'s state into the live static fields. */
	private static void load(Room r) {
		phase = r.phase;
		at = r.at;
		beast = r.beast;
		hits = r.hits;
		huntAt = r.huntAt;
		glovesAt = r.glovesAt;
		glovesOpen = r.glovesOpen;
		hiddenMarked = r.hiddenMarked;
		USED_ZONES.clear();
		USED_ZONES.addAll(r.usedZones);
		CAUGHT.clear();
		CAUGHT.putAll(r.caught);
		engager = r.engager;
		bar = r.bar;
		qteFull = r.qteFull;
		PRESSES.clear();
		PRESSES.addAll(r.presses);
		spinFrom = r.spinFrom;
		spinTo = r.spinTo;
		killAt = r.killAt;
		killVictim = r.killVictim;
		killWho = r.killWho;
		toEyesLater = r.toEyesLater;
	}

	private static void swap(Room to) {
		if (to != null && to != cur) {
			if (cur != null) {
				save(cur);
			}
			// State is saved out of the current room before the next one is loaded, because the
			// static fields hold only one room at a time and loading first would overwrite the
			// unsaved room.
			load(to);
			cur = to;
			HuntLinks.room = to.idx;
		}
	}

	/** Runs {@code run} with {@code r}'s state loaded, restoring the previous room afterwards. */
	private static void inRoom(Room r, Runnable run) {
		if (r != null && split && r != cur && ROOMS.contains(r)) {
			Room prev = cur;
			swap(r);
			try {
				run.run();
			} finally {
				if (split && prev != null && ROOMS.contains(prev)) {
					swap(prev);
				}
			}
			return;
		}
		run.run();
	}

	/**
	 * A lambda cannot assign a local boolean, so the result goes through a one-element array.
	 */
	private static boolean inRoomGet(Room r, BooleanSupplier run) {
		boolean[] out = new boolean[1];
		inRoom(r, () -> out[0] = run.getAsBoolean());
		return out[0];
	}

	/** Runs {@code run} once per unfinished room, or once when not split. */
	private static void forEachRoom(Runnable run) {
		if (!split) {
			run.run();
			return;
		}
		// Loops over a copy so a room can be dropped from ROOMS while the task runs. Rooms already
		// at ROOM_DONE are skipped.
		for (Room r : new ArrayList<>(ROOMS)) {
			if (phaseOf(r) != Phase.ROOM_DONE) {
				inRoom(r, run);
			}
		}
	}

	/**
	 * The current room's own fields go stale while it is loaded, so its live values are read from
	 * the statics.
	 */
	private static Phase phaseOf(Room r) {
		return r == cur ? phase : r.phase;
	}

	private static Entity beastOf(Room r) {
		return r == cur ? beast : r.beast;
	}

	/**
	 * Returns null when not split, or when the player is in no room.
	 */
	private static Room roomFor(ServerPlayer p) {
		if (split && p != null) {
			for (Room r : ROOMS) {
				if (r.members.contains(p.getUUID())) {
					return r;
				}
			}
			return null;
		}
		return null;
	}

	/** The room's present members, spectators left out. */
	private static List<ServerPlayer> playersOf(Room r) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : KolkataTrip.present()) {
			if (r.members.contains(p.getUUID()) && !SPEC.containsKey(p.getUUID())) {
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * While split, only the loaded room's non-spectating members count as present.
	 */
	private static List<ServerPlayer> roomPresent() {
		return split && cur != null ? playersOf(cur) : KolkataTrip.present();
	}
}
