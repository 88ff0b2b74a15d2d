package com.melmelix.kolkata;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.maze.MazeGame;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/*
 * Runs the Kolkata beast hunt: the state it keeps, the helpers that send HUD,
 * sound, camera and screen effects to players, and the per-tick dispatch that
 * moves the hunt from one phase to the next.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

	/** Per-room copy of the hunt state, used while the group is split into rooms. */
	private static final class Room {
		final int idx;
		final List<UUID> members = new ArrayList<>();
		Phase phase = Phase.IDLE;
		int at;
		Entity beast;
		int hits;
		int huntAt;
		int glovesAt = -1;
		boolean glovesOpen;
		boolean hiddenMarked;
		boolean won;
		final Set<Integer> usedZones = new HashSet<>();
		final Map<UUID, Integer> caught = new HashMap<>();
		UUID engager;
		float bar;
		boolean qteFull;
		final ArrayDeque<Integer> presses = new ArrayDeque<>();
		float spinFrom;
		float spinTo;
		int killAt = -1000;
		UUID killVictim;
		List<UUID> killWho = new ArrayList<>();
		int toEyesLater = -1;

		Room(int idx) {
			this.idx = idx;
		}
	}

	private static final String M = "message.melmelix.kolkata.hunt.";
	static final int WAKE_BEAT = 140;
	static final int B_CRACK1 = 6;
	static final int B_CRACK2 = 18;
	static final int B_CRACK3 = 30;
	static final int B_BREAK = 42;
	static final int B_OUT = 52;
	static final int B_ROAR = 60;
	static final int B_WHIP = 96;
	static final int B_END = 116;
	static final double BEHIND_WALL = 3.0;
	static final int HEAD_START = 26;
	static final int RESTART_HEAD_START = 62;
	static final int RESTART_LEN = 52;
	static final int VAULT_SWING = 40;
	static final int VAULT_AFTER = 80;
	static final int INTRO_LEN = 110;
	static final int HIDE_TICKS = 400;
	static final int HIDDEN_AFTER = 600;
	static final int GLOVES_DELAY = 280;
	static final int GRACE_TICKS = 200;
	static final double ENGAGE_HINT = 10.0;
	public static final int QTE_TICKS = 280;
	static final int Q_SPIN = 6;
	static final int Q_SLAM = 26;
	static final int Q_LIVE = 32;
	public static final int QTE_MAX_PRESSES_PER_S = 12;
	static final float QTE_START = 0.3F;
	static final float QTE_GAIN = 0.034F;
	static final float QTE_DRAIN = 0.15F;
	static final float QTE_DRAIN_RISE = 0.07F;
	static final int W_END = 92;
	static final double APPROACH = 4.5;
	static final int J_STIR = 26;
	static final int J_BOLT = 40;
	static final int J_RUN = 66;
	static final int J_THROW = 12;
	static final int J_END_AFTER = 34;
	static final double CHARGE_SPEED = 0.62;
	static final int LAB_TIMEOUT = 1200;
	static final int G_CHOKE = 26;
	static final int G_FALL = 132;
	static final int G_SHRINK = 184;
	static final int G_BANNER_AFTER = 6;
	static final int G_EYES_AFTER = 72;
	static final int G_BLACK_AFTER = 30;
	static final int G_PULSE_BEFORE = 5;
	static final int G_LIE_AFTER = 80;
	static final double G_BANNER_BACK = 0.8;
	static final int BLACK_FALL = 110;
	static final int BLACK_STAGGER = 26;
	static final int BLACK_TIMEOUT = 600;
	static final int HANDOFF_HOLD = 40;
	static final int H_LAND = 16;
	static final int H_RUN = 26;
	static final int COR_HEAD_START = 44;
	static final int COR_RESTART_HEAD = 58;
	static final double COR_SPEED = 0.27;

	private BeastHunt() {
	}

	enum Phase { IDLE, WAKE, BURST, CHASE, CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE, WIN, DOWN, JOLT, LAB, GAS, BLACKOUT, HANDOFF, DONE, ROOM_DONE, HURL, CORRIDOR, COR_CAUGHT, CLAP, MAZE }

	/**
	 * Slow factors indexed by snag count; the last entry is much lower than the rest.
	 */
	static final double[] SNAG_SLOW = {1.0, 1.12, 1.24, 0.3};
	static final int SNAG_STAGGER = 14;
	static final int SNAG_ROAR = 8;
	static final double COR_LEASH = 12.0;
	static final double CRAWL_STOP = 14.0;
	static final double TRAP_REACH_BACK = 4.0;
	static final double TRAP_REACH_ON = 16.0;
	static final double COR_CATCH = 2.6;
	static final int STUCK_MIN = 60;
	static final int STUCK_MAX = 320;
	static final double CLAP_NEAR = 18.0;
	static final int C_WIND = 50;
	static final int LAUNCH_CAM = 30;
	static final int LAUNCH_EYES = 14;
	static final double WAVE_SPEED = 2.4;
	static final int BREAK_ROAR = 40;
	static final double LAB_CHARGE = 0.55;
	public static final int WATER = 0;
	public static final int C4 = 1;

	private static Phase phase = Phase.IDLE;
	private static int clock;
	private static int at;

	private static ServerLevel lvl;
	private static Entity beast;
	private static CastEntity banner;

	private static int hits;
	private static int huntAt;
	private static int glovesAt = -1;
	private static int labAt;

	private static boolean glovesOpen;
	private static boolean hiddenMarked;
	private static boolean pipeBurst;
	private static boolean gasStarted;
	private static final Set<Integer> USED_ZONES = new HashSet<>();
	private static final java.util.Map<UUID, Integer> CAUGHT = new java.util.HashMap<>();
	private static final Set<UUID> SHOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private static final List<UUID> CARRIED = new ArrayList<>();

	private static UUID engager;
	private static float bar;
	private static boolean qteFull;
	static final float QTE_FULL = 0.999F;
	private static final ArrayDeque<Integer> PRESSES = new ArrayDeque<>();
	private static float spinFrom;
	private static float spinTo;
	private static final java.util.Map<UUID, Integer> BLACK_AT = new java.util.HashMap<>();
	private static final Set<UUID> BLACKED = new java.util.HashSet<>();
	private static int blackFrom;
	private static final List<FallingBlockEntity> DEBRIS = new ArrayList<>();
	private static final List<Integer> DEBRIS_UNTIL = new ArrayList<>();
	private static boolean shownAdded;
	private static int bannerLieAt = -1;
	private static Vec3 swapAt;

	private static double corX;

	private static int snags;
	private static int strainUntil;
	private static int corFrom;
	private static int hurlAt;
	private static int clapWaveAt = -1;
	private static int breakAt = -1;
	private static int stuckAt = -1;
	private static int brokeAt = -1;
	/**
	 * Arrays sized to the trap list; a TRAP_FIRED value of -1 means not fired, set here at class
	 * load and again in clearCorridor.
	 */
	private static final boolean[] TRAP_ARMED = new boolean[HuntPlan.TRAP_X.length];
	private static final int[] TRAP_FIRED = new int[HuntPlan.TRAP_X.length];

	static {
		Arrays.fill(TRAP_FIRED, -1);
	}

	private static boolean corCaughtFading;
	private static boolean doorBurst;
	private static double waveX;
	private static final java.util.Map<UUID, Integer> LAUNCHED = new java.util.HashMap<>();
	private static final java.util.Map<UUID, Integer> FLUNG = new java.util.concurrent.ConcurrentHashMap<>();
	private static boolean restarting;
	private static int chaseFrom;
	private static int breachAt = -1;
	static final int BREACH_GRAB = 30;
	private static boolean reachedDoor;
	private static int killAt = -1000;
	private static UUID killVictim;
	private static List<UUID> killWho = new ArrayList<>();
	private static int vaultSwing;
	static final double SPRINT_HEARD = 26.0;
	private static final java.util.Map<UUID, Integer> SPRINT_HEARD_AT = new java.util.HashMap<>();
	private static int toEyesLater = -1;
	private static Vec3 joltFrom;
	private static Vec3 joltTo;
	static final double GAS_WALK_PACE = 0.08;
	static final double GAS_CHOKE_PACE = 0.04;
	static final double GAS_STOP = 4.5;
	private static int roomSize = 2;
	private static boolean split;
	private static final List<Room> ROOMS = new ArrayList<>();
	private static Room cur;
	private static final java.util.Map<UUID, GameType> SPEC = new java.util.HashMap<>();
	private static final java.util.Map<UUID, UUID> WATCH = new java.util.HashMap<>();
	private static final String SPEC_TAG = "melmelix_kolkata_spec";
	public static final List<String> STAGES = List.of("wall", "chase", "vault", "hide", "hunt", "hits", "gloves",
			"down", "corridor", "clap", "lab", "maze", "bait", "lab_old", "gas", "q4");

	private static void clearState() {
		HuntDark.restoreAll();
		split = false;
		cur = null;
		ROOMS.clear();
		HuntLinks.room = 0;
		phase = Phase.IDLE;
		at = 0;
		clock = 0;
		beast = null;
		banner = null;
		labAt = 0;
		huntAt = 0;
		hits = 0;
		glovesAt = -1;
		restarting = false;
		gasStarted = false;
		pipeBurst = false;
		hiddenMarked = false;
		glovesOpen = false;
		chaseFrom = -1;
		reachedDoor = false;
		breachAt = -1;
		toEyesLater = -1;
		killAt = -1000;
		USED_ZONES.clear();
		CAUGHT.clear();
		SHOWN.clear();
		CARRIED.clear();
		engager = null;
		bar = 0F;
		qteFull = false;
		PRESSES.clear();
		BLACK_AT.clear();
		BLACKED.clear();
		DEBRIS.clear();
		DEBRIS_UNTIL.clear();
		clearCorridor();
		FLUNG.clear();
		bannerLieAt = -1;
		swapAt = null;
	}

	private static void clearCorridor() {
		corX = 0;
		hurlAt = 0;
		corFrom = 0;
		strainUntil = 0;
		snags = 0;
		brokeAt = -1;
		stuckAt = -1;
		breakAt = -1;
		clapWaveAt = -1;
		java.util.Arrays.fill(TRAP_ARMED, false);
		java.util.Arrays.fill(TRAP_FIRED, -1);
		doorBurst = false;
		corCaughtFading = false;
		waveX = 0;
		LAUNCHED.clear();
	}

	/**
	 * Every phase change goes through here so that at is reset for t() and darkness is on only for
	 * HIDE, HUNT and QTE and off for every other phase.
	 */
	private static void go(Phase p) {
		phase = p;
		at = clock;
		HuntDark.set(lvl, HuntLinks.room, p == Phase.HIDE || p == Phase.HUNT || p == Phase.QTE);
	}

	private static int t() {
		// Ticks spent in the current phase; it depends on go() setting at to the clock at entry.
		return clock - at;
	}

	static boolean active() {
		// DONE counts as inactive just like IDLE, so a finished hunt stops ticking and stops
		// giving respawn spots.
		return phase != Phase.IDLE && phase != Phase.DONE;
	}

	public static Entity beast() {
		return beast;
	}

	public static CastEntity banner() {
		return banner;
	}

	@SubscribeEvent
	public static void onAboutToStart(ServerAboutToStartEvent event) {
		if (!shownAdded) {
			// Guarded so the shown source is registered only once, even if the server starts again
			// in the same process.
			shownAdded = true;
			Cutscenes.addShownSource(p -> SHOWN.contains(p.getUUID()));
		}
	}

	private static void tell(List<ServerPlayer> who, String key, ChatFormatting colour, Object... args) {
		for (ServerPlayer p : who) {
			p.displayClientMessage(Component.translatable(M + key, args).withStyle(colour), true);
		}
	}

	private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent s, float volume, float pitch) {
		level.playSound(null, at.x, at.y, at.z, s, SoundSource.HOSTILE, volume, pitch);
	}

	private static void hear(List<ServerPlayer> who, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> s, float volume, float pitch) {
		for (ServerPlayer p : who) {
			p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(s, SoundSource.HOSTILE,
					p.getX(), p.getEyeY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
		}
	}

	private static void shake(List<ServerPlayer> who, int ticks, float strength) {
		for (ServerPlayer p : who) {
			ScreenFx.shake(p, ticks, strength);
		}
	}

	private static void flash(List<ServerPlayer> who, int rgb, int ticks) {
		for (ServerPlayer p : who) {
			ScreenFx.flash(p, rgb, ticks);
		}
	}

	private static void hud(List<ServerPlayer> who, int mode, int a, int b) {
		for (ServerPlayer p : who) {
			HuntNetwork.hud(p, mode, a, b);
		}
		// Marks go out once for the whole list after the per-player HUD packets, with used zones
		// left out through USED_ZONES.
		HuntMarks.send(lvl, who, mode, a, b, USED_ZONES::contains);
	}

	/** Chapter flags that every player in the group has set. */
	private static long group(List<ServerPlayer> here) {
		if (here.isEmpty()) {
			return 0L;
		}
		// Starts from all bits set so the AND keeps only flags every player has; an empty group is
		// caught above and yields 0 rather than -1, so an empty group never counts as having every
		// flag.
		long f = -1L;
		for (ServerPlayer p : here) {
			f &= ChapterProgress.flags(p);
		}
		return f;
	}

	private static boolean has(long flags, long flag) {
		// True only when every bit of flag is set, so a multi-bit mask needs all of its bits, not
		// just one.
		return (flags & flag) == flag;
	}

	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.x, 0, v.z);
		// A vector with almost no horizontal length cannot be normalized safely, so it falls back
		// to facing +Z; below 1.0E-6 squared length counts as zero.
		return f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
	}

	private static Vec3 fwd(float yaw) {
		float r = yaw * Mth.DEG_TO_RAD;
		// Yaw 0 faces +Z and yaw 90 faces -X, so fwd(90) is about (-1, 0, 0).
		return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
	}

	private static Vec3 left(float yaw) {
		float r = yaw * Mth.DEG_TO_RAD;
		// Left of the facing: at yaw 0 this is +X, at yaw 90 it is +Z, at right angles to fwd.
		return new Vec3(Mth.cos(r), 0, Mth.sin(r));
	}

	private static SceneCam.Key key(Vec3 pos, Vec3 look, int ticks) {
		return new SceneCam.Key(pos, KolkataTrip.yaw(pos, look), KolkataTrip.pitch(pos, look), ticks);
	}

	private static void shot(List<ServerPlayer> who, SceneCam.Key... keys) {
		// Nothing is played for an empty list; follow also skips when there is no entity to track.
		if (who.isEmpty()) {
			return;
		}
		SceneCam.play(who, new SceneCam.Path(List.of(keys), -1, true, false));
	}

	private static void follow(List<ServerPlayer> who, Entity e, SceneCam.Key... keys) {
		if (who.isEmpty() || e == null) {
			return;
		}
		SceneCam.play(who, new SceneCam.Path(List.of(keys), e.getId(), true, false));
	}

	private static void toEyes(List<ServerPlayer> who, Vec3 from, Vec3 look, int ticks) {
		for (ServerPlayer p : who) {
			Vec3 eye = p.getEyePosition();
			// Each player gets a separate path because the last key is that player's own eye
			// position and view angles.
			SceneCam.play(List.of(p), new SceneCam.Path(List.of(
					key(from, look, 0),
					new SceneCam.Key(eye, p.getYRot(), p.getXRot(), ticks)), -1, true, false));
		}
	}

	private static void stopCams(List<ServerPlayer> who) {
		for (ServerPlayer p : who) {
			SceneCam.stop(p);
		}
	}

	private static Vec3 beastPos() {
		// With no beast the frame falls back to the origin and yaw 0, so camera keys still build
		// instead of failing on null.
		return beast == null ? Vec3.ZERO : beast.position();
	}

	private static float beastYaw() {
		return beast == null ? 0F : beast.getYRot();
	}

	/**
	 * Offsets are in the beast's own frame, x sideways, y up, z forward, and are scaled with the
	 * beast, so a beast at scale 2 doubles every offset.
	 */
	private static Vec3 inFrame(float x, float y, float z) {
		float yaw = beastYaw();
		float k = HuntLinks.scale(beast);
		return beastPos()
				.add(left(yaw).scale(x * k))
				.add(0, y * k, 0)
				.add(fwd(yaw).scale(z * k));
	}

	private static Vec3 head() {
		return inFrame(0F, 3.75F, 0.35F);
	}

	static void begin(ServerLevel level) {
		// Order matters: the maze and old entities are removed before state is cleared, because
		// discard still reads beast and banner, and lvl is set before the hunt links are reset and
		// wired.
		MazeGame.stopAll(level);
		discard();
		clearState();
		lvl = level;
		HuntLinks.resetAll(level);
		HuntDark.heal(level);
		HuntLinks.wire(level);
	}

	static void end(ServerLevel level) {
		// With a null level only the static state is dropped; no screens are cleared and no links
		// are reset.
		if (level != null) {
			for (ServerPlayer p : level.players()) {
				clearScreens(p);
			}
			HuntLinks.resetAll(level);
		}
		MazeGame.stopAll(level);
		discard();
		clearState();
	}

	private static void clearScreens(ServerPlayer p) {
		HuntNetwork.hud(p, 0, 0, 0);
		HuntNetwork.cords(p, -1, new int[0], -1, -1);
		HuntNetwork.qte(p, false, false, 0F, 0F, 0, "");
		ScreenFx.shake(p, 0, 0F);
		// A blackout clear goes only to players who were scheduled for a blackout or already
		// blacked out, checked before clearState empties those sets.
		if (BLACK_AT.containsKey(p.getUUID()) || BLACKED.contains(p.getUUID())) {
			HuntNetwork.blackout(p, 0, 0);
		}
	}

	private static void discard() {
		dropRooms();
		// The beast is released from the links before it is discarded, and only if it is still in
		// the world.
		if (beast != null && !beast.isRemoved()) {
			HuntLinks.release(beast);
			beast.discard();
		}
		beast = null;
		if (banner != null && !banner.isRemoved()) {
			banner.discard();
		}
		banner = null;
		SHOWN.clear();
		CARRIED.clear();
	}

	static void woke(ServerLevel level) {
		lvl = level;
		go(Phase.WAKE);
	}

	static Vec3 resumeAt(List<ServerPlayer> group) {
		long g = group(group);
		// Resume applies only between the start flag and the end flag; with the hunt-reached flag
		// it goes to the hunt entrance, otherwise to the first landing, offset by 6144 on X.
		if (has(g, 35184372088832L) && !has(g, 562949953421312L)) {
			if (has(g, 549755813888L)) {
				return HuntLinks.huntEntrance();
			}
			double[] l = FacilityPlan.LANDING[0];
			return new Vec3(6144.0 + l[0], 9.0, l[1]);
		}
		return null;
	}

	static void resumed(ServerLevel level, List<ServerPlayer> moved) {
		lvl = level;
		long g = group(moved);
		// Checks go from the latest chapter flag to the earliest, so the furthest point the whole
		// group has reached wins.
		if (has(g, 281474976710656L)) {
			startDown(level, moved, true);
		} else if (has(g, 549755813888L)) {
			HuntLinks.vaultShut(level);
			startIntro(level, moved, has(g, 140737488355328L));
		} else if (has(g, 35184372088832L)) {
			go(Phase.WAKE);
			// Backdates the phase start so WAKE lasts only 60 more ticks before the burst, not the
			// full WAKE_BEAT of 140.
			at = clock - WAKE_BEAT + 60;
		}
	}

	static Vec3 respawnSpot() {
		// The phases not listed here (the hide, hunt, QTE, win and down stages) fall to the
		// default hunt respawn.
		return switch (phase) {
			case IDLE, DONE -> null;
			case WAKE, BURST, CHASE, CAUGHT -> HuntLinks.chaseStart(0);
			case VAULT -> HuntLinks.vaultCentre();
			case JOLT, HURL, CORRIDOR, COR_CAUGHT -> HuntLinks.corStart(0);
			case LAB, GAS, BLACKOUT, HANDOFF, CLAP -> HuntLinks.labDrop(0);
			case MAZE -> MazeGame.checkpoint(null);
			default -> HuntLinks.huntRespawn();
		};
	}

	static float respawnYaw() {
		return switch (phase) {
			case WAKE, BURST, CHASE, CAUGHT -> HuntLinks.chaseYaw();
			case JOLT, HURL, CORRIDOR, COR_CAUGHT -> HuntLinks.corYaw();
			default -> HuntLinks.huntRespawnYaw();
		};
	}

	static void tick(ServerLevel level, List<ServerPlayer> here) {
		// The clock and debris advance even when no one is present or the hunt is idle, so debris
		// timers keep running.
		clock++;
		lvl = level;
		tendDebris(level);
		if (here.isEmpty() || phase == Phase.IDLE || phase == Phase.DONE) {
			return;
		}
		// A beast removed by other means is forgotten so later code does not act on a dead entity.
		if (beast != null && beast.isRemoved()) {
			beast = null;
		}
		holdShown(here);
		tendFlung(here);
		// The banner changes from uncurl to lie only on the exact scheduled tick, and only if it
		// is still in the uncurl pose.
		if (clock == bannerLieAt && banner != null && !banner.isRemoved()
				&& "uncurl".equals(banner.poseKey())) {
			banner.setPoseKey("lie");
		}
		// While the group is split, each room runs on its own state and the shared phase switch
		// below is skipped.
		if (split) {
			tickRooms(level, here);
			return;
		}
		switch (phase) {
			case WAKE -> {
				if (t() >= WAKE_BEAT) {
					startBurst(level, here, false);
				}
			}
			case BURST -> burst(level, here, t());
			case CHASE -> chase(level, here);
			case CAUGHT -> caughtInChase(level, here, t());
			case VAULT -> vault(level, here, t());
			case INTRO -> intro(level, here, t());
			case HIDE -> hide(level, here, t());
			case HUNT -> hunt(level, here);
			case QTE -> qte(level, here, t());
			case WIN -> win(level, here, t());
			case DOWN -> down(level, here);
			case JOLT -> jolt(level, here, t());
			case LAB -> lab(level, here, t());
			case GAS -> gas(level, here, t());
			case BLACKOUT -> blackout(level, here);
			case HANDOFF -> {
				if (t() >= HANDOFF_HOLD) {
					handOff(level, here);
				}
			}
			case HURL -> hurl(level, here, t());
			case CORRIDOR -> corridor(level, here, t());
			case COR_CAUGHT -> corridorCaught(level, here, t());
			case CLAP -> clap(level, here, t());
			case MAZE -> MazeGame.tick(level, here);
			default -> {
			}
		}
		// Catches are checked after the phase step and only in the hunt-related phases, so a phase
		// change made this tick is already in effect.
		if (phase == Phase.HUNT || phase == Phase.QTE || phase == Phase.WIN
				|| phase == Phase.DOWN) {
			tendCatches(level, here);
		}
	}

}
