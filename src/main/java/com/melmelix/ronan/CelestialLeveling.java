package com.melmelix.ronan;

import com.melmelix.bossfight.BossGriefing;
import com.melmelix.world.realm.MoragRealm;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Levels Morag's terrain to a low rubble plain in a front that expands from a
 * centre point, with particles, sounds and knock-ups along the front, and
 * restores the original realm terrain afterwards.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CelestialLeveling {
    private CelestialLeveling() {}

    /** Outer radius of the levelled area. */
    public static final int RADIUS = 640;
    /** Radius covered by the jittered build order; beyond it rings are swept one at a time. */
    public static final int INNER = 150;
    /** Base height of the levelled ground. */
    public static final int FLAT = 70;
    /** Block changes allowed per tick. */
    private static final int CHANGE_BUDGET = 3_600;
    /** Columns scanned per tick. */
    private static final int COLUMN_BUDGET = 2_400;
    /** Starting radius of the front and its speed (blocks/tick) inside and beyond {@link #INNER}. */
    private static final double FRONT_START = 8;
    private static final double FRONT_SPEED = 1.35;
    private static final double FAR_SPEED = 3.0;

    /** Chunks restored per tick. */
    private static final int RESTORE_CHUNKS = 6;
    /** Cap on late-loaded chunks waiting to be levelled. */
    private static final int LATE_MAX = 4_096;

    private static final BlockState[] GROUND = {
            Blocks.ANDESITE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
            Blocks.GRAVEL.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(),
            Blocks.COBBLESTONE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState()
    };
    private static final int RUBBLE_MARGIN = 4;
    private static final BlockState[] RUBBLE = {
            Blocks.STONE_BRICKS.defaultBlockState(), Blocks.CRACKED_STONE_BRICKS.defaultBlockState(),
            Blocks.COBBLESTONE.defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState(),
            Blocks.GRAVEL.defaultBlockState(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
    };

    /** Column offsets within {@link #INNER}, sorted by noise-jittered distance so the
     *  front edge looks ragged, and the jittered distance of each entry. Built once. */
    private static int[] order;
    private static float[] orderDist;

    /**
     * Synchronized, with the null check, so the offset table is built once. order is assigned
     * last, and it is the field the check tests.
     */
    private static synchronized void buildOrder() {
        if (order != null) return;
        List<long[]> all = new ArrayList<>();
        for (int dx = -INNER; dx <= INNER; dx++)
            for (int dz = -INNER; dz <= INNER; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > INNER) continue;
                double key = d
                        + RealmNoise.value(dx, dz, 9, 311L) * 4.0
                        + RealmNoise.hash(dx, dz, 312L) * 1.2;
                all.add(new long[]{Double.doubleToLongBits(key), dx, dz});
            }
        // Entries carry the jittered distance as raw double bits so dx, dz and key fit one long[];
        // the sort decodes them back to doubles, because comparing the bit patterns as longs would
        // misorder negative keys.
        all.sort((ea, eb) -> Double.compare(Double.longBitsToDouble(ea[0]), Double.longBitsToDouble(eb[0])));
        int[] o = new int[all.size() * 2];
        float[] dist = new float[all.size()];
        for (int i = 0; i < all.size(); i++) {
            long[] e = all.get(i);
            o[i * 2] = (int) e[1]; o[i * 2 + 1] = (int) e[2];
            dist[i] = (float) Double.longBitsToDouble(e[0]);
        }
        orderDist = dist; order = o;
    }

    public static boolean running(ServerLevel level) {
        return JOBS.containsKey(level);
    }

    /** Starts levelling around {@code at}; does nothing if already running or outside Morag. */
    public static void start(ServerLevel level, Vec3 at) {
        if (JOBS.containsKey(level) || !RonanFight.isMorag(level)) return;
        buildOrder();
        RESTORES.remove(level);
        RonanFight.clearPillars(level);
        // Ronan's pillars and columns are undone first, so levelling works on the realm terrain
        // rather than on a previous fight's changes.
        if (RonanFight.data(level).columns.length > 0) RonanFight.restore(level);
        CelestialFight.Data d = CelestialFight.data(level);
        // The centre is fixed only on the first levelling; later starts reuse the recorded centre,
        // so restore and late levelling stay consistent with the chunks already recorded.
        if (d.leveledChunks.isEmpty()) {
            d.levelX = (int) Math.floor(at.x);
            d.levelZ = (int) Math.floor(at.z);
        }
        // Keep the largest radius levelled so far.
        d.levelR = Math.max(d.levelR, RADIUS);
        d.setDirty();
        JOBS.put(level, new Job(d.levelX, (int) Math.floor(at.y), d.levelZ));
    }

    public static void stop(ServerLevel level) {
        JOBS.remove(level);
        LATE.remove(level);
        LATE_AT.remove(level);
    }

    private static final class Job {
        final int cx, cz, cy;
        int next, t;
        double front = FRONT_START;
        int band = INNER, bandAt; int[] bandCols; // ring currently swept beyond INNER
        Job(int cx, int cy, int cz) { this.cx = cx; this.cy = cy; this.cz = cz; }
    }

    private static final Map<ServerLevel, Job> JOBS = new IdentityHashMap<>();
    private static final Map<ServerLevel, ArrayDeque<Long>> RESTORES = new IdentityHashMap<>();
    /** Chunks loaded inside the levelled area that still have to be levelled. */
    private static final Map<ServerLevel, LinkedHashSet<Long>> LATE = new IdentityHashMap<>();

    /** Column offsets at distance [r, r + 1) from the centre. */
    private static int[] ring(int r) {
        List<int[]> cols = new ArrayList<>();
        long r2 = (long) r * r, R2 = (long) (r + 1) * (r + 1);
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            long x2 = (long) dx * dx;
            // Only scan |dz| near the ring's chord for this dx.
            int lo = x2 >= r2 ? 0 : Math.max(0, (int) Math.floor(Math.sqrt(r2 - x2)) - 1);
            // The upper bound is sqrt((r+1)² - dx²) rounded up plus one, so no column with d² <
            // (r+1)² is skipped.
            int hi = (int) Math.ceil(Math.sqrt(Math.max(0L, R2 - x2))) + 1;
            for (int az = lo; az <= hi; az++)
                for (int dz : (az == 0 ? new int[]{0} : new int[]{az, -az})) {
                    long d2 = x2 + (long) dz * dz;
                    if (d2 >= r2 && d2 < R2) cols.add(new int[]{dx, dz});
                }
        }
        // Angular order: the ring is swept around the circle.
        cols.sort((ca, cb) -> Double.compare(Math.atan2(ca[1], ca[0]), Math.atan2(cb[1], cb[0])));
        int[] out = new int[cols.size() * 2];
        for (int i = 0; i < cols.size(); i++) { out[i * 2] = cols.get(i)[0]; out[i * 2 + 1] = cols.get(i)[1]; }
        return out;
    }

    /** Ticks until the front reaches {@link #RADIUS}. */
    public static int frontTicks() {
        // With the current constants: (150 - 8) / 1.35 ≈ 105.2 ticks inside, plus 490 / 3.0 ≈
        // 163.3 beyond, giving ceil(268.5) = 269 ticks.
        return (int) Math.ceil((INNER - FRONT_START) / FRONT_SPEED + (RADIUS - INNER) / FAR_SPEED);
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        restoreTick(level);
        Job job = JOBS.get(level);
        if (job == null) { lateTick(level); return; }
        job.t++;
        // The front moves slower inside INNER and faster beyond it.
        job.front = Math.min(RADIUS,
                job.front + (job.front < INNER ? FRONT_SPEED : FAR_SPEED));
        final double front = job.front;
        CelestialFight.Data d = CelestialFight.data(level);
        int n = orderDist.length;
        int[] budget = {0, 0}; // [0] block changes, [1] column cost
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Cache of the last chunk seen: [0] is its packed position and [1] is 1 when it counts as
        // loaded. Consecutive columns mostly share a chunk, so the load and record check runs once
        // per chunk.
        long[] last = {Long.MIN_VALUE, 0};
        boolean grief = BossGriefing.allowed(level);
        // Entries are visited in ascending jittered distance, so stopping at the first entry
        // beyond the front leaves every later entry for a later tick; job.next only moves forward.
        while (job.next < n && orderDist[job.next] <= front
                && budget[0] < CHANGE_BUDGET && budget[1] < COLUMN_BUDGET * 8) {
            int x = job.cx + order[job.next * 2], z = job.cz + order[job.next * 2 + 1];
            job.next++;
            column(level, d, x, z, grief, p, last, budget);
        }
        // Once the inner disc is done, sweep ring by ring out to RADIUS behind the front.
        while (job.next >= n && job.band <= RADIUS && job.band <= front
                && budget[0] < CHANGE_BUDGET && budget[1] < COLUMN_BUDGET * 8) {
            if (job.bandCols == null) { job.bandCols = ring(job.band); job.bandAt = 0; }
            while (job.bandAt * 2 < job.bandCols.length
                    && budget[0] < CHANGE_BUDGET && budget[1] < COLUMN_BUDGET * 8) {
                int x = job.cx + job.bandCols[job.bandAt * 2], z = job.cz + job.bandCols[job.bandAt * 2 + 1];
                job.bandAt++;
                column(level, d, x, z, grief, p, last, budget);
            }
            // A ring left unfinished because the budget ran out keeps bandCols and bandAt, so the
            // next tick resumes it where it stopped instead of rebuilding it.
            if (job.bandAt * 2 >= job.bandCols.length) { job.band++; job.bandCols = null; }
        }
        effects(level, job, front);
        // The job ends only when both the disc and all rings to RADIUS are done; until then it
        // keeps ticking even with the front already clamped at RADIUS.
        if (job.next >= n && job.band > RADIUS) { JOBS.remove(level); d.setDirty(); }
    }

    /** Levels one column if its chunk is loaded and griefing is allowed, recording the chunk. */
    private static void column(ServerLevel level, CelestialFight.Data d, int x, int z,
            boolean grief, BlockPos.MutableBlockPos p, long[] last, int[] budget) {
        long chunk = ChunkPos.asLong(x >> 4, z >> 4);
        // The cache is reset each tick, because `last` is created fresh in onTick, so a chunk that
        // loads later is checked again on the next tick.
        if (chunk != last[0]) {
            last[0] = chunk;
            // Only touch chunks that are already loaded; never generate.
            boolean loaded = grief && level.hasChunkAt(p.set(x, FLAT, z));
            last[1] = loaded ? 1 : 0;
            // A chunk is recorded as levelled as soon as the first column is touched, so restore()
            // will later rebuild it even if only part of it was swept.
            if (loaded && d.leveledChunks.add(chunk)) d.setDirty();
        }
        if (last[1] == 1) { // loaded chunk: level the column
            budget[1] += 8;
            budget[0] += level(level, x, z, p);
        } else budget[1]++; // unloaded chunk: cheap skip
    }

    // =====================================================================
    // LATE LEVELLING — chunks loaded inside the levelled area after the
    // front passed them are queued and levelled while no job runs.
    // =====================================================================

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Nothing is queued while a restore is pending, so freshly loaded chunks are not levelled
        // in the middle of being given their terrain back.
        if (!RonanFight.isMorag(level) || RESTORES.containsKey(level)) return;
        CelestialFight.Data d = CelestialFight.data(level);
        if (d.leveledChunks.isEmpty()) return;
        ChunkPos cp = event.getChunk().getPos();
        long key = cp.toLong();
        // A chunk already recorded was levelled (at least partly) before, so it is not queued
        // again.
        if (d.leveledChunks.contains(key)) return;
        double near = nearest(cp, d.levelX, d.levelZ);
        Job job = JOBS.get(level);
        // While a job runs, only chunks at least 16 blocks behind the front are queued, so the
        // front itself still levels chunks near its edge. With no job running, the whole recorded
        // radius counts.
        double reach = job != null ? job.front - 16.0 : d.levelR;
        if (near > reach) return; // not yet reached by the front
        LinkedHashSet<Long> q = LATE.computeIfAbsent(level, l -> new LinkedHashSet<>());
        // Once LATE_MAX keys are queued, further chunks are dropped rather than queued; they stay
        // unlevelled until they load again after space frees up.
        if (q.size() < LATE_MAX) q.add(key);
    }

    /** Distance from (x, z) to the nearest block of the chunk. */
    private static double nearest(ChunkPos cp, int x, int z) {
        int nx = Math.max(cp.getMinBlockX(), Math.min(x, cp.getMaxBlockX()));
        int nz = Math.max(cp.getMinBlockZ(), Math.min(z, cp.getMaxBlockZ()));
        return Math.hypot(nx - x, nz - z);
    }

    /** Chunk currently being levelled late, and the next column index within it. */
    private static final Map<ServerLevel, long[]> LATE_AT = new IdentityHashMap<>();

    private static void lateTick(ServerLevel level) {
        if (RESTORES.containsKey(level)) return;
        long[] cur = LATE_AT.get(level);
        if (cur == null) {
            LinkedHashSet<Long> q = LATE.get(level);
            // The queue map entry is dropped once it is empty, so the map does not keep an empty
            // set per level.
            if (q == null || q.isEmpty()) { LATE.remove(level); return; }
        }
        CelestialFight.Data d = CelestialFight.data(level);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int changes = 0, cols = 0;
        while (changes < CHANGE_BUDGET && cols < COLUMN_BUDGET) {
            if (cur == null) {
                LinkedHashSet<Long> q = LATE.get(level);
                if (q == null || q.isEmpty()) { LATE.remove(level); LATE_AT.remove(level); return; }
                Iterator<Long> it = q.iterator();
                // The chunk is taken from the head of the insertion-ordered set, so chunks are
                // levelled in the order they loaded. cur[1] is the column index from 0 to 255
                // within the chunk.
                cur = new long[]{it.next(), 0};
                it.remove();
                LATE_AT.put(level, cur);
            }
            ChunkPos cp = new ChunkPos(cur[0]);
            if (BossGriefing.allowed(level) && !d.leveledChunks.isEmpty()
                    && level.hasChunkAt(p.set(cp.getMinBlockX(), FLAT, cp.getMinBlockZ()))) {
                // The chunk is recorded only when it is first entered (index 0); on resumed ticks
                // it is already in the set.
                if (cur[1] == 0 && d.leveledChunks.add(cur[0])) d.setDirty();
                while (cur[1] < 256 && changes < CHANGE_BUDGET && cols < COLUMN_BUDGET) {
                    // The index runs x-fastest: low 4 bits give the x offset and the high bits
                    // give z, so index 17 means x+1, z+1.
                    int x = cp.getMinBlockX() + (int) (cur[1] & 15);
                    int z = cp.getMinBlockZ() + (int) (cur[1] >> 4);
                    cur[1]++; cols++;
                    // Only columns inside the levelled radius.
                    if (Math.hypot(x - d.levelX, z - d.levelZ) <= d.levelR)
                        changes += level(level, x, z, p);
                }
                if (cur[1] >= 256) { cur = null; LATE_AT.remove(level); }
            } else { cur = null; LATE_AT.remove(level); cols += 16; }
        }
    }

    /** Target ground height: {@link #FLAT} plus a small noise bump. */
    static int targetY(int x, int z) {
        double n = RealmNoise.fbm(x, z, 11, 2, 301L);
        int bump = n > 0.64 ? 2 : (n > 0.46 ? 1 : 0);
        // hash is compared against 0.9, so about one column in ten gets one extra block on top of
        // its fbm bump. The result lies between FLAT and FLAT + 3.
        if (RealmNoise.hash(x, z, 302L) > 0.9) bump++;          // the occasional extra block
        return FLAT + bump;
    }

    // =====================================================================
    // THE LEVEL — cut each column down to its target height or fill it up,
    // with rubble heaps on the temple ground.
    // =====================================================================
    /** Temple area where rubble heaps are piled. */
    private static boolean rubbleGround(int x, int z) {
        return x >= -19 && x <= 19 && z >= 18 && z <= 74;
    }

    /** Levels one column and returns the number of blocks changed. */
    private static int level(ServerLevel level, int x, int z, BlockPos.MutableBlockPos p) {
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int target = targetY(x, z);
        int heap = 0;
        if (rubbleGround(x, z)) {
            double r = RealmNoise.fbm(x, z, 5, 2, 303L);
            heap = r > 0.7 ? 3 : (r > 0.55 ? 2 : (r > 0.4 ? 1 : 0));
        }
        int keep = target + heap; // highest block kept
        int changes = 0;
        // The loop starts at the higher of the surface and keep, so on low ground the rubble heap
        // is built up above the old surface as well as left in place when cutting down.
        for (int y = Math.max(top, keep); y > target; y--) { // cut down, leaving rubble up to keep
            BlockState want = y <= keep
                    ? RUBBLE[(int) (RealmNoise.hash(x, z * 31 + y, 304L) * RUBBLE.length)]
                    : Blocks.AIR.defaultBlockState();
            changes += put(level, p.set(x, y, z), want);
        }
        // This loop runs only when the surface is below target. Blocks more than two below target
        // become stone or andesite, and the top two filler layers become gravel, cobble or tuff.
        for (int y = Math.min(top + 1, target); y < target; y++) { // fill up to the target
            double h = RealmNoise.hash(x * 7 + y, z, 305L);
            BlockState want = y < target - 2
                    ? (h < 0.6 ? Blocks.STONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState())
                    : (h < 0.4 ? Blocks.GRAVEL.defaultBlockState()
                            : (h < 0.75 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.TUFF.defaultBlockState()));
            changes += put(level, p.set(x, y, z), want);
        }
        double s = RealmNoise.hash(x, z, 306L);
        BlockState face = heap > 0 && s < 0.5
                ? RUBBLE[(int) (s * 2 * RUBBLE.length) % RUBBLE.length]
                : GROUND[(int) (Math.pow(s, 1.3) * GROUND.length) % GROUND.length];
        changes += put(level, p.set(x, target, z), face);
        return changes;
    }

    private static int put(ServerLevel level, BlockPos pos, BlockState want) {
        BlockState was = level.getBlockState(pos);
        // Identity comparison is enough because block states are shared instances. A negative
        // destroy speed marks unbreakable blocks, which are left as they are and not counted as a
        // change.
        if (was == want || was.getDestroySpeed(level, pos) < 0f) return 0; // skip unbreakable blocks
        if (was.hasBlockEntity()) {
            BlockEntity be = level.getBlockEntity(pos);
            // The container is emptied before replacement, so the block entity's removal drops no
            // items.
            if (be instanceof Container c) c.clearContent(); // contents don't spill
        }
        // Neighbours are not notified of the change, so huge sweeps trigger no physics or fluid
        // updates, and only clients receive it.
        level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        return 1;
    }

    // =====================================================================
    // EFFECTS — quake, particles and sounds along the front; players on the
    // front are knocked up, players behind it are lifted out of the ground.
    // =====================================================================
    private static void effects(ServerLevel level, Job job, double front) {
        int t = job.t;
        boolean running = front < RADIUS;
        CelestialEntity c = CelestialFight.celestial(level);
        if (c != null) c.quake(running ? 0.85f : 0.4f);
        CelestialFight.rumble(level, running ? 0.9f : 0.4f, t);
        if (!running) return;
        // 18 random bursts around the front, plus extra bursts toward each player near it.
        List<ServerPlayer> players = level.players();
        List<Double> angles = new ArrayList<>();
        for (int i = 0; i < 18; i++) angles.add(level.random.nextDouble() * Math.PI * 2);
        if (front > INNER) for (ServerPlayer p : players) {
            double pd = Math.hypot(p.getX() - job.cx - 0.5, p.getZ() - job.cz - 0.5);
            if (Math.abs(pd - front) < 160) {
                double pa = Math.atan2(p.getZ() - job.cz - 0.5, p.getX() - job.cx - 0.5);
                for (int k = 0; k < 6; k++)
                    angles.add(pa + (level.random.nextDouble() - 0.5) * 140 / Math.max(front, 1));
            }
        }
        int bursts = angles.size();
        for (int i = 0; i < bursts; i++) {
            double a = angles.get(i);
            double x = job.cx + 0.5 + Math.cos(a) * front, z = job.cz + 0.5 + Math.sin(a) * front;
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            BlockState g = level.getBlockState(BlockPos.containing(x, gy - 1, z));
            if (g.isAir()) g = Blocks.STONE.defaultBlockState();
            for (ServerPlayer p : players) {
                double dd = p.distanceToSqr(x, gy, z);
                if (dd > 200 * 200) continue;
                level.sendParticles(p, new BlockParticleOption(ParticleTypes.BLOCK, g),
                        true, x, gy + 0.5, z, 10, 1.8, 0.6, 1.8, 0.5);
                level.sendParticles(p, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        true, x, gy + 0.6, z, 2, 1.5, 0.4, 1.5, 0.04);
                // Explosion particles appear on every sixth burst, and falling dust on every third
                // burst within 90 blocks, to limit particle traffic.
                if (i % 6 == 0)
                    level.sendParticles(p, ParticleTypes.EXPLOSION, true, x, gy + 1.0, z, 1, 0.5, 0.3, 0.5, 0.0);
                if (i % 3 == 0 && dd < 90 * 90)
                    level.sendParticles(p, new BlockParticleOption(ParticleTypes.FALLING_DUST, g),
                            true, x, gy + 6, z, 4, 2.0, 3.0, 2.0, 0.0);
            }
        }
        if (t % 8 == 0) for (ServerPlayer p : players) {
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                    0.9f, 0.35f + level.random.nextFloat() * 0.1f);
        }
        if (t % 23 == 0) for (ServerPlayer p : players)
            p.playNotifySound(SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1.4f, 0.4f);

        // Grounded players within 1.5 front steps of the front are knocked upward.
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            double d = Math.hypot(p.getX() - job.cx - 0.5, p.getZ() - job.cz - 0.5);
            if (d > RADIUS + 2) continue;
            // The knock-up band is 1.5 front steps wide, so a grounded player is caught by the
            // front's advance in roughly one tick. The front speed used here must match the one in
            // onTick.
            if (Math.abs(d - front) < (front < INNER ? FRONT_SPEED : FAR_SPEED) * 1.5
                    && p.onGround()) {
                p.setDeltaMovement(p.getDeltaMovement().add(0, 0.75, 0));
                p.hurtMarked = true;
                p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.5f);
                p.playNotifySound(SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5f, 0.4f);
            }
            // Everyone inside the front, not only those near it, is checked every tick, since
            // levelling can fill in blocks around them.
            if (d < front + 2) unbury(level, p);
        }
    }

    /** Lifts a player stuck inside blocks to the surface above, if it is less than 24 blocks up. */
    private static void unbury(ServerLevel level, ServerPlayer p) {
        BlockPos feet = p.blockPosition();
        if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
            return;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ());
        // A player is moved only when the surface is above them and less than 24 blocks up; deeper
        // players stay where they are.
        if (y > p.getY() && y - p.getY() < 24) {
            p.teleportTo(p.getX(), y + 0.05, p.getZ());
            p.fallDistance = 0;
        }
    }

    // =====================================================================
    // THE RESTORE — levelled chunks get the realm's terrain back: those near
    // the centre or the temple at once, the rest a few per tick, nearest first.
    // =====================================================================
    public static void restore(ServerLevel level) {
        // Stopping first ends any job and any late levelling, so nothing levels chunks again while
        // they are being restored.
        stop(level);
        RESTORES.remove(level);
        CelestialFight.Data d = CelestialFight.data(level);
        if (d.leveledChunks.isEmpty()) return;
        ArrayDeque<Long> q = new ArrayDeque<>();
        RESTORES.put(level, q);
        long[] chunks = d.leveledChunks.stream().mapToLong(Long::longValue).toArray();
        // Sorting the chunk keys gives the immediate rebuilds a fixed order each run, regardless
        // of set iteration order.
        Arrays.sort(chunks);
        List<long[]> far = new ArrayList<>();
        for (long l : chunks) {
            ChunkPos cp = new ChunkPos(l);
            double near = nearest(cp, d.levelX, d.levelZ);
            // Chunks close to the centre or overlapping the temple are rebuilt immediately. Other
            // chunks are queued nearest first, with distance truncated to a long for sorting.
            if (near > INNER + 16 && !templeChunk(cp)) far.add(new long[]{l, (long) near});
            else restoreChunk(level, d, l);
        }
        d.setDirty();
        LATE.remove(level);
        far.sort((fa, fb) -> Long.compare(fa[1], fb[1]));
        for (long[] f : far) q.add(f[0]);
        if (q.isEmpty()) RESTORES.remove(level);
    }

    /** Whether the chunk overlaps the temple rubble ground. */
    private static boolean templeChunk(ChunkPos cp) {
        return cp.getMaxBlockX() >= -19 && cp.getMinBlockX() <= 19 && cp.getMaxBlockZ() >= 18 && cp.getMinBlockZ() <= 74;
    }

    /** Whether any chunk around the temple is currently levelled. */
    static boolean templeLeveled(ServerLevel level) {
        Set<Long> done = CelestialFight.data(level).leveledChunks;
        for (int cx = -2; cx <= 1; cx++)
            for (int cz = 1; cz <= 4; cz++)
                if (done.contains(ChunkPos.asLong(cx, cz))) return true;
        return false;
    }

    /** Rewrites the chunk's columns within the levelled radius from the realm and drops it from the record. */
    private static void restoreChunk(ServerLevel level, CelestialFight.Data d, long l) {
        Realm realm = Realm.byId("morag");
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double reach = d.levelR + 1.5;
        ChunkPos cp = new ChunkPos(l);
        // Loading the chunk here may generate or load it synchronously, unlike the levelling,
        // which only touches loaded chunks.
        level.getChunk(cp.x, cp.z); // make sure the chunk is loaded
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++)
            for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
                // The 1.5-block margin covers columns that levelling touched even though their
                // exact centre distance is slightly over levelR.
                if (Math.hypot(x - d.levelX, z - d.levelZ) > reach) continue;
                restoreColumn(level, realm, x, z, p);
            }
        MoragRealm.fixtures(level, cp);
        d.leveledChunks.remove(l);
    }

    /** Restores up to {@link #RESTORE_CHUNKS} queued chunks. */
    private static void restoreTick(ServerLevel level) {
        ArrayDeque<Long> q = RESTORES.get(level);
        if (q == null) return;
        CelestialFight.Data d = CelestialFight.data(level);
        for (int i = 0; i < RESTORE_CHUNKS && !q.isEmpty(); i++) {
            long l = q.poll();
            // Chunks that are no longer recorded (for instance restored already) are skipped but
            // still count toward the per-tick limit.
            if (d.leveledChunks.contains(l)) restoreChunk(level, d, l);
        }
        d.setDirty();
        if (q.isEmpty()) RESTORES.remove(level);
    }

    private static void restoreColumn(ServerLevel level, Realm realm, int x, int z, BlockPos.MutableBlockPos p) {
        int h = MoragRealm.height(x, z);
        int now = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        boolean temple = rubbleGround(x, z);
        // The rewrite spans from 10 below the lower of the realm height and FLAT, up to the
        // highest of the current surface, FLAT + 6, realm height + 7 and 85 on temple ground. This
        // covers both cut and filled blocks, clamped to the realm's vertical range.
        int y0 = Math.max(realm.minY(), Math.min(h, FLAT) - 10);
        int y1 = Math.min(realm.maxY(), Math.max(Math.max(now, FLAT + 6),
                Math.max(h + 7, temple ? 85 : 0)));
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = y0; y <= y1; y++) {
            BlockState s = realm.at(x, y, z);
            // A null from the realm means no block, so that position becomes air.
            BlockState want = s == null ? air : s;
            p.set(x, y, z);
            if (level.getBlockState(p) != want)
                level.setBlock(p, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are keyed by level instance, so they are cleared when the server stops to drop
        // stale levels; jobs in progress are not resumed.
        JOBS.clear();
        RESTORES.clear();
        LATE.clear();
        LATE_AT.clear();
    }
}
