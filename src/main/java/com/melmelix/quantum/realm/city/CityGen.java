package com.melmelix.quantum.realm.city;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Writes the city into the world. The shape comes from {@link CityPlan},
 * the people from {@link CityFolk}.
 *
 * <p>Every written chunk gets a sentinel block at a fixed spot. Chunks of
 * the city that are loaded but lack the sentinel (an older world) are
 * queued and written while a player is near.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class CityGen {
    private CityGen() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Height of the sentinel, at each chunk's minimum x/z corner. */
    static final int SENTINEL_Y = 320 - 511;
    static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();

    /** Writes the city into a newly generated chunk if the plan touches it. */
    public static void populate(WorldGenLevel level, ChunkPos chunk) {
        if (CityPlan.touches(chunk.x, chunk.z)) write(level, chunk, Block.UPDATE_CLIENTS);
    }

    // Parsed block states indexed by palette id, filled lazily and
    // republished through the volatile field.
    private static volatile BlockState[] STATES = new BlockState[0];

    /**
     * Double-checked lookup: readers without the lock see either a full array or a null slot. A
     * null slot sends them into the lock, where the array is grown or parsed and then republished.
     */
    static BlockState state(int id) {
        BlockState[] a = STATES;
        if (id < a.length && a[id] != null) return a[id];
        synchronized (CityGen.class) {
            a = STATES;
            if (id >= a.length) {
                // Grows to at least the palette size plus 32 so repeated new ids do not copy the
                // array each time.
                BlockState[] b = new BlockState[Math.max(id + 1, ChronoBuf.count() + 32)];
                System.arraycopy(a, 0, b, 0, a.length);
                a = b;
            }
            if (a[id] == null) {
                String spec = ChronoBuf.spec(id);
                BlockState s;
                try {
                    s = net.minecraft.commands.arguments.blocks.BlockStateParser
                            .parseForBlock(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), spec, false)
                            .blockState();
                } catch (Exception e) {
                    LOGGER.error("Spillway: bad block '{}'", spec, e);
                    // A spec that fails to parse falls back to stone, and is cached so the error
                    // logs once.
                    s = Blocks.STONE.defaultBlockState();
                }
                a[id] = s;
            }
            STATES = a;
            return a[id];
        }
    }

    /** Builds the chunk's plan, writes every set block that differs, then
     *  the sentinel, then spawns the chunk's people. */
    static void write(net.minecraft.world.level.LevelAccessor level, ChunkPos chunk, int flags) {
        ChronoBuf b = new ChronoBuf(chunk.x, chunk.z);
        CityPlan.build(b);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        {
            // Walk each column only between its lowest and highest set
            // block, clamped to the build height and to [-192, 255].
            int minY = Math.max(level.getMinBuildHeight(), -192);
            int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int y = Math.max(minY, b.lowest(lx, lz));
                int top = Math.min(maxY, b.highest(lx, lz));
                for (; y <= top; y++) {
                    short id = b.raw(lx, y, lz);
                    // -1 marks a cell the plan leaves alone, so terrain there survives.
                    if (id == -1) continue;   // unset: leave the world's block
                    BlockState s = state(id);
                    pos.set(b.x0 + lx, y, b.z0 + lz);
                    // Reference compare works because block states are interned; skipping equal
                    // states avoids needless updates on a re-write.
                    if (level.getBlockState(pos) != s) level.setBlock(pos, s, flags);
                }
            }
        }
        // The sentinel goes after the blocks, so a write that throws partway leaves the chunk
        // without it, and the next scan requeues it.
        level.setBlock(pos.set(b.x0, SENTINEL_Y, b.z0), SENTINEL, flags);

        // The people, last, once every block is in place.
        var access = (net.minecraft.world.level.ServerLevelAccessor) level;
        for (var s : b.spawns) {
            try {
                CityFolk.spawn(access, s.kind(), s.x(), s.y(), s.z(), s.yaw(), s.variant());
            } catch (RuntimeException e) {
                LOGGER.warn("Spillway: couldn't stand a {} at {} {} {}",
                        s.kind(), s.x(), s.y(), s.z(), e);
            }
        }
    }

    // ---- older worlds --------------------------------------------------
    // Every two seconds, while a player is within 424 blocks of the city,
    // loaded city chunks without a sentinel are queued; one queued chunk
    // is written every fourth tick.

    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    /**
     * Packed chunk keys of QUEUE's entries, so a scan does not enqueue a chunk twice.
     */
    private static final java.util.Set<Long> QUEUED = new java.util.HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        if (level == null || level.players().isEmpty()) return;

        int now = event.getServer().getTickCount();
        // Offsets 27 of 40 and 2 of 4 keep the scan and the write off the same tick.
        if (now % 40 == 27) {
            boolean near = false;
            for (var p : level.players()) {
                if (CitySite.dist(p.getX(), p.getZ()) < 424) { near = true; break; }
            }
            if (near) scan(level);
        }
        if (now % 4 == 2 && !QUEUE.isEmpty()) {
            ChunkPos c = QUEUE.poll();
            // Removed before the checks, so a skipped or failed chunk can be queued again by a
            // later scan.
            QUEUED.remove(c.toLong()); // gone from the queue either way

            // Skip chunks that unloaded or were written since the scan.
            if (level.hasChunk(c.x, c.z)
                    && !level.getBlockState(new BlockPos(c.getMinBlockX(), SENTINEL_Y,
                        c.getMinBlockZ())).is(Blocks.REINFORCED_DEEPSLATE)) {
                try {
                    write(level, c, Block.UPDATE_CLIENTS);
                } catch (RuntimeException e) {
                    LOGGER.warn("Spillway: couldn't write {} into an older world", c, e);
                }
            }
        }
    }

    private static void scan(ServerLevel level) {
        int[] f = CitySite.footprint();
        // The footprint is in blocks as {minX, minZ, maxX, maxZ}; shifting right by 4 floors to
        // chunk coordinates, negative values included.
        for (int cx = f[0] >> 4; cx <= f[2] >> 4; cx++) {
            for (int cz = f[1] >> 4; cz <= f[3] >> 4; cz++) {
                if (!CityPlan.touches(cx, cz)) continue;
                // Only loaded chunks; never force-loads.
                if (!level.hasChunk(cx, cz)) continue;
                long k = ChunkPos.asLong(cx, cz);
                if (QUEUED.contains(k)) continue;
                if (level.getBlockState(new BlockPos(cx << 4, SENTINEL_Y, cz << 4))
                        .is(Blocks.REINFORCED_DEEPSLATE)) continue; // already written
                QUEUE.add(new ChunkPos(cx, cz));
                QUEUED.add(k);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The queue is static; clearing it keeps chunk positions from one server from carrying
        // into the next one started in the same process.
        QUEUE.clear(); QUEUED.clear();
    }
}
