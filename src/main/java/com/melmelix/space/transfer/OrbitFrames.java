package com.melmelix.space.transfer;

import com.melmelix.space.AsteroidBelt;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationHull;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Carries free-floating entities in space along with the moving frame they
 * are in (a body or the asteroid belt), and handles collisions with rocks.
 *
 * <p>Players and player-driven vehicles are skipped, passengers ride their
 * vehicle, and entities standing on a station move with the station.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OrbitFrames {

    /** Frame id: open space, no moving frame. */
    public static final int NONE = -1;

    /** Frame id: the asteroid belt. */
    public static final int BELT = -2;

    /** Per-tick blend toward an entity's frame motion, so changing frames
     *  doesn't snap. */
    static final double BLEND = 0.07;

    /** The frame at a position: a body's ordinal, {@link #BELT} or
     *  {@link #NONE}. */
    public static int frameAt(Vec3 at, double time) {
        // A body's frame wins over the belt where the two overlap.
        SpaceSystem.Body body = SpaceSystem.frame(at, time);
        if (body != null) return body.ordinal();
        return AsteroidBelt.inside(at, 300) ? BELT : NONE;
    }

    /** Displacement of a point in the given frame over the last tick. */
    public static Vec3 motion(int frame, Vec3 at, double time) {
        SpaceSystem.Body body = body(frame);
        // The body's displacement over the last tick, so time minus 1 must be a valid time for the
        // position function.
        if (body != null) return SpaceSystem.position(body, time).subtract(SpaceSystem.position(body, time - 1));
        if (frame == BELT) {
            // Rotate the point about the sun by the belt's angle change.
            double da = SpaceSystem.beltAngle(time) - SpaceSystem.beltAngle(time - 1);
            // Handles the belt angle wrapping from near 2π back to near 0 between ticks, so the
            // step stays small and positive.
            if (da < -Math.PI) da += Math.PI * 2;
            double c = Math.cos(da), s = Math.sin(da);
            double dx = at.x - SpaceSystem.SUN_X, dz = at.z - SpaceSystem.SUN_Z;
            // The rotated offset minus the original offset. Y is always 0, since the belt turns in
            // the horizontal plane.
            return new Vec3(dx * c - dz * s - dx, 0, dx * s + dz * c - dz);
        }
        return Vec3.ZERO;
    }

    /** The body a frame id belongs to, or null. */
    public static SpaceSystem.Body body(int frame) {
        // Returns null for NONE, BELT and any out-of-range id.
        return frame >= 0 && frame < SpaceSystem.Body.values().length ? SpaceSystem.Body.values()[frame] : null;
    }

    /** Motion carried by one entity, kept across ticks. */
    public static final class Carry {
        public double x, y, z;
        public int frame = NONE;
        /** Game time of the last step. */
        public long tick = Long.MIN_VALUE;
    }

    private OrbitFrames() {}

    /**
     * Weak keys let removed entities drop out without explicit cleanup; every access is
     * synchronized on the map.
     */
    private static final Map<Entity, Carry> SERVER = new WeakHashMap<>();

    /** Advance one entity by one tick of frame motion. Returns the frame
     *  found. */
    public static int step(Entity entity, Carry c, long serverTick) {
        double now = serverTick;
        Vec3 at = entity.position();
        int id = frameAt(at, now);
        Vec3 want = motion(id, at, now);
        // The blend is reset after a gap of more than 2 ticks, or if game time went backwards, so
        // stale carry is never blended in.
        boolean taken = c.tick == Long.MIN_VALUE || serverTick - c.tick > 2 || serverTick < c.tick;
        c.tick = serverTick;
        c.frame = id;
        if (entity.onGround()) {
            Station st = StationHull.standingOn(entity);
            if (st == null) {
                // Grounded off a station: the carry is cleared, so leaving the ground later starts
                // from a fresh frame motion.
                c.x = c.y = c.z = 0;
                return id;
            }
            Vec3 lift = StationHull.motion(st, now);
            c.x = lift.x; c.y = lift.y; c.z = lift.z;
            // On a station the entity moves exactly with the hull, with no blending.
            entity.setPos(at.x + lift.x, at.y + lift.y, at.z + lift.z);
            return id;
        }
        if (taken) {
            // No recent step: take the frame motion directly.
            c.x = want.x; c.y = want.y; c.z = want.z;
        } else {
            // Moves 7% of the remaining gap each tick; after 30 ticks about 11% of a frame change
            // is still left.
            c.x += (want.x - c.x) * BLEND;
            c.y += (want.y - c.y) * BLEND;
            c.z += (want.z - c.z) * BLEND;
            // Close enough: snap to the target.
            if (Math.abs(want.x - c.x) + Math.abs(want.y - c.y)
                    + Math.abs(want.z - c.z) < 1.0e-5) {
                c.x = want.x; c.y = want.y; c.z = want.z;
            }
        }
        // Moves by teleport, not velocity, so the entity's own motion and physics are untouched.
        if (c.x != 0 || c.y != 0 || c.z != 0) entity.setPos(at.x + c.x, at.y + c.y, at.z + c.z);
        return id;
    }

    /** Damage for hitting a rock at the given closing speed: nothing below
     *  0.25, capped at 6. */
    public static float rockDamage(double closingSpeed) {
        // Examples: speed 0.2 gives 0, speed 1 gives 2.5, and any speed from 3.34 up gives the cap
        // of 6.
        return closingSpeed < 0.25 ? 0 : (float) Math.min(6.0, 1.0 + closingSpeed * 1.5);
    }

    /** Players and vehicles controlled by a player are not moved here. */
    static boolean serverMoved(Entity entity) {
        // Player-driven entities are left out, so the server never fights client-side movement
        // prediction.
        return !(entity instanceof Player)
                && !(entity.getControllingPassenger() instanceof Player);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        if (level.isClientSide || !SpaceTransfer.isSpace(level)) return;
        if (entity.isPassenger() || entity.isRemoved() || !serverMoved(entity)) return;
        // No-clip living entities are still carried; other no-clip entities are not.
        if (entity.noPhysics && !(entity instanceof LivingEntity)) return;
        Carry c;
        synchronized (SERVER) { c = SERVER.computeIfAbsent(entity, k -> new Carry()); }
        step(entity, c, level.getGameTime());
    }

    /** Rock collisions are checked on the post-move position. */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        if (level.isClientSide || !SpaceTransfer.isSpace(level)) return;
        if (entity.isPassenger() || entity.isRemoved() || !serverMoved(entity)) return;
        // No-clip entities don't collide with rocks.
        if (entity.noPhysics) return;
        double speed = bump(entity, level.getGameTime());
        // Only ship classes take impact damage, matched by package name.
        if (speed > 0 && entity.getClass().getName().startsWith("com.melmelix.space.ship.")) {
            float dmg = rockDamage(speed);
            if (dmg > 0) entity.hurt(entity.damageSources().flyIntoWall(), dmg);
        }
    }

    /** Damages a ship overlapping a rock, at most once per 20 ticks. */
    static void serverStrike(Entity entity, Vec3 motion, double time, int now) {
        if (!entity.getClass().getName().startsWith("com.melmelix.space.ship.")) return;
        Vec3 c = entity.getBoundingBox().getCenter();
        double hullR = Math.max(entity.getBbWidth(), entity.getBbHeight()) * .5 + .6;
        double[] h = AsteroidBelt.hit(c, hullR, time);
        if (h == null) return;
        Integer last = STRUCK.get(entity);
        // The now - last >= 0 test lets a tick counter that went backwards, or wrapped, strike
        // again at once.
        if (last != null && now - last >= 0 && now - last < 20) return;
        Vec3 n = c.subtract(new Vec3(h[0], h[1], h[2]));
        n = n.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : n.normalize();
        // Closing speed is the motion component heading into the rock, along the inward normal.
        float dmg = rockDamage(Math.max(0, -motion.dot(n)));
        if (dmg > 0) {
            STRUCK.put(entity, now);
            entity.hurt(entity.damageSources().flyIntoWall(), dmg);
        }
    }

    private static final Map<Entity, Integer> STRUCK = new WeakHashMap<>();

    public static double bump(Entity entity, double time) {
        Vec3 c = entity.getBoundingBox().getCenter();
        // Cheap reject: this runs per entity per tick on the server.
        if (!AsteroidBelt.inside(c, 120)) return 0;
        // Sweep from the previous centre so fast movers can't skip through a rock.
        double half = entity.getBbHeight() * .5;
        Vec3 from = new Vec3(entity.xo, entity.yo + half, entity.zo);
        double hullR = Math.max(entity.getBbWidth(), entity.getBbHeight()) * .5;
        double jump = from.distanceTo(c);
        // Jumps over 40 blocks are treated as teleports, and only the current position is tested.
        if (jump > 40) { from = c; jump = 0; }
        // Sample points are spaced about one hull radius apart, capped at 24; e.g. a jump of 10
        // with radius 2 gives 5 samples.
        int steps = Math.max(1, Math.min(24, (int) Math.ceil(jump / Math.max(1, hullR))));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(c, i / (double) steps);
            double[] h = AsteroidBelt.hit(p, hullR, time);
            if (h == null) continue;
            Vec3 n = p.subtract(new Vec3(h[0], h[1], h[2]));
            // A centre on the rock's centre has no direction, so the push goes straight up.
            n = n.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : n.normalize();
            // Push the centre out to the rock's surface; setPos takes the feet.
            Vec3 put = n.scale(h[3] + hullR + 0.02).add(h[0], h[1], h[2]);
            entity.setPos(put.x, put.y - half, put.z);
            Vec3 v = entity.getDeltaMovement();
            double into = v.dot(n);
            // The inward velocity is reflected with 0.45 restitution, then the whole velocity is
            // damped by 15%.
            if (into < 0) entity.setDeltaMovement(v.subtract(n.scale(into * 1.45)).scale(.85));
            // Closing speed into the rock.
            return Math.max(0, -into);
        }
        return 0;
    }
}
