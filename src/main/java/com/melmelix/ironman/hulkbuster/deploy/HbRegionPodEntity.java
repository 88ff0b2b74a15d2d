package com.melmelix.ironman.hulkbuster.deploy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A single suit-region pod: pops out, seals, ignites and flies off along a curved path. */
public class HbRegionPodEntity extends Entity {

    /* Timeline in age ticks; everything after the pop is offset by the region's stagger delay. */
    public static final int POP = 6;        // shell pops outward, centre-out
    /**
     * Sealing starts two ticks before the pop finishes, so the shell is still moving outward while
     * it closes; SEAL_START and SEAL_END are counted from the stagger delay.
     */
    public static final int SEAL_START = 4; // shell begins sealing
    public static final int SEAL_END = 16;
    /**
     * Ignition is also counted from the delay, so a pod with order 2 starts flying at age 10 + 24
     * = 34.
     */
    public static final int IGNITE = 24;    // booster ignition (stagger added)
    public static final int FLY = 64;       // flight duration

    /**
     * Ticks per region order; the delay is order * STAGGER, so order 3 waits 15 ticks.
     */
    public static final int STAGGER = 5;

    /** Pop: distance the shell is thrown centre-out. */
    public static final float POP_DIST = 0.32F;
    /** Fly: lateral fan-out and rise of the first curve control point. */
    public static final float FAN_OUT = 7.0F;
    public static final float FAN_RISE = 6.0F;
    /** Fly: distance travelled along the home direction. */
    public static final float HOME_FAR = 150.0F;
    /** Fly: pitch of the home direction above horizontal, in degrees. */
    public static final float HOME_PITCH = 52.0F;

    private static final EntityDataAccessor<Byte> REGION =
            SynchedEntityData.defineId(HbRegionPodEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(HbRegionPodEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HOME =
            SynchedEntityData.defineId(HbRegionPodEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIMER =
            SynchedEntityData.defineId(HbRegionPodEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEAD =
            SynchedEntityData.defineId(HbRegionPodEntity.class, EntityDataSerializers.BOOLEAN);

    private int age;
    /**
     * Ticks up every client tick and is only snapped to the server timer when it has drifted more
     * than two ticks, which keeps small sync gaps from making the animation jump.
     */
    private float clock;   // client extrapolation between server timer syncs

    public HbRegionPodEntity(EntityType<? extends HbRegionPodEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * The lead flag is stored at creation, so only the torso/head pod plays the split sound.
     */
    static HbRegionPodEntity create(ServerLevel level, Vec3 feet, float yaw, HbRegion region,
                                    float home) {
        HbRegionPodEntity pod = new HbRegionPodEntity(HbDeployRegistry.REGION_POD.get(), level);
        pod.moveTo(feet.x, feet.y, feet.z, yaw, 0.0F);
        pod.entityData.set(REGION, (byte) region.ordinal());
        pod.entityData.set(YAW, yaw);
        pod.entityData.set(HOME, home);
        pod.entityData.set(LEAD, region == HbRegion.TORSO_HEAD);
        return pod;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(REGION, (byte) 0);
        builder.define(YAW, 0.0F);
        builder.define(HOME, 0.0F);
        builder.define(TIMER, 0);
        builder.define(LEAD, false);
    }

    /* ------------------------------ Accessors ------------------------------ */

    public HbRegion region() {
        // The region goes over the wire as its ordinal in one byte, so the region enum needs no
        // more than 127 entries.
        return HbRegion.of(this.entityData.get(REGION));
    }

    public float suitYaw() {
        return this.entityData.get(YAW);
    }

    public float home() {
        return this.entityData.get(HOME);
    }

    public int delay() {
        // Pods with a higher region order wait longer; every phase after the pop is shifted by
        // this value.
        return this.region().order * STAGGER;
    }

    /**
     * The tick at which the server discards the pod, e.g. order 1 gives 5 + 24 + 64 = 93.
     */
    public int length() {
        return this.delay() + IGNITE + FLY;
    }

    /** Continuous age: server age, or extrapolated clock on the client. */
    public float time(float partial) {
        return (this.level().isClientSide ? this.clock : this.age) + partial;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The server sends the timer only every 20 ticks, so between syncs the client clock runs
        // on by itself.
        if (this.level().isClientSide && TIMER.equals(key)) {
            int t = this.entityData.get(TIMER);
            if (Math.abs(t - this.clock) > 2.0F) this.clock = t;
        }
    }

    /* ------------------------------- Timeline ------------------------------ */

    public static float clamp01(float k) {
        return Mth.clamp(k, 0.0F, 1.0F);
    }

    public static float smooth(float k) {
        k = clamp01(k);
        // Smoothstep: 0 at k=0, 1 at k=1, flat at both ends; 0.5 maps to 0.5.
        return k * k * (3.0F - 2.0F * k);
    }

    /** Shell pop-out progress. */
    public float pop(float t) {
        return smooth(t / POP);
    }

    /** Shell sealing progress. */
    public float seal(float t) {
        return smooth((t - this.delay() - SEAL_START) / (float) (SEAL_END - SEAL_START));
    }

    /** Tilt of the flame axis from vertical towards the initial flight heading. */
    public float rear(float t) {
        // The flame axis tilts over 8 ticks after sealing ends, so it has finished turning by
        // ignition (SEAL_END + 8 = IGNITE).
        return smooth((t - this.delay() - SEAL_END) / 8.0F);
    }

    /** Flight fraction along the path, accelerating. */
    public float fly(float t) {
        float u = clamp01((t - this.delay() - IGNITE) / (float) FLY);
        // Eases in from zero speed: u=0.5 gives 0.25 * 0.675 ≈ 0.17, and u=1 gives exactly 1.
        return u * u * (0.35F + 0.65F * u);
    }

    /** Booster flame strength: a flash on ignition, ramping to full. */
    public float burn(float t) {
        float since = t - this.delay() - SEAL_END;
        if (since <= 0.0F) return 0.0F;
        // Jumps straight to a quarter strength, then reaches full after 8 ticks, e.g. since=4
        // gives 0.25 + 0.375 = 0.625.
        return Math.min(1.0F, 0.25F + since / 8.0F * 0.75F);
    }

    /* ------------------------------- Flight path --------------------------- */

    /** Body-local point on the cubic flight curve at a flight fraction. */
    public Vec3 path(float k) {
        HbRegion r = this.region();
        // The curve starts where the fully popped shell rests, so the move from pop to flight is
        // continuous.
        Vec3 start = new Vec3(r.cx + r.fanX * POP_DIST, r.cy + r.fanY * POP_DIST,
                r.cz + r.fanZ * POP_DIST);
        Vec3 fan = new Vec3(r.fanX, 0.0, r.fanZ);
        // Regions with no horizontal fan fall back to +Z so the normalize never divides by zero.
        fan = fan.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : fan.normalize();
        float h = this.home();
        float pitch = HOME_PITCH * Mth.DEG_TO_RAD;
        // Home is used directly in radians, unlike the suit yaw, which is in degrees; at 52° pitch
        // about 79% of the travel is vertical.
        Vec3 dir = new Vec3(Mth.sin(h) * Mth.cos(pitch), Mth.sin(pitch),
                -Mth.cos(h) * Mth.cos(pitch));
        Vec3 ctrl1 = start.add(fan.scale(FAN_OUT)).add(0.0, FAN_RISE, 0.0);
        // The second control point lies 45% of the way along the home direction and is pushed 1.4
        // times further out along the fan, so the path bows outward before it bends home.
        Vec3 ctrl2 = start.add(dir.scale(HOME_FAR * 0.45)).add(fan.scale(FAN_OUT * 1.4));
        Vec3 end = start.add(dir.scale(HOME_FAR));
        double u = 1.0 - k;
        return start.scale(u * u * u)
                .add(ctrl1.scale(3.0 * u * u * k))
                .add(ctrl2.scale(3.0 * u * k * k))
                .add(end.scale(k * k * k));
    }

    /** Flight heading (direction of travel) at a fraction. */
    public Vec3 heading(float k) {
        // Central difference of ±0.01, clamped at the ends, so the heading is still defined at k=0
        // and k=1.
        Vec3 a = this.path(Math.max(0.0F, k - 0.01F));
        Vec3 b = this.path(Math.min(1.0F, k + 0.01F));
        Vec3 d = b.subtract(a);
        return d.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : d.normalize();
    }

    public Vec3 world(Vec3 local) {
        return this.position().add(this.turn(local));
    }

    /** Rotates a body-local offset by the suit yaw into world space. */
    public Vec3 turn(Vec3 local) {
        float yaw = this.suitYaw() * Mth.DEG_TO_RAD;
        double c = Mth.cos(yaw);
        double s = Mth.sin(yaw);
        // Same mapping as the renderer's 180 - yaw Y rotation, so server-side sound positions line
        // up with the drawn pod.
        return new Vec3(-local.x * c + local.z * s, local.y, -local.x * s - local.z * c);
    }

    /** Flame axis: straight up, swinging to the initial heading before flight, then the flight heading. */
    public Vec3 axis(float t) {
        float k = this.fly(t);
        // Once flying, the flame points along the path; before that, the up axis is blended toward
        // the starting heading by rear().
        if (k > 0.0F) return this.heading(k);
        Vec3 up = new Vec3(0, 1, 0);
        return up.add(this.heading(0.0F).subtract(up).scale(this.rear(t))).normalize();
    }

    /* ------------------------------- Behaviour ------------------------------ */

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            this.clock += 1.0F;
            HbDeployFx.regionPod(this);
            return;
        }

        this.age++;
        // Only every 20th tick is synced, which keeps network traffic down; the client
        // extrapolates between syncs.
        if (this.age % 20 == 0) this.entityData.set(TIMER, this.age);
        int d = this.delay();

        /* The split sound plays once, from the lead (torso/head) pod only. */
        if (this.age == 1 && this.entityData.get(LEAD)) {
            sound(this.position().add(0, 2.2, 0), HbDeployRegistry.SPLIT.get(), 1.4F, 1.0F);
        }

        // The pitch offsets by region ordinal so that simultaneous pods sound distinct.
        if (this.age == d + SEAL_START + 2) {
            sound(this.centre(), HbDeployRegistry.SERVO.get(), 0.7F, 0.9F + this.region().ordinal() * 0.04F);
        }
        if (this.age == d + SEAL_END) {
            sound(this.centre(), HbDeployRegistry.SEAL.get(), 1.0F, 0.92F + this.region().ordinal() * 0.03F);
        }

        if (this.age == d + SEAL_END + 3) {
            sound(this.centre(), HbDeployRegistry.LAUNCH.get(), 1.3F, 0.9F + this.random.nextFloat() * 0.15F);
        }

        // Pods are purely temporary: they are not saved, and one read from disk discards itself.
        if (this.age >= this.length()) this.discard();
    }

    private Vec3 centre() {
        HbRegion r = this.region();
        return this.world(new Vec3(r.cx, r.cy, r.cz));
    }

    private void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        this.level().playSound(null, at.x, at.y, at.z, sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    /* ------------------------------- Entity flags -------------------------- */

    @Override
    public AABB getBoundingBoxForCulling() {
        // The path can end up to HOME_FAR blocks from the entity position, so the culling box is
        // grown to hold it.
        return super.getBoundingBoxForCulling().inflate(HOME_FAR + 10.0);
    }

    /** Keep far-flying pods visible. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return true; }

    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }

    @Override
    public boolean shouldBeSaved() { return false; }

    /**
     * A pod is only meaningful during its own sequence, so any pod loaded from save data is
     * removed at once.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { this.discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** World-space centre of the pod as drawn at time t. */
    public Vec3 drawnCentre(float t) {
        HbRegion r = this.region();
        float k = this.fly(t);
        if (k > 0.0F) return this.world(this.path(k));
        float p = this.pop(t) * POP_DIST;
        return this.world(new Vec3(r.cx + r.fanX * p, r.cy + r.fanY * p, r.cz + r.fanZ * p));
    }

    /** World-space booster nozzle position, behind the centre along the flame axis. */
    public Vec3 nozzle(float t) {
        HbRegion r = this.region();
        float k = this.fly(t);
        Vec3 c = k > 0.0F ? this.path(k)
                : new Vec3(r.cx + r.fanX * POP_DIST, r.cy + r.fanY * POP_DIST, r.cz + r.fanZ * POP_DIST);
        // Pulls back along the flame axis by half the shell height plus 0.35, so the nozzle sits
        // behind the shell.
        return this.world(c.subtract(this.axis(t).scale(r.sy * 0.5F + 0.1F + 0.25F)));
    }
}
