/*
 * Provides an invisible, unsaved entity that a player rides while seated at a table. at() builds
 * one and stores the table index, seat index and look direction in synced entity data, so both
 * sides can read table(), seat() and look(). The stand-at spot is a plain field that is neither
 * synced nor saved. On dismount it is used if the rider fits there without collisions. After its
 * single passenger leaves, the server discards the seat on the next tick, so a seat lives only
 * while it is occupied.
 */
package com.melmelix.knowhere.casino.table;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TableSeatEntity extends Entity {

    private static final EntityDataAccessor<Integer> TABLE =
            SynchedEntityData.defineId(TableSeatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEAT =
            SynchedEntityData.defineId(TableSeatEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float> LOOK_X =
            SynchedEntityData.defineId(TableSeatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LOOK_Y =
            SynchedEntityData.defineId(TableSeatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LOOK_Z =
            SynchedEntityData.defineId(TableSeatEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Null means the default dismount search is used.
     */
    private Vec3 standAt;

    public TableSeatEntity(EntityType<? extends TableSeatEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    // Creates a seat at the given position with a synced look direction and
    // an optional spot to stand at on dismount.
    public static TableSeatEntity at(Level level, int table, int seat, Vec3 pos, float yaw, Vec3 look,
                                     Vec3 standAt) {
        // The entity is only built here, not added to the level, so the caller must add it and
        // mount the rider.
        TableSeatEntity s = new TableSeatEntity(TableRegistry.SEAT.get(), level);
        // Pitch is fixed at 0, and only the given yaw is applied.
        s.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        s.entityData.set(TABLE, table);
        s.entityData.set(SEAT, seat);
        // The look vector's doubles are narrowed to three synced floats and rebuilt by look().
        s.entityData.set(LOOK_X, (float) look.x);
        s.entityData.set(LOOK_Y, (float) look.y);
        s.entityData.set(LOOK_Z, (float) look.z);
        s.standAt = standAt;
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A table or seat of -1 marks an entity that was never set up through at().
        builder.define(TABLE, -1);
        builder.define(SEAT, -1);
        builder.define(LOOK_X, 0f);
        builder.define(LOOK_Y, 0f);
        builder.define(LOOK_Z, 0f);
    }

    public int table() {
        return entityData.get(TABLE);
    }

    public int seat() {
        return entityData.get(SEAT);
    }

    /** The direction the rider faces. */
    public Vec3 look() {
        return new Vec3(entityData.get(LOOK_X), entityData.get(LOOK_Y), entityData.get(LOOK_Z));
    }

    @Override
    public void tick() {
        super.tick();
        // The tickCount guard gives the rider a few ticks to mount after spawning, so a freshly
        // added seat is not removed before anyone sits. Only the server discards, and the removal
        // then reaches clients.
        if (!level().isClientSide && getPassengers().isEmpty() && tickCount > 2) {
            discard();
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Accepts a rider only while empty, so at most one sits at a time.
        return getPassengers().isEmpty();
    }

    // Dismount at the declared stand spot, if there is room.
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (standAt != null) {
            // The passenger's standing box is placed at standAt, and if a block overlaps it, the
            // vanilla dismount search is used instead.
            AABB box = passenger.getDimensions(Pose.STANDING)
                    .makeBoundingBox(standAt);
            if (level().noCollision(passenger, box)) return standAt;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so the crosshair passes through it and it cannot be hit or targeted
        // directly.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Nothing is persisted, and together with shouldBeSaved returning false, the seat never comes
     * back when the world reloads.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
