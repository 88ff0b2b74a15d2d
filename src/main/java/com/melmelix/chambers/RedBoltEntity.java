package com.melmelix.chambers;

import com.melmelix.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A purely cosmetic lightning afterimage: a tall bolt that flashes for
 * {@link #LIFE} ticks and is then discarded. It carries no damage and is
 * never written to save files.
 */
public class RedBoltEntity extends Entity {

    public static final int LIFE = 9;  // short afterimage, no long glow

    public RedBoltEntity(EntityType<? extends RedBoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Create a bolt at world position p with a random yaw. */
    public static RedBoltEntity create(Level level, Vec3 p) {
        RedBoltEntity b = new RedBoltEntity(ModEntities.RED_BOLT.get(), level);
        b.moveTo(p.x, p.y, p.z, level.random.nextFloat() * 360f, 0f);
        return b;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount > LIFE) discard();
        // Client-only thunder crack so the strike reads as a lightning bolt.
        if (level().isClientSide && tickCount == 1) {
            level().playLocalSound(getX(), getY(), getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 3.0F, 0.7F + random.nextFloat() * 0.2F, false);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean shouldBeSaved() { return false; } // cosmetic, never saved

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** The bolt spans a tall column above it; widen the culling box so it still renders. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(4.0, 60.0, 4.0);
    }
}
