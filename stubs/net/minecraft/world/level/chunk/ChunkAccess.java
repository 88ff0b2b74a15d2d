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
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

/**
 * A 16x16 column of blocks kept in 16-high sections (absent means air), with its block entities, structure
 * starts and references, biomes, and how far it is generated.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    /** The 16-high slices from the bottom of the level up, each made on its first block. */
    private Section[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, java.util.Set<Long>> structureReferences = new HashMap<>();
    private boolean unsaved;
    private Holder<Biome>[] biomes;
    private final java.util.Set<Long> randomTickers = new java.util.HashSet<>();
    private ChunkStatus status = ChunkStatus.EMPTY;
    /** The level's bottom and height, read once: every block read and write asks for them. */
    private final int minBuildHeight;
    private final int height;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.minBuildHeight = heightAccessor.getMinBuildHeight();
        this.height = heightAccessor.getHeight();
    }

    private static long key(int x, int y, int z) {
        return (long) y << 8 | (long) (z & 15) << 4 | (x & 15);
    }

    /** Positions (in this chunk) of the blocks that take random ticks. */
    public java.util.List<BlockPos> randomTickingPositions() {
        if (randomTickers.isEmpty()) {
            return java.util.List.of();
        }
        java.util.List<BlockPos> out = new java.util.ArrayList<>(randomTickers.size());
        for (long k : randomTickers) {
            int x = (int) (k & 15), z = (int) (k >> 4 & 15), y = (int) (k >> 8);
            out.add(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z));
        }
        return out;
    }

    /** One slice of 16x16x16 blocks: a single state throughout until a block differs, then an array. */
    private static final class Section {
        BlockState uniform = Blocks.AIR.defaultBlockState();
        BlockState[] states;
        int nonAir;

        BlockState get(int i) {
            return states == null ? uniform : states[i];
        }
    }

    private Section section(int y, boolean make) {
        int i = (y >> 4) - getMinSection();
        if (i < 0 || y >= getMaxBuildHeight()) {
            return null;
        }
        if (sections == null) {
            if (!make) {
                return null;
            }
            sections = new Section[getHeight() >> 4];
        }
        if (sections[i] == null && make) {
            sections[i] = new Section();
        }
        return sections[i];
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    BlockState getLocal(int x, int y, int z) {
        Section s = section(y, false);
        return s == null ? Blocks.AIR.defaultBlockState() : s.get(index(x, y, z));
    }

    int nonAirInSection(int sectionY) {
        Section s = section(sectionY << 4, false);
        return s == null ? 0 : s.nonAir;
    }

    /** Fills the layers from minY to maxY (inclusive) with one state, as a generator lays its ground. */
    public void fillLayers(int minY, int maxY, BlockState state) {
        for (int y = Math.max(minY, getMinBuildHeight()); y <= Math.min(maxY, getMaxBuildHeight() - 1); y++) {
            Section s = section(y, true);
            if ((y & 15) == 0 && y + 15 <= maxY && s.states == null && s.nonAir == 0 && !state.isRandomlyTicking()) {
                s.uniform = state;
                s.nonAir = state.isAir() ? 0 : 4096;
                unsaved = true;
                y += 15;
                continue;
            }
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    setBlockState(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z), state, false);
                }
            }
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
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
        Section s = section(pos.getY(), true);
        if (s == null) {
            return null;
        }
        int i = index(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = s.get(i);
        if (old == state) {
            return null;
        }
        if (s.states == null) {
            s.states = new BlockState[4096];
            java.util.Arrays.fill(s.states, s.uniform);
        }
        s.states[i] = state;
        long k = key(pos.getX(), pos.getY(), pos.getZ());
        if (state.isRandomlyTicking()) {
            randomTickers.add(k);
        } else if (!randomTickers.isEmpty()) {
            randomTickers.remove(k);
        }
        s.nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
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
        // This gives null until the biomes are filled, while the game's chunk sections always hold
        // biomes.
        if (biomes == null) {
            return null;
        }
        int y = Math.max(0, Math.min((getHeight() >> 2) - 1, qy - (getMinBuildHeight() >> 2)));
        return biomes[(y * 4 + (qz & 3)) * 4 + (qx & 3)];
    }

    /**
     * This builds new read-only views on every call, where the game's chunk returns the section
     * array it stores.
     */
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

    /**
     * This scans the blocks on each call and gives the height just above the top match, or the
     * bottom when none matches; the game reads its stored heightmap and gives one less, the top
     * block itself.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections == null ? -1 : sections.length - 1; i >= 0; i--) {
            Section s = sections[i];
            if (s == null || s.nonAir == 0) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(s.get(index(x, y, z)))) {
                    return ((getMinSection() + i) << 4) + y + 1;
                }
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

    /** The chunks (packed) whose starts of each structure reach into this chunk. */
    public Map<Structure, java.util.Set<Long>> getAllReferences() {
        return structureReferences;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    /**
     * This does nothing here, while the game records the position in the chunk's post-processing
     * lists.
     */
    public void markPosForPostprocessing(BlockPos pos) {
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
