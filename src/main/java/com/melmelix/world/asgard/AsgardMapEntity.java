package com.melmelix.world.asgard;

import com.melmelix.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A fixed, non-physical display entity showing one sheet of the Asgard realm map. The sheet is
 * synced to clients and saved with the entity.
 */
public class AsgardMapEntity extends Entity {

    /**
     * Half-extent of the realm the map sheet covers.
     */
    public static final double HALF = 3150.0;

    public static final double SOUTH = 2100.0;

    /** The realm sheet. */
    public static final int REALM = 0;

    /** The plan sheet. */
    public static final int PALACE = 1;

    /**
     * Synced so the client renders the right sheet; unknown values are kept as given.
     */
    private static final EntityDataAccessor<Integer> SHEET =
            SynchedEntityData.defineId(AsgardMapEntity.class, EntityDataSerializers.INT);

    public AsgardMapEntity(EntityType<? extends AsgardMapEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, together with the empty tick, keep the map exactly where it
        // was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static AsgardMapEntity create(Level level, Vec3 at, int sheet, float yaw) {
        AsgardMapEntity map = new AsgardMapEntity(ModEntities.ASGARD_MAP.get(), level);
        // Set before the entity is added to a level, so clients receive the sheet with the spawn
        // data.
        map.entityData.set(SHEET, sheet);
        map.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        return map;
    }

    public int sheet() {
        return entityData.get(SHEET);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SHEET, REALM);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without a Sheet entry reads as 0, which is the realm sheet.
        entityData.set(SHEET, tag.getInt("Sheet"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Sheet", sheet());
    }

    @Override
    public void tick() {
        // A static display: never moves, never falls.
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false; // view it, never a punching bag
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void kill() {
        // cannot be killed
    }

    /** Widened so the large map face is not culled while in view. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // For example, a 1×1 box grows to about 41.4 blocks wide and 35 tall, enough to cover the
        // map face.
        double r = 20.2;
        return getBoundingBox().inflate(r, 17.0, r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compared as squares, so the map draws within 96 blocks of the viewer.
        return distance < 96.0 * 96.0;
    }
}
