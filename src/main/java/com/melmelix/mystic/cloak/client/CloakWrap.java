package com.melmelix.mystic.cloak.client;

import java.util.Arrays;

/**
 * Wraps the cloak sheet around an elliptical body hull: lays out the flat
 * sheet once from the anchor points, then computes per-frame goal positions
 * around the body and an optional overlay that pulls the sheet over the
 * blocking forearm.
 */
final class CloakWrap {
    /**
     * The sheet is a grid of 13 columns by 11 rows, and vertex o = i * 11 + j is column i, row j.
     * The middle column is 6.
     */
    static final int N = 143;
    private static final int LEVELS = 16;
    private static final int STEPS = 96;
    static final float GAP = 1.0f;
    static final float LAYER = 0.8f;

    // Geometry inputs; non-final so callers can reshape them.
    float aUp = 9.0f, bUp = 3.5f;
    float aLow = 5.0f, bLow = 3.5f;
    float yHip = 12.0f;
    float yFeet = 24.0f;
    boolean humanoid = true;

    /** Designed flat sheet layout, per vertex. */
    final float[] fx = new float[N];
    final float[] fy = new float[N];
    /** Tilt applied to the sheet and the resulting hem coverage fraction. */
    float alpha, cover;

    private final float[] lvA = new float[LEVELS], lvB = new float[LEVELS];
    private final float[] lvP = new float[LEVELS];
    private final float[][] lvArc = new float[LEVELS][STEPS + 1];
    private float yTop, yStep;
    private float sMid;
    private final float[] anchorY = new float[13];

    /**
     * This is a cubic smoothstep: 0 at or below e0, 1 at or above e1, and 3t^2 - 2t^3 between
     * them. e1 must differ from e0.
     */
    private float smooth(float e0, float e1, float v) {
        float t = Math.max(0.0f, Math.min(1.0f, (v - e0) / (e1 - e0)));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Half-width blends from aUp to aLow over six units centred on yHip. When humanoid is false
     * the width stays at aUp.
     */
    float a(float y) {
        return humanoid ? aUp + (aLow - aUp) * smooth(yHip - 3.0f, yHip + 3.0f, y) : aUp;
    }

    float b(float y) {
        return humanoid ? bUp + (bLow - bUp) * smooth(yHip - 3.0f, yHip + 3.0f, y) : bUp;
    }

    /**
     * Index of the nearest level, clamped to 0..LEVELS-1. Heights above yTop or below the last
     * level reuse the end tables.
     */
    private int level(float y) {
        return Math.max(0, Math.min(LEVELS - 1, Math.round((y - yTop) / yStep)));
    }

    /** Perimeter at the level nearest y. */
    float perimeter(float y) {
        return lvP[level(y)];
    }

    private void tables() {
        yTop = -2.0f;
        // The 0.5 floor keeps the levels apart when yFeet is at or above yTop. With the defaults
        // the step is (24 + 2) / 15, about 1.73.
        yStep = Math.max(0.5f, (yFeet - yTop) / (LEVELS - 1));
        for (int l = 0; l < LEVELS; l++) {
            float y = yTop + l * yStep;
            // +1: keep the sheet one unit off the body.
            float A = a(y) + 1.0f, B = b(y) + 1.0f;
            lvA[l] = A;
            lvB[l] = B;
            float[] arc = lvArc[l];
            arc[0] = 0f;
            // Sampling starts at th = 0, the point (0, B) on the +z axis. arc[k] is the
            // chord-summed length up to k/STEPS of a turn.
            float px = 0f, pz = B;
            for (int k = 1; k <= STEPS; k++) {
                double th = 2.0 * Math.PI * k / STEPS;
                float x = A * (float) Math.sin(th), z = B * (float) Math.cos(th);
                arc[k] = arc[k - 1] + (float) Math.hypot(x - px, z - pz);
                px = x;
                pz = z;
            }
            lvP[l] = arc[STEPS];
        }
    }

    /** Angle at arc length s on level l, counting whole turns. */
    private float theta(int l, float s) {
        float[] arc = lvArc[l];
        float P = lvP[l];
        // Whole turns are split off first, so negative or over-long s still maps to a continuous
        // angle.
        float turns = (float) Math.floor(s / P);
        float r = s - turns * P;
        int lo = 0, hi = STEPS;
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (arc[m] <= r) lo = m; else hi = m;
        }
        // The epsilon guards against dividing by zero when two samples coincide on a degenerate
        // ellipse.
        float f = (r - arc[lo]) / Math.max(1.0e-6f, arc[hi] - arc[lo]);
        return (float) (2.0 * Math.PI * (turns + (lo + f) / STEPS));
    }

    /** Arc length at angle th on level l, counting whole turns. */
    private float arcOf(int l, float th) {
        float[] arc = lvArc[l];
        float P = lvP[l];
        double turns = Math.floor(th / (2.0 * Math.PI));
        double r = (th - turns * 2.0 * Math.PI) / (2.0 * Math.PI) * STEPS;
        // The index is capped so that k + 1 stays within arc. At an exact full turn, r = STEPS
        // gives arc[STEPS].
        int k = Math.min(STEPS - 1, (int) r);
        float s = arc[k] + (arc[k + 1] - arc[k]) * (float) (r - k);
        return s + (float) turns * P;
    }

    /** Lays out the flat sheet from the anchor points. */
    void design(float[] anchors, float maxCover) {
        tables();
        // Arc position of each anchor on its level, kept within half a turn.
        int mid = 6;
        float[] s0 = new float[13];
        for (int i = 0; i < 13; i++) {
            float x = anchors[i * 3], y = anchors[i * 3 + 1], z = anchors[i * 3 + 2];
            int l = level(y);
            // The angle is taken on the normalised ellipse, so that it matches the parametrisation
            // used in tables().
            s0[i] = arcOf(l, (float) Math.atan2(x / lvA[l], z / lvB[l]));
            // This maps each anchor into the range (-P/2, P/2], keeping the back-side anchors
            // negative instead of near P.
            if (s0[i] > lvP[l] * 0.5f) s0[i] -= lvP[l];
            anchorY[i] = y;
        }
        // sMid is the arc midway between the outer anchors, and columns are laid out relative to
        // it.
        sMid = 0.5f * (s0[0] + s0[2 * mid]);
        // Initial column spacing scale taken from the top row.
        float c0 = 0f;
        for (int i = mid; i < 2 * mid; i++) c0 += CloakGeo.WID[i * 11];
        // g0 is at least 0.20. This stops an anchor span that is nearly zero from collapsing the
        // columns.
        float g0 = Math.max(0.20f, (s0[2 * mid] - sMid) / Math.max(1.0e-3f, c0));

        // Column x positions: blend from the anchor spacing towards the width
        // that reaches maxCover of the perimeter.
        float[] gx = new float[N], gy = new float[N];
        float yAnchor = 0.0f;
        for (int i = 0; i < 13; i++) {
            gx[i * 11] = s0[i] - sMid;
            yAnchor += anchorY[i] / 13.0f;
        }
        float[] c = new float[13];
        float ynom = yAnchor;
        for (int j = 1; j < 11; j++) {
            ynom += CloakGeo.SEG[j] * 0.97f;
            c[mid] = 0f;
            for (int i = mid + 1; i < 13; i++) {
                c[i] = c[i - 1] + CloakGeo.WID[(i - 1) * 11 + j];
            }
            for (int i = mid - 1; i >= 0; i--) c[i] = c[i + 1] - CloakGeo.WID[i * 11 + j];
            float edge = 0.5f * (c[12] - c[0]);
            // The scale is capped at 1 and never stretches the widths. For example, maxCover 0.8,
            // a perimeter of 40 and an edge of 20 give 32/40 = 0.8.
            float want = Math.min(1.0f, maxCover * perimeter(ynom) / Math.max(1.0e-3f, 2.0f * edge));
            // The scale ramps fully from g0 to want over the first three rows, reaching want at j
            // = 3.
            float g = g0 + (want - g0) * Math.min(1.0f, j / 3.0f);
            for (int i = 0; i < 13; i++) gx[i * 11 + j] = g * c[i];
        }
        for (int i = 0; i < 13; i++) {
            for (int j = 1; j < 11; j++) {
                int o = i * 11 + j;
                float dx = gx[o] - gx[o - 1], s = CloakGeo.SEG[j] * 0.97f;
                // Segments keep their length; the vertical step is floored
                // at 35% of the segment.
                float lo = CloakGeo.SEG[j] * 0.35f;
                // If the horizontal shift exceeds the segment length, the square root would go
                // negative, so the floor stops that.
                gy[o] = gy[o - 1] + (float) Math.sqrt(Math.max(lo * lo, s * s - dx * dx));
            }
        }

        // Tilt the sheet when the middle column would hang below the feet.
        float len = gy[6 * 11 + 10];
        float avail = yFeet - yAnchor - 0.80f;
        alpha = len <= avail ? 0f : (float) Math.min(1.2,
                Math.acos(Math.max(0.0, avail / len)));
        float ca = (float) Math.cos(alpha), sa = (float) Math.sin(alpha);
        float hemMin = Float.MAX_VALUE, hemMax = -Float.MAX_VALUE;
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 11; j++) {
                int o = i * 11 + j;
                // Rotate each column about its top vertex.
                float dx = gx[o] - gx[i * 11], dy2 = gy[o];
                fx[o] = gx[i * 11] + dx * ca + dy2 * sa;
                fy[o] = dy2 * ca - dx * sa;
                if (j == 10) {
                    hemMin = Math.min(hemMin, fx[o]);
                    hemMax = Math.max(hemMax, fx[o]);
                }
            }
        }
        // Cover is the width of the hem row as a fraction of the perimeter, taken at the last
        // nominal row height.
        cover = (hemMax - hemMin) / Math.max(1.0e-3f, perimeter(ynom));
    }

    /** Largest horizontal extent of the sheet, plus one. */
    float reach() {
        float m = 0f;
        for (int o = 0; o < N; o++) {
            m = Math.max(m, Math.abs(fx[o]));
        }
        return m + 1.0f;
    }

    /**
     * Goal positions of every vertex for this frame: wrapped around the body
     * up to {@code wrapped} arc length, the rest continuing tangentially.
     */
    void goals(float wrapped, float flare, float wobble, float time, float[] out) {
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 11; j++) {
                int o = i * 11 + j;
                // The height is clamped just above the feet so the hem never passes through the
                // ground.
                float y = Math.min(yFeet - 0.60f, anchorY[i] + fy[o]);
                int l = level(y);
                float P = lvP[l], A = lvA[l], B = lvB[l];
                float X = fx[o];
                float ax = Math.abs(X), sg = X >= 0f ? 1f : -1f;
                // Part of |X| that lies on the body surface.
                float on = Math.min(ax, Math.max(0.0f, wrapped));
                float s = sMid + sg * on;
                // Where the sheet overlaps itself past half a turn, one side
                // moves one layer out and the other one layer in.
                float n = (X + 0.5f * P) / P;
                float layer = LAYER * (1.0f
                        + smooth(-0.08f, 0.08f, n - 1.0f)
                        - smooth(-0.08f, 0.08f, -n));
                // Flutter grows towards the hem.
                float rf = j / 10.0f;
                float heave = wobble * rf
                        * (0.6f * (float) Math.sin(time * 0.31f + i * 0.9f + j * 0.5f)
                        + 0.4f * (float) Math.sin(time * 0.53f - i * 0.4f + 1.7f));
                float th = theta(l, s), sn = (float) Math.sin(th), cs = (float) Math.cos(th);
                float nx = B * sn, nz = A * cs, nl = (float) Math.sqrt(nx * nx + nz * nz);
                nx /= nl;
                nz /= nl;
                // The tangent sign follows the side of X, so each side extends away from the
                // middle.
                float tx = A * cs * sg, tz = -B * sn * sg;
                float tl = (float) Math.sqrt(tx * tx + tz * tz);
                tx /= tl;
                tz /= tl;
                float rad = layer + heave;
                float px = A * sn + nx * rad, pz = B * cs + nz * rad;
                // Arc length beyond the wrap continues along the tangent,
                // flared outward.
                float rest = ax - on;
                if (rest > 0f) {
                    px += (tx + nx * flare) * rest;
                    pz += (tz + nz * flare) * rest;
                }
                out[o * 3] = px;
                out[o * 3 + 1] = y;
                out[o * 3 + 2] = pz;
            }
        }
    }

    /** Hand offset at the block pose, scaled by k. */
    static float[] blockArm(float k) {
        return new float[]{-1.85f * k, 0.95f * k, 0.0f};
    }

    /**
     * Goals and weights that pull the columns on one side of the middle over
     * the blocking forearm, then forward and down; weights scale with k.
     */
    static void shield(float[] anchors, float[] elbow, float[] hand, float k,
                       float[] goal, float[] w) {
        java.util.Arrays.fill(w, 0.0f);
        // Negligible k leaves every weight at zero and the goals unwritten. Callers must ignore
        // goals where the weight is 0.
        if (k <= 0.001f) return;
        float[] cum = new float[11];
        for (int j = 1; j < 11; j++) {
            cum[j] = cum[j - 1] + CloakGeo.SEG[j] * 0.98f;
        }
        float front = -3.8000002f;
        // Only the columns past the middle, 7 to 12, are pulled. Columns 0 to 6 keep weight 0.
        for (int i = 7; i < 13; i++) {
            float t = (i - 6) / 6.0f;
            // Weight grows towards the outer edge.
            float wc = k * (0.30f + 0.70f * t * t) * 0.62f;
            float g = Math.max(0.0f, Math.min(1.0f, (i - 7) / 5.0f));
            float fx = elbow[0] + (hand[0] - elbow[0]) * g;
            float fy = elbow[1] + (hand[1] - elbow[1]) * g;
            float fz = elbow[2] + (hand[2] - elbow[2]) * g;
            // Target point a little below the forearm.
            float gx = fx;
            float gy = fy - 1.80f;
            float gz = fz;
            float ax = anchors[i * 3], ay = anchors[i * 3 + 1], az = anchors[i * 3 + 2];
            // The path runs from the anchor through a bent midpoint offset by +3 x, -2 y and +0.5
            // z. That midpoint lets the cloth arc over the arm.
            float mx = 0.5f * (ax + gx) + 3.0f;
            float my = 0.5f * (ay + gy) - 2.0f;
            float mz = 0.5f * (az + gz) + 0.5f;
            float l1 = dist(ax, ay, az, mx, my, mz);
            float l2 = dist(mx, my, mz, gx, gy, gz);
            // The front point is pushed at least 3.8 units towards -z, and further as k grows.
            float hz = Math.min(fz, -3.8000002f) - 2.6f * k;
            float hy = fy;
            float l3 = dist(gx, gy, gz, gx, hy, hz);
            for (int j = 1; j < 11; j++) {
                float d = cum[j];
                int o = i * 11 + j;
                float px, py, pz, wj = 1.0f;
                if (d <= l1) {
                    float q = d / l1;
                    px = ax + (mx - ax) * q;
                    py = ay + (my - ay) * q;
                    pz = az + (mz - az) * q;
                } else if (d <= l1 + l2) {
                    float q = (d - l1) / l2;
                    px = mx + (gx - mx) * q;
                    py = my + (gy - my) * q;
                    pz = mz + (gz - mz) * q;
                } else if (d <= l1 + l2 + l3) {
                    float q = (d - l1 - l2) / l3;
                    px = gx;
                    py = gy + (hy - gy) * q;
                    pz = gz + (hz - gz) * q;
                } else {
                    float q = d - l1 - l2 - l3;
                    // Remaining cloth hangs down from the front point with
                    // decreasing weight.
                    px = gx + (gx - GAP) * 0.03f * q;
                    py = hy + q * 0.985f;
                    pz = hz - 0.12f * q;
                    wj = Math.max(0.35f, 0.75f - 0.03f * q);
                }
                goal[o * 3] = px;
                goal[o * 3 + 1] = py;
                goal[o * 3 + 2] = pz;
                // Rows 0 and 1 are weighted at 0 and 0.5 of full, so the cloth near the anchor
                // stays with the body.
                w[o] = wc * wj * Math.min(1.0f, j / 2.0f);
            }
        }
    }

    private static float dist(float ax, float ay, float az, float bx, float by, float bz) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        // The 1e-3 floor keeps the divisions by l1, l2 and l3 finite when points coincide.
        return Math.max(1.0e-3f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
    }
}
