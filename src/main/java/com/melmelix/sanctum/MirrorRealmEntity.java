package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;

import net.minecraft.core.BlockPos;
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
 * The MIRROR REALM marker entity. The server drives its phase (whole -> split -> shatter) and the ticks spent in
 * it through synced data; on the client it only reports itself to {@link SanctumClientState}.
 */
public class MirrorRealmEntity extends Entity {

    /** whole, split, shattered. */
    public static final int WHOLE = 0, SPLIT = 1, SHATTER = 2;
    /** Length of the SPLIT phase. */
    public static final int SPLIT_TICKS = 90;
    /** Length of the SHATTER phase. */
    public static final int SHATTER_TICKS = 16;

    /**
     * Phase id: WHOLE, SPLIT or SHATTER.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(MirrorRealmEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks spent in the current phase, reset to 0 by split() and shatter().
     */
    private static final EntityDataAccessor<Integer> MODE_T = SynchedEntityData.defineId(MirrorRealmEntity.class, EntityDataSerializers.INT);
    /**
     * The sanctum origin is synced so the client can place the realm relative to it.
     */
    private static final EntityDataAccessor<BlockPos> ORIGIN = SynchedEntityData.defineId(MirrorRealmEntity.class, EntityDataSerializers.BLOCK_POS);

    public MirrorRealmEntity(EntityType<? extends MirrorRealmEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static MirrorRealmEntity create(Level level, Vec3 centre, BlockPos sanctumOrigin) {
        MirrorRealmEntity e = new MirrorRealmEntity(ModEntities.MIRROR_REALM.get(), level);
        e.moveTo(centre.x, centre.y, centre.z, 0f, 0f);
        // The origin has to be set before the entity is added to the level, so that it goes out
        // with the first sync.
        e.entityData.set(ORIGIN, sanctumOrigin);
        return e;
    }

    public int mode() { return entityData.get(MODE); }
    public int modeTicks() { return entityData.get(MODE_T); }
    public BlockPos sanctumOrigin() { return entityData.get(ORIGIN); }

    /** Switch to the split phase. */
    public void split() { entityData.set(MODE, SPLIT); entityData.set(MODE_T, 0); }
    /** Switch to the shatter phase. */
    public void shatter() { entityData.set(MODE, SHATTER); entityData.set(MODE_T, 0); }

    @Override
    public void tick() {
        super.tick();
        // The client does not advance the counter; it only registers itself each tick and reads
        // the synced values.
        if (level().isClientSide) { SanctumClientState.seen(this); return; }
        // Counts up on the server each tick and is resent every tick. It never switches phase by
        // itself: nothing here compares it with SPLIT_TICKS or SHATTER_TICKS.
        entityData.set(MODE_T, modeTicks() + 1);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, WHOLE);
        builder.define(MODE_T, 0);
        builder.define(ORIGIN, BlockPos.ZERO);
    }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }

    /** Cannot be killed. */
    @Override public void kill() { /* no-op */ }

    /** The realm must render from anywhere in a huge boss arena, not just near its centre entity. */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return true; }
    /**
     * Inflated by 200 blocks to cover the arena, matching the render-distance override above.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(200.0); }
}
