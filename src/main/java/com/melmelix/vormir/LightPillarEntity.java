/*
 * Spawns a stationary light column whose only state is one color integer. `create` places it and
 * writes the color into synced entity data. `defineSynchedData` seeds that data with a default.
 * The save methods store it under the "Color" key, and renderers read it through `color()`. Only
 * the server counts the lifetime and discards the entity.
 */
package com.melmelix.vormir;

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
 * A tall vertical light pillar in a synced color, removed after {@link #LIFE}
 * ticks. Purely cosmetic; no collision, no damage.
 */
public class LightPillarEntity extends Entity {

    /** Lifetime in ticks (6 seconds). */
    public static final int LIFE = 120;

    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(LightPillarEntity.class, EntityDataSerializers.INT);

    public LightPillarEntity(EntityType<? extends LightPillarEntity> type, Level level) {
        super(type, level);
        // With `noPhysics` and no gravity, the pillar stays where `create` put it instead of
        // falling or being pushed by collisions.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static LightPillarEntity create(Level level, Vec3 at, int rgb) {
        LightPillarEntity e = new LightPillarEntity(ModEntities.LIGHT_PILLAR.get(), level);
        e.moveTo(at.x, at.y, at.z, 0, 0);
        // This set works right after construction because the `Entity` constructor has already run
        // `defineSynchedData`.
        e.entityData.set(COLOR, rgb);
        return e;
    }

    public int color() {
        return entityData.get(COLOR);
    }

    @Override
    public void tick() {
        super.tick();
        // `tickCount` reaches 120 after six seconds at 20 ticks per second; clients never discard
        // on their own.
        if (!level().isClientSide && tickCount >= LIFE) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(COLOR, 0xFFB050);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag without "Color" makes `getInt` return 0, so the pillar loads with color 0 rather
        // than the 0xFFB050 default.
        entityData.set(COLOR, tag.getInt("Color"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Color", color());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false reports that no damage was taken, so hits never remove the pillar.
        return false;
    }

    /** Visible from far away: 512 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already a squared distance, so it is compared with 512 squared, which is
        // 262144.
        return distance < 512.0 * 512.0;
    }

    /** The column is ~400 tall — cull box must follow the column, not the anchor. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The box is 8 blocks wide, centred on the anchor, and rises 400 blocks from the anchor's
        // Y with nothing below it.
        return new AABB(getX() - 4, getY(), getZ() - 4, getX() + 4, getY() + 400, getZ() + 4);
    }
}
