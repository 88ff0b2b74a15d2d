// Stand-in for the host's ProjectileUtil: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the box (other than the shooter) whose inflated box the segment crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, box, filter, 0.3F);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = bb.clip(from, to);
            // A box that already holds the start counts as a hit here; the game counts only boxes
            // the segment enters.
            Vec3 point = bb.contains(from) ? from : clip.orElse(null);
            if (point == null) continue;
            double d = from.distanceToSqr(point);
            if (d < best) {
                best = d;
                hit = e;
                at = point;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = bb.clip(from, to);
            if (bb.contains(from)) {
                if (best >= 0.0) {
                    hit = e;
                    at = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                // The game's rule that demotes entities sharing the shooter's root vehicle is not
                // applied here.
                if (d < best || best == 0.0) {
                    hit = e;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
