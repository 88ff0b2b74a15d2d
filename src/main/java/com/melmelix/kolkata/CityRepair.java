package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.CityPlan;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.kolkata.plan.Props;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Rebuilds parked taxis and cars, and the tenement stair hall, where the
 *  world no longer matches the city plan. Checked slowly, only near a
 *  visitor, and each spot at most once per server run. */
@EventBusSubscriber(modid = "melmelix")
public final class CityRepair {
    private CityRepair() {}

    private static final int EVERY = 40; // ticks between sweeps
    private static final int NEAR = 72;  // a visitor this close to the prop

    /** Sedans already checked this server run. */
    private static final Set<Long> CHECKED = new HashSet<>();
    private static boolean hallChecked;

    /** {x0, z0, kind(0 taxi / 71 car), facing} for every parked taxi or
     *  car, read out of the blueprint once. */
    private static List<int[]> sedans;

    /**
     * Lazily built once per JVM, scanning only ground level y 64 over x and z from -80 to 80,
     * which is 161 by 161 columns.
     */
    static synchronized List<int[]> sedans() {
        if (sedans == null) {
            List<int[]> out = new ArrayList<>();
            int g = 64;
            for (int x = -80; x <= 80; x++)
                for (int z = -80; z <= 80; z++) {
                    int c = CityPlan.at(x, g, z);
                    if (KolkataCodes.base(c) != KolkataCodes.PROP) continue;
                    int kind = KolkataCodes.value(c);
                    if (kind == 0 || kind == 71)
                        out.add(new int[]{x, z, kind, KolkataCodes.facing(c)});
                }
            sedans = out;
        }
        return sedans;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // With EVERY at 40 a sweep runs about twice a second at 20 ticks per second.
        if (event.getServer().getTickCount() % EVERY != 0) return;
        ServerLevel level = event.getServer().getLevel(Kolkata.KEY);
        if (level == null || level.players().isEmpty()) return;
        stairHall(level);
        for (int[] s : sedans()) {
            // Keyed by x and z only; y is fixed at 0 because every sedan sits on the y 64 layer.
            long key = BlockPos.asLong(s[0], 0, s[1]);
            if (CHECKED.contains(key) || !near(level, s[0], s[1])) continue;
            int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE};
            int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE};
            // The footprint offsets run 4 along r and 7 along b before Props.turn rotates them by
            // facing, so lo and hi bound the rotated box.
            for (int r = -1; r <= 2; r++)
                for (int b = -2; b <= 4; b++) {
                    int[] o = Props.turn(r, b, s[3]);
                    lo[0] = Math.min(lo[0], s[0] + o[0]);
                    lo[1] = Math.min(lo[1], s[1] + o[1]);
                    hi[0] = Math.max(hi[0], s[0] + o[0]);
                    hi[1] = Math.max(hi[1], s[1] + o[1]);
                }
            // All four footprint corners must be loaded before the blocks are compared.
            if (!level.hasChunkAt(new BlockPos(lo[0], 64, lo[1]))
                    || !level.hasChunkAt(new BlockPos(hi[0], 64, hi[1]))
                    || !level.hasChunkAt(new BlockPos(lo[0], 64, hi[1]))
                    || !level.hasChunkAt(new BlockPos(hi[0], 64, lo[1])))
                continue;
            // Marked checked before comparing, so a sedan is rebuilt at most once per run even if
            // the rebuild does not stick.
            CHECKED.add(key);
            if (whole(level, lo, hi)) continue;
            Realm realm = Realm.of(Kolkata.KEY);
            // Returns rather than continues: without a realm no other sedan could be rebuilt
            // either.
            if (realm == null) return; // no realm to rebuild from
            KolkataTrip.LOG.info("Infinity Bound: Kolkata's {} at {}, {} isn't as the plan has it "
                            + "(older than round 70's two halves, or a stone on its roof); rebuilding it",
                    s[2] == 0 ? "taxi" : "car", s[0], s[1]);
            // Rebuilds only the sedan's box over y 64 to 66, the same layers whole compares.
            realm.rebuild(level, lo[0], 64, lo[1], hi[0],
                    66, hi[1], false);
        }
    }

    /* --------------------- stair hall headroom ----------------------- */

    /** The stair hall's bounds; checked once against the plan every fourth
     *  level from y 69 up. */
    static final int HALL_X0 = -12, HALL_X1 = -6, HALL_Z0 = 32, HALL_Z1 = 35,
            HALL_Y0 = 63, HALL_Y1 = 86;

    private static void stairHall(ServerLevel level) {
        // Only two opposite corners are checked for loaded chunks; the 7 by 4 hall spans at most
        // two chunks per axis from those corners.
        if (hallChecked || !near(level, -9, 33)
                || !level.hasChunkAt(new BlockPos(HALL_X0, 64, HALL_Z0))
                || !level.hasChunkAt(new BlockPos(HALL_X1, 64, HALL_Z1))) return;
        // Set before comparing, so the hall is tested only once per server run whatever the
        // outcome.
        hallChecked = true;
        boolean ok = true;
        // Samples y 69, 73, 77, 81 and 85 and stops at the first mismatch.
        for (int x = HALL_X0; x <= HALL_X1 && ok; x++)
            for (int z = HALL_Z0; z <= HALL_Z1 && ok; z++)
                for (int y = HALL_Y0 + 6; y <= HALL_Y1 && ok; y += 4)
                    ok = same(level, x, y, z);
        Realm realm = Realm.of(Kolkata.KEY);
        if (ok || realm == null) return;
        KolkataTrip.LOG.info("Infinity Bound: Kolkata's tenement stair hall predates round 115's headroom; rebuilding it");
        realm.rebuild(level, HALL_X0, HALL_Y0, HALL_Z0, HALL_X1, HALL_Y1, HALL_Z1, false);
    }

    private static boolean whole(ServerLevel level, int[] lo, int[] hi) {
        for (int x = lo[0]; x <= hi[0]; x++)
            for (int z = lo[1]; z <= hi[1]; z++)
                for (int y = 64; y <= 66; y++)
                    if (!same(level, x, y, z)) return false;
        return true;
    }

    /** A position with no palette state must be air; any other must hold
     *  exactly the planned state. */
    private static boolean same(ServerLevel level, int x, int y, int z) {
        BlockState want = KolkataPalette.state(CityPlan.at(x, y, z));
        BlockState has = level.getBlockState(new BlockPos(x, y, z));
        // Block states are shared instances, so identity comparison is exact state equality.
        return want == null ? has.isAir() : has == want;
    }

    private static boolean near(ServerLevel level, int x, int z) {
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            // Squared distance against 72 squared, which is 5184, avoids a square root; y is
            // ignored.
            if (dx * dx + dz * dz <= (double) NEAR * NEAR) return true;
        }
        return false;
    }

    /** Forget what was checked, so the next server run checks again. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The sets are static, so they outlive a world and would otherwise skip checks on an
        // integrated server's next start.
        CHECKED.clear();
        hallChecked = false;
    }
}
