/*
 * Runs a multi-phase boss hunt as one static state machine. tick() is called once per server tick
 * with the present players; it advances clock and hands control to the handler for the current
 * phase. Each handler times its effects from t(), the ticks since go() last changed phase, and
 * calls go() to move on. Callbacks from HuntLinks (caught, hazardReported), player events and the
 * maze hooks re-enter the same static fields, so every path must read and reset them consistently.
 * When the group is split, each Room holds its own copy of the hunt fields, and swap() copies one
 * room in and the previous one out before that room's code runs.
 */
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
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.TitleCard;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.BruteAnimCore;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.lostintime.StoryHold;
import com.melmelix.quest.QuestLog;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.joml.Vector3f;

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
		/**
		 * The fields from here down mirror static fields of the same role; save() and load() copy
		 * them one by one, so a new per-room field needs a line in both or it will leak between
		 * rooms.
		 */
		Phase phase = Phase.IDLE;
		int at;
		Entity beast;
		int hits;
		int huntAt;
		int glovesAt = -1;
		boolean glovesOpen;
		boolean hiddenMarked;
		boolean won;
		/**
		 * Holds the water zones this room has already counted, kept apart so each room can burn
		 * every zone once on its own.
		 */
		final Set<Integer> usedZones = new HashSet<>();
		final Map<UUID, Integer> caught = new HashMap<>();
		UUID engager;
		float bar;
		boolean qteFull;
		final ArrayDeque<Integer> presses = new ArrayDeque<>();
		float spinFrom;
		float spinTo;
		/**
		 * Starts far in the past so killBeats, which works from clock minus killAt, sees an
		 * elapsed time well above catchLen (65) and plays no beat before the first kill.
		 */
		int killAt = -1000;
		UUID killVictim;
		List<UUID> killWho = new ArrayList<>();
		/**
		 * -1 never equals clock, which starts at 0 and only grows, so win() schedules no camera
		 * return until qteWon sets a real tick.
		 */
		int toEyesLater = -1;

		Room(int idx) {
			this.idx = idx;
		}
	}

	/**
	 * tell() puts this prefix before every short key, so "run" is looked up as the full
	 * translation key built from it.
	 */
	private static final String M = "message.melmelix.kolkata.hunt.";
	/**
	 * Tick counts below are server ticks, twenty to a second, and most are measured from the start
	 * of the phase they belong to.
	 */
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
	/**
	 * Length of the duel's live window in ticks; qte() uses it both as the drain ramp length and
	 * as the timeout.
	 */
	public static final int QTE_TICKS = 280;
	static final int Q_SPIN = 6;
	static final int Q_SLAM = 26;
	static final int Q_LIVE = 32;
	/**
	 * Matches qtePress, which counts at most twelve presses inside any sliding 20-tick window.
	 */
	public static final int QTE_MAX_PRESSES_PER_S = 12;
	/**
	 * The duel bar opens at 0.3, each counted press adds 0.034, and the drain per second rises
	 * from 0.15 to 0.22 across the live window.
	 */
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

	/**
	 * phase changes only through go(), clearState() and load(), and go() also toggles HuntDark for
	 * HIDE, HUNT and QTE.
	 */
	enum Phase { IDLE, WAKE, BURST, CHASE, CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE, WIN, DOWN, JOLT, LAB, GAS, BLACKOUT, HANDOFF, DONE, ROOM_DONE, HURL, CORRIDOR, COR_CAUGHT, CLAP, MAZE }

	/**
	 * Multiplies the corridor base speed of 0.27 by snag count: none gives 0.27, one 0.3024, two
	 * 0.3348, and the last entry gives the 0.081 crawl once every trap has fired.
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
	/**
	 * Hazard kinds passed to hazardReported; the expected kind is hits modulo 2, so water comes
	 * first and the two kinds then alternate.
	 */
	public static final int WATER = 0;
	public static final int C4 = 1;

	/**
	 * clock counts calls to tick(); at is the clock value at the last go(), and t() is their
	 * difference.
	 */
	private static Phase phase = Phase.IDLE;
	private static int clock;
	private static int at;

	/**
	 * Kept from the last tick or start so callbacks arriving from other code can reach the level;
	 * null stops those callbacks early.
	 */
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
	/**
	 * Water zones already counted this hunt; hazardReported and breakerGate refuse a zone found
	 * here.
	 */
	private static final Set<Integer> USED_ZONES = new HashSet<>();
	/**
	 * Player id to the clock tick of their catch during the hunt; it blocks a second catch and
	 * drives tendCatches.
	 */
	private static final java.util.Map<UUID, Integer> CAUGHT = new java.util.HashMap<>();
	/**
	 * Ids of players currently in a scene; onAboutToStart hands a lookup on this set to Cutscenes,
	 * and it is concurrent because that lookup may run outside tick().
	 */
	private static final Set<UUID> SHOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/**
	 * Players held in the beast's grip; carry() places only these, and fling() empties it when
	 * they are thrown.
	 */
	private static final List<UUID> CARRIED = new ArrayList<>();

	private static UUID engager;
	private static float bar;
	private static boolean qteFull;
	static final float QTE_FULL = 0.999F;
	/**
	 * Clock ticks of counted duel presses, oldest first, used as a sliding 20-tick window.
	 */
	private static final ArrayDeque<Integer> PRESSES = new ArrayDeque<>();
	private static float spinFrom;
	private static float spinTo;
	/**
	 * BLACK_AT holds each player's blackout start tick; BLACKED holds those fully out, and
	 * clearScreens checks both before sending a blackout reset.
	 */
	private static final java.util.Map<UUID, Integer> BLACK_AT = new java.util.HashMap<>();
	private static final Set<UUID> BLACKED = new java.util.HashSet<>();
	private static int blackFrom;
	/**
	 * Parallel lists: the falling block at an index breaks at the clock tick stored at the same
	 * index, so both must be added and removed together.
	 */
	private static final List<FallingBlockEntity> DEBRIS = new ArrayList<>();
	private static final List<Integer> DEBRIS_UNTIL = new ArrayList<>();
	/**
	 * Never reset by clearState, so the shown source is registered with Cutscenes only once while
	 * the class stays loaded.
	 */
	private static boolean shownAdded;
	private static int bannerLieAt = -1;
	/**
	 * The brute's last spot, taken five ticks before the banner swap so the green pulse plays
	 * where the brute stood after it is removed.
	 */
	private static Vec3 swapAt;

	/**
	 * The beast's position along the corridor in plan x; HuntLinks.corAt turns it into a world
	 * position.
	 */
	private static double corX;

	private static int snags;
	private static int strainUntil;
	private static int corFrom;
	private static int hurlAt;
	private static int clapWaveAt = -1;
	private static int breakAt = -1;
	/**
	 * stuckAt and brokeAt hold level game time, not clock, like TRAP_FIRED, because sendCords
	 * passes all three to clients together.
	 */
	private static int stuckAt = -1;
	private static int brokeAt = -1;
	/**
	 * Sized by the plan's trap list; TRAP_FIRED keeps the game time a trap fired, or -1 while it
	 * has not.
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
	/**
	 * Player id to the clock tick until which fall damage is cancelled; concurrent because onFall
	 * and onLogout reach it from events.
	 */
	private static final java.util.Map<UUID, Integer> FLUNG = new java.util.concurrent.ConcurrentHashMap<>();
	private static boolean restarting;
	/**
	 * chase() compares clock to this for equality, so the beast is released on exactly one tick.
	 */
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
	/**
	 * Players per room before the hunt splits; setRoomSize keeps it between 1 and 4.
	 */
	private static int roomSize = 2;
	private static boolean split;
	private static final List<Room> ROOMS = new ArrayList<>();
	private static Room cur;
	/**
	 * SPEC holds each spectator's earlier game mode; WATCH holds the player each spectator last
	 * watched, for cycling.
	 */
	private static final java.util.Map<UUID, GameType> SPEC = new java.util.HashMap<>();
	private static final java.util.Map<UUID, UUID> WATCH = new java.util.HashMap<>();
	/**
	 * The same text is written as a literal in specStart, specStop and onLogin, so a change here
	 * must be made there too.
	 */
	private static final String SPEC_TAG = "melmelix_kolkata_spec";
	/**
	 * Stage names that adminStage accepts; any other name makes it return false.
	 */
	public static final List<String> STAGES = List.of("wall", "chase", "vault", "hide", "hunt", "hits", "gloves",
			"down", "corridor", "clap", "lab", "maze", "bait", "lab_old", "gas", "q4");

	/**
	 * Resets the hunt fields but not SPEC, WATCH, lvl or shownAdded; onServerStopped clears those
	 * itself.
	 */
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

	/**
	 * Called on every corridor start as well as the full reset, so a corridor restart forgets
	 * snags, armed levers and the wave.
	 */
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
	 * Setting at to clock restarts t() at zero for the new phase; HuntDark is switched for the
	 * current room index on every change.
	 */
	private static void go(Phase p) {
		phase = p;
		at = clock;
		HuntDark.set(lvl, HuntLinks.room, p == Phase.HIDE || p == Phase.HUNT || p == Phase.QTE);
	}

	private static int t() {
		return clock - at;
	}

	/**
	 * IDLE and DONE both mean no hunt runs; tick() returns early in those two phases too.
	 */
	static boolean active() {
		return phase != Phase.IDLE && phase != Phase.DONE;
	}

	public static Entity beast() {
		return beast;
	}

	public static CastEntity banner() {
		return banner;
	}

	/**
	 * Registering the lookup once keeps repeated server starts in one session from adding it
	 * twice.
	 */
	@SubscribeEvent
	public static void onAboutToStart(ServerAboutToStartEvent event) {
		if (!shownAdded) {
			shownAdded = true;
			Cutscenes.addShownSource(p -> SHOWN.contains(p.getUUID()));
		}
	}

	/**
	 * The true flag sends the text to the action bar slot rather than the chat log.
	 */
	private static void tell(List<ServerPlayer> who, String key, ChatFormatting colour, Object... args) {
		for (ServerPlayer p : who) {
			p.displayClientMessage(Component.translatable(M + key, args).withStyle(colour), true);
		}
	}

	/**
	 * Plays at a world position for everyone in range, unlike hear(), which sends each player a
	 * packet at their own eye.
	 */
	private static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent s, float volume, float pitch) {
		level.playSound(null, at.x, at.y, at.z, s, SoundSource.HOSTILE, volume, pitch);
	}

	/**
	 * Each player gets the sound at their own eye position, so it is equally loud for all however
	 * far apart they are.
	 */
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

	/**
	 * Modes sent by this code: 0 clears, 1 the hide countdown, 2 the hit tracker, 3 the lab
	 * chamber count, 4 the vault count, 5 corridor snags; HuntMarks gets the same values plus the
	 * used-zone test.
	 */
	private static void hud(List<ServerPlayer> who, int mode, int a, int b) {
		for (ServerPlayer p : who) {
			HuntNetwork.hud(p, mode, a, b);
		}
		HuntMarks.send(lvl, who, mode, a, b, USED_ZONES::contains);
	}

	/** Chapter flags that every player in the group has set. */
	private static long group(List<ServerPlayer> here) {
		// An empty group has no flags; otherwise the AND keeps only flags every player holds, so
		// players with A and B and with only A give A.
		if (here.isEmpty()) {
			return 0L;
		}
		long f = -1L;
		for (ServerPlayer p : here) {
			f &= ChapterProgress.flags(p);
		}
		return f;
	}

	private static boolean has(long flags, long flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Drops the vertical part; a near-zero vector falls back to +z so normalize() never divides by
	 * zero.
	 */
	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.x, 0, v.z);
		return f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
	}

	/**
	 * Yaw 0 faces +z and 90 faces -x, so fwd(0) is (0,0,1) and fwd(90) is (-1,0,0).
	 */
	private static Vec3 fwd(float yaw) {
		float r = yaw * Mth.DEG_TO_RAD;
		return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
	}

	/**
	 * Perpendicular to fwd in the horizontal plane; left(0) is (1,0,0).
	 */
	private static Vec3 left(float yaw) {
		float r = yaw * Mth.DEG_TO_RAD;
		return new Vec3(Mth.cos(r), 0, Mth.sin(r));
	}

	/**
	 * Builds a camera key at pos aimed at look, converting the direction into yaw and pitch.
	 */
	private static SceneCam.Key key(Vec3 pos, Vec3 look, int ticks) {
		return new SceneCam.Key(pos, KolkataTrip.yaw(pos, look), KolkataTrip.pitch(pos, look), ticks);
	}

	/**
	 * An entity id of -1 makes the keys world positions; follow() passes an entity id instead, and
	 * its keys are offsets from that entity.
	 */
	private static void shot(List<ServerPlayer> who, SceneCam.Key... keys) {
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

	/**
	 * Each player gets their own path from the shared point back to their current eye and view
	 * angles, so it ends exactly in their view.
	 */
	private static void toEyes(List<ServerPlayer> who, Vec3 from, Vec3 look, int ticks) {
		for (ServerPlayer p : who) {
			Vec3 eye = p.getEyePosition();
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
		return beast == null ? Vec3.ZERO : beast.position();
	}

	private static float beastYaw() {
		return beast == null ? 0F : beast.getYRot();
	}

	/**
	 * Offsets in the beast's own frame, x to its left, y up and z forward, scaled by its current
	 * size; at scale 1 and yaw 0, (0, 3.75, 0.35) is 3.75 up and 0.35 toward +z.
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

	/**
	 * discard() runs before clearState() because it needs the beast and banner references that
	 * clearState sets to null.
	 */
	static void begin(ServerLevel level) {
		MazeGame.stopAll(level);
		discard();
		clearState();
		lvl = level;
		HuntLinks.resetAll(level);
		HuntDark.heal(level);
		HuntLinks.wire(level);
	}

	/**
	 * Screens are cleared before clearState() so BLACK_AT and BLACKED still show which players
	 * need the blackout reset.
	 */
	static void end(ServerLevel level) {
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
		if (BLACK_AT.containsKey(p.getUUID()) || BLACKED.contains(p.getUUID())) {
			HuntNetwork.blackout(p, 0, 0);
		}
	}

	/**
	 * dropRooms() swaps room 0 back into the live fields and removes the other rooms' beasts, so
	 * the beast removed next is room 0's.
	 */
	private static void discard() {
		dropRooms();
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

	/**
	 * Tests the flags every group member holds: with the first flag and without the flag set on
	 * winning the duel, the group goes to the hunt entrance once vault() has marked its flag,
	 * otherwise to the first landing spot; else null.
	 */
	static Vec3 resumeAt(List<ServerPlayer> group) {
		long g = group(group);
		if (has(g, 35184372088832L) && !has(g, 562949953421312L)) {
			if (has(g, 549755813888L)) {
				return HuntLinks.huntEntrance();
			}
			double[] l = FacilityPlan.LANDING[0];
			// The plan holds offsets, so the facility's x origin is added back, as trackRoute
			// subtracts it.
			return new Vec3(6144.0 + l[0], 9.0, l[1]);
		}
		return null;
	}

	/**
	 * Checks from the latest flag back: the won flag restarts at the downed beast, the vault flag
	 * restarts the intro (fought when the fourth-hit flag is set), and the entry flag restarts the
	 * wake.
	 */
	static void resumed(ServerLevel level, List<ServerPlayer> moved) {
		lvl = level;
		long g = group(moved);
		if (has(g, 281474976710656L)) {
			startDown(level, moved, true);
		} else if (has(g, 549755813888L)) {
			HuntLinks.vaultShut(level);
			startIntro(level, moved, has(g, 140737488355328L));
		} else if (has(g, 35184372088832L)) {
			go(Phase.WAKE);
			// Backdating at to 80 ticks in leaves 60 more until WAKE_BEAT (140), so the burst
			// starts three seconds after resuming.
			at = clock - WAKE_BEAT + 60;
		}
	}

	/**
	 * The default branch covers INTRO, HIDE, HUNT, QTE, WIN, DOWN and ROOM_DONE, which all respawn
	 * at the hunt point.
	 */
	static Vec3 respawnSpot() {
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

	/**
	 * clock advances and debris is tended before the early return, so rubble still breaks on time
	 * when no one is present or the hunt is over.
	 */
	static void tick(ServerLevel level, List<ServerPlayer> here) {
		clock++;
		lvl = level;
		tendDebris(level);
		if (here.isEmpty() || phase == Phase.IDLE || phase == Phase.DONE) {
			return;
		}
		// A removed beast is dropped here so every handler below can treat null as gone and
		// respawn one where it does so.
		if (beast != null && beast.isRemoved()) {
			beast = null;
		}
		holdShown(here);
		tendFlung(here);
		// The banner switches to lying only if it still shows the uncurl pose when its tick comes.
		if (clock == bannerLieAt && banner != null && !banner.isRemoved()
				&& "uncurl".equals(banner.poseKey())) {
			banner.setPoseKey("lie");
		}
		// While split, tickRooms runs each room under its own state, and the shared switch below
		// is skipped.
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
		// Catches return players only in these phases, because caught() records catches only while
		// hiding or hunting.
		if (phase == Phase.HUNT || phase == Phase.QTE || phase == Phase.WIN
				|| phase == Phase.DOWN) {
			tendCatches(level, here);
		}
	}

  private static void showAll(List<ServerPlayer> here) {
    for (ServerPlayer p : here) SHOWN.add(p.getUUID());
  }

  /** Drop shown ids of players who are no longer here */
  private static void holdShown(List<ServerPlayer> here) {
    if (SHOWN.isEmpty()) return;
    // Linear scan per shown id, fine for the handful of players a group holds.
    SHOWN.removeIf(id -> here.stream().noneMatch(p -> p.getUUID().equals(id)));
  }

  /** Open the burst: the party to the chase start, then the wall scene (or the restart scene) */
  private static void startBurst(ServerLevel level, List<ServerPlayer> here,
                                  boolean restart) {
    // The party goes to the chase start slots before either scene, so both cameras frame players
    // at known places.
    go(Phase.BURST);
    showAll(here);
    HuntLinks.resetChase(level);
    var hole = HuntLinks.burstWall();
    var into = flat(HuntLinks.burstInto());
    float yawOut = KolkataTrip.yaw(hole, hole.add(into));
    int i = 0;
    for (ServerPlayer p : here)
      KolkataTrip.put(p, level, HuntLinks.chaseStart(i++), HuntLinks.chaseYaw());
    // burst() reads this flag to skip the wall beats and only wait out the restart scene.
    restarting = restart;
    // A restart spawns the beast already at the hole; the first run removes any leftover one
    // because burst() spawns it on its own beat.
    if (restart) spawnBeast(level, hole, yawOut);
    // the first run spawns the Beast later in the burst
    else if (beast != null && !beast.isRemoved()) {
      HuntLinks.release(beast);
      beast.discard();
      beast = null;
    }
    if (restart) {
      HuntLinks.smash(level, HuntLinks.burstWallId());
      restartScene(level, here, hole, into);
    } else wallScene(here, hole, into);
  }

  /** The first burst's opening shot: a slow push towards the party and the wall */
  private static void wallScene(List<ServerPlayer> here, Vec3 hole, Vec3 into) {
    var g = centre(here);
    // side is into turned a quarter turn in the horizontal plane, used to set the camera off the
    // straight line.
    var side = new Vec3(-into.z, 0, into.x);
    var aFrom = g.add(into.scale(7.0)).add(side.scale(1.5)).add(0, 1.4, 0);
    var aTo = g.add(into.scale(5.2)).add(side.scale(1.0)).add(0, 1.6, 0);
    var aLook = g.add(hole).scale(0.5).add(0, 1.6, 0); // midway between the party and the wall
    // A 42-tick push that ends on the tick the wall breaks.
    shot(here, key(aFrom, aLook, 0), key(aTo, aLook.add(0, 0.4, 0), 42));
  }

  /** The burst beats: blows on the wall, the break, the roar, then the chase. */
  private static void burst(ServerLevel level, List<ServerPlayer> here, int t) {
    var hole = HuntLinks.burstWall();
    var into = flat(HuntLinks.burstInto());
    var side = new Vec3(-into.z, 0, into.x);
    if (restarting) {
      // The restart scene lasts 30 plus 22 ticks, so after 52 the chase begins with a shorter head
      // start of 10.
      if (t >= 52) { restarting = false; startChase(level, here, 10); }
      return;
    }
    if (t == 0) {
      hear(here, LabSounds.RUMBLE, 0.9f, 0.8f);
      HuntLinks.play(beast, BruteAction.NONE, 0f);
    }
    if (t == 6 || t == 18 || t == 30) { // three blows on the wall, each harder
      // The blow number scales everything: blows 1, 2 and 3 give pitches 0.5, 0.55 and 0.6, 6n
      // smoke, 20n ash, 4n cracks and shakes of 0.27, 0.39 and 0.51.
      int n = t == 6 ? 1 : t == 18 ? 2 : 3;
      sound(level, hole, SoundEvents.ANVIL_LAND, 2.2f, 0.45f + 0.05f * n);
      sound(level, hole, SoundEvents.IRON_GOLEM_DAMAGE, 1.6f, 0.4f);
      level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, hole.x, hole.y + 2.5, hole.z,
          6 * n, 1.4, 1.2, 1.4, 0.010);
      level.sendParticles(ParticleTypes.ASH, hole.x, hole.y + 4, hole.z, 20 * n, 2.0, 0.5, 2.0, 0.02);
      for (int k = 0; k < n * 4; k++) {
        var bp = BlockPos.containing(hole.add(into.scale(0.6 + level.getRandom().nextDouble()))
            .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
            .add(0, 1 + level.getRandom().nextInt(4), 0));
        // Level event 2001 plays the block-break particles and sound for the given state without
        // removing any block.
        level.levelEvent(2001, bp, Block.getId(Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
      }
      shake(here, 14, 0.15f + 0.12f * n);
    }
    // spawn the Beast behind the wall early enough that its burst animation lands on the break at t=42
    int burstStart = 42 - Math.round(6.0f);
    // With the 6-tick lead it spawns at t = 36, three blocks behind the hole; the max keeps a
    // longer lead from giving a negative tick.
    if (t == Math.max(0, burstStart)) {
      spawnBeast(level, hole.subtract(into.scale(3)), KolkataTrip.yaw(hole, hole.add(into)));
      HuntLinks.play(beast, BruteAction.WALL_BURST, 1f);
    }
    if (t >= 40 && t <= 52 && beast != null) { // slide the Beast through the hole
      // k runs 0 to 1 over t = 40 to 52, eased, moving the beast from 3 blocks behind the hole to
      // 2.4 in front; at t = 46 it is 0.3 behind.
      double k = Mth.clamp((t - 40) / 12.0, 0, 1);
      HuntLinks.place(beast, hole.subtract(into.scale(3)).add(into.scale(5.4 * smooth(k))),
          KolkataTrip.yaw(hole, hole.add(into)));
    }
    if (t == 42) { // the wall goes
      breakWall(level, here, hole, into, side);
      // a low shot on the breach
      var from = hole.add(into.scale(5.5)).add(side.scale(4.5)).add(0, 0.8, 0);
      var to = hole.add(into.scale(6.5)).add(side.scale(3.8)).add(0, 0.6, 0);
      shot(here, key(from, hole.add(into.scale(1.5)).add(0, 2.6, 0), 0),
                 key(to, hole.add(into.scale(3)).add(0, 3.0, 0), 18));
    }
    if (t == 60) { // the roar
      HuntLinks.play(beast, BruteAction.ROAR, 1f);
      var b = beastPos();
      var face = b.add(0, 3.7, 0); // the Beast's face height
      // camera low in front of the Beast, a little to the side, on its face
      var from = b.add(into.scale(4.8)).add(side.scale(-1.2)).add(0, 1.0, 0);
      var to = b.add(into.scale(3.4)).add(side.scale(-0.8)).add(0, 1.2, 0);
      shot(here, key(from, face, 0), key(to, face.add(0, 0.2, 0), 36));
      hear(here, LabSounds.ROAR, 1.6f, 0.85f);
      sound(level, b, SoundEvents.WARDEN_ROAR, 3f, 0.55f);
      sound(level, b, SoundEvents.RAVAGER_ROAR, 2f, 0.5f);
      shake(here, 34, 0.9f);
      level.sendParticles(ParticleTypes.POOF, face.x, face.y, face.z,
          30, 0.6, 0.4, 0.6, 0.12);
    }
    if (t == 96) { // back to the players' eyes, looking down the hall, and tell them to run
      var hall = HuntLinks.chaseFirst();
      var from = centre(here).add(side.scale(2.0)).add(0, 2.2, 0);
      toEyes(here, from, hall.add(0, 1.6, 0), 20);
      // Mode 4 is sent straight to each player here, without HuntMarks, to show the vault count
      // panel before the chase.
      for (ServerPlayer p : here) HuntNetwork.hud(p, 4, 0, 0);
      tell(here, "run", ChatFormatting.RED);
      hear(here, LabSounds.RUMBLE, 0.6f, 1.2f);
    }
    // The first run gives a 26-tick head start; a restart uses 10.
    if (t >= 116) startChase(level, here, 26); // then the chase starts
  }

  /** The restart after a catch: the Beast already through the wall and roaring. */
  private static void restartScene(ServerLevel level, List<ServerPlayer> here,
                                    Vec3 hole, Vec3 into) {
    var side = new Vec3(-into.z, 0, into.x);
    // Put 1.4 blocks through the hole facing out, so the face key matches the roar pose.
    HuntLinks.place(beast, hole.add(into.scale(1.4)), KolkataTrip.yaw(hole, hole.add(into)));
    HuntLinks.play(beast, BruteAction.ROAR, 1f);
    var face = hole.add(into.scale(1.4)).add(0, 3.6, 0);
    var from = hole.add(into.scale(7.0)).add(side.scale(2.5)).add(0, 1.2, 0);
    // two keys on the Beast's face, then back to each player's own eyes
    var a = key(from, face, 0);
    var b = key(hole.add(into.scale(5.5)).add(side.scale(2.0)).add(0, 1.4, 0), face, 30);
    for (ServerPlayer p : here) {
      // The shared keys take 30 ticks and each player's own eye key 22 more, which is the 52 ticks
      // burst() waits.
      SceneCam.play(List.of(p), new SceneCam.Path(
          List.of(a, b, new SceneCam.Key(p.getEyePosition(), p.getYRot(), p.getXRot(), 22)),
          -1, true, false));
      HuntNetwork.hud(p, 4, 0, 0);
    }
    hear(here, LabSounds.ROAR, 1.4f, 0.9f);
    shake(here, 30, 0.7f);
    tell(here, "run_again", ChatFormatting.RED);
  }

  /** The wall break: the smash, sounds, particles, flash, shake and flung rubble */
  private static void breakWall(ServerLevel level, List<ServerPlayer> here,
                                   Vec3 hole, Vec3 into, Vec3 side) {
    HuntLinks.smash(level, HuntLinks.burstWallId());
    sound(level, hole, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.6f);
    sound(level, hole, LabSounds.CRUMBLE.get(), 3f, 0.8f);
    sound(level, hole, SoundEvents.ANVIL_LAND, 1.5f, 0.4f);
    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hole.x, hole.y + 2, hole.z,
        1, 0, 0, 0, 0);
    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
        hole.x, hole.y + 2, hole.z, 60, 2.0, 1.6, 2.0, 0.04);
    level.sendParticles(ParticleTypes.CLOUD, hole.x, hole.y + 1, hole.z,
        40, 2.5, 0.5, 2.5, 0.15);
    flash(here, 0xFFF4E0, 5);
    shake(here, 26, 1.3f);
    // rubble flung out of the hole, only from free spots
    for (int k = 0; k < 18; k++) {
      var from = hole.add(into.scale(1.2))
          .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
          .add(0, 0.5 + level.getRandom().nextDouble() * 4, 0);
      var bp = BlockPos.containing(from);
      if (!level.getBlockState(bp).isAir()) continue;
      var v = into.scale(0.5 + level.getRandom().nextDouble() * 0.6)
          .add(side.scale((level.getRandom().nextDouble() - 0.5) * 0.6))
          .add(0, 0.2 + level.getRandom().nextDouble() * 0.35, 0);
      fling(level, bp, rubble(level), v, 18 + level.getRandom().nextInt(16));
    }
  }

  /** Start the chase; the Beast begins hunting after the head start. */
  private static void startChase(ServerLevel level, List<ServerPlayer> here, int headStart) {
    go(Phase.CHASE);
    SHOWN.clear();
    // Covers a start without the burst, such as the vault stage, by spawning the beast at the wall
    // facing in.
    if (beast == null) spawnBeast(level, HuntLinks.burstWall(),
        KolkataTrip.yaw(HuntLinks.burstWall(), HuntLinks.burstWall().add(HuntLinks.burstInto())));
    HuntLinks.play(beast, BruteAction.ROAR, 1f);
    at = clock;
    // The beast is released on the tick clock equals chaseFrom; chase() compares for equality, so
    // this must be in the future.
    chaseFrom = clock + headStart;
    reachedDoor = false;
    breachAt = -1;
  }

  /** The chase tick: release the Beast, watch for the breach, show the vault count. */
  private static void chase(ServerLevel level, List<ServerPlayer> here) {
    // The beast is handed to HuntLinks with caught() as the callback for when it catches someone.
    if (clock == chaseFrom && beast != null) HuntLinks.chase(beast, BeastHunt::caught);
    trackRoute();
    if (breach(level, here)) return; // the Beast got through; the kill scene runs
    if (clock % 10 != 0) return; // poll every 10 ticks
    int inside = 0;
    for (ServerPlayer p : here) if (HuntLinks.inVault(p)) inside++;
    // The total is sent as 0 while nobody is inside; the 40-tick messages only go to players
    // already inside.
    hud(here, 4, inside, inside > 0 ? here.size() : 0); // the vault count
    if (inside > 0 && clock % 40 == 0)
      for (ServerPlayer p : here) if (HuntLinks.inVault(p))
        p.displayClientMessage(Component.translatable(
            "message.melmelix.kolkata.hunt."
                + (inside >= here.size() ? "vault_shut" : "vault_wait"),
            inside, here.size()).withStyle(ChatFormatting.GOLD), true);
  }

  /** Latch once the Beast has reached the vault door along the route. */
  private static void trackRoute() {
    if (reachedDoor || beast == null || beast.isRemoved()) return;
    // Plan x is world x less the facility origin; the door zone is within 4 of z 34.5 and between
    // two past the fifth chase point and 54.6.
    double px = beast.getX() - 6144.0;
    if (Math.abs(beast.getZ() - 34.5) < 4
        && px > HuntPlan.CHASE_PATH[4][0] + 2 && px <= 54.6)
      reachedDoor = true;
  }

  /** The Beast has reached the door and is past it. */
  static boolean through() {
    return reachedDoor && beast != null && !beast.isRemoved()
        && beast.getX() - 6144.0 > 54.6;
  }

  /** Once the Beast is through, it roars, then grabs the nearest player. */
  private static boolean breach(ServerLevel level, List<ServerPlayer> here) {
    // Losing the through state resets the timer, so a later breach roars again and waits its full
    // 30 ticks.
    if (!through()) { breachAt = -1; return false; }
    if (breachAt < 0) {
      breachAt = clock;
      sound(level, beastPos(), LabSounds.ROAR.get(), 2.6f, 0.85f);
      shake(here, 16, 0.9f);
    }
    // Waits 30 ticks after the roar, and while HuntLinks reports the beast already killing, before
    // choosing a victim.
    if (clock - breachAt < 30 || HuntLinks.killing(beast)) return false;
    // the nearest player who isn't spectating is the victim
    ServerPlayer victim = null;
    double best = Double.MAX_VALUE;
    for (ServerPlayer p : here) {
      double d = p.distanceToSqr(beast);
      if (!p.isSpectator() && d < best) { best = d; victim = p; }
    }
    if (victim == null) return false;
    breachAt = -1;
    go(Phase.CAUGHT);
    SHOWN.add(victim.getUUID());
    HuntLinks.cinematic(beast);
    // stand the Beast just short of the victim, facing them, and grab
    Vec3 to = victim.position();
    Vec3 from = beastPos();
    Vec3 dir = flat(to.subtract(from));
    // Stands 1.6 blocks short of the victim on the line from the beast, keeping the beast's own
    // height.
    Vec3 stand = to.subtract(dir.scale(1.6));
    HuntLinks.place(beast, new Vec3(stand.x, from.y, stand.z), KolkataTrip.yaw(stand, to));
    HuntLinks.play(beast, BruteAction.GRAB_KILL, 1.0f);
    HuntLinks.grab(beast, victim);
    killScene(here, victim);
    tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    return true;
  }

  /** The Beast caught a player: the kill scene for the chase, or for the victim alone while hiding or hunted. */
  static void caught(ServerPlayer victim) {
    // run in the victim's own room
    Room rv = roomFor(victim);
    // A callback for a player in another room reruns itself with that room loaded, since the
    // fields below belong to the current room.
    if (rv != null && rv != cur) { inRoom(rv, () -> caught(victim)); return; }
    ServerLevel level = lvl;
    if (level == null || victim == null || !KolkataTrip.member(victim)) return;
    var here = roomPresent();
    // In the chase everyone watches the kill and it restarts the run; in hiding or hunting only
    // the victim sees it and play goes on.
    if (phase == Phase.CHASE) {
      go(Phase.CAUGHT);
      SHOWN.add(victim.getUUID());
      killScene(here, victim);
      tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    } else if (phase == Phase.HUNT || phase == Phase.HIDE) {
      if (CAUGHT.containsKey(victim.getUUID())) return; // already caught
      CAUGHT.put(victim.getUUID(), clock);
      SHOWN.add(victim.getUUID());
      killScene(List.of(victim), victim); // only the victim sees it
      for (ServerPlayer p : here)
        if (p != victim) p.displayClientMessage(
            Component.translatable("message.melmelix.kolkata.hunt.caught_other",
                victim.getDisplayName()).withStyle(ChatFormatting.DARK_RED), true);
    }
  }

  // ---- the kill cam: keys follow the Beast, placed along its facing (f) and to its left (l).

  private static void killScene(List<ServerPlayer> who, ServerPlayer victim) {
    killScene(who, victim, false);
  }

  /**
   * Keys are offsets from the beast, built from its facing when the scene starts; the three legs
   * take 0, 28 and 37 ticks, 65 in all.
   */
  private static void killScene(List<ServerPlayer> who, ServerPlayer victim, boolean narrow) {
    if (beast == null) return;
    float yaw = beastYaw();
    var f = fwd(yaw);
    var l = left(yaw);
    // three keys in front of the Beast; narrow keeps them closer to its facing line
    var a = narrow ? f.scale(5.5).add(l.scale(1.4)).add(0, 1.3, 0)
                   : f.scale(5)  .add(l.scale(3.5)).add(0, 1.2, 0);
    var b = narrow ? f.scale(4.6).add(l.scale(-1.3)).add(0, 2.0, 0)
                   : f.scale(4)  .add(l.scale(-3)).add(0, 1.8, 0);
    var c = narrow ? f.scale(3.6).add(l.scale(-1.5)).add(0, 0.7, 0)
                   : f.scale(3)  .add(l.scale(-4.5)).add(0, 0.6, 0);
    follow(who, beast, new SceneCam.Key(a, 0, 0, 0),
        new SceneCam.Key(b, 0, 0, 28),
        new SceneCam.Key(c, 0, 0, catchLen() - 28));
    // killBeats reads these three fields to time sounds and choose who gets the shakes and the
    // victim's flash.
    killAt = clock;
    killVictim = victim.getUUID();
    // A new list each time, so an earlier room state saved with the old list keeps its own.
    killWho = new ArrayList<>();
    for (ServerPlayer p : who) killWho.add(p.getUUID());
  }

  /** The kill scene's sound, particle and screen cues at their beat ticks. */
  private static void killBeats(ServerLevel level, List<ServerPlayer> here) {
    // Runs only within catchLen ticks of the kill, with beats at 9, 27, 43 and 57; the shakes go
    // to the players who were shown the scene.
    int t = clock - killAt;
    if (t < 0 || t > catchLen() || beast == null) return;
    List<ServerPlayer> who = new ArrayList<>();
    ServerPlayer victim = null;
    for (ServerPlayer p : here) {
      if (killWho.contains(p.getUUID())) who.add(p);
      if (p.getUUID().equals(killVictim)) victim = p;
    }
    var b = beastPos();
    if (t == Math.round(9.0f)) {
      sound(level, b, SoundEvents.RAVAGER_ROAR, 2f, 0.6f);
      if (victim != null) ScreenFx.shake(victim, 10, 0.8f);
    }
    if (t == Math.round(27.0f)
        || t == Math.round(43.0f)) { // the slams
      // The slams land 1.8 blocks in front of the beast, where the grab holds the victim.
      var slam = b.add(fwd(beastYaw()).scale(1.8));
      sound(level, slam, SoundEvents.ANVIL_LAND, 2f, 0.35f);
      sound(level, slam, SoundEvents.IRON_GOLEM_DAMAGE, 2f, 0.5f);
      sound(level, slam, SoundEvents.PLAYER_HURT, 1.5f, 0.6f);
      level.sendParticles(ParticleTypes.CLOUD, slam.x, slam.y + 0.2, slam.z,
          16, 0.8, 0.10, 0.8, 0.08);
      level.levelEvent(2001, BlockPos.containing(slam).below(),
          Block.getId(Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
      shake(who, 12, 1.1f);
      if (victim != null) {
        ScreenFx.flash(victim, 0x8A0000, 8); // a dark red flash
        ScreenFx.shake(victim, 16, 2.0f);
      }
    }
    if (t == Math.round(57.0f))
      sound(level, b, SoundEvents.WARDEN_ROAR, 1.6f, 0.7f);
  }

  /** The kill during the chase; near its end, fade out and restart the burst. */
  private static void caughtInChase(ServerLevel level, List<ServerPlayer> here, int t) {
    killBeats(level, here);
    // At t = 53, twelve before the scene ends, the fade is scheduled; its callback heals, removes
    // the beast and restarts the burst.
    if (t == catchLen() - 12) {
      var group = new ArrayList<>(here);
      ServerLevel l = level;
      Fade.fade(group, 12, 30, 30, 0,
          () -> {
            // under the black: heal the players, remove the Beast and restart the burst
            List<ServerPlayer> now = KolkataTrip.present();
            for (ServerPlayer p : now) { p.setHealth(p.getMaxHealth()); p.removeAllEffects(); }
            SHOWN.clear();
            if (beast != null) { HuntLinks.release(beast); beast.discard(); beast = null; }
            startBurst(l, now, true);
            Fade.holdThrough(now, 30);
      });
      // Backdating at to a full catch makes t() jump past 53, so the fade is not scheduled twice
      // while the callback waits.
      go(Phase.CAUGHT);
      at = clock - catchLen();
    }
  }

	// ── fight the doors ──────────────────────────────────────────────

	/** Seals the vault during the chase, once every present member is inside it.
	 *
	 *  <p>Single-use: it reads the live phase, so a vault that is already sealed
	 *  only answers that it is jammed.  */
	public static void vaultControl(ServerPlayer p) {
		if (!KolkataTrip.member(p) || lvl == null) return;
		if (phase  != Phase.CHASE) {
			if (phase == Phase.VAULT
					|| ChapterProgress.has(p, 549755813888L)) {
				p.displayClientMessage(Component.translatable(
								"message.melmelix.kolkata.hunt.vault_jammed")
						.withStyle(ChatFormatting.GRAY), true);
			}
			return;  // already sealed, or not here yet
		}

		List<ServerPlayer> here = KolkataTrip.present();
		int inside = 0;
		for (ServerPlayer q : here) if (HuntLinks.inVault(q)) inside++;
		// Every present player must be in the vault; the door does not close for part of the
		// group.
		if (inside < here.size()) {
			// ALL of them: the door only comes down with everyone inside.
			p.displayClientMessage(Component.translatable(
									"message.melmelix.kolkata.hunt.vault_wait",
							inside, here.size())
					.withStyle(ChatFormatting.RED), true);
			return;
		}
		// Even with all inside, a beast already past the door makes the seal fail.
		if (through()) {
			p.displayClientMessage(Component.translatable(
							"message.melmelix.kolkata.hunt.vault_too_late")
					.withStyle(ChatFormatting.DARK_RED), true);
			return;
		}
		startVault(lvl, here);
	}

	/** The door comes down, the beast charges it, and the camera watches from
	 *  inside the vault.  */
	private static void startVault(ServerLevel level, List<ServerPlayer> here) {
		go(Phase.VAULT);
		showAll(here);
		// The swing length comes from the door itself; 40 ticks if it gives none.
		vaultSwing = HuntLinks.closeVault(level);
		if (vaultSwing <= 0) vaultSwing = VAULT_SWING;

		Vec3 door = HuntLinks.vaultDoor();
		Vec3 in   = HuntLinks.vaultCentre();
		Vec3 out  = flat(door.subtract(in));
		// The runway starts 14 blocks out from the door.
		if (beast == null) {
			spawnBeast(level, door.add(out.scale(14)), KolkataTrip.yaw(door.add(out.scale(14)), in));
		}
		if (beast != null) {
			HuntLinks.cinematic(beast);
			HuntLinks.play(beast, BruteAction.CHARGE, 1.0F);
			// Too far from the door: put it on the runway.
			if (beast.position().distanceTo(door) > 16) {
				Vec3 run = door.add(out.scale(14));
				HuntLinks.place(beast, run, KolkataTrip.yaw(run, in));
			}
		}
		// The door cam: inside the vault, up and to the side, looking at the door.
		Vec3 side = new Vec3(-out.z, 0, out.x);
		Vec3 from = in.subtract(out.scale(3)).add(side.scale(2)).add(0, 1.3, 0);
		Vec3 to   = in.subtract(out.scale(1.5)).add(side.scale(1.2)).add(0, 1.5, 0);
		shot(here,
				key(from, door.add(0, 2, 0), 0),
				key(to,   door.add(0, 2.2, 0), vaultSwing + 18),
				key(to.add(0, -0.2, 0), door.add(0, 2, 0), 62));

		sound(level, door, SoundEvents.IRON_DOOR_CLOSE, 2.0F, 0.5F);
		sound(level, door, SoundEvents.PISTON_EXTEND,   2.0F, 0.4F);
		tell(here, "vault_closing", ChatFormatting.GOLD);
		hud(here, 0, 0, 0);
	}

	/** The beast is eased onto the door and slams into it once; the door holds,
	 *  the beast leaves, and the intro follows 80 ticks after the impact.  */
	private static void vault(ServerLevel level, List<ServerPlayer> here, int t) {
		Vec3 door = HuntLinks.vaultDoor();
		Vec3 in   = HuntLinks.vaultCentre();
		Vec3 out  = flat(door.subtract(in));
		// The impact tick equals the door's swing, so the hit lands as the door finishes closing.
		int impact = vaultSwing;

		// Driven towards the door and eased to a stop in front of it.
		if (beast != null && t < impact) {
			Vec3 face = door.add(out.scale(2.4));  // just out in front of the door
			Vec3 b = beastPos();
			// Ticks left until the slam starts, two before impact; each tick closes 1/left of the
			// gap, so with impact 40 it moves 1/38 at t = 0 and covers the rest at t = 37.
			double left = Math.max(1, impact - Math.round(1.6F) - t);
			Vec3 step = face.subtract(b).scale(Math.min(1.0, 1D / left));
			HuntLinks.place(beast, new Vec3(b.x + step.x, face.y, b.z + step.z),
					KolkataTrip.yaw(b, in));
			// The slam starts just ahead of the impact.
			if (t == Math.max(0, impact - Math.round(1.6F))) HuntLinks.play(beast, BruteAction.DOOR_SLAM, 1.0F);
			if (t % 7 == 0) {
				sound(level, b, SoundEvents.IRON_GOLEM_STEP, 2.5F, 0.4F);
				// The step shake grows with time, from 0.25 at t = 0 toward 0.65 just before
				// impact.
				shake(here, 8, 0.25F + 0.40F * t / impact);
			}
		}

		// The one hit — with its dent, falling blocks, smoke and the tremor.
		if (t == impact) {
			HuntLinks.dentVault(level);
			sound(level, door, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
			sound(level, door, SoundEvents.ANVIL_LAND, 3.0F, 0.3F);
			sound(level, door, SoundEvents.ANVIL_LAND, 3.0F, 0.4F);
			flash(here, 0xFFFFFF, 4);
			shake(here, 40, 1.6F);
			Vec3 dust = door.subtract(out.scale(1.0));
			level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, dust.x, dust.y + 2.5, dust.z, 40, 2.0, 2.0, 2.0, 0.03);
			level.sendParticles(ParticleTypes.ASH, dust.x, dust.y + 5, dust.z, 120, 4.0, 0.5, 4.0, 0.02);
			// Gravel falling from the vault's ceiling.
			for (int k = 0; k < 6; k++) {
				// Gravel drops from five blocks above the vault centre, only into air, up to six
				// pieces.
				BlockPos bp = BlockPos.containing(
						in.add((level.getRandom().nextDouble() - 0.5) * 6, 5, (level.getRandom().nextDouble() - 0.5) * 6));
				if (level.getBlockState(bp).isAir()) {
					fling(level, bp, Blocks.GRAVEL.defaultBlockState(),
							new Vec3(0, -0.1, 0), 20);
				}
			}
		}
		// A second, lighter settle after the impact.
		if (t == impact + 26) {
			sound(level, door, SoundEvents.ANVIL_LAND, 2.5F, 0.35F);
			shake(here, 14, 0.7F);
		}

		// Then it gives up: a growl, and the beast is released and removed.
		if (t == impact + 50) {
			sound(level, door, KolkataRegistry.GROWL.get(), 2.0F, 0.7F);
			if (beast != null) {
				HuntLinks.release(beast);
				beast.discard();
				beast = null;
			}
		}

		// Marks the flag resumeAt and resumed use to route a resumed group to the hunt, then
		// starts the intro.
		if (t >= impact + 80) {
			KolkataTrip.markAll(549755813888L);
			tell(here, "vault_held", ChatFormatting.DARK_AQUA);
			startIntro(level, here, false);
		}
	}

	private static void startIntro(ServerLevel level, List<ServerPlayer> here, boolean fought) {
		// More players than a room holds: split them into rooms first.
		if (!split && here.size() > roomSize && splitRooms(level, here, fought)) return;
		go(Phase.INTRO);
		SHOWN.clear();
		// A fought run starts with its four hits already counted.
		HuntLinks.resetHunt(level);
		// A fought run starts at four hits, so no hazard hits count and the gauntlets can be used
		// at once.
		hits = fought ? 4 : 0;
		USED_ZONES.clear();
		glovesOpen = false;
		// A fought run opens the gloves room 40 ticks into the hunt.
		glovesAt = fought ? clock + 110 + 400 + 40 : -1;
		hiddenMarked = false;
		CAUGHT.clear();
		for (ServerPlayer p : here) {
			TitleCard.show(p, Component.translatable("title.melmelix.kolkata.guerilla"),
					Component.translatable("title.melmelix.kolkata.guerilla.sub"), 110);
		}
	}

	private static void intro(ServerLevel level, List<ServerPlayer> here, int t) {
		// A roar from the direction of the beast's door.
		if (t == 40) {
			Vec3 d = HuntLinks.beastDoor();
			for (ServerPlayer p : here) {
				// Played 18 blocks off towards the door, per player.
				Vec3 dir = d.subtract(p.position()).normalize().scale(18);
				p.connection.send(new ClientboundSoundPacket(LabSounds.ROAR, SoundSource.HOSTILE,
						p.getX() + dir.x, p.getY() + 2, p.getZ() + dir.z, 1.2F, 0.8F, p.getRandom().nextLong()));
			}
			shake(here, 30, 0.35F);
			tell(here, "around", ChatFormatting.RED);
		}
		if (t >= 110) {
			go(Phase.HIDE);
			// Stage one: the countdown to the break-in.
			hud(here, 1, 400, 400);
			tell(here, "hide", ChatFormatting.RED);
		}
	}

	private static void hide(ServerLevel level, List<ServerPlayer> here, int t) {
		// The door is pounded through the last 100 ticks, harder as the timer runs out.
		Vec3 d = HuntLinks.beastDoor();
		// Blows land at t = 325, 350 and 375; the shake grows by 0.3 over the last 100 ticks,
		// 0.275 at 325 and 0.425 at 375.
		if (t > 300 && t % 25 == 0) {
			sound(level, d, SoundEvents.ANVIL_LAND, 2.5F, 0.4F);
			level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, d.x, d.y + 2.5, d.z, 6, 1, 1, 1, 0.01);
			shake(here, 8, 0.2F + 0.30F * (t - 300) / 100.0F);
		}
		if (t >= 400) startHunt(level, here);
	}

	private static void startHunt(ServerLevel level, List<ServerPlayer> here) {
		go(Phase.HUNT);
		huntAt = clock;
		Vec3 d = HuntLinks.beastDoor();
		// Blow the side door out first, then the beast comes through it.
		HuntLinks.burstSideDoor(level);
		spawnBeast(level, d, HuntLinks.beastDoorYaw());
		// hazardReported is passed so hits on the beast report back into this state.
		HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
		sound(level, d, SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.6F);
		sound(level, d, LabSounds.CRUMBLE.get(), 2.5F, 0.8F);
		sound(level, d, SoundEvents.WARDEN_ROAR, 3.0F, 0.6F);
		level.sendParticles(ParticleTypes.EXPLOSION, d.x, d.y + 2, d.z, 4, 1, 1, 1, 0);
		level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, d.x, d.y + 2, d.z, 40, 1.6, 1.6, 1.6, 0.03);
		shake(here, 30, 0.8F);
		tell(here, "here", ChatFormatting.DARK_RED);
		// All four hits already in: the gloves room opens shortly.
		if (hits >= 4 && glovesAt < 0) glovesAt = clock + 60;
		sendTracker(here);

		// An odd hit count means the next hit is a C4 one.
		if (hits % 2 == 1) HuntLinks.spawnC4(level);
	}

	private static void sendTracker(List<ServerPlayer> here) {
		// bit 0: gloves room open, bit 1: someone carries gauntlets.
		int flags = (glovesOpen ? 1 : 0) | (glovesCarried(here) ? 2 : 0);
		hud(here, 2, hits, flags);
	}

	/** Whether any member is carrying gauntlets. */
	private static boolean glovesCarried(List<ServerPlayer> here) {
		for (ServerPlayer p : here) if (HuntLinks.hasGauntlets(p)) return true;
		return false;
	}

	/** The hunt beast's ears: players sprinting within 26 blocks are heard,
	 *  each at most once a second. */
	private static void sprintHeard(List<ServerPlayer> here) {
		if (beast == null || clock % 5 != 0) return;  // check every fifth tick
		for (ServerPlayer p : here) {
			Vec3 v = p.getDeltaMovement();
			// Horizontal speed squared below 0.01 means under 0.1 blocks a tick, not enough to be
			// heard.
			if (!p.isSprinting() || v.x * v.x + v.z * v.z < 0.01 || p.isSpectator()) continue;
			if (CAUGHT.containsKey(p.getUUID())) continue;
			// Heard out to 26 blocks.
			if (p.distanceToSqr(beast) > 26 * 26) continue;
			Integer last = SPRINT_HEARD_AT.get(p.getUUID());
			// A player already heard in the last 20 ticks is skipped, so each is reported at most
			// once a second.
			if (last != null && clock - last < 20) continue;  // 1 Hz per player
			SPRINT_HEARD_AT.put(p.getUUID(), clock);
			HuntLinks.hear(beast, p.position(), 2.1666667F);
		}
	}

	private static void hunt(ServerLevel level, List<ServerPlayer> here) {
		// Respawn the beast if it has gone.
		if (beast == null) {
			spawnBeast(level, HuntLinks.beastDoor(), HuntLinks.beastDoorYaw());
			HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
		}
		sprintHeard(here);

		// Marked once the hunt has run for 600 ticks.
		if (!hiddenMarked && clock - huntAt >= 600) {
			hiddenMarked = true;
			// markRoom sets the flag only for this room's players when split.
			markRoom(70368744177664L);
			tell(here, "hidden", ChatFormatting.DARK_AQUA);
		}

		// The gloves room opens on its set tick.
		if (glovesAt >= 0 && clock >= glovesAt && !glovesOpen) {
			glovesOpen = true;
			HuntLinks.openGlovesRoom(level);
			Vec3 g = HuntLinks.glovesDoor();
			sound(level, g, SoundEvents.IRON_DOOR_OPEN, 1.6F, 0.5F);
			sound(level, g, SoundEvents.CHAIN_PLACE, 1.2F, 0.5F);
			tell(here, "gloves_open", ChatFormatting.AQUA);
			sendTracker(here);
		}

		// While a C4 hit is due, make sure there is a C4 about.
		if (hits < 4 && hits % 2 == 1 && clock % 40 == 0 && !HuntLinks.c4About(level)) {
			HuntLinks.spawnC4(level);
			tell(here, "c4_spawned", ChatFormatting.GOLD);
		}

		if (clock % 20 == 0) sendTracker(here);
	}

	// ── the catch ────────────────────────────────────────────────────

	/** Returns caught players to the hunt's respawn point behind a fade, and
	 *  drops catches that are long over.  */
	private static void tendCatches(ServerLevel level, List<ServerPlayer> here) {
		if (CAUGHT.isEmpty()) return;
		killBeats(level, here);
		for (ServerPlayer p : here) {
			Integer when = CAUGHT.get(p.getUUID());
			// Fires only on the one tick, 53 after the catch, when the fade starts; the clock
			// cannot skip it because tick() adds one each call.
			if (when == null || clock - when != catchLen() - 12) continue;
			UUID id = p.getUUID();
			// The return runs in the room that caught them, once the fade is dark.
			Room rm = cur;
			Fade.fade(List.of(p), 12, 20, 25, 0, () -> inRoom(rm, () -> {
				ServerPlayer q = level.getServer().getPlayerList().getPlayer(id);
				SHOWN.remove(id);
				CAUGHT.remove(id);
				if (q == null || !Kolkata.isLevel(q.level())) return;
				// Free the beast first and keep it off them for a while.
				if (beast != null) {
					HuntLinks.release(beast);
					// Freed first, then kept off the returned player for 200 ticks.
					HuntLinks.grace(beast, q, 200);
				}
				q.setHealth(q.getMaxHealth());
				KolkataTrip.put(q, level, HuntLinks.huntRespawn(), HuntLinks.huntRespawnYaw());
				q.displayClientMessage(Component.translatable(
					"message.melmelix.kolkata.hunt.grace").withStyle(ChatFormatting.GRAY), true);
			}));
		}
		// Drop catches that are well past their end.
		CAUGHT.entrySet().removeIf(e -> clock - e.getValue() > catchLen() + 120);
	}

	/** A hazard hit reported during the hunt.  {@code kind} is 0 for water and 1
	 *  for C4, and {@code zone} is the water zone used.
	 *
	 *  <p>Hits alternate, starting with water, and each water zone counts once.
	 *  Returns whether the hit counted.  */
	static boolean hazardReported(int kind, int zone) {
		ServerLevel level = lvl;
		// Only one beast and one hunt phase count, and nothing counts after the fourth hit.
		if (level == null || beast == null || phase != Phase.HUNT || hits >= 4) return false;
		List<ServerPlayer> here = roomPresent();

		// With hits at 0 or 2 only water counts, at 1 or 3 only C4.
		if (kind != hits % 2) {
			tell(here, kind == 0 ? "water_not_now" : "c4_not_now", ChatFormatting.GRAY);
			return false;
		}
		// Each water zone counts once.
		if (kind == 0 && USED_ZONES.contains(zone)) {
			tell(here, "water_burnt", ChatFormatting.GRAY);
			return false;
		}
		// HuntLinks decides whether the hit reached the beast; the zone is burnt only after that
		// succeeds.
		if (!HuntLinks.hazardHit(beast, kind)) {
			tell(here, "no_count", ChatFormatting.GRAY);
			return false;
		}
		if (kind == 0) USED_ZONES.add(zone);
		hits++;
		shake(here, 24, kind == 1 ? 1.0F : 0.6F);
		tell(here, "hit_" + hits, ChatFormatting.GOLD);
		sendTracker(here);
		// The fourth hit opens the way to the gloves.
		if (hits >= 4) {
			markRoom(140737488355328L);
			// The gloves room opens 280 ticks after the fourth hit, through hunt().
			glovesAt = clock + 280;
		}
		return true;
	}

	/** Gate for the map's breakers: they only work during the hunt, only while a
	 *  water hit is due, and once per water zone.  After the fourth hit they are
	 *  open for the rest of the hunt.
	 *
	 *  <p>The check runs in the player's own room, since each room burns its own
	 *  zones.  */
	static boolean breakerGate(ServerPlayer p, Integer zone) {
		Room rp = roomFor(p);
		if (rp != null && rp != cur) return inRoomGet(rp, () -> breakerGate(p, zone));
		// Outside the hunt this returns false; once four hits are in it returns true for any zone.
		if (phase != Phase.HUNT || hits >= 4) return phase == Phase.HUNT;
		// An odd count means C4 is due, so water is refused with the same message as
		// hazardReported.
		if (hits % 2 != 0) {
			p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.water_not_now").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		if (zone != null && USED_ZONES.contains(zone)) {
			p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.water_burnt").withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		return true;
	}

	// ── the close quarters ───────────────────────────────────────────

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		// The event is cancelled only when tryEngage takes the use, so other gauntlet uses pass
		// through.
		if (event.getEntity() instanceof ServerPlayer p
			&& HuntLinks.isGauntlets(event.getItemStack()) && tryEngage(p)) event.setCanceled(true);
	}

	/**
	 * Same test when the gauntlets are used on an entity, limited to a beast the hunt owns.
	 */
	@SubscribeEvent
	public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer p
			&& isHuntBeast(event.getTarget())
			&& HuntLinks.isGauntlets(event.getItemStack()) && tryEngage(p)) event.setCanceled(true);
	}

	/** Gauntlets used during the hunt, after the fourth hit, start the duel with
	 *  the beast when it can be engaged.  Returns whether the use was taken. */
	static boolean tryEngage(ServerPlayer p) {
		// Run in the room the player belongs to.
		Room rp = roomFor(p);
		if (rp != null && rp != cur) return inRoomGet(rp, () -> tryEngage(p));
		if (phase != Phase.HUNT || beast == null || !KolkataTrip.member(p)) return false;
		// Gauntlets only work after four hits, and a player who is being returned after a catch
		// cannot engage.
		if (hits < 4 || CAUGHT.containsKey(p.getUUID())) return false;
		if (!HuntLinks.canEngage(beast, p)) {
			if (p.distanceTo(beast) < 10) p.displayClientMessage(Component.translatable(
				"message.melmelix.kolkata.hunt.engage_how").withStyle(ChatFormatting.GRAY), true);
			// Returned as taken even when not in reach, so the item's own use does not run in the
			// hunt.
			return true;  // consumed as our action either way
		}
		startQte(lvl, roomPresent(), p);
		return true;
	}

	// ── the duel ─────────────────────────────────────────────────────

	private static void startQte(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
		go(Phase.QTE);
		engager = e.getUUID();
		// The bar starts at 0.3, the same value that qte() drains from once the live window opens.
		bar = 0.3F;
		qteFull = false;
		PRESSES.clear();

		HuntLinks.cinematic(beast);
		spinFrom = beastYaw();
		// It turns to face the engager.
		spinTo = KolkataTrip.yaw(beastPos(), e.position());
		HuntLinks.play(beast, BruteAction.CRUSH_GRAB, 0.0F);
		HuntLinks.grab(beast, e);
		SHOWN.add(e.getUUID());

		sound(level, beastPos(), SoundEvents.WARDEN_ROAR, 2.5F, 0.7F);
		sound(level, beastPos(), SoundEvents.RAVAGER_ROAR, 2.0F, 0.55F);
		shake(here, 16, 0.8F);

		// The frame: beyond the engager, off to the side, looking up at the beast.
		Vec3 b = beastPos();
		Vec3 toE = flat(e.position().subtract(b));
		Vec3 side = new Vec3(-toE.z, 0, toE.x);
		Vec3 from = e.position().add(toE.scale(2.8)).add(side.scale(1.4)).add(0, 0.8, 0);
		// The camera stands 2.2 to 2.8 blocks past the engager on the line from the beast and to
		// one side, looking up at its head.
		Vec3 to   = e.position().add(toE.scale(2.2)).add(side.scale(1.8)).add(0, 1.4, 0);
		shot(here,
				key(from, b.add(0, 3.2, 0), 0),
				key(to,   b.add(0, 3.4, 0), 22));

		tell(here, "engaged", ChatFormatting.RED, e.getDisplayName());
	}

	private static ServerPlayer engagerIn(List<ServerPlayer> here) {
		for (ServerPlayer p : here) if (p.getUUID().equals(engager)) return p;
		return null;
	}

    // Each press fills the bar; at most 12 presses count within any 20-tick window.
    static void qtePress(ServerPlayer p) {
        Room rp = roomFor(p);
        if (rp != null && rp != cur) { inRoom(rp, () -> qtePress(p)); return; }
        if (phase != Phase.QTE || engager == null || !engager.equals(p.getUUID())) return;
        // Presses before t = 32, during the grab and shock, are ignored; from there up to 12 per
        // 20 ticks count, adding 0.408 a second at most.
        if (t() < 32) return;
        while (!PRESSES.isEmpty() && clock - PRESSES.peekFirst() >= 20) PRESSES.pollFirst();
        if (PRESSES.size() >= 12) return;
        PRESSES.addLast(clock);
        bar = Math.min(1f, bar + 0.034f);
        if (bar >= QTE_FULL) qteFull = true;
        // Every third counted press flashes the engager's screen as feedback.
        if (PRESSES.size() % 3 == 0) ScreenFx.flash(p, 0x9FD8FF, 3);
    }

    private static void qte(ServerLevel level, List<ServerPlayer> here, int t) {
        ServerPlayer e = engagerIn(here);
        // An engager who left or a beast that is gone ends the duel as lost; qteLost handles a
        // null engager.
        if (e == null || beast == null) { qteLost(level, here, e); return; }

        if (t <= 6) {
            // Eased over six ticks, the beast turns the short way from spinFrom to spinTo, through
            // wrapDegrees.
            float k = smooth(t / 6f);
            HuntLinks.place(beast, beastPos(), spinFrom + Mth.wrapDegrees(spinTo - spinFrom) * k);
        }
        Vec3 h = head();
        float yaw = beastYaw();
        Vec3 l = left(yaw);
        Vec3 f = fwd(yaw);
        if (t == 26) {
            HuntLinks.play(beast, BruteAction.CRUSH_SHOCKED, bar);
            flash(here, 0xCFEAFF, 8);
            shake(here, 20, 1.2f);
            sound(level, h, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 1.2f);
            sound(level, h, SoundEvents.WARDEN_ROAR, 2.5f, 0.9f);
            level.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 60, 0.6, 0.4, 0.6, 0.6);
            Vec3 c0 = h.add(l.scale(4.2)).add(f.scale(1.5)).add(0, -0.4, 0);
            Vec3 c1 = h.add(l.scale(3.2)).add(f.scale(3.2)).add(0, -0.7, 0);
            Vec3 c2 = h.add(l.scale(-1.0)).add(f.scale(3.6)).add(0, -1.0, 0);
            Vec3 c3 = h.add(l.scale(-2.8)).add(f.scale(2.2)).add(0, -0.6, 0);
            Vec3 look = h.add(f.scale(0.8)).add(0, -0.5, 0);
            // 286 ticks split into 95, 95 and 96 so the three legs sum to the full orbit.
            int len = 286,
                    a = len / 3, b = len / 3, c = len - a - b;
            List<ServerPlayer> watchers = new ArrayList<>(here);
            watchers.remove(e);
            shot(watchers, key(c0, look, 0), key(c1, look, a), key(c2, look, b), key(c3, look, c));
            SceneCam.stop(e);
            Vec3 eye = e.getEyePosition();
            Vec3 toHead = h.subtract(eye);
            // Converts the direction to the head into yaw and pitch; the pitch is held within 30
            // degrees, and the teleport turns the engager's own view.
            float lookYaw = (float) (Mth.atan2(toHead.z, toHead.x) * Mth.RAD_TO_DEG) - 90f;
            float lookPitch = Mth.clamp((float) -(Mth.atan2(toHead.y, toHead.horizontalDistance()) * Mth.RAD_TO_DEG), -30f, 30f);
            e.connection.teleport(e.getX(), e.getY(), e.getZ(), lookYaw, lookPitch);
        }
        if (t < 32) {
            if (t > 6 && t < 26 && t % 6 == 0) {
                sound(level, h, SoundEvents.IRON_GOLEM_DAMAGE, 1.2f, 0.6f);
                ScreenFx.shake(e, 8, 0.6f);
            }
            // Before the live window the countdown shows the wait plus the 280 live ticks.
            sendQte(here, e, (32 - t) + 280);
            return;
        }

        int live = t - 32;
        // Checked before draining, so a press that fills the bar wins on the next tick.
        if (qteFull || bar >= QTE_FULL) {
            bar = 1f;
            qteWon(level, here, e);
            return;
        } else {
            float k = live / 280f;
            // Drain per tick runs from 0.0075 at the start to 0.011 at the end; with no presses a
            // bar at 0.3 empties in about 40 ticks.
            float drain = 0.15f + 0.07f * k;
            bar -= drain / 20f;
            HuntLinks.play(beast, BruteAction.CRUSH_SHOCKED, bar);
            arcs(level, here, e, bar, live);
            // Lost either when the bar empties or when 280 live ticks pass without filling it.
            if (bar <= 0f || live >= 280) { qteLost(level, here, e); return; }
        }

        // The duel panel refreshes every other tick.
        if (t % 2 == 0) sendQte(here, e, 280 - live);
    }

    private static void sendQte(List<ServerPlayer> here, ServerPlayer e, int left) {
        String name = e == null ? "" : e.getName().getString();
        for (ServerPlayer p : here) {
            // The bar is sent twice, clamped to 0 to 1; the third argument tells each client
            // whether it is the engager.
            HuntNetwork.qte(p, true, p == e, Mth.clamp(bar, 0f, 1f), Mth.clamp(bar, 0f, 1f), left, name);
        }
    }

    private static void arcs(ServerLevel level, List<ServerPlayer> here, ServerPlayer e, float k, int live) {
        Vec3 h = head();
        float yaw = beastYaw();
        Vec3 l = left(yaw);
        Vec3 gl = h.add(l.scale(0.75));
        Vec3 gr = h.add(l.scale(-0.75));

        // k is the bar, so effects grow with it: 2 sparks at an empty bar, 12 at a full one.
        int n = 2 + Math.round(10 * k);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gl.x, gl.y, gl.z, n, 0.15, 0.2, 0.15, 0.4 + k);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gr.x, gr.y, gr.z, n, 0.15, 0.2, 0.15, 0.4 + k);
        for (int i = 0; i <= 6; i++) {
            Vec3 a = gl.lerp(gr, i / 6.0)
                    .add((level.getRandom().nextDouble() - 0.5) * 0.3,
                            (level.getRandom().nextDouble() - 0.5) * 0.3,
                            (level.getRandom().nextDouble() - 0.5) * 0.3);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.85f, 1.0f), 0.9f),
                    a.x, a.y, a.z, 1, 0, 0, 0, 0);
        }
        // Effects step up past a third and two thirds of the bar, and the other players flash past
        // three quarters.
        if (k > 0.33f) {
            Vec3 sh = inFrame(0, 3.1f, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, sh.x, sh.y, sh.z, Math.round(14 * k), 1.0, 0.4, 0.6, 0.7);
        }
        if (k > 0.66f) {
            Vec3 mid = inFrame(0, 1.9f, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, Math.round(22 * k), 0.9, 1.4, 0.8, 0.9);
            if (live % 4 == 0) level.sendParticles(ParticleTypes.GLOW, mid.x, mid.y, mid.z, 6, 1.0, 1.5, 1.0, 0.2);
        }
        if (live % 5 == 0) shake(here, 8, 0.2f + 0.9f * k);
        if (live % 6 == 0) sound(level, h, SoundEvents.BEACON_AMBIENT, 1.5f, 1.4f + k);
        if (live % 9 == 0) sound(level, h, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f + 1.2f * k, 1.6f - 0.5f * k);
        if (live % 24 == 0) sound(level, h, SoundEvents.WARDEN_ROAR, 1.5f + k, 0.8f + 0.4f * k);

        if (k > 0.75f && live % 10 == 0)
            for (ServerPlayer p : here) if (p != e) ScreenFx.flash(p, 0xBFE6FF, 3);
        // Below a fifth of the bar the engager gets a dark red flash and a hurt sound every 8
        // ticks.
        if (k < 0.2f && live % 8 == 0) {
            sound(level, h, SoundEvents.IRON_GOLEM_DAMAGE, 1.4f, 0.5f);
            ScreenFx.flash(e, 0x700000, 4);
        }
    }

    private static void qteOff(List<ServerPlayer> here) {
        for (ServerPlayer p : here) HuntNetwork.qte(p, false, false, 0, 0, 0, "");
    }

    private static void qteLost(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
        qteOff(here);
        stopCams(here);
        // Gauntlets go from everyone present and the gloves room is reset, so another try needs a
        // fresh pair.
        HuntLinks.takeGauntlets(here);
        HuntLinks.resetGloves(level);
        go(Phase.HUNT);
        if (beast != null) HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1f);
        // With no engager there is no one to return, so the beast just goes back to hunting.
        if (e == null) {
            if (beast != null) { HuntLinks.release(beast); HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported); }
            return;
        }

        sound(level, head(), SoundEvents.IRON_GOLEM_DAMAGE, 2f, 0.4f);
        sound(level, head(), SoundEvents.ANVIL_LAND, 1.4f, 0.4f);
        ScreenFx.flash(e, 0x8A0000, 12);
        ScreenFx.shake(e, 20, 2.0f);
        tell(here, "crushed", ChatFormatting.DARK_RED, e.getDisplayName());

        UUID id = e.getUUID();
        // The fade callback runs later, so the current room is captured and the engager is found
        // again by id.
        Room rm = cur;
        Fade.fade(List.of(e), 8, 25, 25,
                0, () -> inRoom(rm, () -> {
                    ServerPlayer q = level.getServer().getPlayerList().getPlayer(id);
                    SHOWN.remove(id);
                    if (beast != null) {
                        HuntLinks.release(beast);
                        HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
                        if (q != null) HuntLinks.grace(beast, q, 200);
                    }
                    if (q != null && Kolkata.isLevel(q.level())) {
                        q.setHealth(q.getMaxHealth());
                        KolkataTrip.put(q, level, HuntLinks.huntRespawn(), HuntLinks.huntRespawnYaw());
                        q.displayClientMessage(Component.translatable("message.melmelix.kolkata.hunt.gloves_back")
                                .withStyle(ChatFormatting.GRAY), true);
                    }
                }));
        engager = null;
    }

    private static void qteWon(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
        go(Phase.WIN);
        qteOff(here);
        Vec3 h = head();
        Vec3 b = beastPos();
        flash(here, 0xF0FAFF, 18);
        shake(here, 40, 2.2f);
        sound(level, h, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0f, 0.9f);
        sound(level, h, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 1.1f);
        sound(level, h, SoundEvents.WARDEN_DEATH, 2.0f, 0.6f);
        level.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 3, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 2, b.z, 300, 1.4, 2.0, 1.4, 1.6);
        level.sendParticles(ParticleTypes.EXPLOSION, h.x, h.y, h.z, 3, 0.4, 0.4, 0.4, 0);

        // The player is set down 3.6 blocks in front of the beast, turned to face it and looking
        // slightly up, then slowed for three seconds.
        HuntLinks.release(beast);
        SHOWN.remove(e.getUUID());
        Vec3 f = fwd(beastYaw());
        KolkataTrip.put(e, level,
                HuntLinks.floor(level, b.add(f.scale(3.6))),
                beastYaw() + 180f, -10f);
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, false));
        HuntLinks.takeGauntlets(here);
        HuntLinks.play(beast, BruteAction.COLLAPSE, 1f);

        Vec3 l = left(beastYaw());
        Vec3 from = b.add(l.scale(7.0)).add(f.scale(4.0)).add(0, 0.7, 0);
        Vec3 to = b.add(l.scale(6.0)).add(f.scale(5.0)).add(0, 1.1, 0);
        shot(here,
                key(from, b.add(0, 2.4, 0), 0),
                key(to, b.add(f.scale(2.0)).add(0, 0.6, 0), 67));
        // The 67-tick shot ends as win() starts a 25-tick return to the eyes, which finishes at t
        // = 92, when win() moves on.
        toEyesLater = clock + 92 - 25;
    }

    private static void win(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        // The heavy fall lands four ticks before the collapse clip ends; without a clip length the
        // 34-tick fallback puts it at t = 30.
        if (t == ticksOf(BruteAction.COLLAPSE, 34) - 4) {
            sound(level, b, SoundEvents.ANVIL_LAND, 3.0f, 0.3f);
            sound(level, b, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.5f);
            level.sendParticles(ParticleTypes.CLOUD, b.x, b.y + 0.3, b.z, 50, 2.5, 0.2, 2.5, 0.1);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.6, b.z, 60, 2.0, 0.4, 2.0, 0.5);
            shake(here, 26, 1.4f);
        }
        if (t > 20 && t % 9 == 0 && t < 92)
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.8, b.z, 8, 1.2, 0.4, 1.2, 0.3);
        if (clock == toEyesLater) {
            Vec3 l = left(beastYaw());
            toEyes(here, b.add(l.scale(6.0)).add(fwd(beastYaw()).scale(5.0)).add(0, 1.1, 0), b.add(0, 0.6, 0), 25);
        }

        if (t >= 92) {
            // A split room ends on its own through roomWon; otherwise the won flag is marked for
            // everyone and the downed beat starts.
            if (split) { roomWon(level, here); return; }
            KolkataTrip.markAll(281474976710656L);
            startDown(level, here, false);
        }
    }

    private static void startDown(ServerLevel level, List<ServerPlayer> here, boolean resumed) {
        go(Phase.DOWN);
        // A resumed run, or one that lost its beast, clears the hunt area and spawns a new beast
        // at the down spot.
        if (resumed || beast == null) {
            HuntLinks.resetHunt(level);
            if (beast != null) beast.discard();
            Vec3 spot = HuntLinks.downSpot();
            spawnBeast(level, spot, 0f);
        }
        HuntLinks.down(beast);
        HuntLinks.hidingOff(level);
        HuntLinks.play(beast, BruteAction.DOWN, 0f);
        hud(here, 0, 0, 0);
        tell(here, "down", ChatFormatting.DARK_AQUA);
    }

    private static void down(ServerLevel level, List<ServerPlayer> here) {
        if (beast == null) { startDown(level, here, true); return; }
        if (clock % 30 == 0) {
            Vec3 b = beastPos();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.6, b.z, 3, 1.0, 0.3, 1.0, 0.2);
            if (level.getRandom().nextInt(3) == 0)
                sound(level, b, KolkataRegistry.GROWL.get(), 0.6f, 0.6f);
        }
        if (clock % 10 != 0) return;
        int near = 0;
        for (ServerPlayer p : here)
            if (p.position().distanceToSqr(beastPos()) < 20.25) near++;
        // The jolt starts only when every present player is near; with some near, progress is
        // reported every 40 ticks.
        if (near >= here.size()) startJolt(level, here);
        else if (near > 0 && clock % 40 == 0) tell(here, "approach", ChatFormatting.GRAY, near, here.size());
    }

    private static void startJolt(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.JOLT);
        showAll(here);
        CARRIED.clear();
        // Every present player is taken into the grip, which carry() uses until fling() releases
        // them.
        for (ServerPlayer p : here) CARRIED.add(p.getUUID());
        joltFrom = beastPos();
        Vec3 wall = HuntLinks.labWall();
        joltTo = wall;
        HuntLinks.cinematic(beast);
        HuntLinks.resetCorridor(level);
        Vec3 g = centre(here);
        Vec3 b = beastPos();
        Vec3 toG = flat(g.subtract(b));
        Vec3 side = new Vec3(-toG.z, 0, toG.x);
        Vec3 from = g.add(toG.scale(2.5)).add(side.scale(1.5)).add(0, 1.8, 0);
        Vec3 to = g.add(toG.scale(1.2)).add(side.scale(1.0)).add(0, 1.4, 0);
        shot(here,
                key(from, b.add(0, 0.6, 0), 0),
                key(to, b.add(0, 0.8, 0), 26));
        hud(here, 0, 0, 0);
    }

    /** The grab and the charge: the beast seizes the players, carries them across the lab
     * and breaks through the wall, then hands over to the hurl. */
    private static void jolt(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        // -- the wind-up: a growl and a close shot on the head --------------------------
        if (t == 26) {
            sound(level, b, KolkataRegistry.GROWL.get(), 2.5F, 0.6F);
            // a near, low shot drifting around the head
            Vec3 hd = b.add(fwd(beastYaw()).scale(2.2)).add(0, 0.6, 0);
            Vec3 from = hd.add(left(beastYaw()).scale(2.2)).add(0, 0.5, 0);
            shot(here, key(from, hd, 0),
                key(hd.add(left(beastYaw()).scale(1.2)).add(0, 0.3, 0), hd, 14));
        }
        if (t == 40) {
            float yaw = KolkataTrip.yaw(b, centre(here));
            HuntLinks.place(beast, b, yaw);
            HuntLinks.play(beast, BruteAction.JOLT_GRAB, 1f);
            flash(here, 0xFFFFFF, 4);
            shake(here, 20, 1.5F);
            sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.75F);
            hear(here, LabSounds.ROAR, 1.6F, 1f);
            // the second shot: the seizure, from in front of the beast looking up at it
            Vec3 f = fwd(yaw);
            Vec3 from = b.add(f.scale(4.0)).add(0, 0.5, 0);
            shot(here, key(from, b.add(0, 3.0, 0), 0),
                key(b.add(f.scale(2.6)).add(0, 0.9, 0), b.add(0, 3.4, 0), 26));
        }
        // The grip takes hold at t = 57, 17 ticks into the grab clip that starts at t = 40.
        int seize = 40 + Math.round(17.2F);
        if (t == seize) {
            for (ServerPlayer p : here) { SHOWN.add(p.getUUID()); ScreenFx.shake(p, 10, 1.4F); }
            sound(level, b, SoundEvents.PLAYER_HURT, 1.5F, 0.6F);
        }
        if (t >= seize) {
            // Before tick 66 the grip follows the grab clip, counted from tick 40 when that clip
            // starts playing; from 66 on it follows the charge clip, counted from tick 66.
            carry(level, here, t >= 66 ? BruteAction.CHARGE_CARRY : BruteAction.JOLT_GRAB,
                t >= 66 ? t - 66 : t - 40);
        }
        // -- the carry: the charge toward the wall, the camera riding beside it ---------
        if (t == 66) {
            // the charge always starts from the same point, wherever the catch happened
            joltFrom = HuntLinks.chargeFrom();
            float yaw = KolkataTrip.yaw(joltFrom, joltTo);
            HuntLinks.place(beast, joltFrom, yaw);
            HuntLinks.ghost(beast, true);
            HuntLinks.play(beast, BruteAction.CHARGE_CARRY, 1f);
            hear(here, LabSounds.ROAR, 1.2F, 0.8F);
            Vec3 l = left(yaw), f = fwd(yaw);
            // the camera follows the beast from its side for the length of the charge
            follow(here, beast,
                new SceneCam.Key(l.scale(5.5).add(f.scale(2.0)).add(0, 2.0, 0), 0, 0, 0),
                new SceneCam.Key(l.scale(4.5).add(f.scale(4.0)).add(0, 1.6, 0), 0, 0, chargeTicks()));
        }
        // The charge starts at t = 66, so everything below runs on run = t - 66.
        if (t <= 66 || joltTo == null) return;
        int run = t - 66, len = chargeTicks();
        Vec3 dir = flat(joltTo.subtract(joltFrom));
        if (run <= len) {
            // Moves 0.62 blocks a tick, capped at the wall, keeping the start height.
            Vec3 p = joltFrom.add(dir.scale(Math.min(joltFrom.distanceTo(joltTo), run * 0.62)));
            HuntLinks.place(beast, new Vec3(p.x, joltFrom.y, p.z), KolkataTrip.yaw(joltFrom, joltTo));
            if (run % 7 == 0) {                          // heavy footfalls
                sound(level, p, SoundEvents.IRON_GOLEM_STEP, 3.0F, 0.35F);
                sound(level, p, SoundEvents.ANVIL_LAND, 0.6F, 0.3F);
                shake(here, 8, 0.7F);
            }
            if (run == len - 5) {
                // cut to a shot from the corridor side, so the wall breaks in frame
                Vec3 cam = HuntLinks.corAt(118).add(0, 1.2, 0.6);
                shot(here, key(cam, joltTo.add(0, 2.0, 0), 0),
                    key(cam.add(dir.scale(1.5)).add(0, 0.4, 0),
                        joltTo.add(dir.scale(3.0)).add(0, 2.2, 0), 22));
            }
        }
        if (run == len) {                                // the wall breaks
            HuntLinks.smash(level, HuntLinks.labWallId());
            sound(level, joltTo, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
            sound(level, joltTo, LabSounds.CRUMBLE.get(), 3.0F, 0.7F);
            sound(level, joltTo, SoundEvents.GLASS_BREAK, 2.0F, 0.6F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, joltTo.x, joltTo.y + 2, joltTo.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, joltTo.x, joltTo.y + 2, joltTo.z, 60, 2, 2, 2, 0.05);
            flash(here, 0xFFF4E0, 6);
            shake(here, 30, 1.8F);
            // rubble thrown through the breach, into free air only
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            // Up to 16 pieces through the breach, only into air, each living 16 to 27 ticks.
            for (int k = 0; k < 16; k++) {
                BlockPos bp = BlockPos.containing(joltTo.add(dir.scale(1.5))
                    .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
                    .add(0, 0.5 + level.getRandom().nextDouble() * 3.5, 0));
                if (level.getBlockState(bp).isAir())
                    fling(level, bp, rubble(level),
                        dir.scale(0.6 + level.getRandom().nextDouble() * 0.5).add(0, .3, 0),
                        16 + level.getRandom().nextInt(12));
            }
        }
        // ease the beast on through the breach, turning it toward the corridor
        if (run > len && run < len + 12) {
            // For 12 ticks after the break the forward step shrinks from 0.4 to near 0, z moves
            // 30% of the way to 29.5, and yaw turns 30% toward the corridor yaw each tick.
            Vec3 p = beastPos().add(dir.scale(0.4 * (1 - (run - len) / 12.0)));
            float yaw = beastYaw() + Mth.wrapDegrees(HuntLinks.corYaw() - beastYaw()) * 0.3F;
            HuntLinks.place(beast, new Vec3(p.x, p.y, p.z + (29.5 - p.z) * 0.3), yaw);
        }
        if (run == len + 12) startHurl(level, here);
    }

    private static int chargeTicks() {
        // Ticks to cover the charge at 0.62 a tick, rounded up: a 31-block charge takes 50; 40 if
        // the ends are not set.
        return joltTo == null || joltFrom == null
            ? 40 : (int) Math.ceil(joltFrom.distanceTo(joltTo) / 0.62);
    }

    /**
     * Holds the carried players at the beast's grip point for the given clip and tick.
     * Several carried players are spread sideways so they do not stack; a single one
     * stays centred. Falls back to a fixed grip when the clip gives none.
     */
    private static void carry(ServerLevel level, List<ServerPlayer> here, BruteAction action, int ticks) {
        // The grip comes from the clip at the given tick; without one a point 2.6 up and 1.1
        // forward is used.
        float[] grip = BruteSockets.grip(action.ordinal(), ticks);
        if (grip == null) grip = new float[]{0f, 2.6f, 1.1f};
        int i = 0, count = 0;
        for (ServerPlayer p : here) if (CARRIED.contains(p.getUUID())) count++;
        for (ServerPlayer p : here) {
            if (!CARRIED.contains(p.getUUID())) continue;
            // Carried players spread across 1.4 blocks: three give offsets -0.7, 0 and 0.7.
            float spread = count <= 1 ? 0f : (i / (float) (count - 1) - 0.5f) * 1.4f;
            Vec3 at = inFrame(grip[0] + spread, grip[1] - 1.0f, grip[2]);
            // The grip height is lowered a block; players are turned to face the beast, looking
            // slightly down.
            KolkataTrip.put(p, level, at, beastYaw() + 180f, 10f);
            i++;
        }
    }

    // -- the hurl and the corridor ----------------------------------------------------

    /**
     * The hurl: the beast is set at the corridor mouth facing down it and winds up the
     * throw, while the camera looks back at it from inside the corridor.
     */
    private static void startHurl(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.HURL);
        hurlAt = clock;
        // Set at the corridor's centre line, z 29.5, and floor height 9.
        HuntLinks.place(beast, new Vec3(beastPos().x, 9.0, 29.5),
            HuntLinks.corYaw());
        HuntLinks.play(beast, BruteAction.HURL_PLAYERS, 1f);
        // the camera inside the corridor, looking back at the beast until the throw lands
        Vec3 b = beastPos();
        Vec3 from = HuntLinks.corAt(133).add(0, 1.0, -0.8);
        Vec3 to = HuntLinks.corAt(129).add(0, 1.5, -0.5);
        // The throw releases at tick 21, and the camera holds on the beast for 16 ticks past it.
        int release = Math.round(21.0F);
        shot(here, key(from, b.add(0, 3.0, 0), 0),
            key(to, b.add(0, 2.6, 0), release + 16));
        sound(level, b, SoundEvents.WARDEN_ROAR, 2.5F, 0.8F);
        shake(here, 14, 0.9F);
    }

    /** The players are carried until the release tick, thrown, shown the beast from their
     * landing, and then the corridor run begins. */
    private static void hurl(ServerLevel level, List<ServerPlayer> here, int t) {
        int release = Math.round(21.0F);
        if (t < release) {
            carry(level, here, BruteAction.HURL_PLAYERS, t);
            if (t == release - 6) sound(level, beastPos(), SoundEvents.RAVAGER_ROAR, 2.5F, 0.6F);
            return;
        }
        // The throw happens on one tick; after it carry() no longer runs, so players fly free.
        if (t == release) fling(level, here);
        // after the landing: each player's view swings back to the beast
        if (t == release + 16) {
            Vec3 b = beastPos();
            for (ServerPlayer p : here) {
                Vec3 from = p.getEyePosition().add(-3, 0.8, 0);
                toEyes(List.of(p), from, b.add(0, 2.4, 0), 10);
            }
        }
        // Control returns 26 ticks after the throw, ten after the turn back to the beast.
        if (t >= release + 26) startCorridor(level, here, false);
    }

    /**
     * The throw: each player is launched along the corridor toward their own start slot.
     * Each is marked flung so the landing does no fall damage.
     */
    private static void fling(ServerLevel level, List<ServerPlayer> here) {
        CARRIED.clear();
        HuntLinks.release(beast);
        Vec3 b = beastPos();
        int i = 0;
        for (ServerPlayer p : here) {
            // Reach grows by 2.4 for each of four slots plus up to one random block; player 1
            // reaches 14.4 to 15.4 blocks, an x speed near 1.7 to 1.8.
            double reach = 12.0 + 2.4 * (i % 4) + level.getRandom().nextDouble();   // strung out, not one heap
            double tz = HuntLinks.corStart(i).z;
            Vec3 v = new Vec3(reach / 8.5, 0.32, (tz - p.getZ()) / 8.5);     // out along x, across to the start slot
            p.setDeltaMovement(v);
            p.hurtMarked = true;
            p.resetFallDistance();
            // Fall protection lasts 50 ticks from the throw.
            FLUNG.put(p.getUUID(), clock + 50);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
            ScreenFx.shake(p, 16, 1.2F);
            i++;
        }
        sound(level, b, SoundEvents.WARDEN_ATTACK_IMPACT, 2.5F, 0.6F);
        sound(level, b, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0F, 0.6F);
        shake(here, 10, 0.8F);
    }

    private static void tendFlung(List<ServerPlayer> here) {
        if (FLUNG.isEmpty()) return;
        // Expired entries go first; the rest get their fall distance cleared every tick as well as
        // the event cancel.
        FLUNG.entrySet().removeIf(e -> clock > e.getValue());
        for (ServerPlayer p : here) if (FLUNG.containsKey(p.getUUID())) p.resetFallDistance();
    }

    /** Flung players take no fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && FLUNG.containsKey(p.getUUID())) {
            event.setDistance(0f);
            event.setDamageMultiplier(0f);
        }
    }

    /**
     * Starts the corridor run. The beast starts near the head of the corridor (a new one
     * is spawned if there is none); on a restart the corridor is reset, the players are
     * put back at their start slots and shown the beast before control returns.
     */
    private static void startCorridor(ServerLevel level, List<ServerPlayer> here, boolean restart) {
        go(Phase.CORRIDOR);
        SHOWN.clear();
        CARRIED.clear();
        // A restart or a missing beast starts from 0, which the clamp below turns into the
        // corridor head.
        double was = beast == null || restart ? 0 : HuntLinks.planX(beastPos());
        // Runs before corX is set, because it resets corX to 0.
        clearCorridor();
        // The start is held between the corridor head and two blocks past it, so a beast thrown
        // further is pulled back.
        corX = Math.max(HuntPlan.COR_HEAD[0], Math.min(was, HuntPlan.COR_HEAD[0] + 2));
        Vec3 at = HuntLinks.corAt(corX);
        if (beast == null) spawnBeast(level, at, HuntLinks.corYaw());
        HuntLinks.release(beast);
        HuntLinks.cinematic(beast);
        HuntLinks.ghost(beast, true);
        HuntLinks.place(beast, at, HuntLinks.corYaw());
        HuntLinks.play(beast, BruteAction.ROAR, 1f);
        // The beast waits 44 ticks on a first run and 58 after a restart.
        corFrom = clock + (restart ? COR_RESTART_HEAD : COR_HEAD_START);

        if (restart) {
            HuntLinks.resetCorridor(level);
            int i = 0;
            for (ServerPlayer p : here) {
                KolkataTrip.put(p, level, HuntLinks.corStart(i++), HuntLinks.corYaw());
            }
            // a short push in on the beast's face, then back to each player's own eyes
            Vec3 face = at.add(0, 3.6, 0);
            SceneCam.Key a = key(at.add(9, 1.2, -0.9), face, 0);
            SceneCam.Key b = key(at.add(7.5, 1.4, -0.6), face, 26);
            for (ServerPlayer p : here)
                SceneCam.play(List.of(p),
                    new SceneCam.Path(List.of(a, b,
                        new SceneCam.Key(p.getEyePosition(), p.getYRot(), p.getXRot(), 20)), -1, true, false));
        }
        hear(here, LabSounds.ROAR, 1.5F, 0.85F);
        shake(here, 26, 0.7F);
        tell(here, restart ? "corridor_again" : "corridor_run", ChatFormatting.RED);
        hud(here, 5, 0, HuntLinks.traps());
        sendCords(here);
    }

    private static void corridor(ServerLevel level, List<ServerPlayer> here, int t) {
        if (beast == null) {
            spawnBeast(level, HuntLinks.corAt(corX), HuntLinks.corYaw());
            HuntLinks.cinematic(beast);
            HuntLinks.ghost(beast, true);
        }
        if (clock % 10 == 0) hud(here, 5, snags, HuntLinks.traps());
        if (clock % 40 == 0) sendCords(here);

        // An armed trap fires when the beast is between 4 blocks before it and 16 past it; a lever
        // pulled later can no longer catch it.
        for (int i = 0; i < HuntLinks.traps(); i++)
            if (TRAP_ARMED[i] && TRAP_FIRED[i] < 0
                    && corX >= HuntLinks.trapX(i) - 4 && corX <= HuntLinks.trapX(i) + 16)
                snag(level, here, i);

        Vec3 b = beastPos();
        // Once every trap has snagged, the beast strains and crawls instead of chasing.
        if (snags >= HuntLinks.traps()) {
            // every trap has caught it: the beast strains against the cords
            int stuck = clock - strainUntil;
            HuntLinks.play(beast, BruteAction.CORD_STRAIN, Mth.clamp(0.5f + stuck / 200f, 0, 1));
            if (stuck % 18 == 0) {
                sound(level, b, SoundEvents.CHAIN_PLACE, 1.6F, 0.4F + level.getRandom().nextFloat() * 0.2F);
                sound(level, b, SoundEvents.WARDEN_AGITATED, 2.0F, 0.6F);
                shake(here, 8, 0.35F);
            }
            // the clap starts once everyone is near the lab doors, or after a long wait
            boolean near = true;
            for (ServerPlayer p : here) near &= HuntLinks.labDoorX() - HuntLinks.planX(p.position()) < 18;
            // The clap needs 60 ticks of strain and either every player within 18 blocks of the
            // lab door or 320 ticks.
            if (stuck >= 60 && (near || stuck >= 320)) { startClap(level, here); return; }
            if (stuck == 60)
                tell(here, "door_jammed", ChatFormatting.GOLD);
            // a slow crawl forward, stopping short of the doors
            double stop = HuntLinks.labDoorX() - 14;
            if (stuck > 0 && corX < stop) {
                // Crawls at 0.081 a tick and stops 14 blocks short of the lab door.
                corX = Math.min(corX + 0.27 * SNAG_SLOW[SNAG_SLOW.length - 1], stop);
                HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
            }
            corridorReach(level, here, HuntLinks.corAt(corX));
            return;
        }

        // Waits out the head start and any snag pause; the charge clip restarts on the tick either
        // ends.
        if (clock < corFrom || clock < strainUntil) return;
        if (clock == corFrom || clock == strainUntil) HuntLinks.play(beast, BruteAction.CHARGE, 1f);
        double speed = 0.27 * SNAG_SLOW[Math.min(snags, SNAG_SLOW.length - 1)];
        // catch-up: when the nearest player ahead of the beast is far off, it runs faster
        ServerPlayer lead = null;
        double ahead = Double.MAX_VALUE;
        for (ServerPlayer p : here) {
            double g = HuntLinks.planX(p.position()) - corX;
            // The lead is the nearest player ahead of the beast; players behind it are ignored.
            if (g > 0 && g < ahead) { ahead = g; lead = p; }
        }
        // Past 16 blocks with no snags the speed is raised by a quarter, past 12 after a snag by
        // 35%; with one snag that gives 0.408.
        if (lead != null && ahead > (snags == 0 ? 16 : 12)) speed *= snags == 0 ? 1.25 : 1.35;
        corX = Math.min(corX + speed, 184.0);
        // At plan x 184 with nobody ahead, checked every 20 ticks, the run counts as lost and
        // restarts.
        if (corX >= 184.0 && t % 20 == 0 && lead == null) {
            // the beast reached the end with nobody ahead of it: restart the run
            go(Phase.COR_CAUGHT);
            fadeRestart(level, here);
            return;
        }
        Vec3 at = HuntLinks.corAt(corX);
        HuntLinks.place(beast, at, HuntLinks.corYaw());
        if (t % 8 == 0)
            for (ServerPlayer p : here) {
                double d = p.position().distanceTo(at);
                // Players within 24 blocks feel the steps, harder the closer they are: 0.65 when
                // touching, 0.15 at the edge.
                if (d < 24) ScreenFx.shake(p, 6, (float) (0.15 + 0.5 * (1 - d / 24)));
            }
        corridorReach(level, here, at);
    }

    private static boolean corridorReach(ServerLevel level, List<ServerPlayer> here, Vec3 at) {
        for (ServerPlayer p : here) {
            if (p.isSpectator() || CAUGHT.containsKey(p.getUUID())) continue;
            Vec3 d = p.position().subtract(at);
            // A catch needs both horizontal gaps under 2.6 and the player between 1.5 below and
            // 3.5 above; the first match in list order is caught.
            if (Math.abs(d.x) < 2.6 && Math.abs(d.z) < 2.6 && d.y < 3.5 && d.y > -1.5) {
                corridorCatch(level, here, p);
                return true;
            }
        }
        return false;
    }

    // -- the corridor traps: lever-pulled by the players -------------------------------

    /**
     * A player pulls the lever of trap {@code idx}. Outside the corridor run the lever is
     * dead; otherwise the trap is armed and fires when the beast comes into its range.
     */
    static void trapLever(ServerPlayer p, Integer idx) {
        ServerLevel level = lvl;
        // Unknown or out-of-range trap indexes and non-members are ignored silently.
        if (level == null || !KolkataTrip.member(p) || idx == null || idx < 0 || idx >= TRAP_ARMED.length) return;
        if (phase != Phase.CORRIDOR) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.hunt.trap_dead")
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A second pull of an armed lever does nothing.
        if (TRAP_ARMED[idx]) return;
        List<ServerPlayer> here = KolkataTrip.present();
        TRAP_ARMED[idx] = true;
        HuntLinks.pullTrap(level, idx);
        // Past 16 blocks beyond the trap the beast can no longer be caught by it, so the group is
        // told it was too late.
        if (corX > HuntLinks.trapX(idx) + 16)   // the beast is already past this trap
            tell(here, "trap_late", ChatFormatting.GRAY);
        else
            tell(here, "trap_armed", ChatFormatting.GOLD, p.getDisplayName());
    }

    private static void snag(ServerLevel level, List<ServerPlayer> here, int i) {
        // Stores level game time, which clients compare with their own clock, not the hunt's
        // clock.
        TRAP_FIRED[i] = (int) level.getGameTime();
        snags++;
        Vec3 b = beastPos();
        HuntLinks.fireTrap(level, i, b.add(0, 2, 0));
        sound(level, b, SoundEvents.WARDEN_ROAR, 2.5F, 0.9F + 0.1F * snags);
        shake(here, 16, 0.5F + 0.2F * snags);
        // The last snag holds the beast 14 ticks and starts the strain; earlier snags pause it 8
        // ticks.
        if (snags >= HuntLinks.traps()) {
            strainUntil = clock + 14;
            stuckAt = (int) level.getGameTime();
            HuntLinks.play(beast, BruteAction.CORD_STRAIN, 0.5F);
            tell(here, "stuck", ChatFormatting.GOLD);
        } else {
            strainUntil = clock + 8;
            HuntLinks.play(beast, BruteAction.ROAR, 1f);
            sound(level, b, LabSounds.ROAR.get(), 2.4F, 0.8F);
            tell(here, "snagged", ChatFormatting.GOLD, snags, HuntLinks.traps());
        }
        hud(here, 5, snags, HuntLinks.traps());
        sendCords(here);
    }

    /** Sends the cord state (beast, trap fire times, stuck and broken times) to each player. */
    private static void sendCords(List<ServerPlayer> here) {
        // A missing beast is sent as id -1.
        int id = beast == null ? -1 : beast.getId();
        for (ServerPlayer p : here)
            HuntNetwork.cords(p, id, TRAP_FIRED, stuckAt, brokeAt);
    }

    private static void cordsOff(List<ServerPlayer> here) {
        for (ServerPlayer p : here) HuntNetwork.cords(p, -1, new int[0], -1, -1);
    }

    /* ── the caught beat ───────────────────────────────────────────────────── */

    private static void corridorCatch(ServerLevel level, List<ServerPlayer> here, ServerPlayer victim) {
        go(Phase.COR_CAUGHT);
        corCaughtFading = false;
        SHOWN.add(victim.getUUID());
        // Turns the beast toward the victim in place before the grab.
        HuntLinks.place(beast, beastPos(), KolkataTrip.yaw(beastPos(), victim.position()));
        HuntLinks.play(beast, BruteAction.GRAB_KILL, 1.0F);
        HuntLinks.grab(beast, victim);
        // The narrow set keeps the kill camera within the corridor's width.
        killScene(here, victim, true);
        tell(here, "caught", ChatFormatting.DARK_RED, victim.getDisplayName());
    }

    /**
     * Plays the kill beats, lets go of the victim, and near the end of the catch
     * fades out to restart the corridor.
     */
    private static void corridorCaught(ServerLevel level, List<ServerPlayer> here, int t) {
        killBeats(level, here);
        // The victim is released at t = 57, the last beat.
        if (t == Math.round(57.0F)) HuntLinks.release(beast);
        // From t = 53 on the fade is scheduled once; the flag keeps later ticks from scheduling
        // another.
        if (t >= catchLen() - 12 && !corCaughtFading) fadeRestart(level, here);
    }

    /** Fades to black, heals everyone present and restarts the corridor. */
    private static void fadeRestart(ServerLevel level, List<ServerPlayer> here) {
        corCaughtFading = true;
        hud(here, 0, 0, 0);
        Fade.fade(new java.util.ArrayList<>(here), 12, 30, 30, 0, () -> {
            // If the phase changed while fading, for example through a stage jump, the restart is
            // skipped.
            if (phase != Phase.COR_CAUGHT) return;
            List<ServerPlayer> now = KolkataTrip.present();
            for (ServerPlayer p : now) {
                p.setHealth(p.getMaxHealth());
                p.removeAllEffects();
            }
            HuntLinks.release(beast);
            startCorridor(level, now, true);
            Fade.holdThrough(now, 30);
        });
    }

    /* ── the clap ──────────────────────────────────────────────────────────── */

    /** Starts the clap: the beast begins charging while the camera pulls back along the corridor. */
    private static void startClap(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.CLAP);
        clapWaveAt = -1;
        breakAt = -1;
        doorBurst = false;
        LAUNCHED.clear();
        hud(here, 0, 0, 0);
        // The charge clip starts at 0; clap() feeds it a value from 0 to 1 over 50 ticks.
        HuntLinks.play(beast, BruteAction.THUNDERCLAP_CHARGE, 0.0F);
        Vec3 b = beastPos();
        Vec3 from = HuntLinks.corAt(HuntLinks.labDoorX() - 3.0).add(0, 0.9, 1.0);
        Vec3 to = HuntLinks.corAt(HuntLinks.labDoorX() - 6.0).add(0, 1.3, 0.6);
        shot(here, key(from, b.add(0, 3.2, 0), 0),
            key(to, b.add(0, 3.0, 0), 38));
        tell(here, "clap", ChatFormatting.RED);
        hear(here, LabSounds.ROAR, 1.6F, 0.7F);
    }

    /** Runs the clap phase: the charge-up, the clap itself, the travelling wave, then the break-free. */
    private static void clap(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        // The clap lands at t = 53, three ticks into the clap clip.
        int clapT = 50 + Math.round(3.2F);
        if (t < 50) {
            float k = t / 50.0F;
            HuntLinks.play(beast, BruteAction.THUNDERCLAP_CHARGE, k);
            if (t % 6 == 0) {
                shake(here, 8, 0.2F + 0.8F * k);
                sound(level, b, SoundEvents.CHAIN_PLACE, 1.2F + k, 0.5F + 0.3F * k);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ASH,
                    b.x, 15.8, b.z, 10 + Math.round(20 * k), 3.0, 0.1, 1.6, 0.0);
            }
            if (t % 15 == 0) sound(level, b, SoundEvents.WARDEN_AGITATED, 2.5F, 0.5F + 0.2F * k);
            if (t == 38) {   // a closer shot near the end of the charge
                Vec3 f = HuntLinks.corAt(HuntLinks.planX(b) + 6.5).add(0, 0.7, -0.8);
                shot(here, key(f, b.add(0, 2.8, 0), 0),
                    key(f.add(-1.2, 0.2, 0.2), b.add(0, 3.0, 0), 22));
            }
        }
        if (t == 50) {
            HuntLinks.play(beast, BruteAction.THUNDERCLAP, 1.0F);
            sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.7F);
        }
        if (t == clapT) {   // the clap lands
            Vec3 hands = b.add(2.0, 2.6, 0.0);
            flash(here, 0xFFFFFF, 6);
            shake(here, 40, 2.4F);
            sound(level, hands, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
            sound(level, hands, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.6F);
            sound(level, hands, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5F, 0.6F);
            hear(here, LabSounds.RUMBLE, 1.2F, 0.6F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                hands.x, hands.y, hands.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM,
                hands.x, hands.y, hands.z, 1, 0.0, 0.0, 0.0, 0.0);
            // The wave starts 2.5 blocks in front of the beast and keeps moving until 12 blocks
            // past the lab door.
            waveX = HuntLinks.planX(b) + 2.5;   // the wave starts just ahead of the beast
            clapWaveAt = clock;
        }
        if (clapWaveAt >= 0 && waveX < HuntLinks.labDoorX() + 12) wave(level, here);

        // Thirty ticks after a player is launched, bring their camera back to their own eyes.
        for (ServerPlayer p : here) {
            Integer at = LAUNCHED.get(p.getUUID());
            if (at != null && clock - at == 30) {
                // 30 ticks after a launch the follow path is done, so a 14-tick move returns that
                // player to their eyes.
                toEyes(List.of(p), p.position().add(2.2, 1.2, 1.3), p.position().add(0, 1.0, 0), 14);
            }
        }

        // Once the wave is past the lab door, wait for the last launched player's
        // camera to settle before the beast breaks free.
        if (clapWaveAt >= 0 && breakAt < 0 && waveX >= HuntLinks.labDoorX() + 12) {
            int last = clapWaveAt;
            for (int at : LAUNCHED.values()) last = Math.max(last, at);
            // The break waits for the latest launch plus 30, 14 and 6 ticks; a last launch at
            // clock 1000 breaks at 1050.
            if (clock >= last + 30 + 14 + 6) startBreak(level, here);
        }
        if (breakAt >= 0) breakFree(level, here, clock - breakAt);
    }

    /** Advances the wave front: particles, wall and floor debris in the corridor, the lab
     *  door bursting, and launching every player it has passed. */
    private static void wave(ServerLevel level, List<ServerPlayer> here) {
        // 2.4 blocks a tick in plan x; the world x adds the facility origin.
        waveX += 2.4;
        double x = 6144 + waveX;
        boolean inLab = waveX > HuntLinks.labDoorX() + 1;
        double half = inLab ? 4.0 : 2.3;   // wider spread inside the lab
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, x, 12.0, 29.5,
            inLab ? 16 : 24, 0.3, 1.8, half * 0.6, 0.12);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, x, 10.0, 29.5,
            10, 0.3, 0.6, half * 0.6, 0.05);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
            x, 11.0, 29.5, 3, 0.2, 1.2, half * 0.5, 0.0);
        if (!inLab) {
            // block-break debris off the walls and floor, in the corridor only
            for (int k = 0; k < 3; k++) {
                int y = 9 + level.getRandom().nextInt(6);
                // Debris is drawn on the corridor walls at z 26 or 32 and on the floor at z 28 to
                // 30.
                int z = level.getRandom().nextBoolean() ? 26 : 32;
                net.minecraft.core.BlockPos wallAt = net.minecraft.core.BlockPos.containing(x, y, z);
                level.levelEvent(2001, wallAt, net.minecraft.world.level.block.Block.getId(level.getBlockState(wallAt)));
            }
            net.minecraft.core.BlockPos floorAt = net.minecraft.core.BlockPos.containing(x, 8,
                29 + level.getRandom().nextInt(3) - 1);
            level.levelEvent(2001, floorAt, net.minecraft.world.level.block.Block.getId(level.getBlockState(floorAt)));
        }
        if (clock % 3 == 0) {
            sound(level, new Vec3(x, 11, 29.5), SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.4F);
        }
        // the wave bursts the lab door once it gets close
        if (!doorBurst && waveX >= HuntLinks.labDoorX() - 7) {
            doorBurst = true;
            Vec3 d = HuntLinks.labDoor();
            HuntLinks.smash(level, HuntLinks.labDoorId());
            sound(level, d, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 3.0F, 0.5F);
            sound(level, d, SoundEvents.ANVIL_LAND, 3.0F, 0.4F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                d.x, d.y + 2.0, d.z, 4, 0.5, 1.2, 1.5, 0.0);
        }
        int i = 0;
        for (ServerPlayer p : here) {
            // Every player whose plan x the front has passed is launched once; i counts all
            // present players for the scatter.
            if (!LAUNCHED.containsKey(p.getUUID()) && HuntLinks.planX(p.position()) <= waveX) {
                launch(level, p, i);
            }
            i++;
        }
    }

    /** Flings a player toward the lab; the push scales with their distance to the lab door. */
    private static void launch(ServerLevel level, ServerPlayer p, int i) {
        LAUNCHED.put(p.getUUID(), clock);
        SHOWN.add(p.getUUID());
        double toDoor = HuntLinks.labDoorX() - HuntLinks.planX(p.position());
        // Reach is the gap to the door, at least 4, plus 6 and up to 4.8 by slot; with a 10-block
        // gap, player 1 gets 17.6 and an x speed of about 2.15.
        double reach = Math.max(4.0, toDoor) + 6 + 1.6 * (i % 4);
        double tz = 29.5 + (i % 3 - 1) * 1.1;   // per-player sideways scatter
        double vx = Mth.clamp(reach / 8.2, 0.9, 4.6);
        // The sideways speed is scaled up for fast launches and held within 0.6 blocks a tick.
        Vec3 v = new Vec3(vx, 0.5, Mth.clamp((tz - p.getZ()) / 8.2 * Math.max(1.0, vx / 2.0),
            -0.6, 0.6));
        p.setDeltaMovement(v);
        p.hurtMarked = true;
        p.resetFallDistance();
        // Fall protection lasts 60 ticks.
        FLUNG.put(p.getUUID(), clock + 60);
        ScreenFx.flash(p, 0xFFFFFF, 4);
        ScreenFx.shake(p, 26, 2.2F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.5F, 0.6F);
        // The camera rides behind the player, then swings round in front of them.
        follow(List.of(p), p,
            new SceneCam.Key(new Vec3(-3.6, 1.5, 0.0), 0.0F, 0.0F, 0),
            new SceneCam.Key(new Vec3(-2.6, 1.1, 0.9), 0.0F, 0.0F, 10),
            new SceneCam.Key(new Vec3(2.2, 1.2, 1.3), 0.0F, 0.0F, 20));
    }

    /* ── the beast breaks free ─────────────────────────────────────────────── */

    /** The beast snaps its cords; players still short of the lab are moved inside, and the
     *  camera follows the beast's run to the lab door. */
    private static void startBreak(ServerLevel level, List<ServerPlayer> here) {
        breakAt = clock;
        brokeAt = (int) level.getGameTime();
        sendCords(here);
        Vec3 b = beastPos();
        HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
        sound(level, b, SoundEvents.CHAIN_BREAK, 3.0F, 0.5F);
        sound(level, b, SoundEvents.LEASH_KNOT_BREAK, 3.0F, 0.5F);
        sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.55F);
        hear(here, LabSounds.ROAR, 1.6F, 0.8F);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
            b.x, b.y + 2.0, b.z, 60, 1.2, 1.4, 1.2, 0.6);
        shake(here, 30, 1.2F);
        // anyone not yet inside the lab is dropped at a spot in it, facing the door
        int i = 0;
        for (ServerPlayer p : here) {
            // Anyone less than 1.5 blocks past the lab door is moved to a lab drop spot facing the
            // door.
            if (HuntLinks.planX(p.position()) < HuntLinks.labDoorX() + 1.5) {
                Vec3 drop = HuntLinks.labDrop(i);
                KolkataTrip.put(p, level, drop, KolkataTrip.yaw(drop, HuntLinks.labDoor()));
            }
            i++;
        }
        Vec3 door = HuntLinks.labDoor();
        Vec3 from = door.add(8, 1.0, 2.2);
        Vec3 to = door.add(6, 1.3, 1.6);
        // Ticks for the walk to the lab spot at 0.55 a tick; the shot covers the 40-tick wait, at
        // least 10 walking ticks, and 6 more.
        int run = (int) Math.ceil((HuntPlan.BEAST_LAB[0] - corX) / 0.55);
        shot(here, key(from, b.add(0, 2.6, 0), 0),
            key(to, door.add(0, 2.4, 0), 40 + Math.max(10, run) + 6));
        tell(here, "free", ChatFormatting.DARK_RED);
    }

    /** The beast walks the corridor to its lab spot, then the lab phase begins. */
    private static void breakFree(ServerLevel level, List<ServerPlayer> here, int t) {
        // The beast waits 40 ticks after breaking free before walking.
        if (t < 40) return;   // stands still for the first 40 ticks
        if (t == 40) HuntLinks.play(beast, BruteAction.CHARGE, 1.0F);
        double target = HuntPlan.BEAST_LAB[0];
        corX = Math.min(target, corX + 0.55);
        HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
        if (t % 6 == 0) {
            shake(here, 8, 0.7F);
            sound(level, beastPos(), SoundEvents.IRON_GOLEM_STEP, 3.0F, 0.35F);
        }
        // Arriving ends the cords, gives the beast its collision back and hands over to the maze.
        if (corX >= target) {
            HuntLinks.ghost(beast, false);
            cordsOff(here);
            Vec3 b = beastPos();
            toEyes(here, HuntLinks.labDoor().add(6, 1.3, 1.6), b.add(0, 2.6, 0), 20);
            SHOWN.clear();
            startLab(level, here);
        }
    }

    /* ── maze hooks ────────────────────────────────────────────────────────── */
    /** The players currently present. */
    public static List<ServerPlayer> mazePresent() { return KolkataTrip.present(); }

    /** Moves a player, once a level is known. */
    public static void mazePut(ServerPlayer p, Vec3 at, float yaw) {
        // Does nothing until a level is known.
        if (lvl != null) KolkataTrip.put(p, lvl, at, yaw);
    }

    /** Marks the victim as shown and plays their kill scene to them alone. */
    public static void mazeKill(ServerPlayer victim) {
        SHOWN.add(victim.getUUID());
        // The narrow kill camera is used for maze kills.
        killScene(List.of(victim), victim, true);
    }

    public static void mazeKillBeats(ServerLevel level, List<ServerPlayer> here) {
        killBeats(level, here);
    }

    /** Length of the catch scene. */
    public static int mazeCatchLen() {
        return catchLen();
    }

    /** Marks or clears a player as shown. */
    public static void mazeShown(ServerPlayer p, boolean on) {
        if (on) SHOWN.add(p.getUUID()); else SHOWN.remove(p.getUUID());
    }

    /** Spawns the beast again and puts it under cinematic control. */
    public static net.minecraft.world.entity.Entity mazeRespawnBeast(ServerLevel level, Vec3 at) {
        // The beast is spawned facing yaw 0 and then put under cinematic control.
        spawnBeast(level, at, 0);
        if (beast != null) HuntLinks.cinematic(beast);
        return beast;
    }

    /** A camera shot on the beast from a fixed spot in the maze. */
    public static void mazeBlastShot(List<ServerPlayer> here) {
        Vec3 b = beastPos();
        // Fixed world points offset by the facility origin.
        int ox = 6144;
        Vec3 from = new Vec3(ox + 211.5, 11.4, 33.6);
        Vec3 to = new Vec3(ox + 210.2, 10.7, 32.4);
        shot(here, key(from, b.add(0, 2.0, 0), 0), key(to, b.add(-1.0, 1.4, 0), 50));
    }

    /** Switches to the gas phase from the maze, taking over the given beast if it is still alive. */
    public static void mazeGas(ServerLevel level, List<ServerPlayer> here, net.minecraft.world.entity.Entity b) {
        // A dead or missing maze beast keeps the current one.
        if (b != null && !b.isRemoved()) beast = b;
        go(Phase.GAS);
        // With at set 25 ticks back, the next tick sees t() = 26, so the choke beat plays at once
        // and the slow lurch follows.
        at = clock - 26 + 1;
        gasStarted = true;
        hud(here, 0, 0, 0);
        HuntLinks.cinematic(beast);
        HuntLinks.play(beast, BruteAction.NONE, 0.0F);
        HuntLinks.fillGas(level);
    }

    /* ── the lab ───────────────────────────────────────────────────────────── */

    /** Hands the lab over to the maze game. */
    private static void startLab(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.MAZE);
        labAt = clock;
        gasStarted = false;
        pipeBurst = false;
        hud(here, 0, 0, 0);
        // The maze game takes over the beast; tick() forwards each tick to MazeGame while in this
        // phase.
        MazeGame.start(level, here, beast);
    }

    /** The earlier lab start, with batons and the chamber meter. */
    private static void startLabOld(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.LAB);
        labAt = clock;
        gasStarted = false;
        pipeBurst = false;
        // Each present player gets batons for breaking the chambers.
        for (ServerPlayer p : here) HuntLinks.giveBatons(p);
        HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
        tell(here, "batons", ChatFormatting.GOLD);
        hud(here, 3, 0, 0);
    }

    private static void lab(ServerLevel level, List<ServerPlayer> here, int t) {
        int broken = HuntLinks.chambersBroken(level);
        if (clock % 10 == 0) hud(here, 3, broken, 0);
        if (beast != null) {
            // a roar and a stun blast on a 120-tick cycle
            if (t % 120 == 60) {
                HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1.0F);
                sound(level, beastPos(), SoundEvents.WARDEN_ROAR, 2.5F, 0.7F);
                shake(here, 20, 0.5F);
            } else if (t % 120 == 0) {
                HuntLinks.play(beast, BruteAction.STUN_BLAST, 0.6F);
            }
            // it drifts toward whoever is nearest
            ServerPlayer near = nearest(here, beastPos());
            // From 71 to 119 of each cycle it moves 0.06 toward the nearest player every third
            // tick while more than 7 blocks away.
            if (near != null && t % 120 > 70 && t % 3 == 0 && near.distanceTo(beast) > 7) {
                Vec3 b = beastPos();
                Vec3 step = flat(near.position().subtract(b)).scale(0.06);
                HuntLinks.place(beast, b.add(step), KolkataTrip.yaw(b, near.position()));
            }
        }
        // Two broken chambers start the gas at once; otherwise the pipe bursts at 1200 ticks, and
        // only once.
        if (broken >= 2) {
            startGas(level, here, false);
        } else if (t >= 1200 && !pipeBurst) {    // the pipe bursts after 1200 ticks
            pipeBurst = true;
            HuntLinks.burstPipe(level);
            tell(here, "pipe", ChatFormatting.GOLD);
            startGas(level, here, true);
        } else if (t == 600) {
            tell(here, "batons_hint", ChatFormatting.GRAY);
        }
    }

    static void chamberBroken(ServerLevel level, int idx) {
        if (phase != Phase.LAB) return;
        List<ServerPlayer> here = KolkataTrip.present();
        // The count shown is capped at 2, the number the gas needs.
        tell(here, "chamber", ChatFormatting.GREEN, Math.min(2, HuntLinks.chambersBroken(level)));
    }

    /* ── the gas ───────────────────────────────────────────────────────────── */

    private static void startGas(ServerLevel level, List<ServerPlayer> here, boolean pipe) {
        // The maze is stopped first so it no longer moves the beast the gas scene controls.
        MazeGame.stopAll(level);
        go(Phase.GAS);
        gasStarted = true;
        hud(here, 0, 0, 0);
        HuntLinks.cinematic(beast);
        HuntLinks.play(beast, BruteAction.NONE, 0.0F);
        HuntLinks.fillGas(level);
        hear(here, LabSounds.STATIC, 0.6F, 0.5F);
        for (ServerPlayer p : here) HuntLinks.takeBatons(p);
        Vec3 c = HuntLinks.labCentre();
        Vec3 b = beastPos();
        Vec3 away = flat(c.subtract(b));
        // The camera rises over the lab centre and turns onto the beast over 56 ticks.
        Vec3 side = new Vec3(-away.z, 0, away.x);   // perpendicular to away, in the horizontal plane
        Vec3 from = c.add(away.scale(4)).add(side.scale(4)).add(0, 4.5, 0);
        Vec3 to = c.add(away.scale(2.5)).add(side.scale(3)).add(0, 3.8, 0);
        shot(here, key(from, c.add(0, 0.5, 0), 0),
            key(to, b.add(0, 1.5, 0), 56));
    }

    /** The gassed beast lurches toward the nearest player and stands still once close. */
    private static void gasWalk(List<ServerPlayer> here, Vec3 b, int t) {
        ServerPlayer near = nearest(here, b);
        // With no target, a target straight above, or one within 4.5 blocks, the beast stands and
        // turns to the player every 10 ticks.
        if (near == null || flat(near.position().subtract(b)).lengthSqr() < 1e-6
            || near.position().distanceTo(b) < 4.5) {
            HuntLinks.cineMove(beast, null, 0);   // close enough: stand
            if (near != null && t % 10 == 0 && beast != null) HuntLinks.face(beast, near.position());
            return;
        }
        Vec3 to = flat(near.position().subtract(b));
        // faster and straight at first, then a slow side-to-side lurch
        double pace = t < 26 ? 0.08 : 0.04;
        double lurch = t < 26 ? 0.0 : net.minecraft.util.Mth.sin(t * 0.21F) * 1.6;
        // The goal is three blocks toward the player plus the weave, kept at the beast's own
        // height.
        Vec3 goal = b.add(to.scale(3.0)).add(new Vec3(-to.z, 0, to.x).scale(lurch));
        HuntLinks.cineMove(beast, new Vec3(goal.x, b.y, goal.z), pace);
    }

	// --- The gas ---

	private static void gas(ServerLevel lvl, List<ServerPlayer> near, int t) {
		// The lvl parameter hides the static field of the same name inside this method.
		Vec3 at = beastPos();
		Vec3 room = HuntLinks.labCentre();

		// The gas refills every 4 ticks, its density climbing over the first 120 ticks.
		if (t % 4 == 0) {
			HuntLinks.fillGas(lvl);
			// Gas particles grow from 10 to 40 over the first 120 ticks.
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
			// A 106-tick shot orbits in front of the beast while it chokes, ending at the
			// collapse.
			shot(near, key(orbitFrom, at.add(0, 3.2, 0), 0),
					key(at.add(face.scale(6.5)).add(right.scale(2.8)).add(0, 0.9, 0),
							at.add(face.scale(4.24)).add(0, 3.4, 0), 106));
		}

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
		// Without a clip length the shrink takes 140 ticks, so the banner appears at t = 330, the
		// pulse runs 325 to 359, the camera returns at 402 and the blackout starts at 432.
		int bannerAt = 184 + shrinkLen() + 6;
		if (t == bannerAt - 5) {
			swapAt = at; // the brute's spot, before the remove.
		}
		if (t >= bannerAt - 5 && t < bannerAt + 30 && swapAt != null) {
			pulse(lvl, near, swapAt, t - (bannerAt - 5));
		}
		if (t >= 184 && t < bannerAt && beast != null) {
			// The particles and growl pitch follow the beast's current size as it shrinks.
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
			// The banner is planted 0.8 blocks behind the brute's spot, on the floor.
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
			// tick() turns the banner to lying 80 ticks later if it is still uncurling.
			bannerLieAt = clock + 80;
			tell(near, "banner", ChatFormatting.DARK_GREEN);
		}
		if (t == bannerAt + 72) {
			Vec3 unfurl = banner == null ? at : banner.position();
			toEyes(near, unfurl.add(2.2, 1.6, 0.6), unfurl.add(0, 0.3, 0), 30);
		}
		if (t >= bannerAt + 72 + 30) {
			startBlackout(lvl, near);
		}
	}

	/** The green burst where the brute turns into the banner; {@code t} counts from its start. */
	private static void pulse(ServerLevel lvl, List<ServerPlayer> near, Vec3 at, int t) {
		DustParticleOptions green = new DustParticleOptions(new Vector3f(0.35f, 1f, 0.4f), 1.6f);
		// t = 0 sounds the change, t = 5 flashes and bursts, then 13 ticks of cloud and a smoke
		// trickle.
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
			// Starts are spaced 26 ticks apart with up to 11 random ticks; three players start
			// near 0, 26 and 52.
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
			// A player with no start tick, such as one who joined late, starts now.
			if (fromO == null) {
				fromO = clock;
				BLACK_AT.put(id, fromO);
			}
			int t = clock - fromO;
			// At t = 0 the blackout begins for 110 ticks; the effects and hold outlast it so the
			// player stays down.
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
			// At t = 110 the player is fully out; while out the hold is renewed each tick for 40
			// more.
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
		// Hands off when everyone is out or 600 ticks after the start, putting any stragglers out
		// at once.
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
		// tick() waits 40 ticks in the handoff phase before calling this.
		go(Phase.DONE);
		List<ServerPlayer> held = new ArrayList<>(near);
		for (ServerPlayer p : held) {
			StoryHold.release(p);
			p.removeEffect(MobEffects.DARKNESS);
			p.removeEffect(MobEffects.CONFUSION);
			p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		}
		// Without a banner the next scene starts on the lab floor facing yaw 90.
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
		// The old beast is released before removal so HuntLinks drops its hold on it.
		if (beast != null && !beast.isRemoved()) {
			HuntLinks.release(beast);
			beast.discard();
		}
		// HuntLinks may return null; a null beast is not tagged or tracked.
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
			// Only beasts loaded from disk that the hunt does not own are cancelled; new spawns
			// pass.
			if (!isHuntBeast(e) && event.loadedFromDisk()) {
				event.setCanceled(true);
			}
		}
	}

	private static ServerPlayer nearest(List<ServerPlayer> near, Vec3 to) {
		ServerPlayer best = null;
		double d = Double.MAX_VALUE;
		for (ServerPlayer p : near) {
			// Squared distances, so no square root; an empty list returns null.
			double q = p.position().distanceToSqr(to);
			if (q < d) {
				d = q;
				best = p;
			}
		}
		return best;
	}

	private static Vec3 centre(List<ServerPlayer> near) {
		// An empty list gives the origin rather than dividing by zero.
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
		// Smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with zero slope at both ends.
		return k * k * (3.0 - 2.0 * k);
	}

	private static float smooth(float k) {
		return k * k * (3f - 2f * k);
	}

	private static int shrinkLen() {
		// Without a clip length the shrink takes 140 ticks.
		return ticksOf(BruteAction.DETRANSFORM, 140);
	}

	private static int catchLen() {
		// The last beat at 57 plus 8 gives 65 ticks.
		return Math.max(Math.round(57f) + 8, 40);
	}

	/** Length of an animation in ticks, or {@code fallback} when it has none. */
	private static int ticksOf(BruteAction action, int fallback) {
		float s = BruteAnimCore.duration(action);
		// The clip's seconds times twenty, rounded; a length of zero or less uses the fallback.
		return s <= 0f ? fallback : Math.round(s * 20f);
	}

	private static void fling(ServerLevel lvl, BlockPos pos, BlockState s, Vec3 v, int life) {
		FallingBlockEntity f = FallingBlockEntity.fall(lvl, pos, s);
		// The piece is spawned with drops off and its motion set, then registered so tendDebris
		// can break it on time.
		f.disableDrop();
		f.setDeltaMovement(v);
		f.hurtMarked = true;
		DEBRIS.add(f);
		DEBRIS_UNTIL.add(clock + life);
	}

	/** Drops dead debris and breaks debris whose time is up. */
	private static void tendDebris(ServerLevel lvl) {
		// Walks backwards so removing an entry does not move any entry still to be checked.
		for (int i = DEBRIS.size() - 1; i >= 0; i--) {
			FallingBlockEntity f = DEBRIS.get(i);
			if (!f.isAlive()) {
				DEBRIS.remove(i);
				DEBRIS_UNTIL.remove(i);
			} else if (clock >= DEBRIS_UNTIL.get(i)) {
				lvl.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
				f.discard();
				DEBRIS.remove(i);
				DEBRIS_UNTIL.remove(i);
			}
		}
	}

	private static BlockState rubble(ServerLevel lvl) {
		float r = lvl.getRandom().nextFloat();
		// Half cobbled deepslate, a quarter cracked bricks, a quarter gray concrete.
		return r < 0.5f ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
				: r < 0.75f ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
				: Blocks.GRAY_CONCRETE.defaultBlockState();
	}

	// --- Rooms ---

	public static void setRoomSize(int n) {
		// Held between 1 and 4: 0 becomes 1 and 7 becomes 4.
		roomSize = Math.max(1, Math.min(4, n));
	}

	public static int roomSize() {
		return roomSize;
	}

	/** Copies the live static state into {@code r}. */
	private static void save(Room r) {
		// The beast and killWho are stored as references, not copies; the sets, map and deque are
		// copied.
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
		// The current room's live fields are saved before the new room's are loaded;
		// HuntLinks.room is set so HuntLinks acts on that room.
		if (to != null && to != cur) {
			if (cur != null) {
				save(cur);
			}
			load(to);
			cur = to;
			HuntLinks.room = to.idx;
		}
	}

	/** Runs {@code run} with {@code r}'s state loaded, restoring the previous room afterwards. */
	private static void inRoom(Room r, Runnable run) {
		// Runs directly when not split, when already in the room, or for a room no longer listed.
		if (r != null && split && r != cur && ROOMS.contains(r)) {
			Room prev = cur;
			swap(r);
			try {
				run.run();
			} finally {
				// The previous room is reloaded in finally, so a failing run still leaves the live
				// fields as they were.
				if (split && prev != null && ROOMS.contains(prev)) {
					swap(prev);
				}
			}
			return;
		}
		run.run();
	}

	private static boolean inRoomGet(Room r, BooleanSupplier run) {
		// A one-element array lets the lambda pass back its result.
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
		for (Room r : new ArrayList<>(ROOMS)) {
			// Rooms already done are skipped; their players are spectating.
			if (phaseOf(r) != Phase.ROOM_DONE) {
				inRoom(r, run);
			}
		}
	}

	private static Phase phaseOf(Room r) {
		// The current room's values live in the static fields, so its Room object may be stale.
		return r == cur ? phase : r.phase;
	}

	private static Entity beastOf(Room r) {
		return r == cur ? beast : r.beast;
	}

	private static Room roomFor(ServerPlayer p) {
		// Returns null when not split, so callers then run in the shared state.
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
			// Spectators are left out, so a won room's watchers do not count as hunters.
			if (r.members.contains(p.getUUID()) && !SPEC.containsKey(p.getUUID())) {
				out.add(p);
			}
		}
		return out;
	}

	private static List<ServerPlayer> roomPresent() {
		// While split this is the current room's players; otherwise the whole present group.
		return split && cur != null ? playersOf(cur) : KolkataTrip.present();
	}

    private static void markRoom(long flag) {
        if (!split) {
            KolkataTrip.markAll(flag);
            return;
        }
        // While split only this room's players get the flag.
        for (ServerPlayer p : roomPresent()) {
            ChapterProgress.mark(p, flag);
        }
    }

    /**
     * Whether the player hunts in room r; always true when not split. Spectators never count.
     */
    static boolean huntsIn(ServerPlayer p, int r) {
        if (!split) {
            return true;
        }
        Room rp = roomFor(p);
        // A player in no room, or spectating, does not hunt anywhere.
        return rp != null && rp.idx == r && !SPEC.containsKey(p.getUUID());
    }

    /**
     * Whether the entity is the current beast or any room's beast.
     */
    static boolean isHuntBeast(Entity e) {
        if (e == null) {
            return false;
        }
        if (e == beast) {
            return true;
        }
        // Other rooms' beasts count too, so events on any room's beast reach the hunt.
        for (Room r : ROOMS)
            if (beastOf(r) == e) {
                return true;
            }
        return false;
    }

    /**
     * The hunt beast of the room a position sits in.
     */
    static Entity beastAt(Vec3 at) {
        if (!split) {
            return beast;
        }
        // The room comes from the position; an index past the room list gives null.
        int idx = HuntGround.roomOf(at);
        return idx < ROOMS.size() ? beastOf(ROOMS.get(idx)) : null;
    }

    /**
     * Reports a hazard against the room that owns the given beast.
     */
    static boolean hazardFrom(Entity e, int kind, int zone) {
        if (!split) {
            return hazardReported(kind, zone);
        }
        // The hit is counted against the room whose beast was hit, loading that room first.
        for (Room r : ROOMS)
            if (beastOf(r) == e) {
                return inRoomGet(r, () -> hazardReported(kind, zone));
            }
        return false;
    }

    /**
     * Respawn point in the player's room, or null if there is none or the room is done.
     */
    static Vec3 roomRespawn(ServerPlayer p) {
        Room r = roomFor(p);
        // A done room has no respawn, so null is returned.
        return r != null && phaseOf(r) != Phase.ROOM_DONE ? HuntLinks.huntRespawn(r.idx) : null;
    }

    /**
     * Splits the players into up to eight rooms, each with its own hunt; false if one room is enough.
     */
    private static boolean splitRooms(ServerLevel level, List<ServerPlayer> here, boolean fought) {
        // Rooms are players divided by room size, rounded up and capped at 8; one room means no
        // split.
        int n = Math.min(8, (here.size() + roomSize - 1) / roomSize);
        if (n <= 1) {
            return false;
        }
        split = true;
        ROOMS.clear();
        for (int i = 0; i < n; i++) {
            ROOMS.add(new Room(i));
        }
        for (int i = 0; i < here.size(); i++) {
            int r = i / roomSize;
            // Players fill rooms in order; past eight full rooms the rest wrap, so with size 1 and
            // ten players, the ninth goes to room 0 and the tenth to room 1.
            ROOMS.get(r < n ? r : (i - n * roomSize) % n).members.add(here.get(i).getUUID());
        }
        cur = ROOMS.get(0);
        HuntLinks.room = 0;
        HuntLinks.setRooms(n);
        for (int r = 1; r < n; r++)
            HuntLinks.ensureRoom(level, r);
        tell(here, "split", ChatFormatting.GOLD);
        for (Room room : ROOMS) {
            List<ServerPlayer> rp = playersOf(room);
            // A room counts as fought if the run was, or if all its players already hold the
            // fourth-hit flag.
            boolean f = fought || allHave(rp, 140737488355328L);
            boolean done = !rp.isEmpty() && allHave(rp, 281474976710656L);
            // Room 0's players stay where they are; other rooms' players are faded and moved to
            // their own room's entrance.
            if (room.idx > 0 && !rp.isEmpty() && !done) {
                Vec3 in = HuntLinks.huntEntrance(room.idx);
                KolkataTrip.ensure(level, in, 3);
                float yaw = HuntLinks.huntRespawnYaw();
                Fade.fade(rp, 10, 20, 25, 0, () -> {
                    List<ServerPlayer> moved = new ArrayList<>();
                    for (ServerPlayer p : rp) {
                        if (!p.hasDisconnected() && Kolkata.isLevel(p.level())) {
                            moved.add(p);
                        }
                    }
                    putAll(level, moved, in, yaw);
                    Fade.holdThrough(moved, 20);
                });
            }
            // Each room is set up with its own state loaded, so startIntro writes that room's
            // fields.
            inRoom(room, () -> {
                if (done) {
                    go(Phase.ROOM_DONE);
                    room.won = true;
                    for (ServerPlayer p : rp) {
                        specStart(p);
                    }
                } else {
                    startIntro(level, rp, f);
                }
            });
        }
        return true;
    }

    private static boolean allHave(List<ServerPlayer> ps, long flag) {
        for (ServerPlayer p : ps) {
            if (!ChapterProgress.has(p, flag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ticks every room with players present, then regroups once no room is still hunting.
     */
    private static void tickRooms(ServerLevel level, List<ServerPlayer> all) {
        tendSpectators(all);
        boolean allDone = true;
        // The room list is copied because a room's tick can change it, and the split is checked
        // again each pass.
        for (Room r : new ArrayList<>(ROOMS)) {
            if (!split) {
                return;
            }
            List<ServerPlayer> rh = playersOf(r);
            if (!rh.isEmpty()) {
                inRoom(r, () -> tickRoom(level, rh));
            }
            // A room with no one present counts as done, so an empty room does not hold up the
            // regroup.
            if (split && phaseOf(r) != Phase.ROOM_DONE && !playersOf(r).isEmpty()) {
                allDone = false;
            }
        }
        if (split && allDone) {
            regroup(level);
        }
    }

    /**
     * One room's hunt, run on the shared state while that room is {@link #cur}.
     */
    private static void tickRoom(ServerLevel level, List<ServerPlayer> here) {
        if (beast != null && beast.isRemoved()) {
            beast = null;
        }
        // A split room only runs the intro to win; every other phase is idle here.
        switch (phase) {
            case INTRO:
                intro(level, here, t());
                break;
            case HIDE:
                hide(level, here, t());
                break;
            case HUNT:
                hunt(level, here);
                break;
            case QTE:
                qte(level, here, t());
                break;
            case WIN:
                win(level, here, t());
                break;
            default:
                break;
        }
        if (phase == Phase.HUNT || phase == Phase.QTE || phase == Phase.WIN) {
            tendCatches(level, here);
        }
    }

    /**
     * The room's beast went down; if other rooms are still hunting, this room's players spectate them.
     */
    private static void roomWon(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.ROOM_DONE);
        if (cur != null) {
            cur.won = true;
        }
        for (ServerPlayer p : here) {
            // Only this room's players get the won flag; everyone gets it at regroup.
            ChapterProgress.mark(p, 281474976710656L);
        }
        if (beast != null) {
            HuntLinks.down(beast);
            HuntLinks.play(beast, BruteAction.DOWN, 0.0F);
        }
        hud(here, 0, 0, 0);
        boolean others = false;
        for (Room r : ROOMS) {
            if (r != cur && phaseOf(r) != Phase.ROOM_DONE && !playersOf(r).isEmpty()) {
                others = true;
            }
        }
        // If no other room is still hunting, tickRooms regroups on this tick instead.
        if (others) {
            tell(here, "room_done", ChatFormatting.DARK_AQUA);
            for (ServerPlayer p : here) {
                specStart(p);
            }
        }
    }

    /**
     * Every room is done: merge back into one hunt, keeping room 0's beast if it was won, and start the down beat.
     */
    private static void regroup(ServerLevel level) {
        Room r0 = ROOMS.get(0);
        swap(r0);
        // Room 0's beast is kept only if that room won and the beast still exists; every other
        // room's beast is removed.
        boolean keep = r0.won && beast != null && !beast.isRemoved();
        if (!keep && beast != null) {
            HuntLinks.release(beast);
            beast.discard();
            beast = null;
        }
        for (Room r : ROOMS) {
            if (r != r0 && r.beast != null && !r.beast.isRemoved()) {
                HuntLinks.release(r.beast);
                r.beast.discard();
            }
        }
        split = false;
        cur = null;
        ROOMS.clear();
        HuntLinks.room = 0;
        HuntLinks.setRooms(1);
        CAUGHT.clear();
        engager = null;
        HuntDark.restoreAll();
        List<ServerPlayer> all = KolkataTrip.present();
        for (ServerPlayer p : all) {
            specStop(p);
            SceneCam.stop(p);
            HuntNetwork.hud(p, 0, 0, 0);
        }
        restoreSpectators();
        KolkataTrip.markAll(281474976710656L);
        go(Phase.ROOM_DONE);
        tell(all, "regroup", ChatFormatting.DARK_AQUA);
        // startDown spawns a new beast at the down spot when none was kept.
        boolean fresh = !keep;
        Fade.fade(all, 15, 25, 30, 0, () -> {
            // The callback checks the state again, so a stage jump or end during the fade cancels
            // the move.
            if (phase == Phase.ROOM_DONE && !split) {
                List<ServerPlayer> now = KolkataTrip.present();
                putAll(level, now, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                Fade.holdThrough(now, 20);
                startDown(level, now, fresh);
                return;
            }
        });
    }

    /**
     * Stores the earlier mode in memory and in the player's saved data, so onLogin can restore it
     * if the server loses the map.
     */
    private static void specStart(ServerPlayer p) {
        UUID id = p.getUUID();
        if (SPEC.containsKey(id)) {
            return;
        }
        GameType was = p.gameMode.getGameModeForPlayer();
        SPEC.put(id, was);
        p.getPersistentData().putString("melmelix_kolkata_spec", was.getName());
        SceneCam.stop(p);
        clearScreens(p);
        HuntLinks.takeHuntItems(p);
        p.setGameMode(GameType.SPECTATOR);
    }

    /**
     * Also clears the watched target and hands the camera back to the player before restoring the
     * mode.
     */
    private static void specStop(ServerPlayer p) {
        UUID id = p.getUUID();
        WATCH.remove(id);
        GameType was = SPEC.remove(id);
        if (was == null) {
            return;
        }
        p.setCamera(p);
        p.setGameMode(was);
        p.getPersistentData().remove("melmelix_kolkata_spec");
    }

    /**
     * Keeps spectators in spectator mode and their cameras on a player still hunting, cycling to the next one when needed.
     */
    private static void tendSpectators(List<ServerPlayer> all) {
        if (SPEC.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : new ArrayList<>(SPEC.keySet())) {
            ServerPlayer w = server == null ? null : server.getPlayerList().getPlayer(id);
            // A spectator who has left the hunt level is restored at once.
            if (w != null && !Kolkata.isLevel(w.level())) {
                specStop(w);
            }
        }
        List<ServerPlayer> targets = new ArrayList<>();
        // targets are the present players of unfinished rooms; hunting counts those rooms with
        // anyone present.
        int hunting = 0;
        for (Room r : ROOMS) {
            if (phaseOf(r) != Phase.ROOM_DONE) {
                List<ServerPlayer> rp = playersOf(r);
                targets.addAll(rp);
                hunting += rp.isEmpty() ? 0 : 1;
            }
        }
        for (ServerPlayer p : all) {
            UUID id = p.getUUID();
            if (!SPEC.containsKey(id)) {
                continue;
            }
            // Any mode change is undone each tick while the player spectates.
            if (!p.isSpectator()) {
                p.setGameMode(GameType.SPECTATOR);
            }
            if (targets.isEmpty()) {
                continue;
            }
            Entity cam = p.getCamera();
            boolean ok = cam != p && cam instanceof ServerPlayer t && targets.contains(t);
            if (!ok) {
                int i = 0;
                UUID last = WATCH.get(id);
                // The watched player moves to the one after the last watched, wrapping; if none is
                // found it starts at the first.
                for (int k = 0; k < targets.size(); k++)
                    if (targets.get(k).getUUID().equals(last)) {
                        i = (k + 1) % targets.size();
                    }
                ServerPlayer t = targets.get(i);
                p.setCamera(t);
                WATCH.put(id, t.getUUID());
                cam = t;
            }
            // The watching note repeats every 40 of the spectator's own ticks.
            if (p.tickCount % 40 == 0 && cam instanceof ServerPlayer t) {
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.kolkata.hunt.watching", t.getDisplayName(), hunting
                ).withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /**
     * Offline spectators are dropped from the maps; their saved mode stays for onLogin.
     */
    private static void restoreSpectators() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : new ArrayList<>(SPEC.keySet())) {
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
            if (p != null) {
                specStop(p);
            } else {
                SPEC.remove(id);
                WATCH.remove(id);
            }
        }
    }

    /**
     * Abandons the room split: back to room 0's state, other rooms' beasts removed, spectators restored.
     */
    private static void dropRooms() {
        // Room 0's state is swapped in first, so the removals skip the beast that becomes the live
        // one.
        if (split && !ROOMS.isEmpty()) {
            Room r0 = ROOMS.get(0);
            swap(r0);
            for (Room r : ROOMS) {
                if (r != r0 && r.beast != null && !r.beast.isRemoved()) {
                    HuntLinks.release(r.beast);
                    r.beast.discard();
                }
            }
        }
        split = false;
        cur = null;
        ROOMS.clear();
        HuntLinks.room = 0;
        HuntLinks.setRooms(1);
        restoreSpectators();
    }

    /**
     * A player with the saved key but not in SPEC is restored to that mode, or survival if the
     * name is unknown.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && !SPEC.containsKey(p.getUUID())
                && p.getPersistentData().contains("melmelix_kolkata_spec")) {
            p.setCamera(p);
            p.setGameMode(GameType.byName(p.getPersistentData().getString("melmelix_kolkata_spec"), GameType.SURVIVAL));
            p.getPersistentData().remove("melmelix_kolkata_spec");
        }
    }

    /**
     * Restored while players are still online, so their game modes are reset before the world
     * saves.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        restoreSpectators();
    }

    /**
     * Jumps the hunt to a named stage for testing; false if the caller can't or the stage is unknown.
     */
    public static boolean adminStage(ServerPlayer caller, String stage) {
        // Only a member in the facility stage may jump.
        if (!KolkataTrip.member(caller) || !KolkataTrip.inFacilityStage()) {
            return false;
        }
        ServerLevel level = caller.serverLevel();
        lvl = level;
        List<ServerPlayer> here = KolkataTrip.present();
        // These base flags are marked for everyone before the stage is set up.
        long base = 72125763758850048L;
        for (ServerPlayer p : here) {
            stopCams(List.of(p));
            clearScreens(p);
        }
        // The beast, banner and rooms go first so each stage starts from a clean set of entities.
        discard();
        CAUGHT.clear();
        engager = null;
        KolkataTrip.markAll(base);
        switch (stage) {
            case "wall":
                HuntLinks.resetAll(level);
                startBurst(level, here, false);
                break;
            case "chase": {
                HuntLinks.resetAll(level);
                startBurst(level, here, true);
                break;
            }
            case "vault": {
                HuntLinks.resetAll(level);
                // The vault stage starts a chase with a 200-tick head start and puts everyone in
                // the vault 0.8 blocks apart.
                startChase(level, here, 200);
                int i = 0;
                for (ServerPlayer p : here) {
                    KolkataTrip.put(p, level, HuntLinks.vaultCentre().add(i++ * 0.8, 0.0, 0.0), HuntLinks.chaseYaw());
                }
                break;
            }
            case "hide":
            case "hunt":
            case "hits":
                KolkataTrip.markAll(549755813888L);
                HuntLinks.vaultShut(level);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startIntro(level, here, false);
                // Backdating at by 400 makes the next tick call startHunt; the hits stage then
                // starts at 3 hits with zone 0 burnt.
                forEachRoom(() -> {
                    if (!"hide".equals(stage)) {
                        go(Phase.HIDE);
                        at = clock - 400;
                    }
                    if ("hits".equals(stage)) {
                        hits = 3;
                        USED_ZONES.add(0);
                    }
                });
                break;
            case "gloves":
                KolkataTrip.markAll(211655988346880L);
                HuntLinks.vaultShut(level);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startIntro(level, here, true);
                // A fought intro gives four hits; glovesAt two ticks ahead is kept by startHunt
                // and opened by hunt() on the first hunt tick.
                forEachRoom(() -> {
                    go(Phase.HIDE);
                    at = clock - 400;
                    glovesAt = clock + 2;
                });
                break;
            case "down":
                KolkataTrip.markAll(493130965057536L);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startDown(level, here, true);
                break;
            case "corridor":
            case "clap":
                KolkataTrip.markAll(493130965057536L);
                HuntLinks.resetHunt(level);
                HuntLinks.smash(level, HuntLinks.labWallId());
                startCorridor(level, here, true);
                if ("clap".equals(stage)) {
                    for (int i = 0; i < TRAP_FIRED.length; i++) {
                        TRAP_ARMED[i] = true;
                        HuntLinks.pullTrap(level, i);
                        TRAP_FIRED[i] = (int) level.getGameTime();
                    }

                    // All traps sprung, beast stuck past the last one
                    snags = TRAP_FIRED.length;
                    stuckAt = (int) level.getGameTime();
                    strainUntil = clock;
                    corX = HuntLinks.trapX(TRAP_FIRED.length - 1) + 2.0;
                    HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
                    HuntLinks.play(beast, BruteAction.CORD_STRAIN, 0.6F);
                    int i = 0;
                    for (ServerPlayer p : here) {
                        SceneCam.stop(p);
                        // Players stand 3 to 7.5 blocks short of the lab door facing back, within
                        // the 18 the clap needs, so it starts after 60 ticks.
                        KolkataTrip.put(p, level, HuntLinks.corAt(HuntLinks.labDoorX() - 3.0 - (i++ % 4) * 1.5), HuntLinks.corYaw() + 180.0F);
                    }
                    sendCords(here);
                }
                break;
            case "lab":
            case "maze":
            case "bait":
            case "lab_old":
            case "gas": {
                KolkataTrip.markAll(493130965057536L);
                HuntLinks.resetHunt(level);
                Vec3 in = HuntLinks.labInside();
                spawnBeast(level, in, (float) HuntPlan.BEAST_LAB[2]);
                HuntLinks.cinematic(beast);
                HuntLinks.smash(level, HuntLinks.labWallId());
                HuntLinks.smash(level, HuntLinks.labDoorId());
                int i = 0;
                for (ServerPlayer p : here) {
                    Vec3 drop = HuntLinks.labDrop(i++);
                    KolkataTrip.put(p, level, drop, KolkataTrip.yaw(drop, beastPos()));
                }
                if ("lab_old".equals(stage)) {
                    startLabOld(level, here);
                } else {
                    startLab(level, here);
                }
                if ("bait".equals(stage)) {
                    MazeGame.cheatAll(here);
                }
                // The gas stage goes through startLab first, then startGas stops the maze.
                if ("gas".equals(stage)) {
                    startGas(level, here, true);
                }
                break;
            }
            case "q4":
                KolkataTrip.markAll(1056080918478848L);
                go(Phase.HANDOFF);
                // Backdating by 40 makes the next tick hand off.
                at = clock - 40;
                break;
            default:
                return false;
        }
        return true;
    }

    // Spreads the players along z on alternating sides of the spot
    private static void putAll(ServerLevel level, List<ServerPlayer> here, Vec3 at, float yaw) {
        int i = 0;
        for (ServerPlayer p : here) {
            // Offsets go 0, -1, +1, -2, +2 blocks along z.
            double dz = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.0;
            KolkataTrip.put(p, level, at.add(0.0, 0.0, dz), yaw);
            i++;
        }
    }

    /**
     * One-line summary of the hunt state, including each room when split.
     */
    public static String status() {
        StringBuilder rooms = new StringBuilder();
        if (split) {
            rooms.append(", rooms");
            for (Room r : ROOMS) {
                Entity b = r == cur ? beast : r.beast;
                rooms.append(" [").append(r.idx).append(": ").append(r == cur ? phase : r.phase)
                        .append(", hits ").append(r == cur ? hits : r.hits)
                        .append(", ").append(playersOf(r).size()).append("/").append(r.members.size()).append(" here, beast ")
                        .append(b == null ? "none" : b.blockPosition().toShortString()).append("]");
            }
        }
        // The current room's live values head the line; each room's values come from phaseOf-style
        // checks on cur.
        return "hunt " + phase + " (" + t() + " ticks), hits " + hits + ", gloves "
                + (glovesOpen ? "open" : "shut") + ", beast "
                + (beast == null ? "none" : beast.blockPosition().toShortString())
                + ", caught " + CAUGHT.size() + rooms + ", room size " + roomSize + ", watching " + SPEC.size();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Per-player entries are cleared in every map, including each room's catches, so a
        // returning player starts fresh.
        FLUNG.remove(id);
        LAUNCHED.remove(id);
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Spectating players get their game mode back before they leave.
            specStop(sp);
        }
        for (Room r : ROOMS) {
            r.caught.remove(id);
        }
        SHOWN.remove(id);
        CARRIED.remove(id);
        CAUGHT.remove(id);
        BLACK_AT.remove(id);
        BLACKED.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // lvl is cleared last so callbacks arriving after the stop find no level and return.
        SPEC.clear();
        WATCH.clear();
        clearState();
        lvl = null;
    }
}
