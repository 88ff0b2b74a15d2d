package com.melmelix.world.asgard;

import com.melmelix.registry.ModBlocks;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.asgard.gen.AsgardLayout;
import com.melmelix.world.asgard.gen.Box;
import com.melmelix.world.asgard.gen.Mat;
import com.melmelix.world.asgard.gen.Piece;
import com.melmelix.world.asgard.gen.Terrain;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Brings the Asgard palace of an existing level up to {@link #BUILD} by laying the
 * missing pieces (court, Himinbjorg, library, court refit) into loaded chunks, column by column,
 * and placing their spawns.
 *
 * <p>A level with no earlier region files, or the host level, starts at
 * {@link #BUILD} and needs no laying.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class PalaceRefit {

    /** The build the palace settles to. */
    public static final int BUILD = 4;

    private PalaceRefit() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The SavedData name. */
    private static final String NAME = "melmelix_asgard_palace_build";

    /** Per-tick laying budget in nanoseconds. */
    private static final long BUDGET = 5_000_000L;

    /**
     * Saved refit progress for one dimension; laid and spawned hold chunk keys from
     * ChunkPos.asLong and are emptied once the build reaches BUILD.
     */
    public static final class Data extends SavedData {
        int build;
        int target = BUILD; // the build the saved progress was recorded for
        final Set<Long> laid = new HashSet<>();     // chunks whose blocks are laid
        final Set<Long> spawned = new HashSet<>();  // chunks whose spawns are placed

        Data() {}

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("build", build);
            tag.putInt("target", target);
            tag.putLongArray("laid", laid.stream().mapToLong(Long::longValue).toArray());
            tag.putLongArray("spawned", spawned.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.build = tag.getInt("build");
            // Progress saved for another target is dropped, so the chunks are laid again.
            d.target = tag.contains("target") ? tag.getInt("target") : BUILD - 3;
            if (d.target != BUILD) {
                d.target = BUILD;
                // Marked dirty so the reset target is written back even if no chunk is laid
                // afterwards.
                d.setDirty();
                return d;
            }
            for (long k : tag.getLongArray("laid")) d.laid.add(k);
            for (long k : tag.getLongArray("spawned")) d.spawned.add(k);
            return d;
        }
    }

    /** The refit state for this dimension, created on first use. */
    static Data data(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(() -> fresh(level), Data::read, null), NAME);
    }

    /**
     * A level that was generated before (and is not the host) starts from build 0
     * and gets every piece laid; any other level starts at {@link #BUILD}.
     */
    private static Data fresh(ServerLevel level) {
        Data d = new Data();
        // The host level, and a level with no region file yet, is taken to be generated at BUILD
        // already.
        d.build = !SpaceSites.isHost(level) && generatedBefore(level) ? 0 : BUILD;
        d.setDirty();
        return d;
    }

    /**
     * True when the region folder holds at least one .mca file; a failure to resolve or list it
     * counts as generated, so laying runs rather than being skipped.
     */
    private static boolean generatedBefore(ServerLevel level) {
        try {
            File region = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                    .resolve("region").toFile();
            String[] files = region.list((dir, name) -> name.endsWith(".mca"));
            return files != null && files.length > 0;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static boolean asgard(ServerLevel level) {
        return level.dimension().equals(BifrostAbility.ASGARD);
    }

    /** Whether chunk {@code (cx, cz)} needs no more laying. */
    public static boolean laid(ServerLevel level, int cx, int cz) {
        Data d = data(level);
        // A chunk outside the set for the current build needs nothing, as does every chunk once
        // the build reaches BUILD.
        return d.build >= BUILD
                || d.laid.contains(ChunkPos.asLong(cx, cz))
                || !chunks(d.build).contains(ChunkPos.asLong(cx, cz));
    }

    // ======================================================== the pieces ==

    /** The pieces missing from a level at {@code fromBuild}, sorted by piece order; memoised. */
    static List<Piece> pieces(int fromBuild) {
        return PIECES.computeIfAbsent(fromBuild, from -> {
            List<Piece> out = new ArrayList<>();
            AsgardLayout layout = AsgardLayout.get();
            // Each check adds the pieces of one build the level has not reached; from 0 the court,
            // Himinbjorg and library pieces are all added.
            if (from < 1) out.addAll(layout.courtPieces());
            if (from < 2) out.addAll(layout.himinbjorgPieces());
            if (from < 3) {
                for (Piece p : layout.libraryPieces()) {
                    // Library pieces already added with the court or Himinbjorg are skipped so a
                    // piece is not generated twice in one column.
                    if (!out.contains(p)) out.add(p);
                }
            }
            // The court refit is added only for builds 2 and 3, never for 0 or 1.
            if (from >= 2 && from < BUILD) out.addAll(layout.courtRefitPieces());
            // Sorting by order fixes the sequence layColumn writes in, so a later piece overwrites
            // an earlier one where they overlap.
            out.sort(Comparator.comparingInt(piece -> piece.order));
            return Collections.unmodifiableList(out);
        });
    }

    private static final Map<Integer, List<Piece>> PIECES = new ConcurrentHashMap<>();

    private static int[] soundChunks() {
        int coast = (int) Terrain.coastRadius(Math.PI / 2.0);
        // Chunk bounds {minX, minZ, maxX, maxZ}; block coordinates become chunk coordinates by >>
        // 4, which floors negatives, so -1 gives chunk -1.
        return new int[]{-15, (coast - 20) >> 4, 15, (Terrain.HZ + 64) >> 4};
    }

    /** Whether the terrain of chunk {@code (cx, cz)} is laid again for a level below build 2. */
    static boolean soundChunk(int fromBuild, int cx, int cz) {
        // Terrain is laid again only for a level below build 2.
        if (fromBuild >= 2) return false;
        int[] b = soundChunks();
        return cx >= b[0] && cz >= b[1] && cx <= b[2] && cz <= b[3];
    }

    // ======================================================== the chunks ==

    /** Every chunk that needs laying for a level at a given build, memoised. */
    private static final Map<Integer, Set<Long>> CHUNKS = new ConcurrentHashMap<>();

    static Set<Long> chunks(int fromBuild) {
        return CHUNKS.computeIfAbsent(fromBuild, from -> {
            Set<Long> c = new LinkedHashSet<>();
            AsgardLayout layout = AsgardLayout.get();
            for (Piece p : pieces(from)) {
                // Every chunk a piece box touches; a box from x 10 to 40 covers chunks 0, 1 and 2.
                for (int cx = p.box.x0() >> 4; cx <= p.box.x1() >> 4; cx++) {
                    for (int cz = p.box.z0() >> 4; cz <= p.box.z1() >> 4; cz++) {
                        c.add(ChunkPos.asLong(cx, cz));
                    }
                }
            }
            // Chunks holding palace spawns.
            if (from < 1) {
                for (AsgardLayout.Spawn sp : layout.allSpawns()) {
                    if (AsgardLayout.PALACE_SPAWN_KINDS.contains(sp.kind())) {
                        // floor before the int cast keeps negative spawn positions in the right
                        // chunk: -0.5 floors to -1, which is chunk -1, where a plain cast would
                        // give chunk 0.
                        c.add(ChunkPos.asLong((int) Math.floor(sp.x()) >> 4, (int) Math.floor(sp.z()) >> 4));
                    }
                }
            }
            if (from < 2) {
                int[] b = soundChunks();
                for (int cx = b[0]; cx <= b[2]; cx++)
                    for (int cz = b[1]; cz <= b[3]; cz++)
                        c.add(ChunkPos.asLong(cx, cz));
            }
            return c;
        });
    }

    // ===================================================== live relayer ==

    /** Chunks loaded since the last tick, drained on the server tick. */
    private static final ConcurrentLinkedQueue<Long> LOADED = new ConcurrentLinkedQueue<>();
    /**
     * PENDING, WAITING, current, column and SETTLE are only touched on the server tick; LOADED
     * alone is filled from chunk load events.
     */
    private static final ArrayDeque<Long> PENDING = new ArrayDeque<>();
    private static final Set<Long> WAITING = new HashSet<>();

    /** The chunk being laid and the next column within it. */
    private static long current = Long.MIN_VALUE;
    private static int column;
    private static final List<BlockPos> SETTLE = new ArrayList<>();

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Static state does not carry over from one server to the next.
        LOADED.clear();
        PENDING.clear();
        WAITING.clear();
        SETTLE.clear();
        current = Long.MIN_VALUE;
    }

    /** Records each loaded Asgard chunk; only its position is kept. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && asgard(level)
                && event.getChunk() instanceof LevelChunk chunk) {
            LOADED.add(chunk.getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !asgard(level)) return;
        Data data = data(level);
        // Nothing is left to lay, so queued chunks are dropped.
        if (data.build >= BUILD) {
            LOADED.clear();
            PENDING.clear();
            WAITING.clear();
            current = Long.MIN_VALUE;
            return;
        }
        Set<Long> all = chunks(data.build);

        Long k;
        while ((k = LOADED.poll()) != null) {
            // A chunk is queued once, and not while it is being laid, and only when part of its
            // work remains.
            if (all.contains(k) && (!data.laid.contains(k) || !data.spawned.contains(k))
                    && !PENDING.contains(k) && k != current) PENDING.add(k);
        }

        // Chunks whose entities were not loaded yet are retried every 10 ticks.
        if (!WAITING.isEmpty() && level.getGameTime() % 10 == 3L) {
            Iterator<Long> it = WAITING.iterator();
            while (it.hasNext()) {
                long id = it.next();
                ChunkPos c = new ChunkPos(id);
                // A chunk unloaded while waiting is dropped here; it is queued again when it next
                // loads.
                if (!level.hasChunk(c.x, c.z)) {
                    it.remove();
                    continue;
                }
                if (level.areEntitiesLoaded(id)) {
                    it.remove();
                    placeSpawns(level, c);
                    data.spawned.add(id);
                    data.setDirty();
                }
            }
            // A spawn placed here may be the last outstanding piece of work.
            if (finish(data, all)) return;
        }

        // Lay columns for at most BUDGET nanoseconds per tick.
        long until = System.nanoTime() + BUDGET;
        // Laying spreads over ticks; a chunk that is part laid keeps current and column and
        // resumes on the next tick.
        while (System.nanoTime() < until) {
            if (current == Long.MIN_VALUE) {
                Long next = PENDING.poll();
                if (next == null) return;
                current = next;
                column = 0;
                SETTLE.clear();
            }
            ChunkPos c = new ChunkPos(current);
            // An unloaded chunk is abandoned without being marked, so it is redone from column 0
            // when it loads again.
            if (!level.hasChunk(c.x, c.z)) { current = Long.MIN_VALUE; continue; }

            if (!data.laid.contains(current)) {
                // Column 0 to 255 runs x fastest: column 17 is x + 1, z + 1 within the chunk.
                int x = c.getMinBlockX() + (column & 15);
                int z = c.getMinBlockZ() + (column >> 4);
                if (soundChunk(data.build, c.x, c.z)) layTerrain(level, x, z);
                layColumn(level, data.build, x, z);
                if (++column < 256) continue;
                // Connecting blocks are joined only after all 256 columns, so neighbours within
                // the chunk are in place first.
                settle(level);
                data.laid.add(current);
                data.setDirty();
            }
            if (!data.spawned.contains(current)) {
                if (level.areEntitiesLoaded(current)) {
                    placeSpawns(level, c);
                    data.spawned.add(current);
                    data.setDirty();
                } else WAITING.add(current);
            }
            current = Long.MIN_VALUE;
            if (finish(data, all)) return;
        }
    }

    private static boolean finish(Data data, Set<Long> all) {
        // The build moves to BUILD only when every chunk in the set is both laid and spawned.
        if (!data.laid.containsAll(all) || !data.spawned.containsAll(all)) return false;
        data.build = BUILD;
        data.laid.clear();
        data.spawned.clear();
        data.setDirty();
        LOGGER.info("Asgard's palace brought up to build {}", BUILD);
        return true;
    }

    /**
     * Lays the generated terrain of one column up to y 103 into air, water, falls
     * and mist; other blocks are kept. Falls and mist where the terrain has nothing
     * become air.
     */
    private static void layTerrain(ServerLevel level, int x, int z) {
        int top = 103;
        Mat[] col = new Mat[top + 1];
        Terrain.generateColumn((px, py, pz, mat) -> {
            // Generated blocks outside y 0 to 103 are ignored.
            if (py >= 0 && py <= top) col[py] = mat;
        }, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Block falls = ModBlocks.COSMIC_FALLS.get(), mist = ModBlocks.COSMIC_MIST.get();
        int y0 = Math.max(0, level.getMinBuildHeight());
        for (int y = y0; y <= top; y++) {
            pos.set(x, y, z);
            BlockState now = level.getBlockState(pos);
            // Only air, water, falls and mist are replaced, so anything else in the column is
            // kept.
            boolean soft = now.isAir() || now.is(Blocks.WATER) || now.is(falls) || now.is(mist);
            if (!soft) continue;
            Mat m = col[y];
            if (m == null) {
                // Flag 18 is 2 plus 16: clients are told, but neighbours get no shape updates.
                if (now.is(falls) || now.is(mist)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                continue;
            }
            BlockState want = AsgardBlocks.get(m);
            if (now != want) level.setBlock(pos, want, 18);
        }
    }

    /**
     * Lays one column of the missing pieces, in piece order, within the height the
     * pieces span there. Connecting blocks are kept for {@link #settle}.
     */
    private static void layColumn(ServerLevel level, int fromBuild, int x, int z) {
        List<Piece> pieces = pieces(fromBuild);
        int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        for (Piece p : pieces) {
            if (x >= p.box.x0() && x <= p.box.x1() && z >= p.box.z0() && z <= p.box.z1()) {
                y0 = Math.min(y0, p.box.y0());
                y1 = Math.max(y1, p.box.y1());
            }
        }
        // No piece covers this column.
        if (y0 > y1) return;
        y0 = Math.max(y0, level.getMinBuildHeight());
        y1 = Math.min(y1, level.getMaxBuildHeight() - 1);
        if (y0 > y1) return;
        Mat[] col = new Mat[y1 - y0 + 1];
        final int base = y0;
        Box clip = new Box(x, y0, z, x, y1, z);
        for (Piece p : pieces) {
            // Pieces are clipped to this one column; a later piece overwrites col entries an
            // earlier one set.
            p.generate((px, py, pz, m) -> col[py - base] = m, clip);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < col.length; i++) {
            Mat m = col[i];
            // A null entry is left as the world has it.
            if (m == null) continue;
            pos.set(x, base + i, z);
            BlockState want = AsgardBlocks.get(m);
            if (level.getBlockState(pos) != want) level.setBlock(pos, want, 18);
            // Only blocks this pass placed or confirmed are joined to their neighbours later.
            if (m.connects()) SETTLE.add(pos.immutable());
        }
    }

    private static void settle(ServerLevel level) {
        for (BlockPos p : SETTLE) {
            BlockState s = level.getBlockState(p);
            BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
            if (joined != s) level.setBlock(p, joined, 18);
        }
        SETTLE.clear();
    }

    /** Places this chunk's palace spawns. */
    private static void placeSpawns(ServerLevel level, ChunkPos c) {
        // A level at build 1 or above already holds its palace spawns.
        if (data(level).build >= 1) return;
        for (AsgardLayout.Spawn sp : AsgardLayout.get().spawnsFor(c.x, c.z)) {
            if (AsgardLayout.PALACE_SPAWN_KINDS.contains(sp.kind())) {
                PalaceSpawns.place(level, sp, new Vec3(sp.x(), sp.y(), sp.z()));
            }
        }
    }
}
