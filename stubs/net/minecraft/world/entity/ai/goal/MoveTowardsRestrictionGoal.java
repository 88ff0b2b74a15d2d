// Stand-in for the host's MoveTowardsRestrictionGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsRestrictionGoal {
}
