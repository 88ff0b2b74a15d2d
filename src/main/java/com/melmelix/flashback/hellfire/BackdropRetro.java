/*
 * Watches chunk loads in the flashback level and queues each chunk once when its centre lies in
 * the Hellfire story area and its 16x16 footprint overlaps the backdrop ring. The server tick
 * handler drains that queue, and the stop handler empties both collections so nothing carries over
 * to the next server start.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.story.BackdropPlan;
import com.melmelix.world.realm.Realm;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Retro-installs the realm's backdrop into Hellfire's existing story chunks. Loaded chunks that
 * touch the backdrop ring are queued; each is checked with a few ring probes against the realm and,
 * if it differs, every ring column stretch of the chunk is rebuilt. Work per tick is capped by a
 * chunk count and a time budget.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BackdropRetro {

    private BackdropRetro() { }

    /**
     * SEEN holds every key ever queued, so a reloaded chunk is not queued twice; a key leaves it
     * only when its chunk was gone at processing time, or on server stop.
     */
    private static final Set<Long> SEEN = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<Long> QUEUE = new ConcurrentLinkedQueue<>();

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Flashback.isLevel(level)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        final ChunkPos c = chunk.getPos();
        final int x0 = c.getMinBlockX(), z0 = c.getMinBlockZ();
        // The area test uses the chunk's centre block, so a chunk straddling an area edge counts
        // by where its middle falls.
        if (FlashbackLayout.areaAt(x0 + 8, z0 + 8) != FlashbackLayout.Area.HF_STORY) return;
        final int lx = x0 - FlashbackLayout.originX(FlashbackLayout.Area.HF_STORY), lz = FlashbackLayout.localZ(z0);
        // The ring test covers the chunk's local square from lx..lx+15 and lz..lz+15.
        if (!BackdropPlan.ringIn(lx, lz, lx + 15, lz + 15)) return;
        final long key = c.toLong();
        if (SEEN.add(key)) QUEUE.add(key);
    }

    /**
     * BUDGET is 5,000,000 ns, so 5 ms per tick. MOST counts only rebuilt chunks, so up-to-date
     * chunks are skipped freely until the budget runs out.
     */
    private static final long BUDGET = 5_000_000L;
    private static final int MOST = 2;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (QUEUE.isEmpty()) return;
        final ServerLevel level = event.getServer().getLevel(Flashback.KEY);
        final Realm realm = Realm.of(Flashback.KEY);
        // Without the level or realm, the whole queue is dropped; those keys stay in SEEN and are
        // not queued again before the server stops.
        if (level == null || realm == null) {
            QUEUE.clear();
            return;
        }
        final long t0 = System.nanoTime();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        while (n < MOST && !QUEUE.isEmpty() && System.nanoTime() - t0 < BUDGET) {
            final Long key = QUEUE.poll();
            if (key == null) break;
            final int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            // Re-check residency at process time: a chunk can unload between enqueue and here.
            if (!level.hasChunk(cx, cz)) {
                // Dropping the key lets a later load of this chunk queue it again.
                SEEN.remove(key);
                continue;
            }
            // Shifting by 4 gives the chunk's first block, e.g. chunk 3 starts at block 48.
            final int x0 = cx << 4, z0 = cz << 4;
            final int lx0 = x0 - FlashbackLayout.originX(FlashbackLayout.Area.HF_STORY);
            final int lz0 = FlashbackLayout.localZ(z0);
            try {
                // The first ring probe the realm has a block for decides whether the chunk is stale.
                boolean stale = false, probed = false;
                // Probes sample a 6x6 grid at offsets 0, 3, ..., 15 at y 63. If no ring probe has
                // a realm block, stale stays false and the chunk is skipped.
                for (int i = 0; i < 16 && !probed; i += 3)
                    for (int j = 0; j < 16 && !probed; j += 3)
                        if (BackdropPlan.ring(lx0 + i, lz0 + j) >= 0) {
                            final BlockState want = realm.at(x0 + i, 63, z0 + j);
                            if (want == null) continue;
                            probed = true;
                            stale = level.getBlockState(pos.set(x0 + i, 63, z0 + j)) != want;
                        }
                if (!stale) continue;
                n++;
                // Rebuild each column's contiguous ring stretches.
                for (int i = 0; i < 16; i++) {
                    // run is the first z of the current ring stretch, or -1. j reaching 16 closes
                    // a stretch that touches the chunk edge; e.g. ring at j 5..9 rebuilds
                    // z0+5..z0+9 over y 58..132 when j is 10.
                    int run = -1;
                    for (int j = 0; j <= 16; j++) {
                        final boolean ring = j < 16 && BackdropPlan.ring(lx0 + i, lz0 + j) >= 0;
                        if (ring && run < 0) run = j;
                        else if (!ring && run >= 0) {
                            realm.rebuild(level, x0 + i, 58, z0 + run,
                                    x0 + i, 132, z0 + j - 1, false);
                            run = -1;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Hellfire.LOG.error("Infinity Bound: couldn't build the Hellfire backdrop in chunk [{}, {}]",
                        cx, cz, e);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        SEEN.clear();
        QUEUE.clear();
    }
}
