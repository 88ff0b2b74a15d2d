/*
 * Scene props driven by the server and drawn from synced data. A prop is one of two kinds and one
 * of four states, and it records the game time of its last state change, so the renderer can get
 * the state's age. On the server, flyTo sets a target; each tick then moves the prop a fixed
 * distance toward it and turns it at most 6 degrees. On the client, tick only spins the rotor. The
 * prop takes no damage, can't be picked or pushed, and writes nothing extra to its save data.
 */
package com.melmelix.flashback.hellfire.ch6;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A scene prop: a helicopter or a cop car. Server-side tick moves it toward a target set by flyTo; client-side it only
 * advances its rotor, and the synced state tells the renderer how to draw it.
 */
public class Ch6PropEntity extends Entity {

    /**
     * Values for KIND. A new prop starts as HELI until kind(int) is called.
     */
    public static final int HELI = 0;
    public static final int COPCAR = 1;

    /**
     * Values for STATE. In this class only HURLED changes behaviour: it slows the rotor.
     */
    public static final int IDLE = 0;
    public static final int LIT = 1;
    public static final int CHAINED = 2;
    public static final int HURLED = 3;

    private static final EntityDataAccessor<Integer> KIND =
        SynchedEntityData.defineId(Ch6PropEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE =
        SynchedEntityData.defineId(Ch6PropEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current state was set. stateAge measures from it.
     */
    private static final EntityDataAccessor<Long> SINCE =
        SynchedEntityData.defineId(Ch6PropEntity.class, EntityDataSerializers.LONG);

    /**
     * Server-side movement target. It is not synced, and null means the prop is not flying, so
     * speed and yawTo are only read while it is set.
     */
    private Vec3 to;
    private double speed;
    private float yawTo = Float.NaN;

    /**
     * rotorO keeps the previous tick's rotor value, so the renderer can interpolate between the
     * two using the partial tick.
     */
    public float rotor;   // client-only spin
    public float rotorO;

    public Ch6PropEntity(EntityType<? extends Ch6PropEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(KIND, HELI);
        b.define(STATE, IDLE);
        b.define(SINCE, 0L);
    }

    public Ch6PropEntity kind(int kind) {
        entityData.set(KIND, kind);
        return this;
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public int state() {
        return entityData.get(STATE);
    }

    /**
     * Setting the same state again is a no-op, so it doesn't reset SINCE and restart the state's
     * animation.
     */
    public void state(int state) {
        if (state() == state) return; // only a change restarts the state's age
        entityData.set(STATE, state);
        entityData.set(SINCE, level().getGameTime());
    }

    /** Ticks since the current state began, including the partial tick. */
    public float stateAge(float partial) {
        // For example, SINCE 100, game time 105 and partial 0.4 give an age of 5.4 ticks.
        return level().getGameTime() - entityData.get(SINCE) + partial;
    }

    /** Move toward {@code target} by {@code perTick} blocks per tick, turning toward {@code yawDegrees}
     * (NaN faces the direction of travel). */
    public void flyTo(Vec3 target, double perTick, float yawDegrees) {
        this.to = target;
        this.speed = perTick;
        this.yawTo = yawDegrees;
    }

    public boolean flying() {
        return to != null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            rotorO = rotor;
            rotor += state() == HURLED ? 0.5f : 1.25f;
            return;
        }
        if (to != null) {
            Vec3 d = to.subtract(position());
            double len = d.length();
            // Travel toward +z gives atan2 = 90, and minus 90 gives yaw 0, which faces +z in
            // Minecraft.
            float want = Float.isNaN(yawTo) ? (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0) : yawTo;
            // The wrapped difference takes the short way round. For example, a yaw of 170 with a
            // target of -170 wraps to 20, is clamped to 6, and gives 176.
            float yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -6f, 6f);
            // If the remaining distance fits in one step, the prop snaps onto the target and
            // clears it rather than overshooting. After that, flying() is false and the prop stops
            // turning, even if it hasn't reached yawTo yet.
            if (len <= speed) {
                setPos(to.x, to.y, to.z);
                to = null;
            } else {
                Vec3 v = d.scale(speed / len);
                setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            }
            setYRot(yaw);
        }
    }

    @Override
    public boolean hurt(DamageSource s, float a) {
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
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box 8 blocks on every side of the 2-block hitbox.
        return getBoundingBox().inflate(8.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance passed in is squared, so the prop is drawn out to 320 blocks.
        return distance < 320.0 * 320.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
