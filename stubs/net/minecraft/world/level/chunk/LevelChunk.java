// Stand-in for the host's LevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
