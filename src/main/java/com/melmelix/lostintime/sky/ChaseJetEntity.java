/*
 * Flies a player-ridden jet along a synced lane centre, setting its position directly each server
 * tick as the lane plus offsets for a barrel roll, a dodge hop, a boost lead and a small bob.
 * input() stores held and edge key bits. tick() turns key-down edges into roll and hop start
 * ticks, runs the heat and overheat economy, fires alternating-wing bursts through the run and
 * packs HUD flag bits. Package methods such as setLane, incoming, hud, marked and struck feed
 * state in, and missiles query evaded() and restPos(). Clients only interpolate position and read
 * the synced values.
 */
package com.melmelix.lostintime.sky;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Player-piloted chase jet: barrel roll, dodge hop, heat-limited boost and alternating guns. */
public class ChaseJetEntity extends Entity {

    /**
     * Roll, hop and overheat lengths are in game ticks; GUN_EVERY is the number of ticks between
     * bursts while fire is held.
     */
    public static final int ROLL_TICKS = 12;
    public static final int ROLL_GAP = 4;
    public static final int DODGE_TICKS = 16;
    public static final int DODGE_COOLDOWN = 30;
    public static final int OVERHEAT_TICKS = 60;
    public static final int GUN_EVERY = 3;
    /**
     * Peak offsets in blocks: sideways at mid-roll, upward at mid-hop, and the full boost lead.
     */
    public static final double ROLL_SIDE = 3.6;
    public static final double DODGE_UP = 4.2;
    public static final double BOOST_AHEAD = 7.0;
    /** Evade window before an incoming impact: a manoeuvre must start between EARLY and LATE
     *  ticks before it lands. */
    public static final int DODGE_EARLY = 13;
    /**
     * Example: for an impact at tick 1000, a hop counts if started on ticks 987..997 and a roll if
     * started on ticks 990..998.
     */
    public static final int DODGE_LATE = 3;
    public static final int ROLL_EARLY = 10;
    public static final int ROLL_LATE = 2;

    /**
     * From cold, about 55 ticks of held boost reach full heat; idle cooling from full takes 90
     * ticks.
     */
    public static final float HEAT_UP = 1f / 55f;
    public static final float HEAT_DOWN = 1f / 90f;
    /**
     * Fixed heading the jet always faces; the rider's look is clamped around it.
     */
    public static final float YAW = 180f;

    /**
     * IN_ bits are held-key state; PRESS_ bits are key-down edges kept until one tick consumes
     * them, so a tap between ticks still counts.
     */
    public static final int IN_LEFT = 1, IN_RIGHT = 2, IN_JUMP = 4, IN_BOOST = 8, IN_FIRE = 16;
    public static final int PRESS_LEFT = 32, PRESS_RIGHT = 64, PRESS_JUMP = 128;

    /**
     * The _AT values hold game ticks as ints, with 0 meaning none.
     */
    private static final EntityDataAccessor<Vector3f> LANE =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> ROLL_AT =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ROLL_DIR =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DODGE_AT =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEAT =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FLAGS =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOCK_AT =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> IMPACT_AT =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PROGRESS =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DAMAGE =
            SynchedEntityData.defineId(ChaseJetEntity.class, EntityDataSerializers.FLOAT);
    /** HUD flag bits. */
    public static final int F_BOOST = 1, F_HOT = 2, F_GUNS = 4, F_HIT = 8, F_MARK = 16, F_EVADED = 32;

    private UUID pilot;
    /**
     * Null on clients and on jets not made through spawn; tick then discards the jet on the
     * server.
     */
    ChaseRun run;

    private int input;
    /**
     * Held bits from the previous tick, compared with input to detect key-down edges.
     */
    private int lastInput;
    /**
     * Ticks of overheat lockout left.
     */
    private int overheat;
    /**
     * Counts down only while fire is held; a burst fires when it reaches 0 or below.
     */
    private int gunCd;
    /**
     * Countdowns in ticks that keep the HUD flags lit.
     */
    private int hitFlash;
    private int wing;
    private int markFlash;
    private int evadeFlash;
    /**
     * Null until an aim point is accepted.
     */
    private Vec3 aim;
    /**
     * Current boost lead in blocks, eased toward 0 or BOOST_AHEAD.
     */
    private double ahead;
    boolean locked = true;

    public ChaseJetEntity(EntityType<? extends ChaseJetEntity> type, Level level) {
        super(type, level);
        // Position is set directly each tick, so physics and gravity are off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static ChaseJetEntity spawn(ServerLevel level, ChaseRun run, ServerPlayer pilot, Vec3 lane) {
        ChaseJetEntity j = new ChaseJetEntity(SkyFightRegistry.CHASE_JET.get(), level);
        j.run = run;
        j.pilot = pilot.getUUID();
        // The lane is synced so that clients read the same lane centre.
        j.entityData.set(LANE, lane.toVector3f());
        j.moveTo(lane.x, lane.y, lane.z, YAW, 0);
        level.addFreshEntity(j);
        return j;
    }

    public UUID pilot() {
        return pilot;
    }

    public Vec3 laneCentre() {
        Vector3f v = entityData.get(LANE);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Moves the lane the jet flies along. */
    void setLane(Vec3 lane) {
        entityData.set(LANE, lane.toVector3f());
    }

    /** Only accept an aim point within 400 blocks of the jet. */
    void input(int bits, Vec3 aimPoint) {
        // Keeps any edge bits not yet consumed by tick and replaces the held bits; a PRESS_LEFT
        // followed by a later call with only IN_LEFT keeps the press.
        this.input = (this.input & (PRESS_LEFT | PRESS_RIGHT | PRESS_JUMP)) | bits;
        // Compares squared distance with 400², about 160000, avoiding a square root; a farther
        // point leaves the previous aim.
        if (aimPoint != null && aimPoint.distanceToSqr(this.position()) < 400 * 400) {
            this.aim = aimPoint;
        }
    }

    /** 0..{@link #ROLL_TICKS} into the current roll, or -1. */
    public float rollTicks(float partial) {
        int at = entityData.get(ROLL_AT);
        if (at == 0) return -1f;
        // Partial tick makes the value continuous for rendering; it is -1 before the start or
        // after ROLL_TICKS.
        float t = level().getGameTime() - at + partial;
        return t >= 0 && t < ROLL_TICKS ? t : -1f;
    }

    public int rollSide() {
        return entityData.get(ROLL_DIR);
    }

    /** Visual barrel-roll angle (degrees). Smoothstep so it eases in and out instead of snapping. */
    public float rollAngle(float partial) {
        float t = rollTicks(partial);
        if (t < 0f) return 0f;
        // Smoothstep: k=0.25 gives 0.15625 (56.25°), k=0.5 gives 180°; the sign is flipped by the
        // roll side.
        float k = t / ROLL_TICKS;
        return 360f * (k * k * (3f - 2f * k)) * -rollSide();
    }

    /** 0..{@link #DODGE_TICKS} into the dodge-hop, or -1. */
    public float dodgeTicks(float partial) {
        int at = entityData.get(DODGE_AT);
        if (at == 0) return -1f;
        float t = level().getGameTime() - at + partial;
        return t >= 0 && t < DODGE_TICKS ? t : -1f;
    }

    public float dodgePitch(float partial) {
        float t = dodgeTicks(partial);
        if (t < 0f) return 0f;
        // One full sine period over the hop, reaching 22° one way at a quarter, the other way at
        // three quarters, and 0 at the end.
        return -22f * net.minecraft.util.Mth.sin((float) (t / DODGE_TICKS * Math.PI * 2));
    }

    public float heat() {
        return entityData.get(HEAT);
    }

    public int flags() {
        return entityData.get(FLAGS);
    }

    public int lockAt() {
        return entityData.get(LOCK_AT);
    }

    public int incomingAt() {
        return entityData.get(IMPACT_AT);
    }

    /** Whether {@code now} lies in the jump window before the pending impact. */
    public boolean dodgeWindow(long now) {
        int at = incomingAt();
        // With an impact at 1000, this is true for ticks 987 through 997.
        return at != 0 && now >= at - DODGE_EARLY && now <= at - DODGE_LATE;
    }

    /** Fight progress, for the HUD. */
    public float progress() {
        return entityData.get(PROGRESS);
    }

    public float bomberDamage() {
        return entityData.get(DAMAGE);
    }

    @Override
    public void tick() {
        // Records the previous position for render interpolation before anything moves this tick.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        super.tick();
        if (level().isClientSide) {
            // Clients move toward the server's lerpTo target and skip all game logic.
            Lerp.step(this, lerp);
            return;
        }
        if (run == null || run.over()) {
            ejectPassengers();
            discard();
            return;
        }
        long now = level().getGameTime();
        // Manoeuvres start on key down: an edge bit or a fresh press since last tick.
        boolean rolling = rollTicks(0f) >= 0f;
        boolean dodging = dodgeTicks(0f) >= 0f;
        int rollAt = entityData.get(ROLL_AT);
        // A new roll needs a short gap after the last one and no hop in progress.
        boolean rollReady = !rolling && (rollAt == 0 || now - rollAt >= DODGE_TICKS)
                && dodgeTicks(0f) < 0f;
        boolean left = (input & PRESS_LEFT) != 0 || ((input & IN_LEFT) != 0 && (lastInput & IN_LEFT) == 0);
        boolean right = (input & PRESS_RIGHT) != 0 || ((input & IN_RIGHT) != 0 && (lastInput & IN_RIGHT) == 0);
        // Both or neither direction pressed gives no roll.
        int side = left == right ? 0 : (left ? -1 : 1);
        if (side != 0 && rollReady && !dodging) {
            entityData.set(ROLL_AT, (int) now);
            entityData.set(ROLL_DIR, side);
            playJetSound(SoundEvents.ELYTRA_FLYING, 0.5f, 1.6f);
        }
        int dodgeAt = entityData.get(DODGE_AT);
        // A hop needs its cooldown, unless an impact is inside the dodge window.
        boolean jumpPress = (input & PRESS_JUMP) != 0 || ((input & IN_JUMP) != 0 && (lastInput & IN_JUMP) == 0);
        // Cooldown counts from hop start: 30 + 16 = 46 ticks, so 30 ticks after the hop ends.
        boolean ready = !dodging && !rolling && (dodgeAt == 0 || now - dodgeAt >= DODGE_COOLDOWN + DODGE_TICKS);
        // The override needs the impact inside the window and the last hop started before the
        // window opened; with an impact at 1000 and a hop at 980, a press at 990 is allowed during
        // cooldown and even mid-roll.
        boolean window = dodgeWindow(now) && dodgeAt < incomingAt() - DODGE_EARLY; // no stacked hops
        if (jumpPress && (ready || window)) {
            entityData.set(DODGE_AT, (int) now);
            playJetSound(SoundEvents.PHANTOM_FLAP, 0.8f, 0.7f);
        }
        // Saved after edge detection so that next tick compares against this tick's held keys.
        lastInput = input & (IN_LEFT | IN_RIGHT | IN_JUMP | IN_BOOST | IN_FIRE);
        input &= ~(PRESS_LEFT | PRESS_RIGHT | PRESS_JUMP); // edges are single-tick

        // Heat economy.
        float heat = heat();
        // Boost needs the held key, no lockout and a flying run.
        boolean boost = (lastInput & IN_BOOST) != 0 && overheat <= 0 && run.flying();
        if (overheat > 0) {
            overheat--;
            // Lockout cooling at 1/60 per tick over 60 ticks brings full heat to about 0 by its
            // end.
            heat = Math.max(0f, heat - 1f / 60f);
        } else if (boost) {
            heat += HEAT_UP;
            // Reaching full heat clamps it, starts the lockout, cancels boost for this tick and
            // alerts the rider.
            if (heat >= 1f) {
                heat = 1f;
                overheat = OVERHEAT_TICKS;
                boost = false;
                if (getFirstPassenger() instanceof ServerPlayer p) {
                    p.playNotifySound(SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 0.6f);
                }
            }
        } else {
            heat = Math.max(0f, heat - HEAT_DOWN);
        }
        entityData.set(HEAT, heat);

        // Boost eases the jet ahead of its lane centre.
        ahead += ((boost ? BOOST_AHEAD : 0) - ahead) * (boost ? 0.06 : 0.04);

        Vec3 at = laneCentre();
        float rt = rollTicks(0f), dt = dodgeTicks(0f);
        // Half-sine offsets peak at 3.6 blocks at roll tick 6 and 4.2 blocks at hop tick 8,
        // returning to the lane at the end.
        double sx = rt < 0 ? 0 : rollSide() * ROLL_SIDE
                * Math.sin(rt / ROLL_TICKS * Math.PI);
        double sy = dt < 0 ? 0 : DODGE_UP * Math.sin(dt / DODGE_TICKS * Math.PI);
        // Bob of ±0.25 blocks; the entity id shifts the phase so that several jets do not bob in
        // step.
        double bob = Math.sin((now + getId() * 13) * 0.07) * 0.25;
        // The lead goes toward -Z, the forward direction for yaw 180.
        this.setPos(at.x + sx, at.y + sy + bob, at.z - ahead);
        setYRot(YAW);

        boolean firing = (lastInput & IN_FIRE) != 0 && run.flying();
        // gunCd starts at 0, so the first burst fires at once and later ones every 3 ticks.
        if (firing && --gunCd <= 0) {
            gunCd = GUN_EVERY;
            // wing starts at 0, so bursts go 1, -1, 1, and so on.
            wing = wing > 0 ? -1 : 1;
            run.gunBurst(this, wing, boost, aim);
        }
        if (hitFlash > 0) hitFlash--;
        if (markFlash > 0) markFlash--;
        if (evadeFlash > 0) evadeFlash--;
        // Flags are rebuilt from scratch every tick.
        int f = (boost ? F_BOOST : 0) | (overheat > 0 ? F_HOT : 0) | (firing ? F_GUNS : 0)
                | (hitFlash > 0 ? F_HIT : 0) | (markFlash > 0 ? F_MARK : 0)
                | (evadeFlash > 0 ? F_EVADED : 0);
        entityData.set(FLAGS, f);
        // Clear the warning a few ticks after the impact time has passed.
        int due = incomingAt();
        // Clears the warning 4 ticks after the impact tick.
        if (due != 0 && now > due + 4) incoming(0, 0);
    }

    private void playJetSound(net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
        // A null player lets everyone nearby hear it, including the pilot.
        level().playSound(null, getX(), getY(), getZ(), s, SoundSource.PLAYERS, vol, pitch);
    }

    /** lockAt/impactAt in game ticks; 0 = nothing incoming. */
    void incoming(int lockAt, int impactAt) {
        entityData.set(LOCK_AT, lockAt);
        entityData.set(IMPACT_AT, impactAt);
    }

    void marked() {
        markFlash = 5;
    }

    void evadedNow() {
        evadeFlash = 20;
    }

    /** Whether a hop or roll started inside the evade window before {@code impact}. */
    boolean evaded(long impact) {
        // Only the most recent hop and roll starts are checked; with an impact at 1000, a hop at
        // 990 counts and a roll at 999 does not.
        int d = entityData.get(DODGE_AT);
        int r = entityData.get(ROLL_AT);
        boolean dodge = d != 0 && d >= impact - DODGE_EARLY && d <= impact - DODGE_LATE;
        boolean roll = r != 0 && r >= impact - ROLL_EARLY && r <= impact - ROLL_LATE;
        return dodge || roll;
    }

    /** Lane centre plus the current boost offset. */
    Vec3 restPos() {
        // Excludes roll, hop and bob offsets, so missiles aim at the lane position.
        return laneCentre().add(0, 0, -ahead);
    }

    void struck() {
        hitFlash = 8;
    }

    void hud(float closeIn, float damage) {
        entityData.set(PROGRESS, closeIn);
        entityData.set(DAMAGE, damage);
    }

    /** In a barrel roll or dodge-hop. */
    public boolean evading() {
        return rollTicks(0f) >= 0f || dodgeTicks(0f) >= 0f;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Seat offset from the jet's origin.
        callback.accept(passenger, getX(), getY() + 0.35, getZ() + 0.3);
        clampRotation(passenger);
    }

    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    private void clampRotation(Entity passenger) {
        if (passenger instanceof LivingEntity le) le.setYBodyRot(YAW);
        // Yaw relative to 180 is clamped to ±35°; yaw 230 gives a relative 50, clamped to 35,
        // which gives 215. The same shift to yRotO stops interpolation from swinging.
        float rel = Mth.wrapDegrees(passenger.getYRot() - YAW);
        float clamped = Mth.clamp(rel, -35f, 35f);
        passenger.yRotO += clamped - rel;
        passenger.setYRot(passenger.getYRot() + clamped - rel);
        passenger.setYHeadRot(passenger.getYRot());
        // Pitch stays between -35 and 25.
        float pitch = Mth.clamp(passenger.getXRot(), -35f, 25f);
        passenger.xRotO += pitch - passenger.getXRot();
        passenger.setXRot(pitch);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return position().add(0, 1, 0);
    }

    /**
     * Holds the client interpolation target set by lerpTo; rotation is ignored because yaw is
     * fixed.
     */
    private final Lerp lerp = new Lerp();

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerp.to(x, y, z, steps);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LANE, new Vector3f());
        builder.define(ROLL_AT, 0);
        // The roll side defaults to 1 until the first roll sets it.
        builder.define(ROLL_DIR, 1);
        builder.define(DODGE_AT, 0);
        builder.define(HEAT, 0f);
        builder.define(FLAGS, 0);
        builder.define(LOCK_AT, 0);
        builder.define(IMPACT_AT, 0);
        builder.define(PROGRESS, 0f);
        builder.define(DAMAGE, 0f);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Cannot be damaged, targeted or pushed.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the save methods below store nothing.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536 is 256², so the jet renders within 256 blocks.
        return distance < 65536;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
