// Stand-in for the host's StructurePlacement: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacement {
}
