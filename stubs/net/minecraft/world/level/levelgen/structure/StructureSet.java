// Stand-in for the host's StructureSet: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<Holder<Structure>> structures, StructurePlacement placement) {
}
