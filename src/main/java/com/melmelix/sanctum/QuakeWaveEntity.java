/*
 * Drives an invisible ring that grows outward from its spawn point on the server. The radius comes
 * from the entity's age, so no radius field is stored. Each tick it removes itself once the ring
 * passes MAX_R, scatters block particles from the floor under the wavefront, and strikes living
 * entities standing in a narrow band at the ring. The hit set keeps any entity from being struck
 * twice by one wave. On the client, tick only runs the base entity update.
 */
package com.melmelix.sanctum;

import com.melmelix.registry.ModEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ground wave: an invisible expanding ring. Each living entity the wavefront passes over is
 * hurt and launched once; the Sorcerer and its clones are spared.
 */
public class QuakeWaveEntity extends Entity {

    /**
     * At 0.6 blocks per tick the radius is 31.8 on tick 53 and 32.4 on tick 54, which exceeds
     * MAX_R, so the wave is discarded on tick 54.
     */
    public static final double SPEED = 0.6; // blocks per tick
    public static final double MAX_R = 32.0;

    private UUID owner;
    /**
     * UUIDs of entities this wave has already struck; entries are never removed.
     */
    private final Set<UUID> hit = new HashSet<>();

    public QuakeWaveEntity(EntityType<? extends QuakeWaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * The owner must be non-null because its UUID is read directly.
     */
    public static QuakeWaveEntity create(Level level, Vec3 floor, Entity owner) {
        QuakeWaveEntity q = new QuakeWaveEntity(ModEntities.QUAKE_WAVE.get(), level);
        q.moveTo(floor.x, floor.y, floor.z, 0, 0);
        q.owner = owner.getUUID();
        return q;
    }

    /**
     * Passing a partial tick interpolates the radius between ticks; the server passes 0.
     */
    public double radius(float partial) {
        return (tickCount + partial) * SPEED;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();
        double r = radius(0);
        if (r > MAX_R) {
            discard();
            return;
        }

        // cracking ring along the wavefront
        if (tickCount % 4 == 0) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2.5F, 0.5F);
        }
        // The particle sample count grows with the radius and is clamped to 6..40. For example,
        // r=2 gives 3, raised to 6; r=20 gives 30; any r of 26.67 or more gives 40.
        int n = Mth.clamp((int) (r * 1.5), 6, 40);
        for (int i = 0; i < n; i++) {
            // The 0.1 rad-per-tick offset rotates the sample points, so successive ticks do not
            // hit the same spots.
            double a = Math.PI * 2 * i / n + tickCount * 0.1;
            BlockPos below = BlockPos.containing(getX() + Math.cos(a) * r, getY() - 0.5,
                    getZ() + Math.sin(a) * r);
            BlockState s = level.getBlockState(below);
            if (!s.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        below.getX() + 0.5, getY() + 0.2, below.getZ() + 0.5, 2, 0.3, 0.1, 0.3, 0.1);
            }
        }

        // If the owner is not loaded, the later damage falls back to plain magic damage.
        Entity src = owner == null ? null : level.getEntity(owner);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(r + 2, 3, r + 2),
                e -> e.isAlive() && !(e instanceof SorcererEntity)
                        && !(e instanceof SorcererClone)
                        && !hit.contains(e.getUUID()))) {
            double d = Math.hypot(e.getX() - getX(), e.getZ() - getZ());
            // Keeps only entities within 1.4 blocks of the ring horizontally and between 1.5 below
            // and 1.6 above the wave. For example, with r=10, an entity at d=11 is struck.
            if (Math.abs(d - r) > 1.4 || e.getY() > getY() + 1.6 || e.getY() < getY() - 1.5) continue;
            // The UUID is recorded before hurt, so the entity counts as hit even if the damage
            // kills it.
            hit.add(e.getUUID());
            e.invulnerableTime = 0; // the quake eats its combo immunity
            e.hurt(src instanceof LivingEntity l ? damageSources().indirectMagic(this, l)
                    : damageSources().magic(), 12.0F);
            Vec3 out = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
            // An entity at the centre gets only vertical launch, which avoids normalizing a
            // near-zero vector.
            out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize();
            e.setDeltaMovement(out.x * 0.5, 1.0, out.z * 0.5);
            e.hurtMarked = true;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean shouldBeSaved() {
        // Waves are never written to disk, which is why the save-data methods are empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box covers the largest possible ring, so the effect is not culled while only
        // its centre is off-screen.
        return getBoundingBox().inflate(MAX_R + 2, 4, MAX_R + 2);
    }
}
