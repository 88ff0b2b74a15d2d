// Stand-in for the host's StructureType: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
