// Stand-in for the host's VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
