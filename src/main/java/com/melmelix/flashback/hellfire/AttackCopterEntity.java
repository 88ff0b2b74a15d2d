package com.melmelix.flashback.hellfire;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A scenery attack helicopter for the Hellfire show: it cannot be hurt, pushed or picked, has no
 * physics or gravity, and only spins its rotor (client-side) while it stays where it is placed.
 */
public class AttackCopterEntity extends Entity {

    /**
     * Model dimensions in blocks. Nothing in this class reads them.
     */
    public static final float LENGTH = 21.6F, ROTOR = 20.8F, HEIGHT = 7.4F, WIDTH = 7.0F;

    private static final EntityDataAccessor<Float> ROTOR_SPEED = SynchedEntityData.defineId(
            AttackCopterEntity.class, EntityDataSerializers.FLOAT);
    /** Show-controlled searchlight switch. */
    private static final EntityDataAccessor<Boolean> SEARCHLIGHT = SynchedEntityData.defineId(
            AttackCopterEntity.class, EntityDataSerializers.BOOLEAN);

    /** Client-side rotor angle, current and previous tick, for interpolated rendering. */
    public float rotorAngle;
    public float rotorAngleO;

    public AttackCopterEntity(EntityType<? extends AttackCopterEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, movement is not stopped by collision. Together with no gravity, the
        // copter stays wherever it is put.
        this.noPhysics   = true;
        this.setNoGravity(true);
    }

    public static AttackCopterEntity spawn(ServerLevel level, Vec3 at, float yaw) {
        // create can return null, and so can this method, so callers must check.
        final AttackCopterEntity e = HellfireRegistry.ATTACK_COPTER.get().create(level);
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults apply on spawn and after every reload, since no extra save data is written. A
        // rotor speed of 1.0 turns the rotor 1.05 radians per client tick.
        builder.define(ROTOR_SPEED, 1.0F);
        builder.define(SEARCHLIGHT, true);
    }

    public float rotor() { return this.entityData.get(ROTOR_SPEED); }
    /**
     * Range 0 to 2: 0 stops the rotor and 2 spins it at twice the default rate.
     */
    public void setRotor(float v) { this.entityData.set(ROTOR_SPEED, Mth.clamp(v, 0.0F, 2.0F)); }

    /** Whether the searchlight is on. */
    public boolean searchlight() { return this.entityData.get(SEARCHLIGHT); }
    public void setSearchlight(boolean on) { this.entityData.set(SEARCHLIGHT, on); }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            this.rotorAngleO = this.rotorAngle;
            // Wrap after 64 full turns (128 pi) so the angle keeps its float precision.
            this.rotorAngle  += 1.05F * this.rotor();
            // Both angles are shifted by the same amount so their difference stays the same.
            // Shifting only the current angle would make the interpolated angle sweep back across
            // the whole wrap for one frame.
            if (this.rotorAngle > 128.0F * (float) Math.PI) {
                this.rotorAngle  -= 128.0F * (float) Math.PI;
                this.rotorAngleO -= 128.0F * (float) Math.PI;
            }
        }
    }

    /* --- Indestructible and inert: it moves only where it's told. --- */

    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity other) { }

    /** Rendered out to 256 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so it is compared against 256² = 65536.
        return distance < 256.0 * 256.0;
    }

    /**
     * The model reaches well past the entity's own bounding box, so the culling box is widened
     * horizontally to keep the whole copter from being culled while parts of it are on screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the box by 11.4 blocks on each horizontal side (22.8 in total) and 1.5 blocks
        // above and below.
        return this.getBoundingBox().inflate(11.4F, 1.5D, 11.4F);
    }

    /** Never changes dimension. */
    @Override
    public boolean canChangeDimensions(Level fromLevel, Level toLevel) { return false; }

    /**
     * Nothing extra is saved, so rotor speed and searchlight return to their defaults (1.0, on)
     * when the copter reloads.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
