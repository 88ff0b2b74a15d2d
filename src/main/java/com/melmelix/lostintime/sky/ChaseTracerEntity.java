/*
 * Spawns the visible rounds that ChaseRun.gunBurst fires, which do no damage themselves. Hits are
 * scheduled by ChaseRun, so a tracer only has to fly its line for the given life. fire sets the
 * position, a synced velocity and the life before adding the entity. Each tick, server and client
 * both step it by that velocity.
 */
package com.melmelix.lostintime.sky;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A machine-gun tracer in flight. It moves by a fixed, synced velocity every
 * tick, is removed on the server once its life runs out, and is never saved.
 */
public class ChaseTracerEntity extends Entity {

    /**
     * Synced so the client can step the tracer itself from the same velocity.
     */
    private static final EntityDataAccessor<Vector3f> VEL =
        SynchedEntityData.defineId(ChaseTracerEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> LIFE =
        SynchedEntityData.defineId(ChaseTracerEntity.class, EntityDataSerializers.INT);

    public ChaseTracerEntity(EntityType<? extends ChaseTracerEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static void fire(ServerLevel level, Vec3 from, Vec3 velocity, int life) {
        ChaseTracerEntity t = new ChaseTracerEntity(SkyFightRegistry.CHASE_TRACER.get(), level);
        t.moveTo(from.x, from.y, from.z, 0f, 0f);
        t.entityData.set(VEL, velocity.toVector3f());
        // Example: a life of 3 moves the tracer on ticks 1 to 4, 32 blocks at speed 8. It is
        // removed after the tick-4 step, because the check is tickCount > life. A life below 1 is
        // raised to 1.
        t.entityData.set(LIFE, Math.max(1, life));
        level.addFreshEntity(t);
    }

    public Vec3 velocity() {
        Vector3f v = entityData.get(VEL);
        return new Vec3(v.x, v.y, v.z);
    }

    public int life() { return entityData.get(LIFE); }

    /** Stays visible out to 160 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < 160.0 * 160.0;
    }

    @Override
    public void tick() {
        // Previous position is stored before the step so rendering can interpolate across it.
        this.xo = getX(); this.yo = getY(); this.zo = getZ();
        super.tick();

        Vec3 v = velocity();
        this.setPos(getX() + v.x, getY() + v.y, getZ() + v.z);

        // Only the server discards; clients drop the tracer when its removal reaches them.
        if (!level().isClientSide && tickCount > life()) {
            discard();
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VEL, new Vector3f());
        builder.define(LIFE, 20);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource src, float amt) { return false; }
}
