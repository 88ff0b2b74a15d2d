// Stand-in for the host's FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
