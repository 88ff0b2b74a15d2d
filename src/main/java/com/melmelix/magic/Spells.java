/*
 * Defines mob spells as Spell constants, plus a bolt factory for themed orb spells. Each cast
 * returns false when it did nothing, and Spellbook.tryCast then leaves the cooldown unstarted so
 * the spell can be tried again at once. Time Freeze and Halt hand their targets to MagicFreeze,
 * whose server tick holds them and releases them after 60 ticks. The green helper adds dust
 * particles only on the server side.
 */
package com.melmelix.magic;

import com.melmelix.boss.MagicOrbEntity;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Spell definitions for magic mobs (green palette). */
public final class Spells {
    private Spells() {
    }

    private static final Vector3f GREEN = new Vector3f(0.2f, 0.95f, 0.4f);

    /**
     * Particles are centred at mid-body height and spread over half the bounding box plus 0.3 on
     * each axis.
     */
    private static void green(Mob caster, LivingEntity at, int count) {
        if (caster.level() instanceof ServerLevel level) {
            level.sendParticles(new DustParticleOptions(GREEN, 1.4f), at.getX(), at.getY() + at.getBbHeight() / 2, at.getZ(),
                    count, at.getBbWidth() / 2 + 0.3, at.getBbHeight() / 2 + 0.3, at.getBbWidth() / 2 + 0.3, 0);
        }
    }

    /** Time Freeze: freezes the target in place. */
    public static final Spell TIME_FREEZE = new Spell() {
        @Override public String id() { return "time_freeze"; }
        // The 60-tick freeze covers part of the 260-tick wait between casts.
        @Override public int cooldown() { return 260; }
        @Override public boolean cast(Mob caster, LivingEntity target) {
            // With no target or no line of sight the cast fails and no cooldown is set.
            if (target == null || !caster.hasLineOfSight(target)) return false;
            // The spell still returns true, and its cooldown starts, even if MagicFreeze ignores a
            // target that keepsTime protects.
            MagicFreeze.freeze(target, 60);
            green(caster, target, 30);
            caster.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.5f);
            return true;
        }
    };

    /** Time Slow: heavy slowness + fatigue on the target. */
    public static final Spell TIME_SLOW = new Spell() {
        @Override public String id() { return "time_slow"; }
        @Override public int cooldown() { return 180; }
        @Override public boolean cast(Mob caster, LivingEntity target) {
            if (target == null || !caster.hasLineOfSight(target)) return false;
            // Amplifier 2 is Slowness III for 100 ticks. The caster is passed as the effect's
            // source.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2), caster);
            target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 2), caster);
            green(caster, target, 15);
            caster.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f, 0.4f);
            return true;
        }
    };

    /** Haste: speed boost on the caster. */
    public static final Spell HASTE = new Spell() {
        @Override public String id() { return "haste"; }
        @Override public int cooldown() { return 220; }
        @Override public boolean cast(Mob caster, LivingEntity target) {
            // The target is ignored and the cast always succeeds, so it fires whenever the
            // 220-tick cooldown is up.
            caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 2));
            green(caster, caster, 15);
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f, 1.8f);
            return true;
        }
    };

    /** Halt: freezes nearby moving projectiles not owned by the caster in place. */
    public static final Spell HALT_PROJECTILES = new Spell() {
        @Override public String id() { return "halt_projectiles"; }
        @Override public int cooldown() { return 100; }
        @Override public boolean cast(Mob caster, LivingEntity target) {
            // The search box is the caster's box grown by 10 blocks on each side. The filter skips
            // the caster's own projectiles and any moving at or below 0.1 blocks per tick (squared
            // speed 0.01).
            List<Projectile> near =
                    caster.level().getEntitiesOfClass(Projectile.class,
                            caster.getBoundingBox().inflate(10), p -> p.getOwner() != caster && p.getDeltaMovement().lengthSqr() > 0.01);
            // With nothing to halt the cast fails, so no cooldown starts and it can be tried again
            // immediately.
            if (near.isEmpty()) return false;
            for (var p : near) {
                // Zero velocity and no gravity keep the projectile hanging. MagicFreeze cancels
                // its ticks for 60 and restores gravity when the freeze expires.
                p.setDeltaMovement(Vec3.ZERO);
                p.setNoGravity(true);
                MagicFreeze.freezeProjectile(p, 60);
            }
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.2f);
            return true;
        }
    };

    /** Themed bolt: fires a {@link MagicOrbEntity} of the given colour just below the target's eyes. */
    public static Spell bolt(String id, int rgb, float damage, int cooldown) {
        // Each call returns a new Spell. Spellbook keys cooldowns by id, so two bolts built with
        // the same id share one cooldown.
        return new Spell() {
            @Override public String id() { return id; }
            @Override public int cooldown() { return cooldown; }
            @Override public boolean cast(Mob caster, LivingEntity target) {
                if (target == null || !caster.hasLineOfSight(target)) return false;
                // The orb is aimed 0.4 blocks below the target's eye position in the given colour.
                MagicOrbEntity.shoot(caster, target.getEyePosition().subtract(0, 0.4, 0), rgb, 0.5f, damage, 1.0);
                return true;
            }
        };
    }
}
