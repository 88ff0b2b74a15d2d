package com.melmelix.knowhere.casino.bar;

import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.restaurant.JemiahSpots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Bartender stations and bar stools, built once from the fixed anchors
 *  in {@link CasinoSpots} and {@link JemiahSpots}. */
public final class BarSpots {
    private BarSpots() {}

    /** One bartender station: the post where the bartender stands, the
     *  shelf, tap and sink spots with their facings, the sink block, the
     *  well point, the counter-front point and the bar it belongs to. */
    public record Station(Vec3 post, float yaw,
                          Vec3 shelf, float shelfYaw,
                          Vec3 tap, float tapYaw,
                          Vec3 sink, float sinkYaw,
                          BlockPos sinkBlock,
                          Vec3 well, Vec3 counterFront, int bar) {}

    /** One stool: the seat point, its facing, where the patron stands
     *  after getting off, the counter point in front of it and its bar. */
    public record Stool(Vec3 seat, float yaw, Vec3 standAt, Vec3 counter, int bar) {}

    /**
     * Both lists are built lazily on first use under the class lock and are immutable after that.
     */
    private static List<Station> stations;
    private static List<Stool> stools;

    public static synchronized List<Station> stations() {
        if (stations == null) {
            List<Station> s = new ArrayList<>();
            for (int i = 0; i < CasinoSpots.BARTENDERS.length; i++) {
                double[] p = CasinoSpots.BARTENDERS[i];
                // missing work spots fall back to the post, missing tap
                // and sink spots to the work spot
                double[] w = i < CasinoSpots.BARTENDER_WORK.length
                        ? CasinoSpots.BARTENDER_WORK[i] : p;
                double[] t = i < CasinoSpots.BARTENDER_TAP.length
                        ? CasinoSpots.BARTENDER_TAP[i] : w;
                double[] k = i < CasinoSpots.BARTENDER_SINK.length
                        ? CasinoSpots.BARTENDER_SINK[i] : w;
                int bar = i < CasinoSpots.BAR_OF_STATION.length
                        ? CasinoSpots.BAR_OF_STATION[i] : 0;
                // The bar index is clamped to the last sink entry, so a bar beyond the table
                // shares the final sink.
                int[] sb = CasinoSpots.BAR_SINKS[Math.min(bar, CasinoSpots.BAR_SINKS.length - 1)];
                // the well point lies between the post and the well block's
                // centre, shifted toward the block
                int[] wl = i < CasinoSpots.BAR_WELLS.length ? CasinoSpots.BAR_WELLS[i] : null;
                Vec3 post = new Vec3(p[0], p[1], p[2]);
                // The well point is post + 0.875 × (block centre − post) on x and z, and the
                // block's y + 0.8 on height. For example, a post at x 10 and a block at x 12
                // (centre 12.5) give 11.25 + 0.9375 = 12.1875.
                Vec3 well = wl == null ? post : new Vec3(
                        (wl[0] + 0.5 + p[0]) / 2.0 + (wl[0] + 0.5 - p[0]) * 0.375,
                        wl[1] + 0.8,
                        (wl[2] + 0.5 + p[2]) / 2.0 + (wl[2] + 0.5 - p[2]) * 0.375);
                double[] cf = i < CasinoSpots.BAR_COUNTER_FRONT.length ? CasinoSpots.BAR_COUNTER_FRONT[i]
                        : new double[]{p[0], p[1] + 1, p[2]};
                s.add(new Station(post, (float) p[3],
                        new Vec3(w[0], w[1], w[2]), (float) w[3],
                        new Vec3(t[0], t[1], t[2]), (float) t[3],
                        new Vec3(k[0], k[1], k[2]), (float) k[3],
                        new BlockPos(sb[0], sb[1], sb[2]), well,
                        new Vec3(cf[0], cf[1], cf[2]), bar));
            }
            // the restaurant's stations, all on bar 2
            for (int i = 0; i < JemiahSpots.BARTENDERS.length; i++) {
                // The restaurant tables are indexed by the same i as its BARTENDERS and have no
                // fallback, so a shorter table throws.
                double[] p = JemiahSpots.BARTENDERS[i];
                double[] w = JemiahSpots.BARTENDER_WORK[i];
                double[] t = JemiahSpots.BARTENDER_TAP[i];
                double[] k = JemiahSpots.BARTENDER_SINK[i];
                double[] cf = JemiahSpots.BAR_COUNTER_FRONT[i];
                int[] sb = JemiahSpots.BAR_SINK;
                int[] wl = JemiahSpots.BAR_WELLS[i];
                Vec3 post = new Vec3(p[0], p[1], p[2]);
                Vec3 well = new Vec3(
                        (wl[0] + 0.5 + p[0]) / 2.0 + (wl[0] + 0.5 - p[0]) * 0.375,
                        wl[1] + 0.8,
                        (wl[2] + 0.5 + p[2]) / 2.0 + (wl[2] + 0.5 - p[2]) * 0.375);
                s.add(new Station(post, (float) p[3],
                        new Vec3(w[0], w[1], w[2]), (float) w[3],
                        new Vec3(t[0], t[1], t[2]), (float) t[3],
                        new Vec3(k[0], k[1], k[2]), (float) k[3],
                        new BlockPos(sb[0], sb[1], sb[2]), well,
                        new Vec3(cf[0], cf[1], cf[2]), 2));
            }
            // Casino stations come first and restaurant stations after, and the indices taken by
            // station() follow this order.
            stations = List.copyOf(s);
        }
        return stations;
    }

    public static Station station(int i) {
        List<Station> s = stations();
        // An out-of-range index returns null rather than throwing.
        return i >= 0 && i < s.size() ? s.get(i) : null;
    }

    public static synchronized List<Stool> stools() {
        if (stools == null) {
            List<Stool> s = new ArrayList<>();
            for (int i = 0; i < CasinoSpots.BAR_STOOLS.length; i++) {
                double[] p = CasinoSpots.BAR_STOOLS[i];
                float yaw = (float) p[3];
                // Forward on x and z from yaw: yaw 0 gives (0, 1), so +z, and yaw 90 gives (-1,
                // 0).
                double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
                double fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
                // The seat is 0.3 below the anchor; stoolAt adds the 0.3 back to find the stool's
                // block.
                Vec3 seat = new Vec3(p[0], p[1] - 0.3, p[2]);
                // The patron stands one block behind the facing direction, with feet at the
                // floored anchor height.
                Vec3 stand = new Vec3(p[0] - fx, Math.floor(p[1]), p[2] - fz);
                // without a recorded counter point, use one step ahead of
                // the stool, one block up
                double[] c = i < CasinoSpots.BAR_COUNTER.length ? CasinoSpots.BAR_COUNTER[i]
                        : new double[]{p[0] + fx, Math.floor(p[1]) + 1, p[2] + fz};
                int bar = i < CasinoSpots.BAR_OF_STOOL.length ? CasinoSpots.BAR_OF_STOOL[i] : 0;
                s.add(new Stool(seat, yaw, stand, new Vec3(c[0], c[1], c[2]), bar));
            }
            // the restaurant's stools, all on bar 2
            for (int i = 0; i < JemiahSpots.BAR_STOOLS.length; i++) {
                double[] p = JemiahSpots.BAR_STOOLS[i];
                // BAR_COUNTER must be at least as long as the restaurant's BAR_STOOLS, since it
                // has no fallback.
                double[] c = JemiahSpots.BAR_COUNTER[i];
                float yaw = (float) p[3];
                double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
                double fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
                s.add(new Stool(new Vec3(p[0], p[1] - 0.3, p[2]), yaw,
                        new Vec3(p[0] - fx, Math.floor(p[1]), p[2] - fz),
                        new Vec3(c[0], c[1], c[2]), 2));
            }
            stools = List.copyOf(s);
        }
        return stools;
    }

    /** The first stool whose block (or the block below it) is pos; null
     *  if there is none or that stool's block is air. */
    public static Stool stoolAt(Level level, BlockPos pos) {
        for (Stool s : stools()) {
            int x = Mth.floor(s.seat().x), z = Mth.floor(s.seat().z);
            // Subtracting 0.01 makes an anchor exactly on a block boundary land in the block
            // below; for example, an anchor y of 65.0 gives 64.99, which floors to 64.
            int y = Mth.floor(s.seat().y + 0.3 - 0.01); // the stool's block
            // A click on the stool's block or the block under it both count as that stool.
            if (pos.getX() == x && pos.getZ() == z && (pos.getY() == y || pos.getY() == y - 1)) {
                return level.getBlockState(new BlockPos(x, y, z)).isAir() ? null : s;
            }
        }
        return null;
    }

    /** The station's recorded counter-front point. */
    public static Vec3 counterFront(ServerLevel level, Station st) {
        return st.counterFront();
    }

    /** The counter point of the station's bar stool nearest the player
     *  (or the post, if the player is absent or in another level);
     *  falls back to the counter front when the bar has no stools. */
    public static Vec3 slideTarget(ServerLevel level, Station st, ServerPlayer p) {
        // Distance is measured from the player only when they are in this level; otherwise it is
        // measured from the post.
        Vec3 near = p != null && p.level() == level ? p.position() : st.post();
        Stool best = null;
        double bestD = Double.MAX_VALUE;
        for (Stool s : stools()) {
            // Only stools on the station's own bar are considered.
            if (s.bar() != st.bar()) continue;
            double d = s.seat().distanceToSqr(near);
            if (d < bestD) { bestD = d; best = s; }
        }
        return best == null ? counterFront(level, st) : best.counter();
    }
}
