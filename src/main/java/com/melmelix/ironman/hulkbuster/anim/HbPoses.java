package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

import java.util.Arrays;

/**
 * Registry of pose functions and optional fade times per action.
 */
public final class HbPoses {

    @FunctionalInterface
    public interface Fn {
        /** Writes the pose for normalized progress {@code u} and seconds {@code s}. */
        boolean pose(HbPose out, float u, float s, In in);
    }

    public static final class In {
        public float strength = 1f;
        /** Seconds since the action started. */
        public float t;
        public boolean onGround = true;
        public boolean flying;
        public float vy;
        public float pitch;
    }

    /**
     * Indexed by action ordinal; a slot left null means the action has no pose.
     */
    private static final Fn[] FNS = new Fn[HulkbusterAction.ALL.length];
    // NaN means no fade was registered; callers get their default.
    private static final float[] FADE_IN = new float[HulkbusterAction.ALL.length];
    private static final float[] FADE_OUT = new float[HulkbusterAction.ALL.length];

    private HbPoses() {}

    static {
        // Filled before any register call, so only explicitly registered fades replace NaN.
        Arrays.fill(FADE_IN, Float.NaN);
        Arrays.fill(FADE_OUT, Float.NaN);
        // Later registrations for the same action overwrite earlier ones, so this order decides
        // the winner.
        HbHeavyPoses.register();
        HbColossusPoses.register();
        HbRepulsorPoses.register();
        HbVeronicaPoses.register();
        HbCombatPoses.register();
        HbMoveSetPoses.register();
        HbPulverizerPoses.register();
    }

    /**
     * Leaves any earlier fade times in place; only the function is replaced.
     */
    public static void register(HulkbusterAction a, Fn fn) {
        FNS[a.ordinal()] = fn;
    }

    /** Pose function plus explicit fade times. */
    public static void register(HulkbusterAction a, float fadeIn, float fadeOut, Fn fn) {
        FNS[a.ordinal()] = fn;
        FADE_IN[a.ordinal()] = fadeIn;
        FADE_OUT[a.ordinal()] = fadeOut;
    }

    public static Fn get(int ordinal) {
        // Out-of-range ordinals yield null rather than throwing.
        return ordinal >= 0 && ordinal < FNS.length ? FNS[ordinal] : null;
    }

    public static float fadeIn(int ordinal, float def) {
        float f = ordinal >= 0 && ordinal < FADE_IN.length ? FADE_IN[ordinal] : Float.NaN;
        return Float.isNaN(f) ? def : f;
    }

    public static float fadeOut(int ordinal, float def) {
        float f = ordinal >= 0 && ordinal < FADE_OUT.length ? FADE_OUT[ordinal] : Float.NaN;
        return Float.isNaN(f) ? def : f;
    }

    /** Samples with zero pitch. {@code ticks} is the action clock; returns null
     *  for a pose-less action. */
    public static HbPose sample(HulkbusterAction a, float ticks, float strength, HbPose out) {
        return sample(a, ticks, strength, 0f, out);
    }

    /** Full-input sampler: {@code pitch} and {@code strength} feed the pose.
     *  {@code ticks} is the action clock. */
    public static HbPose sample(HulkbusterAction a, float ticks, float strength, float pitch, HbPose out) {
        Fn fn = get(a.ordinal());
        if (fn == null) return null;
        // Cleared before posing because pose functions build on it with additive rot and pos.
        out.clear();
        In in = new In();
        in.strength = strength;
        in.pitch = pitch;
        // Ticks at 20 per second: 30 ticks give s = 1.5.
        in.t = ticks / 20f;
        float s = ticks / 20f;
        // Looping actions pass raw seconds as u; a non-positive length gives u = 1, the end pose.
        float u = a.loop ? s : a.seconds <= 0 ? 1f : HbPose.clamp(s / a.seconds, 0f, 1f);
        fn.pose(out, u, s, in);
        return out;
    }
}
