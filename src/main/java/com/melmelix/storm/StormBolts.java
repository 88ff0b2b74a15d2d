package com.melmelix.storm;

import com.melmelix.power.BeamCut;
import com.melmelix.power.Deflect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server side aiming for bolt abilities: where the player is looking, which
 * living thing is really intended, and whether another player's deflector
 * catches the shot first.
 *
 * <p>Where the look ray misses a target outright, falling back to the nearest
 * target within a small aim cone keeps the powers from missing bodies that stand
 * just off the line.
 */
public final class StormBolts {

    /** The bolts' reach. */
    public static final double RANGE = 25.0;

    private StormBolts() {}

    /**
     * What the bolt is aimed at: the living thing it will hit, or the spot it will
     * burst at when it meets a parry.
     */
    public record Aim(LivingEntity target, Vec3 point, boolean parried) {}

    /**
     * What the look ray meets. The nearest deflector sphere of another player
     * swallows the shot first; the block only gets struck when nothing is there to
     * catch it.
     */
    public static Aim aim(Player caster, Vec3 eye, Vec3 look) {
        var level = caster.level();
        // The end point is pulled back to the first solid block, so neither deflectors nor bodies
        // behind a wall can be reached.
        var end = eye.add(look.scale(RANGE));
        var blocked = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (blocked.getType() != HitResult.Type.MISS) end = blocked.getLocation();

        // A one-slot array lets absorbed report which player's sphere caught the shot alongside
        // the burst point.
        var caughtBy = new Player[1];
        var caught = absorbed(caster, eye, end, caughtBy);
        if (caught != null) {
            var living = aimed(caster, eye, caught);
            // A body in front of the shield, other than its wielder, still takes the
            // shot; otherwise the bolt stops at the shield's skin.
            if (living == null || living == caughtBy[0]
                    || living.distanceToSqr(eye) >= caught.distanceToSqr(eye)) {
                return new Aim(null, caught, true);
            }
            // The strike point is 60% up the body; a 1.8-tall mob is struck 1.08 above its feet.
            return new Aim(living, living.position().add(0, living.getBbHeight() * 0.6, 0), false);
        }

        var living = aimed(caster, eye, end);
        return new Aim(living, living != null
                ? living.position().add(0, living.getBbHeight() * 0.6, 0) : end, false);
    }

    /** The nearest deflector the look ray reaches, where the bolt bursts. */
    private static Vec3 absorbed(Player caster, Vec3 eye, Vec3 end, Player[] caughtBy) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (var other : caster.level().players()) {
            if (other == caster || !other.isAlive() || other.isSpectator()) continue;
            int flags = BeamCut.flags(other);
            // Only players with this flag bit set carry a deflector; the next bit selects the
            // larger 2.2 sphere over the 1.3 one.
            if ((flags & 0x100000) == 0) continue;
            boolean powered = (flags & 0x200000) != 0;
            var hit = BeamCut.sphere(eye, end, Deflect.centre(other, powered),
                    powered ? 2.2 : 1.3);
            // Squared distances are compared throughout, which keeps the nearest sphere without a
            // square root.
            if (hit != null && hit.distanceToSqr(eye) < bestD) {
                best = hit;
                bestD = hit.distanceToSqr(eye);
                caughtBy[0] = other;
            }
        }
        return best;
    }

    /** Only holders of the legend may draw the storm. */
    public static boolean wielding(Player player) {
        return player.getMainHandItem().getItem() instanceof StormbreakerItem
                || player.getOffhandItem().getItem() instanceof StormbreakerItem;
    }

    /** Who the shot means to hit, or null. */
    private static LivingEntity aimed(Player caster, Vec3 eye, Vec3 end) {
        // The search box spans the whole ray and is widened by 1.5 on every side so bodies near
        // the line are considered.
        AABB box = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.5);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster, eye, end, box,
                e -> valid(caster, e), eye.distanceToSqr(end));
        if (hit != null && hit.getEntity() instanceof LivingEntity living) return living;

        // Nothing under the cursor: take the nearest body the look passes close to,
        // so a mob standing just off a casual gaze still catches the lash.
        var look = end.subtract(eye).normalize();
        var reach = eye.distanceTo(end);
        LivingEntity best = null;
        // Only bodies within 8 degrees of the look direction qualify; keeping the largest cosine
        // picks the one closest to the line.
        double bestCos = Math.cos(Math.toRadians(8.0));
        for (var living : caster.level().getEntitiesOfClass(LivingEntity.class,
                box.inflate(3.0), e -> valid(caster, e))) {
            var to = living.position().add(0, living.getBbHeight() / 2.0, 0).subtract(eye);
            double d = to.length();
            // Bodies more than a block past the ray's end, or within half a block of the eye, are
            // skipped.
            if (d > reach + 1.0 || d < 0.5) continue;
            double cos = to.scale(1 / d).dot(look);
            if (cos > bestCos && caster.hasLineOfSight(living)) {
                best = living;
                bestCos = cos;
            }
        }
        return best;
    }

    /**
     * The caster, dead or spectating entities and pets the caster owns are never targets.
     */
    private static boolean valid(Player caster, Entity e) {
        return e instanceof LivingEntity && e != caster && e.isAlive() && !e.isSpectator()
                && !(e instanceof OwnableEntity pet
                && caster.getUUID().equals(pet.getOwnerUUID()));
    }
}
