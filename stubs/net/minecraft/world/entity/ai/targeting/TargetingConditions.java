// Stand-in for the host's TargetingConditions: only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();

    private final boolean combat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /**
     * No line-of-sight check is made and the range is not scaled by the target's visibility,
     * unlike the game, which does both by default.
     */
    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || target == null || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker != null) {
            if (combat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
            if (range > 0.0 && attacker.distanceToSqr(target) > range * range) return false;
        }
        return true;
    }
}
