// Stand-in for the host's ChunkAccess: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

/** A 16x16 column of blocks kept in a map (absent means air), with its block entities. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Integer> nonAir = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, java.util.Set<Long>> structureReferences = new HashMap<>();
    private boolean unsaved;
    private Holder<Biome>[] biomes;
    private final java.util.Set<Long> randomTickers = new java.util.HashSet<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
    }

    private static long key(int x, int y, int z) {
        return (long) y << 8 | (long) (z & 15) << 4 | (x & 15);
    }

    /** Positions (in this chunk) of the blocks that take random ticks. */
    public java.util.List<BlockPos> randomTickingPositions() {
        java.util.List<BlockPos> out = new java.util.ArrayList<>(randomTickers.size());
        for (long k : randomTickers) {
            int x = (int) (k & 15), z = (int) (k >> 4 & 15), y = (int) (k >> 8);
            out.add(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z));
        }
        return out;
    }

    BlockState getLocal(int x, int y, int z) {
        BlockState s = blocks.get(key(x, y, z));
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    int nonAirInSection(int sectionY) {
        return nonAir.getOrDefault(sectionY, 0);
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getLocal(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Stores the state; returns the state it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        long k = key(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = blocks.get(k);
        if (old == null) {
            old = Blocks.AIR.defaultBlockState();
        }
        if (old == state) {
            return null;
        }
        if (state.isAir()) {
            blocks.remove(k);
        } else {
            blocks.put(k, state);
        }
        if (state.isRandomlyTicking()) {
            randomTickers.add(k);
        } else {
            randomTickers.remove(k);
        }
        int section = pos.getY() >> 4;
        int delta = (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        if (delta != 0) {
            nonAir.merge(section, delta, Integer::sum);
        }
        unsaved = true;
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Fills the chunk's 4x4x4 biome cells from the resolver. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = chunkPos.getMinBlockX() >> 2, qz0 = chunkPos.getMinBlockZ() >> 2;
        int qy0 = getMinBuildHeight() >> 2, qyCount = getHeight() >> 2;
        @SuppressWarnings("unchecked")
        Holder<Biome>[] cells = new Holder[4 * 4 * qyCount];
        biomes = cells;
        for (int y = 0; y < qyCount; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    biomes[(y * 4 + z) * 4 + x] = resolver.getNoiseBiome(qx0 + x, qy0 + y, qz0 + z, sampler);
                }
            }
        }
    }

    /** The biome of a 4x4x4 cell (quart coordinates); null until the chunk's biomes are filled. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        if (biomes == null) {
            return null;
        }
        int y = Math.max(0, Math.min((getHeight() >> 2) - 1, qy - (getMinBuildHeight() >> 2)));
        return biomes[(y * 4 + (qz & 3)) * 4 + (qx & 3)];
    }

    public LevelChunkSection[] getSections() {
        int count = getHeight() >> 4;
        LevelChunkSection[] out = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            out[i] = getSection(i);
        }
        return out;
    }

    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(this, (getMinSection() + index) << 4);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getLocal(x, y, z))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public void addReferenceForStructure(Structure structure, long chunkPos) {
        structureReferences.computeIfAbsent(structure, k -> new java.util.LinkedHashSet<>()).add(chunkPos);
        unsaved = true;
    }

    public void markPosForPostprocessing(BlockPos pos) {
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
