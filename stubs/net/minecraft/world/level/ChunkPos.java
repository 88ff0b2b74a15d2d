// Stand-in for the host's ChunkPos: only the members this mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
