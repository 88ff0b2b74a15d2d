package com.melmelix.earth10005;

import com.melmelix.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;

/**
 * The wreck of a Sentinel in Earth-10005: an inert, unsaved entity that
 * carries the Sentinel's index and waking tick for rendering its rise.
 */
public class SentinelWreckEntity extends Entity {

    /** Saved Sentinel index, used when the position matches no layout place. */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(SentinelWreckEntity.class, EntityDataSerializers.INT);

    /** The gameTick the ring reached this Sentinel, or
     *  {@code Integer.MIN_VALUE} while it is asleep. Synced to clients. */
    private static final EntityDataAccessor<Integer> WAKE_AT =
            SynchedEntityData.defineId(SentinelWreckEntity.class, EntityDataSerializers.INT);

    /**
     * Inert: it has no physics or gravity and takes no harm.
     */
    public SentinelWreckEntity(EntityType<? extends SentinelWreckEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Creates the wreck for Sentinel {@code index} at its layout place,
     *  turned to its planted yaw; null if the entity couldn't be created. */
    static SentinelWreckEntity create(ServerLevel level, int index) {
        // The entity type's create may return null; callers must handle that.
        SentinelWreckEntity e = ModEntities.SENTINEL_WRECK.get().create(level);
        if (e == null) return null;
        float[] p = SentinelLayout.PLACE[index];
        e.entityData.set(INDEX, index);
        // The wreck always sits at y 65; the place's third value is yaw in radians.
        e.moveTo(p[0], 65.0, p[1], (float) Math.toDegrees(p[2]), 0.0F);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: index 0, and asleep.
        builder.define(INDEX, 0);
        builder.define(WAKE_AT, Integer.MIN_VALUE);
    }

    /** The Sentinel this is: found by position first, falling back to the
     *  saved index (0 if out of range). */
    public int index() {
        for (int i = 0; i < SentinelLayout.count(); i++) {
            float[] p = SentinelLayout.PLACE[i];
            // A wreck within half a block of a layout place counts as that Sentinel, whatever its
            // saved index.
            if (Math.abs(getX() - p[0]) < 0.5 && Math.abs(getZ() - p[1]) < 0.5) {
                return i;
            }
        }
        int i = entityData.get(INDEX);
        return i >= 0 && i < SentinelLayout.count() ? i : 0;
    }

    /** Only marks the synced data dirty when the value actually changes. */
    void wake(int at) {
        // Avoids extra data syncs when syncEntities hands over the same tick again.
        if (entityData.get(WAKE_AT) != at) entityData.set(WAKE_AT, at);
    }

    public boolean awake() {
        return entityData.get(WAKE_AT) != Integer.MIN_VALUE;
    }

    /** Ticks since the ring reached this Sentinel, plus the render frame's
     *  fraction. */
    public float wakeAge(float partial) {
        // Cut to int to match the server's stored waking tick.
        return (int) level().getGameTime() - entityData.get(WAKE_AT) + partial;
    }

    /** The rise's clock for this Sentinel, or -1 while it is asleep. */
    public float riseTick(float partial) {
        // Negative while the ring's arrival and riseDelay haven't both passed.
        return awake() ? wakeAge(partial) - SentinelWake.riseDelay(index()) : -1.0F;
    }

    @Override
    public void tick() {
        // Wrecks only belong in the Earth-10005 level; checked every 200 ticks.
        if (!level().isClientSide && tickCount % 200 == 0 && !Earth10005.isLevel(level())) {
            // Wrecks found in any other level are removed within 200 ticks.
            discard();
        }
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
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so wrecks are created again each load; the save hooks below don't
        // run.
        return false;
    }

    /** Renders up to 320 blocks away. */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist2) {
        return dist2 < 320.0 * 320.0;
    }

    /** Culling box covering the wreck pose and, once awake, the whole rise. */
    public AABB wreckBounds() {
        float[] b = SentinelLayout.BOUNDS[SentinelLayout.pose(index())];
        if (awake()) {
            float[] r = SentinelRise.BOUNDS[index()];
            b = new float[]{Math.min(b[0], r[0]), Math.min(b[1], r[1]), Math.min(b[2], r[2]),
                    Math.max(b[3], r[3]), Math.max(b[4], r[4]), Math.max(b[5], r[5])};
        }
        // Scale from layout-bound units to blocks.
        float k = 0.166625F;
        // Box is square around the entity using the widest x or z reach, so it covers any yaw.
        double r = Math.max(Math.max(Math.abs(b[0]), Math.abs(b[3])), Math.max(Math.abs(b[2]), Math.abs(b[5]))) * k;
        return new AABB(getX() - r, getY() + b[1] * k, getZ() - r, getX() + r, getY() + b[4] * k, getZ() + r);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return wreckBounds();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(INDEX, tag.getInt("Wreck"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The index stored is found from position, so it may differ from the one read back.
        tag.putInt("Wreck", index());
    }
}
