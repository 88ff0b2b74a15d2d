// Stand-in for the host's TargetingConditions: only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
