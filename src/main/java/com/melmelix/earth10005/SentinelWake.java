package com.melmelix.earth10005;

import com.melmelix.kolkata.GhostBlock;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The waking of the Sentinels after the Doom falls: a ring runs outward from
 * the Doom, and each Sentinel starts its rise a while after the ring reaches
 * it. The run plays the sounds, shows cracks in the ground, and swaps the
 * ghost-block solid of each Sentinel's wreck pose for its standing pose.
 */
public final class SentinelWake {

    /** How fast the ring runs outward, in blocks per tick. */
    public static final float RING_SPEED = 2.4F;
    /** How far the ring reaches, in blocks. */
    public static final float RING_REACH = 96.0F;
    /**
     * Ticks the flicker lasts.
     */
    public static final int FLICKER_TICKS = 34;
    /** Ticks the scene runs on after the last Sentinel stands. */
    public static final int STARE_TICKS = 44;

    /** Scene length returned when a run is already going or the world is
     *  rebuilding. */
    public static final int SHORT_SCENE = 64;

    /**
     * Sentinel count, read once when the class loads; every per-Sentinel array is sized by it, so
     * the layout must not change count while the server runs.
     */
    private static final int N = SentinelLayout.count();
    /** Marks a Sentinel not yet woken; 0 is a valid game tick, so a value
     *  the clock can't take is used instead. */
    public static final int NONE = Integer.MIN_VALUE;

    /** gameTick the ring reaches each Sentinel; {@link #NONE} before the cue. */
    private static final int[] WAKE = new int[N];
    /** Per-Sentinel replay progress (server): 0 waiting, 1 rising, 2 risen. */
    private static final int[] STAGE = new int[N];
    /**
     * Index of the next rise event to play for each Sentinel; it only moves forward, so each event
     * plays once per run.
     */
    private static final int[] NEXT_EVENT = new int[N];

    /** Whether a waking run is going. */
    private static boolean active;
    /**
     * Set once the stare sound has played, so it plays once per run.
     */
    private static boolean stared;
    /**
     * gameTick at which the last Sentinel stands and the stare plays.
     */
    private static int stareAt;
    /** Cracks shown to players, each as {id, x, y, z, progress}. Every crack
     *  needs its own block-destruction id. */
    private static final List<int[]> CRACKS = new ArrayList<>();
    /**
     * Next crack id, counted downward from a negative start so it stays apart from the ids of real
     * block breaking; each crack takes the next one.
     */
    private static int crackId = -0x5e170000;

    static {
        Arrays.fill(WAKE, NONE);
    }

    private SentinelWake() {
    }

    /** Ticks after the cue the ring's outward edge reaches a Sentinel. */
    public static int ringDelay(int i) {
        float[] p = SentinelLayout.PLACE[i];
        double dx = p[0] - Earth10005.DOOM_AT.x;
        double dz = p[1] - Earth10005.DOOM_AT.z;
        // Flat distance from the Doom over ring speed, rounded; for example 48 blocks at 2.4
        // blocks per tick gives 20 ticks.
        return Math.round(((float) Math.sqrt(dx * dx + dz * dz)) / RING_SPEED);
    }

    /** Ticks between the ring reaching a Sentinel and its rise beginning. */
    public static int riseDelay(int i) {
        // Shorter rises start later, so rises of different length end closer together; for
        // example, if the longest is 200 ticks and this one is 150, the delay is 38 + 30 = 68.
        return 38 + Math.round((SentinelRise.longest() - SentinelRise.TICKS[i]) * 0.6F);
    }

    /** gameTick offsets from the cue, for one Sentinel and for them all. */
    public static int riseStart(int i) { return ringDelay(i) + riseDelay(i); }
    /**
     * Offset from the cue at which this Sentinel's rise ends.
     */
    public static int riseEnd(int i) { return riseStart(i) + SentinelRise.TICKS[i]; }
    /**
     * Latest rise end over all Sentinels; 0 when there are none.
     */
    public static int allStand() {
        int m = 0;
        for (int i = 0; i < N; i++) m = Math.max(m, riseEnd(i));
        return m;
    }

    /** The whole waking scene's length. */
    public static int sceneTicks() { return allStand() + STARE_TICKS; }

    /*-------------------------------------------------------------------------
     *  the server run
     *-----------------------------------------------------------------------*/

    /** gameTick the ring reaches Sentinel {@code i}, or {@link #NONE}. */
    static int wakeAt(int i) { return WAKE[i]; }
    static boolean awake() { return active; }

    /** Open the run: stamp every Sentinel's waking tick and hand the clock to
     *  the entities. Returns the run's length. */
    static int slam(ServerLevel level) {
        // The impact cracks show on every call, even when the run is turned down below.
        cracks(level, Earth10005.DOOM_AT.x, Earth10005.DOOM_AT.y - 1.0, Earth10005.DOOM_AT.z, 7.5, 9);
        // A second cue during a run, or one while rebuilding, keeps the current state and only
        // reports a short scene.
        if (active || Earth10005.rebuilding()) return SHORT_SCENE;
        // Game time is cut to int; every stored tick and comparison uses the same cut, so
        // differences stay consistent.
        int now = (int) level.getGameTime();
        for (int i = 0; i < N; i++) {
            WAKE[i] = now + ringDelay(i);
            STAGE[i] = 0;
            NEXT_EVENT[i] = 0;
        }
        active = true;
        stared = false;
        // The stare time is fixed here from the same tick the waking times use.
        stareAt = now + allStand();
        syncEntities(level);
        return sceneTicks();
    }

    /** Hand each wreck entity around the Doom its waking tick. */
    static void syncEntities(ServerLevel level) {
        for (SentinelWreckEntity e : level.getEntitiesOfClass(SentinelWreckEntity.class,
                new AABB(-128, 48, -128, 128, 144, 128), Entity::isAlive)) {
            e.wake(WAKE[e.index()]);
        }
    }

    /**
     * Advances the run by one server tick; each Sentinel's stage only moves 0 to 1 to 2.
     */
    static void tick(ServerLevel level) {
        if (!active) return;
        int now = (int) level.getGameTime();
        for (int i = 0; i < N; i++) {
            if (WAKE[i] == NONE) continue;
            int age = now - WAKE[i];
            float[] p = SentinelLayout.PLACE[i];
            // Exact tick match: the power sound plays once, on the ring's arrival, and is missed
            // if that tick is skipped.
            if (age == 0) {
                play(level, Earth10005Sounds.SENTINEL_POWER.get(), p[0], 72, p[1],
                        7.0F, 0.9F + 0.05F * (i % 3));
            }
            int r = age - riseDelay(i);
            if (r < 0) continue;
            if (STAGE[i] == 0) {
                // The stage goes to 1 before the solid is removed, so the removal happens once.
                STAGE[i] = 1;
                Earth10005.Store store = Earth10005.store(level.getServer());
                // Marks the world as changed, so reset knows to restore the wreck solid, even
                // across a restart.
                if (!store.risen) {
                    store.risen = true;
                    store.setDirty();
                }
                // The rise begins: take away the wreck pose's solid.
                solid(level, i, false, false);
            }
            if (STAGE[i] == 1) {
                float[] st = SentinelRise.STAND[i];
                // servo sounds every 36 ticks while it climbs
                if (r % 36 == 2 && r < SentinelRise.TICKS[i] - 20) {
                    play(level, Earth10005Sounds.SENTINEL_SERVO.get(),
                            (p[0] + st[0]) / 2, st[1] + 12, (p[1] + st[2]) / 2,
                            6.0F, 0.75F + 0.07F * ((r / 36 + i) % 4));
                }
                float[][] ev = SentinelRise.EVENTS[i];
                // Plays every event whose time has come, so several events due on one tick all
                // play, in order.
                while (NEXT_EVENT[i] < ev.length && ev[NEXT_EVENT[i]][0] <= r) {
                    contact(level, ev[NEXT_EVENT[i]++]);
                }
                // Risen: move players out of the way, then place the standing
                // pose's solid.
                if (r >= SentinelRise.TICKS[i]) {
                    // Players are moved before the standing solid goes in, so no one ends up
                    // inside it.
                    STAGE[i] = 2;
                    clearOf(level, i);
                    solid(level, i, true, true);
                }
            }
        }
        if (!stared && now >= stareAt) {
            stared = true;
            // Once the last Sentinel stands, every player hears the stare.
            for (ServerPlayer player : level.players()) {
                player.playNotifySound(Earth10005Sounds.SENTINEL_STARE.get(),
                        SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
        // Resends on gameTicks divisible by 200, wherever the run stands.
        if (now % 200 == 0 && !CRACKS.isEmpty()) {
            // Resend the cracks now and then so they stay on screen.
            for (int[] c : CRACKS) send(level, c);
        }
    }

    private static void contact(ServerLevel level, float[] ev) {
        int kind = (int) ev[1];
        double x = ev[2];
        double y = ev[3];
        double z = ev[4];
        // Kind 5 events make no sound or cracks.
        if (kind == 5) return;
        // Kinds 2 to 4 are footfalls; every other kind uses the slam sound and smaller cracks.
        boolean foot = kind == 2 || kind == 3 || kind == 4;
        SoundEvent s = foot ? Earth10005Sounds.SENTINEL_STOMP.get() : Earth10005Sounds.SENTINEL_SLAM.get();
        // Pitch comes from the position in five steps of 0.06, from 0.82 up to 1.06.
        float pitch = 0.82F + 0.06F * Math.floorMod((int) (x * 7 + z * 3), 5);
        play(level, s, x, y, z, kind == 3 ? 9.0F : 7.0F, pitch);
        // The heaviest footfall also plays the stand sound, higher up.
        if (kind == 3) {
            play(level, Earth10005Sounds.SENTINEL_STAND.get(), x, y + 20, z, 8.0F, 0.95F);
        }
        cracks(level, x, y, z, foot ? 5.5 : 4.0, foot ? 8 : 6);
    }

    private static void play(ServerLevel level, SoundEvent s, double x, double y, double z,
                             float volume, float pitch) {
        // A null player sends the sound to everyone nearby.
        level.playSound(null, x, y, z, s, SoundSource.HOSTILE, volume, pitch);
    }

    /** Shows block-breaking cracks on the ground around a point; {@code worst}
     *  is the strongest crack stage, reached near the centre. */
    private static void cracks(ServerLevel level, double x, double y, double z,
                               double radius, int worst) {
        // Caps the stored cracks; past 900, new hits add none.
        if (CRACKS.size() > 900) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The square scanned is radius rounded up; corners past the radius are dropped by d > 1.
        int r = (int) Math.ceil(radius);
        int cx = Mth.floor(x);
        int cz = Mth.floor(z);
        int cy = Mth.floor(y);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz) / radius;
                // Cracks fade with distance and, past the inner part, mostly
                // follow a few seeded spokes.
                long h = Mth.getSeed(cx + dx, cy, cz + dz);
                // Three spokes each way around the circle, turned by the low three hash bits.
                double spoke = Math.abs(Math.sin(Math.atan2(dz, dx) * 3 + (h & 7) * 0.2));
                // Outside the inner 35% of the radius, points off a spoke are kept only when hash
                // bits 4 and 5 are both zero.
                if (d > 1.0 || (d > 0.35 && spoke < 0.55 && (h >> 4 & 3L) != 0L)) continue;
                // Scans from 3 above to 4 below the centre height, top down, and cracks only the
                // first block found.
                for (int yy = cy + 3; yy >= cy - 4; yy--) {
                    BlockState state = level.getBlockState(pos.set(cx + dx, yy, cz + dz));
                    if (state.isAir() || state.getBlock() instanceof GhostBlock) continue;
                    // The crack stage falls to 20% of worst at the edge, is lowered by one on odd
                    // hash bit 8, and is held within 1 to 9.
                    int progress = Mth.clamp((int) Math.round(worst * (1.0 - d * 0.8)) - (int) (h >> 8 & 1L), 1, 9);
                    int[] c = {crackId--, pos.getX(), pos.getY(), pos.getZ(), progress};
                    CRACKS.add(c);
                    send(level, c);
                    break;
                }
            }
        }
    }

    /**
     * Goes to every player in the level, wherever they are.
     */
    private static void send(ServerLevel level, int[] c) {
        ClientboundBlockDestructionPacket packet =
                new ClientboundBlockDestructionPacket(c[0], new BlockPos(c[1], c[2], c[3]), c[4]);
        for (ServerPlayer p : level.players()) p.connection.send(packet);
    }

    /** Moves players standing where Sentinel {@code i} stands 12 blocks toward
     *  the centre, onto the surface there. */
    private static void clearOf(ServerLevel level, int i) {
        // Stand position as {x, y, z}; layout places are {x, z, yaw}.
        float[] st = SentinelRise.STAND[i];
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - st[0];
            double dz = p.getZ() - st[2];
            // Only players within 8 blocks across and from 4 below to 56 above the stand height
            // are moved.
            if (dx * dx + dz * dz > 64.0 || p.getY() > st[1] + 56 || p.getY() < st[1] - 4) {
                continue;
            }
            // Points toward the origin; a stand at the origin uses +z so the vector is never zero.
            Vec3 in = new Vec3(-st[0], 0.0, -st[2]);
            in = in.lengthSqr() < 1.0 ? new Vec3(0.0, 0.0, 1.0) : in.normalize();
            double x = st[0] + in.x * 12;
            double z = st[2] + in.z * 12;
            // Places the player on the highest motion-blocking surface there.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            p.teleportTo(x, y + 0.1, z);
            // Prevents fall damage from the move.
            p.fallDistance = 0.0F;
        }
    }

    /*-------------------------------------------------------------------------
     *  solid
     *-----------------------------------------------------------------------*/

    /** The solid's columns for each Sentinel, in two poses (wreck and stand),
     *  each column dealt to the Sentinel nearest its centre. */
    private static int[][][] wreckCols;
    /**
     * Both are filled together, on the first solid call.
     */
    private static int[][][] standCols;

    /**
     * Gives each solid column to the Sentinel nearest the column's centre; ties go to the lower
     * index.
     */
    private static int[][][] deal(boolean standing) {
        List<List<int[]>> out = new ArrayList<>();
        for (int i = 0; i < N; i++) out.add(new ArrayList<>());
        for (Long key : Earth10005Realm.SentinelSolid.all(standing).keySet()) {
            int x = (int) (key >> 32);
            // The low 32 bits are z; the high 32 bits are x.
            int z = (int) (long) key;
            int best = 0;
            double bd = Double.MAX_VALUE;
            for (int i = 0; i < N; i++) {
                // wreck columns go to the nearest resting place, stand columns
                // to the nearest standing spot
                double px = standing ? SentinelRise.STAND[i][0] : SentinelLayout.PLACE[i][0];
                double pz = standing ? SentinelRise.STAND[i][2] : SentinelLayout.PLACE[i][1];
                double d = (x + 0.5 - px) * (x + 0.5 - px) + (z + 0.5 - pz) * (z + 0.5 - pz);
                if (d < bd) { bd = d; best = i; }
            }
            out.get(best).add(new int[]{x, z});
        }
        int[][][] arr = new int[N][][];
        for (int i = 0; i < N; i++) arr[i] = out.get(i).toArray(new int[0][]);
        return arr;
    }

    /** Places ({@code put}) or removes Sentinel {@code i}'s ghost-block solid
     *  for the given pose. Placing only fills air, and only with ghost blocks;
     *  removing only clears ghost blocks. */
    private static void solid(ServerLevel level, int i, boolean standing, boolean put) {
        if (wreckCols == null) {
            wreckCols = deal(false);
            standCols = deal(true);
        }
        Map<Long, short[]> cols = Earth10005Realm.SentinelSolid.all(standing);
        // Wreck blocks come from the realm's own layout for this level.
        Realm realm = Realm.byId("earth_10005");
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        int top = level.getMaxBuildHeight() - 1;
        for (int[] c : (standing ? standCols : wreckCols)[i]) {
            // Same key as deal: x in the high 32 bits, z's bits in the low 32.
            short[] runs = cols.get((long) c[0] << 32 ^ (c[1] & 0xFFFFFFFFL));
            if (runs == null) continue;
            // Load the column's chunk first.
            level.getChunk(c[0] >> 4, c[1] >> 4);
            // Each run is three shorts: bottom y, top y and a top-block value; an incomplete
            // triple at the end is skipped.
            for (int k = 0; k + 2 < runs.length; k += 3) {
                // Both ends included, held under the build height.
                for (int y = runs[k]; y <= Math.min(runs[k + 1], top); y++) {
                    pos.set(c[0], y, c[1]);
                    var have = level.getBlockState(pos);
                    if (put) {
                        // Only fill air.
                        if (!have.isAir()) continue;
                        BlockState want = standing
                                ? Earth10005Realm.SentinelSolid.ghost(y == runs[k + 1] ? (int) runs[k + 2] : 16)
                                : realm.at(c[0], y, c[1]);
                        if (want == null || !(want.getBlock() instanceof GhostBlock)) continue;
                        // Flag 18 is update clients plus no neighbour reactions, so placing
                        // doesn't make nearby blocks react.
                        level.setBlock(pos, want, 18);
                    } else if (have.getBlock() instanceof GhostBlock) {
                        level.setBlock(pos, air, 18);
                    }
                }
            }
        }
    }

    /** Removes the ghost blocks left by an older standing layout (5, otherwise
     *  6). Errors are logged, not thrown. */
    static void clearLegacyStand(ServerLevel level, int layout) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        int top = level.getMaxBuildHeight() - 1;
        try {
            // Any layout number other than 5 clears layout 6.
            Map<Long, short[]> old = layout == 5
                    ? Earth10005Realm.SentinelSolid.legacyStand5()
                    : Earth10005Realm.SentinelSolid.legacyStand6();
            for (Map.Entry<Long, short[]> e : old.entrySet()) {
                int x = (int) (e.getKey() >> 32);
                int z = (int) (long) e.getKey();
                short[] runs = e.getValue();
                level.getChunk(x >> 4, z >> 4);
                for (int k = 0; k + 2 < runs.length; k += 3) {
                    for (int y = runs[k]; y <= Math.min(runs[k + 1], top); y++) {
                        if (level.getBlockState(pos.set(x, y, z)).getBlock() instanceof GhostBlock) {
                            level.setBlock(pos, air, 18);
                        }
                    }
                }
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().error("Earth-10005: layout {}'s standing Sentinels' solid couldn't be taken away",
                    layout, ex);
        }
    }

    /** If the Sentinels had risen, takes back the standing solid and puts the
     *  wrecks' solid back; then clears the cracks and stops the run. */
    static void reset(ServerLevel level) {
        Earth10005.Store store = Earth10005.store(level.getServer());
        if (store.risen) {
            try {
                // Standing solid is removed for all Sentinels first, then every wreck is filled
                // back, so a wreck never overlaps a standing solid still there.
                for (int i = 0; i < N; i++) solid(level, i, true, false);
                for (int i = 0; i < N; i++) solid(level, i, false, true);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Earth-10005: the Sentinels' solid couldn't be put back", e);
            }
            // Cleared even when restoring failed, so a reset is never tried twice.
            store.risen = false;
            store.setDirty();
        }
        for (int[] c : CRACKS) {
            // Progress -1 clears the crack on clients.
            c[4] = -1;
            send(level, c);
        }
        CRACKS.clear();
        boolean was = active;
        active = false;
        stared = false;
        Arrays.fill(WAKE, NONE);
        Arrays.fill(STAGE, 0);
        // Entities are only told if a run was going, since otherwise they are still asleep.
        if (was) syncEntities(level);
    }

    /** Clears the run's state without touching the world. */
    static void forget() {
        // CRACKS is cleared without telling clients, and NEXT_EVENT is left as it is; slam sets it
        // again.
        active = false;
        stared = false;
        CRACKS.clear();
        Arrays.fill(WAKE, NONE);
        Arrays.fill(STAGE, 0);
    }
}
