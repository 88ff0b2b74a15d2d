package com.melmelix.power;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What a player is looking at, out to a range: the entity, the block or the point. Every ray starts
 * at the eyes and follows the look direction; blocks stop it.
 */
public final class Aim {
    private Aim() {}

    /**
     * The block under the crosshair within {@code range}. Never null: a miss comes back with type
     * MISS at the end of the ray.
     */
    public static BlockHitResult block(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        return player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /** The aimed block's hit point, or the end of the ray when nothing is in the way. */
    public static Vec3 point(Player player, double range) {
        BlockHitResult hit = block(player, range);
        return hit.getType() == HitResult.Type.MISS
                ? player.getEyePosition().add(player.getLookAngle().scale(range))
                : hit.getLocation();
    }

    /**
     * The nearest entity along the look ray that passes {@code filter}, its box grown by
     * {@code inflate} so thin aim still lands; null when none is in reach before a block.
     */
    public static EntityHitResult entity(Player player, double range, Predicate<Entity> filter,
            double inflate) {
        Vec3 eye = player.getEyePosition();
        // The ray ends at the first block, so nothing behind a wall is picked.
        Vec3 end = point(player, range);
        AABB sweep = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0 + inflate);
        Entity best = null;
        Vec3 bestAt = null;
        double bestSq = Double.MAX_VALUE;
        for (Entity e : player.level().getEntities(player, sweep, filter)) {
            AABB box = e.getBoundingBox().inflate(inflate + e.getPickRadius());
            Optional<Vec3> at = box.clip(eye, end);
            if (box.contains(eye)) at = Optional.of(eye);
            if (at.isEmpty()) continue;
            double d = eye.distanceToSqr(at.get());
            if (d < bestSq) {
                bestSq = d;
                best = e;
                bestAt = at.get();
            }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }
}
