package com.melmelix.world.wakanda;

import com.melmelix.world.wakanda.depths.DepthsGen;
import com.melmelix.world.wakanda.people.CitizenSpawns;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.slf4j.Logger;

/**
 * Replays {@link WakandaGen} into the chunk being generated, then settles connecting
 * blocks, places the requested configured features, schedules water ticks and spawns the
 * planned entities.
 */
public class WakandaFeature extends Feature<NoneFeatureConfiguration> {

    private static final Logger LOGGER = LogUtils.getLogger();

    public WakandaFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Block ids resolve once to a cached {@link BlockState}, kept reverse-mapped in IDS. */
    private static volatile BlockState[] STATES = new BlockState[0];
    private static final java.util.Map<BlockState, Integer> IDS = new java.util.IdentityHashMap<>();
    /** Fallback ids per block type, for states that are not in IDS. */
    private static final java.util.Map<Block, Integer> BLOCK_IDS = new java.util.concurrent.ConcurrentHashMap<>();

    static BlockState state(int id) {
        // STATES is read once into a local so the bounds check and the lookup see the same array
        // while another thread may be swapping in a grown copy.
        BlockState[] s = STATES;
        if (id < s.length && s[id] != null) return s[id];
        synchronized (IDS) {
            // Re-read under the lock; grow the array when the id lies beyond it.
            s = STATES;
            if (id >= s.length) {
                // Grows to at least id+1, with 32 spare slots past the current block count so
                // later ids rarely force another copy.
                BlockState[] g = new BlockState[Math.max(id + 1, WBlocks.count() + 32)];
                System.arraycopy(s, 0, g, 0, s.length);
                s = g;
            }
            if (s[id] == null) {
                String spec = WBlocks.spec(id);
                BlockState parsed;
                boolean parsedOk = true;
                try {
                    parsed = BlockStateParser.parseForBlock(
                            BuiltInRegistries.BLOCK.asLookup(), spec, false).blockState();
                } catch (Exception e) {
                    LOGGER.error("Wakanda: bad block '{}'", spec, e);
                    // A spec that fails to parse is cached as stone for its id, so the error is
                    // logged once per id and generation goes on.
                    parsed = Blocks.STONE.defaultBlockState();
                    parsedOk = false;
                }
                s[id] = parsed;
                // putIfAbsent keeps the first id for a state; when two specs parse to the same
                // state, idOf returns the lower-numbered one that resolved first.
                if (parsedOk) IDS.putIfAbsent(parsed, id);
            }
            // The grown or filled array is published only after the slot is set, so a lock-free
            // reader either misses and takes the lock or sees the parsed state.
            STATES = s;
            return s[id];
        }
    }

    static int idOf(BlockState s) {
        if (s.isAir()) return WBlocks.AIR;
        synchronized (IDS) {
            Integer mapped = IDS.get(s);
            if (mapped != null) return mapped;
        }
        // States with no exact entry fall back to an id per block type, resolved from the registry
        // name and cached, so any other state of a known block maps to that block's id.
        return BLOCK_IDS.computeIfAbsent(s.getBlock(),
                block -> WBlocks.id(BuiltInRegistries.BLOCK.getKey(block).toString()));
    }

    /** Blocks whose state depends on their neighbours - these settle after the replay. */
    private static boolean connects(BlockState s) {
        Block b = s.getBlock();
        return b instanceof net.minecraft.world.level.block.CrossCollisionBlock
                || b instanceof net.minecraft.world.level.block.WallBlock
                || b instanceof net.minecraft.world.level.block.StairBlock
                || b instanceof net.minecraft.world.level.block.FenceGateBlock;
    }

    private static final class Sink implements WakandaChunk {
        final WorldGenLevel level;
        final ChunkAccess chunk;
        final int cx, cz, minY, maxY, dx, dz;
        /** True for a surface chunk (level access for features, spawns); false for the
         *  border wall. */
        final boolean surface;
        final WakandaMap map;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** Connection blocks to settle with neighbour awareness once the replay is done. */
        final List<BlockPos> settle = new ArrayList<>();
        /** Water positions inside this chunk that get a fluid tick scheduled. */
        final List<BlockPos> flow = new ArrayList<>();
        /** Entity spawns the replay planned ({id, x, y, z, yaw}). */
        final List<Object[]> spawns = new ArrayList<>();
        /** Configured features the replay asked for ({id, pos}); placed after the settle. */
        final List<Object[]> features = new ArrayList<>();
        /** Per column (x*16+z): the highest y this pass wrote a non-air block at, where
         *  top() can start its scan. */
        final int[] hi = new int[16 * 16];

        Sink(WorldGenLevel level, ChunkAccess chunk, int cx, int cz, WakandaMap map,
             int dx, int dz, boolean surface) {
            this.level = level;
            this.chunk = chunk;
            this.cx = cx;
            this.cz = cz;
            this.dx = dx;
            this.dz = dz;
            this.surface = surface;
            this.map = map;
            this.minY = level.getMinBuildHeight();
            this.maxY = level.getMaxBuildHeight() - 1;
        }

        @Override public int chunkX() { return cx; }
        @Override public int chunkZ() { return cz; }
        @Override public WakandaMap map() { return map; }

        @Override
        public void set(int x, int y, int z, int id) {
            // Coordinates are in nation space; anything outside this chunk or the build height is
            // dropped, since each chunk only writes its own blocks.
            if (x >> 4 != cx || z >> 4 != cz || y < minY || y > maxY) return;
            BlockState state = state(id);
            // The nation coordinate is shifted by dx/dz into world space; on the border wall both
            // are 0.
            chunk.setBlockState(pos.set(x + dx, y, z + dz), state, false);
            int idx = (x & 15) * 16 + (z & 15);
            // hi only grows, so a later air write at the top leaves it high; top() still scans
            // down past air, so that costs time but not correctness.
            if (id != WBlocks.AIR && y > hi[idx]) hi[idx] = y;
            // The mutable pos is reused for every call, so it must be copied before it is kept.
            if (connects(state)) settle.add(pos.immutable());
        }

        @Override
        public int getId(int x, int y, int z) {
            if (x >> 4 != cx || z >> 4 != cz || y < minY || y > maxY) return WBlocks.AIR;
            return idOf(chunk.getBlockState(pos.set(x + dx, y, z + dz)));
        }

        @Override
        public int light(int x, int y, int z) {
            if (x >> 4 != cx || z >> 4 != cz || y < minY || y > maxY) return 0;
            return chunk.getBlockState(pos.set(x + dx, y, z + dz)).getLightEmission();
        }

        @Override
        public int top(int x, int z) {
            // Columns outside this chunk cannot be read yet, so the map's planned height is used
            // instead of real blocks.
            if (x >> 4 != cx || z >> 4 != cz) return map.baseHeight(x, z); // outside this chunk
            // Scan down from the highest written block, starting no lower than y=52.
            int y = Math.max(hi[(x & 15) * 16 + (z & 15)], 52);
            for (; y >= minY; y--) {
                if (!chunk.getBlockState(pos.set(x + dx, y, z + dz)).isAir()) return y;
            }
            // An all-air column reports one below the build floor.
            return minY - 1;
        }

        @Override
        public void spawn(String entityId, double x, double y, double z, float yaw) {
            spawns.add(new Object[] {entityId, x, y, z, yaw});
        }

        @Override
        public Object level() {
            // Only a surface chunk exposes the level.
            return surface ? level : null;
        }

        @Override
        public void feature(String id, int ox, int y, int oz) {
            // Feature positions are kept even outside this chunk; they are placed through the
            // level after the replay.
            features.add(new Object[] {id, new BlockPos(ox + dx, y, oz + dz)});
        }

        @Override
        public void flowWater(int ox, int y, int oz) {
            // Only water inside the chunk being generated is ticked.
            if (ox >> 4 == cx && oz >> 4 == cz) flow.add(new BlockPos(ox + dx, y, oz + dz));
        }

        @Override
        public boolean borderWall() {
            return !surface;
        }
    }

    /** Keys already warned about, so each miss is logged only once. */
    private static final java.util.Set<String> MISSING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        BlockPos origin = ctx.origin();
        // The feature is registered more widely, so it returns false without writing anything
        // outside Wakanda levels.
        if (!Wakanda.isLevel(level.getLevel())) return false; // only in Wakanda levels
        // Called as a placed feature, this is always the border-wall path with no offset.
        generate(level, level.getChunk(origin.getX() >> 4, origin.getZ() >> 4),
                ctx.chunkGenerator(), ctx.random(), false);
        return true;
    }

    /**
     * Generates the nation into one chunk: region biomes, blocks, connection-block settling,
     * configured features, water ticks, depth population and, on the surface, entity spawns.
     *
     * @param surface true for a surface chunk, offset by {@link WakandaPlace}'s origin;
     *                false for the border wall, generated in place
     */
    public static void generate(WorldGenLevel level, ChunkAccess chunk, ChunkGenerator generator,
                                net.minecraft.util.RandomSource random, boolean surface) {
        int dx = surface ? WakandaPlace.ox() : 0, dz = surface ? WakandaPlace.oz() : 0;
        // The chunk position is moved back by the origin's chunk offset to get the nation chunk;
        // this assumes the origin offset is a multiple of 16, otherwise dx>>4 drops the remainder.
        int cx = chunk.getPos().x - (dx >> 4);
        int cz = chunk.getPos().z - (dz >> 4);
        WakandaMap map = WakandaMap.get(level.getSeed());

        if (surface) {
            // The base terrain is restored before the replay, so top() and based() can rely on
            // stone up to 52 and air above.
            normalize(chunk);
        }

        // Paint each region's biome over the chunk, when all region biomes are registered.
        try {
            net.minecraft.core.Registry<Biome> biomes = level.registryAccess()
                    .registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            Holder<Biome>[] byRegion = new Holder[Region.values().length];
            boolean all = true;
            for (Region r : Region.values()) {
                java.util.Optional<Holder.Reference<Biome>> held = biomes.getHolder(
                        ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                                com.melmelix.MelmeLixMod.id(r.biomePath())));
                // If any region biome is missing, no biome is painted at all rather than painting
                // a mix.
                if (held.isPresent()) byRegion[r.ordinal()] = held.get(); else all = false;
            }
            if (all && !surface) {
                // Biome quarts are 4 blocks across; (q<<2)+2 samples the centre of each 4x4 cell,
                // for example q=3 gives block 14.
                chunk.fillBiomesFromNoise((qx, qy, qz, sampler) ->
                        byRegion[map.region((qx << 2) + 2, (qz << 2) + 2).ordinal()],
                        level.getLevel().getChunkSource().randomState().sampler());
            } else if (all) {
                // Outer-mountain columns more than 24 blocks outside the border keep the
                // chunk's existing biome.
                ChunkAccess here = chunk;
                chunk.fillBiomesFromNoise((qx, qy, qz, sampler) -> {
                    // The surface path subtracts the world offset to return to nation coordinates
                    // before asking the map.
                    int x = (qx << 2) + 2 - dx, z = (qz << 2) + 2 - dz;
                    Region region = map.region(x, z);
                    // Far outer mountains keep the generator's biome, so the nation fades into the
                    // surrounding world rather than ending in a hard biome edge.
                    if (region == Region.OUTER_MOUNTAINS && map.borderDistance(x, z) < -24.0)
                        return here.getNoiseBiome(qx, qy, qz);
                    return byRegion[region.ordinal()];
                }, level.getLevel().getChunkSource().randomState().sampler());
            }
        } catch (RuntimeException e) {
            // Biomes are optional here; a failure logs once under the key "biomes" and block
            // generation still runs.
            if (MISSING.add("biomes")) LOGGER.warn("Wakanda: couldn't set the regions' biomes", e);
        }

        Sink sink = new Sink(level, chunk, cx, cz, map, dx, dz, surface);
        WakandaGen.generateChunk(sink);

        // Settle connection blocks: let each one update against its neighbours.
        for (BlockPos p : sink.settle) {
            BlockState here = level.getBlockState(p);
            BlockState joined = net.minecraft.world.level.block.Block.updateFromNeighbourShapes(here, level, p);
            // Flag 2 sends the change to clients without neighbour updates, so settling one block
            // does not cascade through the others.
            if (joined != here) level.setBlock(p, joined, 2);
        }

        // Configured features the replay requested; missing ids and failures are logged once.
        if (!sink.features.isEmpty()) {
            net.minecraft.core.Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> reg =
                    level.registryAccess().registryOrThrow(
                            net.minecraft.core.registries.Registries.CONFIGURED_FEATURE);
            for (Object[] fp : sink.features) {
                String id = (String) fp[0];
                var cf = reg.get(net.minecraft.resources.ResourceLocation.parse(id));
                if (cf == null) {
                    if (MISSING.add(id)) LOGGER.warn("Wakanda: no configured feature '{}'", id);
                    continue;
                }
                try {
                    cf.place(level, generator, random, (BlockPos) fp[1]);
                } catch (RuntimeException e) {
                    if (MISSING.add(id + "!")) LOGGER.warn("Wakanda: feature '{}' failed", id, e);
                }
            }
        }
        // Schedule a water tick at each flow position.
        for (BlockPos p : sink.flow)
            level.scheduleTick(p, net.minecraft.world.level.material.Fluids.WATER, 1);
        if (surface) {
            DepthsGen.populateSurface(level, chunk, cx, cz, dx, dz);
        } else {
            DepthsGen.populate(level, chunk);
        }
        // Spawns happen only on the surface; planned spawns in border-wall chunks are dropped.
        if (surface) {
            // The entities the replay planned, shifted by the surface offset.
            for (Object[] sp : sink.spawns)
                spawn(level, (String) sp[0],
                        (double) sp[1] + dx, (double) sp[2], (double) sp[3] + dz, (float) sp[4]);
        }
    }

    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** The nation's base terrain at height y: bedrock at the bottom, deepslate through
     *  y=0, stone through y=52, air above. */
    public static BlockState baseState(int y, int minY) {
        // The bottom layer is bedrock, y≤0 is deepslate, up to 52 is stone and everything above is
        // air, matching the 52 floor used by top().
        return y == minY ? BEDROCK : y <= 0 ? DEEPSLATE
                : y <= 52 ? STONE : AIR;
    }

    /** True when the chunk already holds the base terrain: its four corner columns show
     *  bedrock, deepslate above it, stone at y=52 and air at y=53 and y=200, and one
     *  interior column shows stone at y=30 and air at y=53. */
    private static boolean based(ChunkAccess chunk) {
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinBuildHeight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 picks the corners: (0,0), (15,0), (0,15) and (15,15).
            int x = x0 + (i & 1) * 15, z = z0 + (i >> 1) * 15;
            if (!chunk.getBlockState(pos.set(x, minY, z)).is(Blocks.BEDROCK)
                    || !chunk.getBlockState(pos.set(x, minY + 1, z)).is(Blocks.DEEPSLATE)
                    || !chunk.getBlockState(pos.set(x, 52, z)).is(Blocks.STONE)
                    || !chunk.getBlockState(pos.set(x, 53, z)).isAir()
                    || !chunk.getBlockState(pos.set(x, 200, z)).isAir())
                return false;
        }
        return chunk.getBlockState(pos.set(x0 + 7, 30, z0 + 7)).is(Blocks.STONE)
                && chunk.getBlockState(pos.set(x0 + 7, 53, z0 + 7)).isAir();
    }

    /** Rewrites the whole chunk to the base terrain unless it already holds it. */
    private static void normalize(ChunkAccess chunk) {
        // The sparse probe avoids a full rewrite of chunks that already hold the base terrain; a
        // chunk that differs only away from the probed blocks is left as it is.
        if (based(chunk)) return;
        if (MISSING.add("base")) LOGGER.warn(
                "Wakanda: the overworld's own terrain was generated on the nation's ground "
                        + "(another world generator?): its chunks are rewritten as they "
                        + "decorate, which is slower");
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinBuildHeight(), maxY = chunk.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            BlockState want = baseState(y, minY);
            for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) {
                pos.set(x0 + i, y, z0 + j);
                // The state is written only when it differs, to skip chunk writes that change
                // nothing.
                if (chunk.getBlockState(pos) != want) chunk.setBlockState(pos, want, false);
            }
        }
    }

    /** Spawns one planned entity. Villagers and citizens go through {@link CitizenSpawns}
     *  first; otherwise the entity type is created, finalized if it is a mob, and added. */
    private static void spawn(WorldGenLevel level, String id, double x, double y, double z, float yaw) {
        if (id.equals("minecraft:villager") || id.startsWith("wakanda_citizen:")) {
            // When CitizenSpawns does not handle the id, it falls back to a plain entity spawn.
            if (CitizenSpawns.place(level, id, x, y, z, yaw)) return;
        }
        java.util.Optional<net.minecraft.world.entity.EntityType<?>> type =
                net.minecraft.world.entity.EntityType.byString(id);
        if (type.isEmpty()) {
            if (MISSING.add(id)) LOGGER.warn("Wakanda: no entity type '{}'", id);
            return;
        }
        net.minecraft.world.entity.Entity e = type.get().create(level.getLevel());
        // create may return null for types that cannot be built directly; those are skipped
        // silently.
        if (e == null) return;
        e.moveTo(x, y, z, yaw, 0);
        if (e instanceof net.minecraft.world.entity.Mob mob) {
            // Finalizing gives the mob equipment and variants as natural world generation does;
            // the spawn group data is null.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(x, y, z)),
                    net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION, null);
        }
        level.addFreshEntity(e);
    }

}
