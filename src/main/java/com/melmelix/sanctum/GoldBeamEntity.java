/*
 * A stationary entity that plays a warning sound, then from tick CHARGE onward pulses every fourth
 * tick, damaging living entities in a vertical cylinder around it, and removes itself at tick
 * LIFE. create places it and records the caster's UUID. tick does all its work on the server and
 * resolves that UUID on each pulse to attribute the damage.
 */
package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A golden beam column: it charges, then periodically hurts every living entity inside its radius
 * (except the sorcerer and its clones) until its life runs out.
 */
public class GoldBeamEntity extends Entity {
    public static final int CHARGE = 10;
    public static final int LIFE = 34;
    public static final double RADIUS = 1.9;

    /**
     * Stays null when built through the constructor alone, in which case every pulse deals plain
     * magic damage.
     */
    private UUID owner;

    public GoldBeamEntity(EntityType<? extends GoldBeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * owner must be non-null, because its UUID is read at once.
     */
    public static GoldBeamEntity create(Level level, Vec3 at, net.minecraft.world.entity.Entity owner) {
        GoldBeamEntity b = new GoldBeamEntity(ModEntities.GOLD_BEAM.get(), level);
        b.moveTo(at.x, at.y, at.z, 0f, 0f);
        b.owner = owner.getUUID();
        return b;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();

        if (tickCount == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5f, 1.4f);
        if (tickCount == CHARGE) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 1.3f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 1.6f);
        }

        // CHARGE 10 is not a multiple of 4, so the first pulse falls on tick 12. With LIFE 34,
        // pulses land on ticks 12, 16, 20, 24, 28 and 32, six in all.
        if (tickCount >= CHARGE && tickCount % 4 == 0) {
            // If the owner can't be found in this level, src is null and the damage falls back to
            // a plain magic source.
            net.minecraft.world.entity.Entity src = owner == null ? null : level.getEntity(owner);
            // Entities are looked up live each pulse, so anyone stepping into the column is hit too.
            AABB box = new AABB(getX() - RADIUS, getY() - 1, getZ() - RADIUS, getX() + RADIUS, getY() + 10, getZ() + RADIUS);
            // The box is square and spans 1 below to 10 above; the filter cuts it to a circle. For
            // example, an entity at offset (1.5, 1.5) is inside the box, but hypot ≈ 2.12 ≥ 1.9,
            // so it is skipped.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !(e instanceof SorcererEntity) && !(e instanceof SorcererClone)
                            && Math.hypot(e.getX() - getX(), e.getZ() - getZ()) < RADIUS)) {
                // Clearing the invulnerability window lets each pulse land, even though pulses are
                // only 4 ticks apart.
                e.invulnerableTime = 0;
                e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l) : damageSources().magic(), 7f);
            }
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.8f, 0.3f), 2.0f),
                    getX(), getY() + 0.3, getZ(), 20, 1.2, 0.2, 1.2, 0.05);
        }
        // Runs after the pulse check, and 34 is not a pulse tick.
        if (tickCount >= LIFE) discard();
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
    /**
     * Not saved, so an unloaded column is gone rather than restored, which is why the save-data
     * methods do nothing.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    /**
     * Widened so the tall column still renders when its small hitbox is off-screen.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(8, 16, 8); }
}
