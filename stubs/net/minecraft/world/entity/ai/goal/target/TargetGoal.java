// Stand-in for the host's TargetGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal {
}
