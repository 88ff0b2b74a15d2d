package com.melmelix.flashback.hellfire;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A bike that turns from a chopper into the hellcycle: the story's stunt bike
 * and the Rider's own cycle. Both share the seat, the way the rider is held
 * and the client animation ({@link Anim}) the bike renderers and the rider
 * pose read.
 */
public interface HellBike {

    /** Seat height above the bike's origin, blocks: chopper, then hell form. */
    double SEAT_Y = 0.85, HELL_SEAT_Y = 0.75;
    /** Seat offset along the bike, blocks (negative = toward the rear). */
    double SEAT_Z = -0.25, HELL_SEAT_Z = -0.35;
    /** How far the rider may look round from the bike's heading, degrees. */
    float HEAD_RANGE = 105.0f;

    /** The client animation state. */
    Anim anim();

    /** Whether the bike is (or is turning into) the hellcycle. */
    boolean hellForm();

    /** Wall-riding tilt, 0 (flat) to 1 (up the wall). */
    float wall(float partial);

    /** Whether the bike lies wrecked on its side. */
    default boolean crashed() { return false; }

    /** Arrival progress, 0 to 1; a bike that does not arrive is there at once. */
    default float arrive(float partial) { return 1.0f; }

    /** Leave progress, 0 to 1; 0 while not leaving. */
    default float leave(float partial) { return 0.0f; }

    /** Seat height for a hell blend of 0 (chopper) to 1 (hellcycle). */
    static double seatY(float hell) {
        return Mth.lerp(hell, SEAT_Y, HELL_SEAT_Y);
    }

    /** Seat offset along the bike for a hell blend. */
    static double seatZ(float hell) {
        return Mth.lerp(hell, SEAT_Z, HELL_SEAT_Z);
    }

    /**
     * Keeps the rider on the bike's heading: their body faces the bike, and
     * their look stays within {@link #HEAD_RANGE} of it. While positioning,
     * the bike's turn since the last tick is carried over to the rider too.
     */
    static <B extends Entity & HellBike> void holdRider(B bike, Entity passenger, boolean positioning) {
        Anim a = bike.anim();
        float yaw = bike.getYRot();
        if (positioning) {
            // NaN means nothing was carried yet: start from the bike's current heading.
            float turn = Float.isNaN(a.carriedYaw) ? 0.0f : Mth.wrapDegrees(yaw - a.carriedYaw);
            a.carriedYaw = yaw;
            if (turn != 0.0f) {
                passenger.setYRot(passenger.getYRot() + turn);
                passenger.setYHeadRot(passenger.getYHeadRot() + turn);
            }
        }
        passenger.setYBodyRot(yaw);
        float off = Mth.wrapDegrees(passenger.getYRot() - yaw);
        float held = Mth.clamp(off, -HEAD_RANGE, HEAD_RANGE);
        passenger.yRotO += held - off;
        passenger.setYRot(passenger.getYRot() + held - off);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /**
     * The steering the animation follows: the rider's own input on the side
     * that drives the bike, elsewhere the synced value.
     */
    static float steerInput(Entity bike, float synced) {
        if (bike.isControlledByLocalInstance() && bike.getControllingPassenger() instanceof Player p) return p.xxa;
        return synced;
    }

    /** Server: the steering to sync to every client, -1 to 1. */
    static float steerToSync(Entity bike) {
        return bike.getControllingPassenger() instanceof Player p ? Mth.clamp(p.xxa, -1.0f, 1.0f) : 0.0f;
    }

    /**
     * Client-side animation, ticked by the bike: the hell blend, the fork's
     * steer and the lean (degrees), the wheel spin (radians) and the forward
     * speed (blocks per tick). Each has its previous-tick value for blending.
     */
    final class Anim {
        /** Ticks a full change of form takes. */
        public static final float TRANSFORM_TICKS = 60.0f;
        /** Most the fork turns, degrees. */
        public static final float MAX_STEER = 22.0f;
        /** Most the bike leans into a turn, degrees. */
        public static final float MAX_LEAN = 16.0f;
        /** Wheel radius, blocks, for the spin. */
        public static final float WHEEL_RADIUS = 0.38f;

        public float hell, hellO;
        public float steer, steerO;
        public float lean, leanO;
        public float wheel, wheelO;
        public float speed;
        /** The bike heading last carried over to the rider; NaN when none. */
        public float carriedYaw = Float.NaN;

        /** The hell blend between the previous and this tick. */
        public float hell(float partial) {
            return Mth.lerp(partial, hellO, hell);
        }

        public void tick(Entity bike, boolean hellForm, float steerInput) {
            hellO = hell;
            steerO = steer;
            leanO = lean;
            wheelO = wheel;

            // The blend runs at an even pace both ways.
            float step = 1.0f / TRANSFORM_TICKS;
            hell = hellForm ? Math.min(1.0f, hell + step) : Math.max(0.0f, hell - step);

            // Forward speed from this tick's move, along the bike's heading.
            float yaw = bike.getYRot() * Mth.DEG_TO_RAD;
            double dx = bike.getX() - bike.xo, dz = bike.getZ() - bike.zo;
            speed = (float) (-dx * Mth.sin(yaw) + dz * Mth.cos(yaw));
            wheel = (wheel + speed / WHEEL_RADIUS) % Mth.TWO_PI;

            float input = Mth.clamp(steerInput, -1.0f, 1.0f);
            steer += (input * MAX_STEER - steer) * 0.3f;
            // The bike leans only when it is moving; a parked bike stands up.
            float pace = Math.min(1.0f, Math.abs(speed) / 0.5f);
            lean += (-input * MAX_LEAN * pace - lean) * 0.2f;
        }
    }
}
