// Stand-in for the host's PathfinderMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public boolean isPathFinding() {
        return !getNavigation().isDone();
    }
}
