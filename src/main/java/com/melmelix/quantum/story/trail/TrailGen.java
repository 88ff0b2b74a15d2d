/*
 * Stamps the trail structures into the world from a plan that is rendered per chunk into a
 * ChronoBuf. Two paths lead to write: populate during world generation for chunks touching a site,
 * and a tick-driven catch-up that scans chunks around built sites near players, queues loaded ones
 * lacking the sentinel block and writes one queued chunk every third tick. The sentinel at a fixed
 * spot marks a chunk as written, and ready lets other code test for it. Palette ids are turned
 * into block states through a lazily grown cache shared across threads, and the queue is emptied
 * when the server stops.
 */
package com.melmelix.quantum.story.trail;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Writes {@link TrailPlan} into chunks, at generation time and, for chunks that lack the sentinel,
 * later while players are near a built site. */
@EventBusSubscriber(modid = "melmelix")
public final class TrailGen {
    private TrailGen() {}
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Marker block written into every trail chunk once it has been written. */
    static final int SENTINEL_Y = 2;
    /**
     * Written at local (15, 2, 15) of each chunk; the checks below compare only the block type, so
     * any reinforced deepslate at that spot counts as the mark.
     */
    static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();

    /**
     * Loot table assigned to every chest position the plan records in the buffer.
     */
    static final ResourceKey<LootTable> SCRAP_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            MelmeLixMod.id("chests/quantum/scrapjaw"));

    /** Lazy palette-index-to-BlockState cache: grown and filled under the class lock and published
     * through {@code volatile STATES}. */
    private static volatile BlockState[] STATES = new BlockState[0];

    /**
     * The fast path reads the volatile array without locking. On a miss the lock is taken, the
     * array re-read, and if too short it is grown to at least id + 1 and to 32 more than the
     * palette count: with count 10 and an empty cache, id 5 gives a length of 42. A spec that
     * fails to parse is logged and replaced by stone, so one bad entry does not stop a chunk.
     */
    static BlockState state(int id) {
        var cached = STATES;
        if (id < cached.length && cached[id] != null) return cached[id];
        synchronized (TrailGen.class) {
            var s = STATES;
            if (id >= s.length) {
                s = java.util.Arrays.copyOf(s, Math.max(id + 1, ChronoBuf.count() + 32));
            }
            if (s[id] == null) {
                String spec = ChronoBuf.spec(id);
                BlockState parsed;
                try {
                    parsed = BlockStateParser
                        .parseForBlock(BuiltInRegistries.BLOCK.asLookup(), spec, false)
                        .blockState();
                } catch (Exception e) {
                    LOGGER.error("Trail: bad block '{}'", spec, e);
                    parsed = Blocks.STONE.defaultBlockState();
                }
                s[id] = parsed;
            }
            // The volatile write comes after the slot is filled, so a thread that sees the new
            // array on the fast path also sees the parsed state.
            STATES = s;
            return s[id];
        }
    }

    static BlockPos sentinel(ChunkPos c) { return new BlockPos(c.getMinBlockX() + 15, SENTINEL_Y, c.getMinBlockZ() + 15); }

    public static void populate(WorldGenLevel level, ChunkPos chunk) {
        // Flag 2 sends the changes to clients without neighbour block updates, and the same flag
        // is used on the catch-up path.
        if (TrailSites.touches(chunk.x, chunk.z))
            write(level, chunk, 2);
    }

    /** Render one chunk from the declarative plan. */
    static void write(LevelAccessor level, ChunkPos chunk, int flags) {
        var buf = new ChronoBuf(chunk.x, chunk.z);
        // The plan is rebuilt for each chunk, with surface heights taken from
        // QuantumRealm.surfaceY.
        TrailPlan.build(buf, QuantumRealm::surfaceY);
        var cursor = new BlockPos.MutableBlockPos();
        // Y is clamped to the world's build range and further to 0 through 255.
        int minY = Math.max(level.getMinBuildHeight(), 0), maxY =
            Math.min(level.getMaxBuildHeight() - 1, 255);
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++)
                for (int y = minY; y <= maxY; y++) {
                    short id = buf.raw(lx, y, lz);
                    // -1 means the plan leaves that block as it is.
                    if (id == -1) continue;
                    var s = state(id);
                    cursor.set(buf.x0 + lx, y, buf.z0 + lz);
                    // Block states are shared singletons, so the identity check is enough to skip
                    // blocks already correct and avoid needless updates.
                    if (level.getBlockState(cursor) != s) level.setBlock(cursor, s, flags);
                }
        // The sentinel goes in only after every block, so a write that throws part way leaves the
        // chunk unmarked and open to the catch-up path again.
        level.setBlock(sentinel(chunk), SENTINEL, flags);
        for (int[] c : buf.chests) {
            var pos = new BlockPos(c[0], c[1], c[2]);
            // Each entry holds absolute x, y and z; the seed comes only from the packed position,
            // so the same chest spot gets the same seed every time its chunk is written.
            RandomizableContainer.setBlockEntityLootTable(level,
                RandomSource.create(pos.asLong() * -7046029254386353131L ^ 0x7241L),
                pos, SCRAP_LOOT);
        }
    }

    /** Chunks waiting to be written because their sentinel is missing. */
    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    /** Keys of the chunks in QUEUE, for a quick "already queued" check. */
    private static final Set<Long> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel trail = QuantumRealm.level(event.getServer());
        if (trail == null || trail.players().isEmpty()) return;
        int tick = event.getServer().getTickCount();
        // Every 40 ticks, each player within 160 blocks of a built site's edge (centre site[0],
        // site[2], radius site[4]) triggers a scan; several players near one site scan it
        // repeatedly, but QUEUED keeps duplicates out.
        if (tick % 40 == 27)
            for (ServerPlayer p : trail.players())
                for (int[] site : TrailSites.BUILT)
                    if (Math.hypot(p.getX() - site[0], p.getZ() - site[2]) < site[4] + 160) scan(trail, site);
        // Write at most one queued chunk every third tick.
        if (tick % 3 == 1 && !QUEUE.isEmpty()) {
            var c = QUEUE.poll();
            QUEUED.remove(c.toLong());
            // The chunk is checked again at write time, since it may have unloaded or been written
            // after it was queued; a chunk dropped here is queued again by a later scan if it is
            // still unmarked.
            if (trail.hasChunk(c.x, c.z) && !trail.getBlockState(sentinel(c)).is(SENTINEL.getBlock()))
                try { write(trail, c, 2); }
                catch (RuntimeException e) {
                    LOGGER.warn("Trail: couldn't write {} into an older world", c, e);
                }
        }
    }

    private static void scan(ServerLevel level, int[] site) {
        // Covers the site's radius plus 12 blocks; the shift floors to chunk coordinates,
        // negatives included: centre x 100 with r 32 gives chunks 4 through 8.
        int r = site[4] + 12;
        int cx0 = (site[0] - r) >> 4, cx1 = (site[0] + r) >> 4;
        int cz0 = (site[2] - r) >> 4, cz1 = (site[2] + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            if (!TrailSites.touches(cx, cz) || !level.hasChunk(cx, cz)) continue;
            long key = ChunkPos.asLong(cx, cz);
            if (!QUEUED.contains(key)
                    && !level.getBlockState(sentinel(new ChunkPos(cx, cz))).is(SENTINEL.getBlock())) {
                QUEUE.add(new ChunkPos(cx, cz));
                QUEUED.add(key);
            }
        }
    }

    /** True when the chunk holding (x, z) is loaded and carries the sentinel. */
    static boolean ready(ServerLevel level, int x, int z) {
        // The loaded check comes first, so the block is read only when the chunk is present.
        var c = new ChunkPos(x >> 4, z >> 4);
        return level.hasChunk(c.x, c.z) && level.getBlockState(sentinel(c)).is(SENTINEL.getBlock());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { QUEUE.clear(); QUEUED.clear(); }
}
