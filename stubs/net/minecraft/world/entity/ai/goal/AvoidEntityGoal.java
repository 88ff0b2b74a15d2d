// Stand-in for the host's AvoidEntityGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected T toAvoid;
    protected final float maxDist;
    protected final Class<T> avoidClass;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    protected final Predicate<LivingEntity> avoidPredicate;
    protected final Predicate<LivingEntity> predicateOnAvoidEntity;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walk, double sprint) {
        this(mob, avoidClass, e -> true, maxDist, walk, sprint, e -> true);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walk, double sprint, Predicate<LivingEntity> predicateOnAvoidEntity) {
        this(mob, avoidClass, e -> true, maxDist, walk, sprint, predicateOnAvoidEntity);
    }

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, Predicate<LivingEntity> avoidPredicate, float maxDist, double walk, double sprint,
            Predicate<LivingEntity> predicateOnAvoidEntity) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.avoidPredicate = avoidPredicate;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walk;
        this.sprintSpeedModifier = sprint;
        this.predicateOnAvoidEntity = predicateOnAvoidEntity;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        toAvoid = nearest(avoidClass, mob, maxDist, e -> true);
        return toAvoid != null && avoidPredicate.test(toAvoid) && predicateOnAvoidEntity.test(toAvoid);
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        // Flees straight away 8 blocks here; the game's goal instead picks a random spot away from
        // the entity during canUse and does not start if none is found.
        double dx = mob.getX() - toAvoid.getX(), dz = mob.getZ() - toAvoid.getZ();
        double d = Math.max(1.0E-3, Math.sqrt(dx * dx + dz * dz));
        mob.getNavigation().moveTo(mob.getX() + dx / d * 8.0, mob.getY(), mob.getZ() + dz / d * 8.0, walkSpeedModifier);
    }

    @Override
    public void stop() {
        toAvoid = null;
    }

    @Override
    public void tick() {
        if (toAvoid != null) mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
    }
}
