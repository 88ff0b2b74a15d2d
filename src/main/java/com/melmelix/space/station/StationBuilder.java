package com.melmelix.space.station;

import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.station.gen.StationPlanV1;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Paces block placement so building a station does not stall the server. Private
 *  stations get one job per station with a precomputed cell diff; shared stations
 *  run a single paced build (plus an optional heal pass) bounded by a block and a
 *  wall-time budget per tick. */
@EventBusSubscriber(modid = "melmelix")
public final class StationBuilder {

    /**
     * Cells placed per tick for one private-station job; only the head of the queue advances, so
     * several queued stations build one after another.
     */
    private static final int PER_TICK = 4000;
    /**
     * Guarded by synchronizing on itself; the same monitor also guards megaJob.
     */
    private static final Deque<Job> QUEUE = new ArrayDeque<>();

    private StationBuilder() {}

    /**
     * next is a one-element array so the record can carry a mutable cursor into cells; cells are
     * x, y, z, encoded value, plus a fifth element marking the iron-bar join pass.
     */
    private record Job(int station, int oldMask, int newMask, List<long[]> cells, int[] next,
                       boolean migrate) {}

    public static void queue(MinecraftServer server, Station s) {
        if (s.shared()) { queueMega(s); return; }
        int mask = s.planMask();
        synchronized (QUEUE) {
            for (Job j : QUEUE) {
                // Identical target already queued, so requeueing would only restart the work.
                if (j.station() == s.id() && j.newMask() == mask) return; // already building this
            }
            // At most one job per private station stays queued; a new target replaces the old one
            // and its unfinished progress.
            QUEUE.removeIf(j -> j.station() == s.id()); // supersede a stale build
            // Stations with a v1 layout (v1Mask) and no built mask migrate their existing plot.
            boolean migrate = s.v1Mask >= 0 && s.builtMask < 0;
            // A null old plan makes changes() emit every cell of the new plan and no removals.
            StationPlan.Grid old = migrate ? StationPlanV1.plan(s.v1Mask)
                    : s.builtMask < 0 ? null : StationPlan.plan(s.builtMask, s.builtRev);
            QUEUE.add(new Job(s.id(), s.builtMask, mask, changes(old, StationPlan.plan(mask), migrate), new int[]{0}, migrate));
        }
    }

    // --- shared station: paced build plus optional heal pass ---

    private record MegaJob(int station, long from, long to, int rev,
                           MegaLayout.Diff diff, MegaLayout.Diff heal) {
        /**
         * The build diff runs to completion before the heal pass starts; null means both are
         * finished.
         */
        MegaLayout.Diff current() {
            return !diff.done() ? diff : heal != null && !heal.done() ? heal : null;
        }
        boolean done() { return current() == null; }
        /** 0–1 overall; with a heal pass, the average of both parts. */
        float progress() {
            // Worked example: diff at 1.0 and heal at 0.4 give 0.7.
            return heal == null ? diff.progress() : (diff.progress() + heal.progress()) * 0.5f;
        }
    }
    /**
     * Only one shared build exists at a time; queueing another station replaces it.
     */
    private static MegaJob megaJob;
    private static final int MEGA_PER_TICK = 24_000;
    /**
     * 18,000,000 ns is 18 ms, leaving part of a 50 ms tick for the rest of the server.
     */
    private static final long MEGA_NANOS = 18_000_000; // 18ms wall-time cap per tick
    /** Built shared stations below this layout revision get a heal pass with their next build. */
    static final int HEAL_REV = 3;

    private static void queueMega(Station s) {
        queueMega(s, false);
    }

    /** @param heal also run a heal pass over the layout (claimed quarters are left alone). */
    static void queueMega(Station s, boolean heal) {
        long to = s.repaired();
        int rev = 4;
        // Stations that were built at an older layout revision are healed automatically even
        // without a request.
        boolean healing = heal || (s.builtRepaired >= 0 && s.megaRev < HEAL_REV);
        synchronized (QUEUE) {
            MegaJob cur = megaJob;
            // Skip requeueing the same target and revision unless a heal is wanted and the running
            // job lacks one; a job that already heals is never downgraded.
            if (cur != null && cur.station() == s.id() && cur.to() == to
                    && cur.rev() == rev && (!healing || cur.heal() != null)) return;
            // A replacement job for the same station keeps the heal pass the running job carried.
            if (cur != null && cur.station() == s.id() && cur.heal() != null) healing = true;
            megaJob = new MegaJob(s.id(), s.builtRepaired, to, rev,
                    MegaLayout.diff(s.builtRepaired, s.megaRev, to),
                    healing ? MegaLayout.heal(to) : null);
        }
    }

    /** Queues a heal pass for a shared station; private stations are ignored. */
    public static void heal(MinecraftServer server, Station s) {
        if (s.shared()) queueMega(s, true);
    }

    /** True when a built shared station's layout revision is behind. */
    public static boolean megaStale(Station s) {
        // Compares against 4, the revision queueMega assigns, not against HEAL_REV.
        return s.shared() && s.builtRepaired >= 0 && s.megaRev < 4;
    }

    private static void tickMega(MinecraftServer server) {
        MegaJob job;
        // Read under the lock, then worked on outside it; the finish step only clears megaJob if
        // it still holds this job.
        synchronized (QUEUE) { job = megaJob; }
        if (job == null) return;
        ServerLevel level = server.getLevel(Stations.LEVEL);
        Stations data = Stations.get(server);
        Station s = data.byId(job.station());
        // Drops the job when the level or station is gone instead of retrying every tick.
        if (level == null || s == null) { synchronized (QUEUE) { megaJob = null; } return; }
        BlockPos o = s.plotOrigin();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        long start = System.nanoTime();
        // Array so the placement callback can decrement it.
        int[] budget = {MEGA_PER_TICK};
        // Work until the block budget or the wall-time budget runs out.
        while (budget[0] > 0 && System.nanoTime() - start < MEGA_NANOS && !job.done()) {
            MegaLayout.Diff part = job.current();
            boolean healing = part == job.heal();
            // Steps of at most 2000 cells let the wall-time check run between chunks.
            part.step(Math.min(2000, budget[0]), (x, y, z, v) -> {
                budget[0]--;
                pos.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                if (healing) {
                    // Heal: restore unclaimed cells whose block differs; claimed
                    // quarters stay as their owners left them.
                    if (v > 0 && !claimedQuarters(s, x, y, z)) {
                        BlockState want = StationBlocks.state(v);
                        // Compares blocks only, so a matching block with different properties is
                        // left as is.
                        if (!level.getBlockState(pos).is(want.getBlock())) {
                            // Flag 18 is client update (2) plus no neighbour reactions (16).
                            level.setBlock(pos, want, 18);
                        }
                    }
                } else if (v < 0) {
                    // Removal: only clear blocks that still hold the planned state.
                    if (level.getBlockState(pos) == StationBlocks.state(-v)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                } else {
                    // Place only where the state differs.
                    BlockState want = StationBlocks.state(v);
                    if (level.getBlockState(pos) != want) level.setBlock(pos, want, 18);
                }
            });
        }
        // Unfinished: resume next tick.
        if (!job.done()) return;
        synchronized (QUEUE) { if (megaJob == job) megaJob = null; }
        s.builtRepaired = job.to();
        s.megaRev = job.rev();
        // Records the shared build in the private mask field with bit 30 set; the cast keeps only
        // the low 32 bits of to.
        s.builtMask = 0x40000000 | (int) job.to();
        s.builtRev = 2;
        data.changed();
        for (var hook : StationHooks.AFTER_BUILD) {
            try {
                hook.accept(level, s);
            } catch (RuntimeException e) { LogUtils.getLogger().warn("Station after-build hook failed", e); }
        }
        BlockPos spawn = s.abs(s.layout().spawn());
        for (ServerPlayer p : level.players()) {
            if (!s.inPlot(p.getX(), p.getZ())) continue;
            // Only players now inside blocks are moved; unlike finish(), a shared build never
            // moves everyone.
            if (!level.noCollision(p)) {
                p.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, p.getYRot(), p.getXRot());
            }
        }
        for (Station.Claim c : s.quarters().values()) {
            Quarters.deliver(server, s, c.owner()); // deliver every claimed quarter
        }
        StationNetwork.syncAll(server);
        // Catches repairs made during the build, which the recorded job.to() no longer reflects.
        if (s.repaired() != job.to()) queueMega(s); // the station changed while building: build again
    }

    /** Progress of the shared-station build, 0–1 (1 when idle). */
    public static float megaProgress() {
        // Read without the lock.
        MegaJob j = megaJob;
        return j == null ? 1f : j.progress();
    }

    /** True while this station has a build queued. */
    public static boolean building(int stationId) {
        // Read without the lock; the queue check below takes it.
        MegaJob mj = megaJob;
        if (mj != null && mj.station() == stationId) return true;
        synchronized (QUEUE) {
            for (Job j : QUEUE) if (j.station() == stationId) return true;
        }
        return false;
    }

    /** Cell deltas from the old plan to the new one: added or changed cells, removed
     *  cells (negated encoding), sorted by placement order. On migration, AIR cells are
     *  only written where the old plan had a block. */
    private static List<long[]> changes(StationPlan.Grid old, StationPlan.Grid neu, boolean migrate) {
        List<long[]> out = new ArrayList<>();
        neu.forEach((x, y, z, v) -> {
            // On migration, planned air only clears cells where the old layout had a real block,
            // so player-built blocks in empty areas of the v1 layout survive.
            if (migrate && old != null && StationPlan.mat(v) == SMat.AIR) {
                int o = old.get(x, y, z);
                if (o == 0 || StationPlan.mat(o) == SMat.AIR || StationPlan.mat(o) == SMat.NONE) return;
            }
            if (old == null || old.get(x, y, z) != v) out.add(new long[]{x, y, z, v});
        });
        if (old != null) old.forEach((x, y, z, v) -> { // cells the new plan no longer has
            // Removals carry the old value negated so the builder can check the block still
            // matches before clearing.
            if (neu.get(x, y, z) == 0) out.add(new long[]{x, y, z, -v});
        });
        // Stable sort keeps the iteration order within each placement phase.
        out.sort(Comparator.comparingInt(c -> order(c[3])));
        // Iron bars get a final pass so they connect to their finished neighbours.
        neu.forEach((x, y, z, v) -> {
            // Appended after sorting so these always run last, even after decoration.
            if (StationPlan.mat(v) == SMat.IRON_BARS) out.add(new long[]{x, y, z, v, 1L});
        });
        return out;
    }

    private static boolean claimedQuarters(Station s, int x, int y, int z) {
        int q = Quarters.at(s, x, y, z);
        return q >= 0 && s.quarters().containsKey(q);
    }

    /** Placement order: removals and air first, then structure, attached decoration last. */
    static int order(long v) {
        // Removals (negative) and zero go first so space is cleared before anything is placed.
        if (v <= 0L) return 0;
        switch (StationPlan.mat((int) v)) {
            case AIR:
                return 0;
            case IRON_DOOR:
            case BED:
            case LADDER:
            case TRAPDOOR:
            case BUTTON:
            case LANTERN:
            case BREWING_STAND:
            case FLOWERING_AZALEA:
            case AZALEA:
            case SEAT:
            case END_ROD:
            case LIGHTNING_ROD:
            case FLOOR_LAMP:
            case BUNK_CARPET:
            case BLUE_CARPET:
            case STATION_COMPUTER:
                // Attached or supported blocks wait until the structure they rest on exists.
                return 2;
            default:
                return 1;
        }
    }

    /** Advances the shared build, then up to PER_TICK cells of the first queued job. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickMega(event.getServer());
        Job job;
        synchronized (QUEUE) { job = QUEUE.peek(); }
        if (job == null) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(Stations.LEVEL);
        Stations data = Stations.get(server);
        Station s = data.byId(job.station());
        if (level == null || s == null) {
            synchronized (QUEUE) { QUEUE.remove(job); }
            return;
        }
        BlockPos o = s.plotOrigin();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Worked example: at cursor 8000 with 10000 cells, this tick runs cells 8000 to 9999.
        int end = Math.min(job.cells().size(), job.next()[0] + PER_TICK);
        for (int i = job.next()[0]; i < end; i++) {
            long[] c = job.cells().get(i);
            pos.set(o.getX() + (int) c[0], o.getY() + (int) c[1], o.getZ() + (int) c[2]);
            int v = (int) c[3];
            if (c.length > 4) {
                // Join pass: reshape iron bars now that their neighbours exist.
                BlockState cur = level.getBlockState(pos);
                if (cur.is(Blocks.IRON_BARS)) {
                    BlockState joined = Block.updateFromNeighbourShapes(cur, level, pos);
                    if (joined != cur) level.setBlock(pos, joined, 18);
                }
                continue;
            }
            if (v < 0) {
                // Only clear blocks that still hold the planned state.
                if (level.getBlockState(pos) == com.melmelix.space.station.StationBlocks.state(-v)) {
                    // UPDATE_CLIENTS without neighbour updates, matching the placement flag of 18
                    // apart from the no-reaction bit.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                continue;
            }
            if (level.getBlockState(pos) != com.melmelix.space.station.StationBlocks.state(v)) level.setBlock(pos, com.melmelix.space.station.StationBlocks.state(v), 18);
        }
        // Cursor advances even if the job was superseded meanwhile; that job is no longer in the
        // queue.
        job.next()[0] = end;
        if (end < job.cells().size()) return;
        synchronized (QUEUE) { QUEUE.remove(job); }
        finish(server, level, data, s, job.newMask(), job.migrate());
    }

    private static void finish(MinecraftServer server, ServerLevel level, Stations data, Station s,
                               int mask, boolean migrated) {
        // Records the new mask only after every cell has been placed.
        data.built(s, mask);
        for (var hook : StationHooks.AFTER_BUILD) {
            try {
                hook.accept(level, s);
            } catch (RuntimeException e) { LogUtils.getLogger().warn("Station after-build hook failed", e); }
        }
        BlockPos spawn = s.abs(s.layout().spawn());
        for (ServerPlayer p : level.players()) {
            if (!s.inPlot(p.getX(), p.getZ())) continue;
            // Players on a migrated plot, or stuck inside new blocks, move to the spawn.
            if (migrated || !level.noCollision(p)) {
                p.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, p.getYRot(), p.getXRot());
            }
            p.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
        // Notify the owner if online.
        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner());
        if (owner != null) {
            owner.displayClientMessage(Component.translatable(
                    "message.melmelix.station.built",
                    Component.translatable("gui.melmelix.station.tier." + s.tier())
            ).withStyle(ChatFormatting.AQUA), false);
        }
        StationNetwork.syncAll(server);
    }

    /** Requeues shared stations whose build is behind or was never recorded. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        for (Station s : Stations.get(server).all()) {
            // Goes through queue(), which sends shared stations to queueMega.
            if (s.shared() && (s.builtRepaired != s.repaired() || s.builtMask < 0)) queue(server, s);
        }
    }

    // Pending jobs are dropped on shutdown.
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Nothing is persisted; unfinished builds leave built fields unchanged and only shared
        // stations are requeued at start.
        synchronized (QUEUE) { QUEUE.clear(); megaJob = null; }
    }

}
