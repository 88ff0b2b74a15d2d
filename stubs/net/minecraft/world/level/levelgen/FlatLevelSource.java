// Stand-in for the host's FlatLevelSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * A flat world: its layers (a block and how many blocks high), stacked from the bottom of each chunk;
 * above them its chunks are air until its biome's features write them.
 */
public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    private final List<Integer> heights;

    public FlatLevelSource(BiomeSource biomeSource, List<BlockState> layers, List<Integer> heights) {
        super(biomeSource);
        this.layers = layers;
        this.heights = heights;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk) {
        int y = chunk.getMinBuildHeight();
        for (int i = 0; i < layers.size(); i++) {
            chunk.fillLayers(y, y + heights.get(i) - 1, layers.get(i));
            y += heights.get(i);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The data's flat worlds override no structures, so none are placed. */
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForFlat(random, seed, biomeSource, Stream.empty());
    }
}
