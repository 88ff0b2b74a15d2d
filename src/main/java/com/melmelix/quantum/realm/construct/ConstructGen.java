package com.melmelix.quantum.realm.construct;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.chronopolis.ChronopolisGen;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Writes the Construct into the level.
 *
 * <p>{@link ConstructPlan#build} fills a {@link ChronoBuf} with the chunk's part of the site as pure
 * data, and this writes it into the chunk. Each written chunk gets a sentinel block at its corner;
 * a {@link #QUEUE} catches up site chunks that exist but carry no sentinel yet.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ConstructGen {

    private ConstructGen() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Height of the sentinel at the corner of each written chunk. */
    static final int SENTINEL_Y = -190;

    /** Height of the sentinel in chunks written by an older build. */
    static final int OLD_SENTINEL_Y = 6;

    /** The block that marks a chunk as written. */
    static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();

    /** Loot table for the chests the plan places. */
    public static final ResourceKey<LootTable> LOOT =
        ResourceKey.create(Registries.LOOT_TABLE, MelmeLixMod.id("chests/construct"));

    /* ------------------------------------------------------------------------- chunk write */

    /** Population hook: writes only chunks the plan touches. */
    public static void populate(WorldGenLevel level, ChunkPos chunk) {
        // Chunks outside the plan get no sentinel either, so the recovery scan never enqueues
        // them.
        if (!ConstructPlan.touches(chunk.x, chunk.z)) return;
        write(level, chunk, Block.UPDATE_CLIENTS);
    }

    /**
     * Paints the Construct into one chunk, setting only the blocks that differ from what is
     * already there.
     */
    static void write(LevelAccessor level, ChunkPos chunk, int flags) {
        // The buffer is filled fresh for every call; nothing is kept between chunks.
        ChronoBuf b = new ChronoBuf(chunk.x, chunk.z);
        ConstructPlan.build(b);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The write is clamped to y -192..255 and to the level's build range, so plan cells
        // outside either are dropped.
        int minY = Math.max(level.getMinBuildHeight(), -192);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Only the column's used span is walked, from the plan's lowest to highest cell;
                // an empty column gives a span with top below y and writes nothing.
                int y = Math.max(minY, b.lowest(lx, lz));
                int top = Math.min(maxY, b.highest(lx, lz));
                for (; y <= top; y++) {
                    short id = b.raw(lx, y, lz);
                    // -1 marks a cell the plan leaves untouched
                    if (id == -1) continue;
                    BlockState s = ChronopolisGen.state(id);
                    pos.set(b.x0 + lx, y, b.z0 + lz);
                    // Block states are shared instances, so reference comparison is enough here,
                    // and skipping equal states avoids needless updates.
                    if (level.getBlockState(pos) != s) level.setBlock(pos, s, flags);
                }
            }
        }

        // The sentinel, and the loot. Both are written unconditionally.
        level.setBlock(pos.set(b.x0, SENTINEL_Y, b.z0), SENTINEL, flags);
        // Each chest's loot seed is derived from its position alone, so rewriting the same chunk
        // gives the same loot roll.
        for (int[] c : b.chests) {
            BlockPos at = new BlockPos(c[0], c[1], c[2]);
            RandomizableContainer.setBlockEntityLootTable(level,
                RandomSource.create(at.asLong() * 0x9E3779B97F4A7C15L ^ 0xC0457229L), at, LOOT);
        }
    }

    /* --------------------------------------------------- recovery for older worlds */

    /**
     * Site chunks whose corner is missing its sentinel, drained one every four ticks. Filled from
     * a periodic scan while a player is near the site, and emptied in {@link #onServerStopped}.
     */
    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    /**
     * Mirrors the queue as packed chunk longs so a chunk is queued at most once; both must be
     * changed together.
     */
    private static final Set<Long> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        // The realm level may be absent, and with no players present nothing is scanned or
        // drained.
        if (level == null || level.players().isEmpty()) return;
        int now = event.getServer().getTickCount();

        // Scan only when somebody is near the site.
        if (now % 40 == 27) {
            boolean near = false;
            for (ServerPlayer p : level.players()) {
                if (ConstructSite.dist(p.getX(), p.getZ()) < 536.0) {
                    near = true;
                    break;
                }
            }
            if (near) scan(level);
        }

        // At most one chunk is written every four ticks, to spread the cost of a full chunk write.
        if (now % 4 != 2 || QUEUE.isEmpty()) return;
        ChunkPos c = QUEUE.poll();
        // Removed from the set before the checks, so a chunk dropped here can be queued again by a
        // later scan.
        QUEUED.remove(c.toLong());
        // The chunk can unload, or gain its sentinel, while it sits in the queue: check again.
        if (!level.hasChunk(c.x, c.z) || level.getBlockState(new BlockPos(c.getMinBlockX(), SENTINEL_Y,
                c.getMinBlockZ())).is(Blocks.REINFORCED_DEEPSLATE)) return;
        try {
            BlockPos old = new BlockPos(c.getMinBlockX(), OLD_SENTINEL_Y, c.getMinBlockZ());
            // A chunk touched by the Foundry is fully rewritten even if the old sentinel is
            // present.
            if (level.getBlockState(old).is(Blocks.REINFORCED_DEEPSLATE)
                    && !FoundrySite.touchesChunk(c.x, c.z)) {
                // Already written by an older build and clear of the Foundry: only add the new sentinel.
                level.setBlock(new BlockPos(c.getMinBlockX(), SENTINEL_Y, c.getMinBlockZ()), SENTINEL,
                    Block.UPDATE_CLIENTS);
            } else {
                write(level, c, Block.UPDATE_CLIENTS);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("The Construct: couldn't write {} into an older world", c, e);
        }
    }

    /** Enqueues every loaded site chunk that the plan touches but that carries no sentinel. */
    private static void scan(ServerLevel level) {
        int[] f = ConstructSite.footprint();
        // Footprint bounds are block coordinates; the shift turns them into chunk coordinates,
        // flooring towards negative infinity, so negative coordinates map to the right chunk.
        for (int cx = f[0] >> 4; cx <= f[2] >> 4; cx++) {
            for (int cz = f[1] >> 4; cz <= f[3] >> 4; cz++) {
                if (!ConstructPlan.touches(cx, cz) || !level.hasChunk(cx, cz)) continue;
                long k = ChunkPos.asLong(cx, cz);
                if (QUEUED.contains(k)) continue;
                if (level.getBlockState(new BlockPos(cx << 4, SENTINEL_Y, cz << 4))
                        .is(Blocks.REINFORCED_DEEPSLATE)) continue;
                QUEUE.add(new ChunkPos(cx, cz));
                QUEUED.add(k);
            }
        }
    }

    /** Clears the queue when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The queue is static, so without this a restarted server in the same process would still
        // carry chunks from the previous world.
        QUEUE.clear();
        QUEUED.clear();
    }
}
