package com.melmelix.ironman.hulkbuster.deploy;

import static com.melmelix.ironman.hulkbuster.deploy.HbRegionPodEntity.clamp01;
import static com.melmelix.ironman.hulkbuster.deploy.HbRegionPodEntity.smooth;

import com.melmelix.ironman.hulkbuster.HulkbusterNet;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The drop pod. Server-authoritative floating entity (no physics) that runs the
 * whole sequence; clients render from the synced {@link State} and timer. It is
 * also the player's seat from {@link State#CLIMB CLIMB} through
 * {@link State#POWER POWER}, while the armour joins piece by piece (see
 * {@link Piece}).
 *
 * Time is uniform everywhere: {@code age} ticks on the server, {@code clock}
 * counts up across the very same ticks on the client, both as floats that the
 * render partial nudges forward. A value of "how far through this state" is all
 * the renderer needs.
 */
public class HbDropPodEntity extends Entity {

    public enum State { DROP, SETTLE, OPEN, READY, CLIMB, ASSEMBLE, POWER, DISPERSE, CLOSE, DEPART }

    /**
     * Each piece of the armour flies from its stowed slot to its place on the body on
     * its own. Pieces start in turn, legs first and helmet last, staggered across
     * {@link #ASSEMBLE_TICKS}.
     */
    public enum Piece {
        R_LEG  (HbRegion.R_LEG,      0,  0, 18, 1.4f,  1.4f, 0.0f, -0.9f),
        L_LEG  (HbRegion.L_LEG,      0,  5, 23, 1.4f, -1.4f, 0.0f, -0.9f),
        TORSO  (HbRegion.TORSO_HEAD, 1, 22, 44, 4.8f,  0.0f, 3.2f,  0.0f),
        BACK   (HbRegion.BACK,       0, 40, 56, 0.8f,  0.0f, 0.4f,  1.8f),
        R_ARM  (HbRegion.R_ARM,      0, 52, 70, 1.6f,  1.9f, 0.3f,  0.2f),
        L_ARM  (HbRegion.L_ARM,      0, 58, 76, 1.6f, -1.9f, 0.3f,  0.2f),
        HELMET (HbRegion.TORSO_HEAD, 2, 74, 92, 4.4f,  0.0f, 2.6f,  0.0f);

        /** The armour region this piece installs. */
        public final HbRegion region;
        /** Which part of a shared region this piece covers (0 for a region of its own). */
        public final int mask;

        /** Tick this piece's assemble animation begins. */
        public final int start;
        /** Tick the piece locks home. */
        public final int lock;
        /** Height the piece rises on its arc before homing in. */
        public final float rise;
        /** Offset from the body slot of the arc's last control point; also the recoil axis. */
        public final float inX, inY, inZ;

        Piece(HbRegion region, int mask, int start, int lock, float rise, float inX, float inY, float inZ) {
            this.region = region;
            this.mask = mask;
            this.start = start;
            this.lock = lock;
            this.rise = rise;
            this.inX = inX;
            this.inY = inY;
            this.inZ = inZ;
        }

        /** 0 closed → 1 open, over the 5 ticks after {@link #start}. */
        public float shellOpen(float ta) {
            return smooth((ta - start) / 5f);
        }

        /** 0 = at the pod-local shell slot, 1 = locked home at {@link #lock}. Eases in for the
         * first 70%, then accelerates into the lock. */
        public float travel(float ta) {
            // Travel starts 3 ticks after start, once the shell has begun opening; for R_LEG the
            // span is 18 - 0 - 3 = 15 ticks.
            float u = clamp01((ta - start - 3f) / (lock - start - 3f));
            // Zero until u reaches 0.7, then rises to 1 at u = 1; the two terms weigh 0.6 and 0.4,
            // so travel ends at exactly 1.
            float late = Math.max(0f, (u - 0.7f) / 0.3f);
            // At u = 0.7 this gives 0.6 (eased part done, late part zero); at u = 1 it gives 0.6 +
            // 0.4 = 1.
            return 0.6f * smooth(Math.min(1f, u / 0.7f)) + 0.4f * late * late;
        }

        /** A short bump over the 5 ticks after the lock, 0 otherwise. */
        public float recoil(float ta) {
            float s = (ta - lock) / 5f;
            // Sine hump damped by (1 - s): zero at both ends, peak about 0.4 near s ≈ 0.35.
            return (s <= 0f || s >= 1f) ? 0f : Mth.sin(s * Mth.PI) * (1f - s);
        }

        /**
         * The piece's pod-local position moving from its stowed slot to its body slot
         * along an arc: a cubic Bézier that first rises by {@link #rise}, then comes down
         * and in through the {@code in} offset.
         */
        public Vec3 centre(float ta) {
            float k = travel(ta);
            float[] s = region.slot();
            Vec3 c = new Vec3(region.cx, region.cy, region.cz);
            // Before travel starts the piece sits exactly at its stowed slot, skipping the curve.
            if (k <= 0f) return new Vec3(s[0], s[1], s[2]);
            Vec3 start0 = new Vec3(s[0], s[1], s[2]);
            Vec3 up = start0.add(0, rise, 0);
            Vec3 seat = c.add(inX, inY, inZ);
            double u = 1.0 - k;
            // Cubic Bézier weights (1-k)³, 3(1-k)²k, 3(1-k)k², k³ add up to 1; k = 0 gives the
            // slot, k = 1 the region centre.
            Vec3 path = start0.scale(u * u * u).add(up.scale(3.0 * u * u * k))
                    .add(seat.scale(3.0 * u * k * k)).add(c.scale(k * k * k));
            // Just after docking, a slight pull back along the approach axis.
            float r = recoil(ta);
            if (r > 0f) {
                // The in offset must be non-zero for normalize; every Piece row has at least one
                // non-zero component.
                Vec3 back = new Vec3(inX, inY, inZ).normalize();
                path = path.subtract(back.scale(0.07 * r));
            }
            return path;
        }

        /** Yaw the piece rides in at — easing from {@link HbRegion#slotYaw()} to 0 along the
         * same travel as {@link #centre}, so rotation and position land together. */
        public float yaw(float ta) {
            // wrapDegrees keeps the start angle within -180..180, so the piece turns the short way
            // round to 0.
            return Mth.wrapDegrees(region.slotYaw()) * (1f - smooth(travel(ta)));
        }

        /** Visual scale, growing from 0.72 to full along {@link #travel}. */
        public float scale(float ta) {
            return Mth.lerp(smooth(travel(ta)), 0.72f, 1f);
        }

        /**
         * Where a piece settles: the helmet and torso use fixed points on the body,
         * other pieces their {@link HbRegion} box centre.
         */
        public Vec3 lockPoint() {
            if (this == Piece.HELMET) return new Vec3(0.0, 4.05, -0.05);
            if (this == Piece.TORSO)  return new Vec3(0.0, 3.00, -0.2);
            return new Vec3(region.cx, region.cy, region.cz);
        }
    }

    /** Sequence timings (ticks). */
    public static final int DROP_TICKS = 44, SETTLE_TICKS = 16, OPEN_TICKS = 30;
    public static final int READY_MAX = 2400;          // 2 min waiting for the player to climb in
    public static final int CLIMB_TICKS = 16;          // walk to the deck and stand
    public static final int ASSEMBLE_TICKS = 100;      // total assembly
    public static final int POWER_TICKS = 24;          // chest online before the suit pops
    public static final int DISPERSE_TICKS = 44;
    public static final int CLOSE_TICKS = 24;
    public static final int DEPART_TICKS = 50;

    public static final float DROP_HEIGHT = 96f;       // height the pod drops from
    public static final float DEPART_ACCEL = 0.09f;    // blocks/tick², climbing away on retro-thrust

    /** Heights of the pod's vertical zones, local y. */
    public static final float DECK = 1.5f, BASE = 0.35f;

    /** Shell radius, petal height and apex height (blocks). */
    public static final float SHELL_R = 2.8f, PETAL_H = 4.3f, APEX = 6.2f;
    public static final double REACH = 3.4, REACH_Y = 2.5; // dock pickup reach horizontally / vertically
    public static final int FLARE = 12, EYES = 15, CLIMB_STEP = 9;

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> TIMER =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> FACING =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RIDER =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.INT);
    /**
     * Pod-local start of the walk to the deck (x, y, z), written server-side on mount.
     * The riding spot lerps from here to the standing spot, and server and client run
     * the same path from the same vector.
     */
    private static final EntityDataAccessor<Vector3f> CLIMB_FROM =
            SynchedEntityData.defineId(HbDropPodEntity.class, EntityDataSerializers.VECTOR3);

    private UUID owner;
    private int age;
    private float clock;
    private boolean releasing;
    private int away;            // consecutive ticks the owner has been out of reach

    public HbDropPodEntity(EntityType<? extends HbDropPodEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;   // floats; never pushed by the world nor collides
        this.setNoGravity(true);
    }

    /** Spawns a pod for {@code player} at {@code spot}, facing the player. */
    static HbDropPodEntity create(ServerLevel level, ServerPlayer player, Vec3 spot) {
        HbDropPodEntity pod = new HbDropPodEntity(HbDeployRegistry.DROP_POD.get(), level);
        // Yaw is the bearing from the spot to the player, minus 90 for Minecraft's convention, so
        // the pod faces the player.
        float yaw = (float) (Mth.atan2(player.getZ() - spot.z, player.getX() - spot.x) * Mth.RAD_TO_DEG) - 90f;
        pod.moveTo(spot.x, spot.y, spot.z, yaw, 0f);
        pod.entityData.set(FACING, yaw);
        pod.owner = player.getUUID();
        pod.entityData.set(OWNER, player.getId());
        return pod;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, (byte) 0);
        builder.define(TIMER, 0);
        builder.define(FACING, 0f);
        builder.define(OWNER, -1);
        builder.define(RIDER, -1);
        builder.define(CLIMB_FROM, new Vector3f());
    }

    // ---- synced accessors -------------------------------------------------

    public State state() {
        byte s = entityData.get(STATE);
        // An out-of-range byte maps to DEPART, so a bad synced value ends in a state that discards
        // the pod instead of throwing.
        return (s >= 0 && s < State.values().length) ? State.values()[s] : State.DEPART;
    }

    private void setState(State state) {
        entityData.set(STATE, (byte) state.ordinal());
        entityData.set(TIMER, 0);
        this.age = 0;
        this.clock = 0f;
    }

    public float facing() { return entityData.get(FACING); }

    public UUID ownerId() { return owner; }

    public int ownerEntityId() { return entityData.get(OWNER); }

    public int riderId() { return entityData.get(RIDER); }

    /** Smooth ticks-in-state, advanced each frame by the client's render partial. */
    public float time(float partial) {
        return (level().isClientSide ? clock : (float) age) + partial;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && (TIMER.equals(key) || STATE.equals(key))) {
            int t = entityData.get(TIMER);
            // Client clock follows the server timer, which is only sent every 20 ticks; a state
            // change resets it, otherwise it snaps only when drift exceeds 2 ticks, so small gaps
            // don't make the animation jump backwards.
            if (STATE.equals(key) || Math.abs(t - clock) > 2f) clock = t;
        }
    }

    // ---- sequence + time-driven motion (shared everywhere) ----
    //
    // The sequence is authored here as pure functions of (state, time). Tick,
    // render and client effects all read them, so motion is keyed off the synced
    // timer rather than accumulated per-tick deltas.

    /** How long {@code s} lasts (ticks). */
    public static int length(State s) {
        return switch (s) {
            case DROP   -> DROP_TICKS;
            case SETTLE -> SETTLE_TICKS;
            case OPEN   -> OPEN_TICKS;
            case READY   -> READY_MAX;           // 2 min to climb in, then it leaves
            case CLIMB   -> CLIMB_TICKS;         // walk to the deck, then assemble
            case ASSEMBLE -> ASSEMBLE_TICKS;
            case POWER   -> POWER_TICKS;
            case DISPERSE -> DISPERSE_TICKS;
            case CLOSE  -> CLOSE_TICKS;
            case DEPART -> DEPART_TICKS;
        };
    }

    /** Height above the landing spot: {@link #DROP_HEIGHT} at the start of DROP, 0 on
     *  touchdown; climbing with {@link #DEPART_ACCEL} during DEPART. */
    public static float lift(State s, float t) {
        if (s == State.DROP) {
            float k = 1f - clamp01(t / DROP_TICKS);
            // Cubic ease from DROP_HEIGHT to 0; halfway through (t = 22) the pod is at 96 · 0.125
            // = 12 blocks.
            return DROP_HEIGHT * k * k * k;   // plummet, easing on touchdown
        }
        // 0.045 is half of DEPART_ACCEL (0.09), so height is ½·a·t²; after DEPART_TICKS = 50 it is
        // about 112 blocks.
        return s == State.DEPART ? 0.045f * t * t : 0f;   // half of DEPART_ACCEL · t²
    }

    /**
     * Petal blossom: 0 = closed, 1 = fully open. Opens for OPEN, closes for CLOSE;
     * the stagger ramps in across the petal ring.
     */
    public static float open(State s, float t, int petal) {
        // Petal 0 has no delay; the others wait by ring distance from petal 0 (min(i, 8 - i)), so
        // with 8 petals petal 4 is last: (1 + 4) * 1.6 = 8 ticks.
        float waterfall = (petal == 0 ? 0 : 1 + Math.min(petal, 8 - petal)) * 1.6f;
        return switch (s) {
            case OPEN   -> smooth((t - waterfall) / 22f);
            // Closing runs in the reverse order: the close delay is (8 - waterfall) * 0.5, so
            // petals that opened last close first.
            case CLOSE  -> 1f - smooth((t - (8f - waterfall) * 0.5f) / 18f);
            case DROP, SETTLE, DEPART -> 0f;
            default     -> 1f;   // READY / CLIMB / ASSEMBLE / POWER / DISPERSE hold the canopy open
        };
    }

    public static float petalLag(int i) {
        // Even petals go first, odd ones 4 ticks later; each pair 2 ticks after the previous.
        return (i % 2 == 0 ? 0f : 4f) + (i / 2) * 2f;
    }

    /**
     * Each petal first rotates up, then flies off. 0 = seated in the bowl, 1 = facing
     * straight up; gated on {@link #petalLag} so the cascade staggers. The fly-out
     * ({@link #petalFly}) only begins once it's fully up.
     */
    public static final int PETAL_REAR = 6, PETAL_FLY = 26;

    public static float petalRear(int i, float t) {
        return smooth((t - petalLag(i)) / PETAL_REAR);
    }

    /** 0 = petal seated, 1 = flown clear of the shell. Starts once {@link #petalRear} is done. */
    public static float petalFly(int i, float t) {
        // Flying starts only after the PETAL_REAR ticks of rotating up, counted from that petal's
        // lag.
        float u = clamp01((t - petalLag(i) - PETAL_REAR) / PETAL_FLY);
        return u * u;   // accelerating fling
    }

    /** Pivot of petal {@code i} in pod-local space: on the shell rim, moving out and up as
     *  the petal flies off. */
    public static Vec3 petalHinge(int i, float t) {
        double lateral = Math.toRadians(45.0 * i);   // petal's outward bearing
        float k = petalFly(i, t);
        double r = SHELL_R + 9.0 * k;
        return new Vec3(Math.sin(lateral) * r, BASE + 70.0 * k, -Math.cos(lateral) * r);
    }

    /** World position this tick of petal {@code i}'s pivot as it flies off, or {@code null}
     *  before its lift begins or once it has flown clear. */
    public static Vec3 petalFlight(HbDropPodEntity pod, int i, float t) {
        // Returns null in the first 3 ticks after the lag and once flight completes, so callers
        // skip effects outside that window.
        if (t < petalLag(i) + 3f || petalFly(i, t) >= 1f) return null;
        Vec3 h = petalHinge(i, t);
        return pod.world(h.x, h.y, h.z);
    }

    /** Plate timings (ticks): delay, slide-out, then fly-up. */
    public static final int PLATE_LAG = 14, PLATE_SLIDE = 6, PLATE_FLY = 22;

    /** Slide-out distance: 0 at rest, rising to 0.9 after {@link #PLATE_LAG}. */
    public static float plateSlide(float t) {
        return 0.9f * smooth((t - PLATE_LAG) / PLATE_SLIDE);
    }

    /** Height the plates rise once slid out, accelerating up to 60 blocks. */
    public static float plateLift(float t) {
        float u = clamp01((t - PLATE_LAG - PLATE_SLIDE) / PLATE_FLY);
        return 60f * u * u;   // accelerate up
    }

    /**
     * Elapsed assemble time: {@code t} during {@link State#ASSEMBLE}, continuing from 110 through
     * POWER and DISPERSE, and {@code -1} in every other state.
     */
    public static float assembleTime(State s, float t) {
        return switch (s) {
            case ASSEMBLE -> t;                                              // dock plates assembling
            // Continues from 110, past the last lock at 92 plus recoil, so during POWER and
            // DISPERSE every piece reads as locked and still.
            case POWER, DISPERSE -> 110f + t;
            default -> -1f;
        };
    }

    // ---- local(pod)→world shared by renderers, particles and pickup ----

    /** The pod-local point (x, y, z) transformed to world space — the inverse of {@link #local}. */
    public Vec3 world(double lx, double ly, double lz) {
        return position().add(turn(lx, ly, lz));
    }

    /** A pod-local delta turned into world space by the pod's facing — {@link #world} minus
     *  the pod position. */
    public Vec3 turn(double lx, double ly, double lz) {
        float yaw = facing() * Mth.DEG_TO_RAD;
        double cos = Mth.cos(yaw), sin = Mth.sin(yaw);
        // Yaw rotation about Y with local -z as forward; local applies the transpose, so the two
        // are exact inverses.
        return new Vec3(-lx * cos + lz * sin, ly, -lx * sin - lz * cos);
    }

    /** A world point in pod-local space — the inverse of {@link #world}. */
    public Vec3 local(Vec3 world) {
        Vec3 d = world.subtract(position());
        float yaw = facing() * Mth.DEG_TO_RAD;
        double cos = Mth.cos(yaw), sin = Mth.sin(yaw);
        return new Vec3(-d.x * cos - d.z * sin, d.y, d.x * sin - d.z * cos);
    }

    /**
     * The pilot's riding spot (pod-local): during CLIMB, a walk from the mount point to the
     * foot of the pod, then a step up onto the deck; on the deck otherwise.
     */
    public Vec3 riderSpot(float t) {
        // Outside CLIMB the rider stands at the deck centre.
        if (state() != State.CLIMB) return new Vec3(0, DECK, 0);   // standing on the deck outside the climb
        Vector3f f = entityData.get(CLIMB_FROM);
        Vec3 from = new Vec3(f.x(), f.y(), f.z());
        Vec3 foot = new Vec3(0, BASE, -1.15);
        Vec3 deck = new Vec3(0, DECK, 0);
        if (t < CLIMB_STEP) {                              // walk to the foot, bobbing
            float k = smooth(t / CLIMB_STEP);
            // |sin(2πk)| gives two bobs of up to 0.18 blocks across the walk.
            return from.lerp(foot, k).add(0, Math.abs(Mth.sin(k * Mth.PI * 2f)) * 0.18, 0);
        }
        float k = smooth((t - CLIMB_STEP) / (CLIMB_TICKS - CLIMB_STEP));
        // A single arc of up to 0.55 blocks as the rider steps from the foot up to the deck.
        return foot.lerp(deck, k).add(0, Mth.sin(k * Mth.PI) * 0.55, 0);   // ascend, stand up
    }

    /** The rider's facing: during CLIMB, along the walk to the foot of the pod, then turning
     *  to the pod's facing; the pod's facing otherwise. */
    public float riderYaw(float t) {
        if (state() != State.CLIMB) return facing();
        Vector3f f = entityData.get(CLIMB_FROM);
        // Direction from the climb start toward the foot point (0, -1.15), turned into world
        // space.
        Vec3 dir = turn(-f.x(), 0, -1.15 - f.z());
        // When the start is already on the foot point, the direction has no length; fall back to
        // the pod's facing.
        float yaw = dir.horizontalDistanceSqr() < 1.0e-4 ? facing()
                : (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
        // The turn toward the pod's facing begins 2 ticks before the step up, overlapping the end
        // of the walk.
        float k = smooth((t - CLIMB_STEP + 2f) / (CLIMB_TICKS - CLIMB_STEP));
        return Mth.rotLerp(k, yaw, facing());
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Places the rider on the climb path and turns body and head with it.
        float t = time(0f);
        Vec3 at = this.position().add(this.turn(riderSpot(t).x, riderSpot(t).y, riderSpot(t).z));
        move.accept(passenger, at.x, at.y, at.z);

        float yaw = riderYaw(t);
        passenger.setYRot(yaw);
        passenger.setYHeadRot(yaw);
        if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(yaw);
            // Old rotations are set too, so the renderer does not interpolate from a stale yaw and
            // spin the rider.
            living.yBodyRotO = yaw;
        }
        passenger.yRotO = yaw;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;   // stand on the deck — don't crouch the pilot below it
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Single seat, only while the pod is waiting or the climb is under way.
        return getPassengers().isEmpty() && (state() == State.READY || state() == State.CLIMB);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dismounted riders stay where the pod is.
        return this.position();
    }

    public boolean mayDismount(Entity rider) {
        // During the mounted sequence only release(), removal or a dead/removed rider
        // lets the rider off.
        if (releasing || this.isRemoved()) return true;
        if (!rider.isAlive() || rider.isRemoved()) return true;
        State s = state();
        return s != State.CLIMB && s != State.ASSEMBLE && s != State.POWER; // the whole mounted sequence holds the rider
    }

    /** Server-side seat teardown when the mounted sequence is interrupted. */
    void release() {
        // Must be set before ejectPassengers, because mayDismount refuses the rider during CLIMB,
        // ASSEMBLE and POWER unless releasing is true.
        this.releasing = true;   // before ejectPassengers, or mayDismount vetoes the ejection
        ejectPassengers();
        entityData.set(RIDER, -1);
    }

    // ---- tick -------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            clock += 1f;
            HbDeployFx.dropPod(this);
            return;
        }

        age++;
        // TIMER is synced every 20 ticks only, to limit traffic; clients interpolate between
        // updates by counting their own clock.
        if (age % 20 == 0) entityData.set(TIMER, age);
        ServerLevel level = (ServerLevel) level();
        ServerPlayer player = ownerPlayer();

        State s = state();
        switch (s) {
            case DROP -> {
                if (age == 1) sound(world(0, lift(s, 1) + 2.0, 0), HbDeployRegistry.DROP.get(), 3.0f, 1.0f);
                if (age == 24) sound(world(0, lift(s, age) + 1.0, 0), HbDeployRegistry.RETRO.get(), 2.5f, 0.95f);
                if (age >= DROP_TICKS) { touchdown(level); setState(State.SETTLE); }
            }
            case SETTLE -> {
                if (age == 6) sound(world(0, DECK, 0), HbDeployRegistry.STEAM.get(), 1.2f, 0.8f);
                if (age >= SETTLE_TICKS) { setState(State.OPEN); sound(world(0, DECK + 1.0, 0), HbDeployRegistry.OPEN.get(), 1.6f, 1.0f); sound(world(0, 1.0, 0), HbDeployRegistry.STEAM.get(), 1.0f, 1.1f); }
            }
            case OPEN -> {
                if (age == 24) sound(world(0, 0.5, -SHELL_R - 2.0), HbDeployRegistry.LOCK.get(), 1.2f, 0.6f);
                if (age >= OPEN_TICKS) {
                    setState(State.READY);
                    if (player != null) say(player, "message.melmelix.hulkbuster.pod.ready", ChatFormatting.AQUA);
                }
            }
            case READY -> ready(player);
            case CLIMB, ASSEMBLE, POWER -> held(level, s);
            case DISPERSE -> {
                if (age == 4) sound(world(0, DECK + 1.0, 0), HbDeployRegistry.DISPERSE.get(), 1.8f, 1.0f);
                if (age >= DISPERSE_TICKS) discard();
            }
            case CLOSE -> {
                // The petals close and lock, then the pod launches.
                if (age == 1) sound(world(0, DECK + 1.0, 0), HbDeployRegistry.OPEN.get(), 1.4f, 1.25f);
                if (age == 22) sound(world(0, DECK + 1.5, 0), HbDeployRegistry.LOCK.get(), 1.2f, 0.75f);
                if (age >= CLOSE_TICKS) {
                    setState(State.DEPART);
                    sound(world(0, 1.0, 0), HbDeployRegistry.LAUNCH.get(), 2.5f, 0.7f);
                    sound(world(0, 1.0, 0), HbDeployRegistry.RETRO.get(), 2.0f, 0.8f);
                }
            }
            case DEPART -> { if (age >= DEPART_TICKS) discard(); }
        }
    }

    /** Impact: effect, sound, and push anyone in the landing zone clear. */
    private void touchdown(ServerLevel level) {
        Vec3 at = position();
        HulkbusterNet.sendFx(level, 7, at, Vec3.ZERO, 3.6f);
        sound(at.add(0, 1, 0), HbDeployRegistry.LAND.get(), 3.0f, 1.0f);

        // Any living thing in the landing zone, players included (not spectators), is
        // moved clear horizontally.
        AABB box = new AABB(at.x - SHELL_R, at.y, at.z - SHELL_R, at.x + SHELL_R, at.y + 5, at.z + SHELL_R);
        for (Entity e : level.getEntities(this, box)) {
            if (!(e instanceof LivingEntity) || (e instanceof Player p && p.isSpectator())) continue;
            Vec3 away = e.position().subtract(at).multiply(1, 0, 1);
            // Something standing exactly at the centre has no outward direction, so it is pushed
            // along the pod's local -z.
            away = away.lengthSqr() < 1e-4 ? turn(0, 0, -1) : away.normalize();
            Vec3 to = at.add(away.scale(SHELL_R + 1.4));
            // Y is never lowered below the landing height, so an entity is not pushed into the
            // ground.
            e.teleportTo(to.x, Math.max(e.getY(), at.y), to.z);
        }
    }

    private void ready(ServerPlayer player) {
        // Owner out of reach for over 100 ticks, or no boarding before READY_MAX, closes the pod.
        boolean here = player != null && player.isAlive() && player.level() == level() && !player.isSpectator();
        // Counts consecutive ticks away; any tick present resets it.
        away = here ? 0 : away + 1;

        if (away > 100 || age >= READY_MAX) {
            if (player != null && age >= READY_MAX) say(player, "message.melmelix.hulkbuster.pod.left", ChatFormatting.GRAY);
            setState(State.CLOSE);
            return;
        }
        // Boarding is tried only on even ticks, and sneaking keeps the owner from being pulled in
        // automatically.
        if (!here || age % 2 != 0 || player.isShiftKeyDown()) return;
        if (near(player)) climb(player);
    }

    private boolean near(Player p) {
        Vec3 d = p.position().subtract(position());
        return d.horizontalDistanceSqr() <= REACH * REACH && Math.abs(d.y) <= REACH_Y;
    }

    /** Starts the walk to the deck if the pod is ready and the player may board. */
    boolean climb(ServerPlayer player) {
        if (state() != State.READY || !HbDeploy.mayBoard(player, true)) return false;
        Vec3 from = local(player.position());   // their actual standing point, in the dock frame
        double r = from.horizontalDistance();
        // Pull a start from beyond reach onto the reach circle.
        if (r > 3.4f) from = new Vec3(from.x / r * 3.4f, BASE, from.z / r * 3.4f);
        entityData.set(CLIMB_FROM, new Vector3f(
                (float) from.x, (float) Mth.clamp(from.y, 0.0, DECK), (float) from.z));
        releasing = false;
        // State is set before startRiding because canAddPassenger accepts riders only in READY or
        // CLIMB; if mounting fails the state is reverted.
        setState(State.CLIMB);
        if (!player.startRiding(this, true)) { setState(State.READY); return false; }
        entityData.set(RIDER, player.getId());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        sound(world(0, 1.0, -1.0), HbDeployRegistry.SERVO.get(), 0.9f, 0.8f);
        return true;
    }

    /**
     * The mounted part of the sequence: CLIMB walks the rider onto the deck, ASSEMBLE
     * plays each piece's start and lock sounds, POWER hands the suit over. If the rider
     * is gone, the pod lets go and closes.
     */
    private void held(ServerLevel level, State s) {
        ServerPlayer rider = level.getEntity(riderId()) instanceof ServerPlayer sp ? sp : null;
        // Any loss of the rider (missing, dead, dismounted, spectating) ends the sequence and
        // closes the pod.
        if (rider == null || !rider.isAlive() || rider.getVehicle() != this || rider.isSpectator()) {
            // They died, disconnected, or were dismounted: stand the pod down.
            if (rider != null) say(rider, "message.melmelix.hulkbuster.pod.interrupted", ChatFormatting.RED);
            release();
            setState(State.CLOSE);
            return;
        }
        rider.fallDistance = 0f;

        if (s == State.CLIMB) {
            if (age == 2) say(rider, "message.melmelix.hulkbuster.pod.assembling", ChatFormatting.AQUA);
            if (age >= CLIMB_TICKS) { setState(State.ASSEMBLE); sound(world(0, DECK, 0), HbDeployRegistry.STEAM.get(), 0.9f, 1.2f); }
            return;
        }

        if (s == State.ASSEMBLE) {
            for (int k = 0; k < Piece.values().length; k++) {
                Piece p = Piece.values()[k];
                Vec3 c = world(p.region.cx, p.region.cy, p.region.cz);
                // Pitch rises slightly with each piece, so successive servos are audibly distinct.
                final float pitch = 0.85f + k * 0.03f;
                // Start sounds play one tick after the start, when the shell begins to open.
                if (age == p.start + 1) {
                    sound(c, HbDeployRegistry.SERVO.get(), 1.0f, pitch);
                    sound(c, HbDeployRegistry.STEAM.get(), 0.5f, 1.3f);
                }
                if (age == p.lock) {
                    sound(c, HbDeployRegistry.LOCK.get(), 1.4f, p == Piece.HELMET ? 1.15f : 0.9f + k * 0.02f);
                    sound(c, HbDeployRegistry.STEAM.get(), 0.8f, 0.9f + random.nextFloat() * 0.2f);
                }
            }
            if (age >= ASSEMBLE_TICKS) { setState(State.POWER); sound(world(0, 3.2, -0.4), HbDeployRegistry.REACTOR.get(), 1.6f, 1.0f); }
            return;
        }

        // POWER: a steam burst, then the suit is handed to the wearer.
        if (age == 15) sound(world(0, DECK + 1.0, 0), HbDeployRegistry.STEAM.get(), 1.4f, 0.75f);
        if (age >= POWER_TICKS) {
            // If the hand-over fails the pod closes and leaves instead of dispersing.
            if (HbDeploy.finish(rider, this)) setState(State.DISPERSE);
            else setState(State.CLOSE);
        }
    }

    // ---- interaction & lifecycle -----------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Right-click (main hand only) boards a waiting pod; only its owner may.
        if (hand != InteractionHand.MAIN_HAND || state() != State.READY) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // Only the owner's UUID may board; anyone else gets a message and the click is still
            // consumed.
            if (owner != null && owner.equals(sp.getUUID())) climb(sp);
            else say(sp, "message.melmelix.hulkbuster.pod.not_yours", ChatFormatting.GRAY);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private ServerPlayer ownerPlayer() {
        return owner != null && level() instanceof ServerLevel sl
                ? sl.getServer().getPlayerList().getPlayer(owner) : null;
    }

    private void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour) {
        p.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide) {
            // Set before removal so the rider's dismount during removal is not refused by
            // mayDismount.
            releasing = true;               // lets the rider off while the pod goes
            HbDeploy.forget(this);
        }
        super.remove(reason);
    }

    // ---- flags ------------------------------------------------------------

    /** Widened culling box: the pod spans far above its origin while dropping, dispersing
     *  and departing. */
    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling().inflate(8, 1, 8);
        return switch (state()) {
            // 104 is enough to cover DROP_HEIGHT of 96 plus the pod's own height.
            case DROP -> box.expandTowards(0, 104.0, 0);                // catch the plummet while far up
            // Covers the 70-block petal flight and the roughly 112-block departure climb.
            case DISPERSE, DEPART -> box.expandTowards(0, 140, 0);
            default -> box;
        };
    }

    /** Renders out to 256 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so it is compared with 256².
        return distance < 256.0 * 256.0;
    }

    @Override public boolean isPickable() { return state() == State.READY; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean hurt(DamageSource s, float a) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource s) { return true; }
    @Override public boolean ignoreExplosion(Explosion e) { return true; }
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Pods are never kept across save and load; shouldBeSaved is false, and any pod that is still
     * read back is discarded immediately.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
