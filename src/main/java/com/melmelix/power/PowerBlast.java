package com.melmelix.power;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.ronan.ShockwaveEntity;
import com.melmelix.world.StoryPvp;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared blast helpers for the Power gem: {@link #fx} makes the particles, sound and ring,
 * {@link #hit} the damage and knockback, {@link #terrain} the block damage.
 */
public final class PowerBlast {
    private PowerBlast() {}

    public static final int PURPLE_RGB = 0xA642FF;
    private static final Vector3f PURPLE = new Vector3f(0.68F, 0.26F, 1.0F);
    private static final Vector3f DEEP = new Vector3f(0.36F, 0.08F, 0.62F);

    /**
     * Explosion particles and sound scaled by radius, optionally the purple dust and a
     * ground ring of the given rgb with the given screen shake.
     */
    public static void fx(ServerLevel level, Vec3 at, float radius, float shake, boolean ring) {
        fx(level, at, radius, shake, ring, PURPLE_RGB, true);
    }

    public static void fx(ServerLevel level, Vec3 at, float radius, float shake, boolean ring,
            int rgb, boolean purple) {
        // Radii below 1 are raised to 1, so every blast gets at least a minimal burst; a radius of
        // 0.5 draws like a radius of 1.
        float r = Math.max(1.0F, radius);
        if (r >= 4.0F) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        // Particle count grows with radius and is capped at 6. Radius 4 gives 1 + 3 = 4 puffs, and
        // radius 7 or more gives the cap.
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, Math.min(6, 1 + (int) (r * 0.8)), r * 0.3, r * 0.25, r * 0.3, 0);
        if (purple) {
            level.sendParticles(new DustParticleOptions(PURPLE, 2.5F), at.x, at.y + 0.3, at.z,
                    Math.min(40, 8 + (int) (r * 4)), r * 0.35, r * 0.3, r * 0.35, 0);
            level.sendParticles(new DustParticleOptions(DEEP, 3.0F), at.x, at.y + 0.3, at.z,
                    Math.min(16, 4 + (int) (r * 1.5)), r * 0.25, r * 0.2, r * 0.25, 0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3, at.z,
                    Math.min(16, 4 + (int) (r * 1.5)), 0.2, 0.2, 0.2, 0.08 + r * 0.03);
        }
        float vol = Math.min(8.0F, 1.5F + r * 0.6F);
        // Bigger blasts sound lower. The pitch drops by 0.03 per unit of radius, by at most 0.3,
        // on a random 0.9 to 1.1 base.
        float pitch = 0.9F + level.random.nextFloat() * 0.2F - Math.min(0.3F, r * 0.03F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, vol, pitch);
        // A second, deep layer at pitch 0.55 minus 0.01 per unit of radius, never below 0.5.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, vol, Math.max(0.5F, 0.55F - r * 0.01F));
        if (r >= 5.0F) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, vol * 0.6F, 0.5F);
        }
        // The ring starts on the ground under the blast. Its radius is 1.8 times r, capped at 22,
        // and its lifetime is 8 plus r, capped at 20.
        if (ring) ShockwaveEntity.burst(level, groundUnder(level, at), rgb,
                Math.min(22.0F, r * 1.8F), Math.min(20, 8 + (int) r), shake);
    }

    /**
     * Hurts and knocks living entities (and knocks item entities) within {@code radius},
     * scaled by distance and exposure. {@code knockFull} is the outward shove and
     * {@code upFull} the lift (both 0 = pure damage); {@code noDamage} is knocked but
     * not hurt.
     */
    public static void hit(ServerLevel level, Entity caster, DamageSource source, Vec3 at,
            float radius, float dmg, double knockFull, double upFull, Entity noDamage) {
        // The box is a cube, so the distance check inside the loop trims it to a sphere.
        AABB area = new AABB(at, at).inflate(radius);
        List<Entity> hits = level.getEntities((Entity) null, area, e -> e.isAlive()
                && !e.isSpectator()
                && (e instanceof LivingEntity || e instanceof ItemEntity));
        for (Entity e : hits) {
            if (spared(e, caster)) continue;
            // Distance is measured from the middle of the body, not the feet, so tall entities
            // fall off the same way as short ones.
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            double d = c.distanceTo(at);
            if (d > radius) continue;
            // Falloff is linear: 1 at the centre and 0 at the edge. It is never negative, because
            // entities beyond the radius were already skipped.
            double f = 1.0 - (d / radius);
            // Exposure never counts for less than 0.3, so cover softens the blast but never
            // cancels it.
            double vis = f * Math.max(0.3, Explosion.getSeenPercent(at, e));
            if (dmg > 0 && e != noDamage && e instanceof LivingEntity le) {
                // Damage is at least 35% of dmg for anything inside the radius and reaches the
                // full amount only at the centre with full exposure.
                le.hurt(source, dmg * (float) (0.35 + 0.65 * vis));
            }
            if (knockFull <= 0 && upFull <= 0) continue;
            // Creative flyers keep their damage but aren't shoved around.
            if (e instanceof Player p && p.isCreative() && p.getAbilities().flying) continue;
            double resist = e instanceof LivingEntity le
                    ? Mth.clamp(le.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0) : 0.0;
            // The shove is at least 40% at the edge. Full knockback resistance zeroes it.
            double s = (0.4 + 0.6 * vis) * (1.0 - resist);
            Vec3 out = new Vec3(c.x - at.x, 0, c.z - at.z);
            // For an entity straight above or below the centre, the horizontal direction is
            // undefined, so it only gets lift.
            out = out.lengthSqr() < 0.0001 ? Vec3.ZERO : out.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(out.x * knockFull * s, upFull * s, out.z * knockFull * s));
            // Marks the velocity change so the server sends it to the client.
            e.hurtMarked = true;
        }
    }

    /**
     * Doom absorbs always; with a caster, the caster itself, its rider or mount, and
     * cutscene or story-PvP shielded entities are spared too.
     */
    public static boolean spared(Entity e, Entity caster) {
        if (DoomEntity.absorbs(e)) return true;
        // Without a caster, nothing except Doom is spared, so the caster's own rider and shields
        // don't apply.
        if (caster == null) return false;
        return e == caster || e.getVehicle() == caster || caster.getVehicle() == e
                || Cutscenes.shielded(e, caster) || StoryPvp.shields(e, caster);
    }

    /**
     * An explosion that only damages blocks (the ability's own damage replaces the
     * explosion's). Skipped inside a Doom ward and when {@link ModRules#destructive}
     * forbids it.
     */
    public static void terrain(ServerLevel level, Entity direct, Vec3 at, float radius, boolean fire) {
        // The ward check uses a margin of 3 blocks beyond the radius, so a blast near a ward is
        // refused before it reaches it.
        if (DoomEntity.wards(level, at, radius + 3)) return;
        if (!ModRules.destructive(level)) return;
        // BLOCKS_ONLY keeps the explosion from hurting or knocking entities, so this can run next
        // to hit without doubling its effect.
        level.explode(direct, null, BLOCKS_ONLY, at.x, at.y, at.z, radius, fire, Level.ExplosionInteraction.TNT);
    }

    private static final ExplosionDamageCalculator BLOCKS_ONLY = new ExplosionDamageCalculator() {
        @Override public boolean shouldDamageEntity(Explosion e, Entity target) { return false; }
        @Override public float getKnockbackMultiplier(Entity target) { return 0.0F; }
    };

    /**
     * The block surface under the blast, so ring effects start on the ground. Scans
     * down a few blocks; same position if nothing's near.
     */
    private static Vec3 groundUnder(ServerLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // Checks the block at the position and the four below it.
        for (int i = 0; i < 5; i++) {
            BlockPos below = p.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                // The ring is lifted 0.02 above the block top to avoid z-fighting with the
                // surface.
                return new Vec3(at.x, below.getY() + 1.02, at.z);
            }
        }
        return at;
    }
}
