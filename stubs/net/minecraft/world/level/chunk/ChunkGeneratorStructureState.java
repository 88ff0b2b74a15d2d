// Stand-in for the host's ChunkGeneratorStructureState: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    private ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(randomState, seed);
    }

    public java.util.List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return java.util.List.of();
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
