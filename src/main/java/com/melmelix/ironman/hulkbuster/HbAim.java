package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.hulkbuster.moves.HulkbusterHits;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server side of the suit's target lock. The client nominates a target; the server validates it
 *  (still a valid living target, within range) before it may steer a move. Each line-of-sight
 *  sighting re-dates the lock, so a moving mark stays held; once it has gone unseen too long the
 *  lock lapses. */
public final class HbAim {
    private HbAim() {}

    public static final int BLIND_TICKS = 60;       // ~3s coasting on last sighting, then lost
    public static final int SOFT_BLIND_TICKS = 6;
    public static final double KEEP = 1.3;          // hysteresis over the resolve range

    /**
     * Keyed by entity id, not by reference, so every read re-resolves the entity and a removed or
     * unloaded mark simply stops resolving. seen is the game time of the last confirmed sighting.
     */
    private record Lock(int id, boolean hard, long seen) {}
    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

    public static double range() { return HulkbusterMovesConfig.get(HulkbusterMovesConfig.AIM_RANGE); }
    public static double cone() { return HulkbusterMovesConfig.get(HulkbusterMovesConfig.AIM_CONE); }

    // --- packet handling (client → lock request) ----------------------------------------

    static void handle(ServerPlayer p, int id, boolean hard) {
        // A negative id is the client releasing its lock, and a pilot who is not piloting cannot
        // hold one; both clear the entry.
        if (id < 0 || !HulkbusterPilot.piloting(p)) { LOCKS.remove(p.getUUID()); return; }
        Entity e = p.serverLevel().getEntity(id);
        // The accept radius is wider than any hold radius: with range 32 it is 32 * 1.3 + 8 = 49.6
        // blocks, so a request for a mark at the edge is not rejected on arrival.
        if (!(e instanceof LivingEntity le) || !HulkbusterHits.valid(p, le) || le.distanceToSqr(p) > sq(range() * KEEP + 8)) {
            LOCKS.remove(p.getUUID());
            return;
        }
        // Accepting a request stamps it as freshly seen, restarting the coast clock.
        LOCKS.put(p.getUUID(), new Lock(id, hard, p.level().getGameTime()));
    }

    private static double sq(double v) { return v * v; }

    /** The pilot's live lock, or null. */
    public static LivingEntity target(ServerPlayer p) {
        Lock l = LOCKS.get(p.getUUID());
        if (l == null) return null;
        Entity e = p.serverLevel().getEntity(l.id);
        if (!(e instanceof LivingEntity le) || !HulkbusterHits.valid(p, le)
                || le.distanceToSqr(p) > sq(range() * (l.hard ? KEEP : 1.1) + 4)) {
            return null;
        }
        // coasted too long without a fresh visual → lost
        if (p.level().getGameTime() - l.seen > (l.hard ? BLIND_TICKS : 26)) return null;
        return le;
    }

    public static boolean hard(ServerPlayer p) {
        Lock l = LOCKS.get(p.getUUID());
        // Also requires target to resolve, so a stored but lapsed hard lock reports false.
        return l != null && l.hard && target(p) != null;
    }

    // --- move plumbing --------------------------------------------------------------------

    /** Live angular offset from where the player looks to the mark's center. */
    public static double offLook(ServerPlayer p, LivingEntity e) {
        Vec3 to = e.getBoundingBox().getCenter().subtract(p.getEyePosition());
        double len = to.length();
        // Eye inside the mark's center: no usable direction, so the mark counts as dead ahead
        // instead of acos producing NaN.
        if (len < 1.0e-3) return 0;
        // Clamped because rounding can push the normalized dot product just past ±1, where acos
        // returns NaN.
        return Math.toDegrees(Math.acos(Mth.clamp(to.dot(p.getLookAngle()) / len, -1, 1)));
    }

    /** A move's target: the live lock when it is still in range, roughly reachable by the look ray,
     *  and in line of sight. No lock → null. */
    public static LivingEntity forMove(ServerPlayer p, double range, double halfDeg) {
        LivingEntity t = target(p);
        if (t == null || HulkbusterHits.dist(t, p.position()) > range) return null;
        double off = offLook(p, t);
        // Every move gets 25 degrees beyond its cone; a hard lock also gets at least 80, so with
        // halfDeg 30 a hard lock allows 80 and a soft one 55.
        double slack = hard(p) ? Math.max(halfDeg + 25, 80) : halfDeg + 25;
        if (off > slack) return null;
        return HulkbusterHits.lineOfSight(p, p.getEyePosition(), t) ? t : null;
    }

    /** Lead-pursuit aim at the lock from a launch point, or null with no lock. */
    public static Vec3 lead(ServerPlayer p, Vec3 from, double speed) {
        LivingEntity t = target(p);
        return t == null ? null : HaloTargeting.intercept(from, speed, t);
    }

    /** Per-tick upkeep: re-validate the lock and let LOS sightings refresh its clock. */
    static void tick(ServerPlayer p) {
        Lock l = LOCKS.get(p.getUUID());
        if (l == null) return;
        LivingEntity t = target(p);
        if (t == null) {
            // lost: drop it once the coast window is comfortably past
            if (p.level().getGameTime() - l.seen > 80L) {
                LOCKS.remove(p.getUUID());
            }
            return;
        }
        // The line-of-sight ray is cast only every fourth tick to limit cost, so a sighting can be
        // up to 3 ticks late; both coast windows are far longer than that.
        if (p.tickCount % 4 == 0 && HulkbusterHits.lineOfSight(p, p.getEyePosition(), t)) {
            // Only the seen time changes; id and hardness come from the stored lock.
            LOCKS.put(p.getUUID(), new Lock(l.id, l.hard, p.level().getGameTime()));
        }
    }

    static void clear(ServerPlayer p) { LOCKS.remove(p.getUUID()); }
}
