package com.melmelix.space.site;

import com.melmelix.registry.ModFeatures;
import com.melmelix.space.SpaceSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Space chunks saved before Asgard existed get Asgard added when they load.
 * A chunk read from disk that lies in Asgard's column but whose biome is still
 * not Asgard is queued; one queued chunk per level tick has its biomes refilled
 * from the biome source and the Asgard realm feature placed on it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OldSpaceChunks {
    private OldSpaceChunks() {}

    /** Chunks waiting for Asgard, oldest first. */
    private static final ArrayDeque<Long> QUEUE = new ArrayDeque<>();
    /** Queued already, so a chunk that unloads and comes straight back queues once, not twice. */
    private static final Set<Long> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only chunks read from disk; new chunks are generated with Asgard already.
        if (level.dimension() != SpaceSystem.SPACE || event.isNewChunk()
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        ChunkPos c = chunk.getPos();
        // Only Asgard's column, and only while its biome is not Asgard yet.
        if (!SpaceSites.inAsgardColumn(c.getMiddleBlockX(), c.getMiddleBlockZ())
                || isAsgards(chunk)) {
            return;
        }
        // Chunks are keyed by their packed long, so the queue and the set hold a plain number per
        // chunk and no chunk object is kept alive.
        long key = c.toLong();
        // The lock keeps QUEUE and QUEUED in step; a key is in the set exactly while it waits in
        // the queue.
        synchronized (QUEUE) {
            if (QUEUED.add(key)) {
                QUEUE.add(key);
            }
        }
    }

    /**
     * Samples one biome cell at the chunk's middle, at block height 120; a chunk already holding
     * Asgard there counts as done.
     */
    private static boolean isAsgards(LevelChunk chunk) {
        ChunkPos c = chunk.getPos();
        return chunk.getNoiseBiome(QuartPos.fromBlock(c.getMiddleBlockX()), QuartPos.fromBlock(120),
                QuartPos.fromBlock(c.getMiddleBlockZ())).is(SpaceBiomeSource.ASGARD);
    }

    /**
     * Handles at most one chunk per Space tick, so a burst of old chunks is spread over many
     * ticks.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != SpaceSystem.SPACE) {
            return;
        }
        Long key;
        synchronized (QUEUE) {
            // The key leaves QUEUED together with the queue, so the same chunk can be queued again
            // if it loads later.
            key = QUEUE.poll();
            if (key != null) {
                QUEUED.remove(key);
            }
        }
        if (key == null) {
            return;
        }
        ChunkPos c = new ChunkPos(key);
        // Only a chunk that is loaded right now; otherwise it is queued again on its next load.
        LevelChunk chunk = level.getChunkSource().getChunkNow(c.x, c.z);
        // A chunk that already reads as Asgard by now is skipped, so it is never built twice.
        if (chunk == null || isAsgards(chunk)) {
            return;
        }
        try {
            // Retag the column's biomes, then build the realm on it.
            chunk.fillBiomesFromNoise(level.getChunkSource().getGenerator().getBiomeSource(),
                    level.getChunkSource().randomState().sampler());
            // Marks the chunk so the refilled biomes are written back to disk.
            chunk.setUnsaved(true);
            // The feature is placed at the chunk's corner at y 0 with the level's own random, not
            // a seeded one.
            ModFeatures.ASGARD_REALM.get().place(new FeaturePlaceContext(Optional.empty(), level,
                    level.getChunkSource().getGenerator(), level.getRandom(),
                    new BlockPos(c.getMinBlockX(), 0, c.getMinBlockZ()), NoneFeatureConfiguration.INSTANCE));
        } catch (RuntimeException e) {
            // A failure is logged and the chunk is dropped from the queue; it is tried again only
            // if it loads once more.
            LogUtils.getLogger().warn("Space: couldn't build Asgard into the old chunk {}", c, e);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both collections are cleared together so no chunk of one world is worked on in the next.
        synchronized (QUEUE) {
            QUEUE.clear();
            QUEUED.clear();
        }
    }
}
