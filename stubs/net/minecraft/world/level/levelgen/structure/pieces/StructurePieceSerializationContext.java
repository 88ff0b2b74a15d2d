// Stand-in for the host's StructurePieceSerializationContext: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
