package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumRealm;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Fills Chronopolis into the surface, two ways, because it has to be there on
 * worlds that were created before it was.
 * <p>
 * {@link #populate} runs inside surface generation on a new world. {@link
 * #onServerTick} notices when a player is near the city and writes it in
 * chunk by chunk, one every four ticks. Nothing depends on which one did it —
 * the sentinel block at {@link #SENTINEL_Y} is the answer to "has it been done
 * here yet", whoever lays it down.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChronopolisGen {

    private ChronopolisGen() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Y of the sentinel block that marks a chunk as written. */
    static final int SENTINEL_Y = ChronopolisSite.L - 37;

    /**
     * Heights where older builds placed the sentinel. A chunk marked at one of
     * them is rewritten, but its kept blocks, loot and spawns are left alone.
     */
    static final int OLD_SENTINEL_Y = 2;
    static final int OLD_SENTINEL_Y2 = 3;
    static final int OLD_SENTINEL_Y3 = 4;

    /*
     * ── the doctor's things ──────────────────────────────────────────────
     *
     * The helmet, the signal device, the lab coat and the chests. A rewrite
     * writes everything in the chunk, so these are passed over and stand where
     * they are.
     */

    /** Block ids that name what the doctor left here rather than what the city is.
     *  Decided from the spec string and cached per id. */
    private static final ConcurrentHashMap<Short, Boolean> KEPT = new ConcurrentHashMap<>();

    /**
     * The cache only grows, so a spec is matched once per id; the helmet, signal device, lab coat
     * and any vanilla chest all count as kept.
     */
    private static boolean kept(short id) {
        return KEPT.computeIfAbsent(id, k -> {
            var s = ChronoBuf.spec(k);
            return s.contains("ruined_helmet") || s.contains("pym_signal_device")
                    || s.contains("pym_lab_coat") || s.contains("minecraft:chest");
        });
    }

    static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();

    /** Loot table for the city's chests. */
    public static final ResourceKey<LootTable> LOOT =
            ResourceKey.create(Registries.LOOT_TABLE,
                    MelmeLixMod.id("chests/chronopolis"));

    /*
     * ── state cache ──────────────────────────────────────────────────────
     *
     * One parse per distinct spec. Stored as an array indexed by id so the hot
     * path (every voxel of every chunk) does no hashing.
     */

    private static volatile BlockState[] STATES = new BlockState[0];

    /**
     * Double-checked cache: the fast path reads the volatile array without a lock, and misses are
     * filled under the class lock. A new array is published only after its slot is set, so a
     * reader never sees a half-built one.
     */
    public static BlockState state(int id) {
        var arr = STATES;
        if (id < arr.length && arr[id] != null) return arr[id];
        synchronized (ChronopolisGen.class) {
            arr = STATES;
            if (id >= arr.length) {
                // Grows to at least the buffer's id count plus 32 headroom, so a run of new ids
                // costs one copy rather than one per id.
                var grown = new BlockState[Math.max(id + 1, ChronoBuf.count() + 32)];
                System.arraycopy(arr, 0, grown, 0, arr.length);
                arr = grown;
            }
            if (arr[id] == null) {
                var spec = ChronoBuf.spec(id);
                BlockState s;
                try {
                    s = BlockStateParser.parseForBlock(
                            BuiltInRegistries.BLOCK.asLookup(), spec, false).blockState();
                } catch (Exception e) {
                    //A bad spec should cost us one block rendered as stone, not
                    //the chunk.
                    LOGGER.error("Chronopolis: bad block '{}'", spec, e);
                    // A failed parse is cached as stone too, so the error is logged once per id,
                    // not once per voxel.
                    s = Blocks.STONE.defaultBlockState();
                }
                arr[id] = s;
            }
            STATES = arr;
            return arr[id];
        }
    }

    /*
     * ── surface generation (new worlds) ───────────────────────────────────
     */

    /**
     * Writes the city into a chunk during surface generation of a new world,
     * with {@code setBlock} flag 2.
     */
    public static void populate(WorldGenLevel level, ChunkPos chunk) {
        // Chunks outside the plan's reach cost one check and nothing else.
        if (!ChronopolisPlan.touches(chunk.x, chunk.z)) return;
        write(level, chunk, 2);
    }

    /**
     * One chunk, one buffer. {@code flags} is passed straight to
     * {@code setBlock}; both callers use 2.
     */
    static void write(LevelAccessor level, ChunkPos chunk, int flags) {
        var b = new ChronoBuf(chunk.x, chunk.z);
        // The buffer is built fresh per chunk, so the cost of the plan is paid on every write,
        // including a refresh.
        ChronopolisPlan.build(b, QuantumRealm::surfaceY);

        var pos = new BlockPos.MutableBlockPos();
        //A chunk carrying an older build's sentinel is a refresh: the doctor's
        //things are left in place and no loot or spawns are added again.
        boolean refresh = level.getBlockState(pos.set(b.x0, OLD_SENTINEL_Y, b.z0)).is(Blocks.REINFORCED_DEEPSLATE)
                || level.getBlockState(pos.set(b.x0, OLD_SENTINEL_Y2, b.z0)).is(Blocks.REINFORCED_DEEPSLATE)
                || level.getBlockState(pos.set(b.x0, OLD_SENTINEL_Y3, b.z0)).is(Blocks.REINFORCED_DEEPSLATE);
        //Clamp to the build height.
        int minY = Math.max(level.getMinBuildHeight(), SENTINEL_Y - 2);
        // Nothing above y 255 is written, whatever the level allows.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++) {
                //Only the occupied span of the column.
                int y = Math.max(minY, b.lowest(lx, lz));
                int top = Math.min(maxY, b.highest(lx, lz));
                for (; y <= top; y++) {
                    short id = b.raw(lx, y, lz);
                    // -1 marks a voxel the plan leaves untouched; whatever the world has there
                    // stays.
                    if (id == -1) continue;
                    if (refresh && kept(id)) continue;
                    var s = state(id);
                    pos.set(b.x0 + lx, y, b.z0 + lz);
                    // Writes only changed blocks, which keeps a rewrite from firing updates over
                    // the whole unchanged city.
                    if (level.getBlockState(pos) != s) level.setBlock(pos, s, flags);
                }
            }

        //The sentinel goes in last, so a half-written chunk looks unwritten and
        //is done again.
        level.setBlock(pos.set(b.x0, SENTINEL_Y, b.z0), SENTINEL, flags);
        // A refreshed chunk already had its loot and stragglers the first time, so stopping here
        // avoids doubling them.
        if (refresh) return;

        //Each chest's loot seed is derived from its position.
        for (int[] c : b.chests) {
            var at = new BlockPos(c[0], c[1], c[2]);
            RandomizableContainer.setBlockEntityLootTable(level,
                    RandomSource.create(at.asLong() * 0x9E3779B97F4A7C15L ^ 0xC4120226L), at, LOOT);
        }

        // During generation the level is a WorldGenLevel and the real ServerLevel sits behind it;
        // on the tick path it is the ServerLevel itself.
        var server = level instanceof WorldGenLevel w ? w.getLevel() : (ServerLevel) level;
        var access = (ServerLevelAccessor) level;
        for (var s : b.spawns) {
            // Only stragglers are spawned here; spawns of any other kind are skipped.
            if (!s.kind().equals("straggler")) continue;
            var e = ChronoRegistry.STRAGGLER.get().create(server);
            if (e == null) continue;
            //The variant is set before finalizeSpawn and applied again after it.
            e.setup(s.variant());
            e.moveTo(s.x(), s.y(), s.z(), s.yaw(), 0);
            e.setYHeadRot(s.yaw());
            e.yBodyRot = s.yaw();
            e.finalizeSpawn(access, access.getCurrentDifficultyAt(
                    BlockPos.containing(s.x(), s.y(), s.z())),
                    MobSpawnType.STRUCTURE, null);
            // Applied a second time so the variant wins over anything finalizeSpawn changed.
            e.setup(s.variant());
            level.addFreshEntity(e);
        }
    }

    /*
     * ── retroactive top-up (existing worlds) ──────────────────────────────
     */

    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    /**
     * Mirrors the queue's chunk keys so a scan can test for a duplicate without walking the deque.
     */
    private static final Set<Long> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var level = QuantumRealm.level(event.getServer());
        // No players means no scan and no drain, so the queue waits untouched until someone
        // enters.
        if (level == null || level.players().isEmpty()) return;
        int now = event.getServer().getTickCount();

        //Scan every two seconds, and only while a player is near the city.
        if (now % 40 == 13) {
            boolean near = false;
            for (var p : level.players())
                if (ChronopolisSite.dist(p.getX(), p.getZ()) < 1272.0) {
                    near = true; break;
                }
            if (near) scan(level);
        }

        //Five chunks a second at most.
        if (now % 4 == 0 && !QUEUE.isEmpty()) {
            var c = QUEUE.poll();
            // Removed from the set before the checks, so a skipped or failed chunk can be queued
            // again by a later scan.
            QUEUED.remove(c.toLong());
            //Skip chunks that are unloaded or already carry the sentinel.
            if (!level.hasChunk(c.x, c.z)) return;
            if (level.getBlockState(new BlockPos(c.getMinBlockX(), SENTINEL_Y, c.getMinBlockZ()))
                    .is(Blocks.REINFORCED_DEEPSLATE)) return;
            //One chunk failing to take must not strand the ones behind it. The
            //scan will ask again.
            try { write(level, c, 2); } catch (RuntimeException e) {
                LOGGER.warn("Chronopolis: couldn't write {} into an older world", c, e);
            }
        }
    }

    private static void scan(ServerLevel level) {
        for (var p : level.players()) {
            int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
            // A square of 25 by 25 chunks, only loaded ones considered, so no chunk is loaded just
            // to be checked.
            int r = 12;
            for (int cx = pcx - r; cx <= pcx + r; cx++)
                for (int cz = pcz - r; cz <= pcz + r; cz++) {
                    if (!ChronopolisPlan.touches(cx, cz) || !level.hasChunk(cx, cz)) continue;
                    long k = ChunkPos.asLong(cx, cz);
                    if (QUEUED.contains(k)) continue;
                    if (level.getBlockState(new BlockPos(cx << 4, SENTINEL_Y, cz << 4))
                            .is(Blocks.REINFORCED_DEEPSLATE)) continue;
                    QUEUE.add(new ChunkPos(cx, cz));
                    QUEUED.add(k);
                }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both are static and outlive a world; clearing them keeps positions from one save out of
        // the next.
        QUEUE.clear();
        QUEUED.clear();
    }
}
