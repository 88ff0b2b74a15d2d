// Stand-in for the host's AvoidEntityGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal<T> {
}
