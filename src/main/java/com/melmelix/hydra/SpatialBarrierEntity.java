/*
 * A motionless, gravity-free entity whose width and height are synced to clients and default to 6
 * each until size() is called. It ignores all damage, cannot be picked and is never saved.
 */
package com.melmelix.hydra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SpatialBarrierEntity extends Entity {

    private static final EntityDataAccessor<Float> WIDTH =
        SynchedEntityData.defineId(SpatialBarrierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
        SynchedEntityData.defineId(SpatialBarrierEntity.class, EntityDataSerializers.FLOAT);

    public SpatialBarrierEntity(EntityType<? extends SpatialBarrierEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity it neither falls nor collides with blocks as it moves.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Both values travel through synched data, so clients see the new size; nothing here rebuilds
     * the bounding box.
     */
    public void size(float width, float height) {
        this.entityData.set(WIDTH, width);
        this.entityData.set(HEIGHT, height);
    }

    public float width() { return this.entityData.get(WIDTH); }
    public float height() { return this.entityData.get(HEIGHT); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WIDTH, 6f);
        builder.define(HEIGHT, 6f);
    }

    /**
     * Barriers are never written to disk, so the read and write hooks have nothing to store.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    /**
     * Every damage source is rejected outright.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culled only once a box 8 blocks wider on each side leaves the view.
        return this.getBoundingBox().inflate(8.0);
    }
}
