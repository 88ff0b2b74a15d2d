// Stand-in for the host's ChunkStatus: only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
