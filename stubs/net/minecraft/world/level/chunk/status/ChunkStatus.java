// Stand-in for the host's ChunkStatus: only the members this mod calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated, in order: nothing, its structure starts, its terrain, all of it. */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 2);
    public static final ChunkStatus FULL = new ChunkStatus("full", 3);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
