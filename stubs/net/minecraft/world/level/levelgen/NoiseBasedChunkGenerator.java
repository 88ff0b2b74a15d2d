// Stand-in for the host's NoiseBasedChunkGenerator: the plain ground of the host's own dimensions.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Level ground with no noise: filler from the bottom of the level up to three blocks under the ground's
 * top, then the under block, and the top block at {@code ground}. The heights it answers are those of
 * that ground.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final int ground;
    private final int seaLevel;
    private final BlockState filler;
    private final BlockState under;
    private final BlockState top;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, int ground, int seaLevel, BlockState filler,
            BlockState under, BlockState top) {
        super(biomeSource);
        this.ground = ground;
        this.seaLevel = seaLevel;
        this.filler = filler;
        this.under = under;
        this.top = top;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk) {
        chunk.fillLayers(chunk.getMinBuildHeight(), ground - 4, filler);
        chunk.fillLayers(ground - 3, ground - 1, under);
        chunk.fillLayers(ground, ground, top);
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    /** The first free height above the ground (the ground is below every heightmap's top). */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Math.max(level.getMinBuildHeight(), Math.min(ground + 1, level.getMaxBuildHeight()));
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = level.getMinBuildHeight() + i;
            column[i] = y > ground ? Blocks.AIR.defaultBlockState() : y == ground ? top : y >= ground - 3 ? under : filler;
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
