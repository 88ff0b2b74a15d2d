// Stand-in for the host's WalkTarget: only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
