package com.melmelix.space.titan;

import com.melmelix.world.ArtifactRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Reapplies layout changes to a city that is already standing.
 *
 * <p>When the stored city version is older than the current plan, this walks
 * the chunks around the centre one per server tick — clear, then build.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TitanRebuild {

    /**
     * Rebuild clears and rewrites only this band, so anything below 66 such as terrain is left
     * alone.
     */
    private static final int FROM_Y = 66;
    private static final int TO_Y = 330;

    /**
     * Not used in this class.
     */
    static final int REACH = 364;

    private static final Deque<long[]> QUEUE = new ArrayDeque<>();
    /**
     * Checked once per server run; reset in onServerStopped so the next start checks again.
     */
    private static boolean checked;

    private TitanRebuild() {}

    static final String KEY = "titan_city_version";

    /** The city has been built — stamp the current plan version on the registry. */
    static void built(ServerLevel level) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        synchronized (registry) {
            // The plan version is stored in the claimedChunk field of a named registry entry; 1 is
            // the current version.
            registry.entry(KEY).claimedChunk = 1L;
            registry.setDirty();
        }
    }

    private static long version(ServerLevel level) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(level).all().get(KEY);
        // MIN_VALUE marks a world that never had the city stamped.
        return e == null ? Long.MIN_VALUE : e.claimedChunk;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs only while players are in Titan, so the rebuild pauses when it is empty.
        if (level.dimension() != TitanCity.DIMENSION || level.players().isEmpty()) return;

        if (!checked) {
            checked = true;
            long v = version(level);
            // No stamp at all: nothing is rebuilt.
            if (v != Long.MIN_VALUE && v < 1L) {
                LogUtils.getLogger().info("Titan: rebuilding the city (plan v{} -> v{})", v, 1);
                // A chunk radius of 22 covers 352 blocks, past the 300-block city radius.
                int r = 22;
                for (int x = -r; x <= r; x++)
                    for (int z = -r; z <= r; z++)
                        if (x * x + z * z <= r * r) QUEUE.add(new long[]{x, z});
            }
        }

        // One chunk per tick.
        if (QUEUE.isEmpty()) return;
        long[] c = QUEUE.poll();
        // Spreading the work over ticks keeps each tick to one chunk of about 16 * 16 * 265
        // blocks.
        rebuild(level, (int) c[0], (int) c[1]);

        if (QUEUE.isEmpty()) {
            // Stamped only after the last chunk, so a server stop mid-rebuild leaves the old
            // version and the whole rebuild restarts next run.
            built(level);
        }
    }

    private static void rebuild(ServerLevel level, int cx, int cz) {
        // Forces generation so the writes that follow do not land on a chunk that is only partly
        // generated.
        level.getChunk(cx, cz); // load the chunk fully before writing
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int x = cx << 4; x < (cx << 4) + 16; x++)
            for (int z = cz << 4; z < (cz << 4) + 16; z++)
                for (int y = FROM_Y; y <= TO_Y; y++) {
                    pos.set(x, y, z);
                    // Only blocks that are not air yet need clearing.
                    if (!level.getBlockState(pos).isAir()) level.setBlock(pos, air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }

        // Uses the same writer as worldgen, so the rebuilt city matches a freshly generated one.
        TitanFeature.write(level, cx, cz, FROM_Y, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise carry over into the next world opened in the same process.
        QUEUE.clear();
        checked = false;
    }
}
