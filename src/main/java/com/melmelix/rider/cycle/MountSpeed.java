package com.melmelix.rider.cycle;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;
import com.melmelix.rider.steed.SteedConfig;

import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MountSpeed {

    // Ratio between a top speed and the movement attribute value that produces it.
    public static final double GROUND_RATIO = 2.2026;

    // Hard cap on every mount's top speed.
    public static final double MAX = 9.4;

    // Largest horizontal distance covered by a single movement sub-step.
    public static final double STEP = 0.9;

    public static final double CLIMB_MAX = 1.8;

    private MountSpeed() {
    }

    // Top speeds are read from {@link SteedConfig}, falling back to the defaults given here.

    public static double chopper() {
        return SteedConfig.get(SteedConfig.CHOPPER_TOP, 1.9);
    }

    public static double horse() {
        return SteedConfig.get(SteedConfig.HORSE_TOP, 0.75);
    }

    // Hellfire mount top speed, raised while Spirit Unleashed is active.
    public static double hell(Player rider) {
        return unleashed(rider, SteedConfig.get(SteedConfig.HELL_TOP, 5.5));
    }

    // Steed top speed, raised while Spirit Unleashed is active.
    public static double steed(Player rider) {
        return unleashed(rider, SteedConfig.get(SteedConfig.STEED_TOP, 3.2));
    }

    // Steed top speed scaled by the rider's strength with the given mount.
    public static double steed(Player rider, GemAbility mount, double least) {
        return weakened(rider, mount, least, steed(rider));
    }

    // Applies the configured Spirit Unleashed factor and caps the result at {@link #MAX}.
    private static double unleashed(Player rider, double top) {
        if (rider != null && SpiritUnleashed.active(rider)) {
            top *= SteedConfig.get(SteedConfig.UNLEASHED_FACTOR, 1.3);
        }
        return Math.min(top, MAX);
    }

    // Hellfire mount top speed scaled by the rider's strength with the given mount.
    public static double hell(Player rider, GemAbility mount, double least) {
        return weakened(rider, mount, least, hell(rider));
    }

    // Full strength keeps the top; otherwise the top is scaled by strength but never drops below
    // least (or the top itself, if that is lower).
    private static double weakened(Player rider, GemAbility mount, double least, double top) {
        double k = RiderUnlocks.strength(rider, mount);
        // A strength of 0.999 or more counts as full. With top 3.2, least 1.0 and strength 0.5,
        // the result is max(1.0, 1.6) = 1.6.
        return k >= 0.999 ? top : Math.max(Math.min(least, top), top * k);
    }

    public static double chopperCruise() {
        return SteedConfig.get(SteedConfig.CHOPPER_CRUISE, 0.75);
    }

    public static double horseCruise() {
        return SteedConfig.get(SteedConfig.HORSE_CRUISE, 0.48);
    }

    // Extra check for a held sprint key; never true unless replaced.
    public static Predicate<Player> sprintKey = p -> false;

    // Whether the rider is moving forward while sprinting or holding the sprint key.
    public static boolean wantsBoost(Player rider) {
        // The 0.05 threshold ignores tiny forward input.
        return rider != null && rider.zza > 0.05F && (rider.isSprinting() || sprintKey.test(rider));
    }

    // Blends from cruise to sprintTop along a smoothstep of the boost, capped at {@link #MAX}.
    public static double top(double cruise, double sprintTop, float boost) {
        float k = Mth.clamp(boost, 0.0f, 1.0f);
        // Smoothstep: a boost of 0.5 maps to 0.5, while 0.25 maps to about 0.156, so the speed
        // changes slowly at both ends.
        k = k * k * (3.0f - 2.0f * k);
        // If sprintTop is below cruise, it is raised to cruise so boosting never slows the mount.
        return Math.min(MAX, Mth.lerp(k, cruise, Math.max(cruise, sprintTop)));
    }

    // Boost amount in 0..1, ramping up and down over the configured tick counts.
    public static final class Boost {
        private float value;

        public float tick(boolean on) {
            if (on) {
                // With the defaults, the boost fills in 10 ticks and drains in 20. A configured
                // tick count of zero or less is treated as 1, which avoids division by zero.
                value = Math.min(1.0f, value + 1.0f / Math.max(1, SteedConfig.get(SteedConfig.BOOST_UP_TICKS, 10)));
            } else {
                value = Math.max(0.0f, value - 1.0f / Math.max(1, SteedConfig.get(SteedConfig.BOOST_DOWN_TICKS, 20)));
            }
            return value;
        }

        // Moves the value toward the clamped target by at most rate per call.
        public float tickTo(float target, float rate) {
            float t = Mth.clamp(target, 0.0f, 1.0f);
            // A negative rate makes the clamp bounds invert; callers are expected to pass a
            // non-negative rate.
            value += Mth.clamp(t - value, -rate, rate);
            return value;
        }

        public float value() {
            return value;
        }

        public void reset() {
            value = 0.0f;
        }
    }

    // A mount with a selectable speed level.
    public interface Levelled {
        int speedLevel();

        void requestSpeedLevel(ServerPlayer from, int level);
    }

    // Number of speed levels, read from config and clamped to 2..12.
    public static int levels() {
        return Mth.clamp(SteedConfig.get(SteedConfig.SPEED_LEVELS, 6), 2, 12);
    }

    public static int clampLevel(int level) {
        return Mth.clamp(level, 0, levels() - 1);
    }

    // A level's position on the ramp, 0..1.
    public static float levelFraction(int level) {
        int n = levels();
        // With 6 levels, level 2 gives 0.4. Because levels() is at least 2, the n <= 1 branch is
        // not taken.
        return n <= 1 ? 0.0f : (float) clampLevel(level) / (n - 1);
    }

    public static double levelTop(Player rider, GemAbility mount, double least) {
        return hell(rider, mount, least);
    }

    // Linear blend from cruise to top, capped at {@link #MAX}.
    public static double atLevel(double cruise, double top, float k) {
        return Math.min(MAX, Mth.lerp(Mth.clamp(k, 0.0f, 1.0f), cruise, Math.max(cruise, top)));
    }

    // Per-tick easing rate toward a newly selected level.
    public static float levelEase() {
        return 1.0f / Math.max(1, SteedConfig.get(SteedConfig.LEVEL_EASE_TICKS, 12));
    }

    // Converts a top speed to the movement attribute value that travels at it.
    public static float attribute(double top) {
        // For example, the cap of 9.4 becomes an attribute value of about 4.27.
        return (float) (Math.min(top, MAX) / GROUND_RATIO);
    }

    // On the client, looks ahead along the direction of travel (or the facing when nearly still) for
    // unloaded chunks and returns the fraction of the top speed to allow; 1 when nothing is missing.
    public static float chunkPace(Entity e, double top) {
        Level level = e.level();
        // Servers and slow mounts are never throttled.
        if (!level.isClientSide || top <= 0.5) {
            return 1.0f;
        }
        Vec3 v = e.getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        double fx, fz;
        // Below 0.2 blocks per tick the motion direction is unreliable, so the facing yaw is used
        // instead.
        if (h > 0.2) {
            fx = v.x / h;
            fz = v.z / h;
        } else {
            float yaw = e.getYRot() * Mth.DEG_TO_RAD;
            fx = -Mth.sin(yaw);
            fz = Mth.cos(yaw);
        }
        // Probes every 16 blocks out to 112, one probe per chunk width, and stops at the nearest
        // missing chunk.
        for (int d = 16; d <= 112; d += 16) {
            int cx = SectionPos.blockToSectionCoord(Mth.floor(e.getX() + fx * d));
            int cz = SectionPos.blockToSectionCoord(Mth.floor(e.getZ() + fz * d));
            if (!level.getChunkSource().hasChunk(cx, cz)) {
                // The closer the first missing chunk, the slower the allowed speed.
                double allowed = Math.max(0.35, (d - 12) / 12.0);
                return (float) Mth.clamp(allowed / top, 0.06, 1.0);
            }
        }
        return 1.0f;
    }

    // The underlying single move of the entity.
    @FunctionalInterface
    public interface Mover {
        void move(MoverType type, Vec3 v);
    }

    // Player moves of a ridden entity on the server are replayed if they fall short; other self and
    // player moves are split into steps; any other move is passed through unchanged.
    public static void move(Entity e, MoverType type, Vec3 v, Mover raw) {
        if (type == MoverType.PLAYER && !e.level().isClientSide && e.isVehicle()) {
            replay(e, v, raw);
        } else if (type != MoverType.SELF && type != MoverType.PLAYER) {
            raw.move(type, v);
        } else {
            stepped(e, type, v, raw);
        }
    }

    // Moves in equal sub-steps and reports a horizontal collision if any sub-step had one.
    private static void stepped(Entity e, MoverType type, Vec3 v, Mover raw) {
        int n = steps(v);
        if (n <= 1) {
            raw.move(type, v);
            return;
        }
        // The vertical part is split along with the horizontal part, so all sub-steps are equal
        // vectors.
        Vec3 part = v.scale(1.0 / n);
        boolean hit = false;
        for (int i = 0; i < n; i++) {
            raw.move(type, part);
            // The collision flag is read after each sub-step because the next call overwrites it;
            // without this, a wall hit in an early sub-step would be lost.
            hit |= e.horizontalCollision;
        }
        e.horizontalCollision = hit;
    }

    private static boolean reached(Entity e, Vec3 want) {
        double dx = e.getX() - want.x, dz = e.getZ() - want.z;
        return dx * dx + dz * dz < 0.01;
    }

    // If the move stops short of its target, retries it from the start one horizontal axis at a
    // time, in both orders, and falls back to the plain move if neither reaches the target.
    private static void replay(Entity e, Vec3 v, Mover raw) {
        Vec3 from = e.position();
        Vec3 want = from.add(v);
        stepped(e, MoverType.PLAYER, v, raw);
        // A move that already landed within 0.1 blocks of its target, one under 0.5 blocks
        // horizontally, or one longer than 11.4 blocks (the square root of 129.96) is not retried.
        if (reached(e, want) || v.x * v.x + v.z * v.z < 0.25 || v.lengthSqr() > 129.96) {
            return;
        }
        // Order 0 moves along x first and then z; order 1 moves along z first and then x. Vertical
        // motion goes only with the first leg, so it is applied once per attempt.
        for (int order = 0; order < 2; order++) {
            e.setPos(from.x, from.y, from.z);
            stepped(e, MoverType.PLAYER, order == 0 ? new Vec3(v.x, v.y, 0) : new Vec3(0, v.y, v.z), raw);
            stepped(e, MoverType.PLAYER, order == 0 ? new Vec3(0, 0, v.z) : new Vec3(v.x, 0, 0), raw);
            if (reached(e, want)) {
                return;
            }
        }
        // Neither split order reached the target, so the entity is put back at the start and the
        // plain move is redone, leaving the same result as a single stepped move.
        e.setPos(from.x, from.y, from.z);
        stepped(e, MoverType.PLAYER, v, raw);
    }

    // Number of sub-steps for a move, by its horizontal length: at most STEP each, up to twelve.
    public static int steps(Vec3 move) {
        double h = Math.sqrt(move.x * move.x + move.z * move.z);
        // For example, a horizontal length of 4.0 gives ceil(4.0 / 0.9) = 5 sub-steps of 0.8 each.
        // Moves longer than 10.8 get only twelve sub-steps, so each one can exceed STEP.
        return h <= STEP ? 1 : Math.min(12, (int) Math.ceil(h / STEP));
    }
}
