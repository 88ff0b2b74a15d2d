package com.melmelix.world.wakanda;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Retrogeneration for Wakanda chunks that existed before the current generator.
 *
 * <p>Every chunk of the dimension is queued when it loads. Freshly generated
 * chunks are only recorded as done; older chunks get the ore pass (unless a
 * version 1 pass already gave them ores) and {@link #oldBorder} removes the
 * barrier blocks an older border left behind. Finished chunks are stored in
 * the level's saved data so each one is handled once.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WakandaRetrogen {

    private WakandaRetrogen() {}

    /** Current retrogen version. */
    static final int VERSION = 2;
    /** Most old chunks reworked per tick. */
    static final int PER_TICK = 4;

    /**
     * Each entry holds a chunk key followed by 1 if the chunk was just generated and 0 if it
     * already existed. Access is synchronized because load events and ticks may run on different
     * threads.
     */
    private static final ArrayDeque<long[]> QUEUE = new ArrayDeque<>();

    static final class Done extends SavedData {
        final Set<Long> chunks = new HashSet<>();
        /** Chunks handled by version 1 only: they already have ores. */
        final Set<Long> v1 = new HashSet<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            long[] all = new long[chunks.size()];
            int i = 0;
            for (long key : chunks) {
                all[i++] = key;
            }
            tag.putLongArray("v2", all);
            long[] old = new long[v1.size()];
            int j = 0;
            for (long key : v1) {
                old[j++] = key;
            }
            tag.putLongArray("v1", old);
            return tag;
        }

        static Done read(CompoundTag tag, HolderLookup.Provider registries) {
            Done d = new Done();
            for (long l : tag.getLongArray("v2")) {
                d.chunks.add(l);
            }
            // Older saves may list a chunk under both v1 and v2; only chunks missing from v2 are
            // kept as v1-only.
            for (long l : tag.getLongArray("v1")) {
                // A chunk version 2 already handled needs nothing more.
                if (!d.chunks.contains(l)) {
                    d.v1.add(l);
                }
            }
            return d;
        }
    }

    static Done done(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        Done::new, Done::read, null),
                "melmelix_wakanda_retrogen");
    }

    /** Queues every loaded Wakanda chunk, flagged with whether it was just generated. */
    @SubscribeEvent
    public static void onLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !Wakanda.isLevel(level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        long key = chunk.getPos().toLong();
        synchronized (QUEUE) {
            QUEUE.add(new long[]{key, event.isNewChunk() ? 1L : 0L});
        }
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !Wakanda.isLevel(level)) {
            return;
        }
        Done done = null;
        // At most 32 entries are taken per tick. New and already-done chunks cost little to
        // handle, so only the heavy pre-existing ones are capped at PER_TICK.
        for (int n = 0; n < 32; n++) {
            long[] e;
            synchronized (QUEUE) {
                e = QUEUE.poll();
            }
            if (e == null) {
                break;
            }
            if (done == null) {
                done = done(level);
            }
            if (done.chunks.contains(e[0])) {
                continue;
            }
            var cp = new ChunkPos(e[0]);
            if (e[1] == 0) { // pre-existing chunk: needs the retrogen pass
                if (!level.hasChunk(cp.x, cp.z)) {
                    continue; // unloaded again: it is queued anew when it loads
                }
                // Uses the loop index, so a heavy chunk is only handled within the first 4 entries
                // of a tick. A later one goes back to the front of the queue and the tick ends,
                // leaving it first in line for the next tick.
                if (n >= PER_TICK) {
                    synchronized (QUEUE) {
                        QUEUE.addFirst(e);
                    }
                    return;
                }
                try {
                    LoadedChunk lc = new LoadedChunk(level,
                            level.getChunk(cp.x, cp.z),
                            Wakanda.map(level));
                    // Chunks handled by version 1 already have their ores.
                    if (!done.v1.contains(e[0])) {
                        WakandaOres.generate(lc);
                    }
                    oldBorder(lc);
                } catch (RuntimeException ex) {
                    LogUtils.getLogger()
                            .warn("Wakanda: retrogen failed at {}", cp, ex);
                }
            }
            // Reached for new chunks, and for old chunks even if their pass failed; either way the
            // chunk is recorded as done and is never tried again.
            done.v1.remove(e[0]);
            done.chunks.add(e[0]);
            done.setDirty();
        }
    }

    /** Removes the barrier blocks an older border left near the ring radius: each
     *  column is scanned from the top down to sea level, clearing barriers until
     *  the first other non-air block. Chunks away from the ring or close to the
     *  current border are skipped. */
    static void oldBorder(LoadedChunk chunk) {
        int x0 = chunk.minX();
        int z0 = chunk.minZ();
        double r = WakandaMap.rho(x0 + 8, z0 + 8);
        // Only chunks whose centre lies within 170 blocks of radius 2900 are scanned, such as
        // those at radius 2730 to 3070. A chunk within 40 blocks of the current border is left
        // alone, so barriers belonging to that border stay.
        if (Math.abs(2900.0 - r) > 170
                || chunk.map.borderDistance(x0 + 8, z0 + 8) < 40) {
            return;
        }
        // The scan never goes below Y 63 or below the world's minimum build height.
        int lo = Math.max(chunk.level.getMinBuildHeight(), 63);
        int hi = chunk.level.getMaxBuildHeight() - 1;
        var air = Blocks.AIR.defaultBlockState();
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                for (int y = hi; y >= lo; y--) {
                    BlockState state = chunk.chunk.getBlockState(chunk.pos.set(x, y, z));
                    if (state.is(Blocks.BARRIER)) {
                        // The block is set through the level using the shared mutable position,
                        // which still holds this block's coordinates. Neighbour updates are not
                        // sent.
                        chunk.level.setBlock(chunk.pos, air, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                    } else if (!state.isAir()) {
                        break; // stop at the first other block
                    }
                }
            }
        }
    }

    /** A loaded chunk seen through the generator's chunk interface. */
    static final class LoadedChunk implements WakandaChunk {
        final ServerLevel level;
        final LevelChunk chunk;
        final WakandaMap map;
        final BlockPos.MutableBlockPos pos =
                new BlockPos.MutableBlockPos();

        LoadedChunk(ServerLevel level, LevelChunk chunk,
                    WakandaMap map) {
            this.level = level;
            this.chunk = chunk;
            this.map = map;
        }

        @Override
        public int chunkX() {
            return chunk.getPos().x;
        }

        @Override
        public int chunkZ() {
            return chunk.getPos().z;
        }

        @Override
        public WakandaMap map() {
            return map;
        }

        @Override
        public void set(int x, int y, int z, int id) {
            // Writes outside this chunk's columns or outside the build height are dropped, so
            // generator features cannot reach into neighbouring chunks.
            if (!inChunk(x, z) || y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                return;
            }
            var state = WakandaFeature.state(id);
            level.setBlock(pos.set(x, y, z), state,
                    Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        }

        @Override
        public int getId(int x, int y, int z) {
            if (!inChunk(x, z) || y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                // Outside this chunk's columns or the build height, blocks read as air.
                return WBlocks.AIR;
            }
            return WakandaFeature.idOf(chunk.getBlockState(pos.set(x, y, z)));
        }

        @Override
        public int top(int x, int z) {
            return chunk.getHeight(
                    Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        }

        @Override
        public void spawn(String entityId, double x, double y, double z, float yaw) {
            // No entities are spawned during retrogen.
        }

        @Override
        public Object level() {
            return level;
        }
    }
}
