package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.arts.ArtsConfig;
import com.melmelix.mystic.arts.SwordArt;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

// The bladed art: a four-stroke combo — rising slash, level cleave, spinning slash, overhead
// finisher — each stroke a keyed sweep of the held blade.
final class SwordMoves {

    /**
     * Stroke indices wrap modulo COUNT everywhere they are looked up, so negative or oversized
     * indices still pick a valid stroke.
     */
    static final int COUNT = 4;
    static final int RISING = 0;
    static final int CLEAVE = 1;
    static final int SPIN = 2;
    static final int FINISHER = 3;
    /** Normalised stroke time at which the wave is released. */
    static final float WAVE_AT = 0.5f;

    private SwordMoves() {}

    /**
     * Stroke lengths in ticks, indexed like the stroke constants; the spin trail reads its
     * lifetime from here.
     */
    private static final float[] TICKS = {9, 9, 11, 12};

    static float ticks(int index) { return TICKS[Math.floorMod(index, COUNT)]; }

    // Two keys per stroke, each: t, then three channels blended from and back to the anchor.
    private static final float[][] POSE = {
            {0.22f, -0.4f, -0.95f, -0.1f, 0.58f, -2.55f, 0.75f, 0.45f},
            {0.22f, -0.85f, 1.1f, 0.5f, 0.56f, -0.8f, -1.1f, -0.05f},
            {0.22f, -0.78f, -1.3f, -0.05f, 0.6f, -0.72f, 1.55f, 0.62f},
            {0.28f, -2.95f, -0.1f, 0.15f, 0.58f, -0.35f, -0.2f, 0.05f},
    };

    /**
     * Builds a full key table with the anchor at t=0 and t=1, so every stroke starts and ends on
     * the anchor and the two keys sit between. anchor must hold at least three values.
     */
    static float[] pose(int index, float u, float[] anchor) {
        float[] k = POSE[Math.floorMod(index, COUNT)];
        // Each POSE row is two keys of four floats; the anchor keys add four more at each end,
        // giving stride-4 rows.
        float[] keys = new float[k.length + 8];
        keys[0] = 0;
        System.arraycopy(anchor, 0, keys, 1, 3);
        System.arraycopy(k, 0, keys, 4, k.length);
        keys[k.length + 4] = 1;
        System.arraycopy(anchor, 0, keys, k.length + 5, 3);
        return keyed(keys, 4, u);
    }

    // ─── viewmodel chain ─── each stroke leaves the rest carry, runs through its keys and
    // returns to the rest carry at the end of the swing.
    private static final float[] REST = {-0.12f, 0.1f, 0.0f, -8, 22, 14};
    // per key: t, x, y, z, pitch, yaw, roll (deg)
    private static final float[][] HELD = {
            {0.24f, -0.62f, -0.20f, -0.05f, -50, 20, 118, 0.58f, -0.06f, 0.30f, -0.12f, -42, -8, -40, 0.74f, -0.04f, 0.28f, -0.10f, -30, -6, -34},
            {0.22f, 0.2f, 0.12f, 0.0f, -70, -58, -38, 0.56f, -0.7f, 0.08f, -0.1f, -74, 70, 42, 0.72f, -0.74f, 0.06f, -0.08f, -66, 76, 44},
            {0.22f, -0.84f, 0.14f, -0.04f, -72, 100, 48, 0.60f, 0.16f, 0.10f, -0.1f, -76, -84, -46, 0.76f, 0.18f, 0.08f, -0.08f, -68, -88, -46},
            {0.28f, -0.14f, 0.34f, 0.04f, 40, 6, 12, 0.56f, -0.46f, -0.06f, -0.2f, -84, 8, 10, 0.74f, -0.46f, -0.09f, -0.18f, -78, 8, 10},
    };

    /**
     * swing is clamped to 0..1 before sampling, so values past the ends hold the rest carry.
     */
    static Matrix4f held(float equip, float swing, int index) {
        float[] k = HELD[Math.floorMod(index, COUNT)];
        // Seven floats per key (t plus six channels); the REST keys at both ends add fourteen.
        float[] keys = new float[k.length + 14];
        keys[0] = 0;
        System.arraycopy(REST, 0, keys, 1, 6);
        System.arraycopy(k, 0, keys, 7, k.length);
        keys[k.length + 7] = 1;
        System.arraycopy(REST, 0, keys, k.length + 8, 6);
        float[] v = keyed(keys, 7, Mth.clamp(swing, 0, 1));
        Matrix4f g = new Matrix4f();
        g.translate(v[0], v[1], v[2]);
        // The equip blend lowers the carry along y.
        g.translate(0.56f, -0.52f + equip * -0.6f, -0.72f);
        // Rotations apply roll, then yaw, then pitch; reordering them changes the blade's path for
        // the same key values.
        g.rotateZ(v[5] * Mth.DEG_TO_RAD);
        g.rotateY(v[4] * Mth.DEG_TO_RAD);
        g.rotateX(v[3] * Mth.DEG_TO_RAD);
        // item framing: offset, turn the blade -90° about Y with a 25° tilt, then scale.
        float s = 0.68f;
        g.translate(0.070625f, 0.2f, 0.070625f);
        Quaternionf siv = new Quaternionf().rotationXYZ(
                0.0f * Mth.DEG_TO_RAD, -90f * Mth.DEG_TO_RAD, 25f * Mth.DEG_TO_RAD);
        g.rotate(siv);
        g.scale(s);
        return g;
    }

    // Smoothly blends between rows of {t, channels...}; returns the channels at u.
    private static float[] keyed(float[] keys, int stride, float u) {
        // Keys must be sorted by t and hold at least two rows. The search stops at the last
        // segment, so u past the final t clamps to the last key.
        int n = keys.length / stride;
        float[] out = new float[stride - 1];
        int i = 0;
        while (i < n - 2 && u > keys[(i + 1) * stride]) i++;
        float t0 = keys[i * stride];
        float t1 = keys[(i + 1) * stride];
        // The floor on the span avoids dividing by zero when two keys share a t.
        float s = ArtsDraw.smooth(Mth.clamp((u - t0) / Math.max(0.0001f, t1 - t0), 0, 1));
        for (int j = 0; j < stride - 1; j++) {
            out[j] = Mth.lerp(s, keys[i * stride + 1 + j], keys[(i + 1) * stride + 1 + j]);
        }
        return out;
    }

    // ─── chain bookkeeping — the combo advances one stroke per click inside the window ───
    private static int step;
    /**
     * Starts far enough in the past that the first click is never mid-stroke, and halved so now -
     * lastAt cannot overflow.
     */
    private static long lastAt = Long.MIN_VALUE / 2;

    /** The stroke to play for this click, or -1 when mid-stroke. */
    static int next(long now) {
        long since = now - lastAt;
        // Clicks inside the previous stroke's gap are refused; step - 1 is the stroke just played,
        // and gap is asked for -1 before any stroke.
        if (since >= 0 && since < SwordArt.gap(step - 1)) return -1;
        // A negative gap (clock went back) or a pause past the combo window restarts the chain at
        // the rising slash.
        if (since < 0 || since > ArtsConfig.i(ArtsConfig.SWORD_COMBO_WINDOW)) {
            step = 0;
        }
        int index = step % COUNT;
        // step always holds the stroke after the one returned, wrapping from the finisher back to
        // 0.
        step = index + 1;
        lastAt = now;
        return index;
    }

    /** Re-sync the chain so the stroke after {@code index} comes next. */
    static void sync(int index) {
        // floorMod keeps a negative index mapping onto a real stroke.
        step = Math.floorMod(index, COUNT) + 1;
    }

    static void reset(long now) {
        step = 0;
        lastAt = now;
    }

}
