// Stand-in for the host's StructureStart: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
