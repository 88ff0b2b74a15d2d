// Stand-in for the host's NearestAttackableTargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T> {
}
