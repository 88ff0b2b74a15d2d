package com.melmelix.ability.stone.space;

import com.melmelix.power.Aim;
import com.melmelix.power.PowerBlast;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Screen-centre aiming for the space abilities: a direct entity hit wins, otherwise
 * the best living entity within a forward cone, scored toward the crosshair.
 */
final class SpaceAim {

    private SpaceAim() {}

    /**
     * Can this entity be a target at all? Non-living, dead, spectating, the caster,
     * armor stands, creative/spectator players and spared entities are excluded.
     */
    static boolean pickable(ServerPlayer player, Entity e) {
        if (!(e instanceof LivingEntity living)) {
            return false;
        }
        // The caster can never target itself, even through the cone search.
        if (!living.isAlive() || e.isSpectator() || e == player) {
            return false;
        }
        if (e instanceof ArmorStand) {
            return false;
        }
        if (e instanceof Player other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        return !PowerBlast.spared(e, player);
    }

    /**
     * Target what the crosshair is on, or the nearest-to-crosshair entity in the cone.
     */
    static LivingEntity target(ServerPlayer player, double range, double cone) {
        // Exact ray first; parts are resolved to their parent.
        EntityHitResult hit = Aim.entity(player, range, e -> pickable(player, root(e)), 0.6);
        if (hit != null && root(hit.getEntity()) instanceof LivingEntity direct) {
            return direct;
        }
        // Forgiving nearest-to-crosshair within a cone, if line of sight allows.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Cone half-angle in degrees; a target passes when the cosine between the look vector and
        // the direction to it is at least this value.
        double cos = Math.cos(Math.toRadians(cone));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // The search box covers the whole ray plus the cone's widest radius at full range and a
        // 2-block margin, so no entity inside the cone is missed before the exact dot test.
        AABB box = player.getBoundingBox()
                .expandTowards(look.scale(range))
                .inflate(range * Math.sin(Math.toRadians(cone)) + 2.0);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box, c -> pickable(player, c))) {
            // Aim at the vertical centre of the body, not the feet, so tall mobs line up with the
            // crosshair.
            Vec3 to = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0).subtract(eye);
            double dist = to.length();
            // A distance near zero would divide by zero when normalising below; entities past
            // range are dropped even if the box reached them.
            if (dist < 0.001 || dist > range) {
                continue;
            }
            double dot = to.scale(1.0 / dist).dot(look);
            if (dot < cos || !player.hasLineOfSight(e)) {
                continue;
            }
            // Angular offset dominates: at 10 blocks, 0.01 of extra (1 - dot) costs 4.0, as much
            // as 80 blocks of distance at 0.05 each.
            double score = (1.0 - dot) * 400.0 + dist * 0.05;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /**
     * Resolve a {@link PartEntity} to its parent, or return the entity unchanged.
     */
    static Entity root(Entity e) {
        // Multipart mobs are hit through their parts; scoring and pickability use the parent so
        // parts never count as separate targets.
        return e instanceof PartEntity<?> part ? part.getParent() : e;
    }
}
