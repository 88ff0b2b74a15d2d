package com.melmelix.mystic.spell;

import com.melmelix.mystic.Mystic;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Simple placeholder effects for a few spells, chosen by spell id in {@link #forSpell}.
 * Any other id gets an effect that does nothing and reports failure.
 */
public final class StubEffects {

    private static final Vector3f GOLD = new Vector3f(1.0f, 0.66f, 0.15f);

    private StubEffects() {}

    public static SpellEffect forSpell(String id) {
        // The switch throws a NullPointerException on a null id; any unlisted id falls to the
        // default.
        return switch (id) {
            // Hits the target in the caster's gaze and knocks it back.
            case "eldritch_bolt" -> (p, def, ctx) -> strike(p, ctx, 18.0, 5.0f, 0.6, false);
            // Shorter reach; pulls the target toward the caster.
            case "eldritch_whip" -> (p, def, ctx) -> strike(p, ctx, 12.0, 4.0f, -0.8, false);
            // No damage; slows the target.
            case "mystic_binding" -> (p, def, ctx) -> strike(p, ctx, 16.0, 0.0f, 0.0, true);

            // Self buffs; the cooldown starts only after the buff runs out.
            case "eldritch_sword" -> (p, def, ctx) -> {
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 360, 1));
                // The buff lasts 360 ticks, so the cooldown adds 360 and only starts counting down
                // in effect once the buff ends.
                Mystic.startCooldown(p, def.id(), def.cooldownTicks() + 360);
                chime(p, p.position(), 1.4f);
                return true;
            };
            case "mystic_shield" -> (p, def, ctx) -> {
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
                // Same pattern with a 100-tick buff: cooldown is the spell's cooldown plus 100.
                Mystic.startCooldown(p, def.id(), def.cooldownTicks() + 100);
                chime(p, p.position(), 0.9f);
                return true;
            };
            default -> (p, def, ctx) -> false;
        };
    }

    /**
     * Strikes the first living entity along the caster's gaze within {@code reach}, if the
     * caster has line of sight to it.
     *
     * @param push      horizontal push along caster → target; negative pulls toward the caster, 0 for none.
     * @param fixedDose When true, applies slowness with a fixed duration and amplifier (weaker on targets above 100 max health).
     * @return whether a target was struck
     */
    private static boolean strike(ServerPlayer p, CastContext ctx, double reach, float damage, double push,
                                  boolean fixedDose) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(reach));
        // The search box covers the whole gaze segment plus one block on each side, so targets
        // beside the ray can still be tested.
        AABB box = p.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);

        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && e != p
                        && !e.isSpectator(),
                reach * reach);
        // The ray test ignores blocks, so a separate line-of-sight check keeps a target behind a
        // wall from being struck.
        if (!(hit != null && hit.getEntity() instanceof LivingEntity target) || !p.hasLineOfSight(target)) {
            return false;
        }

        if (damage > 0.0f) {
            target.hurt(p.damageSources().indirectMagic(p, p), damage);
        }
        if (push != 0.0) {
            // The direction is flattened by using only x and z; a negative push reverses it into a
            // pull.
            Vec3 dir = target.position().subtract(p.position()).normalize().scale(push);
            target.push(dir.x, 0.15, dir.z);
            target.hurtMarked = true; // send the new velocity to clients
        }
        if (fixedDose) {
            // Targets over 100 max health get slowness for 30 ticks at amplifier 2 instead of 60
            // ticks at amplifier 6.
            boolean boss = target.getMaxHealth() > 100.0f;
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    boss ? 30 : 60, boss ? 2 : 6), p);
        }

        dust(p.serverLevel(), target);
        chime(p, target.position(), fixedDose ? 0.6f : 1.2f);
        return true;
    }

    private static void dust(ServerLevel level, Entity at) {
        level.sendParticles(new DustParticleOptions(GOLD, 1.2f),
                at.getX(), at.getY() + at.getBbHeight() / 2.0f, at.getZ(),
                18, at.getBbWidth() / 2.0f + 0.2, at.getBbHeight() / 2.f + 0.2,
                at.getBbWidth() / 2.0f + 0.2, 0.0);
    }

    private static void chime(ServerPlayer p, Vec3 at, float pitch) {
        p.level().playSound(null, at.x, at.y, at.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, pitch);
    }
}
