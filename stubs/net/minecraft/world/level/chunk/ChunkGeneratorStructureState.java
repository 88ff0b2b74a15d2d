// Stand-in for the host's ChunkGeneratorStructureState: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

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

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
