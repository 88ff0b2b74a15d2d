package com.melmelix.power;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.world.StoryProtection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Queued block removal. Large removals are not done at once; each is a queued
 * job that the server drains a limited number of blocks per level per tick.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Shred {
    private Shred() {}

    // Per level and tick, shared by all queued jobs.
    private static final int REMOVE_BUDGET = 3000;   // blocks actually changed
    /**
     * The check budget bounds scanning cost even where most cells are air or protected and nothing
     * is removed; the remove budget alone would let a sparse job scan without end.
     */
    private static final int CHECK_BUDGET = 20000;   // cells examined

    // Past this many queued jobs per level the oldest are dropped.
    private static final int MAX_JOBS = 2000;

    private static final BlockState[] SCORCH = {
            Blocks.BASALT.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.SMOOTH_BASALT.defaultBlockState()};

    /**
     * Keyed by identity, since a level object stands for one loaded dimension; entries go on
     * unload and server stop.
     */
    private static final Map<ServerLevel, ArrayDeque<Job>> QUEUES = new IdentityHashMap<>();

    // Blob shapes cached by their radii; at most 24, least recently used dropped.
    private static final Map<Long, int[]> SHAPES =
            new LinkedHashMap<Long, int[]>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, int[]> e) {
                    return size() > 24;
                }
            };

    /** The cause attached to jobs queued right now, if any. */
    private static Entity adding;
    /** The cause of the job running right now, if any. */
    private static Entity running;

    /**
     * Queue the work done inside {@code queue} on behalf of an entity. Scopes
     * nest, and the scope is closed even if {@code queue} throws.
     */
    public static void as(Entity cause, Runnable queue) {
        // Restores the previous cause on exit, so nested calls end with the outer cause still set.
        try (var ignored = by(cause)) {
            queue.run();
        }
    }

    /** As {@link #as}, with the queueing spread across statement boundaries. */
    public static Scope by(Entity cause) {
        // Saved so close() puts back the outer scope's cause rather than clearing it.
        Entity was = adding;
        adding = cause;
        return () -> adding = was;
    }

    /** An open {@link #by} scope; {@link #close} cannot throw. */
    public interface Scope extends AutoCloseable {
        @Override void close();
    }

    /** A job run with its cause set as the breaking entity. */
    private record Caused(Job job, Entity cause) implements Job {
        @Override public int run(ServerLevel level, int checks, int[] removed, int removeBudget) {
            // Saved and restored in finally so a throwing job never leaves its cause set for the
            // next one.
            Entity was = running;
            running = cause;
            try {
                return job.run(level, checks, removed, removeBudget);
            } finally {
                running = was;
            }
        }
    }

    /** A unit of demolition: run a little, report a negative value once finished. */
    private interface Job {
        /**
         * @param checks checks it may make this tick.
         * @param removed single-element counter of blocks removed this tick.
         * @return checks used, or {@code -1 - used} when finished.
         */
        int run(ServerLevel level, int checks, int[] removed, int removeBudget);
    }

    // -------------------------------------------------------------- queuing

    /** Remove a swept tube: a capsule of {@code radius} between two points. */
    public static void tube(ServerLevel level, Vec3 start, Vec3 end, double radius) {
        tube(level, start, end, radius, ModRules.destructive(level));
    }

    /** As {@link #tube}, with the destruction rule decided once at the source. */
    public static void tube(ServerLevel level, Vec3 start, Vec3 end, double radius, boolean destructive) {
        // Work near a warding Doom Entity is refused whole; the extra 3 blocks keep the sweep's
        // edge clear of it.
        if (!destructive || radius <= 0 || DoomEntity.wards(level, start, radius + 3)
                || DoomEntity.wards(level, end, radius + 3)) return;
        add(level, new Tube(start, end, radius));
    }

    /** Clear an axis-aligned box, corner to corner inclusive. */
    public static void box(ServerLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (!ModRules.destructive(level) || maxX < minX || maxY < minY || maxZ < minZ) return;
        // Ward test uses the box's horizontal centre at its lowest y and half its wider side, plus
        // the same 3-block margin.
        if (DoomEntity.wards(level, new Vec3((minX + maxX) / 2.0, minY, (minZ + maxZ) / 2.0),
                Math.max(maxX - minX, maxZ - minZ) / 2.0 + 3)) return;
        // A negative radius marks a box: every cell between the corners.
        add(level, new Tube(new Vec3(minX, minY, minZ), new Vec3(maxX + 1, maxY + 1, maxZ + 1), -1));
    }

    /**
     * Clear an ellipsoid around {@code centre}, its edge roughened by {@code jag};
     * with {@code scorch} part of the lower shell turns to scorched stone instead
     * of air.
     */
    public static void blob(ServerLevel level, Vec3 centre, double sideH, double upH,
                            double downH, double jag, boolean scorch) {
        if (!ModRules.destructive(level) || sideH < 0.5
                || DoomEntity.wards(level, centre, sideH + 3)) return;
        // Radii are clamped so a cached shape stays bounded: at most 81 by 81 by 97 cells.
        int rs = Mth.clamp((int) Math.ceil(sideH), 1, 40);
        int ru = Mth.clamp((int) Math.ceil(upH), 0, 48);
        int rd = Mth.clamp((int) Math.ceil(downH), 0, 48);
        add(level, new Blob(BlockPos.containing(centre), shape(rs, ru, rd),
                Mth.clamp(jag, 0, 0.9), scorch));
    }

    /**
     * Clear columns given as flat {@code [x, z, top, bottom]}, each from the top
     * down to its bottom, column {@code i} once {@code releaseAt[i]} ticks have
     * passed.
     */
    public static void columns(ServerLevel level, int[] xyzb, int[] releaseAt) {
        columns(level, xyzb, releaseAt, ModRules.destructive(level));
    }

    /** As {@link #columns}, with the destruction rule decided once at the source. */
    public static void columns(ServerLevel level, int[] xyzb, int[] releaseAt, boolean destructive) {
        columns(level, xyzb, releaseAt, destructive, 0);
    }

    /**
     * As {@link #columns}, scorching the block below each of the first
     * {@code scorchCols} columns. On Earth-10005, columns near the Doom Entity
     * are left out, and nothing is queued if none remain.
     */
    public static void columns(ServerLevel level, int[] xyzb, int[] releaseAt,
                               boolean destructive, int scorchCols) {
        // Each column needs four ints; a length mismatch or empty input queues nothing.
        if (!destructive || xyzb.length == 0 || xyzb.length != releaseAt.length * 4) return;
        if (Earth10005.isLevel(level)) {
            int keep = 0, keptScorch = 0;
            int[] xyz2 = new int[xyzb.length];
            int[] rel2 = new int[releaseAt.length];
            for (int i = 0; i < releaseAt.length; i++) {
                // Test point is the column top plus one, at the cell's centre; z is index 1 and
                // the top is index 2.
                Vec3 at = new Vec3(xyzb[i * 4] + 0.5, xyzb[i * 4 + 2] + 1, xyzb[i * 4 + 1] + 0.5);
                if (DoomEntity.near(level, at, 3.5) != null) {
                    // Called only for its warding effect; the column is dropped either way.
                    DoomEntity.wards(level, at, 3.5);
                    continue;
                }
                System.arraycopy(xyzb, i * 4, xyz2, keep * 4, 4);
                rel2[keep++] = releaseAt[i];
                if (i < scorchCols) keptScorch++;
            }
            if (keep == 0) return;
            xyzb = Arrays.copyOf(xyz2, keep * 4);
            releaseAt = Arrays.copyOf(rel2, keep);
            // Kept columns stay in order, so the surviving scorch columns are still the first ones.
            scorchCols = keptScorch;
        }
        add(level, new Columns(xyzb, releaseAt, level.getGameTime(), scorchCols));
    }

    /** Whether queued work is still pending on this level. */
    public static boolean busy(ServerLevel level) {
        ArrayDeque<Job> q = QUEUES.get(level);
        return q != null && !q.isEmpty();
    }

    private static void add(ServerLevel level, Job job) {
        // Wrapping at queue time carries the cause into the later tick that runs the job.
        if (adding != null) job = new Caused(job, adding);
        ArrayDeque<Job> q = QUEUES.computeIfAbsent(level, l -> new ArrayDeque<>());
        q.addLast(job);
        while (q.size() > MAX_JOBS) q.pollFirst();
    }

    // ------------------------------------------------------------- draining

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ArrayDeque<Job> q = QUEUES.get(level);
        if (q == null || q.isEmpty()) return;
        int checks = CHECK_BUDGET;
        int[] removed = new int[1];
        // Jobs run oldest first and share one budget; a job left unfinished keeps its place and
        // resumes next tick.
        for (Iterator<Job> it = q.iterator(); it.hasNext() && checks > 0 && removed[0] < REMOVE_BUDGET;) {
            Job j = it.next();
            int used = j.run(level, checks, removed, REMOVE_BUDGET);
            if (used < 0) { it.remove(); checks += used + 1; }
            else checks -= Math.max(1, used);
        }
    }

    /** Queued work is dropped with its level. */
    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        QUEUES.remove(event.getLevel());
    }

    /** All queued work is dropped when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        QUEUES.clear();
    }

    // --------------------------------------------------------------- work

    /**
     * Take one block, unless it is unloaded, air, unbreakable or story-protected.
     * {@code scorch} != null turns a solid block to that rather than air.
     */
    private static boolean clear(ServerLevel level, BlockPos.MutableBlockPos p, BlockState scorch) {
        if (!level.isLoaded(p)) return false;
        BlockState s = level.getBlockState(p);
        // Negative destroy speed marks unbreakable blocks such as bedrock.
        if (s.isAir() || s.getDestroySpeed(level, p) < 0) return false;
        // With a cause the check is whether that entity may break here; without one, only whether
        // the cell is protected.
        if (running != null ? !StoryProtection.canBreakByEffect(level, p, running)
                            : StoryProtection.protectedAt(level, p)) return false;
        BlockState to = scorch != null && s.isSolid() ? scorch : Blocks.AIR.defaultBlockState();
        // Logged so the change can be restored.
        if (to.isAir()) RestoreLog.broken(level, p, s); else RestoreLog.raised(level, p, s, to);
        level.setBlock(p, to, Block.UPDATE_CLIENTS);
        return true;
    }

    // --------------------------------------------------------------- noise

    // Deterministic hash noise in [0, 1] per cell.
    private static double noise(int x, int y, int z) {
        // Same cell always gives the same value, so the roughened edge does not change between
        // ticks or runs.
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L;
        h = (h ^ (h >>> 13)) * 1540483477L;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535.0;
    }

    /** The blob's cells, nearest the centre first, as flat {@code [dx,dy,dz,distance*1000]}. */
    private static int[] shape(int rs, int ru, int rd) {
        // Cache lookup and store are locked separately; two threads may both build the same shape,
        // and the later put wins with an equal array.
        long key = (long) rs << 32 | (long) ru << 16 | rd;
        synchronized (SHAPES) {
            int[] hit = SHAPES.get(key);
            if (hit != null) return hit;
        }
        ArrayList<int[]> cells = new ArrayList<>();
        for (int dy = -rd; dy <= ru; dy++) {
            // Upper and lower halves get their own radius; a 0 radius becomes 0.5 so the division
            // stays finite and only the dy = 0 layer is kept.
            double ry = dy >= 0 ? Math.max(0.5, ru) : Math.max(0.5, rd);
            for (int dx = -rs; dx <= rs; dx++) for (int dz = -rs; dz <= rs; dz++) {
                double n = (dx * dx + dz * dz) / (double) (rs * rs)
                        + (dy * dy) / (ry * ry);
                if (n > 1) continue;
                // Normalised distance stored times 1000: 1.0 at the surface becomes 1000.
                cells.add(new int[]{dx, dy, dz, (int) (Math.sqrt(n) * 1000)});
            }
        }
        // Sorted by distance so a blob cut short by the budget still grows from its centre.
        cells.sort((a, b) -> Integer.compare(a[3], b[3]));
        int[] out = new int[cells.size() * 4];
        for (int i = 0; i < cells.size(); i++) System.arraycopy(cells.get(i), 0, out, i * 4, 4);
        synchronized (SHAPES) { SHAPES.put(key, out); }
        return out;
    }

    // -------------------------------------------------------------- jobs

    /** Scans a capsule's bounding box top down, keeping cells near the segment; or a whole box. */
    private static final class Tube implements Job {
        private final Vec3 start, axis;
        private final double radius2, len2;
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private int x, y, z;
        private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        Tube(Vec3 start, Vec3 end, double radius) {
            this.start = start;
            this.axis = end.subtract(start);
            // Floor on the squared length keeps a zero-length tube, a sphere, from dividing by
            // zero.
            this.len2 = Math.max(1e-6, axis.lengthSqr());
            // Negative radius: no roundness test, just every integer cell between
            // the corners.
            this.radius2 = radius < 0 ? -1 : radius * radius;
            if (radius < 0) {
                minX = Mth.floor(start.x); minY = Mth.floor(start.y); minZ = Mth.floor(start.z);
                maxX = Mth.floor(end.x) - 1; maxY = Mth.floor(end.y) - 1; maxZ = Mth.floor(end.z) - 1;
                // Scan starts at the top layer and moves down, x fastest, then z.
                x = minX; y = maxY; z = minZ;
                return;
            }
            minX = Mth.floor(Math.min(start.x, end.x) - radius);
            minY = Mth.floor(Math.min(start.y, end.y) - radius);
            minZ = Mth.floor(Math.min(start.z, end.z) - radius);
            maxX = Mth.floor(Math.max(start.x, end.x) + radius);
            maxY = Mth.floor(Math.max(start.y, end.y) + radius);
            maxZ = Mth.floor(Math.max(start.z, end.z) + radius);
            x = minX; y = maxY; z = minZ;
        }

        @Override public int run(ServerLevel level, int checks, int[] removed, int b) {
            int used = 0;
            while (used < checks && removed[0] < b) {
                // Finished once y has passed the bottom layer; the current x, y, z survive between
                // ticks.
                if (y < minY) return -1 - used;
                // Every cell examined counts as one check.
                used++;
                boolean in = radius2 < 0;
                if (!in) {
                    // Distance from the cell's centre to the segment.
                    double px = x + 0.5 - start.x, py = y + 0.5 - start.y, pz = z + 0.5 - start.z;
                    // t is the cell centre's projection onto the segment, clamped so ends are
                    // rounded caps.
                    double t = Mth.clamp((px * axis.x + py * axis.y + pz * axis.z) / len2, 0, 1);
                    double dx = px - axis.x * t, dy = py - axis.y * t, dz = pz - axis.z * t;
                    in = dx * dx + dy * dy + dz * dz <= radius2;
                }
                // Cells outside build height still count as checks but are never touched.
                if (in && y >= level.getMinBuildHeight() && y < level.getMaxBuildHeight()) {
                    p.set(x, y, z);
                    if (clear(level, p, null)) removed[0]++;
                }
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        y--;
                    }
                }
            }
            return used;
        }
    }

    /** Columns cleared top down, each once its release time has passed. */
    private static final class Columns implements Job {
        private final int[] xyzb;
        private final int[] releaseAt;
        private final long start;
        private final int scorch;
        /**
         * MIN_VALUE marks that the current column has not started yet.
         */
        private int i, y = Integer.MIN_VALUE;
        private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        Columns(int[] xyzb, int[] releaseAt, long start, int scorch) {
            this.xyzb = xyzb;
            this.releaseAt = releaseAt;
            this.start = start;
            this.scorch = scorch;
        }

        @Override public int run(ServerLevel level, int checks, int[] removed, int b) {
            int used = 0;
            long now = level.getGameTime() - start;
            while (used < checks && removed[0] < b) {
                if (i >= releaseAt.length) return -1 - used;
                // Release times should rise with index; a later column is never started before an
                // earlier unreleased one.
                if (releaseAt[i] > now) return used; // this column is not released yet
                int x = xyzb[i * 4], z = xyzb[i * 4 + 1];
                int bottomY = Math.max(xyzb[i * 4 + 3], level.getMinBuildHeight());
                if (y == Integer.MIN_VALUE) {
                    // Top is capped to the highest buildable y.
                    y = Math.min(xyzb[i * 4 + 2], level.getMaxBuildHeight() - 1);
                    // An unloaded column is skipped.
                    if (!level.isLoaded(p.set(x, y, z))) y = bottomY - 1;
                }
                if (y < bottomY) {
                    // The first scorch columns may have the block below them scorched.
                    if (i < scorch && bottomY - 1 >= level.getMinBuildHeight()) {
                        double n = noise(x + 7, bottomY - 4, z + 11);
                        p.set(x, bottomY - 1, z);
                        if (n < 0.55 && level.isLoaded(p) && level.getBlockState(p).isSolid()
                                && clear(level, p, SCORCH[(int) (n * 7.27) % SCORCH.length])) {
                            removed[0]++;
                        }
                    }
                    i++;
                    y = Integer.MIN_VALUE;
                    continue;
                }
                // Only cells actually examined count as checks; finishing a column does not.
                used++;
                p.set(x, y, z);
                if (clear(level, p, null)) removed[0]++;
                y--;
            }
            return used;
        }
    }

    /** Clears a blob's precomputed cells from the centre outward. */
    private static final class Blob implements Job {
        private final BlockPos c;
        // dx, dy, dz, distance*1000 per cell, nearest the centre first; shared
        // through SHAPES.
        private final int[] shape;
        private final double jag;
        private final boolean scorch;
        private int i;
        private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        Blob(BlockPos c, int[] shape, double jag, boolean scorch) {
            this.c = c;
            this.shape = shape;
            this.jag = jag;
            this.scorch = scorch;
        }

        @Override public int run(ServerLevel level, int checks, int[] removed, int b) {
            int used = 0; // as in {@link Tube}: every cell examined counts
            while (used < checks && removed[0] < b) {
                if (i >= shape.length) return -1 - used;
                int dx = shape[i], dy = shape[i + 1], dz = shape[i + 2];
                // share is the cell's normalised distance from the centre, 0 to 1.
                double share = shape[i + 3] / 1000.0;
                used++;
                i += 4;
                int x = c.getX() + dx, y = c.getY() + dy, z = c.getZ() + dz;
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) continue;
                // Noise pulls the edge inward by up to jag.
                double threshold = 1.0 - jag * noise(x, y, z);
                // With jag 0.9 and noise 1 the threshold drops to 0.1, so only cells within a
                // tenth of the radius go.
                if (share > threshold) continue;
                // Only the lower outer shell is scorched; the rest goes to air.
                BlockState to = null;
                // The scorched band is the outer 0.08 of the kept region, only at or below the
                // centre's level; cells in it that draw no scorch block are left as they are.
                if (scorch && dy <= 0 && share > threshold - 0.08) {
                    double n = noise(x + 7, y - 3, z + 11);
                    to = n < 0.55 ? SCORCH[(int) (n * 7.27) % SCORCH.length] : null;
                    if (to == null) continue;
                }
                p.set(x, y, z);
                if (clear(level, p, to)) removed[0]++;
            }
            return used;
        }
    }
}
