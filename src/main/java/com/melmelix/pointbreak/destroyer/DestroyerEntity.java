/*
 * Runs a multi-stage boss on the server and exposes only synced state (stage, action, start ticks,
 * beam end, humbled flag, form) that the client reads to animate it. Each server tick, tick()
 * branches on the stage. In the fight stage it picks a target, advances the current action from
 * the ticks since that action began, and, when idle, chases the target and chooses a new move once
 * nextMove is reached. Every action is started through act(), which stamps its start tick and
 * restores physics, so timings always count from that call. The fight object in run holds the
 * scene. It can hold the boss still, supplies the wreck, agents and arena bounds, and is told of
 * falls, finishes and overloads. Damage is scaled and floored until the boss is humbled; after
 * that, a low enough hit hands off to a finish or the fall.
 */
package com.melmelix.pointbreak.destroyer;

import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossNames;
import com.melmelix.bossfight.Slayable;
import com.melmelix.bossfight.TintedBossEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Destroyer boss. The server runs the fight — targeting, the moves, the damage rules; synced data
 * (stage, current action, the beam's endpoint, whether it is humbled, its form) lets the client
 * animate it.
 */
public class DestroyerEntity extends PathfinderMob implements Slayable {

    // === Scale ====================================================================================

    public static final float WIDTH = 2.2F;
    public static final float HEIGHT = 5.3F;
    /**
     * Eyes sit 0.8 below the top of the 5.3-high box, at 4.5.
     */
    public static final float EYE_HEIGHT = HEIGHT - 0.8F;
    public static final float RENDER_SCALE = 1.6F;

    /** The muzzle offset from its feet: up, and forward along the body's facing. */
    public static final double MUZZLE_UP = 4.45;
    /**
     * muzzle() applies this offset along the interpolated body yaw, not the head yaw.
     */
    public static final double MUZZLE_FWD = 0.62;

    // === Stages and acts (synced; the client animates off both) ==================================

    public static final int STAGE_ARRIVE = 0;
    public static final int STAGE_FIGHT = 1;
    /** The death sequence, after which it is removed. */
    public static final int STAGE_FALL = 2;
    /** Departure: it fades out and is removed. */
    public static final int STAGE_LEAVE = 3;

    /**
     * Descend and kneel are pinned in place by tick(). Rise has no branch of its own, so it falls
     * into the held-still default there.
     */
    public static final int STAGE_DESCEND = 4;
    public static final int STAGE_KNEEL = 5;
    public static final int STAGE_RISE = 6;
    /**
     * Entered through kneelForFinish(). tick() keeps it still and throws sparks and smoke every
     * five ticks.
     */
    public static final int STAGE_FINISH = 7;

    /**
     * fight() only chooses a new move while the action is this one.
     */
    public static final int ACT_NONE = 0;
    /** A fire beam that tracks the target. */
    public static final int ACT_BEAM = 1;
    /** The beam arcs horizontally across the ground. */
    public static final int ACT_SWEEP = 2;
    /** A ground slam that sends out a shockwave ring. */
    public static final int ACT_SLAM = 3;
    /** A close-range melee swipe that knocks back. */
    public static final int ACT_SWIPE = 4;
    /** A ballistic leap to land near the target. */
    public static final int ACT_LEAP = 5;
    /** Staggered after being humbled. */
    public static final int ACT_STAGGER = 6;
    /** Three short beam bursts, re-aimed at the target each time. */
    public static final int ACT_VOLLEY = 7;
    /** A flare of the core, triggered by the run. */
    public static final int ACT_FLARE = 8;
    /** Lift a wrecked vehicle (or a chunk of ground) overhead and throw it. */
    public static final int ACT_GRAB = 9;
    /** A scripted roar: a harmless shockwave and a burst of flame. */
    public static final int ACT_ROAR = 10;
    /** A scripted charge that switches it to the overload form with a shockwave. */
    public static final int ACT_OVERLOAD = 11;
    /** One full turn of the beam around itself. */
    public static final int ACT_SPIN = 12;
    /** Scripted: it faces the scene's focus player with a glowing muzzle. */
    public static final int ACT_LOOM = 13;

    /**
     * The forms are compared by order (form() >= FORM_WRATH), so overload also counts as wrath
     * wherever that test is used.
     */
    public static final int FORM_COLD = 0;
    public static final int FORM_WRATH = 1;
    public static final int FORM_OVERLOAD = 2;

    // === Timings in ticks, shared by the server and the client animations =========================

    public static final int BEAM_CHARGE = 30;
    /**
     * The lock comes eight ticks before BEAM_CHARGE ends, so the aim is frozen for the last part
     * of the charge.
     */
    public static final int BEAM_LOCK = 22; // aim follows the target until here
    public static final int BEAM_FIRE = 20;
    /**
     * 30 + 20 + 12 = 62 ticks: charge, fire, then a cool-down with the beam off.
     */
    public static final int BEAM_END = BEAM_CHARGE + BEAM_FIRE + 12;
    public static final int SWEEP_CHARGE = 36;
    public static final int SWEEP_FIRE = 40;
    /**
     * 36 + 40 + 10 = 86 ticks.
     */
    public static final int SWEEP_END = SWEEP_CHARGE + SWEEP_FIRE + 10;
    public static final int SLAM_HIT = 22;
    public static final int SLAM_END = 42;
    /**
     * The ring's lifetime before wrath; from wrath on, tickRing() uses 28 ticks instead.
     */
    public static final int RING_TICKS = 22;
    public static final int SWIPE_HIT = 10;
    public static final int SWIPE_END = 22;
    public static final int LEAP_CROUCH = 12;
    public static final int LEAP_AIR = 22;
    /**
     * Crouch until tick 12, fly for 22 ticks to land at tick 34, then stand recovering until tick
     * 50.
     */
    public static final int LEAP_END = 50;
    public static final int STAGGER_END = 70;
    public static final int VOLLEY_CHARGE = 20;
    /**
     * Each volley shot fires for 7 ticks, then pauses 9, giving a 16-tick period after the 20-tick
     * charge. The shots run over ticks 20–26, 36–42 and 52–58.
     */
    public static final int VOLLEY_SHOT = 7;
    public static final int VOLLEY_GAP = 9;
    /**
     * Ends 15 ticks after the third shot's last firing tick (58).
     */
    public static final int VOLLEY_END = 74;
    public static final int FLARE_END = 40;

    /**
     * falling() sets off the final plume at FALL_END − 15 (tick 95) and discards the entity at
     * tick 110.
     */
    public static final int FALL_END = 110;

    public static final int GRAB_LIFT = 14; // reach down
    public static final int GRAB_UP = 32; // haul it overhead
    public static final int GRAB_THROW = 42; // release
    /**
     * Read through hands(): it reaches down until 14, is fully overhead by 32 (14 + 18), draws
     * back until the release at 42, and recovers until 58.
     */
    public static final int GRAB_END = 58;

    public static final int ROAR_END = 70;

    public static final int OVERLOAD_END = 64;

    public static final int SPIN_CHARGE = 26;
    public static final int SPIN_FIRE = 60;
    /**
     * It fires from tick 26 to tick 85, 60 ticks for a full turn (6° a tick), then holds until
     * 100.
     */
    public static final int SPIN_END = 100;

    public static final int RISE_TICKS = 40;

    // === Combat values ============================================================================

    static final double BEAM_RANGE = 48.0;
    /**
     * Damage per beam hit. fire() lets beam damage land at most once every five ticks, so steady
     * contact deals this much about four times a second.
     */
    static final float BEAM_DMG = 6.0F;
    static final float SWEEP_DMG = 7.0F;
    static final float SLAM_DMG = 9.0F;
    static final float SWIPE_DMG = 8.0F;
    static final float VOLLEY_DMG = 8.0F;
    static final float THROW_DMG = 10.0F;
    static final float SPIN_DMG = 7.0F;
    /** Until it is humbled, hits are scaled by this share and cannot take it below this fraction of
     *  its max health. */
    static final float UNWORTHY_SHARE = 1.0F / 6.0F;
    /**
     * With 720 max health the floor is 504. hurt() clamps single hits to it, and tick() restores
     * health to it if anything else pushes below.
     */
    static final float UNWORTHY_FLOOR = 0.70F;
    /** Once humbled, a hit that would take it to this fraction of max health starts the finish. */
    static final float FINISH_AT = 0.12F;

    // === Sync — server to client ==================================================================

    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.INT);
    /**
     * Game time, truncated to int, when the current action began. actionTicks() subtracts it, so
     * calling act() again restarts an action from zero.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_AT =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when the current stage began; stageTicks() counts from it.
     */
    private static final EntityDataAccessor<Integer> STAGE_AT =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FIRING =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The beam's end in world coordinates. fire() rewrites it on each firing tick.
     */
    private static final EntityDataAccessor<Vector3f> BEAM_AT =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> HUMBLED =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FORM =
            SynchedEntityData.defineId(DestroyerEntity.class, EntityDataSerializers.INT);

    // === State ====================================================================================

    final TintedBossEvent bossBar = new TintedBossEvent(
            Component.translatable("entity.melmelix.destroyer"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * The fight this boss belongs to. While it is null, or its boss() is another entity, tick()
     * treats this one as an orphan.
     */
    DestroyerFight.Run run;
    /**
     * Counts consecutive server ticks without an owning run; it is reset on every owned tick.
     */
    private int orphanTicks;

    /** Who it is hunting, and the tick until which it sticks with them. */
    private LivingEntity target;
    /**
     * Compared against tickCount; once reached, target() chooses again.
     */
    private int targetUntil;

    /**
     * tickCount before which no new move starts. Starting at 40, the first move comes no earlier
     * than the entity's 40th tick.
     */
    private int nextMove = 40;
    /**
     * Counts 20-tick checks in a row in which it barely moved while still far from the target.
     * Three in a row forces a leap.
     */
    private int stuck;
    /**
     * Position at the last 20-tick stuck check.
     */
    private Vec3 lastPos = Vec3.ZERO;

    /** Beam state: the aim it has resolved so far — it interpolates toward the real target each tick. */
    private Vec3 aim;
    /** Sweep and spin state: the committed arc. */
    private float sweepFrom, sweepTo;
    /**
     * Radius of the arc in blocks: 7 to 18 for a sweep, fixed at 14 for a spin.
     */
    private double sweepDist;
    /** Leap state. */
    private Vec3 leapFrom, leapTo;
    /** Shockwave ring state. */
    private Vec3 ringAt;
    /**
     * Tick the current ring started; −1 means no ring is expanding.
     */
    private int ringStart = -1;
    /**
     * Tick at which a second ring restarts from ringAt; −1 means none is pending.
     */
    private int ring2Start = -1;
    /**
     * Whether the running ring deals damage. A second ring reuses this value.
     */
    private boolean ringHarms = true;
    /**
     * UUIDs already struck by the current ring, so each entity is hit at most once per ring. The
     * set is cleared whenever a ring starts.
     */
    private final Set<UUID> ringHit = new HashSet<>();
    /** Tick of the last beam hit; beam damage lands at most every five ticks. */
    private int lastBeamHit;

    /** Moves made since the last grab. */
    private int movesSinceGrab;
    /** What it walks to before lifting — null grabs at its feet instead. */
    private DestroyerWreck.Vehicle grabGoal;
    /** Ticks spent walking to the grab goal; it gives up after 160. */
    private int grabWalk = -1;
    /** The prop it is holding mid-grab. */
    private DestroyerPropEntity held;

    /** Seed for the glass trail the sweep and spin leave. */
    private int trailSeed;

    /**
     * Only markOverloaded() sets it. hurt() asks the run to overload only while it is false.
     */
    private boolean overloaded;

    static {
        // Registers a colour palette for this boss's translation key with BossNames. This runs
        // once, when the class loads.
        BossNames.register("entity.melmelix.destroyer", new BossNames.Palette(12107464, 16742938));
    }

    public DestroyerEntity(EntityType<? extends DestroyerEntity> type, Level level) {
        super(type, level);
        // Persistent so it is never despawned, no experience on death, and the bar starts hidden.
        // tick() only updates the bar's progress.
        this.setPersistenceRequired();
        this.xpReward = 0;
        this.bossBar.setVisible(false);
    }

    public static AttributeSupplier.Builder attributes() {
        // Full knockback resistance keeps ordinary hits from shoving it. A step height of 1.6 lets
        // it walk up single-block rises without jumping.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 720.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, STAGE_ARRIVE);
        builder.define(ACTION, ACT_NONE);
        builder.define(ACTION_AT, 0);
        builder.define(STAGE_AT, 0);
        builder.define(FIRING, false);
        builder.define(BEAM_AT, new Vector3f());
        builder.define(HUMBLED, false);
        builder.define(FORM, FORM_COLD);
    }

    // === Accessors for the client renderer ========================================================

    public int stage() {
        // Reads the synced value, so it gives the same answer on the client and the server.
        return entityData.get(STAGE);
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public int form() {
        return entityData.get(FORM);
    }

    public float actionTicks(float partial) {
        // Example: an action stamped at game time 1000, read at 1015 with partial 0.5, gives 15.5.
        // The server always passes 0, so its values are whole numbers.
        return (int) level().getGameTime() - entityData.get(ACTION_AT) + partial;
    }

    public float stageTicks(float partial) {
        return (int) level().getGameTime() - entityData.get(STAGE_AT) + partial;
    }

    public boolean firing() {
        return entityData.get(FIRING);
    }

    /** Where the beam's line currently ends. */
    public Vec3 beamEnd() {
        // Unpacks the synced float vector into a Vec3. Before any firing it is the origin.
        Vector3f b = entityData.get(BEAM_AT);
        return new Vec3(b.x, b.y, b.z);
    }

    public boolean humbled() {
        return entityData.get(HUMBLED);
    }

    /**
     * How open the chest plate is, 0 (closed) to 1 (wide open), by stage and current action.
     */
    public float faceOpen(float partial) {
        // The stage overrides the action: fall and finish have their own curves, and descend and
        // kneel keep the plate shut.
        float t = actionTicks(partial);
        int st = stage();
        if (st == STAGE_FALL) {
            float f = stageTicks(partial);
            // Fully open until tick 50 of the fall, easing to 0.4 by 70. After that it flickers
            // around 0.4, the flicker dying out by 100. Example: at f = 60 the value is 1 − 0.5 ×
            // 0.6 = 0.7.
            return f < 70 ? 1F - Mth.clamp((f - 50) / 20F, 0F, 1F) * 0.6F
                    : 0.4F + 0.3F * Mth.sin(f * 1.7F) * (1F - Mth.clamp((f - 70) / 30F, 0F, 1F));
        }
        if (st == STAGE_FINISH) {
            float f = stageTicks(partial);
            // Pulses around 0.55 by up to ±0.35, with the pulse cut to 30% while the slower sine
            // is negative.
            return 0.55F + 0.35F * Mth.sin(f * 0.9F) * (Mth.sin(f * 0.23F) > 0 ? 1F : 0.3F);
        }
        if (st == STAGE_DESCEND || st == STAGE_KNEEL) {
            return 0F;
        }
        // In overload form the plate never closes below 0.18; the larger of this and the action's
        // value wins.
        float base = form() == FORM_OVERLOAD ? 0.18F : 0F;
        float open = switch (action()) {
            // Beam example: opens over ticks 0–20, stays fully open until 50, and closes by 60.
            case ACT_BEAM -> ramp(t, 0F, BEAM_CHARGE - 10, BEAM_CHARGE + BEAM_FIRE, BEAM_END - 2);
            case ACT_SWEEP -> ramp(t, 0F, SWEEP_CHARGE - 12, SWEEP_CHARGE + SWEEP_FIRE, SWEEP_END);
            case ACT_SLAM -> 0.25F * ramp(t, 0F, SLAM_HIT - 10, SLAM_HIT + 4, SLAM_END);
            // Flickers between 0.6 and 0.1 for the first 40 stagger ticks, then stays shut.
            case ACT_STAGGER -> t < 40 ? (Mth.sin(t * 2.1F) > 0.2F ? 0.6F : 0.1F) : 0f;
            case ACT_FLARE -> ramp(t, 0F, 10F, 26F, FLARE_END);
            case ACT_VOLLEY -> ramp(t, 0F, VOLLEY_CHARGE - 6, VOLLEY_END - 8, VOLLEY_END);
            case ACT_SPIN -> ramp(t, 0F, SPIN_CHARGE - 6, SPIN_CHARGE + SPIN_FIRE, SPIN_END);
            case ACT_ROAR -> ramp(t, 4F, 18F, ROAR_END - 20, ROAR_END) * (0.8F + 0.2F * Mth.sin(t * 1.3F));
            case ACT_OVERLOAD -> ramp(t, 0F, 12F, OVERLOAD_END - 10, OVERLOAD_END);
            // Opens steadily and stops at 0.7, which it reaches at t = 21.
            case ACT_LOOM -> Mth.clamp(t / 30F, 0F, 0.7F);
            default -> 0f;
        };
        return Math.max(base, open);
    }

    /** How bright the open core burns, 0..1: building during the charge, then full while firing.
     *  Read against {@link #faceOpen} — nothing shines while the plate is shut. */
    public float coreGlow(float partial) {
        float t = actionTicks(partial);
        float o = faceOpen(partial);
        return switch (action()) {
            // During the charge, glow starts at 30% of the openness and climbs linearly to full.
            // Example: a beam at t = 15 gives openness × (0.3 + 0.35) = 0.65 × openness.
            case ACT_BEAM -> t < BEAM_CHARGE ? o * (0.3F + 0.7F * t / BEAM_CHARGE) : o;
            case ACT_SWEEP -> t < SWEEP_CHARGE ? o * (0.3F + 0.7F * t / SWEEP_CHARGE) : o;
            case ACT_SPIN -> t < SPIN_CHARGE ? o * (0.3F + 0.7F * t / SPIN_CHARGE) : o;
            default -> o;
        };
    }

    private static float ramp(float t, float a, float b, float c, float d) {
        // A trapezoid: 0 at or outside a and d, rising from a to b, 1 from b to c, falling from c
        // to d. Example: ramp(55, 0, 20, 50, 60) = 1 − 5/10 = 0.5.
        if (t <= a || t >= d) return 0f;
        if (t < b) return (t - a) / (b - a);
        if (t <= c) return 1f;
        return 1f - (t - c) / (d - c);
    }

    /** The muzzle in world space. */
    public Vec3 muzzle(float partial) {
        // The forward direction for yaw θ is (−sin θ, cos θ). At yaw 0 the muzzle sits 0.62 toward
        // +z and 4.45 up from the feet.
        float yaw = Mth.rotLerp(partial, yBodyRotO, yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 at = getPosition(partial);
        return at.add(-Mth.sin(yaw) * MUZZLE_FWD, MUZZLE_UP, Mth.cos(yaw) * MUZZLE_FWD);
    }

    // === Stage and act control ====================================================================

    void setStage(int stage) {
        // Stamping STAGE_AT restarts stageTicks(). Dropping to ACT_NONE keeps an action from one
        // stage running into the next.
        entityData.set(STAGE, stage);
        entityData.set(STAGE_AT, (int) level().getGameTime());
        act(ACT_NONE);
    }

    void act(int action) {
        // Each call clears FIRING, so the client stops drawing the beam until fire() turns it back
        // on.
        entityData.set(ACTION, action);
        entityData.set(ACTION_AT, (int) level().getGameTime());
        entityData.set(FIRING, false);
        // A leap cut off mid-air gets its gravity and collision back.
        if (noPhysics) {
            setNoGravity(false);
            noPhysics = false;
        }
    }

    void setForm(int form) {
        entityData.set(FORM, form);
    }

    void humble() {
        // The same as humbling with no source point, so there is no knockback hop.
        humble(null);
    }

    /**
     * Marks it humbled, drops anything held, staggers it if fighting, and knocks it away from
     * {@code from} when given.
     */
    void humble(Vec3 from) {
        entityData.set(HUMBLED, true);
        dropHeld();
        grabGoal = null;
        grabWalk = -1;
        // The stagger only happens in the fight stage. It delays the next move by STAGGER_END + 10
        // = 80 ticks and cancels any ring still running or pending.
        if (stage() == STAGE_FIGHT) {
            act(ACT_STAGGER);
            nextMove = tickCount + STAGGER_END + 10;
            ringStart = -1;
            ring2Start = -1;
        }
        if (from != null) {
            Vec3 away = position().subtract(from).multiply(1, 0, 1);
            // Skipped when the source is almost straight above or below, since there is no
            // horizontal direction to normalise.
            if (away.lengthSqr() > 1.0E-4) {
                away = away.normalize();
                setDeltaMovement(away.x * 1.4, 0.45, away.z * 1.4); // a hop up and back
                // Flags the new velocity to be sent to clients on this tick.
                hurtMarked = true;
            }
        }
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 3, getZ(), 120, 1, 2, 1, 0.4);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3f, 0.4f);
        }
    }

    /** Plays the flare action. */
    void flare() {
        // In the arrive and rise stages, tick()'s default branch clears this action once FLARE_END
        // ticks have passed.
        act(ACT_FLARE);
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 3f, 0.5f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.HOSTILE, 2f, 0.5f);
        }
    }

    /** Scripted actions staged by the fight: roar, overload, loom. */
    void scripted(int action) {
        // Anything held is dropped and a walk toward a grab is abandoned first, so a scripted
        // action never inherits a half-finished grab.
        dropHeld();
        grabGoal = null;
        grabWalk = -1;
        entityData.set(FIRING, false);
        act(action);
        // The sounds play only on the server. On the client only the action switch above matters.
        if (level() instanceof ServerLevel sl) switch (action) {
            case ACT_ROAR -> {
                sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.WARDEN_ROAR,
                        SoundSource.HOSTILE, 4f, 0.6f);
                sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 3f, 0.4f);
            }
            case ACT_OVERLOAD -> {
                sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                        SoundSource.HOSTILE, 4f, 0.5f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_AMBIENT,
                        SoundSource.HOSTILE, 3f, 0.4f);
            }
            case ACT_LOOM -> sl.playSound(null, getX(), getY() + 4, getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3f, 0.4f);
            default -> { }
        }
    }

    /** Ends the fight: the finish if the run starts one, otherwise the fall. */
    @Override
    public boolean slay() {
        // Refused on the client and outside the fight. Otherwise the run may claim it as a finish,
        // with no attacker; if it does not, the fall starts. Either way the call reports true.
        if (level().isClientSide || stage() != STAGE_FIGHT) return false;
        if (!(run != null && run.beginFinish(this, null))) startFall();
        return true;
    }

    /** Starts the death sequence. */
    void startFall() {
        // Health is set to 1 and not 0 so the entity stays alive through the fall, until falling()
        // discards it. setStage also clears the current action.
        dropHeld();
        setStage(STAGE_FALL);
        setHealth(1f);
        entityData.set(HUMBLED, true);
        if (run != null) run.fallen(this);
    }

    /** Kneels for the finish at 5% of its max health. */
    void kneelForFinish() {
        dropHeld();
        grabGoal = null;
        setStage(STAGE_FINISH);
        // 5% of 720 is 36. The max with 1 keeps a tiny max health from leaving it at zero.
        setHealth(Math.max(1f, getMaxHealth() * 0.05f));
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3f, 0.3f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_HURT, SoundSource.HOSTILE, 2f, 0.4f);
            sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 3, 1, 0.2, 1, 0);
        }
    }

    // === Server tick ==============================================================================

    @Override
    public void tick() {
        super.tick();
        // The client runs only the base tick; all of its animation comes from the synced fields.
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();
        // Counting starts over when the run picks it up again, so only 41 unowned ticks in a row
        // remove it.
        if (run == null || run.boss() != this) {
            // Not the boss of a running fight: removed after two seconds.
            if (++orphanTicks > 40) {
                dropHeld();
                discard();
            }
            return;
        }
        orphanTicks = 0;
        // Clamped because health can briefly exceed max or drop below zero between updates.
        bossBar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));

        switch (stage()) {
            case STAGE_FIGHT -> fight(level);
            case STAGE_FALL -> falling(level);
            case STAGE_LEAVE -> leaving(level);
            case STAGE_DESCEND, STAGE_KNEEL -> {
                getNavigation().stop();
                setDeltaMovement(Vec3.ZERO);
            }
            case STAGE_FINISH -> {
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // Both particle bursts fire together, once every five ticks.
                if (tickCount % 5 == 0)
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.5, getZ(), 6,
                            0.8, 1.3, 0.8, 0.2);
                if (tickCount % 5 == 0)
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.5, getZ(), 2,
                            0.6, 1.0, 0.6, 0.02);
            }
            default -> { // Arrive / Rise: held still
                // This is where a flare played outside the fight ends.
                if (action() == ACT_FLARE && actionTicks(0) >= FLARE_END) act(ACT_NONE);
                getNavigation().stop();
            }
        }
        // Until humbled, its health never drops below the floor.
        if (!humbled() && stage() == STAGE_FIGHT && getHealth() < getMaxHealth() * UNWORTHY_FLOOR)
            setHealth(getMaxHealth() * UNWORTHY_FLOOR);
        // Overload form: dust and smoke from the chest.
        if (form() == FORM_OVERLOAD && stage() == STAGE_FIGHT && tickCount % 4 == 0) {
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(1f, 0.85f, 0.6f), 1f), getX(), getY() + 2.6, getZ(), 3, 0.7, 1.4, 0.7, 0);
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 4.0, getZ(), 2, 0.5, 0.6, 0.5, 0.01);
        }
        // Runs in every stage, so a ring started just before a stage change still finishes
        // expanding.
        tickRing(level);
    }

    /**
     * Left empty so no goal selector moves it. fight() steers it directly through the move
     * control.
     */
    @Override
    protected void customServerAiStep() { /* the acts in tick() drive it: no goals, no wander */ }

    // === Target choice ============================================================================

    private LivingEntity target(ServerLevel level) {
        // The current target is kept while it is alive, still in the world, inside its commitment
        // window and still valid: players through the run's check, others by not being downed by
        // agents.
        if (target != null && target.isAlive() && !target.isRemoved() && tickCount < targetUntil
                && (target instanceof ServerPlayer sp ? run.validTarget(sp) : !run.agents.isDowned(target))) {
            return target;
        }
        target = null;
        // Unless humbled, it sometimes goes for an agent first; otherwise the nearest valid player.
        if (!humbled() && random.nextFloat() < 0.25f) {
            LivingEntity pick = run.agents.pick(this);
            if (pick != null) {
                target = pick;
                targetUntil = tickCount + 160 + random.nextInt(80);
                return target;
            }
        }
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        // Squared distance is enough to compare, and it avoids a square root per player.
        for (ServerPlayer p : level.players()) {
            if (!run.validTarget(p)) continue;
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        // An agent taken as a fallback is reconsidered after 100 ticks.
        if (best == null) {
            // No player: fall back to an agent.
            LivingEntity pick = run.agents.pick(this);
            if (pick != null) {
                target = pick;
                targetUntil = tickCount + 100;
                return target;
            }
        }
        // The nearest player is re-checked every 60 ticks. With no player and no agent this stores
        // null, and fight() then just stands.
        target = best;
        targetUntil = tickCount + 60;
        return best;
    }

    // === The fight ================================================================================

    private void fight(ServerLevel level) {
        int current = action();
        float t = actionTicks(0);

        // Held by the run: it stands still and plays only its scripted actions.
        if (run.holdBoss()) {
            getNavigation().stop();
            if (current != ACT_STAGGER) setDeltaMovement(0, getDeltaMovement().y, 0);
            entityData.set(FIRING, false);
            switch (current) {
                case ACT_STAGGER -> {
                    if (t >= STAGGER_END) act(ACT_NONE);
                }
                case ACT_LEAP -> act(ACT_NONE);
                case ACT_ROAR -> roar(level, t);
                case ACT_OVERLOAD -> overload(level, t);
                case ACT_LOOM -> {
                    // It turns toward the scene's focus player at up to 4° a tick and sheds muzzle
                    // dust every third tick.
                    ServerPlayer focus = run.sceneFocus();
                    if (focus != null) face(focus.position(), 4f);
                    if (tickCount % 3 == 0) {
                        Vec3 m = muzzle(0);
                        level.sendParticles(new DustParticleOptions(
                                new Vector3f(1f, 0.6f, 0.25f), 1.3f), m.x, m.y, m.z, 2, 0.25, 0.25, 0.25, 0);
                    }
                }
                default -> { }
            }
            return;
        }

        // May be null. Each action handler below copes with a missing target.
        LivingEntity target = target(level);

        // Every other tick is frequent enough, since the box looks 0.7 ahead of the body.
        if (tickCount % 2 == 0) plough();

        if (current != ACT_NONE) {
            getNavigation().stop();
            switch (current) {
                case ACT_BEAM -> beam(level, target, t);
                case ACT_SWEEP -> sweep(level, t);
                case ACT_SLAM -> slam(level, target, t);
                case ACT_SWIPE -> swipe(level, target, t);
                case ACT_LEAP -> leap(level, t);
                case ACT_STAGGER -> {
                    if (t >= STAGGER_END) act(ACT_NONE);
                }
                case ACT_VOLLEY -> volley(level, target, t);
                case ACT_GRAB -> grab(level, target, t);
                case ACT_ROAR -> roar(level, t);
                case ACT_OVERLOAD -> overload(level, t);
                case ACT_SPIN -> spin(level, t);
                // Any action with no handler in this dispatch, such as flare or loom, is cleared
                // here.
                default -> act(ACT_NONE);
            }
            return;
        }

        if (target == null) {
            getNavigation().stop();
            return;
        }

        // Walking to a vehicle to grab: it gives up if the vehicle was taken or after 160 ticks.
        if (grabGoal != null) {
            // Walks toward the vehicle at 1.25× speed and starts the grab once within 3.6 blocks
            // horizontally.
            Vec3 g = grabGoal.centre();
            face(g, 12f);
            double d = Math.sqrt(horizontalDistSqr(g));
            // Once the vehicle is taken or 160 walking ticks pass, the goal is dropped and this
            // same tick carries on with the normal chase.
            if (grabGoal.taken || ++grabWalk > 160) {
                grabGoal = null;
                grabWalk = -1;
            } else if (d < 3.6) {
                start(ACT_GRAB, target);
                return;
            } else {
                getMoveControl().setWantedPosition(g.x, g.y, g.z, 1.25);
                return;
            }
        }

        face(target.position(), 12f);
        double dist = Math.sqrt(horizontalDistSqr(target.position()));
        // It only closes in beyond 6.5 blocks; nearer than that it turns in place. The overload
        // pace wins over the humbled pace.
        if (dist > 6.5) {
            double pace = form() == FORM_OVERLOAD ? 1.3 : (humbled() ? 1.15 : 1.0);
            getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), pace);
        }
        if (tickCount % 20 == 0) {
            // It counts as stuck if it moved less than about 0.77 blocks (√0.6) in 20 ticks while
            // the target was more than 7 away. Any tick that fails either test resets the count.
            stuck = position().distanceToSqr(lastPos) < 0.6 && dist > 7 ? stuck + 1 : 0;
            lastPos = position();
        }

        if (tickCount < nextMove) return;

        // Being humbled is what opens up the volley below.
        boolean worthy = humbled();
        boolean wrath = form() >= FORM_WRATH, overload = form() == FORM_OVERLOAD;

        // One roll is shared by every branch, so the thresholds nest. Example: at distance 8, r =
        // 0.6 misses the slam (below 0.45) and picks the beam (below 0.75).
        float r = random.nextFloat();
        int pick;
        // Grabs come only from wrath on, after at least three other moves, against a target beyond
        // 7 blocks, on 55% of rolls.
        if (wrath && movesSinceGrab >= 3 && dist > 7 && r < 0.55f) {
            pick = ACT_GRAB;
        } else if ((stuck >= 3 && dist > 7) || dist > 26 || (target.getY() > getY() + 4 && dist < 18)) {
            pick = ACT_LEAP; // stuck, far away, or the target is up high
        } else if (overload && r < 0.22f) {
            pick = ACT_SPIN;
        } else if (dist < 4.5) {
            pick = r < 0.6f ? ACT_SWIPE : ACT_SLAM;
        } else if (dist < 11) {
            pick = r < 0.45f ? ACT_SLAM : (r < 0.75f ? ACT_BEAM : ACT_SWEEP);
        } else {
            // At range, a volley needs the humbled boss below half health and a roll under 0.35.
            // Otherwise the roll splits into beam, sweep and leap. Example: cold form with r = 0.7
            // gives a sweep.
            pick = (worthy && getHealth() < getMaxHealth() * 0.5f && r < 0.35f)
                    ? ACT_VOLLEY
                    : (r < (wrath ? 0.4f : 0.55f) ? ACT_BEAM : (r < 0.88f ? ACT_SWEEP : ACT_LEAP));
        }
        // planLeap also records the flight endpoints that leap() reads later.
        if (pick == ACT_LEAP && !planLeap(level, target)) pick = ACT_BEAM; // no clean landing, no jump

        if (pick == ACT_GRAB) {
            movesSinceGrab = 0;
            // Asks the wreck for the nearest vehicle to its position, passing 26. A null result
            // means there is nothing to lift.
            DestroyerWreck.Vehicle v = run.wreck.nearestVehicle(position(), 26);
            double dv = v != null ? Math.sqrt(horizontalDistSqr(v.centre())) : 0;
            if (v == null || dv < 3.6) {
                grabGoal = v; // null grabs at its feet (the dig); a near one is already in reach
            } else {
                // Too far to reach: it walks to it first.
                grabGoal = v;
                // It returns without start(), so nextMove stays in the past. On later ticks the
                // grab-walk branch above runs until it reaches the vehicle or gives up.
                grabWalk = 0;
                return;
            }
        } else {
            movesSinceGrab++;
        }
        // Any committed move clears the stuck count, so a failed leap plan cannot keep forcing
        // leaps.
        stuck = 0;
        start(pick, target);
    }

    private void start(int pick, LivingEntity target) {
        act(pick);
        // The target is never null here, because fight() returns earlier without one. The aim
        // starts at the target's mid-height.
        aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
        if (pick == ACT_SWEEP) {
            // Commit a ±55° arc around the target's bearing.
            float yaw = yawTo(target.position());
            boolean left = random.nextBoolean();
            sweepFrom = yaw + (left ? -55f : 55f);
            sweepTo = yaw + (left ? 55f : -55f);
            double d = horizontalDistSqr(target.position());
            sweepDist = Mth.clamp(Math.sqrt(d), 7, 18);
            trailSeed = random.nextInt();
        }
        if (pick == ACT_SPIN) {
            // Starts from the current yaw and turns a full 360° either way. The fixed 14-block
            // radius does not depend on the target.
            sweepFrom = getYRot();
            sweepTo = sweepFrom + (random.nextBoolean() ? 360f : -360f);
            sweepDist = 14;
            trailSeed = random.nextInt();
        }
        if (level() instanceof ServerLevel sl) {
            switch (pick) {
                case ACT_BEAM -> sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 3f, 0.6f);
                case ACT_VOLLEY -> sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 3f, 0.6f);
                case ACT_SWEEP -> sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 3f, 0.6f);
                case ACT_SPIN -> sl.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 3f, 0.6f);
                case ACT_SLAM -> sl.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_ATTACK,
                        SoundSource.HOSTILE, 3f, 0.4f);
                case ACT_GRAB -> sl.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_ATTACK,
                        SoundSource.HOSTILE, 3f, 0.3f);
            }
        }
        // The move's full length, so the next pick cannot start before this one ends.
        int recover = switch (pick) {
            case ACT_BEAM -> BEAM_END;
            case ACT_SWEEP -> SWEEP_END;
            case ACT_SLAM -> SLAM_END;
            case ACT_SWIPE -> SWIPE_END;
            case ACT_LEAP -> LEAP_END;
            case ACT_VOLLEY -> VOLLEY_END;
            case ACT_GRAB -> GRAB_END;
            case ACT_SPIN -> SPIN_END;
            default -> 20;
        };
        // Example: a cold beam waits 62 + 18..43 ticks, so 80–105 ticks pass before the next pick.
        // In overload the extra is halved to 9–21.
        float pace = form() == FORM_OVERLOAD ? 0.5f : (humbled() ? 0.7f : (form() == FORM_WRATH ? 0.85f : 1f));
        nextMove = tickCount + recover + (int) ((18 + random.nextInt(26)) * pace);
    }

    /** Smashes the wreck just ahead of it while it moves or leaps. */
    private void plough() {
        Vec3 v = getDeltaMovement();
        // Standing still does nothing unless it is mid-leap, when its velocity is set directly
        // each tick.
        if (v.horizontalDistanceSqr() < 0.002 && action() != ACT_LEAP) return;
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot).scale(0.7);
        // The box is the body shifted 0.7 along the body yaw and widened slightly. smash is given
        // its foot height plus 0.05 as a level.
        AABB box = getBoundingBox().move(fwd.x, 0, fwd.z).inflate(0.15, 0, 0.15);
        run.wreck.smash(box, getY() + 0.05);
    }

    // --- beam ---------------------------------------------------------------------------------

    private void beam(ServerLevel level, LivingEntity target, float t) {
        // The aim follows the target until the lock, while it charges.
        if (t < BEAM_LOCK && target != null) {
            // Re-aims at the target's mid-height each tick until the lock; after that the stored
            // aim stays put.
            aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            face(target.position(), 10f);
        }
        if (t < BEAM_CHARGE) {
            // k runs from 0 to 1 over the charge and sets the muzzle's dust and sound.
            charging(level, t / BEAM_CHARGE);
            return;
        }
        if (t < BEAM_CHARGE + BEAM_FIRE) {
            if (target != null) {
                // It tracks slowly while firing: not a snap to the target.
                Vec3 want = target.position().add(0, target.getBbHeight() * 0.5, 0);
                // Each tick it closes 9% of the gap (12% from wrath on). Example: a 10-block gap
                // shrinks by 0.9 on the first tick, so fast movers can outrun it.
                aim = aim.add(want.subtract(aim).scale(form() >= FORM_WRATH ? 0.12 : 0.09));
                face(aim, 2.5f);
            }
            // Called every firing tick; fire() itself limits how often it deals damage.
            fire(level, aim, BEAM_DMG, 0.75, false);
        } else {
            entityData.set(FIRING, false);
            // Ends at tick 62, after a cool-down with FIRING cleared.
            if (t >= BEAM_END) act(ACT_NONE);
        }
    }

    // --- sweep --------------------------------------------------------------------------------

    private void sweep(ServerLevel level, float t) {
        if (t < SWEEP_CHARGE) {
            // It faces the arc's start for the whole charge.
            setYRot(sweepFrom);
            yBodyRot = yHeadRot = sweepFrom;
            charging(level, t / SWEEP_CHARGE);
            // The arc is marked on the ground in flame while it charges.
            if (t < SWEEP_CHARGE - 12 && (int) t % 4 == 0) {
                // Eleven flame markers, evenly spaced along the arc, every fourth tick until 12
                // ticks before firing.
                for (int i = 0; i <= 10; i++) {
                    float yaw = Mth.lerp(i / 10f, sweepFrom, sweepTo);
                    Vec3 p = ground(level, position().add(Vec3.directionFromRotation(0, yaw).scale(sweepDist)));
                    level.sendParticles(ParticleTypes.SMALL_FLAME, p.x, p.y + 0.1, p.z, 1, 0.2, 0, 0.2, 0);
                }
            }
            return;
        }
        if (t < SWEEP_CHARGE + SWEEP_FIRE) {
            // k runs from 0 to 1 over the firing window. Halfway through (t = 56) the yaw is back
            // on the target's original bearing.
            float k = (t - SWEEP_CHARGE) / SWEEP_FIRE;
            float yaw = Mth.lerp(k, sweepFrom, sweepTo);
            setYRot(yaw);
            yHeadRot = yaw;
            yBodyRot = yaw;
            Vec3 p = ground(level, position().add(Vec3.directionFromRotation(0, yaw).scale(sweepDist)));
            // Aims at the grounded point on the arc plus 0.6, so the line meets the ground there
            // and the glass trail follows it.
            fire(level, p.add(0, 0.6, 0), SWEEP_DMG, 1.1, true);
        } else {
            entityData.set(FIRING, false);
            if (t >= SWEEP_END) act(ACT_NONE);
        }
    }

    // --- spin: one full turn of the beam around itself ----------------------------------------

    private void spin(ServerLevel level, float t) {
        if (t < SPIN_CHARGE) {
            charging(level, t / SPIN_CHARGE);
            if ((int) t % 3 == 0)
                level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.2, getZ(), 12, 3, 0, 3, 0.05);
            return;
        }
        if (t < SPIN_CHARGE + SPIN_FIRE) {
            // A linear turn: 360° over 60 ticks is 6° a tick.
            float k = (t - SPIN_CHARGE) / SPIN_FIRE;
            float yaw = Mth.lerp(k, sweepFrom, sweepTo);
            setYRot(yaw);
            yHeadRot = yaw;
            yBodyRot = yaw;
            // Aimed low, at the ground around it.
            Vec3 m = muzzle(0);
            Vec3 p = position().add(Vec3.directionFromRotation(0, yaw).scale(sweepDist)).add(0, 1.3, 0);
            // Whichever is lower of 1.3 above its feet and 0.5 below the muzzle, so the beam
            // always angles down at the ring of ground around it.
            Vec3 to = new Vec3(p.x, Math.min(m.y - 0.5, getY() + 1.3), p.z);
            fire(level, to, SPIN_DMG, 0.9, true);
        } else {
            entityData.set(FIRING, false);
            if (t >= SPIN_END) act(ACT_NONE);
        }
    }

    // --- volley -------------------------------------------------------------------------------

    private void volley(ServerLevel level, LivingEntity target, float t) {
        if (target != null) face(target.position(), 14f);
        if (t < VOLLEY_CHARGE) {
            charging(level, t / VOLLEY_CHARGE);
            return;
        }
        // s is the position within the 16-tick shot period and shot is which period this is.
        // Example: at t = 40, s = 4 and shot = 1, so it fires. At t = 47, s = 11 and it pauses.
        float s = (t - VOLLEY_CHARGE) % (VOLLEY_SHOT + VOLLEY_GAP);
        int shot = (int) ((t - VOLLEY_CHARGE) / (VOLLEY_SHOT + VOLLEY_GAP));
        if (shot < 3 && s < VOLLEY_SHOT) {
            // Only the first tick of each shot re-aims, so each burst is a fixed line that the
            // target can step out of.
            if (s < 1 && target != null) {
                aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                lastBeamHit = -100; // a fresh aim can hit again at once
            }
            fire(level, aim, VOLLEY_DMG, 0.7, false);
        } else {
            entityData.set(FIRING, false);
            if (t >= VOLLEY_END) act(ACT_NONE);
        }
    }

    private void charging(ServerLevel level, float k) {
        // Keeps the beam hidden during every charge.
        entityData.set(FIRING, false);
        Vec3 m = muzzle(0);
        // Every other tick the dust grows from 2 to 6 particles and from size 1.2 to 2.2, shifting
        // toward a paler colour as k rises.
        if (tickCount % 2 == 0)
            level.sendParticles(new DustParticleOptions(
                    new Vector3f(1f, 0.55f + 0.4f * k, 0.2f + 0.6f * k), 1.2f + k),
                    m.x, m.y, m.z, 2 + (int) (k * 4), 0.35, 0.35, 0.35, 0);
        // Past halfway, a crackle every fourth tick rises in pitch from 0.9 to 1.4.
        if (k > 0.5f && tickCount % 4 == 0)
            level.playSound(null, m.x, m.y, m.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.7f, 0.4f + k);
    }

    /**
     * Fires one tick of the beam from the muzzle toward `toward`: the line stops at the first solid
     * block, vehicles near its end catch fire, living things along it are struck and set alight, and
     * when {@code fuse} the ground at its end is fused to glass.
     */
    private void fire(ServerLevel level, Vec3 toward, float dmg, double width, boolean fuse) {
        // The line always starts at the muzzle and is 48 blocks long unless a block cuts it short.
        // The point passed in only sets the direction.
        Vec3 from = muzzle(0);
        Vec3 dir = toward.subtract(from);
        // A target point at the muzzle gives no direction, so that tick fires nothing and leaves
        // FIRING as it was.
        if (dir.lengthSqr() < 1.0E-4) return;
        dir = dir.normalize();
        Vec3 end = from.add(dir.scale(BEAM_RANGE));

        // First solid block along the line ends it.
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Samples every quarter block from 0.5 to 48, about 190 reads. Blocks with no collision
        // shape, such as grass, let it through as well as glass and bars.
        for (double d = 0.5; d < BEAM_RANGE; d += 0.25) {
            Vec3 p = from.add(dir.scale(d));
            bp.set(p.x, p.y, p.z);
            BlockState s = level.getBlockState(bp);
            // Glass and bars do not stop the beam.
            if (!s.isAir() && !passes(s) && !s.getCollisionShape(level, bp).isEmpty()) {
                end = p;
                break;
            }
        }
        // Only ticks that reach this point set FIRING; charging() and act() clear it.
        entityData.set(BEAM_AT, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        entityData.set(FIRING, true);

        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 1, 0.3, 0.2, 0.3, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, end.x, end.y, end.z, 2, 0.4, 0.3, 0.4, 0.02);
            // Debris of the block under the beam's end.
            BlockState under = level.getBlockState(BlockPos.containing(end.x, end.y - 0.3, end.z));
            if (!under.isAir())
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, under), end.x, end.y, end.z, 6, 0.4, 0.2, 0.4, 0.15);
        }
        // The glass seed changes every tick, so each tick of a sweep fuses a different pattern
        // along the trail.
        if (fuse && run != null) run.fused(run.wreck.glass(end, trailSeed + tickCount * 31));

        // Every five ticks, any vehicle whose point one block above its centre lies within 3.5
        // blocks of the end catches fire, unless it already burns or has been torn off.
        if (run != null && tickCount % 5 == 0) {
            for (DestroyerWreck.Vehicle v : run.wreck.vehicles) // vehicles near the beam's end catch fire
                if (!v.burning && !v.taken && v.centre().add(0, 1, 0).distanceToSqr(end) < 3.5 * 3.5)
                    run.wreck.ignite(v);
        }
        if (tickCount % 6 == 0) level.playSound(null, end.x, end.y, end.z,
                SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.5f, 0.5f);

        // lastBeamHit moves only when something was actually struck, so ticks that miss keep
        // checking every tick.
        boolean hit = tickCount - lastBeamHit >= 5;
        if (!hit) return;
        // A loose box around the whole segment, followed by an exact distance test per entity.
        AABB box = new AABB(from, end).inflate(width + 1);
        boolean touched = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                o -> o != this && o.isAlive())) {
            // The allowance grows with the victim's size. Example: a 0.6-wide, 1.8-tall player
            // against a 0.75 beam is hit within 0.75 + 0.3 + 0.54 = 1.59 of the line.
            if (distToSegment(e.getBoundingBox().getCenter(), from, end) < width + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.3
                    && DestroyerFight.strike(this, e, dmg)) {
                e.igniteForSeconds(2f);
                touched = true;
            }
        }
        if (touched) lastBeamHit = tickCount;
    }

    static boolean passes(BlockState s) {
        // True for TransparentBlock subclasses (the glass family) and for iron-bar-style blocks.
        return (s.getBlock() instanceof TransparentBlock)
                || s.getBlock() instanceof IronBarsBlock;
    }

    static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line through a and b, clamps the projection to the segment, and
        // measures to that point. Example: a = (0,0,0), b = (10,0,0) and p = (12,3,0) clamp to b,
        // giving √13 ≈ 3.61.
        Vec3 ab = b.subtract(a);
        double l = ab.lengthSqr();
        // A segment of near-zero length is treated as the point a.
        double k = l < 1.0E-6 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / l, 0, 1);
        return p.distanceTo(a.add(ab.scale(k)));
    }

    // --- slam ---------------------------------------------------------------------------------

    private void slam(ServerLevel level, LivingEntity target, float t) {
        // It stops turning six ticks before the hit, so the ring's position is settled before it
        // lands.
        if (t < SLAM_HIT - 6 && target != null) face(target.position(), 8f); // wind up on them
        // Server ticks are whole numbers, so this one-tick window runs exactly once.
        if (t >= SLAM_HIT && t < SLAM_HIT + 1) {
            Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
            // The ring is centred on the ground 2.2 blocks ahead along the body's facing.
            shock(level, ground(level, position().add(fwd.scale(2.2))), true);
            // From Wrath on, a second ring follows nine ticks later.
            if (form() >= FORM_WRATH) ring2Start = tickCount + 9;
        }
        if (t >= SLAM_END) act(ACT_NONE);
    }

    // --- swipe --------------------------------------------------------------------------------

    private void swipe(ServerLevel level, LivingEntity target, float t) {
        // It turns fast (15° a tick) until the blow, then keeps that facing.
        if (t < SWIPE_HIT && target != null) face(target.position(), 15f);
        if (t >= SWIPE_HIT && t < SWIPE_HIT + 1) {
            level.playSound(null, getX(), getY() + 2, getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 2f, 0.4f);
            Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
            Vec3 c = position().add(fwd.scale(2.5)).add(0, 1.5, 0);
            // A 6 × 5 × 6 box centred 2.5 ahead of it and 1.5 up. It reaches behind slightly as
            // well.
            AABB box = new AABB(c, c).inflate(3.0, 2.5, 3.0);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, o -> o != this && o.isAlive())) {
                if (DestroyerFight.strike(this, e, SWIPE_DMG)) {
                    // The push follows the full 3D direction from the boss, then gets a fixed
                    // upward kick of 0.55.
                    Vec3 push = e.position().subtract(position()).normalize();
                    e.push(push.x * 1.6, 0.55, push.z * 1.6);
                    e.hurtMarked = true;
                }
            }
        }
        if (t >= SWIPE_END) act(ACT_NONE);
    }

    // --- leap ---------------------------------------------------------------------------------

    /** Find a clear landing spot 5–7 blocks from the target, on its side facing the boss. */
    private boolean planLeap(ServerLevel level, LivingEntity target) {
        // The landing is placed on the line from the target back toward the boss. If the two stand
        // level on the same spot, it falls back to +x.
        Vec3 from = position();
        Vec3 toward = from.subtract(target.position());
        toward = toward.horizontalDistanceSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
                : toward.multiply(1, 0, 1).normalize();
        for (int tryN = 0; tryN < 6; tryN++) {
            // The first try is straight; the other five turn the offset by up to ±1.2 radians, at
            // 5–7 blocks.
            double ang = tryN == 0 ? 0 : (random.nextDouble() - 0.5) * 2.4;
            Vec3 off = toward.yRot((float) ang).scale(5 + random.nextDouble() * 2);
            Vec3 land = ground(level, target.position().add(off));
            // inside() is given a margin of 4, so spots near the arena's edge are rejected.
            if (run != null && !run.inside(land, 4)) continue; // stay inside the arena
            // The landing box is its current size, raised 0.05 so that touching the floor does not
            // count as a collision.
            AABB foot = getDimensions(getPose())
                    .makeBoundingBox(land.x, land.y + 0.05, land.z);
            if (level.noCollision(this, foot)) {
                leapFrom = from;
                leapTo = land;
                return true;
            }
        }
        return false;
    }

    private void leap(ServerLevel level, float t) {
        // Without a planned landing there is nothing to fly to.
        if (leapTo == null) { act(ACT_NONE); return; }
        face(leapTo, 20f);
        if (t < LEAP_CROUCH) {
            setDeltaMovement(0, getDeltaMovement().y, 0); // crouch: hold until the spring
            return;
        }
        // k runs from 0 at t = 12 to 1 at t = 34.
        float k = (t - LEAP_CROUCH) / LEAP_AIR;
        if (k <= 1f) {
            if (t < LEAP_CROUCH + 1) { // push-off
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 2.5f, 0.5f);
                level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 3, 1, 0.2, 1, 0);
            }
            // Gravity and collision are off so that setPos can follow the scripted arc through
            // anything. act() restores both if the leap is cut off.
            setNoGravity(true);
            noPhysics = true;
            // The curve 4·apex·k·(1 − k) adds apex blocks of height at k = 0.5. Example: a level
            // leap peaks 8 blocks up; one landing 5 blocks lower uses an apex of 11.
            double apex = Math.max(8, Math.abs(leapTo.y - leapFrom.y) + 6);
            double y = Mth.lerp(k, leapFrom.y, leapTo.y) + 4 * apex * k * (1 - k);
            Vec3 at = new Vec3(Mth.lerp(k, leapFrom.x, leapTo.x), y, Mth.lerp(k, leapFrom.z, leapTo.z));
            // The velocity is set to this tick's step, so plough() and clients see the motion.
            setDeltaMovement(at.subtract(position()));
            setPos(at);
            // (34 − 12) / 22 is exactly 1, so this runs on the last flight tick.
            if (k >= 1f) land(level);
            return;
        }
        // Lands once if it is still weightless after the flight window.
        if (isNoGravity()) land(level);
        if (t >= LEAP_END) act(ACT_NONE);
    }

    private void land(ServerLevel level) {
        // Physics comes back before it snaps to the exact landing spot. The wreck under its
        // footprint is then smashed and a harmful ring starts at the landing.
        setNoGravity(false);
        noPhysics = false;
        setDeltaMovement(Vec3.ZERO);
        setPos(leapTo);
        if (run != null) run.wreck.smash(getBoundingBox().inflate(0.3, 0, 0.3), getY() + 0.05);
        shock(level, leapTo, true);
    }

    // --- grab ---------------------------------------------------------------------------------

    /** Scripted hand position: it reaches down, lifts overhead, then draws back to throw. */
    private Vec3 hands(float t) {
        // Before the lift the hands are 2.2 ahead and 0.6 up.
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        if (t < GRAB_LIFT) {
            return position().add(fwd.scale(2.2)).add(0, 0.6, 0); // reaching down
        }
        // up rises over the 18 ticks after GRAB_LIFT; back rises over the 10 ticks from GRAB_UP to
        // the throw.
        float up = Mth.clamp((t - GRAB_LIFT) / 18f, 0f, 1f);
        float back = Mth.clamp((t - GRAB_UP) / (GRAB_THROW - GRAB_UP), 0f, 1f);
        // Smoothstep eases the lift from 0.6 to 6.4. Example: at t = 23, up = 0.5, the lift is 3.5
        // and the reach is 1.4.
        double lift = Mth.lerp(up * up * (3 - 2 * up), 0.6, 6.4); // ease up to overhead
        double reach = Mth.lerp(up, 2.2, 0.6) - back * 1.2; // draw back as it throws
        return position().add(fwd.scale(reach)).add(0, lift + back * 0.4, 0);
    }

    private void grab(ServerLevel level, LivingEntity target, float t) {
        // It turns slowly while reaching down and faster once lifting, then stops turning at tick
        // 40, just before the release.
        if (target != null && t < 40f) face(target.position(), t < GRAB_LIFT ? 3f : 8f);

        // Happens once at tick 14, and only if nothing is held yet.
        if (t >= GRAB_LIFT && t < GRAB_LIFT + 1 && held == null) {
            // The vehicle must still be free and within 6 blocks, measured at the vehicle's lowest
            // block level.
            if (grabGoal != null && !grabGoal.taken
                    && grabGoal.centre().distanceToSqr(getX(), grabGoal.min.getY(), getZ()) < 6 * 6) {
                // Tear the vehicle off the wreck and hold it.
                held = run.wreck.tear(grabGoal);
            } else {
                // Nothing in reach: it digs up a chunk of the ground instead.
                Vec3 at = ground(level, position().add(Vec3.directionFromRotation(0, yBodyRot).scale(2.4)));
                // The boulder is taken from the spot 2.4 ahead, where the crater is opened.
                run.wreck.crater(at, 2);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        level.getBlockState(BlockPos.containing(at.x, at.y - 1.5, at.z))),
                        at.x, at.y, at.z, 40, 1.2, 0.3, 1.2, 0.2);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 2f, 0.6f);
                held = DestroyerPropEntity.create(level, DestroyerPropEntity.BOULDER, at, yBodyRot);
            }
            // The goal is cleared on both paths, so the next grab starts fresh.
            grabGoal = null;
            grabWalk = -1;
        }
        // Each tick the prop is carried below the hand point: 1.0 lower for a boulder, 1.2 for a
        // vehicle.
        if (held != null && held.isAlive() && t < GRAB_THROW) {
            Vec3 h = hands(t);
            held.hold(h.subtract(0, held.kind() == DestroyerPropEntity.BOULDER ? 1.0 : 1.2, 0));
        }
        // held is cleared before the throw, so a later dropHeld() cannot send the same prop flying
        // a second time.
        if (t >= GRAB_THROW && t < GRAB_THROW + 1 && held != null) {
            DestroyerPropEntity prop = held;
            held = null;
            // Leads a moving target by eight ticks of its velocity. With no target, it throws 14
            // blocks straight ahead.
            Vec3 to = target != null
                    ? ground(level, target.position().add(target.getDeltaMovement().scale(8))) // lead them
                    : ground(level, position().add(Vec3.directionFromRotation(0, yBodyRot).scale(14)));
            double d = to.distanceTo(prop.position());
            // Both numeric arguments grow with distance. At 20 blocks they come out as 18 and 6.
            // The landing callback is thrownLands.
            prop.fly(to, (int) Mth.clamp(d * 0.9, 14, 32), 3 + d * 0.15, this::thrownLands);
            level.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 3f, 0.3f);
            level.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.WARDEN_ATTACK_IMPACT,
                    SoundSource.HOSTILE, 2f, 0.5f);
        }
        if (t >= GRAB_END) act(ACT_NONE);
    }

    /** Where a thrown prop lands: an explosion, fire for vehicles nearby, and damage with knockback
     *  to everything around it. */
    private void thrownLands(DestroyerPropEntity prop) {
        // Runs as the prop's landing callback, which may be after the boss has changed stage.
        if (!(prop.level() instanceof ServerLevel level)) return;
        Vec3 at = prop.position();
        boolean car = prop.kind() != DestroyerPropEntity.BOULDER;
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(car ? ParticleTypes.FLAME : ParticleTypes.POOF, at.x, at.y + 0.8, at.z, 40, 1.6, 0.6, 1.6, 0.1);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4f, 0.7f);
        // A vehicle burns for 220; a boulder is given a lifetime of 60.
        if (car) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.5f, 0.5f);
            prop.burn(220);
        } else {
            prop.lifetime(60);
        }
        // Every vehicle within 6 blocks is ignited.
        if (run != null) {
            run.shake(at, 0.6f);
            for (DestroyerWreck.Vehicle v : run.wreck.vehicles)
                if (v.centre().distanceToSqr(at) < 6 * 6) run.wreck.ignite(v);
        }
        // The effects above still play, but with the boss gone or unowned nothing is struck.
        if (isRemoved() || run == null) return;
        // The reach grows with the prop's span: half the span plus 2, horizontally.
        double reach = DestroyerPropEntity.span(prop.kind()) * 0.5 + 2;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(reach, 3, reach),
                o -> o != this && o.isAlive())) {
            if (DestroyerFight.strike(this, e, 10f)) {
                Vec3 push = e.position().subtract(at).multiply(1, 0, 1);
                push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize();
                e.push(push.x * 1.1, 0.7, push.z * 1.1);
                e.hurtMarked = true;
                e.igniteForSeconds(3f);
            }
        }
    }

    /** Drops a held prop to the ground. */
    private void dropHeld() {
        // held is cleared first so the prop is released only once.
        if (held == null) return;
        DestroyerPropEntity prop = held;
        held = null;
        // The prop falls to the ground straight below it; after landing it is given a lifetime of
        // 100.
        if (prop.isAlive() && level() instanceof ServerLevel sl)
            prop.fly(ground(sl, prop.position()), 10, 0, p -> p.lifetime(100));
    }

    // --- roar ---------------------------------------------------------------------------------

    private void roar(ServerLevel level, float t) {
        // The harmless ring and the flame burst fire once, at tick 16.
        if (t >= 16f && t < 17f) {
            // A harmless shockwave from its feet.
            shock(level, ground(level, position()), false);
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 3, getZ(), 60, 1.2, 1.6, 1.2, 0.12);
        }
        if ((int) t % 3 == 0 && t < ROAR_END - 10)
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(1f, 0.3f, 0.1f), 1.6f),
                    getX(), getY() + 3.5, getZ(), 6, 1.0, 1.5, 1.0, 0);
        if (t >= ROAR_END) {
            act(ACT_NONE);
            // Only a short pause before the next move after a scripted roar.
            nextMove = tickCount + 20;
        }
    }

    // --- overload -----------------------------------------------------------------------------

    private void overload(ServerLevel level, float t) {
        // Sparks build up through the charge.
        if ((int) t % 2 == 0 && t < 30)
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.6, getZ(), 8, 1.0, 1.6, 1.0, 0.2);
        // At tick 30 the form switches, which the client sees at once, and a harmful ring goes out
        // from its feet.
        if (t >= 30 && t < 31) {
            // Then the switch to the overload form, with a harmful shockwave.
            setForm(FORM_OVERLOAD);
            shock(level, ground(level, position()), true);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 3, getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 2, getZ(), 2, 1, 1, 1, 0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 4f, 0.5f);
        }
        if (t >= OVERLOAD_END) {
            act(ACT_NONE);
            // Moves resume ten ticks after the overload ends.
            nextMove = tickCount + 10;
        }
    }

    boolean overloaded() {
        return overloaded;
    }

    void markOverloaded() {
        overloaded = true;
    }

    // --- shockwave ----------------------------------------------------------------------------

    /** Starts a shockwave ring at {@code at}; only a harmful one damages. */
    void shock(ServerLevel level, Vec3 at, boolean harms) {
        // A new ring replaces any ring still expanding and forgets who that ring hit.
        ringAt = at;
        ringStart = tickCount;
        ringHarms = harms;
        ringHit.clear();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.55f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2f, 0.5f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        if (run != null) run.shake(at, 0.7f);
    }

    private void tickRing(ServerLevel level) {
        // A second ring from the same point, after the first.
        if (ring2Start >= 0 && tickCount >= ring2Start && ringAt != null) {
            ring2Start = -1;
            ringStart = tickCount;
            ringHit.clear();
            level.playSound(null, ringAt.x, ringAt.y, ringAt.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.5f, 0.45f);
        }
        if (ringStart < 0 || ringAt == null) return;
        int t = tickCount - ringStart;
        boolean far = form() >= FORM_WRATH;
        // Radius grows linearly from 1.5. Cold: 12.5 over 22 ticks, reaching 14. Wrath and
        // overload: 16.5 over 28 ticks, reaching 18.
        int len = far ? 28 : RING_TICKS;
        if (t > len) { ringStart = -1; return; }
        double r = 1.5 + t * ((far ? 16.5 : (SLAM_DMG + 3.5)) / len);
        // Block particles along the ring.
        int n = (int) (r * 5);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            Vec3 p = ground(level, ringAt.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            BlockState s = level.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
            if (!s.isAir())
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, s), p.x, p.y + 0.2, p.z, 2, 0.15, 0.3, 0.15, 0.2);
        }
        if (!ringHarms) return;
        // Only entities on the ground are struck, so jumping over the front avoids it. The hit
        // band is 1.4 either side of the radius and within 2.5 of the ring's height.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ringAt, ringAt).inflate(r + 1.5, 3, r + 1.5),
                o -> o != this && o.isAlive() && o.onGround())) {
            double d = Math.sqrt(e.distanceToSqr(ringAt.x, e.getY(), ringAt.z));
            if (Math.abs(d - r) < 1.4 && Math.abs(e.getY() - ringAt.y) < 2.5
                    && ringHit.add(e.getUUID()) && DestroyerFight.strike(this, e, SLAM_DMG)) {
                Vec3 push = e.position().subtract(ringAt).multiply(1, 0, 1).normalize();
                e.push(push.x * 0.9, 0.6, push.z * 0.9);
                e.hurtMarked = true;
            }
        }
    }

    // === Death sequence ===========================================================================

    private void falling(ServerLevel level) {
        // Timeline: a cry on the first ticks, body explosions every 6 ticks until 90, a shake at
        // 50, a plume at 95, then the run is told at 110 and it is discarded.
        float t = stageTicks(0);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        entityData.set(FIRING, false);
        if (t < 2) level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_HURT,
                SoundSource.HOSTILE, 3f, 0.4f);
        if ((int) t % 6 == 0 && t < 90) { // internal explosions across the body
            Vec3 p = position().add((random.nextDouble() - 0.5) * 2.4,
                    1.0 + random.nextDouble() * 3.8, (random.nextDouble() - 0.5) * 2.4);
            level.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.LAVA, p.x, p.y, p.z, 4, 0.3, 0.3, 0.3, 0);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.5f, 0.8f + random.nextFloat() * 0.4f);
        }
        if ((int) t % 3 == 0)
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 2, getZ(), 2, 0.8, 1.5, 0.8, 0.03);
        if (t >= 50 && t < 51 && run != null) {
            run.shake(position(), 0.5f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3f, 0.3f);
        }
        if (t >= FALL_END - 15 && t < FALL_END - 14) {
            // A final plume where it lies.
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 2, getZ(), 2, 0.6, 1, 0.6, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.5, getZ(), 80, 1.2, 1.5, 1.2, 0.05);
        }
        if (t >= FALL_END) {
            if (run != null) run.fell(this);
            discard();
        }
    }

    // === Departure ================================================================================

    /** Starts the leave stage. */
    void leave() {
        // The stage is stamped only on the first call, so calling again does not restart the
        // 30-tick fade.
        dropHeld();
        if (stage() != STAGE_LEAVE) setStage(STAGE_LEAVE);
    }

    private void leaving(ServerLevel level) {
        float t = stageTicks(0);
        getNavigation().stop();
        entityData.set(FIRING, false);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.5, getZ(), 12, 0.9, 2.5, 0.9, 0.05);
        if (t < 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 3f, 0.5f);
        // Removed 30 ticks after departure began.
        if (t >= 30) discard();
    }

    // === Damage ===================================================================================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit outside the fight stage, or one it is invulnerable to, is refused without
        // effect.
        if (level().isClientSide) return false;
        if (stage() != STAGE_FIGHT || isInvulnerableTo(source)) return false;
        // Its own shockwaves and beams cannot hurt it.
        if (source.getEntity() == this) return false;
        // Agents' hits, and any while the run holds it, do nothing.
        if (DestroyerAgents.isAgent(source.getEntity()) || (run != null && run.holdBoss())) {
            if (level() instanceof ServerLevel sl && tickCount % 3 == 0)
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.5, getZ(), 3, 0.7, 1.2, 0.7, 0.2);
            return false;
        }
        if (!humbled()) {
            // Example: a 30-point hit becomes 5. At 506 health with the floor at 504, it becomes
            // 2; at 504 it becomes 0 and is refused.
            amount *= UNWORTHY_SHARE;
            // Until humbled, a hit cannot take it below the floor.
            float floor = getMaxHealth() * UNWORTHY_FLOOR;
            if (getHealth() - amount < floor) amount = Math.max(0, getHealth() - floor);
            if (level() instanceof ServerLevel sl && tickCount % 4 == 0) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.5, getZ(), 8, 0.7, 1.2, 0.7, 0.2);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_PLACE,
                        SoundSource.HOSTILE, 0.8f, 1.6f);
            }
            if (amount <= 0) return false;
        } else if (DestroyerFight.hammerBlow(source)) {
            // Hammer blows get their 50% bonus only after humbling; before that they are scaled
            // like any other hit.
            amount *= 1.5f; // hammer blows hit harder once it is humbled
        }
        // Any further reduction by BossDefense comes after the scaling above.
        amount = BossDefense.filter(this, source, amount);
        if (amount <= 0) return false;
        float after = getHealth() - amount;
        // With 720 max health the threshold is 86.4. When the run begins a finish, the hit reports
        // success without applying its damage.
        if (humbled() && after <= getMaxHealth() * FINISH_AT) {
            // Low enough: the run may start the finish; otherwise a killing blow starts the fall.
            if (run != null && run.beginFinish(this, source.getEntity())) return true;
            // Only a hit that would leave 1 or less starts the fall. A smaller one falls through
            // and is applied normally.
            if (after <= 1) {
                startFall();
                return true;
            }
        }
        // Armour and the other vanilla damage handling are applied inside super.hurt.
        boolean ok = super.hurt(source, amount);
        // Triggers once below 360 health (half), only after humbling, and only while the flag is
        // unset. Setting the flag is left to the run.
        if (ok && run != null && humbled() && !overloaded && getHealth() < getMaxHealth() * 0.5f) {
            // Below half health once humbled: the run starts the overload.
            run.overload(this);
        }
        return ok;
    }

    @Override
    public boolean causeFallDamage(float d, float m, DamageSource s) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // It pushes nothing.
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // Keeps the boss bar to players who can still see the entity.
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clears the bar and releases any held prop before removal, so nothing is left hovering at
        // its hands.
        bossBar.removeAllPlayers();
        dropHeld();
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    // === Math / world helpers =====================================================================

    private double horizontalDistSqr(Vec3 p) {
        // Ignores height, so targets above or below it count by ground distance.
        double dx = p.x - getX(), dz = p.z - getZ();
        return dx * dx + dz * dz;
    }

    private float yawTo(Vec3 p) {
        // atan2 gives the angle from +x. Converting to degrees and subtracting 90 matches this
        // yaw, where 0 faces +z. Example: a point due +z gives 90 − 90 = 0.
        return (float) (Mth.atan2(p.z - getZ(), p.x - getX()) * 57.2957763671875) - 90f;
    }

    /** Turn toward a point by at most `max` degrees a tick. */
    void face(Vec3 p, float max) {
        // approachDegrees steps by at most max degrees the short way around. Setting body and head
        // yaw too keeps the muzzle and client model lined up with the turn.
        float want = yawTo(p);
        float yaw = Mth.approachDegrees(getYRot(), want, max);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** The ground surface in the column of a point, searched downward from three blocks above it;
     *  falls back to the heightmap. */
    static Vec3 ground(ServerLevel level, Vec3 p) {
        // Scans downward from three blocks above the point, for 12 steps, so floors from 2 above
        // to 9 below the point are found. It returns the height of the first air block resting on
        // a collidable block.
        int x = Mth.floor(p.x), z = Mth.floor(p.z);
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos(x, Mth.floor(p.y) + 3, z);
        for (int i = 0; i < 12; i++) {
            BlockState s = level.getBlockState(bp.below());
            if (!s.isAir() && !s.getCollisionShape(level, bp.below()).isEmpty()
                    && level.getBlockState(bp).isAir())
                return new Vec3(p.x, bp.getY(), p.z);
            bp.move(0, -1, 0);
        }
        // If nothing is found, it uses the top motion-blocking block, ignoring leaves, in that
        // column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(p.x, y, p.z);
    }

    /** Snapshot of the players on the boss bar. */
    List<ServerPlayer> barPlayers() {
        // An unmodifiable copy, so callers can loop over it while players join or leave the bar.
        return List.copyOf(bossBar.getPlayers());
    }
}
