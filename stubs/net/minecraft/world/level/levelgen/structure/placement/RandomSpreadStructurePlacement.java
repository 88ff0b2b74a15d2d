// Stand-in for the host's RandomSpreadStructurePlacement: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
