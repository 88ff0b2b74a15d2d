// Stand-in for the host's MoveTowardsRestrictionGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.hasRestriction() && !mob.isWithinRestriction();
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        // Heads straight for the center, where the game's goal picks a random spot toward it.
        BlockPos c = mob.getRestrictCenter();
        mob.getNavigation().moveTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, speedModifier);
    }
}
