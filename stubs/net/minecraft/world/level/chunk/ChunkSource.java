// Stand-in for the host's ChunkSource: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    public ChunkSource() {
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return null;
    }

    public boolean hasChunk(int x, int z) {
        return false;
    }
}
