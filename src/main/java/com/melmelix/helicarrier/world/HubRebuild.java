package com.melmelix.helicarrier.world;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Rebuilds the Helicarrier hub in a save whose recorded build is behind {@link #BUILD}.
 *
 * The hub geometry lives in {@link Realm}. Chunks that touch it are queued as they
 * load and repainted one column at a time within a per-tick time budget; once every
 * chunk the realm touches is done, the save is marked as being at the current build.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HubRebuild {
    private HubRebuild() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bump to rebuild every Helicarrier whose save records an older build. */
    public static final int BUILD = 7;

    /** {@code SavedData} key recording which build this world has been checked against. */
    private static final String NAME = "melmelix_hub_build";

    /** Time per tick, in nanoseconds, spent repainting columns. */
    private static final long BUDGET = 6_000_000L;
    /**
     * Chunk-load events only append here and the level tick drains it, so the block writes never
     * run inside chunk loading.
     */
    private static final ConcurrentLinkedQueue<Long> LOADED = new ConcurrentLinkedQueue<>();
    /**
     * Long.MIN_VALUE means no chunk is in progress; any other value is the packed position of the
     * chunk being repainted.
     */
    private static long current = Long.MIN_VALUE;
    /**
     * Index 0..255 of the next column within the current chunk: the low four bits are the x offset
     * and the high four bits the z offset.
     */
    private static int column;
    /**
     * Chunks that touch the realm, are not yet done and are waiting their turn, each held at most
     * once.
     */
    private static final ArrayDeque<Long> PENDING = new ArrayDeque<>();

    /**
     * Per-world rebuild state.
     *
     * {@code build} is the newest build this save knows to be complete. {@code done}
     * holds the chunks already finished by the rebuild in progress.
     */
    public static final class Data extends SavedData {
        /**
         * A save that was never written reads back as 0 here, which is below any BUILD, so it is
         * rebuilt.
         */
        int build;
        final Set<Long> done = new HashSet<>();

        Data() {}

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("build", build);
            // Stored as a long array of packed chunk positions so an interrupted rebuild resumes
            // where it stopped.
            long[] d = new long[done.size()];
            int i = 0;
            for (long k : done) d[i++] = k;
            tag.putLongArray("done", d);
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.build = tag.getInt("build");
            for (long k : tag.getLongArray("done")) d.done.add(k);
            return d;
        }
    }

    static Data data(ServerLevel level) {
        // The factory runs only when no saved entry exists under NAME; an existing entry is always
        // read back instead.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(() -> fresh(level), Data::read, null), NAME);
    }

    /**
     * First contact with a save that has never been checked.
     *
     * A save with regions on disk is treated as a pre-rebuild world and walks the lot.
     * A fresh one is born at the current build, since its chunks are generated from
     * the current {@link Realm}.
     */
    private static Data fresh(ServerLevel level) {
        Data d = new Data();
        // 1 is just any value below BUILD, so a world that already has regions is walked in full.
        d.build = generatedBefore(level) ? 1 : BUILD;
        d.setDirty();
        return d;
    }

    /**
     * Whether this world has region files, without reading a single chunk.
     * If the folder can't be inspected, the world is assumed to have been generated.
     */
    private static boolean generatedBefore(ServerLevel level) {
        try {
            var region = DimensionType.getStorageFolder(level.dimension(),
                    level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region").toFile();
            String[] files = region.list((dir, name) -> name.endsWith(".mca"));
            return files != null && files.length > 0;
        } catch (RuntimeException e) {
            // If the check fails, a rebuild is preferred to skipping one in a world that may
            // already hold chunks.
            return true;
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // These fields are static and outlive a server, so a new server start must drop another
        // world's queued chunks.
        LOADED.clear();
        PENDING.clear();
        current = Long.MIN_VALUE;
    }

    /**
     * Collect loaded chunks. This only appends; the block writes happen in
     * {@link #onLevelTick}.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && Helicarrier.isLevel(level)
                && event.getChunk() instanceof LevelChunk chunk) {
            LOADED.add(chunk.getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Helicarrier.isLevel(level)) return;

        Data data = data(level);
        // Once the save is current, queued work is dropped so nothing is repainted twice.
        if (data.build >= BUILD) {
            LOADED.clear();
            PENDING.clear();
            current = Long.MIN_VALUE;
            return;
        }

        Realm realm = Realm.of(Helicarrier.KEY);
        if (realm == null) return;

        // Filters duplicates against the pending queue, the done set and the chunk in progress, so
        // a chunk that is reloaded is not queued again.
        for (Long k; (k = LOADED.poll()) != null; ) {
            ChunkPos c = new ChunkPos(k);
            // PENDING.contains is a linear scan, so its cost grows with the number of chunks
            // waiting.
            if (realm.touches(c.x, c.z) && !data.done.contains(k) && !PENDING.contains(k) && k != current) {
                PENDING.add(k);
            }
        }

        // The budget is checked only between columns, so one column can overrun it by the height
        // of the realm.
        long until = System.nanoTime() + BUDGET;
        while (System.nanoTime() < until) {
            if (current == Long.MIN_VALUE) {
                Long next = PENDING.poll();
                if (next == null) return;
                current = next;
                column = 0;
            }

            ChunkPos c = new ChunkPos(current);
            // A chunk unloaded mid-way is dropped without being marked done; when it loads again
            // it is queued afresh and restarts at column 0.
            if (!level.hasChunk(c.x, c.z)) {
                current = Long.MIN_VALUE;
                continue;
            }

            rebuildColumn(level, realm, c.getMinBlockX() + (column & 15), c.getMinBlockZ() + (column >> 4));

            // 256 columns make a full 16x16 chunk; only then does the chunk count as done.
            if (++column == 256) {
                data.done.add(current);
                data.setDirty();
                current = Long.MIN_VALUE;

                // done is cleared once the build is current, so the next BUILD bump walks every
                // chunk again.
                if (allDone(realm, data)) {
                    data.build = BUILD;
                    data.done.clear();
                    data.setDirty();
                    LOGGER.info("Helicarrier rebuilt to build {}", BUILD);
                    return;
                }
            }
        }
    }

    private static void rebuildColumn(ServerLevel level, Realm realm, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = realm.minY(); y <= realm.maxY(); y++) {
            BlockState s = realm.at(x, y, z);
            // A position with no realm state is cleared to air, so stray blocks inside the realm's
            // height range are removed.
            BlockState want = s == null ? air : s;
            pos.set(x, y, z);
            // Reference comparison works because block states are shared instances; unchanged
            // blocks skip setBlock and its updates.
            if (level.getBlockState(pos) != want) {
                // Only client and known-shape flags are passed, so neighbours get no block updates
                // during the repaint.
                level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** Whether every chunk the realm touches within the hub's chunk range is done. */
    private static boolean allDone(Realm realm, Data data) {
        // Fixed chunk bounds x -11..12 and z -7..7; chunks the realm touches outside them are not
        // required for completion.
        for (int cx = -11; cx <= 12; cx++) {
            for (int cz = -7; cz <= 7; cz++) {
                if (realm.touches(cx, cz) && !data.done.contains(ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }
}
