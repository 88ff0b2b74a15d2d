// Stand-in for the host's Goal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class Goal {
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /**
     * Returns false here, where the game's Goal leaves canUse abstract.
     */
    public boolean canUse() {
        return false;
    }

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    protected int adjustedTickDelay(int ticks) {
        return requiresUpdateEveryTick() ? ticks : reducedTickDelay(ticks);
    }

    protected static int reducedTickDelay(int ticks) {
        return (ticks + 1) / 2;
    }

    /** The nearest living entity of the class within range of the given one, or null. */
    protected static <T extends LivingEntity> T nearest(Class<T> type, Entity from, double range, java.util.function.Predicate<? super T> filter) {
        T best = null;
        double bestD = range * range;
        for (T e : from.level().getEntitiesOfClass(type, from.getBoundingBox().inflate(range))) {
            if (e == from || !e.isAlive() || !filter.test(e)) continue;
            double d = e.distanceToSqr(from);
            if (d <= bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
