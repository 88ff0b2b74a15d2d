// Stand-in for the host's ChunkGenerator: only the members this mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * This returns null here; in the game the method is abstract and each generator gives its own
     * codec.
     */
    protected MapCodec<? extends ChunkGenerator> codec() {
        return null;
    }

    /** The structure sets whose structures may stand in this generator's biomes (every set registered is read). */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        // This ignores the sets lookup and reads every set in the global registry; the game builds
        // the state from the lookup it is given.
        return ChunkGeneratorStructureState.createForNormal(random, seed, biomeSource,
                BuiltInRegistries.registry(Registries.STRUCTURE_SET).holders().map(h -> h));
    }

    /**
     * Carving does nothing here; in the game it is abstract, as are buildSurface,
     * spawnOriginalMobs and fillFromNoise.
     */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /**
     * Decorates a chunk: the features of the biomes in it, each once, in the biomes' order (placed at the
     * chunk's lowest corner), then the part of each structure that reaches into it.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // The game places each step's structures and then its placed features, with their
        // placement rules and a seed per feature from the decoration seed; here each configured
        // feature goes once at one corner, and the structures come after.
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        Set<ConfiguredFeature<?, ?>> features = new LinkedHashSet<>();
        Biome last = null;
        for (int qy = level.getMinBuildHeight() >> 2; qy < level.getMaxBuildHeight() >> 2; qy++) {
            for (int qz = 0; qz < 4; qz++) {
                for (int qx = 0; qx < 4; qx++) {
                    Holder<Biome> biome = chunk.getNoiseBiome((pos.getMinBlockX() >> 2) + qx, qy, (pos.getMinBlockZ() >> 2) + qz);
                    if (biome != null && biome.value() != last) {
                        last = biome.value();
                        features.addAll(BiomeGenerationSettings.of(last).features());
                    }
                }
            }
        }
        int index = 0;
        for (ConfiguredFeature<?, ?> feature : features) {
            feature.place(level, this, new XoroshiroRandomSource(level.getSeed() + pos.toLong() * 341873128712L + index++), origin);
        }
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        for (Map.Entry<Structure, Set<Long>> e : chunk.getAllReferences().entrySet()) {
            for (long from : e.getValue()) {
                StructureStart start = level.getLevel().getChunk(ChunkPos.getX(from), ChunkPos.getZ(from),
                        ChunkStatus.STRUCTURE_STARTS).getStartForStructure(e.getKey());
                if (start != null && start.isValid()) {
                    start.placeInChunk(level, structures, this,
                            new XoroshiroRandomSource(level.getSeed() + pos.toLong() * 132897987541L + from), box, pos);
                }
            }
        }
    }

    /** Starts the structures of a chunk: for each set that picks this chunk, the first of its structures that fits. */
    public void createStructures(net.minecraft.core.RegistryAccess registries, ChunkGeneratorStructureState state,
            StructureManager structures, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
            // This takes the first structure that fits, in list order; the game picks among a
            // set's structures by weight, at random.
            for (Holder<Structure> structure : set.value().structures()) {
                Structure s = structure.value();
                StructureStart start = s.generate(registries, this, biomeSource, state.randomState(), templates,
                        state.getLevelSeed(), pos, 0, chunk, biome -> s.biomes() != null && s.biomes().contains(biome));
                if (start.isValid()) {
                    chunk.setStartForStructure(s, start);
                    break;
                }
            }
        }
    }

    /** Links a chunk to the starts, within 8 chunks, whose pieces reach into it. */
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x - 8; x <= pos.x + 8; x++) {
            for (int z = pos.z - 8; z <= pos.z + 8; z++) {
                ChunkAccess other = level.getLevel().getChunk(x, z, ChunkStatus.STRUCTURE_STARTS);
                for (StructureStart start : other.getAllStarts().values()) {
                    if (start.isValid() && start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(),
                            pos.getMaxBlockX(), pos.getMaxBlockZ())) {
                        chunk.addReferenceForStructure(start.getStructure(), ChunkPos.asLong(x, z));
                    }
                }
            }
        }
    }

    /**
     * This fixed depth, and the sea level, bottom, base height and column below, are abstract in
     * the game and supplied by each generator.
     */
    public int getGenDepth() {
        return 384;
    }

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 64;
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinBuildHeight();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(level.getMinBuildHeight(), new net.minecraft.world.level.block.state.BlockState[0]);
    }

    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }

    /**
     * The nearest start of one of the structures: each random-spread placement that places it is searched in
     * rings of its cells around the position, up to radius rings out; the first ring with a start ends that
     * search. The position is the lowest corner of the start's chunk.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos pos, int radius, boolean skipKnown) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Holder<Structure> structure : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
                // Only random-spread placements are searched here; the game also searches
                // concentric-ring placements.
                if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
                int spacing = spread.spacing();
                int cellX = Math.floorDiv(pos.getX() >> 4, spacing), cellZ = Math.floorDiv(pos.getZ() >> 4, spacing);
                boolean found = false;
                for (int r = 0; r <= radius && !found; r++) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            ChunkPos at = spread.getPotentialStructureChunk(state.getLevelSeed(), (cellX + dx) * spacing,
                                    (cellZ + dz) * spacing);
                            if (level.structureManager().checkStructurePresence(at, structure.value(), placement, skipKnown)
                                    != StructureCheckResult.START_PRESENT) continue;
                            found = true;
                            BlockPos corner = new BlockPos(at.getMinBlockX(), 0, at.getMinBlockZ());
                            double d = corner.distSqr(new BlockPos(pos.getX(), 0, pos.getZ()));
                            if (d < bestDist) {
                                bestDist = d;
                                best = Pair.of(corner, structure);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }
}
