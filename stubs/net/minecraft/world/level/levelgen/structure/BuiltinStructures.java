// Stand-in for the host's BuiltinStructures: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class BuiltinStructures {
}
