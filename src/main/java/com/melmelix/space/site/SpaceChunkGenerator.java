/*
 * Generates chunks that get no blocks of their own: fillFromNoise hands the chunk back untouched,
 * carving, surface building and mob spawning do nothing, and height and column queries report only
 * air from the level's floor. Biomes come from the source saved under biome_source. Decoration
 * still runs, with the biome's own features first and then every entry of DECORATORS in list
 * order, so each decorator sees what those features placed.
 */
package com.melmelix.space.site;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Space's generator: no terrain, carvers, surface or mobs. Every chunk stays air;
 * only biome decoration and the registered decorators place anything.
 */
public final class SpaceChunkGenerator extends ChunkGenerator {
    /**
     * Only the biome source is saved, and the getter reads it from ChunkGenerator's biomeSource
     * field.
     */
    public static final MapCodec<SpaceChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource))
            .apply(i, i.stable(SpaceChunkGenerator::new)));

    public SpaceChunkGenerator(BiomeSource biomes) {
        super(biomes);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    // No structure sets are placed in Space.
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForFlat(random, seed, biomeSource, Stream.empty());
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /** Extra placements run on each chunk after its biome decoration. */
    public static final List<BiConsumer<WorldGenLevel, ChunkAccess>> DECORATORS = new CopyOnWriteArrayList<>();

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        super.applyBiomeDecoration(level, chunk, structures);
        // DECORATORS is copy-on-write, so a decorator added while chunks generate does not disturb
        // a loop that is already running; that loop walks the list as it was when the loop began.
        for (BiConsumer<WorldGenLevel, ChunkAccess> d : DECORATORS) {
            d.accept(level, chunk);
        }
    }

    @Override
    public int getGenDepth() {
        // A fixed depth, reported whatever height the level has.
        return 1152;
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return 0;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // Returns an already completed future holding the unchanged chunk, so no noise step writes
        // blocks and the chunk stays air.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getSeaLevel() {
        // Sea level sits at the bottom of the world, at the same -128 that getMinY returns.
        return -128;
    }

    @Override
    public int getMinY() {
        // A minimum Y of -128, which is also the depth below which SiteEvents catches a player
        // falling out of Asgard.
        return -128;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Every column's base height is the level's floor, as if no block stood in it.
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Holds one air state per block of the level's height, starting at its minimum build
        // height, so anything that samples a column finds it empty.
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
        // Tests the block position directly, unlike the biome source, which tests the centre of a
        // quart cell.
        info.add("Space: " + (SpaceSites.inAsgardColumn(pos.getX(), pos.getZ()) ? "Asgard" : "the void"));
    }
}
