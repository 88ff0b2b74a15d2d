// Stand-in for the host's Shapes: only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
