/*
 * Defines a visual entity whose whole state lives in synced entity data: a kind, a half-size, a
 * scene number, a timed openness transition and a shatter time. Server code sets these through
 * `setup`, `open` and `shatter`. Readers call `halfSize`, `openness` and `sinceShatter`, passing a
 * partial tick so the timed values move smoothly between ticks. Which players receive the entity
 * is filtered through the viewers set, and nothing about it is saved.
 */
package com.melmelix.watcher;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A visual rift (ripple, wall or portal) with synced size, openness and
 * shatter state. It has no physics, cannot be hurt or picked, and is only
 * sent to its listed viewers.
 */
public class WatcherRiftEntity extends Entity {

    /**
     * These are the values stored in KIND; `setup` and `kind(int)` pass any int through unchecked.
     */
    public static final int RIPPLE = 0;
    public static final int WALL = 1;
    public static final int PORTAL = 2;

    /**
     * Size and openness are synced as ints, in sixteenths of a block and hundredths; OPEN_AT and
     * SHATTER_AT are game times.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SIZE =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OPEN =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OPEN_FROM =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> OPEN_AT =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> OPEN_TICKS =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> SHATTER_AT =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> SCENE =
            SynchedEntityData.defineId(WatcherRiftEntity.class, EntityDataSerializers.INT);

    /** Players this rift is sent to; when empty it is sent to everyone. */
    public final Set<UUID> viewers = new HashSet<>();

    /**
     * With no physics, gravity or damage, the entity only sits where it is placed; `noCulling`
     * lets it render even when its box is out of view.
     */
    public WatcherRiftEntity(EntityType<? extends WatcherRiftEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults describe a ripple of half-size 3 (48 sixteenths) that is fully closed, with
        // a 30-tick transition and no shatter.
        builder.define(KIND, RIPPLE);
        builder.define(SIZE, 48);
        builder.define(OPEN, 0);
        builder.define(OPEN_FROM, 0);
        builder.define(OPEN_AT, 0L);
        builder.define(OPEN_TICKS, 30);
        builder.define(SHATTER_AT, 0L);
        builder.define(SCENE, 0);
    }

    public WatcherRiftEntity setup(int kind, float halfSize, int scene) {
        this.entityData.set(KIND, kind);
        // Rounds to sixteenths with a floor of 4. A half-size of 3.0 gives 48, while 0.1 rounds to
        // 2 and is raised to 4, which is 0.25 blocks.
        this.entityData.set(SIZE, Math.max(4, Math.round(halfSize * 16.0F)));
        this.entityData.set(SCENE, scene);
        return this;
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public void kind(int kind) {
        this.entityData.set(KIND, kind);
    }

    /** This rift's half-size, synced in sixteenths of a block. */
    public float halfSize() {
        return this.entityData.get(SIZE) / 16.0F;
    }

    public int scene() {
        return this.entityData.get(SCENE);
    }

    /** Open to {@code to} over {@code ticks}, starting from the current openness. */
    public void open(float to, int ticks) {
        // Starting from the openness at this moment, rather than the old target, lets a new call
        // interrupt a running transition without a visible jump.
        this.entityData.set(OPEN_FROM, Math.round(openness(0.0F) * 100.0F));
        this.entityData.set(OPEN, Math.round(Mth.clamp(to, 0.0F, 1.0F) * 100.0F));
        this.entityData.set(OPEN_AT, this.level().getGameTime());
        // Keeping the duration at least one tick means `openness` never divides by zero.
        this.entityData.set(OPEN_TICKS, Math.max(1, ticks));
    }

    public float openness(float partial) {
        float from = this.entityData.get(OPEN_FROM) / 100.0F;
        float to = this.entityData.get(OPEN) / 100.0F;
        // Progress is elapsed time over the duration, clamped to 0..1. For example, 6 ticks into a
        // 30-tick open, t is 0.2.
        float t = Mth.clamp((this.level().getGameTime() - this.entityData.get(OPEN_AT) + partial)
                / this.entityData.get(OPEN_TICKS), 0.0F, 1.0F);
        // smoothstep easing
        t = t * t * (3.0F - 2.0F * t);
        // Continuing the example, smoothstep turns 0.2 into 0.104, so an opening from 0 to 1 shows
        // 0.104. The midpoint 0.5 stays 0.5.
        return Mth.lerp(t, from, to);
    }

    /** Marks the game time the rift shattered. */
    public void shatter() {
        // Stores the current game time, which `sinceShatter` counts from.
        this.entityData.set(SHATTER_AT, this.level().getGameTime());
    }

    /** Ticks since the shatter, or -1 if it has not shattered. */
    public float sinceShatter(float partial) {
        long at = this.entityData.get(SHATTER_AT);
        // A stored 0 reads as not shattered. Otherwise, shattering at 1000 and reading at 1003
        // with a partial of 0.5 gives 3.5.
        return at == 0 ? -1.0F : (this.level().getGameTime() - at + partial);
    }

    /** The plane's normal from this entity's yaw. */
    public Vec3 normal() {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), the direction an entity turned to
        // that yaw faces.
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    /** Widened past the rift's size so the effect around it is not culled. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The box reaches 1.6 times the half-size plus 2 blocks in each direction, so a half-size
        // of 3 gives a cube extending 6.8 blocks each way.
        double r = halfSize() * 1.6 + 2.0;
        return new AABB(getX() - r, getY() - r, getZ() - r, getX() + r, getY() + r, getZ() + r);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // The server's entity tracker asks this per player; a player outside a non-empty set never
        // gets the rift's spawn or its data updates.
        return viewers.isEmpty() || viewers.contains(player.getUUID());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refusing every damage source here backs up `setInvulnerable`, which some sources bypass.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Because it is not pickable, the crosshair and clicks pass through it to whatever lies
        // behind.
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Returning false keeps the rift in its own level; portals cannot carry it to another
        // dimension.
        return false;
    }

    /**
     * Nothing is read or written here, and the type is marked `noSave`, so a rift lasts only while
     * its level keeps it loaded.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
