/*
 * Retrofits the moved cities' generated shape into chunks of the realm level that already exist.
 * Every 40 ticks, each player near a moved city has that city's loaded, unmarked chunks queued.
 * Every 3 ticks one queued chunk is taken off and compared with QuantumShape, and it is rewritten
 * when enough blocks differ. A reinforced deepslate block at the chunk's sentinel position marks
 * the chunk as handled, and ready() reads that mark. The queue and its key set are static and are
 * emptied when the server stops.
 */
package com.melmelix.quantum.realm;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * One-time writer that drops the moved cities ({@link QuantumLayout})
 * into terrain that already exists.  A sentinel block in each chunk
 * remembers the write, and chunks are queued when a player approaches.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CityRetro {
    private CityRetro() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ids of the cities that were moved. */
    public static final String[] MOVED = { "glowmere", "facetspire", "rustmaw" };

    /** Height of the marker block. */
    static final int SENTINEL_Y = 2;

    /** Past this many block differences the whole footprint is written. */
    static final int REWRITE_AT = 400;

    /**
     * QUEUE and QUEUED hold the same chunks: the set of ChunkPos.toLong keys stops scan from
     * queueing a chunk twice, so both must be added to and removed from together.
     */
    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED = new HashSet<>();

    /** The marker position of a chunk. */
    static BlockPos sentinel(ChunkPos c) {
        // Corner block at local x 15, z 0, y 2; for chunk (1,-2) this is (31, 2, -32).
        return new BlockPos(c.getMinBlockX() + 15, SENTINEL_Y, c.getMinBlockZ());
    }

    /**
     * Linear search of CITIES, returning null for an unknown id; every caller checks for null.
     */
    static QuantumLayout.City city(String id) {
        for (QuantumLayout.City c : QuantumLayout.CITIES) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Footprint radius plus a terrain margin. */
    static int reach(QuantumLayout.City c) {
        // For a city with r 100 this gives 128 blocks.
        return c.r() + 28;
    }

    /** Whether a block column's ground may exist yet. */
    public static boolean ready(ServerLevel level, int x, int z) {
        for (String id : MOVED) {
            QuantumLayout.City c = city(id);
            // The first moved city whose reach holds the column decides; columns outside every
            // reach are reported ready at once.
            if (c != null && Math.hypot(x - c.x(), z - c.z()) < reach(c)) {
                // Arithmetic shift floors, so x -1 falls in chunk -1, not 0.
                ChunkPos p = new ChunkPos(x >> 4, z >> 4);
                return level.hasChunk(p.x, p.z)
                        && level.getBlockState(sentinel(p)).is(Blocks.REINFORCED_DEEPSLATE);
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        if (level == null || level.players().isEmpty()) {
            return;
        }
        int now = event.getServer().getTickCount();
        // Tick offset 13 of each 40; a player triggers a scan within reach plus 176 blocks, eleven
        // chunks beyond the city's terrain margin.
        if (now % 40 == 13) {
            for (ServerPlayer p : level.players()) {
                for (String id : MOVED) {
                    QuantumLayout.City c = city(id);
                    if (c != null && Math.hypot(p.getX() - c.x(), p.getZ() - c.z())
                            < reach(c) + 11 * 16) {
                        scan(level, c);
                    }
                }
            }
        }
        // At most one chunk per 3 ticks, which bounds the work done in any tick.
        if (now % 3 == 2 && !QUEUE.isEmpty()) {
            ChunkPos c = QUEUE.poll();
            // The key is dropped before writing, so a chunk whose write throws gets no sentinel
            // and can be queued again by a later scan.
            QUEUED.remove(c.toLong());
            // An unloaded chunk is simply dropped here; scan re-adds it once it is loaded again.
            if (level.hasChunk(c.x, c.z)
                    && !level.getBlockState(sentinel(c)).is(Blocks.REINFORCED_DEEPSLATE)) {
                try {
                    write(level, c);
                } catch (RuntimeException e) {
                    LOGGER.warn("Quantum Realm: couldn't write a moved city into {}", c, e);
                }
            }
        }
    }

    private static void scan(ServerLevel level, QuantumLayout.City c) {
        int r = reach(c);
        // Chunk range covers the square around the reach; touches then drops chunks that only the
        // corners reach.
        for (int cx = (c.x() - r) >> 4; cx <= (c.x() + r) >> 4; cx++) {
            for (int cz = (c.z() - r) >> 4; cz <= (c.z() + r) >> 4; cz++) {
                if (!level.hasChunk(cx, cz) || !touches(c, cx, cz)) {
                    continue;
                }
                long k = ChunkPos.asLong(cx, cz);
                if (!QUEUED.contains(k)
                        && !level.getBlockState(sentinel(new ChunkPos(cx, cz)))
                                .is(Blocks.REINFORCED_DEEPSLATE)) {
                    QUEUE.add(new ChunkPos(cx, cz));
                    QUEUED.add(k);
                }
            }
        }
    }

    /** Whether a chunk overlaps a city's reach at all. */
    static boolean touches(QuantumLayout.City c, int cx, int cz) {
        // Clamping the centre into the chunk gives its nearest block: chunk 2 spans x 32..47, so a
        // city at x 10 gives nx 32, 22 blocks away.
        double nx = Math.max(cx << 4, Math.min(c.x(), (cx << 4) + 15));
        double nz = Math.max(cz << 4, Math.min(c.z(), (cz << 4) + 15));
        return Math.hypot(nx - c.x(), nz - c.z()) < reach(c);
    }

    /**
     * Write one chunk of a moved city as fresh generation would: the
     * columns within reach are compared against the generated shape,
     * and written wholesale when more than {@link #REWRITE_AT} blocks
     * differ; then the sentinel is placed.
     */
    static void write(ServerLevel level, ChunkPos chunk) {
        // The loop does not break, so when two moved cities touch a chunk the later one in MOVED
        // is written.
        QuantumLayout.City city = null;
        for (String id : MOVED) {
            QuantumLayout.City c = city(id);
            if (c != null && touches(c, chunk.x, chunk.z)) {
                city = c;
            }
        }
        BlockPos sent = sentinel(chunk);
        if (city == null) {
            return;
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        int r = reach(city);
        // Heights are clamped to at least 1 and at most 250, within the build limits.
        int y0 = Math.max(level.getMinBuildHeight(), 1);
        int y1 = Math.min(level.getMaxBuildHeight() - 1, 250);
        int diff = 0;
        scanning:
        for (int x = x0; x < x0 + 16 && diff <= REWRITE_AT; x++) {
            for (int z = z0; z < z0 + 16 && diff <= REWRITE_AT; z++) {
                if (Math.hypot(x + 0.5 - city.x(), z + 0.5 - city.z()) >= r) {
                    continue;
                }
                for (int y = y0; y <= y1; y++) {
                    BlockState s = QuantumRealmBlocks.state(QuantumShape.at(x, y, z));
                    // States are compared by identity; a null shape entry stands for air.
                    if (level.getBlockState(pos.set(x, y, z)) != (s == null ? air : s)) {
                        if (++diff > REWRITE_AT) {
                            break scanning;
                        }
                    }
                }
            }
        }
        // With 400 or fewer differing blocks nothing is written and only the sentinel is placed.
        if (diff > REWRITE_AT) {
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    if (Math.hypot(x + 0.5 - city.x(), z + 0.5 - city.z()) >= r) {
                        continue;
                    }
                    for (int y = y0; y <= y1; y++) {
                        BlockState s = QuantumRealmBlocks.state(QuantumShape.at(x, y, z));
                        BlockState want = s == null ? air : s;
                        if (level.getBlockState(pos.set(x, y, z)) != want) {
                            level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
                }
            }
            QuantumTerrain.settle(level, chunk);
            LOGGER.info("Quantum Realm: wrote the moved city {} into chunk {}", city.id(), chunk);
        }
        // Placed whether written or not, so no chunk is tried twice.
        level.setBlock(sent, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resets the static queue so a later server in the same process starts with no stale
        // chunks.
        QUEUE.clear();
        QUEUED.clear();
    }
}
