package com.melmelix.ironman.raid;

import java.util.Optional;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * A bounded, per-tick search for the nearest desert village from an offset start.
 *
 * <p>The offset start ({@link #offsetStart}) lies 1.5–4 km from the anchor in a
 * direction fixed by the player's UUID.
 *
 * <p>Village discovery is <b>amortized</b>: {@link #step} is called once a tick and
 * walks the random-spread placement cells ring by ring around the start, spending at
 * most {@code BUDGET_NANOS} per call and loading at most one chunk per call for the
 * costly structure-start check. {@link #done} with {@link #found} {@code == null} ⇒ no
 * village within {@link #MAX_RINGS} grid rings (or the tick cap was hit); the caller
 * falls back to a far desert camp.
 */
final class VillageSearch {

    /** The desert village structure resource. */
    static final ResourceKey<Structure> DESERT_VILLAGE =
            ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_desert"));

    /** Offset band from the player (blocks). */
    static final int MIN_OFFSET = 1500;
    static final int MAX_OFFSET = 4000;

    /**
     * Rings of the placement grid to search (each ring ≈ {@code spacing} chunks out).
     * The search early-exits the moment a village is found, so this only bounds the
     * worst case (no village nearby at all → far-camp fallback).
     */
    private static final int MAX_RINGS = 14;
    /** Hard overall cap (~2 min) as a runaway-stall guard. */
    private static final int MAX_TICKS = 2400;
    /** Wall-clock budget per tick for the grid walk. */
    private static final long BUDGET_NANOS = 2_500_000L;
    /** Chunk distance within which a village already claimed by another raid is skipped. */
    private static final int SPREAD_CHUNKS = 12;

    final UUID player;
    /** The 1.5–4 km offset start (not necessarily a found village). */
    final BlockPos start;
    private final Holder<Structure> structure;
    private final RandomSpreadStructurePlacement placement;
    private final int cellX, cellZ;

    private int ring = 0;
    private int index = 0;
    private int ticks = 0;

    /** The found village's chunk middle, or null if none was found. */
    BlockPos found;
    boolean done;

    private VillageSearch(UUID player, BlockPos start, Holder<Structure> structure,
                          RandomSpreadStructurePlacement placement) {
        this.player = player;
        this.start = start;
        this.structure = structure;
        this.placement = placement;
        // A spacing of zero or a missing placement is clamped to 1 so floorDiv never divides by
        // zero.
        int spacing = placement == null ? 1 : Math.max(1, placement.spacing());
        // Block to chunk, then chunk to grid cell; floorDiv keeps negative coordinates in the
        // right cell, e.g. chunk -1 with spacing 34 is cell -1, not 0.
        this.cellX = Math.floorDiv(SectionPos.blockToSectionCoord(start.getX()), spacing);
        this.cellZ = Math.floorDiv(SectionPos.blockToSectionCoord(start.getZ()), spacing);
        // Flat worlds / missing structure ⇒ nothing to search: settle immediately so
        // the raid proceeds to the far-camp fallback without ever walking the grid.
        if (structure == null || placement == null) done = true;
    }

    /** A deterministic 1.5–4 km offset from {@code anchor}, fixed by the player's UUID. */
    static BlockPos offsetStart(UUID player, BlockPos anchor) {
        // Seeded only from the UUID, so the same player always gets the same direction and
        // distance from a given anchor, across restarts.
        SplittableRandom rnd = new SplittableRandom(
                player.getMostSignificantBits() * 31L ^ player.getLeastSignificantBits() ^ 0x5eedba5eL);
        double angle = rnd.nextDouble() * Math.PI * 2.0;
        // The bound is inclusive: range is 1500 to 4000 blocks, both ends possible.
        int range = MIN_OFFSET + rnd.nextInt(MAX_OFFSET - MIN_OFFSET + 1);
        return new BlockPos(anchor.getX() + (int) Math.round(Math.cos(angle) * range),
                0, anchor.getZ() + (int) Math.round(Math.sin(angle) * range));
    }

    /** Resolves the desert-village holder + placement once, and builds the search. */
    static VillageSearch begin(ServerLevel level, UUID player, BlockPos anchor, boolean flat) {
        BlockPos start = offsetStart(player, anchor);
        Holder<Structure> holder = null;
        RandomSpreadStructurePlacement spread = null;
        if (!flat) {
            Optional<Holder.Reference<Structure>> ref =
                    level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(DESERT_VILLAGE);
            if (ref.isPresent()) {
                holder = ref.get();
                for (StructurePlacement p : level.getChunkSource().getGeneratorState()
                        .getPlacementsForStructure(holder)) {
                    // Only the first random-spread placement is used; any other placement kind
                    // leaves spread null and the search settles at once.
                    if (p instanceof RandomSpreadStructurePlacement r) { spread = r; break; }
                }
            }
        }
        return new VillageSearch(player, start, holder, spread);
    }

    /** Advances the search under a strict wall-clock budget; no-op once {@link #done}. */
    void step(ServerLevel level, RaidData data) {
        if (done) return;
        // Counted before any work, so the cap holds even when every tick yields early on the chunk
        // load.
        if (++ticks > MAX_TICKS) { done = true; return; }   // tick cap reached: give up

        long deadline = System.nanoTime() + BUDGET_NANOS;
        boolean spentLoad = false;   // the costly chunk start-check runs at most once per tick
        ChunkGeneratorStructureState gs = level.getChunkSource().getGeneratorState();
        while (System.nanoTime() < deadline) {
            // Ring 14 is still walked; the search ends only once the ring counter passes it.
            if (ring > MAX_RINGS) { done = true; return; }   // no village in this band: far-camp fallback
            // Ring r of a square spiral has 8r cells, e.g. ring 3 has 24; ring 0 is the single
            // centre cell.
            int count = ring == 0 ? 1 : 8 * ring;
            if (index >= count) { ring++; index = 0; continue; }

            // Cheap: the cell's candidate chunk, its placement check and the spread claim —
            // only a candidate that passes them sees the costly presence check.
            int[] d = cell(ring, index);
            ChunkPos chunk = placement.getPotentialStructureChunk(gs.getLevelSeed(),
                    cellX + d[0], cellZ + d[1]);
            // The placement test and the claim test need no chunk access, so failing cells cost
            // almost nothing and do not use up the one load.
            if (!placement.isStructureChunk(gs, chunk.x, chunk.z) || data.taken(chunk, player, SPREAD_CHUNKS)) {
                index++;
                continue;
            }
            StructureCheckResult res = level.structureManager()
                    .checkStructurePresence(chunk, structure.value(), placement, false);
            // A cached result settles the cell without loading; only an undecided result falls
            // through to the chunk load.
            if (res == StructureCheckResult.START_NOT_PRESENT) { index++; continue; }
            if (res == StructureCheckResult.START_PRESENT) { settle(chunk); return; }
            // The index is not advanced here, so the same cell is retried first on the next tick
            // with a fresh load allowance.
            if (spentLoad) return;   // one costly start-check per tick, then yield
            spentLoad = true;
            // Loading up to structure starts is enough to read the start and avoids full
            // generation.
            ChunkAccess access = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS);
            StructureStart cfs = level.structureManager()
                    .getStartForStructure(SectionPos.bottomOf(access), structure.value(), access);
            // Advanced before the validity test, so an invalid start is never retried.
            index++;
            if (cfs != null && cfs.isValid()) { settle(chunk); return; }
        }
    }

    private void settle(ChunkPos chunk) {
        // Y is 0 here; only the horizontal position is carried.
        found = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
        done = true;
    }

    /**
     * The camp to fall back to when no village is within range: the first {@code DESERT}
     * biome sample walking outward from {@code start} in 128-block rings, else the first
     * sample that isn't ocean or river, else {@code start} unchanged. The walk is bounded
     * to 3 km.
     */
    static BlockPos campSpot(ServerLevel level, BlockPos start) {
        BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        BlockPos notOcean = null;
        // Radii 0, 128, ... 2944: 24 rings, since 3072 is past the bound.
        for (int r = 0; r <= 3000; r += 128) {
            int samples = r == 0 ? 1 : 24;
            for (int i = 0; i < samples; i++) {
                double angle = Math.PI * 2.0 * i / samples;
                int x = start.getX() + (int) Math.round(Math.cos(angle) * r);
                int z = start.getZ() + (int) Math.round(Math.sin(angle) * r);
                Holder<Biome> biome = biomeSource.getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), sampler);
                if (biome.is(Biomes.DESERT)) return new BlockPos(x, 0, z);
                // Keeps only the nearest non-water sample in walk order; a desert found later
                // still wins.
                if (notOcean == null && !biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_RIVER))
                    notOcean = new BlockPos(x, 0, z);
            }
        }
        return notOcean != null ? notOcean : start;
    }

    /** Maps a (ring, index) walk position to a (dx, dz) cell offset. */
    private static int[] cell(int r, int index) {
        if (r == 0) return new int[] {0, 0};
        // Each side holds 2r cells; side 3 is the default branch, so index must stay below 8r.
        int side = index / (2 * r);
        int t = index % (2 * r);
        return switch (side) {
            case 0 -> new int[] {-r + t, -r};   // top edge, left to right
            case 1 -> new int[] {r, -r + t};    // right edge, top to bottom
            case 2 -> new int[] {r - t, r};     // bottom edge, right to left
            default -> new int[] {-r, r - t};   // left edge, bottom to top
        };
    }
}
