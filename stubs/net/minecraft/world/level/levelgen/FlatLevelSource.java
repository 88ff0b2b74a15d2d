// Stand-in for the host's FlatLevelSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** A flat world with no layers: its chunks are air until its biome's features write them. */
public class FlatLevelSource extends ChunkGenerator {
    public FlatLevelSource(BiomeSource biomeSource) {
        super(biomeSource);
    }

    /** The data's flat worlds override no structures, so none are placed. */
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForFlat(random, seed, biomeSource, Stream.empty());
    }
}
