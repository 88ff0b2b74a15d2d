// Stand-in for the host's PistonStructureResolver: only the members this mod calls.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
