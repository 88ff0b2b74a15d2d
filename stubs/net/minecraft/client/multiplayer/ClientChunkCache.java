// Stand-in for the host's ClientChunkCache: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

/** The client's chunks: those its level reads, the server's loaded chunks of that dimension. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public boolean hasChunk(int x, int z) {
        Level at = level.serverLevel();
        return at != null && at.hasChunk(x, z);
    }
}
