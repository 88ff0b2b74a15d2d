/*
 * Checks Flashback chunks against their authored sets and rebuilds any chunk that has lost at
 * least half of its sampled blocks. Two paths lead into verify. ensure loads a square of chunks
 * around a point and checks them at once. Chunk-load events instead queue chunk keys, and the
 * server tick drains that queue a few keys at a time. The shared VERIFIED set lets each chunk key
 * pass verify's check only once per server run, and a server stop clears both VERIFIED and the
 * queue.
 */
package com.melmelix.flashback;

import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.flashback.hellfire.story.StorySpots;
import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.flashback.sets.hydra.LitSpots;
import com.melmelix.flashback.sets.war.WarSpots;
import com.melmelix.quantum.story.footage.PymFootage;
import com.melmelix.siege.Vision;
import com.melmelix.watcher.WatcherSets;
import com.melmelix.world.realm.Realm;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Keeps the authored sets of the Flashback standing. Chunks around a
 *  player's arrival spot are loaded and checked before they get there, and
 *  every Flashback chunk is checked once more when it gets loaded; a chunk
 *  whose set is mostly missing is rebuilt from it. The support platform
 *  under an arrival spot is a last resort and is always logged. */
@EventBusSubscriber(modid = "melmelix")
public final class SetGuard {

    private SetGuard() {}

    /**
     * Chunk keys already checked. A key is added before its check runs, so a chunk whose check or
     * rebuild fails is not tried again.
     */
    private static final Set<Long> VERIFIED = ConcurrentHashMap.newKeySet();

    /**
     * Chunk keys from load events that wait for a check. Each tick drains at most PER_TICK of
     * them, so a burst of loads is spread over several ticks.
     */
    private static final ConcurrentLinkedQueue<Long> QUEUE = new ConcurrentLinkedQueue<>();
    private static final int PER_TICK = 6;

    /** Distance between probe columns inside a chunk. */
    private static final int PROBE_STEP = 4;

    /**
     * Forces every chunk in a square of side 2·radius+1 to FULL status, creating it if needed, and
     * verifies each one. With radius 2 that is 25 chunks; a negative radius does nothing.
     */
    public static void ensure(ServerLevel level, Vec3 at, int radius) {
        if (level == null || at == null || !Flashback.isLevel(level)) return;
        // Converts a block coordinate to a chunk coordinate by flooring and then shifting right by
        // 4, so x = -0.5 floors to -1 and lands in chunk -1.
        int cx = (int) Math.floor(at.x) >> 4;
        int cz = (int) Math.floor(at.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
                verify(level, cx + dx, cz + dz);
            }
    }

    /**
     * Samples 16 columns, at in-chunk offsets 2, 6, 10 and 14 on each axis, and rebuilds the whole
     * chunk between bottom and top when enough of them are air.
     */
    static void verify(ServerLevel level, int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        // The key is marked first, so a chunk outside every area, or one checked with no realm,
        // still counts as done.
        if (!VERIFIED.add(key)) return;
        FlashbackSet set = setOf(cx, cz);
        Realm realm = Realm.of(Flashback.KEY);
        if (set == null || realm == null) return;
        int x0 = cx << 4, z0 = cz << 4;
        int top = Math.min(set.maxY(), Math.min(realm.maxY(),
                level.getMaxBuildHeight() - 1));
        // On a level whose build floor is -64, the floor term here is -63, so bottom is 1 whenever
        // set.minY() is 1 or lower.
        int bottom = Math.max(1, Math.max(set.minY(), level.getMinBuildHeight() + 1));
        int probes = 0, gaps = 0;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int ox = 2; ox < 16; ox += PROBE_STEP)
            for (int oz = 2; oz < 16; oz += PROBE_STEP) {
                int x = x0 + ox, z = z0 + oz;
                // The topmost block the set wants in this column is the probe
                for (int y = top; y >= bottom; y--) {
                    BlockState want = realm.at(x, y, z);
                    if (want == null || want.isAir()) continue;
                    probes++;
                    if (level.getBlockState(scan.set(x, y, z)).isAir()) gaps++;
                    break;
                }
            }
        // The chunk is rebuilt when gaps*2 >= probes: 8 gaps out of 16 probes rebuild it, while 7
        // do not. With no probes there is nothing to compare.
        if (probes == 0 || gaps * 2 < probes) return;
        Sessions.LOGGER.warn("Infinity Bound: flashback chunk [{}, {}] was empty ({} of {} probes); rebuilt from its set",
                cx, cz, gaps, probes);
        // A failed rebuild is only logged; the key stays in VERIFIED, so this chunk is not checked
        // again this run.
        try {
            realm.rebuild(level, x0, bottom, z0, x0 + 15, top, z0 + 15, true);
        } catch (RuntimeException e) {
            Sessions.LOGGER.error("Infinity Bound: couldn't rebuild flashback chunk [{}, {}]",
                    cx, cz, e);
        }
    }

    /** Where a player comes out of each area's warp. */
    public static Vec3 entry(FlashbackLayout.Area a) {
        // This switch expression has no default, so every Area constant needs a case here for the
        // code to compile.
        return switch (a) {
            case BROOKLYN -> WarSpots.ARRIVAL;
            case BASE -> WarSpots.BASE_ARRIVAL;
            case TONSBERG -> HydraSpots.TONSBERG_ARRIVAL;
            case FORTRESS -> HydraSpots.OUTSIDE;
            case BOMBER -> HydraSpots.BAY_START;
            case SKY -> HydraSpots.SKY_ANCHOR;
            case CRASH -> HydraSpots.CRASH_CAMERA;
            case TRAIN -> LitSpots.RIDGE;
            case WAKE -> LitSpots.WARD;
            case PYM_LAB -> PymFootage.VIEWER;
            case ARENA -> Hellfire.START;
            case HF_STORY -> StorySpots.ENTRY;
            case WAKANDA_SIEGE -> Vision.MEMORY_ENTRY;
            case ANCESTRAL -> Vision.PLANE_ENTRY;
            case WATCHER_REALM -> WatcherSets.REALM_ENTRY;
            case DEAD_EARTH -> WatcherSets.EARTH_ENTRY;
        };
    }

    static FlashbackSet setOf(int cx, int cz) {
        // The area is taken at the chunk's centre block, offset by 8 on each axis, so a chunk that
        // spans two areas gets the set of whichever area holds its centre.
        FlashbackLayout.Area a = FlashbackLayout.areaAt((cx << 4) + 8, (cz << 4) + 8);
        return a == null ? null : FlashbackRealm.set(a);
    }

    public static boolean hasFooting(ServerLevel level, Vec3 at) {
        // The small lift makes a y just below a whole number count as the block above. The loop
        // then looks at the feet block and up to three blocks below it for any collision shape.
        BlockPos feet = BlockPos.containing(at.x, at.y + 0.001, at.z);
        for (int d = 0; d <= 3; d++) {
            BlockPos p = feet.below(d);
            if (p.getY() < level.getMinBuildHeight()) break;
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /** The last resort, not the plan: builds around the spot and, if there is
     *  still no floor, puts a small platform under it and logs that at ERROR. */
    public static void footing(ServerLevel level, Vec3 at) {
        if (level == null || at == null || !Flashback.isLevel(level)) return;
        // Chunks are built first with radius 2, a 5x5 chunk square, so a rebuilt set gets the
        // chance to supply the floor before any platform is placed.
        ensure(level, at, 2);
        FlashbackLayout.Area a = FlashbackLayout.areaAt(
                (int) Math.floor(at.x), (int) Math.floor(at.z));
        // The CRASH area, and any area without a set, never gets a platform.
        if (a == null || a == FlashbackLayout.Area.CRASH
                || FlashbackRealm.set(a) == null) return;
        if (hasFooting(level, at)) return;
        BlockPos under = BlockPos.containing(at.x, at.y + 0.001, at.z).below();
        Sessions.LOGGER.error("Infinity Bound: flashback spot {} in {} has no floor even after building; a platform put under it",
                under.above(), a);
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        // Only air blocks in the 3x3 layer under the feet become smooth stone; blocks already
        // there are left as they are.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = under.offset(dx, 0, dz);
                if (level.getBlockState(p).isAir())
                    level.setBlock(p, stone, Block.UPDATE_CLIENTS);
            }
        Sessions.touchedBox(level.getServer(), under.getX() - 1, under.getY(),
                under.getZ() - 1, under.getX() + 1, under.getY(), under.getZ() + 1);
    }

    /* ----------------------------------------------------- chunk loads */

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only full LevelChunk loads in the Flashback level are queued. A key already in the queue
        // can be added again, and verify's VERIFIED check drops the repeat.
        if (!(event.getLevel() instanceof ServerLevel level) || !Flashback.isLevel(level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        long key = chunk.getPos().toLong();
        if (!VERIFIED.contains(key)) QUEUE.add(key);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (QUEUE.isEmpty()) return;
        ServerLevel level = event.getServer().getLevel(Flashback.KEY);
        // Without the Flashback level the queued keys cannot be checked, so they are dropped.
        if (level == null) { QUEUE.clear(); return; }
        for (int n = 0; n < PER_TICK; n++) {
            Long key = QUEUE.poll();
            if (key == null) return;
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            // A chunk unloaded since it was queued is skipped without being marked, so its next
            // load queues it again. The skip still uses up one of this tick's PER_TICK slots.
            if (!level.getChunkSource().hasChunk(cx, cz)) continue;
            try {
                // An error in one chunk is logged, and the rest of this tick's batch still runs.
                verify(level, cx, cz);
            } catch (RuntimeException e) {
                Sessions.LOGGER.error("Infinity Bound: couldn't check flashback chunk [{}, {}]",
                        cx, cz, e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing both collections means the next server started in the same process checks every
        // chunk afresh.
        VERIFIED.clear();
        QUEUE.clear();
    }
}
