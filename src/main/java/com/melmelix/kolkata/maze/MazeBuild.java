package com.melmelix.kolkata.maze;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataPalette;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Rebuilds Kolkata's lower area when it predates the maze.
 *
 * <p>The layout comes from {@link MazePlan} and the realm's planned states. Work is spread over
 * server ticks: every second tick places {@link #COLS} columns of the maze box, with
 * {@code setBlock} flags {@code 18}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MazeBuild {

    private MazeBuild() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Columns placed per working tick. */
    static final int COLS = 3;

    /** Next column to place, in plan x. {@code Integer.MAX_VALUE} means the box is restored. */
    private static int next = -1;
    /**
     * Set by check and each cleared once its part has been rebuilt.
     */
    private static boolean lab, lair;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Work runs only while KolkataTrip reports busy; otherwise the rebuild waits, keeping its
        // place.
        if (next == Integer.MAX_VALUE || !KolkataTrip.busy()) return;
        ServerLevel level = event.getServer().getLevel(Kolkata.KEY);
        // Only even server ticks do work, which halves the load.
        if (level == null || event.getServer().getTickCount() % 2 != 0) return;

        if (next < 0) check(level);
        else slice(level, COLS);
    }

    /**
     * Find out what, if anything, needs doing. The maze is stale when its marker block differs
     * from the planned state; the lab is rebuilt when the block at its exit is not air.
     */
    private static void check(ServerLevel level) {
        int[] m = MazePlan.marker();
        BlockPos at = new BlockPos(6144 + m[0], m[1], m[2]);
        // Loading the chunk makes sure the read below sees real blocks rather than an unloaded
        // default.
        level.getChunk(at);
        BlockState want = KolkataPalette.state(MazePlan.at(m[0], m[1], m[2]));
        BlockPos exit = new BlockPos(6357, 10, -79 + 6 * MazePlan.LINK_J[0] + 3);
        level.getChunk(exit);
        lab = !level.getBlockState(exit).isAir();
        // A marker with no planned state never counts as stale.
        lair = want != null && level.getBlockState(at) != want;
        if (!lair && !lab) {
            next = Integer.MAX_VALUE;
            return;
        }
        LOG.info("Infinity Bound: Kolkata's lower area predates the maze (v{}); rebuilding {}{}",
                1, lair ? "the maze" : "", lab ? " the lab" : "");
        // If only the lab needs rebuilding, the column cursor starts past the box end, so slice
        // finishes once the lab is done.
        next = lair ? MazePlan.BOX[0] : MazePlan.BOX[3] + 1;
    }

    /**
     * One step of the rebuild: the lab, then the lairs, then up to {@code budget} maze columns.
     * Returns true when the whole rebuild has just finished.
     */
    private static boolean slice(ServerLevel level, int budget) {
        Realm realm = Realm.of(Kolkata.KEY);
        if (realm == null) {
            next = Integer.MAX_VALUE;
            return true;
        }
        // The lab and the lairs each take a whole working tick before any maze column is placed.
        if (lab) {
            lab = false;
            box(level, realm, 188, 8, 16, 213, 16, 42);
            return false;
        }
        if (lair) {
            lair = false;
            for (int k = 0; k < MazePlan.LAIRS.length; k++) {
                int[] b = MazePlan.lairBox(k);
                box(level, realm, b[0], b[1], b[2], b[3], b[4], b[5]);
            }
            return false;
        }
        int[] b = MazePlan.BOX;
        // Both the budget and the box's last column bound the loop, and next keeps its value
        // between ticks.
        for (int k = 0; k < budget && next <= b[3]; k++, next++) {
            box(level, realm, next, b[1], b[2], next, b[4], b[5]);
        }
        if (next > b[3]) {
            next = Integer.MAX_VALUE;
            return true;
        }
        return false;
    }

    /**
     * Set every block between two box corners to the realm's planned state, air where it has none,
     * touching only blocks that differ.
     */
    private static void box(ServerLevel level, Realm realm, int px0, int y0, int z0,
                            int px1, int y1, int z1) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int px = px0; px <= px1; px++) {
            int x = 6144 + px;
            for (int z = z0; z <= z1; z++) {
                // The chunk is loaded once per x–z column, not once per block.
                level.getChunk(x >> 4, z >> 4);
                for (int y = y0; y <= y1; y++) {
                    BlockState s = realm.at(x, y, z);
                    BlockState want = s == null ? air : s;
                    at.set(x, y, z);
                    // Flags 18 are 2 | 16: clients are told, but neighbours are not updated, so no
                    // block reacts as the rebuild goes on.
                    if (level.getBlockState(at) != want) level.setBlock(at, want, 18);
                }
            }
        }
    }

    /** Force the whole rebuild now. */
    static void finish(ServerLevel level) {
        if (next == Integer.MAX_VALUE) return;
        if (next < 0) check(level);
        while (next != Integer.MAX_VALUE) slice(level, 16);
    }

    /** Check again on the next server start. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reset because the static state outlives a single server in the same JVM.
        next = -1;
    }
}
