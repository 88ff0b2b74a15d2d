package com.melmelix.watcher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * An inert vision-pod marker: no physics, no gravity, invulnerable, never saved, and sent only to players
 * for whom {@link WatcherHooks#home} holds. On the server it removes itself on its first tick.
 */
public class VisionPodEntity extends Entity {
    /** Tag name for vision pods. */
    public static final String TAG = "ib_vision_pod";

    /**
     * No physics and no gravity keep the marker in place; invulnerability covers damage sources.
     */
    public VisionPodEntity(EntityType<? extends VisionPodEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Only players at home see the pod.
        return WatcherHooks.home(player);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // A tall column around the pod, so it is not culled while any part of it is in view.
        return new AABB(this.getX() - 1.2D, this.getY(), this.getZ() - 1.2D,
                this.getX() + 1.2D, this.getY() + 4.2D, this.getZ() + 1.2D);
    }

    @Override
    public void tick() {
        super.tick();
        // The pod never lives on the server: any that appears there is removed.
        if (!this.level().isClientSide) {
            this.discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // a marker is never kept
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No damage source ever reaches it.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false; // not targetable by the crosshair
    }

    @Override
    public boolean canBeCollidedWith() {
        // It still blocks movement though it cannot be hit or picked.
        return true;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Stays in its own level.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
