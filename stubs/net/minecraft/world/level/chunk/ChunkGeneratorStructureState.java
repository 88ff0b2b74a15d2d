// Stand-in for the host's ChunkGeneratorStructureState: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
