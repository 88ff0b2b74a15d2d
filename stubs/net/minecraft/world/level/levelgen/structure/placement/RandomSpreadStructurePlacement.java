// Stand-in for the host's RandomSpreadStructurePlacement: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/** One structure per spacing x spacing cell of chunks, at a seeded spot that keeps separation from the cell's edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        XoroshiroRandomSource random = new XoroshiroRandomSource(cellX * 341873128712L + cellZ * 132897987541L + seed + salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos at = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return at.x == chunkX && at.z == chunkZ;
    }
}
