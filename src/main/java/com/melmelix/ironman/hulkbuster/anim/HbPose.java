package com.melmelix.ironman.hulkbuster.anim;

import java.util.Arrays;

/**
 * A pose for the Hulkbuster rig: six floats per bone (Euler radians x,y,z,
 * position offsets x,y,z) plus whole-body offsets and effect intensities.
 * Also holds the easing and keyframe helpers the pose functions use.
 */
public final class HbPose {

    /** Bone indices. */
    public static final int HEAD = 0;
    public static final int TORSO = 1;
    public static final int R_ARM = 2;
    public static final int R_FORE = 3;
    public static final int L_ARM = 4;
    public static final int L_FORE = 5;
    public static final int R_LEG = 6;
    public static final int R_SHIN = 7;
    public static final int L_LEG = 8;
    public static final int L_SHIN = 9;

    public static final int BONES = 10;
    /** Per bone: rotX, rotY, rotZ, posX, posY, posZ. */
    public static final int FLOATS = 6;

    /**
     * Float alias of Math.PI so angle arithmetic in pose functions stays in float without casts.
     */
    public static final float PI = (float) Math.PI;

    /**
     * Flat layout: bone b occupies p[b*6] to p[b*6+5], rotations first, then position offsets.
     */
    public final float[] p = new float[BONES * FLOATS];

    // Whole-body offsets and rotations, then effect intensities.
    public float x, y, z;
    public float rz;
    public float rx;
    public float boots;
    public float palms;
    public float back;
    public float reactor;
    public float arms;

    /** Torso and shoulder pivots, used to carry the arms with the torso's rotation. */
    private static final float TORSO_Y = -36.28146F;
    private static final float ARM_X = 15.19787F;
    private static final float ARM_Y = -31.2155F;
    private static final float ARM_Z = 3.03957F;

    /**
     * Zeroes every channel so a reused pose starts from rest; rot and pos only add, so skipping
     * this would stack frames.
     */
    public HbPose clear() {
        Arrays.fill(p, 0);
        rx = rz = z = y = x = 0;
        arms = reactor = back = palms = boots = 0;
        return this;
    }

    /**
     * Adds rather than sets, so several calls on one bone compose; the caller must clear first.
     */
    public HbPose rot(int bone, float rx, float ry, float rz) {
        p[bone * FLOATS + 0] += rx;
        p[bone * FLOATS + 1] += ry;
        p[bone * FLOATS + 2] += rz;
        return this;
    }

    /**
     * Adds offsets like rot, so repeated calls on one bone accumulate.
     */
    public HbPose pos(int bone, float px, float py, float pz) {
        p[bone * FLOATS + 3] += px;
        p[bone * FLOATS + 4] += py;
        p[bone * FLOATS + 5] += pz;
        return this;
    }

    /** Bone that is the L/R mirror of {@code bone} (self for centerline bones). */
    public static int mirror(int bone) {
        return switch (bone) {
            case R_ARM -> L_ARM;
            case L_ARM -> R_ARM;
            case R_FORE -> L_FORE;
            case L_FORE -> R_FORE;
            case R_LEG -> L_LEG;
            case L_LEG -> R_LEG;
            case R_SHIN -> L_SHIN;
            case L_SHIN -> R_SHIN;
            default -> bone;
        };
    }

    /**
     * Rotates {@code bone} as authored for the right side; for the left side the
     * mirrored bone is rotated with Y and Z negated.
     */
    public HbPose side(boolean right, int bone, float rx, float ry, float rz) {
        // Mirroring across the body's X axis flips the sense of yaw and roll but keeps pitch.
        float m = right ? 1f : -1f;
        return rot(right ? bone : mirror(bone), rx, ry * m, rz * m);
    }

    /** Carries the arms with the torso's twist only (no pitch). */
    public HbPose carryArms(float roll) { return carryArms(0f, roll); }

    /**
     * Moves both shoulder pivots along with the torso's rotation (pitch scaled by
     * {@code carryPitchK}, yaw and roll by {@code roll}) and folds that rotation
     * into each arm's own Euler angles.
     */
    public HbPose carryArms(float carryPitchK, float roll) {
        // Only the torso's own rotation is carried; its position offsets are ignored.
        float px = p[TORSO * FLOATS] * carryPitchK;
        float py = p[TORSO * FLOATS + 1] * roll;
        float pz = p[TORSO * FLOATS + 2] * roll;
        // Skips the matrix work when the carried rotation is effectively zero, leaving the arms
        // unchanged.
        if (Math.abs(px) + Math.abs(py) + Math.abs(pz) < 1e-5f) return this;
        float[][] rt = matZYX(px, py, pz);
        for (int side = 0; side < 2; side++) {
            int b = side == 0 ? R_ARM : L_ARM;
            int i = b * FLOATS;
            // Shoulder pivot relative to the torso pivot: the right arm sits at -ARM_X, the left
            // at +ARM_X, plus any offset already added.
            float sx = (side == 0 ? -ARM_X : ARM_X) + p[i + 3];
            float sy = ARM_Y + p[i + 4] - TORSO_Y;
            float sz = ARM_Z + p[i + 5];
            float nx = rt[0][0] * sx + rt[0][1] * sy + rt[0][2] * sz;
            float ny = rt[1][0] * sx + rt[1][1] * sy + rt[1][2] * sz;
            float nz = rt[2][0] * sx + rt[2][1] * sy + rt[2][2] * sz;
            // Only the displacement of the rotated pivot is added, so earlier position offsets are
            // kept.
            p[i + 3] += nx - sx;
            p[i + 4] += ny - sy;
            p[i + 5] += nz - sz;
            // Composes torso rotation with the arm's existing rotation, then decomposes back into
            // Z·Y·X Euler angles.
            float[][] m = mul(rt, matZYX(p[i], p[i + 1], p[i + 2]));
            // Clamped because rounding can push the matrix entry slightly past ±1, where asin
            // returns NaN.
            float ry = (float) Math.asin(clamp(-m[2][0], -1f, 1f));
            float rx, rz;
            // Near gimbal lock the Z angle is folded into X.
            if (Math.abs(m[2][0]) < 0.9999f) {
                rx = (float) Math.atan2(m[2][1], m[2][2]);
                rz = (float) Math.atan2(m[1][0], m[0][0]);
            } else {
                rx = (float) Math.atan2(-m[1][2], m[1][1]);
                rz = 0f;
            }
            // Overwrites rather than adds: the arm's earlier rotation is already folded into m.
            p[i] = rx;
            p[i + 1] = ry;
            p[i + 2] = rz;
        }
        return this;
    }

    /** Rotation matrix Rz(z)·Ry(y)·Rx(x). */
    private static float[][] matZYX(float x, float y, float z) {
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y);
        float cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        return new float[][]{
                {cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx},
                {sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx},
                {-sy, cy * sx, cy * cx}};
    }

    private static float[][] mul(float[][] a, float[][] b) {
        float[][] o = new float[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                o[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c];
        return o;
    }

    /** Knee bend (radians) for a given hip drop, interpolated linearly. */
    private static final float[] DROP = {0f, 4f, 8f, 12f, 16f, 20f, 24f};
    private static final float[] BEND = {0f, 0.38f, 0.66f, 0.94f, 1.20f, 1.48f, 1.75f};

    /**
     * Example: drop 6 lies between 4 and 8, f = 0.5, bend = 0.38 + 0.28*0.5 = 0.52. Drops past 24
     * hold at 1.75.
     */
    public static float bendFor(float drop) {
        if (drop <= 0) return 0f;
        for (int i = 1; i < DROP.length; i++)
            if (drop <= DROP[i]) {
                float f = (drop - DROP[i - 1]) / (DROP[i] - DROP[i - 1]);
                return BEND[i - 1] + (BEND[i] - BEND[i - 1]) * f;
            }
        return BEND[BEND.length - 1];
    }

    /** Plants the feet: hip drops {@code drop}, knees bend from that drop, and
     *  {@code stance} splays each leg about the hip. */
    public HbPose plant(float drop, float stance) {
        float a = bendFor(drop);
        // Hips pitch back by the bend and shins forward by the same amount, so the shin returns
        // toward upright and the foot stays under the hip.
        rot(R_LEG, -a, 0, stance);   // right out, left in — a wide stance
        rot(L_LEG, -a, 0, -stance);
        rot(R_SHIN, a, 0, 0);
        rot(L_SHIN, a, 0, 0);
        // The whole-body Y offset moves by the drop itself, matching the bend taken from the
        // table.
        y += drop;
        return this;
    }

    // ── Math helpers ───────────────────────────────────────────────────────

    public static float clamp(float v, float a, float b) { return v < a ? a : v > b ? b : v; }

    public static float smooth(float u) {
        u = clamp(u, 0f, 1f);
        // Smoothstep 3u²-2u³: 0 and 1 at the ends with zero slope there.
        return u * u * (3f - 2f * u);
    }

    public static float easeIn(float u) {
        u = clamp(u, 0f, 1f);
        return u * u * u;
    }

    public static float easeOut(float u) {
        u = 1f - clamp(u, 0f, 1f);
        return 1f - u * u * u;
    }

    /** Ease-out with a small overshoot before settling. */
    public static float easeOutBack(float u) {
        // Shifted to u-1 so the result is 0 at u=0 and 1 at u=1; c = 1.70158 gives a peak of about
        // 1.1 in between.
        u = clamp(u, 0f, 1f) - 1f;
        float c = 1.70158f;
        return 1f + (c + 1f) * u * u * u + c * u * u;
    }

    /** Gaussian bump: 1 at {@code x==0}, e^-1 at {@code |x|==w}. */
    public static float gauss(float x, float w) {
        // w must be non-zero; w = 0 divides by zero.
        return (float) Math.exp(-(x * x) / (w * w));
    }

    /** Silent before {@code at}, then a sine that decays exponentially. */
    public static float ring(float s, float at, float freq, float decay) {
        float d = s - at;
        return d < 0 ? 0f : (float) (Math.sin(d * freq) * Math.exp(-d * decay));
    }

    /** Ramps up over {@code rise}s to 1 at {@code at}, then exp-decays with
     *  {@code fall}; 0 before. */
    public static float spike(float s, float at, float rise, float fall) {
        if (s < at - rise) return 0f;
        if (s < at) return smooth((s - (at - rise)) / rise);
        // Floor on fall avoids division by zero; the peak value 1 is reached exactly at at.
        return (float) Math.exp(-(s - at) / Math.max(0.001f, fall));
    }

    /** Piecewise keyframes: {@code v[i]} is reached at {@code t[i]},
     *  smoothstep-blended between keys and clamped at the ends. */
    public static float kf(float u, float[] t, float[] v) {
        // t must be ascending with v the same length; equal neighbouring times would divide by
        // zero.
        if (u <= t[0]) return v[0];
        for (int i = 1; i < t.length; i++)
            if (u <= t[i]) {
                float f = smooth((u - t[i - 1]) / (t[i] - t[i - 1]));
                return v[i - 1] + (v[i] - v[i - 1]) * f;
            }
        return v[v.length - 1];
    }

    /** Piecewise keyframes with per-segment easing: {@code e[i]} shapes the
     *  segment that lands on key i (1 ease-in, 2 ease-out, 3 linear,
     *  4 overshoot, anything else smoothstep). */
    public static float kfe(float u, float[] t, float[] v, int[] e) {
        if (u <= t[0]) return v[0];
        for (int i = 1; i < t.length; i++)
            if (u <= t[i]) {
                // e is indexed by the destination key, so e[0] is never read but must exist for
                // the lengths to match.
                float f = (u - t[i - 1]) / (t[i] - t[i - 1]);
                float w;
                switch (e[i]) {
                    case 3 -> w = clamp(f, 0f, 1f);
                    case 1 -> w = easeIn(f);
                    case 2 -> w = easeOut(f);
                    case 4 -> w = easeOutBack(f);
                    default -> w = smooth(f);
                }
                return v[i - 1] + (v[i] - v[i - 1]) * w;
            }
        return v[v.length - 1];
    }

    /**
     * Varargs shorthand; returns the argument array itself, so keyframe tables can be written
     * inline.
     */
    public static float[] f(float... v) { return v; }

    public static int[] e(int... v) { return v; }
}
