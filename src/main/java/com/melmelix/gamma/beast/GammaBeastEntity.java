/*
 * Drives a large scripted mob from its own server tick: each step prunes bookkeeping every 16
 * ticks, runs either the kill sequence or the current mode's tick, then pins any held player into
 * the grip and checks for stalled movement. Hunt mode is a state machine whose phase and stateT
 * counters restart in setState; contact, footsteps, missiles and a sight meter run before its
 * switch and can preempt it. Chase and hunt movement goes through steer, drive and nextNode,
 * heading straight when a body-sized sweep is open and otherwise along a vanilla path. Clips
 * chosen by playAction reach clients through synced entity data.
 */
package com.melmelix.gamma.beast;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.LabSounds;
import com.melmelix.kolkata.hunt.ThrownBaton;
import com.melmelix.lostintime.StoryHold;
import com.melmelix.vibranium.ThrownVibraniumShield;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Gamma Beast story character. It takes no damage except from sources that bypass
 * invulnerability, is never saved and never drops loot.
 *
 * <p>Four modes in one body:</p>
 * <ul>
 *   <li>{@link Mode#CINEMATIC} — scripted moves and facing, optionally ghosted.</li>
 *   <li>{@link Mode#CHASE} — runs an injected waypoint path, smashes the injected obstacles
 *       and grabs any player it catches.</li>
 *   <li>{@link Mode#HUNT} — patrols a configured area and perceives players by sight, noise
 *       and projectiles; checks hiding spots, chases, gets stunned by hazards and enrages.</li>
 *   <li>{@link Mode#DOWN} — stays in the down clip.</li>
 * </ul>
 *
 * <p>The visible animation is the {@link BruteAction} set, synced to clients through the
 * entity data.</p>
 */
public class GammaBeastEntity extends PathfinderMob {

    public static final float WIDTH = 1.6f;
    public static final float HEIGHT = 4.3f;
    public static final float EYE_HEIGHT = 3.75f;

    // ===== The Hunt: perception =====
    /** Full field of view for sight during the hunt. */
    public static final float VIEW_DEGREES = 110f;
    /**
     * Maximum eye-to-eye distance for sight; sees compares it squared against the vector length,
     * so a player 33 blocks away is never seen whatever the angle.
     */
    public static final double VIEW_RANGE = 32.0;
    /**
     * Cosine of half the field of view, cos(55°) ≈ 0.574. sees divides the horizontal dot product
     * of facing and target direction by the horizontal distance and rejects anything below this,
     * so a player 60° off the head's nose is outside the cone.
     */
    private static final double VIEW_COS = Math.cos(Math.toRadians(VIEW_DEGREES * 0.5));
    /** Noise reaches the beast within HEAR_RANGE scaled by loudness. */
    public static final double HEAR_RANGE = 12.0;
    /**
     * Loudness multiplies HEAR_RANGE: a sprinting step carries 12 blocks and a walking step 4.8.
     * LOUD_FALL is a fall distance, not a loudness: listen treats a landing after at least 3
     * blocks of fall as a noise of min(1.6, 0.6 + fall × 0.1), so a 3-block fall is heard within
     * 10.8 blocks.
     */
    public static final float SPRINT_LOUDNESS = 1f, WALK_LOUDNESS = 0.4f, LOUD_FALL = 3f;

    /**
     * Horizontal speeds in blocks per tick; drive writes them straight into the delta movement, so
     * the MOVEMENT_SPEED attribute plays no part in these gaits.
     */
    public static final double PATROL_SPEED = 0.12, INVESTIGATE_SPEED = 0.16,
            HUNT_CHARGE_SPEED = 0.27, ENRAGE_SPEED = 0.31, RAPID_CHARGE_SPEED = 0.35;
    /**
     * During hunt CHASE phase 1, stateT below this targets RAPID_CHARGE_SPEED and after it
     * HUNT_CHARGE_SPEED; stateT restarts at the roar-to-charge switch, so the burst covers the
     * first 100 ticks of running.
     */
    public static final int CHARGE_BURST_TICKS = 100;

    /** Spotting time needed (ticks) at close, near and far distance. */
    public static final float SPOT_CLOSE = 5f, SPOT_NEAR = 15f, SPOT_FAR = 24f;
    /** Spotting meter drain per tick once sight is broken. */
    public static final float SPOT_DRAIN = 1f;
    /** Pause at a patrol point lasts PAUSE_MIN + rand(PAUSE_SPREAD) ticks. */
    public static final int PAUSE_MIN = 28, PAUSE_SPREAD = 36, SNIFF_TICKS = 50;
    /**
     * Probability that tryCheck goes ahead, tested as random.nextFloat() < chance: the first after
     * a patrol pause, the second after sniffing at an investigated point.
     */
    public static final float CHECK_CHANCE_PATROL = 0.65f, CHECK_CHANCE_SEARCH = 0.9f;

    /** Players for whom {@link #glint} holds are spotted faster within this range. */
    public static final double GLINT_RANGE = 10.0;
    /**
     * Multiplies the spotting meter's fill per tick for players glint accepts within GLINT_RANGE,
     * so such a player fills 1.5 per tick instead of 1 outside reactions.
     */
    public static final float GLINT_RATE = 1.5f;
    /**
     * Static, so it is shared by every beast; the default never matches, so glint has no effect
     * until other code assigns a predicate.
     */
    public static Predicate<ServerPlayer> glint = p -> false;

    // Reaction gates
    public static final double MISSILE_NEAR = 3.0, LANDING_NEAR = 7.0, BEAM_NEAR = 3.5;
    /**
     * Length of REACT phase 1: the first 30 ticks stare at the disturbance, the rest glance
     * around, and at 70 the beast either roars or walks off to investigate a far landing.
     */
    public static final int REACT_LOOK_TICKS = 70;
    /** Patrol ticks between fits. */
    public static final int FIT_MIN = 900, FIT_MAX = 1800;
    public static final int RECOVER_TICKS = 10;

    // ===== Chase mode tuning =====
    public static final double CHASE_NEAR_SPEED = 0.25, CHASE_SPEED = 0.28, CHASE_FAR_SPEED = 0.4;
    /**
     * Breakpoints for chaseSpeed, in blocks to the nearest eligible player: at or below CHASE_NEAR
     * the beast runs at CHASE_NEAR_SPEED, at CHASE_GAP at CHASE_SPEED, at CHASE_FAR and beyond at
     * CHASE_FAR_SPEED.
     */
    public static final double CHASE_GAP = 6.0, CHASE_NEAR = 3.0, CHASE_FAR = 16.0;
    /**
     * All horizontal reaches in blocks: SMASH_REACH to an obstacle's point, TOUCH_REACH and
     * CHASE_GRAB_REACH added to the body box for a grab, CHASE_HOME_RANGE for homing, SWIPE_RANGE
     * to start a swipe and the slightly longer SWIPE_HIT for it to land.
     */
    public static final double SMASH_REACH = 3.5, TOUCH_REACH = 0.35, CHASE_HOME_RANGE = 10.0,
            CHASE_GRAB_REACH = 0.9, SWIPE_RANGE = 3.0, SWIPE_HIT = 3.4;
    /**
     * Homing accepts players up to 100° either side of the body yaw, so only those well behind are
     * ignored; the turn toward them is capped at 13° per tick.
     */
    public static final float CHASE_HOME_CONE = 100f, CHASE_HOME_TURN = 13f;
    /**
     * A swipe strikes SWIPE_WIND ticks after it starts, and SWIPE_COOL ticks must pass after a
     * strike before chaseSwipe looks for a new one.
     */
    public static final int SWIPE_WIND = 7, SWIPE_COOL = 24;

    // Hunt event tuning
    public static final int LOSE_TICKS = 120, SIGHT_ROAR_TICKS = 12;
    /**
     * STUN_TICKS is the floor on stun length, ENRAGE_TICKS the length of the enraged charge after
     * its roar, and MAX_HITS the number of hazard hits after which hazardHit refuses every further
     * one.
     */
    public static final int STUN_TICKS = 60, ENRAGE_TICKS = 200, MAX_HITS = 4;
    /**
     * Ticks that must pass after a spot was ripped open before tryCheck will start another check;
     * a spotted hidden player goes through beginCheck directly and is not held back by it.
     */
    public static final int CHECK_COOLDOWN = 180;
    /**
     * Spots farther than this horizontally from the search centre are never picked, and a spot
     * right at the edge weighs half as much as one at the centre.
     */
    public static final double CHECK_RADIUS = 20.0;
    /**
     * Grace given to a player thrown at the end of a kill: 200 ticks during which perception
     * ignores them.
     */
    public static final int CAUGHT_GRACE = 200;
    /**
     * Watchdog limits in ticks without moving a block: hunting gives up its goal past half, 70,
     * and teleports past 140; chasing teleports past 30.
     */
    public static final int STUCK_TICKS = 140, CHASE_STUCK_TICKS = 30;
    /**
     * Clues older than this are pruned, and within it their weight in pickSpot fades linearly to
     * zero.
     */
    private static final int CLUE_LIFE = 1200;

    /**
     * Ordinals travel through MODE and mode() clamps the read ordinal into range, so server and
     * client must share this order.
     */
    public enum Mode { CINEMATIC, CHASE, HUNT, DOWN }

    /** Which hazard hit the beast. */
    public enum HazardKind { WATER, C4 }

    /**
     * STATE carries these ordinals for clients; server logic reads the state field instead, which
     * setState keeps in step.
     */
    public enum HuntState {
        PATROL, INVESTIGATE, CHASE, CHECK_SPOT, STUNNED, ENRAGED, KILL, REACT, FIT
    }

    /** A breakable obstacle on the chase road, smashed when the beast comes near {@code at}. */
    public record Obstacle(String id, Vec3 at) {}

    /**
     * Live list of beasts in HUNT mode on the server. setMode and onRemovedFromLevel keep it up to
     * date.
     */
    static List<GammaBeastEntity> hunters() {
        // Returns the list object itself, not a copy, so callers see beasts join and leave as
        // setMode and removal change it.
        return HUNTERS;
    }

    // ===== Synced state =====
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.INT);
    /**
     * STATE mirrors the server hunt state; MODE above mirrors the mode field and is written in
     * setMode.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.INT);
    /**
     * ACTION holds the clip ordinal and ACTION_START the game time, cast to int, at which
     * playAction started it; actionTicks subtracts the two.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.INT);
    /**
     * Clip intensity clamped to 0..1; for a looping clip that is already running it is the only
     * value playAction updates.
     */
    private static final EntityDataAccessor<Float> INTENSITY = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Entity id of the player in the grip, or -1 when none; written by hold and release so clients
     * can find the held player.
     */
    private static final EntityDataAccessor<Integer> HELD = SynchedEntityData.defineId(GammaBeastEntity.class, EntityDataSerializers.INT);

    // ===== Client animation owner =====
    /** Client-side animation state; type-erased because this class is common code. */
    public Object clientAnim;
    /**
     * Client walk data written once per client tick by clientMotion: accumulated horizontal
     * distance, its previous value for interpolation, a smoothed per-tick speed and the last
     * vertical step.
     */
    public float clientLimbPos, clientLimbPosO, clientSpeed, clientVy;
    /**
     * Position seen on the previous client tick, compared against the current one.
     */
    private double clientLastX, clientLastY, clientLastZ;
    /**
     * False until the first client tick, which records a zero step so the spawn position does not
     * count as movement.
     */
    private boolean clientPlaced;

    /** Client-only hook, assigned by client code. Null by default. */
    public static volatile Consumer<GammaBeastEntity> clientTick;

    // ===== Shared server state =====
    private Mode mode = Mode.CINEMATIC;
    /**
     * Server-side hunt state; only setState changes it, which also resets phase and stateT and
     * syncs STATE.
     */
    private HuntState state = HuntState.PATROL;
    /**
     * Last clip started on this side; playAction compares against it to decide whether a looping
     * clip is already running.
     */
    private BruteAction action = BruteAction.NONE;

    // ===== Listeners =====
    private Predicate<ServerPlayer> participants = p -> true;
    /**
     * Each listener slot holds one callback; setting a new one replaces the old, and each is read
     * into a local before being called.
     */
    private Consumer<ServerPlayer> catchListener;
    private Consumer<ServerPlayer> killListener;
    private Consumer<HazardKind> hitListener;
    private Consumer<String> smashListener;
    private Runnable pathEndListener;

    // ===== Grab =====
    private ServerPlayer held;
    /**
     * True only while the hold came from grab; startKill and release clear it.
     */
    private boolean heldByQuest;
    // Start position of the held player, lerped into the grip over heldLerp ticks.
    private net.minecraft.world.phys.Vec3 heldFrom;
    /**
     * Ticks since the hold began and the length of the ease-in; holdTick blends from heldFrom
     * while heldT is below heldLerp.
     */
    private int heldT, heldLerp;

    // ===== Kill =====
    private ServerPlayer victim;
    /**
     * Ticks into the kill sequence, advanced once per killTick.
     */
    private int killT;
    /**
     * Mode when the kill began, so endKill halts the chase road only for kills that started in
     * CHASE mode.
     */
    private Mode killMode;

    // ===== Cinematic =====
    private net.minecraft.world.phys.Vec3 cineGoal;
    /**
     * Horizontal speed in blocks per tick toward cineGoal; cineMove clamps it to zero or more.
     */
    private double cineSpeed;

    // ===== Chase mode =====
    private final List<net.minecraft.world.phys.Vec3> chasePath = new ArrayList<>();
    /**
     * Obstacles along the road and the ids already smashed, so each one fires its effects and
     * listener once per setChasePath.
     */
    private final List<Obstacle> obstacles = new ArrayList<>();
    private final Set<String> smashed = new HashSet<>();
    /**
     * Index of the next chase waypoint; once it reaches the list size the path end fires.
     */
    private int wp;
    /**
     * chaseHalted stops the chase road after a chase-mode kill; pathEndFired makes the end-of-path
     * listener run once.
     */
    private boolean chaseHalted, pathEndFired;
    /**
     * Smoothed speed shared by the chase road, the hunt charge and the enraged charge; halt caps
     * it at 0.05 so each new run ramps up from near rest.
     */
    private double curSpeed;
    /** Ticks into the swipe wind-up, or -1 when idle. */
    private int swipeT = -1;
    /**
     * Ticks left before another swipe may start; counted down only while no swipe is winding up.
     */
    private int swipeCool;
    /**
     * Player targeted when the swipe started, checked again at the strike.
     */
    private ServerPlayer swipeAt;

    // ===== The Hunt =====
    private HuntConfig hunt;
    /** Per-state sequence step. */
    private int phase, stateT, pi, hits, roarTicks, enrageEnd;
    /**
     * Stun length chosen in hazardHit from the stun clip and read by stunTick.
     */
    private int stunFor = STUN_TICKS;
    /**
     * huntTarget is the player being chased; lastSeen is the last position seen, which the charge
     * runs toward; goal is the target point for INVESTIGATE and ENRAGED.
     */
    private ServerPlayer huntTarget;
    private net.minecraft.world.phys.Vec3 lastSeen, goal;
    /**
     * Ticks since anyone was last seen during a chase; above LOSE_TICKS the chase turns into an
     * investigation.
     */
    private int lostT;
    /**
     * Set when an investigation follows a lost chase or a good look; it skips the listen phase and
     * walks 30% faster.
     */
    private boolean fromChase;
    /**
     * spot is the index being checked, lastSpot the last one ripped open and skipped by pickSpot,
     * ripTick the clip tick at which the rip lands.
     */
    private int spot = -1, lastSpot = -1, ripTick;
    // The spot is broken open once per check.
    private boolean ripped;
    /**
     * Half of Long.MIN_VALUE so that now - lastCheck cannot overflow yet is far above
     * CHECK_COOLDOWN, letting the first check through.
     */
    private long lastCheck = Long.MIN_VALUE / 2;
    /**
     * Game time until which each player is exempt from perception; housekeeping drops expired
     * entries every 16 ticks.
     */
    private final Map<UUID, Long> graceUntil = new HashMap<>();
    /**
     * Per-player last x and z, used by listen to measure each tick's step.
     */
    private final Map<UUID, double[]> lastPos = new HashMap<>();
    /**
     * Per-player fall distance from the previous listen call, so a landing can still be judged
     * after the game resets the value on touching ground.
     */
    private final Map<UUID, Float> lastFall = new HashMap<>();
    /**
     * Game time until which a player's noises are ignored; listen sets it 20 ticks ahead after
     * each heard noise.
     */
    private final Map<UUID, Long> noiseQuiet = new HashMap<>();
    /**
     * A remembered position with the game time it was made and a weight that scales its pull in
     * pickSpot.
     */
    private record Clue(net.minecraft.world.phys.Vec3 at, long time, float weight) {}
    /**
     * Capped at 32 entries by clue, oldest first out, and pruned after CLUE_LIFE.
     */
    private final List<Clue> clues = new ArrayList<>();
    /**
     * Most recent clue position and time, kept apart from the pruned list; recentClue reads them.
     */
    private net.minecraft.world.phys.Vec3 lastClue;
    /**
     * Same overflow-avoiding start value as lastCheck.
     */
    private long lastClueTime = Long.MIN_VALUE / 2;

    // ===== Spotting =====
    private ServerPlayer spotting;
    /**
     * spotT is the sight meter, compared against spotNeed; spotPeak is the highest value reached
     * during the current look and decides whether to investigate after sight breaks.
     */
    private float spotT, spotPeak;
    /** The last point of contact while spotting. */
    private net.minecraft.world.phys.Vec3 spotAt;
    /**
     * spotCued marks that the first-sight sounds played, spotBeat that the second heartbeat at 60%
     * played; both reset when the stare switches player.
     */
    private boolean spotCued, spotBeat;
    /**
     * Set when a check starts from spotting a hidden player, so the beast charges to the spot
     * instead of walking.
     */
    private boolean checkFast;
    // ===== Reactions =====
    private net.minecraft.world.phys.Vec3 reactAt, throwTarget;
    /**
     * Player credited with the disturbance; if the beast sees this player while reacting, it
     * chases at once.
     */
    private ServerPlayer reactShooter;
    /**
     * reactLanding marks a disturbance from a projectile landing; thrown is set once the prop has
     * left the grip or the lift failed, so throwTick does not try again.
     */
    private boolean reactLanding, thrown;
    /**
     * Rate limits for react and beamNear, started far in the past so the first event passes.
     */
    private long lastReact = Long.MIN_VALUE / 2, lastBeam = Long.MIN_VALUE / 2;
    /**
     * reactRoar is the roar length in REACT phase 2; patrolT counts patrol ticks since the last
     * fit, fitAt is the count at which the next fit is due (-1 until chosen), fitLen the fit
     * length and fitFlung the props flung during it.
     */
    private int reactRoar, patrolT, fitAt = -1, fitLen, fitFlung;
    /**
     * Clip time on the previous fit tick; impacts and the roar are detected as crossings between
     * it and the current time.
     */
    private float fitPrev;
    /**
     * Block the thrown prop is lifted from.
     */
    private BlockPos throwFrom;
    /**
     * Falling block held in the grip during a throw; setState, the end of the throw and removal
     * let it drop.
     */
    private FallingBlockEntity carried;
    /** Missile dedup: id -> tick handled. */
    private final Map<Integer, Long> missiles = new HashMap<>();
    /**
     * Static, so one list serves every beast; only server-side paths add to or remove from it.
     */
    private static final List<GammaBeastEntity> HUNTERS = new ArrayList<>();

    // ===== Movement =====
    private Path path;
    /**
     * pathIdx is the next path node to head for and repathAt the tick after which the path is
     * rebuilt.
     */
    private int pathIdx, repathAt;
    /**
     * Goal the current path was built for; a goal that moves more than 2 blocks triggers a new
     * path.
     */
    private net.minecraft.world.phys.Vec3 pathGoal;
    /**
     * Set by drive during this tick; the watchdog counts time without progress only while it is
     * true.
     */
    private boolean moveIntent;
    /**
     * Position and tick at which progress was last recorded; moving more than one block from
     * progressAt resets both.
     */
    private net.minecraft.world.phys.Vec3 progressAt;
    private int progressTick;
    /**
     * Goal of the cached straight-line sweep, with directOk holding its result; trapsIgnored
     * records whether water maluses are currently zeroed, gaveUp whether the watchdog already
     * abandoned this goal.
     */
    private net.minecraft.world.phys.Vec3 directTo;
    private boolean directOk, trapsIgnored, gaveUp;
    /**
     * sweepAt and pullAt are the ticks of the next straight-line sweep and path look-ahead,
     * blockedT counts wall contact, sideT the remaining sidestep ticks and swatCool the ticks
     * before another swat.
     */
    private int sweepAt, pullAt, blockedT, sideT, swatCool;
    /**
     * Yaw to hold during a sidestep, chosen by unblock.
     */
    private float sideYaw;
    /**
     * Clip that was playing when a swat interrupted it, so swatResume can return to charging.
     */
    private BruteAction afterSwat = BruteAction.NONE;
    /**
     * Total horizontal distance walked on the server and the position it was last measured from;
     * gripWorld uses it to phase the carry cycle.
     */
    private double walked, walkedX, walkedZ;
    /**
     * Length of the current patrol pause, from PAUSE_MIN to PAUSE_MIN + PAUSE_SPREAD - 1 ticks.
     */
    private int pauseTicks;

    /**
     * Sweep results in increasing severity, so Math.max over samples yields the worst one.
     */
    private static final int CLEAR = 0, PROPS = 1, BLOCKED = 2;
    /** Height above the feet where the sweep starts testing for blockers. */
    private static final double STEP_CLEAR = 1.15;

    public GammaBeastEntity(EntityType<? extends GammaBeastEntity> type, Level level) {
        super(type, level);
        // Persistence keeps it from despawning, silence mutes the mob's own ambient sounds while
        // the level's playSound calls below still play, and no experience is given.
        setPersistenceRequired();
        setSilent(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        // Health and armour matter little since hurt passes only invulnerability-bypassing damage;
        // the 64-block follow range bounds the vanilla path search in nextNode, and step height
        // 1.1 lets the body walk up full blocks.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.ARMOR, 30.0);
    }

    public static GammaBeastEntity spawn(ServerLevel level, net.minecraft.world.phys.Vec3 at, float yaw) {
        // Placement happens before addFreshEntity so the first tick already has the right position
        // and rotations.
        GammaBeastEntity e = new GammaBeastEntity(BeastRegistry.GAMMA_BEAST.get(), level);
        e.place(at.x, at.y, at.z, yaw);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults match the field defaults: cinematic, patrol, no clip, full intensity and no
        // held player.
        super.defineSynchedData(builder);
        builder.define(MODE, Mode.CINEMATIC.ordinal());
        builder.define(STATE, HuntState.PATROL.ordinal());
        builder.define(ACTION, BruteAction.NONE.ordinal());
        builder.define(ACTION_START, 0);
        builder.define(INTENSITY, 1f);
        builder.define(HELD, -1);
    }

    @Override
    protected void registerGoals() {
        // No goals: all movement is driven from customServerAiStep.
    }

    private ServerLevel server() {
        // The cast holds only on the server; every caller runs on a server path.
        return (ServerLevel) level();
    }

    // ===================================================================
    // Public contract
    // ===================================================================
    public Mode mode() {
        // Reads the synced value so it also works on clients; an out-of-range ordinal is clamped
        // to the nearest mode.
        return Mode.values()[Mth.clamp(entityData.get(MODE), 0, Mode.values().length - 1)];
    }

    public void setMode(Mode m) {
        // A null mode is ignored, leaving everything as it was.
        if (m == null) return;
        if (victim != null) endKill(false); // leaving the mode mid-grab restores the player
        this.mode = m;
        entityData.set(MODE, m.ordinal());
        // Removing first and adding only for HUNT keeps the beast in HUNTERS at most once, even
        // when setMode(HUNT) is called twice.
        if (!level().isClientSide) {
            HUNTERS.remove(this);
            if (m == Mode.HUNT) {
                HUNTERS.add(this);
                BeastSenses.arm();
            }
        }
        // Any mode change drops cinematic goals, momentum, the path and the stuck timer, so the
        // new mode starts from rest.
        cineGoal = null;
        halt();
        path = null;
        resetProgress();
        switch (m) {
            // Chase restarts its run from zero speed; the waypoint index is left as setChasePath
            // set it.
            case CHASE -> {
                chaseHalted = false;
                curSpeed = 0;
                playAction(BruteAction.CHARGE, 1f);
            }
            case HUNT -> {
                // Hunting turns physics back on and starts at the nearest patrol point without a
                // pause.
                ghost(false);
                patrol(nearestPatrol(position()), false);
            }
            case DOWN -> {
                // Down releases any held player and holds the down clip; customServerAiStep
                // replays it if something else replaced it.
                release();
                playAction(BruteAction.DOWN, 1f);
            }
            default -> { }
        }
    }

    /** Starts an action clip, synced to clients; the server also plays its sound. */
    public void playAction(BruteAction a, float intensity) {
        // Null means no clip; intensity is clamped to 0..1.
        if (a == null) a = BruteAction.NONE;
        float k = Mth.clamp(intensity, 0f, 1f);
        // Replaying the same looping clip keeps ACTION_START, so the loop continues without
        // restarting; one-shot clips always restart.
        if (a == action && a.loop && level() != null) {
            entityData.set(INTENSITY, k); // a running loop only updates its intensity
            return;
        }
        this.action = a;
        entityData.set(ACTION, a.ordinal());
        // Start time is the truncated game time; actionTicks subtracts the same truncated value.
        entityData.set(ACTION_START, (int) level().getGameTime());
        entityData.set(INTENSITY, k);
        // Sounds play on the server only, so each is heard once by everyone nearby.
        if (!level().isClientSide) actionSound(a);
    }

    public BruteAction action() {
        // Reads the synced ordinal, so clients see the clip the server chose.
        return BruteAction.byId(entityData.get(ACTION));
    }

    public float actionTicks(float partial) {
        // Elapsed ticks since the clip started plus the partial tick, never negative: started at
        // 100, now 112 and partial 0.5 give 12.5.
        int start = entityData.get(ACTION_START);
        return Math.max(0, (int) level().getGameTime() - start) + partial;
    }

    public float actionIntensity() {
        return entityData.get(INTENSITY);
    }

    public static int actionLength(BruteAction a) {
        int i = a.ordinal();
        // Clip lengths come from BruteSockets.TICKS by ordinal, rounded and at least 1; an ordinal
        // past the table gives 1. A table value of 17.4 gives 17.
        return i < BruteSockets.TICKS.length ? Math.max(1, Math.round(BruteSockets.TICKS[i])) : 1;
    }

    /** True once a one-shot clip has played out. */
    public boolean actionDone() {
        BruteAction a = action();
        // Looping clips never finish; a one-shot finishes once the elapsed whole ticks reach its
        // length.
        return !a.loop && actionTicks(0) >= actionLength(a);
    }

    // ----- The Hunt -----
    public void setHunt(HuntConfig config) {
        // Installing a config forgets clues, the last checked spot, the target, the fit timer and
        // any stare; hits and grace are kept.
        this.hunt = config;
        clues.clear();
        lastSpot = -1;
        huntTarget = null;
        fitAt = -1;
        spotting = null;
        // Only a beast already hunting on the server restarts its patrol; otherwise setMode(HUNT)
        // does that later.
        if (mode == Mode.HUNT && !level().isClientSide) patrol(nearestPatrol(position()), false);
    }

    public HuntConfig huntConfig() {
        return hunt;
    }

    // ----- Chase mode -----
    public void setChasePath(List<net.minecraft.world.phys.Vec3> waypoints, List<Obstacle> obstacles) {
        // Both lists are copied element by element into the beast's own lists, so later changes to
        // the arguments have no effect; null counts as empty.
        this.chasePath.clear();
        if (waypoints != null) this.chasePath.addAll(waypoints);
        this.obstacles.clear();
        if (obstacles != null) this.obstacles.addAll(obstacles);
        // Resets the road: no obstacle smashed, first waypoint, end not fired, standing start, no
        // swipe.
        this.smashed.clear();
        this.wp = 0;
        this.chaseHalted = false;
        this.pathEndFired = false;
        this.curSpeed = 0;
        this.swipeT = -1;
        this.swipeCool = 0;
        this.swipeAt = null;
        resetProgress();
    }

    public int chaseWaypoint() {
        return wp;
    }

    public boolean hazardHit(HazardKind kind) {
        // Refused on the client, outside HUNT, for a null kind, after MAX_HITS, mid-kill, or while
        // already stunned or enraged; canTakeHit reports the same conditions apart from side and
        // kind.
        if (level().isClientSide || mode != Mode.HUNT || kind == null || hits >= MAX_HITS
                || victim != null || state == HuntState.STUNNED || state == HuntState.ENRAGED) return false;
        // The hit counts before the stun starts, so the fourth hit still stuns and only a fifth is
        // refused.
        hits++;
        setState(HuntState.STUNNED);
        halt();
        // Water shocks, C4 blasts.
        BruteAction stun = kind == HazardKind.WATER
                ? BruteAction.STUN_SHOCK : BruteAction.STUN_BLAST;
        // A looping stun lasts STUN_TICKS; a one-shot lasts its clip length clamped to 60..90, so
        // a 75-tick clip stuns 75 ticks and a 40-tick clip 60.
        stunFor = stun.loop ? STUN_TICKS : Mth.clamp(actionLength(stun), STUN_TICKS, 90);
        playAction(stun, 1f);
        var sl = server();
        sl.playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 3f, 0.5f);
        sl.playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 2.5f, 0.6f);
        // The listener is called last, after the stun state is in place.
        Consumer<HazardKind> l = hitListener;
        if (l != null) l.accept(kind);
        return true;
    }

    public int hitsTaken() {
        return hits;
    }

    public void setHitsTaken(int n) {
        // Clamped to 0..MAX_HITS.
        this.hits = Mth.clamp(n, 0, MAX_HITS);
    }

    public boolean canTakeHit() {
        return mode == Mode.HUNT && hits < MAX_HITS && victim == null
                && state != HuntState.STUNNED && state != HuntState.ENRAGED;
    }

    // ----- Grab & kill -----
    public void grab(ServerPlayer p) {
        // Eases the player into the grip over 6 ticks without starting a kill; the player stays
        // until release.
        hold(p, 6);
        heldByQuest = true;
    }

    public void release() {
        // The field is cleared before the player is touched; gravity is restored and the fall
        // distance reset so the time spent held is not counted as falling.
        ServerPlayer p = held;
        held = null;
        heldByQuest = false;
        entityData.set(HELD, -1);
        if (p != null) {
            p.setNoGravity(false);
            p.resetFallDistance();
            StoryHold.release(p);
        }
    }

    public ServerPlayer held() {
        return held;
    }

    public int heldId() {
        // Read from synced data, so it also works on clients, where held is never set.
        return entityData.get(HELD);
    }

    public boolean isKilling() {
        return victim != null;
    }

    /** Fired when a player is caught, at the start of the grab. */
    public void onCatch(Consumer<ServerPlayer> listener) {
        this.catchListener = listener;
    }

    public void onKill(Consumer<ServerPlayer> listener) {
        this.killListener = listener;
    }

    public void onHit(Consumer<HazardKind> listener) {
        this.hitListener = listener;
    }

    public void onSmash(Consumer<String> listener) {
        this.smashListener = listener;
    }

    public void onPathEnd(Runnable listener) {
        this.pathEndListener = listener;
    }

    public void setParticipants(Predicate<ServerPlayer> filter) {
        // Null restores the accept-everyone filter.
        this.participants = filter == null ? p -> true : filter;
    }

    /** Exempt a player from all hunt perception for a while; ticks <= 0 clears it. */
    public void grace(ServerPlayer p, int ticks) {
        // Null players are ignored; zero or negative ticks lift any grace at once.
        if (p == null) return;
        if (ticks <= 0) graceUntil.remove(p.getUUID());
        else graceUntil.put(p.getUUID(), level().getGameTime() + ticks);
        // A graced player stops being the hunt target immediately.
        if (huntTarget == p) huntTarget = null;
    }

    public boolean hasGrace(ServerPlayer p) {
        Long until = p == null ? null : graceUntil.get(p.getUUID());
        // Strict comparison: grace ends on the tick equal to its end time; housekeeping removes
        // the entry later.
        return until != null && level().getGameTime() < until;
    }

    // ----- Hunt events -----
    /** True when the hunting beast is free to act and the player stands close behind it,
     * unseen. */
    public boolean canBeEngagedFrom(ServerPlayer p) {
        // Refused for null, outside HUNT, mid-kill, in the CHASE, ENRAGED or KILL states, and for
        // players not eligible, which includes hidden ones.
        if (p == null || mode != Mode.HUNT || victim != null
                || state == HuntState.CHASE || state == HuntState.ENRAGED || state == HuntState.KILL
                || !eligible(p)) return false;
        double dx = p.getX() - getX(), dz = p.getZ() - getZ();
        // Within 3 blocks horizontally (9 is 3 squared) and 2 vertically.
        if (dx * dx + dz * dz > 9.0 || Math.abs(p.getY() - getY()) > 2.0) return false;
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // Forward vector for a Minecraft yaw, where 0 faces +Z: (−sin, cos).
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double d = Math.sqrt(dx * dx + dz * dz);
        boolean behind = d < 1e-3 || (dx * fx + dz * fz) / d < -0.26;  // ~>105deg off the nose
        // Being behind is not enough: a player the beast currently sees, for instance through the
        // point-blank rule in sees, does not count.
        return behind && !sees(p);
    }

    public boolean hearNoise(net.minecraft.world.phys.Vec3 at, float loudness) {
        // Ignored on clients, outside HUNT and for zero or negative loudness.
        if (at == null || level().isClientSide || mode != Mode.HUNT || loudness <= 0) return false;
        // Range scales with loudness: 0.5 reaches 6 blocks from the beast's eyes.
        double range = HEAR_RANGE * loudness;
        if (at.distanceToSqr(getEyePosition()) > range * range) return false;
        // An accepted noise becomes a clue and may change the hunt state through heard.
        heard(at);
        return true;
    }

    public HuntState huntState() {
        return state;
    }

    /** Client-synced state. Server logic uses {@link #huntState()}. */
    public HuntState syncedHuntState() {
        // Clamped like mode(), so an unexpected ordinal maps to a valid state.
        return HuntState.values()[Mth.clamp(entityData.get(STATE), 0, HuntState.values().length - 1)];
    }

    public ServerPlayer huntTarget() {
        return huntTarget;
    }

    public net.minecraft.world.phys.Vec3 lastSeen() {
        return lastSeen;
    }

    // ----- Cinematic primitives -----
    public void place(double x, double y, double z, float yaw) {
        // Setting the previous-tick rotations too keeps clients from interpolating a turn from the
        // old facing.
        moveTo(x, y, z, yaw, 0f);
        setYRot(yaw);
        yBodyRot = yaw;
        yBodyRotO = yaw;
        setYHeadRot(yaw);
        yHeadRotO = yaw;
        // Placement stops motion and forgets the path and stuck timer.
        halt();
        path = null;
        resetProgress();
    }

    public void face(net.minecraft.world.phys.Vec3 at) {
        // Turns instantly toward the target's horizontal direction; previous rotations are left
        // alone, so clients blend the turn over a tick.
        float yaw = yawTo(at);
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
    }

    public void cineMove(net.minecraft.world.phys.Vec3 at, double speed) {
        // cineTick drives toward the goal only in CINEMATIC mode; a null goal stops motion now.
        this.cineGoal = at;
        this.cineSpeed = Math.max(0, speed);
        if (at == null) halt();
    }

    public boolean cineArrived() {
        // Also true when no move was ever requested.
        return cineGoal == null;
    }

    public void ghost(boolean on) {
        // Ghosted, the body passes through blocks and does not fall; cineTick then steers Y
        // directly.
        this.noPhysics = on;
        setNoGravity(on);
    }

    // ----- Shared lifecycle -----
    public void resetHunt() {
        // Unlike setHunt, keeps the config but also clears hits, grace, the last seen position and
        // the check cooldown.
        hits = 0;
        clues.clear();
        graceUntil.clear();
        huntTarget = null;
        lastSeen = null;
        lastSpot = -1;
        lastCheck = Long.MIN_VALUE / 2;
        // Only a hunting beast walks back to the nearest patrol point.
        if (mode == Mode.HUNT) patrol(nearestPatrol(position()), false);
    }

    /** Sight check: view cone, then an eye ray or a torso ray. Hidden players are seen only
     * when their spot allows it. */
    public boolean sees(ServerPlayer p) {
        // Players outside perception and the one in the grip are never seen.
        if (!perceivable(p) || p == held) return false;
        // Hidden players skip the range, cone and rays; BeastSpots alone decides.
        if (BeastSpots.isHidden(p))
            return BeastSpots.peekSeenBy(p, this);
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        var to = p.getEyePosition().subtract(eye);
        if (to.lengthSqr() > VIEW_RANGE * VIEW_RANGE) return false;
        // Horizontal distance only; the cone ignores height, and within 1.5 blocks horizontally
        // any direction passes.
        double h = Math.sqrt(to.x * to.x + to.z * to.z);
        // Point blank skips the cone test.
        if (h > 1.5) {
            float yaw = getYHeadRot() * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
            // Facing is the head yaw, not the body yaw, so glances from lookAround widen what is
            // seen.
            if ((to.x * fx + to.z * fz) / h < VIEW_COS) return false;
        }
        // Either the eye ray or a ray to 55% of the player's height must be free of colliding
        // blocks; fluids do not block.
        return clear(eye, p.getEyePosition())
                || clear(eye, new net.minecraft.world.phys.Vec3(p.getX(), p.getY() + p.getBbHeight() * 0.55, p.getZ()));
    }

    // ===================================================================
    // Client ticking
    // ===================================================================
    @Override
    public void tick() {
        // Server logic runs through customServerAiStep from super.tick; this override adds only
        // the client walk tracking and hook.
        super.tick();
        if (level().isClientSide) {
            clientMotion();
            // The volatile hook is read once into a local, so a reassignment between the null
            // check and the call cannot slip in.
            var hook = clientTick;
            if (hook != null) hook.accept(this);
        }
    }

    /** Tracks actual movement for the client walk cycle. */
    private void clientMotion() {
        double dx = getX() - clientLastX, dy = getY() - clientLastY, dz = getZ() - clientLastZ;
        // The first client tick records the position only.
        if (!clientPlaced) { clientPlaced = true; dx = dy = dz = 0; }
        // Only horizontal distance feeds the walk cycle.
        float moved = (float) Math.sqrt(dx * dx + dz * dz);
        // A teleport must never spike the walk cycle.
        if (moved > 4f) { moved = 0f; dy = 0; }
        clientLastX = getX();
        clientLastY = getY();
        clientLastZ = getZ();
        clientLimbPosO = clientLimbPos;
        clientLimbPos += moved;
        // Eases speed halfway toward this tick's step: steps of 0.3 from rest give 0.15, then
        // 0.225.
        clientSpeed += (moved - clientSpeed) * 0.5f;
        clientVy = (float) dy;
    }

    // ===================================================================
    // Server ticking
    // ===================================================================
    @Override
    protected void customServerAiStep() {
        // Runs on the server only; with no vanilla goals, everything below decides the beast's
        // behaviour.
        super.customServerAiStep();
        // Cleared each tick and set again by drive, so the watchdog sees only this tick's intent.
        moveIntent = false;
        // Distance actually walked; drives the carry cycle.
        double wdx = getX() - walkedX, wdz = getZ() - walkedZ;
        double step = Math.sqrt(wdx * wdx + wdz * wdz);
        // Steps of 4 blocks or more are teleports and do not advance the carry cycle.
        walked += step < 4 ? step : 0; // ignore teleports
        walkedX = getX();
        walkedZ = getZ();
        var sl = server();
        long now = sl.getGameTime();
        // Every 16th tick, using the tick counter's low four bits.
        if ((tickCount & 15) == 0) housekeeping(sl, now);
        // A kill in progress overrides the mode's behaviour.
        if (victim != null) {
            killTick(sl);
        } else {
            switch (mode) {
                case CINEMATIC -> cineTick();
                case CHASE -> chaseTick(sl);
                case HUNT -> huntTick(sl, now);
                // DOWN holds still and replays the down clip if something changed it.
                case DOWN -> { halt(); if (action != BruteAction.DOWN) playAction(BruteAction.DOWN, 1f); }
            }
        }
        // The held player is moved after the mode tick so the grip follows this tick's clip and
        // yaw.
        holdTick();
        // Runs last so it sees whether anything this tick tried to move.
        watchdog();
    }

    private void housekeeping(ServerLevel sl, long now) {
        // Expired graces, stale clues and missile records older than 200 ticks are dropped.
        graceUntil.values().removeIf(t -> t <= now);
        clues.removeIf(c -> now - c.time() > CLUE_LIFE);
        missiles.values().removeIf(t -> now - t > 200);
        // Hard-bound the per-player maps.
        if (lastPos.size() > 32) {
            // All three maps are cleared together once the position map passes 32 players; listen
            // starts tracking again, which skips one call's footstep and landing noise per player.
            lastPos.clear();
            lastFall.clear();
            noiseQuiet.clear();
        }
    }

    // ----- Cinematic -----
    private void cineTick() {
        // No goal means stand still.
        if (cineGoal == null) { halt(); return; }
        double dx = cineGoal.x - getX(), dz = cineGoal.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Arrival is judged horizontally within half a block; height does not count.
        if (d < 0.5) {
            cineGoal = null;
            halt();
            return;
        }
        // Turns at most 20° per tick toward the goal while moving.
        float yaw = Mth.approachDegrees(getYRot(), yawTo(cineGoal), 20f);
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
        // Speed never exceeds the remaining distance, so the last step lands on the goal instead
        // of passing it.
        double v = Math.min(cineSpeed, d);
        // Ghosted motion also drives Y toward the goal, since there is no gravity.
        net.minecraft.world.phys.Vec3 dm = getDeltaMovement();
        double vy = noPhysics ? (cineGoal.y - getY()) * 0.3 : dm.y;
        // Horizontal velocity points straight at the goal whatever the facing.
        setDeltaMovement(dx / d * v, vy, dz / d * v);
    }

    // ----- Chase -----
    private void chaseTick(ServerLevel sl) {
        // A halted or empty road keeps the beast still.
        if (chaseHalted || chasePath.isEmpty()) { halt(); return; }
        // Past the last waypoint: stop, and on the first such tick leave charge or smash clips and
        // fire the end listener.
        if (wp >= chasePath.size()) {
            halt();
            if (!pathEndFired) {
                pathEndFired = true;
                if (action == BruteAction.CHARGE || action == BruteAction.SMASH_OBSTACLE)
                    playAction(BruteAction.NONE, 1f);
                Runnable r = pathEndListener;
                if (r != null) r.run();
            }
            return;
        }
        // Touching an eligible player starts a kill at once.
        ServerPlayer touched = touching();
        if (touched == null) {
            // A slightly wider reach counts only with a clear line from the shoulder.
            ServerPlayer near = touching(CHASE_GRAB_REACH);
            // The wider reach needs a clear ray from 2.2 blocks up on the beast to 1 block up on
            // the player.
            if (near != null && clear(position().add(0, 2.2, 0), near.position().add(0, 1, 0)))
                touched = near;
        }
        if (touched != null) { startKill(touched); return; }
        // A strike that lands also starts a kill; a swipe winding up does not stop the run.
        if (chaseSwipe(sl)) return;
        net.minecraft.world.phys.Vec3 at = chasePath.get(wp);
        // A waypoint counts as reached when close, or once the beast has moved past it.
        net.minecraft.world.phys.Vec3 prev = wp > 0 ? chasePath.get(wp - 1) : null;
        double dx = at.x - getX(), dz = at.z - getZ();
        // The waypoint counts as passed when the beast lies beyond it along the segment from the
        // previous waypoint: previous (0,0), waypoint (10,0) and the beast at x = 11 give 1 × 10 >
        // 0.
        boolean passed = prev != null
                && (getX() - at.x) * (at.x - prev.x) + (getZ() - at.z) * (at.z - prev.z) > 0.0;
        // Reached within 1.6 blocks or passed; the progress timer restarts so the watchdog
        // measures each leg afresh.
        if (dx * dx + dz * dz < 1.6 * 1.6 || passed) { wp++; resetProgress(); return; }
        for (Obstacle o : obstacles) {
            if (smashed.contains(o.id())) continue;
            double ox = o.at().x - getX(), oz = o.at().z - getZ();
            // Smashes every unsmashed obstacle within 3.5 blocks horizontally whose point lies
            // within 5 blocks of 2 blocks above the feet.
            if (ox * ox + oz * oz < SMASH_REACH * SMASH_REACH && Math.abs(o.at().y - (getY() + 2)) < 5) smash(sl, o);
        }
        // After a smash or swipe clip ends the charge clip returns; any other clip is replaced
        // with charge.
        if (action == BruteAction.SMASH_OBSTACLE && actionDone())
            playAction(BruteAction.CHARGE, 1f);
        else if (action != BruteAction.CHARGE && action != BruteAction.SMASH_OBSTACLE)
            playAction(BruteAction.CHARGE, 1f);
        // Speed target from the gap to the nearest eligible player, eased 20% per tick: from 0.05
        // toward 0.28 the next tick gives 0.096.
        double want = chaseSpeed(nearestGap());
        if (action == BruteAction.SMASH_OBSTACLE) want *= 0.9;
        curSpeed += (want - curSpeed) * 0.2;
        ServerPlayer prey = homeTarget();
        // A homing target is aimed at on the beast's own height, so only yaw changes; otherwise
        // the road's waypoint is followed at a gentler 9° per tick.
        if (prey != null)
            drive(new net.minecraft.world.phys.Vec3(prey.getX(), getY(), prey.getZ()), curSpeed, CHASE_HOME_TURN);
        else
            drive(at, curSpeed, 9f);
    }

    /** Nearest reachable player in front of the beast within the home range, or null. */
    private ServerPlayer homeTarget() {
        ServerPlayer best = null;
        // Starts at the range squared, so only closer players qualify and each accepted one
        // tightens the bound.
        double bd = CHASE_HOME_RANGE * CHASE_HOME_RANGE;
        net.minecraft.world.phys.Vec3 chest = position().add(0, 2.2, 0);
        for (ServerPlayer p : candidates()) {
            // Players more than 3 blocks above or below are skipped.
            if (!eligible(p) || Math.abs(p.getY() - getY()) > 3) continue;
            double dx = p.getX() - getX(), dz = p.getZ() - getZ();
            double d = dx * dx + dz * dz;
            if (d >= bd) continue;
            // A yaw difference beyond CHASE_HOME_CONE leaves out only players well behind.
            if (Math.abs(Mth.wrapDegrees(yawTo(p.position()) - getYRot())) > CHASE_HOME_CONE) continue;
            if (!clear(chest, p.position().add(0, 1, 0))) continue;
            // Players at the road's end or past it are not homed on.
            if (pastPathEnd(p)) continue;
            bd = d;
            best = p;
        }
        return best;
    }

    /** True when the player is at or beyond the end of the chase path. */
    private boolean pastPathEnd(ServerPlayer p) {
        int n = chasePath.size();
        // Needs a last segment; with fewer than two waypoints nobody counts as past the end.
        if (n < 2) return false;
        net.minecraft.world.phys.Vec3 last = chasePath.get(n - 1), prev = chasePath.get(n - 2);
        double dx = last.x - prev.x, dz = last.z - prev.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Projection of the player onto the last segment's direction, measured from the last
        // waypoint, above −1.5: last (10,0), previous (0,0) and the player at x = 9 give −10/10 =
        // −1, so the player counts. A zero-length last segment gives false.
        return len > 1e-4 && ((p.getX() - last.x) * dx + (p.getZ() - last.z) * dz) / len > -1.5;
    }

    /** Side swipe at a player close beside or behind the charge: winds up, then grabs if the
     * player is still in reach. Returns true when a kill started. */
    private boolean chaseSwipe(ServerLevel sl) {
        // Winding up: the strike comes on the call where swipeT reaches SWIPE_WIND, seven calls
        // after the start.
        if (swipeT >= 0) {
            if (++swipeT < SWIPE_WIND) return false;
            ServerPlayer v = swipeAt;
            swipeT = -1;
            swipeAt = null;
            // The cooldown starts at the strike whether or not it lands.
            swipeCool = SWIPE_COOL;
            sl.playSound(null, getX(), getY() + 2.5, getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 2f, 0.5f);
            // Re-validate at the strike: the player may have stepped out during the wind-up.
            if (v != null && eligible(v) && v.level() == level()
                    && Math.abs(v.getY() - getY()) < 3.5
                    && Math.hypot(v.getX() - getX(), v.getZ() - getZ()) <= SWIPE_HIT
                    && Math.abs(Mth.wrapDegrees(yawTo(v.position()) - getYRot())) < 125
                    && clear(position().add(0, 2.2, 0), v.position().add(0, 1, 0))) {
                // The strike lands only if the player is still eligible, in this level, within 3.5
                // blocks vertically and SWIPE_HIT horizontally, within 125° of the yaw and in
                // clear line from the chest.
                startKill(v);
                return true;
            }
            return false;
        }
        // The cooldown counts down only while no swipe is winding up.
        if (swipeCool > 0) { swipeCool--; return false; }
        float yawR = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yawR), fz = Mth.cos(yawR);
        for (ServerPlayer p : candidates()) {
            if (!eligible(p) || Math.abs(p.getY() - getY()) > 3) continue;
            // ahead is the distance along the facing; side is the absolute distance across it.
            double dx = p.getX() - getX(), dz = p.getZ() - getZ(), ahead = dx * fx + dz * fz;
            double side = Math.abs(dx * fz - dz * fx);
            // A player within SWIPE_RANGE qualifies when less than 1.8 blocks ahead or more than 1
            // block to the side, so someone squarely in front at 2 to 3 blocks is left to the
            // touch grab.
            if (dx * dx + dz * dz <= SWIPE_RANGE * SWIPE_RANGE && (ahead < 1.8 || side > 1.0)
                    && !pastPathEnd(p)
                    && clear(position().add(0, 2.2, 0), p.position().add(0, 1, 0))) {
                swipeT = 0;
                swipeAt = p;
                // The swipe reuses the obstacle-smash clip.
                playAction(BruteAction.SMASH_OBSTACLE, 1f);
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 1.6f, 1.3f);
                // Starting a swipe never starts a kill, so the run continues this tick.
                return false;
            }
        }
        return false;
    }

    /** Chase speed by gap to the nearest player: a smoothstep ramp from CHASE_NEAR_SPEED to
     * CHASE_SPEED up to CHASE_GAP, then up to CHASE_FAR_SPEED at CHASE_FAR. */
    public static double chaseSpeed(double gap) {
        // Below CHASE_NEAR the clamp holds CHASE_NEAR_SPEED; a gap of 4.5 gives t = 0.5,
        // smooth(0.5) = 0.5 and a speed of 0.265.
        if (gap <= CHASE_GAP)
            return CHASE_NEAR_SPEED
                    + (CHASE_SPEED - CHASE_NEAR_SPEED) * smooth(Mth.clamp((gap - CHASE_NEAR) / (CHASE_GAP - CHASE_NEAR), 0.0, 1.0));
        // Beyond CHASE_GAP the second ramp applies: a gap of 11 gives t = 0.5 and 0.34; 16 or more
        // gives 0.4.
        return CHASE_SPEED
                + (CHASE_FAR_SPEED - CHASE_SPEED) * smooth(Mth.clamp((gap - CHASE_GAP) / (CHASE_FAR - CHASE_GAP), 0.0, 1.0));
    }

    /** Smoothstep ease-in-out. */
    private static double smooth(double k) {
        // Zero slope at both ends: smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
        return k * k * (3.0 - 2.0 * k);
    }

    /**
     * 99 when no eligible player exists, which chaseSpeed turns into the top speed.
     */
    private double nearestGap() {
        double best = 99;
        for (ServerPlayer p : candidates()) if (eligible(p)) best = Math.min(best, p.distanceTo(this));
        return best;
    }

    private void smash(ServerLevel sl, Obstacle o) {
        // Recorded first, so the loop in chaseTick never smashes the same obstacle twice.
        smashed.add(o.id());
        playAction(BruteAction.SMASH_OBSTACLE, 1f);
        net.minecraft.world.phys.Vec3 c = o.at();
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 3f, 0.5f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.5f);
        sl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 2, 0.6, 0.6, 0.6, 0);
        shakeNear(24, 12, 0.5f);
        Consumer<String> l = smashListener;
        if (l != null) l.accept(o.id());
    }

    // ----- The Hunt brain -----
    private void huntTick(ServerLevel sl, long now) {
        // Without a config the hunting beast stands still.
        HuntConfig cfg = hunt;
        if (cfg == null) { halt(); return; }
        // stateT counts ticks in the current state or phase; swatCool counts down only here, so
        // swats cool only while hunting.
        stateT++;
        if (swatCool > 0) swatCool--;
        boolean ch = charging();
        if (ch != trapsIgnored) { // while charging, water is not avoided
            trapsIgnored = ch;
            // A zero malus lets the path search cross water while charging; otherwise the type's
            // default returns, and the path is dropped so the change takes effect.
            setPathfindingMalus(PathType.WATER, ch ? 0 : PathType.WATER.getMalus());
            setPathfindingMalus(PathType.WATER_BORDER, ch ? 0 : PathType.WATER_BORDER.getMalus());
            path = null;
        }
        // Stunned and killing are not interrupted by contact or perception.
        if (state != HuntState.STUNNED && state != HuntState.KILL) {
            // Contact with an eligible player starts a kill before anything else.
            ServerPlayer touched = touching();
            if (touched != null) { startKill(touched); return; }
            listen(now);
            scanMissiles(now);
            // Sight is skipped while chasing or enraged, which track players themselves, while
            // ripping a spot or looking inside, and while carrying a prop to throw.
            if (state != HuntState.CHASE && state != HuntState.ENRAGED
                    && !(state == HuntState.CHECK_SPOT && phase >= 2)
                    && !(state == HuntState.REACT && phase == 3 && carried != null)) {
                ServerPlayer seen = nearestSeen();
                // During a check, a hidden player is left to the check itself.
                if (seen != null && state == HuntState.CHECK_SPOT && BeastSpots.isHidden(seen))
                    seen = null;
                // The shooter that provoked a reaction is chased on sight.
                if (seen != null && state == HuntState.REACT && seen == reactShooter) beginChase(seen);
                else if (spotTick(seen)) { swatResume(); return; }
            }
        }
        switch (state) {
            case PATROL -> patrolTick(cfg, now);
            case INVESTIGATE -> investigateTick(cfg, now);
            case CHASE -> chaseHuntTick(cfg);
            case CHECK_SPOT -> checkTick(sl, cfg, now);
            case STUNNED -> stunTick(sl);
            case ENRAGED -> enrageTick(cfg, now);
            // Reached only when the state says KILL but no kill runs, since an active kill
            // bypasses huntTick; falls back to patrol.
            case KILL -> { patrol(nearestPatrol(position()), false); }
            case REACT -> reactTick(sl);
            case FIT -> fitTick(sl);
        }
        // Runs after the state tick so a swat clip that finished this tick is replaced straight
        // away.
        swatResume();
        // Out of the hunt bounds: move back in.
        if (cfg.bounds() != null && !cfg.bounds().inflate(2).contains(position())) unstick();
    }

    /**
     * Every state change drops a carried prop, resets phase, stateT, path and stuck timer, and
     * syncs STATE; states that take over the beast also end any stare.
     */
    private void setState(HuntState s) {
        dropCarried();
        if (s == HuntState.CHASE || s == HuntState.ENRAGED || s == HuntState.STUNNED
                || s == HuntState.KILL) { spotting = null; spotT = 0; }
        this.state = s;
        this.phase = 0;
        this.stateT = 0;
        entityData.set(STATE, s.ordinal());
        path = null;
        resetProgress();
    }

    // ----- Patrol -----
    private void patrol(int index, boolean pause) {
        // Patrol always restarts through setState, so a pause or walk starts clean.
        setState(HuntState.PATROL);
        HuntConfig cfg = hunt;
        int n = cfg == null ? 0 : cfg.patrol().size();
        // floorMod wraps any index into range: with 4 points, index 5 gives 1 and −1 gives 3; no
        // points gives 0.
        pi = n == 0 ? 0 : Math.floorMod(index, n);
        phase = pause ? 1 : 0;
        // With a pause the beast stands at the point first; otherwise a non-idle clip is cleared
        // and it walks.
        if (pause) startPause();
        else if (action != BruteAction.NONE) playAction(BruteAction.NONE, 1f);
    }

    /** Stand at the patrol point for a random time, sniffing or looking around. */
    private void startPause() {
        halt();
        // 28 to 63 ticks.
        pauseTicks = PAUSE_MIN + random.nextInt(PAUSE_SPREAD);
        playAction(random.nextBoolean() ? BruteAction.SNIFF : BruteAction.LOOK_AROUND, 1f);
        // stateT restarts here too because patrolTick also calls this on arrival, mid-state.
        stateT = 0;
    }

    private void patrolTick(HuntConfig cfg, long now) {
        // An empty patrol list keeps the beast still.
        if (cfg.patrol().isEmpty()) { halt(); return; }
        // patrolT counts only while patrolling, so fits come after time spent patrolling.
        patrolT++;
        // The first patrol tick after a reset picks a threshold from 900 to 1799.
        if (fitAt < 0) fitAt = FIT_MIN + random.nextInt(FIT_MAX - FIT_MIN);
        if (phase == 0) {
            Vec3 at = cfg.patrol().get(pi);
            // Walks to the point; arrival is within 1.5 blocks.
            if (steer(at, PATROL_SPEED, 1.5, 12f)) {
                // A fit is due only when there has been no recent clue.
                if (patrolT >= fitAt && now - lastClueTime > 200) { startFit(); return; }
                phase = 1;
                startPause();
            }
            return;
        }
        // Pause at the point, then maybe check a spot, otherwise walk on.
        halt();
        lookAround(25);
        // When the pause runs out a spot check may start; otherwise the next point is taken in
        // order.
        if (stateT >= pauseTicks) {
            if (tryCheck(position(), CHECK_CHANCE_PATROL, now)) return;
            pi = (pi + 1) % cfg.patrol().size();
            phase = 0;
            playAction(BruteAction.NONE, 1f);
        }
    }

    /** Random glances only — the body stays still, the head scans. */
    private void lookAround(int every) {
        // Fires on ticks 1, 26, 51 and so on for every = 25, turning the head up to 75° either
        // side of the body toward a point 6 blocks out and one block below the eyes.
        if (stateT % every == 1) {
            float yaw = getYRot() + (random.nextFloat() - 0.5f) * 150f;
            double r = 6;
            getLookControl().setLookAt(getX() - Mth.sin(yaw * Mth.DEG_TO_RAD) * r,
                    getEyeY() - 1, getZ() + Mth.cos(yaw * Mth.DEG_TO_RAD) * r, 10f, 30f);
        }
    }

    // ----- Investigate: listen → approach → sniff → check or leave -----
    private void investigate(net.minecraft.world.phys.Vec3 at, boolean chased) {
        // The goal is clamped one block inside the hunt bounds.
        setState(HuntState.INVESTIGATE);
        goal = clampIn(at);
        fromChase = chased;
        // A chased investigation goes straight to walking; otherwise the beast stops, plays the
        // listen clip and faces the noise.
        if (chased) {
            phase = 1; // skip the listen and go straight there
            playAction(BruteAction.NONE, 1f);
        } else {
            halt();
            playAction(BruteAction.LISTEN, 1f);
            getLookControl().setLookAt(at.x, at.y + 1, at.z, 30f, 30f);
        }
    }

    private void investigateTick(HuntConfig cfg, long now) {
        // Phase 0 listens, phase 1 walks to the goal, any later phase sniffs and decides.
        switch (phase) {
            case 0 -> {
                halt();
                getLookControl().setLookAt(goal.x, goal.y + 1, goal.z, 30f, 30f);
                // Listening lasts the clip length but no more than 30 ticks.
                if (stateT >= Math.min(30, actionLength(BruteAction.LISTEN))) {
                    phase = 1;
                    stateT = 0;
                    playAction(BruteAction.NONE, 1f);
                }
            }
            case 1 -> {
                // Faster when following a player that slipped out of sight.
                if (steer(goal, fromChase ? INVESTIGATE_SPEED * 1.3 : INVESTIGATE_SPEED, 1.8, 12f)
                        || stateT > 400) {
                    phase = 2;
                    stateT = 0;
                    halt();
                    playAction(BruteAction.SNIFF, 1f);
                }
            }
            default -> {
                halt();
                lookAround(22);
                // After SNIFF_TICKS of sniffing a nearby spot may be checked; otherwise patrol
                // resumes at the nearest point.
                if (stateT >= SNIFF_TICKS) {
                    if (tryCheck(goal, CHECK_CHANCE_SEARCH, now)) return;
                    patrol(nearestPatrol(position()), false);
                }
            }
        }
    }

    // ----- Chase: roar, then charge the last seen position -----
    private void beginChase(ServerPlayer p) {
        // setState(CHASE) also ends any stare before the roar.
        setState(HuntState.CHASE);
        huntTarget = p;
        lastSeen = p.position();
        lostT = 0;
        halt();
        face(p.position());
        // The roar phase lasts the roar clip but at most 12 ticks.
        roarTicks = Math.min(SIGHT_ROAR_TICKS, actionLength(BruteAction.ROAR));
        playAction(BruteAction.ROAR, 1f);
        // A strong clue marks where the chase began.
        clue(p.position(), 2f);
        shakeNear(20, 14, 0.35f);
    }

    private void chaseHuntTick(HuntConfig cfg) {
        ServerPlayer t = huntTarget;
        // Sight of the current target needs it alive, in this level and seen by sees.
        boolean vis = t != null && t.isAlive() && t.level() == level() && sees(t);
        if (vis) {
            lastSeen = t.position();
            lostT = 0;
            // Each tick of sight adds a weak clue at the player's position.
            clue(lastSeen, 0.2f);
        } else {
            lostT++;
            // Another visible player takes over the chase at once, without a new roar.
            ServerPlayer other = nearestSeen();
            if (other != null) { huntTarget = other; lastSeen = other.position(); lostT = 0; vis = true; }
        }
        if (phase == 0) {
            // Roar in place, turning toward the target.
            halt();
            // Turns up to 15° per tick during the roar.
            float yaw = Mth.approachDegrees(getYRot(), yawTo(lastSeen), 15f);
            setYRot(yaw);
            yBodyRot = yaw;
            getLookControl().setLookAt(lastSeen.x, lastSeen.y + 1.5, lastSeen.z, 30f, 30f);
            if (stateT >= roarTicks) {
                phase = 1;
                stateT = 0;
                // Charging starts from 0.10 so the speed eases in.
                curSpeed = 0.10;
                playAction(BruteAction.CHARGE, 1f);
            }
            return;
        }
        // More than LOSE_TICKS without sight of anyone turns the chase into a fast investigation
        // of the last seen point.
        if (lostT > LOSE_TICKS) { investigate(lastSeen, true); return; }
        // A fast burst first, then the regular charge speed.
        double want = stateT < CHARGE_BURST_TICKS ? RAPID_CHARGE_SPEED : HUNT_CHARGE_SPEED;
        // Eased 30% per tick: from 0.10 toward 0.35 the next tick gives 0.175.
        curSpeed += (want - curSpeed) * 0.3;
        // Arrival is within 1.2 blocks of lastSeen; while the player stays visible lastSeen keeps
        // moving and the charge goes on.
        boolean arrived = steer(lastSeen, curSpeed, 1.2, 12f);
        if (arrived && !vis) // reached the last known position without sight: search it
            investigate(lastSeen, true);
    }

    // ----- Spot checking -----
    private boolean tryCheck(net.minecraft.world.phys.Vec3 around, float chance, long now) {
        HuntConfig cfg = hunt;
        // No config, no spots, a rip within the last CHECK_COOLDOWN ticks or a failed chance roll
        // skips the check.
        if (cfg == null || cfg.spots().isEmpty() || now - lastCheck < CHECK_COOLDOWN
                || random.nextFloat() >= chance) return false;
        // No qualifying spot also skips it.
        int i = pickSpot(around, now);
        if (i < 0) return false;
        beginCheck(i, false);
        return true;
    }

    private void beginCheck(int i, boolean fast) {
        // setState drops any carried prop and sets phase 0, the walk to the spot.
        setState(HuntState.CHECK_SPOT);
        spot = i;
        ripped = false;
        checkFast = fast;
        // A fast check charges; a normal one walks with no clip.
        playAction(fast ? BruteAction.CHARGE : BruteAction.NONE, 1f);
    }

    /** Weighted random spot near {@code around}: nearer spots and recent clues weigh more; the
     * last checked and broken spots are skipped. Returns -1 when none qualifies. */
    private int pickSpot(net.minecraft.world.phys.Vec3 around, long now) {
        HuntConfig cfg = hunt;
        // Weights stay zero for skipped spots, so the roulette below never picks them.
        int n = cfg.spots().size();
        double[] w = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            BlockPos sp = cfg.spots().get(i);
            // The spot checked last and spots BeastSpots reports broken are skipped.
            if (i == lastSpot || BeastSpots.isBroken(server(), sp)) continue;
            Vec3 c = Vec3.atCenterOf(sp);
            double dx = c.x - around.x, dz = c.z - around.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Spots more than CHECK_RADIUS away horizontally or more than 6 blocks vertically are
            // out.
            if (d > CHECK_RADIUS || Math.abs(c.y - around.y) > 6) continue;
            double s = 1;
            for (Clue k : clues) {
                long age = now - k.time();
                // Each clue within 6 blocks (36 is 6 squared) adds four times its weight, faded by
                // age: a weight-1 clue 600 ticks old adds 2.
                if (age < CLUE_LIFE && k.at().distanceToSqr(c) < 36)
                    s += 4 * k.weight() * (1 - age / (double) CLUE_LIFE);
            }
            // Distance halves the weight at the edge: with no clues a spot 10 blocks away weighs
            // 0.75; with that clue, 3 × 0.75 = 2.25.
            w[i] = s * (1 - 0.5 * d / CHECK_RADIUS);
            total += w[i];
        }
        if (total <= 0) return -1;
        // Roulette selection: a random point in the total is walked down through the weights until
        // it drops to zero or below.
        double r = random.nextDouble() * total;
        int last = -1;
        for (int i = 0; i < n; i++) {
            if (w[i] <= 0) continue;
            last = i;
            r -= w[i];
            if (r <= 0) return i;
        }
        // Rounding can leave r slightly positive after the last weight; the last weighted spot is
        // returned then.
        return last;
    }

    /** Walk to the spot's front, turn to it, rip it open, then look inside. */
    private void checkTick(ServerLevel sl, HuntConfig cfg, long now) {
        // An index outside the current spot list, for example after setHunt replaced it, ends the
        // check.
        if (spot < 0 || spot >= cfg.spots().size()) { patrol(nearestPatrol(position()), false); return; }
        BlockPos sp = cfg.spots().get(spot);
        // Falls back to the spot block's bottom centre when no front is configured for this index.
        Vec3 front = spot < cfg.spotFronts().size() ? cfg.spotFronts().get(spot) : Vec3.atBottomCenterOf(sp);
        Vec3 c = Vec3.atCenterOf(sp);
        switch (phase) {
            case 0 -> {
                // Phase 0 walks or charges to within 0.9 blocks of the front.
                if (steer(front, checkFast ? HUNT_CHARGE_SPEED : INVESTIGATE_SPEED, 0.9, 12f)) {
                    phase = 1;
                    stateT = 0;
                    // A fast check's charge clip stops on arrival.
                    if (action == BruteAction.CHARGE) playAction(BruteAction.NONE, 1f);
                } else if (stateT > 400) {
                    patrol(nearestPatrol(position()), false);
                }
            }
            case 1 -> {
                halt();
                float want = yawTo(c);
                float yaw = Mth.approachDegrees(getYRot(), want, 12f);
                setYRot(yaw);
                yBodyRot = yaw;
                getLookControl().setLookAt(c.x, c.y, c.z, 30f, 30f);
                // Turns 12° per tick and starts ripping only after at least 8 ticks and once
                // facing within 5° of the spot.
                if (stateT >= 8 && Math.abs(Mth.wrapDegrees(want - yaw)) < 5f) {
                    phase = 2;
                    stateT = 0;
                    // The rip lands 17 ticks into the smash clip.
                    ripTick = Math.max(1, Math.round(17.2f));
                    playAction(BruteAction.SMASH_SPOT, 1f);
                }
            }
            case 2 -> {
                halt();
                // The rip happens once, on the first tick at or after ripTick.
                if (!ripped && stateT >= ripTick) {
                    ripped = true;
                    // The cooldown and the skip-last rule both start at the rip.
                    lastCheck = now;
                    lastSpot = spot;
                    sl.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.4f, 0.6f);
                    sl.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 2f, 0.6f);
                    shakeNear(14, 8, 0.3f);
                    // A player BeastSpots returns from inside who is alive and a participant is
                    // grabbed at once; grace and eligibility are not consulted here.
                    ServerPlayer inside = BeastSpots.breakOpen(sl, sp);
                    if (inside != null && inside.isAlive() && participants.test(inside)) {
                        startKill(inside);
                        return;
                    }
                }
                // Once the smash clip finishes, the look-inside clip plays.
                if (ripped && actionDone()) {
                    phase = 3;
                    stateT = 0;
                    playAction(BruteAction.CHECK_EMPTY, 1f);
                }
            }
            default -> {
                halt();
                // A sound plays once, on tick 22 of the look.
                if (stateT == Math.round(22.4f))
                    sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.RAVAGER_STUNNED, SoundSource.HOSTILE, 1.6f, 0.75f);
                // Patrol then resumes at the point after the nearest one.
                if (actionDone()) patrol(nearestPatrol(position()) + 1, false);
            }
        }
    }

    // ----- Stun and enrage -----
    private void stunTick(ServerLevel sl) {
        halt();
        // Sparks every 5 ticks, only for the water stun clip.
        if (stateT % 5 == 0 && action == BruteAction.STUN_SHOCK)
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.4, getZ(), 10, 0.8, 1.4, 0.8, 0.2);
        // When the stun ends the beast enrages with a roar of at most 40 ticks.
        if (stateT >= stunFor) {
            setState(HuntState.ENRAGED);
            roarTicks = Math.min(40, actionLength(BruteAction.ENRAGED_ROAR));
            playAction(BruteAction.ENRAGED_ROAR, 1f);
            shakeNear(28, 20, 0.5f);
            // The enraged target is whoever it sees now, else a clue from the last 300 ticks, else
            // nothing.
            huntTarget = nearestSeen();
            goal = huntTarget != null ? huntTarget.position() : recentClue(300);
        }
    }

    private void enrageTick(HuntConfig cfg, long now) {
        if (phase == 0) {
            halt();
            // Turns toward the goal during the roar, 10° per tick, when there is one.
            if (goal != null) {
                float yaw = Mth.approachDegrees(getYRot(), yawTo(goal), 10f);
                setYRot(yaw);
                yBodyRot = yaw;
            }
            if (stateT >= roarTicks) {
                phase = 1;
                stateT = 0;
                // The enraged charge lasts ENRAGE_TICKS from the end of the roar and starts at
                // 0.15.
                enrageEnd = ENRAGE_TICKS;
                curSpeed = 0.15;
                playAction(BruteAction.CHARGE, 1f);
            }
            return;
        }
        // Rage ends by forgetting the target and pausing at the nearest patrol point.
        if (stateT >= enrageEnd) {
            huntTarget = null;
            patrol(nearestPatrol(position()), true);
            return;
        }
        // Seeing someone re-aims the charge at them each tick.
        ServerPlayer seen = nearestSeen();
        if (seen != null) {
            huntTarget = seen;
            goal = seen.position();
            lastSeen = goal;
        } else if (goal == null) {
            Vec3 c = recentClue(200);
            goal = c != null ? c
                    : cfg.patrol().isEmpty() ? null : cfg.patrol().get(pi = (pi + 1) % cfg.patrol().size());
        }
        if (goal == null) { halt(); return; }
        // Eased 20% per tick toward ENRAGE_SPEED.
        curSpeed += (ENRAGE_SPEED - curSpeed) * 0.2;
        // Reaching a goal with nobody in sight moves on to the next patrol point, so the charge
        // runs the patrol route.
        if (steer(goal, curSpeed, 1.4, 16f) && seen == null)
            goal = cfg.patrol().isEmpty() ? null : cfg.patrol().get(pi = (pi + 1) % cfg.patrol().size());
    }

    // ----- Clues and hearing -----
    private Vec3 recentClue(int maxAge) {
        // Uses the latest clue only, and only when it is no older than maxAge ticks.
        return lastClue != null && level().getGameTime() - lastClueTime <= maxAge ? lastClue : null;
    }

    private void clue(Vec3 at, float weight) {
        long now = level().getGameTime();
        // Above 32 clues the oldest is dropped.
        clues.add(new Clue(at, now, weight));
        if (clues.size() > 32) clues.remove(0);
        // The latest clue is also tracked separately, so recentClue works without scanning the
        // list.
        lastClue = at;
        lastClueTime = now;
    }

    /** Footsteps and hard landings of nearby players become noises. */
    private void listen(long now) {
        // Runs every unstunned hunt tick for every candidate player, hidden or not, so positions
        // and fall distances stay current.
        for (ServerPlayer p : candidates()) {
            UUID id = p.getUUID();
            double[] last = lastPos.get(id);
            double moved = 0;
            // The step is the horizontal distance since the last call; the first call for a player
            // only records the position.
            if (last != null) {
                double dx = p.getX() - last[0], dz = p.getZ() - last[1];
                moved = Math.sqrt(dx * dx + dz * dz);
                last[0] = p.getX();
                last[1] = p.getZ();
            } else {
                lastPos.put(id, new double[]{p.getX(), p.getZ()});
            }
            // Stores this tick's fall distance and keeps the previous one, which survives the
            // reset the game makes on landing.
            Float fallPrev = lastFall.put(id, p.fallDistance);
            if (!eligible(p) || moved > 4) continue; // moved > 4 is a teleport
            float loud = 0;
            // Per-tick step thresholds: over 0.12 while sprinting is a sprint; over 0.08 while not
            // crouching is a walk; a crouching, non-sprinting player makes no footstep noise.
            if (p.isSprinting() && moved > 0.12) loud = SPRINT_LOUDNESS;
            else if (!p.isCrouching() && moved > 0.08) loud = WALK_LOUDNESS;
            // A landing needs at least LOUD_FALL of fall on the previous call and ground now; it
            // can be louder than a sprint, capped at 1.6.
            if (fallPrev != null && fallPrev >= LOUD_FALL && p.onGround())
                loud = Math.max(loud, Math.min(1.6f, 0.6f + fallPrev * 0.1f));
            if (loud <= 0) continue;
            Long quiet = noiseQuiet.get(id);
            // A player heard within the last 20 ticks stays unheard.
            if (quiet != null && now < quiet) continue;
            double range = HEAR_RANGE * loud;
            if (p.position().distanceToSqr(getEyePosition()) <= range * range) {
                // Each heard noise mutes that player for 20 ticks.
                noiseQuiet.put(id, now + 20);
                heard(p.position());
            }
        }
    }

    private void heard(Vec3 at) {
        // Every noise becomes a full-weight clue before the state decides what to do.
        clue(at, 1f);
        switch (state) {
            // Patrol turns to listen; during the sniff phase an investigation restarts at the new
            // noise, while listening or walking it only retargets.
            case PATROL -> investigate(at, false);
            case INVESTIGATE -> {
                if (phase == 2) investigate(at, false);
                else goal = clampIn(at);
            }
            // While chasing, a noise moves the last seen point only after sight has been lost.
            case CHASE -> { if (lostT > 0) lastSeen = at; }
            // A check is abandoned for a noise only while still walking to the spot.
            case CHECK_SPOT -> { if (phase == 0) investigate(at, false); }
            // Enraged, a noise retargets unless the current target is in sight.
            case ENRAGED -> { if (huntTarget == null || !sees(huntTarget)) goal = at; }
            // A reaction gives way to a noise only in its look and roar phases, not while
            // flinching or throwing.
            case REACT -> { if (phase == 1 || phase == 2) investigate(at, false); }
            // A fit is interrupted by any noise.
            case FIT -> investigate(at, false);
            default -> { }
        }
    }

    private boolean charging() {
        // Charging means the running phase of CHASE or ENRAGED; it lifts the water malus and lets
        // props count as passable.
        return mode == Mode.HUNT && phase >= 1 && (state == HuntState.CHASE || state == HuntState.ENRAGED);
    }

    // ----- Spotting -----
    /** Ticks of sight needed to spot a player at distance d. */
    public static float spotNeed(double d) {
        // Up to 3 blocks: 5 ticks.
        if (d <= 3) return SPOT_CLOSE;
        // From 3 to 8 blocks, linear from 5 to 15; at 5.5 blocks, 10.
        if (d <= 8) return SPOT_CLOSE + (SPOT_NEAR - SPOT_CLOSE) * (float) ((d - 3) / 5);
        // Beyond 8, linear from 15 to 24, reached at 32 blocks; at 20 blocks, 19.5.
        return SPOT_NEAR + (SPOT_FAR - SPOT_NEAR) * (float) Mth.clamp((d - 8) / 24, 0.0, 1.0);
    }

    /** Fills the spotting meter while a player is seen and drains it otherwise. Returns true
     * while the spotting stare owns the beast this tick. */
    private boolean spotTick(ServerPlayer seen) {
        ServerLevel sl = server();
        if (seen != null) {
            // A new player halves the meter rather than resetting it, and the cues start over.
            if (seen != spotting) {
                spotting = seen;
                spotT *= 0.5f;
                spotPeak = spotT;
                spotCued = false;
                spotBeat = false;
            }
            // spotAt follows the player while seen, so a later investigation starts at the last
            // point of contact.
            spotAt = seen.position();
            // The need is recomputed each tick from the current distance.
            float need = spotNeed(seen.distanceTo(this));
            // Reacting or investigating beasts fill the meter 1.6 per tick, otherwise 1.
            float rate = state != HuntState.REACT && state != HuntState.INVESTIGATE ? 1f : 1.6f;
            if (seen.distanceToSqr(this) < GLINT_RANGE * GLINT_RANGE && glint.test(seen)) rate *= GLINT_RATE;
            spotT += rate;
            spotPeak = Math.max(spotPeak, spotT);
            if (!spotCued) {
                spotCued = true;
                seen.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1f, 0.75f);
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.PIGLIN_BRUTE_ANGRY, SoundSource.HOSTILE, 1.6f, 0.45f);
                // The flinch clip replaces only idle, sniff and look-around clips.
                if (action == BruteAction.NONE || action == BruteAction.SNIFF || action == BruteAction.LOOK_AROUND)
                    playAction(BruteAction.PROJECTILE_FLINCH, 1f);
            } else if (!spotBeat && spotT >= need * 0.6f) {
                spotBeat = true;
                seen.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.2f, 0.95f);
            }
            // While the meter runs, the beast stands and turns toward the player at 10° per tick.
            halt();
            stareAt(spotAt, 10f);
            // Full meter: a hidden player in a listed spot triggers a fast check with a roar, a
            // visible player triggers a chase, and the meter resets either way.
            if (spotT >= need) {
                spotting = null;
                spotT = 0;
                int i = BeastSpots.isHidden(seen) ? spotIndex(seen) : -1;
                if (i >= 0) {
                    beginCheck(i, true);
                    sl.playSound(null, getX(), getEyeY(), getZ(), LabSounds.ROAR.get(), SoundSource.HOSTILE, 3f, 1f);
                } else if (!BeastSpots.isHidden(seen)) {
                    beginChase(seen);
                }
            }
            // True on the spotting tick too; the newly started state runs from the next tick.
            return true;
        }
        if (spotting == null) return false;
        // Without sight the meter drains one per tick, and the stare continues while it is
        // positive and the player lives.
        spotT -= SPOT_DRAIN;
        if (spotT > 0 && spotting.isAlive()) {
            halt();
            if (spotAt != null) stareAt(spotAt, 8f);
            return true;
        }
        // A long enough look sends the beast to investigate where the player was.
        boolean goodLook = spotPeak >= spotNeed(spotting.distanceTo(this)) * 0.35f;
        Vec3 at = spotAt;
        spotting = null;
        spotT = 0;
        if (goodLook && at != null) {
            clue(at, 1.5f);
            // Investigated as a followed chase: no listen and faster walking, after a strong clue
            // at the point.
            investigate(at, true);
        } else if (action == BruteAction.PROJECTILE_FLINCH) {
            playAction(BruteAction.NONE, 1f);
        }
        return false;
    }

    private void stareAt(Vec3 at, float turn) {
        // Turns at most turn degrees per tick; the head looks 1.4 blocks above the point.
        float yaw = Mth.approachDegrees(getYRot(), yawTo(at), turn);
        setYRot(yaw);
        yBodyRot = yaw;
        getLookControl().setLookAt(at.x, at.y + 1.4, at.z, 40f, 40f);
    }

    private int spotIndex(ServerPlayer p) {
        // Matches the player's spot block against the configured list; -1 when the player has no
        // spot, no config exists or the block is not listed.
        BlockPos sp = BeastSpots.spotOf(p);
        HuntConfig cfg = hunt;
        return sp != null && cfg != null ? cfg.spots().indexOf(sp) : -1;
    }

    // ----- Reactions to projectiles, beams and hits -----
    void react(Vec3 look, ServerPlayer shooter, boolean landing) {
        // Ignored on clients, outside HUNT, without a config and mid-kill.
        if (look == null || level().isClientSide || mode != Mode.HUNT || hunt == null || victim != null) return;
        long now = level().getGameTime();
        switch (state) {
            // Chasing, stunned, enraged and killing beasts ignore disturbances.
            case CHASE, STUNNED, ENRAGED, KILL -> { return; }
            // A check ignores them once the rip phase has started.
            case CHECK_SPOT -> { if (phase >= 2) return; }
            case REACT -> {
                // A throw in progress is never interrupted.
                if (phase == 3) return;
                // A landing during the flinch only moves the point being turned to.
                if (landing && phase == 0) {
                    reactAt = look;
                    reactLanding = true;
                    return;
                }
                // Otherwise a repeat within 3 blocks of the current point (9 is 3 squared) or
                // within 12 ticks of the last reaction is ignored; && binds before ||.
                if (reactAt != null && reactAt.distanceToSqr(look) < 9 || now - lastReact < 12) return;
            }
            default -> { }
        }
        // Across all states reactions are at least 6 ticks apart.
        if (now - lastReact < 6) return;
        lastReact = now;
        clue(look, 0.5f);
        // setState restarts phase 0, the flinch, before the reaction's data is set.
        setState(HuntState.REACT);
        reactAt = look;
        reactShooter = shooter;
        reactLanding = landing;
        playAction(BruteAction.PROJECTILE_FLINCH, 1f);
        getLookControl().setLookAt(look.x, look.y, look.z, 60f, 40f);
        server().playSound(null, getX(), getEyeY(), getZ(), SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 1.6f, 0.5f);
    }

    /** Flinch and turn, look and listen, roar, then maybe throw a prop. */
    private void reactTick(ServerLevel sl) {
        halt();
        // Without a point the beast reacts toward where it stands.
        Vec3 at = reactAt != null ? reactAt : position();
        switch (phase) {
            case 0 -> {
                float want = yawTo(at);
                float yaw = Mth.approachDegrees(getYRot(), want, 24f);
                setYRot(yaw);
                yBodyRot = yaw;
                getLookControl().setLookAt(at.x, at.y + 0.5, at.z, 60f, 40f);
                // Leaves the flinch when the clip (at least 10 ticks) is over and facing is within
                // 12°, or after 24 ticks regardless; && binds before ||.
                if (stateT >= Math.max(10, actionLength(BruteAction.PROJECTILE_FLINCH))
                        && Math.abs(Mth.wrapDegrees(want - yaw)) < 12f || stateT >= 24) {
                    phase = 1;
                    stateT = 0;
                    playAction(BruteAction.LISTEN, 1f);
                }
            }
            case 1 -> {
                // Stares 30 ticks at the point, then glances around until REACT_LOOK_TICKS.
                if (stateT < 30) {
                    stareAt(at, 6f);
                } else {
                    if (stateT == 30) playAction(BruteAction.LOOK_AROUND, 1f);
                    lookAround(16);
                }
                // At the end of the look, a landing more than 4 blocks away (16 is 4 squared) is
                // investigated; anything else gets a roar.
                if (stateT >= REACT_LOOK_TICKS) {
                    double dx = at.x - getX(), dz = at.z - getZ();
                    // A far landing gets investigated instead of roared at.
                    if (reactLanding && dx * dx + dz * dz > 16) {
                        investigate(at, true);
                        return;
                    }
                    phase = 2;
                    stateT = 0;
                    // The roar lasts its clip length clamped to 20..40 ticks.
                    reactRoar = Mth.clamp(actionLength(BruteAction.ROAR), 20, 40);
                    playAction(BruteAction.ROAR, 1f);
                    shakeNear(20, 12, 0.3f);
                }
            }
            case 2 -> {
                if (stateT >= reactRoar) {
                    // After the roar a 40% roll may start a throw at the point when a prop is in
                    // reach; otherwise patrol resumes.
                    if (random.nextFloat() < 0.4f && startThrow(at)) return;
                    patrol(nearestPatrol(position()), false);
                }
            }
            // Phase 3, set by startThrow, runs the throw.
            default -> throwTick(sl);
        }
    }

    void projectileImpact(Projectile pr, Vec3 at, boolean onHim) {
        // Ignored outside HUNT, on clients and for null projectiles; the beast's own projectiles
        // do nothing.
        if (mode != Mode.HUNT || level().isClientSide || pr == null) return;
        Entity owner = pr.getOwner();
        if (owner == this) return;
        ServerPlayer shooter = owner instanceof ServerPlayer sp ? sp : null;
        // A hit on the beast is recorded so scanMissiles does not react to the same projectile
        // again, then the reaction turns toward where it came from.
        if (onHim) {
            missiles.put(pr.getId(), level().getGameTime());
            react(origin(pr, owner), shooter, false);
            return;
        }
        // A landing counts within LANDING_NEAR horizontally and 5 blocks vertically, and the beast
        // turns to the landing point.
        double dx = at.x - getX(), dz = at.z - getZ();
        if (dx * dx + dz * dz <= LANDING_NEAR * LANDING_NEAR && Math.abs(at.y - getY()) < 5)
            react(at, shooter, true);
    }

    void beamNear(Vec3 from, Vec3 to, Entity source) {
        // Needs HUNT, the server and a source.
        if (mode != Mode.HUNT || level().isClientSide || source == null) return;
        long now = level().getGameTime();
        // The beast's box grown by BEAM_NEAR; beams must start within a further 64 blocks of it.
        AABB near = getBoundingBox().inflate(BEAM_NEAR);
        // At most one beam reaction every 10 ticks.
        if (now - lastBeam < 10 || !near.inflate(64).contains(from)) return;
        // The beam is cut at the first colliding block, so a beam ending in a wall counts only up
        // to the wall.
        BlockHitResult hr = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        Vec3 end = hr.getType() == HitResult.Type.MISS ? to : hr.getLocation();
        // Counts when it starts inside the box or its cut segment crosses the box.
        if (!near.contains(from) && near.clip(from, end).isEmpty()) return;
        lastBeam = now;
        // The reaction faces the source's eyes.
        react(source.getEyePosition(), source instanceof ServerPlayer sp ? sp : null, false);
    }

    /** Reacts to missiles about to pass close by, once per missile. */
    private void scanMissiles(long now) {
        // Runs on even ticks only.
        if ((tickCount & 1) != 0) return;
        AABB near = getBoundingBox().inflate(MISSILE_NEAR);
        // The search box is 6 blocks bigger than the reaction box, so fast missiles are found
        // before they arrive.
        for (Entity e : level().getEntities(this, near.inflate(6), GammaBeastEntity::isMissile)) {
            if (missiles.containsKey(e.getId())) continue;
            Vec3 at = e.position();
            Vec3 v = e.getDeltaMovement().scale(2);
            // Reacts when the missile is inside the box now or its path over the next two ticks
            // crosses it.
            if (!near.contains(at) && near.clip(at, at.add(v)).isEmpty()) continue;
            // Recorded before the owner check, so the beast's own missiles are not tested again
            // either.
            missiles.put(e.getId(), now);
            Entity owner = e instanceof Projectile pr ? pr.getOwner() : null;
            if (owner == this) continue;
            react(origin(e, owner), owner instanceof ServerPlayer sp ? sp : null, false);
        }
    }

    private static boolean isMissile(Entity e) {
        // Moving faster than 0.1 block per tick (0.01 is its square).
        return e.isAlive()
                && (e instanceof Projectile || e instanceof ThrownBaton || e instanceof ThrownVibraniumShield)
                && e.getDeltaMovement().lengthSqr() > 0.01;
    }

    /** Where a missile came from: the owner's eyes when near, else traced back along its flight. */
    private Vec3 origin(Entity e, Entity owner) {
        // An owner in this level within 48 blocks is taken as the origin.
        if (owner != null && owner != this && owner.level() == level() && owner.distanceToSqr(this) < 48 * 48)
            return owner.getEyePosition();
        Vec3 v = e.getDeltaMovement();
        // A nearly still missile is its own origin.
        if (v.lengthSqr() < 1e-4) return e.position();
        Vec3 at = e.position();
        // Otherwise traced 20 blocks back along the flight, stopping at the first colliding block.
        Vec3 back = at.subtract(v.normalize().scale(20));
        BlockHitResult hr = level().clip(new ClipContext(at, back, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hr.getType() == HitResult.Type.MISS ? back : hr.getLocation();
    }

    // ----- Fit -----
    private void startFit() {
        // setState drops any carried prop and ends the stare.
        setState(HuntState.FIT);
        halt();
        // The patrol counter restarts and the next threshold is picked now, so the fit does not
        // repeat on return.
        patrolT = 0;
        fitAt = FIT_MIN + random.nextInt(FIT_MAX - FIT_MIN);
        // At least 60 ticks, longer if the clip is.
        fitLen = Math.max(60, actionLength(BruteAction.FIT));
        fitFlung = 0;
        fitPrev = 0;
        playAction(BruteAction.FIT, 1f);
    }

    private void fitTick(ServerLevel sl) {
        halt();
        // Clip time now; impacts are detected between the previous tick and this one.
        float now = actionTicks(0);
        if (action == BruteAction.FIT) {
            // A positive value from BruteSockets.impact is taken as a fist landing with that
            // strength.
            float k = BruteSockets.impact(BruteAction.FIT.ordinal(), fitPrev, now);
            if (k > 0) pound(sl, k);
            // The roar plays once, when the clip crosses tick 70.
            if (crossed(fitPrev, now, 70f))
                sl.playSound(null, getX(), getEyeY(), getZ(), LabSounds.ROAR.get(), SoundSource.HOSTILE, 3.5f, 0.9f);
        }
        fitPrev = now;
        if (stateT >= fitLen) {
            // At the end a 35% roll may throw a prop toward a random point 9 blocks away;
            // otherwise patrol moves on to the next point.
            if (random.nextFloat() < 0.35f) {
                float a = random.nextFloat() * Mth.TWO_PI;
                if (startThrow(position().add(Mth.sin(a) * 9.0, 1, Mth.cos(a) * 9.0))) return;
            }
            patrol(pi + 1, false);
        }
    }

    /** A fist hitting the ground in front; strong hits fling a nearby prop. */
    private void pound(ServerLevel sl, float k) {
        // The fist lands 1.5 blocks ahead of the body.
        float r = yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        double x = getX() + fx * 1.5, z = getZ() + fz * 1.5;
        BlockState ground = sl.getBlockState(BlockPos.containing(x, getY() - 0.2, z));
        if (!ground.isAir())
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), x, getY() + 0.15, z,
                    (int) (16 + 30 * k), 0.7, 0.1, 0.7, 0.15);
        sl.playSound(null, x, getY(), z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 0.8f + k, 0.45f);
        // Hits of 0.85 or more fling the nearest prop within 3.5 blocks, at most two per fit.
        if (k >= 0.85f && fitFlung < 2) {
            BlockPos prop = nearestProp(3.5);
            if (prop != null) {
                fitFlung++;
                Vec3 away = Vec3.atCenterOf(prop).subtract(position());
                away = new Vec3(away.x, 0, away.z);
                // Flung away from the beast horizontally, or forward when the prop sits at its
                // centre.
                away = away.lengthSqr() < 1e-4 ? new Vec3(fx, 0, fz) : away.normalize();
                BeastProps.swat(sl, prop, away.scale(0.9).add(0, 0.45, 0), 30);
            }
        }
    }

    // ----- Prop throw -----
    private boolean startThrow(Vec3 target) {
        // Needs a prop within 3.2 blocks and a target; otherwise returns false without changing
        // state.
        BlockPos prop = nearestProp(3.2);
        if (prop == null || target == null) return false;
        setState(HuntState.REACT);
        // Phase 3 is set after setState, which resets phase to 0; reactTick sends phase 3 to
        // throwTick.
        phase = 3;
        throwFrom = prop;
        throwTarget = target;
        thrown = false;
        playAction(BruteAction.THROW, 1f);
        return true;
    }

    /** Lifts the prop into the grip at tick 9, carries it, and releases it at tick 23. */
    private void throwTick(ServerLevel sl) {
        float t = actionTicks(0);
        Vec3 tgt = throwTarget != null ? throwTarget : position();
        // Looks at the prop until clip tick 9, then at the target.
        Vec3 look = t < 9 && throwFrom != null ? Vec3.atCenterOf(throwFrom) : tgt;
        float yaw = Mth.approachDegrees(getYRot(), yawTo(look), 10f);
        setYRot(yaw);
        yBodyRot = yaw;
        getLookControl().setLookAt(look.x, look.y, look.z, 30f, 30f);
        // The lift is tried once: carried or thrown set afterwards blocks further tries.
        if (!thrown && carried == null && t >= 9) {
            BlockState s = throwFrom == null ? null : BeastProps.lift(sl, throwFrom);
            // A failed lift ends the attempt and the clip plays out empty.
            if (s == null) {
                thrown = true;
            } else {
                Vec3 g = gripWorld(0);
                // The carried block starts in the cell below the grip; if that is occupied the
                // prop's own cell is used instead.
                BlockPos cell = BlockPos.containing(g.x, g.y - 0.5, g.z);
                if (!sl.getBlockState(cell).isAir()) cell = throwFrom;
                if (sl.getBlockState(cell).isAir()) {
                    // Spawned as a falling block that drops no item, floating until released.
                    FallingBlockEntity f = FallingBlockEntity.fall(sl, cell, s);
                    f.disableDrop();
                    f.setNoGravity(true);
                    f.setDeltaMovement(Vec3.ZERO);
                    carried = f;
                } else {
                    thrown = true;
                }
            }
        }
        FallingBlockEntity f = carried;
        if (f != null) {
            Vec3 g = gripWorld(0);
            // While held it is pinned half a block below the grip each tick; hurtMarked sends the
            // change to clients.
            if (t < 23) {
                f.setPos(g.x, g.y - 0.5, g.z);
                f.setDeltaMovement(Vec3.ZERO);
                f.hurtMarked = true;
            } else {
                Vec3 d = tgt.subtract(g);
                double h = Math.sqrt(d.x * d.x + d.z * d.z);
                // Aimed horizontally at the target, or along the facing when the target is right
                // below the grip.
                Vec3 flat = h < 1e-3 ? new Vec3(-Mth.sin(yaw * Mth.DEG_TO_RAD), 0, Mth.cos(yaw * Mth.DEG_TO_RAD))
                        : new Vec3(d.x / h, 0, d.z / h);
                f.setNoGravity(false);
                // 1.15 blocks per tick forward and an upward kick of 0.18 plus 1.5% of the
                // distance, capped at 0.35: at 10 blocks, 0.33.
                f.setDeltaMovement(flat.scale(1.15).add(0, 0.18 + Math.min(0.35, h * 0.015), 0));
                f.hurtMarked = true;
                carried = null;
                thrown = true;
                sl.playSound(null, g.x, g.y, g.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.6f, 0.5f);
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6f, 0.6f);
            }
        }
        // The throw ends with the clip or after 80 ticks, dropping anything still held.
        if (actionDone() || stateT > 80) {
            dropCarried();
            patrol(nearestPatrol(position()), false);
        }
    }

    private void dropCarried() {
        // Cleared before the block is touched, so later calls do nothing; a live block gets
        // gravity and a small downward push.
        FallingBlockEntity f = carried;
        carried = null;
        if (f != null && f.isAlive()) {
            f.setNoGravity(false);
            f.setDeltaMovement(0, -0.1, 0);
            f.hurtMarked = true;
        }
    }

    /** Nearest swatable prop within r at foot or knee level, inside the hunt bounds. */
    private BlockPos nearestProp(double r) {
        HuntConfig cfg = hunt;
        BlockPos best = null;
        double bd = r * r;
        // Scans a square of half-width ceil(r) at foot level and one above, measuring horizontally
        // to cell centres.
        int ri = Mth.ceil(r);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int y0 = Mth.floor(getY());
        for (int dy = 0; dy <= 1; dy++)
            for (int dx = -ri; dx <= ri; dx++)
                for (int dz = -ri; dz <= ri; dz++) {
                    m.set(Mth.floor(getX()) + dx, y0 + dy, Mth.floor(getZ()) + dz);
                    double cx = m.getX() + 0.5 - getX(), cz = m.getZ() + 0.5 - getZ();
                    double d = cx * cx + cz * cz;
                    if (d < bd && BeastProps.swatable(level().getBlockState(m))
                            && (cfg == null || cfg.bounds() == null || cfg.bounds().contains(Vec3.atCenterOf(m)))) {
                        bd = d;
                        // The mutable position is copied, since it keeps changing.
                        best = m.immutable();
                    }
                }
        return best;
    }

    // ----- Kill -----
    private void startKill(ServerPlayer p) {
        // The kill takes over every mode tick until endKill.
        victim = p;
        killT = 0;
        killMode = mode;
        // Only hunting beasts change state; other modes keep theirs.
        if (mode == Mode.HUNT) setState(HuntState.KILL);
        halt();
        cineGoal = null;
        face(p.position());
        playAction(BruteAction.GRAB_KILL, 1f);
        // Eases the player into the grip over 9 ticks.
        hold(p, Math.max(2, Math.round(9f)));
        // A kill hold is not a quest hold.
        heldByQuest = false;
        // The victim stops being the hunt target.
        if (huntTarget == p) huntTarget = null;
        ServerLevel sl = server();
        sl.playSound(null, getX(), getEyeY(), getZ(), LabSounds.ROAR.get(), SoundSource.HOSTILE, 3f, 1f);
        shakeNear(20, 10, 0.4f);
        Consumer<ServerPlayer> l = catchListener;
        // The catch listener runs after the grab is set up.
        if (l != null) l.accept(p);
    }

    /** Two slams at ticks 27 and 43, the throw at tick 57. */
    private void killTick(ServerLevel sl) {
        halt();
        ServerPlayer p = victim;
        // A removed victim or one in another level ends the kill without a throw or the kill
        // listener.
        if (p == null || p.isRemoved() || p.level() != level()) { endKill(false); return; }
        float before = killT;
        // killT advances before the checks, so each threshold crossing fires on exactly one tick.
        float now = ++killT;
        if (crossed(before, now, 27f) || crossed(before, now, 43f)) {
            // Slam effects appear at the grip point, with dust from the block under it.
            Vec3 g = gripWorld(0);
            BlockState ground = sl.getBlockState(BlockPos.containing(g.x, getY() - 0.2, g.z));
            sl.playSound(null, g.x, getY(), g.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 2.5f, 0.6f);
            sl.playSound(null, g.x, getY(), g.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 2.5f, 0.5f);
            if (!ground.isAir())
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), g.x, getY() + 0.2, g.z, 30,
                        0.8, 0.2, 0.8, 0.15);
            // The victim gets a full-strength shake on top of the area shake.
            ScreenFx.shake(p, 10, 1f);
            shakeNear(16, 8, 0.45f);
        }
        if (crossed(before, now, 57f)) endKill(true);
    }

    private static boolean crossed(float before, float now, float at) {
        // True on the one step that reaches at: before 26 and now 27 with at 27 gives true; the
        // next step, 27 to 28, gives false.
        return before < at && now >= at;
    }

    private void endKill(boolean thrown) {
        ServerPlayer p = victim;
        victim = null;
        // Released only if the victim is still the held player.
        if (held == p) release();
        if (p != null && thrown) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            // Flung forward along the body yaw, 0.5 horizontally and 0.25 up.
            p.setDeltaMovement(-Mth.sin(yaw) * 0.5, 0.25, Mth.cos(yaw) * 0.5);
            p.hurtMarked = true;
            p.resetFallDistance();
            // Grace keeps the thrown player out of perception for CAUGHT_GRACE ticks.
            grace(p, CAUGHT_GRACE);
            Consumer<ServerPlayer> l = killListener;
            if (l != null) l.accept(p);
        }
        // A chase-mode kill ends the road.
        if (killMode == Mode.CHASE) chaseHalted = true;
        // Hunting resumes with a pause at the nearest patrol point.
        if (mode == Mode.HUNT && hunt != null) patrol(nearestPatrol(position()), true);
    }

    // ----- Holding a player in the grip -----
    private void hold(ServerPlayer p, int lerp) {
        // A different held player is released first; holding the same one again only restarts the
        // ease-in.
        if (held != null && held != p) release();
        held = p;
        heldFrom = p.position();
        heldT = 0;
        heldLerp = Math.max(1, lerp);
        entityData.set(HELD, p.getId());
        // Gravity is off while held; release turns it back on.
        p.setNoGravity(true);
        StoryHold.line(p, 10);
    }

    private void holdTick() {
        ServerPlayer p = held;
        if (p == null) return;
        // A removed, dead, out-of-level or spectating player is let go.
        if (p.isRemoved() || !p.isAlive() || p.level() != level() || p.isSpectator()) { release(); return; }
        heldT++;
        Vec3 g = gripWorld(0);
        // The player sits 1.2 blocks below the grip.
        Vec3 at = new Vec3(g.x, g.y - 1.2f, g.z);
        // During the ease-in the position blends from the start with smoothstep; at tick 3 of 6 it
        // is halfway.
        if (heldT < heldLerp && heldFrom != null) at = heldFrom.lerp(at, smooth((double) heldT / heldLerp));
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // The player faces the beast, opposite to its body yaw, with pitch held within ±30°.
        float yaw = Mth.wrapDegrees(yBodyRot + 180f);
        // Teleports when off target by more than 0.01 blocks, and every 10 ticks regardless.
        if (p.position().distanceToSqr(at) > 1e-4 || heldT % 10 == 1)
            p.connection.teleport(at.x, at.y, at.z, yaw, Mth.clamp(p.getXRot(), -30f, 30f));
        if (heldT % 5 == 1) StoryHold.line(p, 10);
    }

    /** World position of the grip socket for the current clip. */
    public Vec3 gripWorld(float partial) {
        // Socket offsets from BruteSockets are used as right, up and forward in blocks.
        BruteAction a = action();
        float[] s;
        if (a == BruteAction.CHARGE_CARRY) {
            // The carry clip is phased by distance walked, one cycle per 6.5 blocks: 9.75 blocks
            // gives phase 0.5.
            double ph = walked / 6.5;
            s = BruteSockets.cycle(a.ordinal(), (float) (ph - Math.floor(ph)), 2);
        } else {
            s = BruteSockets.grip(a.ordinal(), actionTicks(partial));
        }
        // Without a socket the grip sits 2.6 up and 1.1 ahead.
        if (s == null) s = new float[]{0f, 2.6f, 1.1f};
        // Uses the interpolated body yaw and position, so clients calling with a partial tick get
        // a smooth point.
        float yaw = Mth.rotLerp(partial, yBodyRotO, yBodyRot) * Mth.DEG_TO_RAD;
        // Right vector (cos, sin) and forward vector (−sin, cos) for a Minecraft yaw.
        double lx = Mth.cos(yaw), lz = Mth.sin(yaw);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        Vec3 feet = getPosition(partial);
        return new Vec3(feet.x + lx * s[0] + fx * s[2], feet.y + s[1], feet.z + lz * s[0] + fz * s[2]);
    }

    // ----- Player queries -----
    private List<ServerPlayer> candidates() {
        HuntConfig cfg = hunt;
        // Hunting with bounds searches the bounds grown by 2; otherwise within 96 blocks of the
        // beast.
        AABB box = mode == Mode.HUNT && cfg != null && cfg.bounds() != null ? cfg.bounds().inflate(2)
                : getBoundingBox().inflate(96);
        // Excludes dead, spectating and creative players and those the participant filter rejects.
        return server().getPlayers(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                && box.contains(p.position()) && participants.test(p));
    }

    private boolean eligible(ServerPlayer p) {
        // Perceivable and not hidden.
        return perceivable(p) && !BeastSpots.isHidden(p);
    }

    private boolean perceivable(ServerPlayer p) {
        // Also excludes other levels, graced players and the one in the grip.
        return p != null && p.isAlive() && !p.isSpectator() && !p.isCreative() && p.level() == level()
                && participants.test(p) && !hasGrace(p) && p != held;
    }

    private ServerPlayer nearestSeen() {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : candidates()) {
            double d = p.distanceToSqr(this);
            // sees is called only for players nearer than the best so far.
            if (d < bd && sees(p)) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    private ServerPlayer touching() {
        return touching(TOUCH_REACH);
    }

    private ServerPlayer touching(double r) {
        // Grown horizontally only; returns the first touching eligible player, not the nearest.
        AABB reach = getBoundingBox().inflate(r, 0, r);
        for (ServerPlayer p : candidates())
            if (eligible(p) && reach.intersects(p.getBoundingBox())) return p;
        return null;
    }

    private boolean clear(Vec3 from, Vec3 to) {
        // Only colliding blocks stop the ray; fluids do not.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    private void shakeNear(double range, int ticks, float strength) {
        // Every player in range is shaken, including ones outside the participant filter.
        for (ServerPlayer p : server().getPlayers(q -> q.distanceToSqr(this) < range * range)) {
            if (p == held) continue;
            // Strength runs from full at the beast to 30% at the edge: halfway out, 65%.
            float k = 1f - (float) (p.distanceTo(this) / range);
            ScreenFx.shake(p, ticks, strength * (0.3f + 0.7f * k));
        }
    }

    // ----- Movement -----
    private void halt() {
        Vec3 dm = getDeltaMovement();
        // Vertical motion is kept so the body still falls, unless ghosted.
        setDeltaMovement(0, noPhysics ? 0 : dm.y, 0);
        // Caps the smoothed speed so the next run eases in from near rest.
        curSpeed = Math.min(curSpeed, 0.05);
    }

    /** Moves toward {@code at}; true once within {@code arrive}. */
    private boolean steer(Vec3 at, double speed, double arrive, float turnRate) {
        double dx = at.x - getX(), dz = at.z - getZ();
        // Arrival is judged horizontally only and stops the body.
        if (dx * dx + dz * dz <= arrive * arrive) {
            halt();
            return true;
        }
        // Otherwise drives toward the next path node or the goal itself.
        drive(nextNode(at), speed, turnRate);
        return false;
    }

    private void drive(Vec3 to, double speed, float turnRate) {
        // Marks this tick as trying to move, for the watchdog.
        moveIntent = true;
        float want = yawTo(to);
        // A sidestep from unblock overrides the wanted yaw for its remaining ticks.
        if (sideT > 0) {
            sideT--;
            want = sideYaw;
        }
        // Turns at most turnRate degrees per tick.
        float yaw = Mth.approachDegrees(getYRot(), want, turnRate);
        setYRot(yaw);
        yBodyRot = yaw;
        // Slow down while still turning.
        float off = Math.abs(Mth.wrapDegrees(want - yaw));
        // Speed scales with the cosine of the remaining turn, never below 35%: 60° still to turn
        // gives half speed.
        double k = Mth.clamp(Math.cos(Math.toRadians(off)), 0.35, 1.0);
        double v = speed * k;
        // Velocity heads up to 40° beyond the body yaw toward the wanted direction, 20° in CHASE
        // mode or while charging, so movement leads the turn.
        float slip = mode != Mode.CHASE && !charging() ? 40f : 20f;
        float r = Mth.approachDegrees(yaw, want, slip) * Mth.DEG_TO_RAD;
        setDeltaMovement(-Mth.sin(r) * v, getDeltaMovement().y, Mth.cos(r) * v);
        // Outside cinematics the head looks ahead at the target.
        if (mode != Mode.CINEMATIC) getLookControl().setLookAt(to.x, getEyeY() - 0.5, to.z, 20f, 20f);
        if (mode == Mode.HUNT) {
            // Hunting also swats props ahead and handles wall contact.
            swatAhead(r, v);
            unblock(want);
        }
    }

    /** Next point to head for: straight at the goal when the way is clear (hunt only),
     * otherwise along a vanilla path with look-ahead shortcuts. */
    private Vec3 nextNode(Vec3 at) {
        if (mode == Mode.HUNT) {
            // The straight-line sweep is redone every 4 ticks, or when the goal moved more than a
            // block.
            if (tickCount >= sweepAt || directTo == null || directTo.distanceToSqr(at) > 1) {
                sweepAt = tickCount + 4;
                directTo = at;
                double dx = at.x - getX(), dz = at.z - getZ();
                // Only goals within 1.2 blocks of height and 24 blocks away are swept; others
                // count as blocked.
                int w = Math.abs(at.y - getY()) < 1.2 && dx * dx + dz * dz < 24 * 24 ? sweep(position(), at) : BLOCKED;
                // Props in the way allow the direct line only while charging, so they get swatted
                // on the run.
                directOk = w == CLEAR || w == PROPS && charging();
            }
            // A direct line skips the path, except during a sidestep.
            if (directOk && sideT <= 0) return at;
        }
        // A new path is built when there is none, the goal moved more than 2 blocks, or 20 ticks
        // have passed.
        if (path == null || pathGoal == null || pathGoal.distanceToSqr(at) > 4 || tickCount >= repathAt) {
            path = getNavigation().createPath(BlockPos.containing(at.x, at.y + 0.1, at.z), 1);
            pathIdx = 0;
            pathGoal = at;
            repathAt = tickCount + 20;
        }
        // No path: head straight for the goal.
        if (path == null) return at;
        // Offset from a node's corner to the body centre: width 1.6 gives (int) 2.6 = 2, so 1.0.
        double off = (int) (getBbWidth() + 1f) * 0.5;
        // Skips nodes already within a block horizontally and 1.5 vertically.
        while (pathIdx < path.getNodeCount()) {
            Node n = path.getNode(pathIdx);
            double ddx = n.x + off - getX(), ddz = n.z + off - getZ();
            if (ddx * ddx + ddz * ddz >= 1 || Math.abs(n.y - getY()) >= 1.5) break;
            pathIdx++;
        }
        // All nodes passed: head for the goal.
        if (pathIdx >= path.getNodeCount()) return at;
        // Hunting looks up to 5 nodes ahead every 3 ticks and jumps to the farthest one at about
        // the same height that a straight sweep finds clear.
        if (mode == Mode.HUNT && tickCount >= pullAt) {
            pullAt = tickCount + 3;
            int last = Math.min(path.getNodeCount() - 1, pathIdx + 5);
            for (int j = last; j > pathIdx; j--) {
                Node n = path.getNode(j);
                if (Math.abs(n.y - getY()) < 0.6 && sweep(position(), new Vec3(n.x + off, n.y, n.z + off)) == CLEAR) {
                    pathIdx = j;
                    break;
                }
            }
        }
        Node n = path.getNode(pathIdx);
        return new Vec3(n.x + off, n.y, n.z + off);
    }

    /** Sweeps the body along a straight line: CLEAR, PROPS (only swatable props in the way)
     * or BLOCKED. Missing floor and, unless charging, water also block. */
    private int sweep(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Samples every half block: a 3-block line gives 6 samples, the first half a block out.
        int n = Math.max(1, Mth.ceil(len / 0.5));
        // Half the body width plus 0.05.
        double hw = getBbWidth() * 0.5 + 0.05;
        boolean wet = charging();
        int worst = CLEAR;
        for (int i = 1; i <= n; i++) {
            double k = (double) i / n;
            double x = from.x + dx * k, z = from.z + dz * k;
            double y = from.y + (to.y - from.y) * k;
            // The tested box starts STEP_CLEAR above the ground line, so blocks the beast can step
            // up do not count.
            int w = blockers(new AABB(x - hw, y + STEP_CLEAR, z - hw, x + hw, y + getBbHeight() - 0.05, z + hw));
            // Stops at the first hard sample; PROPS samples keep the loop going in case something
            // worse follows.
            if (w == BLOCKED || !floorUnder(x, y, z) || !wet && wet(x, y, z)) return BLOCKED;
            worst = Math.max(worst, w);
        }
        return worst;
    }

    private int blockers(AABB box) {
        int worst = CLEAR;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The epsilon keeps a box ending exactly on a block edge from reaching into the next
        // block.
        int x1 = Mth.floor(box.maxX - 1e-7), y1 = Mth.floor(box.maxY - 1e-7), z1 = Mth.floor(box.maxZ - 1e-7);
        for (int x = Mth.floor(box.minX); x <= x1; x++)
            for (int z = Mth.floor(box.minZ); z <= z1; z++)
                for (int y = Mth.floor(box.minY); y <= y1; y++) {
                    BlockState s = level().getBlockState(m.set(x, y, z));
                    if (s.isAir()) continue;
                    VoxelShape shape = s.getCollisionShape(level(), m);
                    if (!shape.isEmpty() && touches(shape, m, box)) {
                        // Any non-swatable collider blocks; swatable ones only raise the result to
                        // PROPS.
                        if (!BeastProps.swatable(s)) return BLOCKED;
                        worst = PROPS;
                    }
                }
        return worst;
    }

    private static boolean touches(VoxelShape shape, BlockPos at, AABB box) {
        // Compares each piece of the shape, moved to the block, against the box.
        for (AABB b : shape.toAabbs())
            if (b.move(at).intersects(box)) return true;
        return false;
    }

    private boolean wet(double x, double y, double z) {
        // Fluid just above the feet or in the block below counts as wet.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y + 0.2), Mth.floor(z));
        if (!level().getFluidState(m).isEmpty()) return true;
        m.set(m.getX(), Mth.floor(y - 0.6), m.getZ());
        return !level().getFluidState(m).isEmpty();
    }

    /** True when there is fluid or a collidable block within three blocks below. */
    private boolean floorUnder(double x, double y, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 3; i++) {
            // Starts half a block under y, so the block the feet stand on is the first cell
            // tested.
            m.set(Mth.floor(x), Mth.floor(y - 0.5) - i, Mth.floor(z));
            BlockState s = level().getBlockState(m);
            if (!s.getFluidState().isEmpty() || !s.getCollisionShape(level(), m).isEmpty()) return true;
        }
        return false;
    }

    /** Knocks swatable props just ahead of the moving body out of the way. */
    private void swatAhead(float r, double v) {
        // Too slow, or swatted within the last 6 ticks: nothing.
        if (v < 0.04 || swatCool > 0) return;
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        AABB b = getBoundingBox();
        // A box the body's width, from just above the feet to 3 blocks up, pushed 0.7 ahead and
        // grown 0.1 sideways.
        AABB box = new AABB(b.minX, getY() + 0.05, b.minZ, b.maxX, getY() + 3, b.maxZ)
                .move(fx * 0.7, 0, fz * 0.7).inflate(0.1, 0, 0.1);
        HuntConfig cfg = hunt;
        List<BlockPos> hit = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++)
                for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                    BlockState s = level().getBlockState(m.set(x, y, z));
                    if (BeastProps.swatable(s) && touches(s.getCollisionShape(level(), m), m, box)
                            && (cfg == null || cfg.bounds() == null || cfg.bounds().contains(Vec3.atCenterOf(m)))) {
                        hit.add(m.immutable());
                        // Props stacked above the swept box go along.
                        for (int up = 1; up <= 2; up++) {
                            BlockPos a = m.above(up);
                            // Only blocks above the box are added here, so none is counted twice.
                            if (a.getY() > Mth.floor(box.maxY) && BeastProps.swatable(level().getBlockState(a)))
                                hit.add(a);
                        }
                    }
                }
        if (hit.isEmpty()) return;
        ServerLevel sl = server();
        swatCool = 6;
        // Pushed harder at speed: 0.31 blocks per tick gives 1.17.
        double force = 0.55 + v * 2;
        for (BlockPos at : hit) {
            double side = (random.nextDouble() - 0.5) * 0.8;
            // Each prop goes forward with a random sideways share of up to 0.4 and upward by 0.3
            // to 0.6.
            Vec3 push = new Vec3((fx + fz * side) * force, 0.3 + random.nextDouble() * 0.3, (fz - fx * side) * force);
            BeastProps.swat(sl, at, push, 16 + random.nextInt(12));
        }
        Vec3 c = Vec3.atCenterOf(hit.get(0));
        sl.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 8, 0.4, 0.4, 0.4, 0.05);
        shakeNear(16, 6, 0.25f);
        // Idle or charging clips switch to the smash clip, remembering which it was.
        if (action == BruteAction.NONE || action == BruteAction.CHARGE) {
            afterSwat = action;
            playAction(BruteAction.SMASH_OBSTACLE, 1f);
        }
        // Forces a fresh sweep, since the props in the way are gone.
        directTo = null;
    }

    /** Returns from a finished swat clip to charging or idle. */
    private void swatResume() {
        if (action == BruteAction.SMASH_OBSTACLE && actionDone()) {
            // Returns to charging only while the beast still runs: CHASE or ENRAGED past their
            // roar, or heading to a spot on a fast check.
            boolean ch = state == HuntState.CHASE && phase >= 1 || state == HuntState.ENRAGED && phase >= 1
                    || state == HuntState.CHECK_SPOT && checkFast && phase == 0;
            playAction(afterSwat == BruteAction.CHARGE && ch ? BruteAction.CHARGE : BruteAction.NONE, 1f);
        }
    }

    /** After sustained wall contact, sidesteps in the first clear direction. */
    private void unblock(float want) {
        // Wall contact counts up, free movement counts down.
        if (horizontalCollision) blockedT++;
        else if (blockedT > 0) blockedT--;
        // Ten net ticks of contact trigger a sidestep, unless one is already running.
        if (blockedT < 10 || sideT > 0) return;
        blockedT = 0;
        // Path and direct line are dropped so movement replans after the sidestep.
        path = null;
        directTo = null;
        float sign = random.nextBoolean() ? 1f : -1f;
        // Tries 55°, then 95°, then 140° off the wanted yaw, random side first, taking the first
        // 1.8-block step a sweep finds clear; sideT then holds it for 10 ticks.
        for (float t : new float[]{55f, -55f, 95f, -95f, 140f, -140f}) {
            float y = want + t * sign;
            float r = y * Mth.DEG_TO_RAD;
            Vec3 to = position().add(-Mth.sin(r) * 1.8, 0, Mth.cos(r) * 1.8);
            if (sweep(position(), to) == CLEAR) {
                sideYaw = y;
                sideT = 10;
                return;
            }
        }
    }

    private float yawTo(Vec3 at) {
        // Converts the atan2 angle with 57.295776 degrees per radian and shifts by 90°, giving
        // Minecraft's yaw where 0 faces +Z: a target straight along +Z gives 90 − 90 = 0.
        return (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.295776f) - 90f;
    }

    private Vec3 clampIn(Vec3 v) {
        HuntConfig cfg = hunt;
        if (cfg == null || cfg.bounds() == null) return v;
        // Shrunk by one block on each side; without bounds the point is returned as it is.
        AABB b = cfg.bounds().deflate(1);
        return new Vec3(Mth.clamp(v.x, b.minX, b.maxX), Mth.clamp(v.y, b.minY, b.maxY), Mth.clamp(v.z, b.minZ, b.maxZ));
    }

    private int nearestPatrol(Vec3 from) {
        HuntConfig cfg = hunt;
        // 0 when there is no config or no patrol point.
        if (cfg == null || cfg.patrol().isEmpty()) return 0;
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < cfg.patrol().size(); i++) {
            double d = cfg.patrol().get(i).distanceToSqr(from);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    // ----- Stuck handling -----
    private void resetProgress() {
        // Restarts the stuck timer from here and allows a new give-up.
        progressAt = position();
        progressTick = tickCount;
        gaveUp = false;
    }

    /** While trying to move without progress: gives up the goal at half the limit, then
     * teleports out of sight at the limit. */
    private void watchdog() {
        // Not trying to move, or having moved more than a block, restarts the timer.
        if (!moveIntent || progressAt == null) { resetProgress(); return; }
        if (position().distanceToSqr(progressAt) > 1) { resetProgress(); return; }
        // CHASE allows 30 ticks, other modes 140.
        int limit = mode == Mode.CHASE ? CHASE_STUCK_TICKS : STUCK_TICKS;
        int stuck = tickCount - progressTick;
        // Hunting gives up the current goal once, past half the limit.
        if (mode == Mode.HUNT && stuck > limit / 2 && !gaveUp) {
            gaveUp = true;
            giveUpGoal();
            return;
        }
        if (stuck > limit) {
            // A hunting beast some player can see is not teleported; the timer restarts instead.
            if (mode == Mode.HUNT && watched(position())) {
                resetProgress();
                gaveUp = false;
                return;
            }
            unstick();
        }
    }

    private void giveUpGoal() {
        // Forgetting path and direct line makes movement replan for the new goal.
        path = null;
        directTo = null;
        HuntConfig cfg = hunt;
        int n = cfg == null ? 0 : cfg.patrol().size();
        switch (state) {
            // Patrol skips to the next point; investigation starts sniffing where it stands; chase
            // and check return to patrol past the nearest point; enraged heads for the next patrol
            // point.
            case PATROL -> { if (n > 0) pi = (pi + 1) % n; }
            case INVESTIGATE -> {
                phase = 2;
                stateT = 0;
                halt();
                playAction(BruteAction.SNIFF, 1f);
            }
            case CHASE, CHECK_SPOT -> patrol(nearestPatrol(position()) + 1, false);
            case ENRAGED -> goal = n == 0 ? null : cfg.patrol().get(pi = (pi + 1) % n);
            default -> { }
        }
    }

    /** Chase: jump to the current waypoint. Hunt: jump to the nearest patrol point no player
     * can see, or the nearest one if all are watched. */
    private void unstick() {
        // The stuck timer restarts and the path is dropped before either kind of jump.
        resetProgress();
        path = null;
        // Teleports only; the waypoint index stays, so the run resumes toward the same waypoint.
        if (mode == Mode.CHASE) {
            if (wp < chasePath.size()) {
                Vec3 at = chasePath.get(wp);
                teleportTo(at.x, at.y, at.z);
            }
            return;
        }
        HuntConfig cfg = hunt;
        // Otherwise only a hunting beast with patrol points moves.
        if (mode != Mode.HUNT || cfg == null || cfg.patrol().isEmpty()) return;
        int best = -1;
        int any = nearestPatrol(position());
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < cfg.patrol().size(); i++) {
            Vec3 at = cfg.patrol().get(i);
            double d = at.distanceToSqr(position());
            if (d < bd && !watched(at)) {
                bd = d;
                best = i;
            }
        }
        int i = best >= 0 ? best : any;
        Vec3 at = cfg.patrol().get(i);
        teleportTo(at.x, at.y, at.z);
        // Patrol restarts with a pause there, except when stunned or mid-kill.
        if (state != HuntState.STUNNED && state != HuntState.KILL) patrol(i, true);
    }

    /** True when any living player within 48 blocks has a clear line to the beast's chest at {@code at}. */
    private boolean watched(Vec3 at) {
        // Tests the chest 2.2 blocks above the point from every living non-spectator player,
        // creative players included.
        Vec3 chest = at.add(0, 2.2, 0);
        for (ServerPlayer p : server().getPlayers(q -> q.isAlive() && !q.isSpectator()))
            if (p.getEyePosition().distanceToSqr(chest) < 48 * 48 && clear(p.getEyePosition(), chest)) return true;
        return false;
    }

    private void actionSound(BruteAction a) {
        // Only these clips have a sound; the rest play silently.
        ServerLevel sl = server();
        switch (a) {
            case ROAR -> sl.playSound(null, getX(), getEyeY(), getZ(), LabSounds.ROAR.get(), SoundSource.HOSTILE, 3.5f, 0.95f);
            case ENRAGED_ROAR -> {
                sl.playSound(null, getX(), getEyeY(), getZ(), LabSounds.ROAR.get(), SoundSource.HOSTILE, 4f, 0.8f);
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3f, 0.6f);
            }
            case LISTEN -> sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 1.2f, 0.55f);
            case SMASH_SPOT -> sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.PIGLIN_BRUTE_AMBIENT, SoundSource.HOSTILE, 2f, 0.45f);
            case FIT -> {
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.5f, 0.5f);
                sl.playSound(null, getX(), getEyeY(), getZ(), SoundEvents.PIGLIN_BRUTE_ANGRY, SoundSource.HOSTILE, 2f, 0.4f);
            }
            default -> { }
        }
    }

    // ----- Entity overrides -----
    /** Only damage that bypasses invulnerability hurts; a player's hit draws a reaction. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged to bypass invulnerability goes through the normal path; everything else is
        // refused.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // A refused hit from a player on the server, while hunting, draws a reaction toward that
        // player's eyes.
        if (!level().isClientSide && mode == Mode.HUNT && source.getEntity() instanceof ServerPlayer p)
            react(p.getEyePosition(), p, false);
        return false;
    }

    /**
     * Matches hurt: only invulnerability-bypassing damage counts.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * Explosions never affect it.
     */
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Neither collisions nor pushes move it, and fluids do not carry it.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    public void push(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Never despawns by distance or on peaceful difficulty.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Stays in its level.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    protected boolean shouldDropLoot() {
        return false;
    }

    /**
     * Never takes suffocation damage inside blocks, which matters while ghosted.
     */
    @Override
    public boolean isInWall() {
        return false;
    }

    /**
     * Culling uses the box grown 2 blocks horizontally and 0.5 vertically, so the model is not
     * culled as soon as the body itself leaves view.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(2, 0.5, 2);
    }

    @Override
    public void onRemovedFromLevel() {
        // Server cleanup on any removal, unloading included: the held player is released, a
        // carried prop falls, and the beast leaves the hunter list.
        if (!level().isClientSide) {
            // victim is cleared directly rather than through endKill, so no throw or kill listener
            // runs; then the grip, carried prop and hunter list are cleaned up.
            victim = null;
            release();
            dropCarried();
            HUNTERS.remove(this);
        }
        super.onRemovedFromLevel();
    }
}
