package com.melmelix.bureau.loom;

import java.util.Random;

/**
 * The Loom's atomization: a body made of glowing motes that dissolves from the outside in,
 * each mote flying off along a ray and fading as it goes.
 *
 * <p>The motes are a deterministic function of the seed, so the same body can be rebuilt
 * from it anywhere. Per-mote release times carry the timing: outer motes go first, the core
 * last.
 */
public final class AtomizeMotes {

    public static final int STRIDE = 8;          // x, y, z, r, g, b, alpha, size
    /** Ticks a released mote takes to fly off and fade out. */
    public static final int FLY = 34;

    private AtomizeMotes() {}

    // Warm cores and embers, and the rare cool mote.
    static final float[][] COLOURS = {
        {1.0f, 0.80f, 0.42f}, {1.0f, 0.96f, 0.86f}, {1.0f, 0.90f, 0.68f}, {0.42f, 0.94f, 0.90f},
    };

    // One mote: rest position, release time, colour index, size, phase and jitter direction.
    public record Mote(float x, float y, float z, float release, int colour, float size,
                       float phase, float jx, float jy, float jz) {}

    /**
     * Scatters {@code n} motes over a player-shaped set of boxes scaled to {@code height};
     * three quarters of them are snapped onto a box face, the rest fill the inside.
     *
     * @param duration  ticks within which every mote is released; outer motes release first
     */
    public static Mote[] body(long seed, float height, int n, int duration) {
        var rnd = new Random(seed);
        float k = height / 1.8f;
        // {minX, minY, minZ, maxX, maxY, maxZ, weight} in blocks for a 1.8-high body, y from the feet.
        float[][] parts = {
            {-0.25f, 1.5f, -0.25f, 0.25f, 2.0f, 0.25f, 0.16f},     // head
            {-0.25f, 0.75f, -0.125f, 0.25f, 1.5f, 0.125f, 0.30f},  // torso
            {-0.5f, 0.75f, -0.125f, -0.25f, 1.5f, 0.125f, 0.12f},  // left arm
            {0.25f, 0.75f, -0.125f, 0.5f, 1.5f, 0.125f, 0.12f},    // right arm
            {-0.25f, 0.0f, -0.125f, 0.0f, 0.75f, 0.125f, 0.15f},   // left leg
            {0.0f, 0.0f, -0.125f, 0.25f, 0.75f, 0.125f, 0.15f},    // right leg
        };
        float[] cum = new float[parts.length];
        float total = 0;
        for (int i = 0; i < parts.length; i++) { total += parts[i][6]; cum[i] = total; }

        Mote[] out = new Mote[n];
        float center = 1.2f; // height the release order is measured from, squashed vertically
        for (int i = 0; i < n; i++) {
            // Picks a part with probability proportional to its weight; cum holds running sums
            // (0.16, 0.46, 0.58, ...), so a pick of 0.50 lands on the left arm.
            float pick = rnd.nextFloat() * total;
            int p = 0;
            while (p < parts.length - 1 && pick > cum[p]) p++;
            float[] b = parts[p];
            float x = b[0] + (b[3] - b[0]) * rnd.nextFloat();
            float y = b[1] + (b[4] - b[1]) * rnd.nextFloat();
            float z = b[2] + (b[5] - b[2]) * rnd.nextFloat();
            // Three quarters of the motes are pushed onto one of the part's six faces so the
            // outline reads clearly; the rest stay inside the box.
            if (rnd.nextFloat() < 0.75f) {
                int face = rnd.nextInt(3);
                boolean hi = rnd.nextBoolean();
                if (face == 0) x = hi ? b[3] : b[0];
                else if (face == 1) y = hi ? b[4] : b[1];
                else z = hi ? b[5] : b[2];
            }
            // Release order is measured from a point at 1.2 with height weighted by 0.8, so the
            // body is treated as a squashed ellipsoid rather than a tall sphere.
            float dy = (y - center) * 0.8f;
            // e is 0 at the centre and caps at 1 from 0.95 out; e = 1 gives a base of 0.1, e = 0
            // gives 0.92, so outer motes go first.
            float e = Math.min(1.0f, (float) Math.sqrt(x * x + dy * dy + z * z) / 0.95f);
            float r = 0.1f + 0.82f * (1 - e) + 0.16f * (rnd.nextFloat() - 0.5f);
            // Clamped to 6%..97% of duration so jitter never releases a mote at tick zero or after
            // the duration; with duration 34 that is about 2.0 to 33.0 ticks.
            r = Math.max(0.06f, Math.min(0.97f, r)) * duration;
            // Roughly 7% take the cool colour 3, then about 42% colour 1, and the rest split
            // between 0 and 2.
            int c = rnd.nextFloat() < 0.07f ? 3 : (rnd.nextFloat() < 0.45f ? 1 : (rnd.nextFloat() < 0.5f ? 0 : 2));

            out[i] = new Mote(x * k, y * k, z * k, r, c,
                    (0.035f + 0.05f * rnd.nextFloat()) * (0.6f + 0.4f * k), rnd.nextFloat() * 6.2832f,
                    rnd.nextFloat() - 0.5f, rnd.nextFloat() * 0.6f, rnd.nextFloat() - 0.5f);
        }
        return out;
    }

    // Every mote is released before duration and flies for FLY ticks, so all are gone by then.
    public static float end(int duration) { return duration + FLY + 2; }

    /**
     * Smoothstep of t clamped to 0..1: 0 and 1 at the ends with zero slope there.
     */
    private static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * The frame at time {@code t}: mote positions relative to the body's feet, turned by
     * {@code yaw}, drifting along the direction ({@code tx}, {@code ty}, {@code tz}) once
     * released. Fills {@code out} (STRIDE floats per mote) and returns how many were written.
     */
    public static int frame(Mote[] ms, float yaw, double tx, double ty, double tz, float t, float[] out) {
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // With a near-zero direction the ray falls back to straight up, so the basis below stays
        // defined.
        double ux = tl > 0.001 ? tx / tl : 0, uy = tl > 0.001 ? ty / tl : 1, uz = tl > 0.001 ? tz / tl : 0;
        // s is the horizontal vector at right angles to the ray; a vertical ray has none, so x is
        // used instead.
        double sx = -uz, sz = ux, sl = Math.sqrt(sx * sx + sz * sz);
        if (sl < 0.001) { sx = 1; sz = 0; } else { sx /= sl; sz /= sl; }
        // v = u × s completes a right-handed frame, so the sway below circles the ray rather than
        // drifting off it.
        double vx = uy * sz, vy = uz * sx - ux * sz, vz = -uy * sx;
        // Travel is capped at 46 blocks, so a far target only sets the direction.
        double reach = Math.min(tl, 46.0);
        float cos = (float) Math.cos(Math.toRadians(yaw)), sin = (float) Math.sin(Math.toRadians(yaw));

        int n = 0;
        for (Mote m : ms) {
            float bx = m.x() * cos - m.z() * sin, bz = m.x() * sin + m.z() * cos, by = m.y();
            float size = m.size();
            double px = bx, py = by, pz = bz;
            float[] c = COLOURS[m.colour()];
            float cr = c[0], cg = c[1], cb = c[2], a;

            // Unreleased motes hold their place; their position, colour and alpha still change as
            // t nears release.
            if (t < m.release()) {
                // Living body: the surface holds, stirs, and heats towards white.
                float k = t / m.release();
                // Alpha rises from 0.04 to 0.64 as a cubic, so the glow builds late; at k = 0.5 it
                // is 0.115.
                a = 0.04f + 0.60f * k * k * k;
                float w = 0.65f * k * k;
                cr += (1 - cr) * w; cg += (1 - cg) * w; cb += (1 - cb) * w;
                float tr = 0.02f * k * (float) Math.sin(t * 2.7f + m.phase() * 3f);
                px += tr * m.jx(); py += tr; pz += tr * m.jz();
            } else {
                // u runs 0..1 over FLY ticks after release; motes at or past 1 are skipped and not
                // counted.
                float u = (t - m.release()) / FLY;
                if (u >= 1.0f) continue;
                // A short burst outward, then one continuous eased rise along the ray.
                float burst = smooth(u * 3f) * 0.45f;
                // A 2.7 power keeps early travel small: at u = 0.5 about 15% of reach, at u = 0.9
                // about 75%.
                double travel = reach * Math.pow(u, 2.7);
                // Sine and cosine together trace a spiral around the ray whose radius grows with u
                // but is damped to zero by (1 - u) at the end.
                double sw = 0.5 * (1.0 - u) * Math.sin(u * 9.0 + m.phase()) * (0.4 + u * 2.0);
                double sw2 = 0.5 * (1.0 - u) * Math.cos(u * 9.0 + m.phase()) * (0.4 + u * 2.0);
                px += m.jx() * burst + ux * travel + sx * sw + vx * sw2;
                py += m.jy() * burst + uy * travel + vy * sw2 + 0.6 * u; // heat swells, then joins the rise
                pz += m.jz() * burst + uz * travel + sz * sw + vz * sw2;
                a = (float) Math.pow(1 - u, 1.3) * 0.75f;
                size *= 1.0f - 0.6f * u;
            }
            int o = n * STRIDE;
            // A short buffer ends the frame early, and the motes after this point are not written;
            // the count returned says how many were filled.
            if (o + STRIDE > out.length) break;
            out[o] = (float) px; out[o + 1] = (float) py; out[o + 2] = (float) pz;
            out[o + 3] = cr; out[o + 4] = cg; out[o + 5] = cb; out[o + 6] = a; out[o + 7] = size;
            n++;
        }
        return n;
    }

    /** Fraction of the mote body still unreleased at time {@code t}. */
    public static float whole(Mote[] ms, float t) {
        int left = 0;
        for (Mote m : ms) if (t < m.release()) left++;
        // An empty body reports 0, as if fully released, rather than dividing by zero.
        return ms.length == 0 ? 0 : (float) left / ms.length;
    }
}
