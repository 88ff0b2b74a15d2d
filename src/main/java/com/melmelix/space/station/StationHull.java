package com.melmelix.space.station;

import com.melmelix.space.station.gen.HullClip;
import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Solid hull collision for stations in space levels: reads the
 *  {@link StationPlan.Grid} plan, caches it per mask and delegates all
 *  collision math to {@link HullClip}. */
public final class StationHull {

    private StationHull() {}

    /**
     * Finished plans keyed by plan mask; shared by every thread that calls grid, so lookups need
     * no lock.
     */
    private static final Map<Integer, StationPlan.Grid> READY = new ConcurrentHashMap<>();
    /**
     * One background plan job per mask at most; the job removes its own entry when it ends, even
     * when planning throws.
     */
    private static final Map<Integer, CompletableFuture<Void>> PENDING = new ConcurrentHashMap<>();
    /** Extra margin (blocks) added to a station's reach for the broad-phase gate. */
    private static final double SLACK = 48.0;

    /** The station plan grid for a mask, cached per mask. With {@code block=true}
     *  the plan is computed synchronously; otherwise it is computed in the
     *  background and {@code null} is returned until it is ready. The cache is
     *  cleared when a fifth distinct mask would be added. */
    public static StationPlan.Grid grid(int mask, boolean block) {
        StationPlan.Grid g = READY.get(mask);
        if (g != null) return g;
        if (block) {
            g = StationPlan.plan(mask);
            keep(mask, g);
            return g;
        }
        // Plan off the calling thread; the station has no collision until it is ready.
        PENDING.computeIfAbsent(mask, m -> CompletableFuture.runAsync(() -> {
            // A failed plan is never cached, so the next non-blocking call for that mask starts a
            // new job.
            try { keep(m, StationPlan.plan(m)); } finally { PENDING.remove(m); }
        }, Util.backgroundExecutor()));
        return null;
    }

    private static void keep(int mask, StationPlan.Grid g) {
        // Wholesale clear instead of eviction keeps the cache at four plans or fewer; an existing
        // mask is replaced in place without clearing.
        if (READY.size() >= 4 && !READY.containsKey(mask)) READY.clear();
        READY.put(mask, g);
    }

    /** Broad-phase reach radius around a station's origin. */
    static double reach(Station s) {
        return s.shared() ? MegaLayout.reach() : 200.0;
    }

    /** Whether this side moves the entity: on the client always; on the server
     *  only entities that are neither players nor driven by a player. */
    static boolean movedHere(Entity e) {
        if (e.level().isClientSide) return true;
        return !(e instanceof Player) && !(e.getControllingPassenger() instanceof Player);
    }

    private static double[] rel(AABB box, Vec3 o) {
        return new double[]{box.minX - o.x, box.minY - o.y, box.minZ - o.z,
            box.maxX - o.x, box.maxY - o.y, box.maxZ - o.z};
    }

    /** Clips this tick's move against every station hull in range. */
    public static Vec3 clip(Entity e, Vec3 move) {
        Level level = e.level();
        // Moves shorter than about 1e-7 blocks (squared length under 1e-14) are passed through
        // untouched.
        if (level == null || move.lengthSqr() < 1.0e-14 || !SpaceTransfer.isSpace(level)
                || !movedHere(e)) {
            return move;
        }
        AABB box = e.getBoundingBox();
        Vec3 c = box.getCenter();
        double t = level.getGameTime();
        Vec3 out = move;
        for (Station s : Stations.view(level)) {
            Vec3 o = s.spaceOrigin(t);
            // The gate grows by this tick's move length, so a fast entity starting outside the
            // radius can still be clipped by a hull it would enter.
            double r = reach(s) + SLACK + move.length();
            if (c.distanceToSqr(o) > r * r) continue;
            // The server plans synchronously so server-moved entities never pass through a hull;
            // the client never blocks and skips hulls still being planned.
            StationPlan.Grid g = grid(s.planMask(), !level.isClientSide);
            if (g == null) continue;
            // Each station clips the already-clipped move, so the result is limited by every hull
            // in range in turn.
            double[] d = HullClip.clip(HullClip.of(g), rel(box, o), out.x, out.y, out.z);
            // Reuses the same Vec3 when nothing changed, so an unclipped move returns the caller's
            // own instance.
            if (d[0] != out.x || d[1] != out.y || d[2] != out.z) {
                out = new Vec3(d[0], d[1], d[2]);
            }
        }
        return out;
    }

    /** The station whose hull the grounded entity is standing on, or {@code null}. */
    public static Station standingOn(Entity e) {
        Level level = e.level();
        if (level == null || !e.onGround() || !SpaceTransfer.isSpace(level)) return null;
        AABB box = e.getBoundingBox();
        double t = level.getGameTime();
        for (Station s : Stations.view(level)) {
            Vec3 o = s.spaceOrigin(t);
            double r = reach(s) + SLACK;
            if (box.getCenter().distanceToSqr(o) > r * r) continue;
            // Never blocks; while a plan is still computing this finds no station.
            StationPlan.Grid g = grid(s.planMask(), false);
            if (g != null && HullClip.standing(HullClip.of(g), rel(box, o))) return s;
        }
        return null;
    }

    /** Station displacement over the last tick. */
    public static Vec3 motion(Station s, double t) {
        // The origin is evaluated one tick apart, so the result is the per-tick displacement, such
        // as for carrying a rider along.
        return s.spaceOrigin(t).subtract(s.spaceOrigin(t - 1.0));
    }

    /** The plan material at a station-relative position. */
    static SMat cell(Station s, Vec3 rel) {
        // Blocking lookup, so the first call for a mask may compute the plan on this thread.
        StationPlan.Grid g = grid(s.planMask(), true);
        return g.mat((int) Math.floor(rel.x), (int) Math.floor(rel.y), (int) Math.floor(rel.z));
    }

    /** Solid cell collisions for a station, from the cached plan. */
    static HullClip.Solid solid(Station s) {
        return HullClip.of(grid(s.planMask(), true));
    }
}
