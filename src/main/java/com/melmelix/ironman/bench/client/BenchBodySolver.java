package com.melmelix.ironman.bench.client;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Small solvers for the bench operator's body: easing rates, the step back, joint angles and the hammer blow. */
public final class BenchBodySolver {
    private BenchBodySolver() {}

    /** How far the body steps back from the bench when not working, in blocks. */
    private static final float RETREAT = 0.3f;
    /** Hammer blow: the fall onto the work and the lift back, in ms. */
    private static final float FALL_MS = 70f, LIFT_MS = 250f;

    /** The fraction of the remaining distance covered in {@code dt} seconds with time constant {@code tau}. */
    public static float approach(float dt, float tau) {
        return BenchGeo.approach(dt, tau);
    }

    /** The step back for a body that is working {@code work} (0 idle .. 1 working). */
    public static float retreat(float work) {
        return (1f - Mth.clamp(work, 0f, 1f)) * RETREAT;
    }

    /** The rotation as the x, y, z angles that rotationZYX(z, y, x) builds back. */
    public static Vector3f euler(Quaternionf q, Vector3f out) {
        return q.getEulerAnglesZYX(out);
    }

    /**
     * The hammer's swing {@code ms} after a strike: down onto the work (1), then back up to the
     * {@code ready} pose.
     */
    public static float blow(float ms, float ready) {
        if (ms < 0f) return ready;
        if (ms < FALL_MS) return Mth.lerp(BenchGeo.easeIn(ms / FALL_MS), ready, 1f);
        if (ms < FALL_MS + LIFT_MS) return Mth.lerp(BenchGeo.smooth((ms - FALL_MS) / LIFT_MS), 1f, ready);
        return ready;
    }
}
