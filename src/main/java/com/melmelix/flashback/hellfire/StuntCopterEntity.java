/*
 * Defines a motionless, undamageable prop entity whose only synched state is a rotor speed in 0–2.
 * The server sets that speed with setRotor, and each client tick advances rotorAngle by 1.25 times
 * it, keeping the previous angle for render interpolation. It saves nothing, ignores pushes and
 * stays in its dimension.
 */
package com.melmelix.flashback.hellfire;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The Stunt Copter — a physics-free, invulnerable prop. Only its rotor
 * speed is synched; the client spins the rotor from it.
 */
public class StuntCopterEntity extends Entity {
    /**
     * Defaults to 1, so a new copter spins at the normal rate until setRotor changes it.
     */
    private static final EntityDataAccessor<Float> ROTOR =
            SynchedEntityData.defineId(StuntCopterEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Client-side only; rotorAngleO is last tick's angle for partial-tick interpolation.
     */
    public float rotorAngle, rotorAngleO;

    public StuntCopterEntity(EntityType<? extends StuntCopterEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ROTOR, 1f);
    }

    public float rotor() { return entityData.get(ROTOR); }

    /**
     * For example, 3 is stored as 2 and -1 as 0.
     */
    public void setRotor(float rotor) { entityData.set(ROTOR, Mth.clamp(rotor, 0, 2)); }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            rotorAngleO = rotorAngle;
            rotorAngle += 1.25f * rotor();
            // Wrap after whole turns so the interpolation stays smooth.
            if (rotorAngle > 64 * Mth.TWO_PI) {
                rotorAngle -= 64 * Mth.TWO_PI;
                rotorAngleO -= 64 * Mth.TWO_PI;
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 256 * 256; }

    /**
     * Nothing is saved, so the rotor speed comes back as 1 after a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean canChangeDimensions(net.minecraft.world.level.Level oldLevel,
            net.minecraft.world.level.Level newLevel) {
        // It never follows a portal to another dimension.
        return false;
    }

    @Override public void push(Entity entity) {}
}
