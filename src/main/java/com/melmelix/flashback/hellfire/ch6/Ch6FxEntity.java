package com.melmelix.flashback.hellfire.ch6;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A rendered combat effect for the chapter 6 fights.
 *
 * <p>One entity class serves every look: kind selects the renderer,
 * and size, width, life, and color ride the synced data, so a new
 * effect means a new kind and a renderer branch, not a new entity
 * type. The settings are not saved.
 */
public class Ch6FxEntity extends Entity {

    // -- kinds -------------------------------------------------------------

    public static final int RING = 0;
    public static final int LINE = 1;
    public static final int SHOCK = 2;
    public static final int VORTEX = 3;
    public static final int GUST = 4;
    public static final int TWISTER = 5;
    public static final int WISP = 6;

    // -- synced state -------------------------------------------------------

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(Ch6FxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(Ch6FxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(Ch6FxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(Ch6FxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RGB =
            SynchedEntityData.defineId(Ch6FxEntity.class, EntityDataSerializers.INT);

    public Ch6FxEntity(EntityType<? extends Ch6FxEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the effect exactly where scene code puts it.
        this.noPhysics = true;
        this.noCulling = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, RING);
        builder.define(SIZE, 3f);
        builder.define(WIDTH, 1f);
        builder.define(LIFE, 20); // ticks, 0 = never expires
        // With no saved data, a reloaded effect falls back to these defaults.
        builder.define(RGB, 0xFF5A1E);
    }

    /** Sets all synced settings at once. */
    public Ch6FxEntity setup(int kind, float size, float width, int life, int rgb) {
        // All five settings are entity data, so they sync to tracking clients without a custom
        // packet.
        entityData.set(KIND, kind);
        entityData.set(SIZE, size);
        entityData.set(WIDTH, width);
        entityData.set(LIFE, life);
        entityData.set(RGB, rgb);
        return this;
    }

    public int kind() { return entityData.get(KIND); }
    public float size() { return entityData.get(SIZE); }
    public float width() { return entityData.get(WIDTH); }
    public int life() { return entityData.get(LIFE); }
    public int rgb() { return entityData.get(RGB); }

    /** Live-adjust size and width — entity data, so the tracker
        syncs it. */
    public void resize(float size, float width) {
        entityData.set(SIZE, size);
        entityData.set(WIDTH, width);
    }

    @Override
    public void tick() {
        super.tick();
        // Checked on the server only; discard then reaches clients through tracking. A life of 0
        // or less never expires.
        if (!level().isClientSide && life() > 0 && tickCount >= life()) discard();
    }

    /**
     * The effect can never be damaged or removed by attacks.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    /**
     * Not pickable, so clicks and projectiles pass through to what is behind it.
     */
    @Override
    public boolean isPickable() { return false; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // cull on the effect's size, never less than 4 blocks
        float r = Math.max(size(), 4);
        // Inflating by at least 4 keeps large effects from being culled just because the small
        // entity box is off-screen.
        return getBoundingBox().inflate(r, r, r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 256 * 256; }

    /**
     * Nothing is read or written, so a reloaded effect keeps its default settings and its life
     * counts from zero again.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
