package com.melmelix.mystic.cloak.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The wearer's body as the cloak sees it, in model pixels (y down, the back toward +z, origin at
 * the torso's pivot): the thirteen anchors the cloth hangs from round the collar, the hands, the
 * rigid parts' group transforms, and capsule colliders the cloth is pushed out of.
 *
 * <p>Frames are 3x4 affine matrices packed by rows: {@code [0..3]} is the first row with its
 * translation in {@code [3]}, then {@code [4..7]} and {@code [8..11]}.</p>
 */
final class CloakBody {

    /** Part order of {@link #part}. */
    static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3, RIGHT_LEG = 4, LEFT_LEG = 5;

    /** Each part's pivot (x, y, z) and rotation (x, y, z, radians), as the model posed it. */
    final float[][] part = new float[6][6];
    /** How much worn armour widens the head, chest and legs. */
    float headInf = 0.5f, chestInf = 0.25f, legInf = 0.25f;
    boolean slim, elytra;
    /** The collar's turn (radians) and lift (0..1) from the idle fidgets. */
    float collarYaw, collarLift;
    /** No body to collide with (the cloak flies loose or holds someone else). */
    boolean noBody;

    /** Semi-axes of the collar's ring round the neck, and how far the ring wraps round. */
    private static final float RING_A = 5.2f, RING_B = 3.0f, RING_SPAN = (float) Math.toRadians(110);
    /** How far the cloth stays off a collider. */
    private static final float MARGIN = 0.6f, COLLAR_MARGIN = 0.3f;

    /** Body-space capsules {ax, ay, az, bx, by, bz, r}, built by {@link #prepare}. */
    private final List<float[]> local = new ArrayList<>();
    /** The same in cloth space, from {@link #colliders} and {@link #cylinder}. */
    private final List<float[]> placed = new ArrayList<>();

    /** Builds the body-space colliders from the parts and the worn gear. */
    void prepare() {
        local.clear();
        if (noBody) return;
        float chest = 0.5f * chestInf;
        // the torso as two upright capsules side by side: sides at x ±4, back at z 2
        local.add(new float[] {-2, 1.5f, 0, -2, 10.5f, 0, 2.2f + chest});
        local.add(new float[] {2, 1.5f, 0, 2, 10.5f, 0, 2.2f + chest});
        // the head
        float[] h = part[HEAD];
        local.add(new float[] {h[0], h[1] - 4, h[2], h[0], h[1] - 4, h[2], 4.2f + 0.5f * headInf});
        // arms and legs, down each limb from its pivot
        float arm = slim ? 1.6f : 2f;
        limb(part[RIGHT_ARM], 1, 9, arm);
        limb(part[LEFT_ARM], 1, 9, arm);
        limb(part[RIGHT_LEG], 1, 11, 2f + 0.4f * legInf);
        limb(part[LEFT_LEG], 1, 11, 2f + 0.4f * legInf);
    }

    private void limb(float[] p, float from, float to, float r) {
        float[] a = new float[3], b = new float[3];
        down(p, from, a);
        down(p, to, b);
        local.add(new float[] {a[0], a[1], a[2], b[0], b[1], b[2], r});
    }

    /** The point {@code len} pixels down a part from its pivot, turned as the model turns it. */
    private static void down(float[] p, float len, float[] out) {
        // ModelPart turns by z, then y, then x: R = Rz * Ry * Rx applied to (0, len, 0).
        float cx = (float) Math.cos(p[3]), sx = (float) Math.sin(p[3]);
        float cy = (float) Math.cos(p[4]), sy = (float) Math.sin(p[4]);
        float cz = (float) Math.cos(p[5]), sz = (float) Math.sin(p[5]);
        // Rx
        float x = 0, y = len * cx, z = len * sx;
        // Ry
        float x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
        // Rz
        float x2 = x1 * cz - y * sz, y2 = x1 * sz + y * cz;
        out[0] = p[0] + x2;
        out[1] = p[1] + y2;
        out[2] = p[2] + z1;
    }

    /** Places the body's colliders in cloth space with the body frame. */
    void colliders(float[] frame) {
        placed.clear();
        for (float[] c : local) {
            float[] w = new float[7];
            apply(frame, c[0], c[1], c[2], w, 0);
            apply(frame, c[3], c[4], c[5], w, 3);
            w[6] = c[6];
            placed.add(w);
        }
    }

    /**
     * Adds an upright collider round a held body: centred at {@code cx, cz} with semi-axes
     * {@code a, b}, from {@code y0} down to {@code y1} (body space).
     */
    void cylinder(float[] frame, float cx, float cz, float a, float b, float y0, float y1) {
        float r = 0.5f * (a + b);
        float[] w = new float[7];
        apply(frame, cx, y0, cz, w, 0);
        apply(frame, cx, y1, cz, w, 3);
        w[6] = r;
        placed.add(w);
    }

    /**
     * Pushes cloth node {@code o} of {@code x} out of every collider; the collar rows keep a
     * thinner margin. True when it was moved.
     */
    boolean push(float[] x, int o, boolean collar) {
        boolean hit = false;
        float m = collar ? COLLAR_MARGIN : MARGIN;
        for (float[] c : placed) {
            float px = x[o], py = x[o + 1], pz = x[o + 2];
            float dx = c[3] - c[0], dy = c[4] - c[1], dz = c[5] - c[2];
            float ll = dx * dx + dy * dy + dz * dz;
            float t = ll < 1e-9f ? 0 : Math.max(0, Math.min(1, ((px - c[0]) * dx + (py - c[1]) * dy + (pz - c[2]) * dz) / ll));
            float qx = c[0] + dx * t, qy = c[1] + dy * t, qz = c[2] + dz * t;
            float ex = px - qx, ey = py - qy, ez = pz - qz;
            float d = (float) Math.sqrt(ex * ex + ey * ey + ez * ez), r = c[6] + m;
            if (d >= r) continue;
            if (d < 1e-5f) { ex = 0; ey = 1; ez = 0; d = 1; }
            x[o] = qx + ex / d * r;
            x[o + 1] = qy + ey / d * r;
            x[o + 2] = qz + ez / d * r;
            hit = true;
        }
        return hit;
    }

    /**
     * The thirteen anchors, {x, y, z} each, on the collar's ring round the back of the neck from
     * the right front to the left, lifted and turned by the collar's fidgets.
     */
    void anchors(float[] out) {
        float cy = (float) Math.cos(collarYaw), sy = (float) Math.sin(collarYaw);
        for (int i = 0; i < 13; i++) {
            float u = (i - 6f) / 6f;
            float ang = u * RING_SPAN;
            float x = RING_A * (float) Math.sin(ang), z = RING_B * (float) Math.cos(ang);
            // the back of the collar stands up when lifted
            float y = -0.5f - 2f * collarLift * (1 - u * u);
            out[i * 3] = x * cy + z * sy;
            out[i * 3 + 1] = y;
            out[i * 3 + 2] = -x * sy + z * cy;
        }
    }

    /** The elbow (halfway down) or the hand of an arm part, in body space. */
    void hand(int arm, boolean elbow, float[] out) {
        down(part[arm], elbow ? 5 : 10, out);
    }

    /**
     * The transform of a rigid group: 0 the collar (turned and lifted with it), 1 the yoke on the
     * back, 2 and 3 the right and left shoulder pieces (following the arms), 4 the clasp.
     */
    void group(int g, float[] out) {
        switch (g) {
            case 0 -> {
                float cy = (float) Math.cos(collarYaw), sy = (float) Math.sin(collarYaw);
                float lift = -0.35f * collarLift;
                float cl = (float) Math.cos(lift), sl = (float) Math.sin(lift);
                // yaw about y, then the lift about x
                set(out, cy, sy * sl, sy * cl, 0,
                        0, cl, -sl, 0,
                        -sy, cy * sl, cy * cl, 0);
            }
            case 2, 3 -> {
                float[] p = part[g == 2 ? RIGHT_ARM : LEFT_ARM];
                // only the arm's swing forward and out turns the piece, about its shoulder
                float cx = (float) Math.cos(p[3] * 0.3f), sx = (float) Math.sin(p[3] * 0.3f);
                set(out, 1, 0, 0, 0,
                        0, cx, -sx, 0,
                        0, sx, cx, 0);
            }
            default -> set(out, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        }
    }

    private static void set(float[] m, float... v) {
        System.arraycopy(v, 0, m, 0, 12);
    }

    /** {@code out[off..off+2]} = {@code m} applied to the point (x, y, z). */
    static void apply(float[] m, float x, float y, float z, float[] out, int off) {
        float rx = m[0] * x + m[1] * y + m[2] * z + m[3];
        float ry = m[4] * x + m[5] * y + m[6] * z + m[7];
        float rz = m[8] * x + m[9] * y + m[10] * z + m[11];
        out[off] = rx;
        out[off + 1] = ry;
        out[off + 2] = rz;
    }

    /** The inverse of an affine frame. */
    static void inv(float[] m, float[] out) {
        float a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], i = m[10];
        float co0 = e * i - f * h, co1 = f * g - d * i, co2 = d * h - e * g;
        float det = a * co0 + b * co1 + c * co2;
        float k = Math.abs(det) < 1e-12f ? 0 : 1f / det;
        float[] r = {
            co0 * k, (c * h - b * i) * k, (b * f - c * e) * k,
            co1 * k, (a * i - c * g) * k, (c * d - a * f) * k,
            co2 * k, (b * g - a * h) * k, (a * e - b * d) * k};
        float tx = m[3], ty = m[7], tz = m[11];
        for (int row = 0; row < 3; row++) {
            out[row * 4] = r[row * 3];
            out[row * 4 + 1] = r[row * 3 + 1];
            out[row * 4 + 2] = r[row * 3 + 2];
            out[row * 4 + 3] = -(r[row * 3] * tx + r[row * 3 + 1] * ty + r[row * 3 + 2] * tz);
        }
    }

    /** {@code out} = a · b: b applied first, then a. {@code out} may not be a or b. */
    static void mul(float[] a, float[] b, float[] out) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                float v = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col] + a[row * 4 + 2] * b[8 + col];
                out[row * 4 + col] = col == 3 ? v + a[row * 4 + 3] : v;
            }
        }
    }
}
