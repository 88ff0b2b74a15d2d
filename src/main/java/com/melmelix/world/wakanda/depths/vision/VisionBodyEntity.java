package com.melmelix.world.wakanda.depths.vision;

import com.melmelix.world.wakanda.depths.DepthsQuest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The Vision's body: stationary, invulnerable, no physics or gravity.
 * VisionBody holds it in place; its stage is synced to clients and saved.
 */
public class VisionBodyEntity extends Entity {

    /** The tag that marks the Vision body entity. */
    public static final String TAG = "ib_depths_vision";

    /**
     * Stage, kept in 0..4 by every setter.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(VisionBodyEntity.class, EntityDataSerializers.INT);
    /** game-time modulo 1<<30 when the stage last changed; -100000 after a quiet set. */
    private static final EntityDataAccessor<Integer> SINCE =
            SynchedEntityData.defineId(VisionBodyEntity.class, EntityDataSerializers.INT);

    public VisionBodyEntity(EntityType<? extends VisionBodyEntity> type, Level level) {
        super(type, level);
        // No physics, culling or gravity, so the body stays where VisionBody places it.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STAGE, 0);
        builder.define(SINCE, -100000);
    }

    public int stage() { return entityData.get(STAGE); }

    public int since() { return entityData.get(SINCE); }

    public void setStage(int stage, boolean quiet) {
        // Same 0..4 clamp as VisionBody.stage.
        stage = Math.max(0, Math.min(4, stage));
        if (stage == stage()) {
            // a non-quiet set to the current stage leaves SINCE alone
            if (!quiet) return;
        }
        entityData.set(STAGE, stage);
        // The game time is masked to 30 bits so it fits a non-negative int; -100000 marks a quiet
        // set.
        entityData.set(SINCE, quiet ? -100_000 : (int) (level().getGameTime() & 0x3FFF_FFFFL));
    }

    /** Hidden from players who have ascended. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Hides the body from players who already hold the vd.ascended quest flag.
        return !DepthsQuest.has(player, "vd.ascended");
    }

    @Override public boolean hurt(DamageSource s, float a) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    public boolean isAttackable() { return false; }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Culling box grows 8 blocks each way so the model stays drawn when it extends past the
        // hitbox.
        return getBoundingBox().inflate(8.0);
    }

    /** Render up to 160 blocks away. */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        return d < 160.0 * 160.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loaded values are clamped to 0..4; SINCE is not saved and keeps its default of -100000.
        entityData.set(STAGE, Math.max(0, Math.min(4, tag.getInt("Stage"))));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
    }
}
