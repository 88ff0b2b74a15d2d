// Stand-in for the host's PanicGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getLastHurtByMob() == null && !mob.isOnFire()) return false;
        // Takes a point 5 blocks off; the game's goal picks a random walkable spot, or water if
        // burning.
        double a = Math.PI * 2 * mob.getRandom().nextDouble();
        posX = mob.getX() + Math.cos(a) * 5.0;
        posY = mob.getY();
        posZ = mob.getZ() + Math.sin(a) * 5.0;
        return true;
    }

    public boolean isRunning() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }
}
