// Stand-in for the host's PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Walks the mob in a straight line to the wanted point through its move control; no path finding. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    private double targetX;
    private double targetY;
    private double targetZ;
    private Entity targetEntity;
    private boolean moving;
    private boolean canFloat;
    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always accepts the point and returns true, unlike the game, which returns false when no path
     * to it can be found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetX = x;
        targetY = y;
        targetZ = z;
        speedModifier = speed;
        moving = true;
        return true;
    }

    /**
     * The accuracy is ignored here; in the game it sets how near the path must end to the point.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(x, y, z, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) return false;
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    /**
     * Always refuses, unlike the game, which follows a path it is given.
     */
    public boolean moveTo(Path path, double speed) {
        return false;
    }

    /**
     * Never builds a path here; the game returns null only when none can be made.
     */
    public Path createPath(Entity entity, int accuracy) {
        return null;
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return null;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return null;
    }

    public Path getPath() {
        return null;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public boolean isDone() {
        return !moving;
    }

    public boolean isInProgress() {
        return moving;
    }

    public void stop() {
        moving = false;
        targetEntity = null;
    }

    public void tick() {
        if (!moving) return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() * 0.75);
        if (dx * dx + dz * dz < reach * reach) {
            stop();
            return;
        }
        // A path never leads off a drop deeper than the mob's max fall: on the ground, stop short of one as at the
        // path's end, looking along the way beyond the front of its box as far as the mob would still slide.
        if (!(this instanceof FlyingPathNavigation) && mob.onGround() && !mob.isNoGravity()) {
            double d = Math.sqrt(dx * dx + dz * dz);
            for (double s = mob.getBbWidth() + 3.0 * mob.getDeltaMovement().horizontalDistance(); s > mob.getBbWidth() / 2; s -= 0.5) {
                if (dropAt(mob.getX() + dx / d * s, mob.getZ() + dz / d * s)) {
                    stop();
                    return;
                }
            }
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }

    private boolean dropAt(double x, double z) {
        BlockPos pos = BlockPos.containing(x, mob.getY(), z);
        for (int i = 0; i <= mob.getMaxFallDistance() + 1; i++) {
            if (level.getBlockState(pos.below(i)).blocksMotion() || !level.getFluidState(pos.below(i)).isEmpty()) return false;
        }
        return true;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }
}
