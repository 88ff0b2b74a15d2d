/*
 * Defines a helper entity with no physics and no saving, whose behaviour state lives in synced
 * entity data so the client sees what the server decides. The server-side tick hands each instance
 * to CloakSentry.tick, and the client-side tick hands it to the clientTick hook. The setters
 * (owner, state with target, hold yaw, home swoop shape) write synced keys. The matching getters
 * read them back on either side. Several plain fields sit beside the synced data; they stay on
 * this instance only and are neither synced nor saved.
 */
package com.melmelix.mystic.cloak;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The cloak sentry entity. The server advances it through {@code CloakSentry}; the client ticks it through {@link #clientTick}.
 *  It has no physics, cannot be hurt, picked or pushed, and is never saved. */
public class CloakSentryEntity extends Entity {

    /**
     * State codes stored in the synced STATE int; DEPLOY is the value a new entity starts with,
     * from defineSynchedData.
     */
    public static final int DEPLOY = 0, SENTRY = 1, INTERCEPT = 2, WRAP = 3, UNWRAP = 4, RETURN = 5, RECALL = 6,
            CATCH = 7, RESCUE = 8, ESCAPE = 9, ESCAPE_LAND = 10;

    /**
     * Entity ids, defaulting to -1 until setOwner or setState writes one.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which setState last ran; stateTicks measures from it.
     */
    private static final EntityDataAccessor<Long> SINCE = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.FLOAT);
    /** The swoop's Bézier shape (P0, C1, C2) and its tick count, synced so the client follows the same arc. */
    private static final EntityDataAccessor<Vector3f> HOME_P0 = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> HOME_C1 = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> HOME_C2 = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Defaults to 1, matching the lower bound homeTicks enforces.
     */
    private static final EntityDataAccessor<Integer> HOME_N = SynchedEntityData.defineId(CloakSentryEntity.class, EntityDataSerializers.INT);

    /** Client-side hooks; no-ops until the client layer installs them. */
    public static volatile Consumer<CloakSentryEntity> clientTick = e -> {};
    /**
     * Volatile, so a hook assigned on one thread is seen by the thread that ticks the entity.
     */
    public static volatile Consumer<CloakSentryEntity> clientRemoved = e -> {};

    /**
     * These fields are outside entityData, so they are neither synced nor saved; lastOwner starts
     * null and ownerVel starts at zero.
     */
    long holdUntil;
    boolean boss;
    Vec3 lastOwner;
    Vec3 ownerVel = Vec3.ZERO;
    int replans;

    public CloakSentryEntity(EntityType<? extends CloakSentryEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(STATE, DEPLOY);
        builder.define(TARGET, -1);
        builder.define(SINCE, 0L);
        builder.define(YAW, 0f);
        builder.define(HOME_P0, new Vector3f());
        builder.define(HOME_C1, new Vector3f());
        builder.define(HOME_C2, new Vector3f());
        builder.define(HOME_N, 1);
    }

    public int ownerId() { return entityData.get(OWNER); }
    public int state() { return entityData.get(STATE); }
    public int targetId() { return entityData.get(TARGET); }
    /**
     * Clamped at 0 when local game time is behind the synced start: SINCE 1000 read at time 998
     * gives 0, not -2.
     */
    public int stateTicks() { return (int) Math.max(0, level().getGameTime() - entityData.get(SINCE)); }
    public float holdYaw() { return entityData.get(YAW); }
    /** Game time at which the current state began. */
    public long since() { return entityData.get(SINCE); }

    /**
     * Never returns below 1, even if zero or a negative count was written through setHome.
     */
    public int homeTicks() { return Math.max(1, entityData.get(HOME_N)); }

    /** Copy the Bézier shape out: {@code start} is P0 and {@code ctrl} packs C1 then C2. */
    public void homeShape(double[] start, double[] ctrl) {
        Vector3f p0 = entityData.get(HOME_P0);
        Vector3f c1 = entityData.get(HOME_C1);
        Vector3f c2 = entityData.get(HOME_C2);
        start[0] = p0.x; start[1] = p0.y; start[2] = p0.z;
        ctrl[0] = c1.x; ctrl[1] = c1.y; ctrl[2] = c1.z;
        ctrl[3] = c2.x; ctrl[4] = c2.y; ctrl[5] = c2.z;
    }

    void setHome(double[] start, double[] ctrl, int ticks) {
        // The VECTOR3 serializer carries floats, so the doubles are narrowed here and homeShape
        // reads back float precision.
        entityData.set(HOME_P0, new Vector3f((float) start[0], (float) start[1], (float) start[2]));
        entityData.set(HOME_C1, new Vector3f((float) ctrl[0], (float) ctrl[1], (float) ctrl[2]));
        entityData.set(HOME_C2, new Vector3f((float) ctrl[3], (float) ctrl[4], (float) ctrl[5]));
        entityData.set(HOME_N, ticks);
    }

    void setOwner(int id) { entityData.set(OWNER, id); }

    /**
     * Writing SINCE on every call restarts stateTicks at 0, even when the state number does not
     * change.
     */
    void setState(int state, int target) {
        entityData.set(STATE, state);
        entityData.set(TARGET, target);
        entityData.set(SINCE, level().getGameTime());
    }

    void setHoldYaw(float yaw) { entityData.set(YAW, yaw); }

    @Override
    public void tick() {
        super.tick();
        // Server and client diverge here: only one of the two handlers runs per side each tick.
        if (level().isClientSide) clientTick.accept(this);
        else CloakSentry.tick(this);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        clientRemoved.accept(this);
    }

    @Override
    public boolean shouldBeSaved() { return false; }
    @Override
    public boolean isPickable() { return false; }
    @Override
    public boolean isPushable() { return false; }
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }
    @Override
    public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override
    public boolean isIgnoringBlockTriggers() { return true; }
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 96 * 96; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
