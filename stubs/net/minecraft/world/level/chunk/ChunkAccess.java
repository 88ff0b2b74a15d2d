// Stand-in for the host's ChunkAccess: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
