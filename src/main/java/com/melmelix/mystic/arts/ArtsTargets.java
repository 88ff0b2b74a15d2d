package com.melmelix.mystic.arts;

import com.melmelix.storm.StormArts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/** Shared target resolution + the ancient-art protection rules (canHit / boss). */
public final class ArtsTargets {
    private ArtsTargets() {}

    /**
     * Can bolts/thrust/binding legitimately hit {@code e}? Allies, spectators, armor stands,
     * entities sharing the caster's vehicle and dead entities are off-limits; players only when
     * player hits are enabled, PvP allows it and they are not in creative.
     */
    public static boolean canHit(ServerPlayer p, Entity e) {
        // The instanceof check comes first so a null or non-living entity is rejected before any
        // other test; hint relies on this for ids that no longer resolve.
        if (!(e instanceof LivingEntity le) || !le.isAlive() || e == p
                || e.isSpectator() || e instanceof ArmorStand || e.isPassengerOfSameVehicle(p)) {
            return false;
        }
        if (p.isAlliedTo(e)) return false;
        if (e instanceof Player other) {
            // All three conditions must hold; a creative player is never hit even with player hits
            // enabled and PvP allowed.
            return ArtsConfig.b(ArtsConfig.HIT_PLAYERS) && p.canHarmPlayer(other) && !other.isCreative();
        }
        return true;
    }

    /** True for anything tagged as a boss, or that {@link StormArts} reports as one. */
    public static boolean boss(LivingEntity e) {
        if (e.getType().is(Tags.EntityTypes.BOSSES)) return true;
        // A failure inside the StormArts check is swallowed so one faulty lookup cannot abort a
        // cast.
        try {
            return StormArts.boss(e);
        } catch (RuntimeException ex) {
            return false; // treat as a plain mob if the check fails
        }
    }

    /** Magic damage attributed to the caster (mob aggro works, kills credit them). */
    public static DamageSource magic(ServerPlayer p) {
        return p.damageSources().indirectMagic(p, p);
    }

    /** Mid-body aim point for beams. */
    public static Vec3 centre(Entity e) {
        // 0.55 of the box height puts the point just above the middle, e.g. 1.98 tall gives 1.089
        // above the feet.
        return e.position().add(0.0, e.getBbHeight() * 0.55, 0.0);
    }

    /**
     * Look-validated aim assist from the cast's target hint: the hinted entity must be hittable,
     * within {@code reach} plus its {@code bbWidth} of the caster's eye, within {@code coneDeg} degrees
     * of the caster's look, and in line of sight.
     */
    public static LivingEntity hint(ServerPlayer p, int id, double reach, double coneDeg) {
        if (id < 0) return null;
        Entity e = p.serverLevel().getEntity(id);
        if (!canHit(p, e)) return null;
        Vec3 eye = p.getEyePosition();
        Vec3 to = centre(e).subtract(eye);
        double d = to.length();
        // The target's width is added so a large body whose centre lies past reach can still be
        // chosen; a distance under 0.001 is rejected to avoid dividing by zero below.
        if (d > reach + e.getBbWidth() || d < 0.001) return null;
        // The offset is normalised so the dot product is the cosine of the angle to the look; a 14
        // degree cone needs a cosine of at least about 0.970.
        double cos = to.scale(1.0 / d).dot(p.getLookAngle());
        if (cos < Math.cos(Math.toRadians(coneDeg))) return null;
        return p.hasLineOfSight(e) ? (LivingEntity) e : null;
    }

    /**
     * The living target the caster is looking at, within range, with each candidate's box grown by
     * {@code inflate}.
     */
    public static LivingEntity ray(ServerPlayer p, double reach, double inflate) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = blockEnd(p, eye, p.getLookAngle(), reach);
        // The search box spans the whole ray and is grown past the largest inflated candidate box
        // so none is left out before the clip test.
        AABB box = p.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0 + inflate);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                p, eye, end, box,
                e -> canHit(p, e) && e.getBoundingBox().inflate(inflate).clip(eye, end).isPresent(),
                eye.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }

    /** First solid block along a look ray, or the full range end if the beam is unobstructed. */
    public static Vec3 blockEnd(Entity by, Vec3 from, Vec3 dir, double reach) {
        Vec3 to = from.add(dir.scale(reach));
        BlockHitResult hit = by.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, by));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /** True when {@code at} is within {@code deg} degrees of the {@code look} ray from {@code eye}. */
    public static boolean inCone(Vec3 eye, Vec3 look, Vec3 at, double deg) {
        Vec3 to = at.subtract(eye);
        double d = to.length();
        // A point almost on the eye counts as inside the cone, since its direction is undefined.
        return d < 1.0E-4 || to.scale(1.0 / d).dot(look) >= Math.cos(Math.toRadians(deg));
    }
}
