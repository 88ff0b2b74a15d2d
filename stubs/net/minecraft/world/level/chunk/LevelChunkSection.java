// Stand-in for the host's LevelChunkSection: only the members this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
