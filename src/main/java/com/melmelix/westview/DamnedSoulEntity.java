package com.melmelix.westview;

import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A damned soul loosed by Wanda. It drifts outward for a moment, then homes in on its mark, bites the
 * first living non-ally it touches (damage plus Wither) and scatters. Any hit from something that is not
 * an undead ally breaks it.
 */
public class DamnedSoulEntity extends Entity {
    /**
     * Entity id of the mark, synced to the client; -1 means none.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(DamnedSoulEntity.class, EntityDataSerializers.INT);

    public static final float DAMAGE = 7.0f;

    /** Ticks it chases before scattering. */
    private static final int LIFE = 110;

    /** Ticks it drifts along its thrown direction before homing in. */
    private static final int LOOSE = 18;

    private Entity owner;
    private Vec3 vel = Vec3.ZERO;

    public DamnedSoulEntity(EntityType<? extends DamnedSoulEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** Spawns a soul owned by `from` at `at`, thrown along `out`, hunting `mark`. */
    public static DamnedSoulEntity loose(WandaEntity from, Vec3 at, Vec3 out, LivingEntity mark) {
        DamnedSoulEntity s = new DamnedSoulEntity(ModEntities.DAMNED_SOUL.get(), from.level());
        s.owner = from;
        s.moveTo(at.x, at.y, at.z, 0, 0);
        s.vel = out;
        // Stored as an entity id, so the mark has to be looked up each tick and counts as lost
        // once it is unloaded.
        s.entityData.set(TARGET, mark.getId());
        from.level().addFreshEntity(s);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, -1);
    }

    private LivingEntity mark() {
        // A mark that is dead or not found returns null, which makes the soul scatter on the next
        // tick.
        return level().getEntity(entityData.get(TARGET)) instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX() + (random.nextDouble() - 0.5) * 0.5, getY() + 0.4 + random.nextDouble() * 0.8,
                    getZ() + (random.nextDouble() - 0.5) * 0.5, 0, 0.01, 0);
            if (random.nextInt(3) == 0) {
                level().addParticle(new DustParticleOptions(new Vector3f(0.05f, 0.04f, 0.06f), 1.8f), getX(), getY() + 0.6, getZ(), 0, 0.02, 0);
            }
            return;
        }

        LivingEntity mark = mark();
        // owner is set only in loose() and is not saved, so a soul built any other way scatters on
        // its first server tick.
        if (tickCount > LIFE || mark == null || owner == null || !owner.isAlive()) {
            scatter();
            return;
        }

        // From the soul's centre, 0.8 above its feet, to a point 55% up the mark's body.
        Vec3 to = mark.position().add(0, mark.getBbHeight() * 0.55, 0).subtract(position().add(0, 0.8, 0));

        if (tickCount < LOOSE) {
            // Drifting: slows down and rises a little.
            vel = vel.scale(0.90).add(0, 0.02, 0);
        } else {
            // Homing: steers toward the mark, its speed cap growing over time.
            double speed = 0.45 + Math.min(0.35, (tickCount - LOOSE) * 0.008);
            Vec3 aim = to.normalize().scale(speed * 0.18);
            // Keeps 82% of its velocity and turns by 18% of the cap toward the mark each tick, so
            // it bends around instead of snapping on.
            vel = vel.scale(0.82).add(aim);
            if (vel.length() > speed) {
                vel = vel.normalize().scale(speed);
            }
        }
        // noPhysics is set, so the soul passes through blocks on its way.
        setPos(position().add(vel));
        setYRot((float) (Math.atan2(vel.z, vel.x) * 180 / Math.PI) - 90);

        // Only the first entity touched is handled; a shielded player breaks the soul without being hurt.
        AABB box = getBoundingBox().inflate(0.4);
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !UndeadEntity.ally(e) && !e.isSpectator())) {
            if (e instanceof Player p && Forcefield.shields(p)) {
                scatter();
                return;
            }
            // Clears the hurt cooldown so a recent hit on the target cannot block the bite.
            e.invulnerableTime = 0;
            if (e.hurt(damageSources().indirectMagic(this, owner), DAMAGE)) {
                // Wither is applied only when the damage went through.
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
            }
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 1.5f, 0.5f);
            // Returns after the first entity, so one soul never bites twice.
            scatter();
            return;
        }

        if (tickCount % 20 == 0) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.VEX_AMBIENT, SoundSource.HOSTILE, 1.0f, 0.4f);
        }
    }

    /** Dissipates in smoke and soul particles, then removes itself. */
    public void scatter() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 14, 0.3, 0.5, 0.3, 0.03);
            sl.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.6, getZ(), 4, 0.2, 0.3, 0.2, 0.03);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        discard();
    }

    @Override
    public Vec3 getDeltaMovement() {
        return vel;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit breaks it, unless it comes from an undead ally.
        if (level().isClientSide || source.getEntity() != null && UndeadEntity.ally(source.getEntity())) {
            return false;
        }
        scatter();
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // a soul does not survive a reload
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
