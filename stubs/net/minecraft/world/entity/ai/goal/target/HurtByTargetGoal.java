// Stand-in for the host's HurtByTargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal {
}
