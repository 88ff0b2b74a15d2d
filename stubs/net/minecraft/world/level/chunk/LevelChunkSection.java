// Stand-in for the host's LevelChunkSection: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

/** One 16-block-high slice of a chunk, read through the chunk's own block store. */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomY;

    LevelChunkSection(ChunkAccess chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getLocal(x & 15, bottomY + (y & 15), z & 15);
    }

    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        return !hasOnlyAir() || predicate.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    public boolean hasOnlyAir() {
        return chunk.nonAirInSection(bottomY >> 4) == 0;
    }
}
