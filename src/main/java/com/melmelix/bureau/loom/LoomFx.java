package com.melmelix.bureau.loom;

import java.util.List;

/**
 * The Loom's light show, emitted as camera-facing quads and sprites.
 *
 * <p>Everything here is pure geometry into a {@link LoomGeometry.Quads} or {@link Sprites} sink;
 * it does not know how a quad gets drawn.
 */
public final class LoomFx {

    /** Half-extent of the enclosing box. */
    private static final float HALF = 150.0f;

    /** Waist half-gap. */
    private static final float WAIST = 26.0f;

    /** How often the Loom flares, in ticks, and how long each flare lasts. */
    private static final long FLARE_PERIOD = 4800;
    private static final long FLARE_DURATION = 260;

    private LoomFx() {
    }

    /** 0..1 intensity of the current flare - a smooth rise, a short hold, a fade. Eased, so it
     *  feels like a swell of light rather than a switch. Partial ticks make it continuous. */
    public static float flare(long gameTime, float partial) {
        // For a negative gameTime Java's % gives a negative phase, which the next check turns into
        // no flare.
        double phase = (gameTime % FLARE_PERIOD) + partial;
        // The flare spans 260 ticks: a 50-tick rise, a hold until tick 120, then a 140-tick fade.
        // For example, phase 190 gives smooth(70/140) = 0.5.
        if (phase < 0 || phase > FLARE_DURATION) {
            return 0.0f;
        }
        if (phase < 50.0) {
            return smooth((float) (phase / 50.0));
        }
        if (phase < FLARE_DURATION - 140.0) {
            return 1.0f;
        }
        return smooth((float) ((FLARE_DURATION - phase) / 140.0));
    }

    /** Whether a flare starts on this tick. */
    public static boolean flareStarts(long gameTime) {
        // This is the same tick on which flare() starts its rise from phase 0.
        return gameTime % FLARE_PERIOD == 0;
    }

    /** Clamped smoothstep. */
    static float smooth(float t) {
        // Clamping keeps the curve flat outside 0..1, so callers may pass ratios that overshoot
        // slightly.
        t = t < 0.0f ? 0.0f : t > 1.0f ? 1.0f : t;
        return t * t * (3.0f - 2.0f * t);
    }

    // ------------------------------------------------------------------ body -- the big read

    /**
     * The Loom's body: axis ribbons along its length, breathing bays, and glow sprites.
     *
     * <p>{@code flare} ({@link #flare}) lifts every glow. When {@code lean} is set, the extra
     * glows and the flare-only sprites are skipped.
     */
    public static void body(double time, float flare, float[] cam, boolean lean,
            LoomGeometry.Quads quads, Sprites sprites) {

        // At full flare e is 2.2, so every glow below gets 2.2 times its alpha.
        float e = 1.0f + 1.2f * flare; // flare overdrive shared by every bright thing below

        axisRibbon(-30.0f, 40.0f, 10.0f, 1.0f, 0.94f, 0.76f, 0.50f * e, cam, quads);
        axisRibbon(144.0f, 400.0f, 66.149994f, 1.0f, 0.90f, 0.68f, 0.11f * e, cam, quads);

        axisRibbon(150.0f, 330.0f, 30.0f, 1.0f, 0.94f, 0.78f, 0.12f * e, cam, quads);

        // Twelve bays along the body, each breathing at its own rate and phase.
        int segments = 12;
        for (int bay = 0; bay < segments; bay++) {
            // Each bay is 300/12 = 25 units wide and inset by 2 on both sides. Bay 0 runs from
            // -148 to -127.
            float x0 = -HALF + bay * ((2.0f * HALF) / segments) + 2.0f;
            float x1 = x0 + ((2.0f * HALF) / segments) - 4.0f;
            float mid = 0.5f * (x0 + x1);
            float radius = LoomShape.profile(mid) * 0.8f;
            // Bay 0 breathes at 1.1 and bay 11 at about 3.19, and the phase offsets are 2.1 apart,
            // so no two bays pulse together.
            double speed = 1.1 + 0.19 * bay;
            float breath = 0.72f + 0.28f * (float) Math.sin(time * speed + bay * 2.1);
            // Bays on the negative-X half are drawn brighter than those on the positive half.
            float w = x0 < 0 ? 0.13f : 0.09f;
            axisRibbon(x0, x1, radius, 1.0f, 0.90f, 0.70f, w * breath * e, cam, quads);
        }

        sprites.sprite(-190.0f, 10.0f, 0, 150.0f, 1.0f, 0.78f, 0.45f, 0.28f * e, 0);
        sprites.sprite(-152.0f, 0, 0, 40.0f, 1.0f, 0.96f, 0.90f, 0.30f * e, 0);
        sprites.sprite(156.0f, 0, 0, 96.0f, 1.0f, 0.95f, 0.82f, 0.24f * e, 0);
        sprites.sprite(240.0f, 0, 0, 150.0f, 1.0f, 0.85f, 0.60f, 0.11f * e, 0);

        // Centre light: a strong halo and a wide faint one.
        sprites.sprite(0, 0, 0, 88.4f, 1.0f, 0.90f, 0.66f, 0.36f * e, 0);
        sprites.sprite(0, 0, 0, 285.0f, 1.0f, 0.75f, 0.42f, 0.09f * e, 0);

        if (!lean) {
            sprites.sprite(-90.0f, 0, 0, 110.0f, 1.0f, 0.88f, 0.66f, 0.14f * e, 0);
            sprites.sprite(75.0f, 0, 0, 70.0f, 1.0f, 0.92f, 0.72f, 0.14f * e, 0);
            // Flare only: a bright mote sweeps along the axis, plus an extra warm glow.
            if (flare > 0.01f) {
                // time*160 % 420 sweeps from 0 to 420, so the mote travels from -210 to 210 and
                // jumps back.
                float mx = (float) (time * 160.0 % 420.0) - HALF - 60.0f;
                sprites.sprite(mx, 0, 0, 70.0f, 1.0f, 1.0f, 1.0f, 0.35f * flare, 0);
                sprites.sprite(-180.0f, 10.0f, 0, 190.0f, 1.0f, 0.97f, 0.90f,
                        0.30f * flare, 0);
            }
        }
    }

    /**
     * Stars: hung at a fixed distance around the camera, tinted by brightness, with every fourth
     * one twinkling.
     */
    public static void stars(float[][] stars, double time, float[] cam, float alpha,
                             LoomGeometry.Quads quads) {
        if (alpha <= 0.01f) {
            return;
        }
        float[] c = new float[3];
        float radius = 1400.0f;
        for (int i = 0; i < stars.length; i++) {
            float[] s = stars[i];
            c[0] = cam[0] + s[0] * radius;
            c[1] = cam[1] + s[1] * radius;
            c[2] = cam[2] + s[2] * radius;
            // (i & 3) == 0 picks every fourth star. Those dip to 0.5 brightness at the trough, and
            // the others stay at 1.
            float tw = (i & 3) == 0 ? 0.75f + 0.25f * (float) Math.sin(time * 1.7 + i) : 1.0f;
            // Brighter stars get a warmer red channel and more alpha.
            float k = (s[3] - 0.4f) / 1.2f;
            float rr = 0.85f + 0.15f * k;
            float gg = 0.88f;
            float bb = 0.95f;
            billboard(c, 0.9f + 1.3f * s[3], cam, rr, gg, bb, alpha * tw * (0.3f + 0.5f * k), quads);
        }
    }

    /**
     * A ribbon run along the X axis, turned about it to face the camera, split into a 3x3 grid:
     * a solid centre, edge pieces and corner pieces, tapered at both ends.
     */
    public static void axisRibbon(float x0, float x1, float radius, float r, float g, float b,
                                  float alpha, float[] cam, LoomGeometry.Quads quads) {
        float mx = 0.5f * (x0 + x1);
        float vx = cam[0] - mx;
        float vy = cam[1];
        float vz = cam[2];
        // (ly, lz) is the camera's YZ offset turned 90 degrees. The ribbon then spreads
        // perpendicular to the line of sight around the X axis, and the camera's X position has no
        // effect on it.
        float ly = -vz;
        float lz = vy;
        float ll = (float) Math.sqrt(ly * ly + lz * lz);
        // With the camera on the axis no perpendicular exists, so the ribbon falls back to
        // spreading along Z.
        if (ll < 1e-3f) {
            ly = 0.0f;
            lz = 1.0f;
        } else {
            ly /= ll;
            lz /= ll;
        }
        float inner = radius * 0.4f;
        // The taper is capped at 30% of the length so the two tapers never cross. For a 21-unit
        // bay of radius 40, taper = min(6.3, 24) = 6.3.
        float taper = Math.min((x1 - x0) * 0.3f, radius * 0.6f);
        float[] bx = {x0, x0 + taper, x1 - taper, x1};
        float[] rad = {-radius, -inner, inner, radius}; // radial offsets around the axis
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float xa = bx[i];
                float xb = bx[i + 1];
                float wa = rad[j];
                float wb = rad[j + 1];
                boolean outA = i == 0;
                boolean outB = i == 2;
                boolean topA = j == 0;
                boolean topB = j == 2;
                float[] p00 = {xa, ly * wa, lz * wa};
                float[] p01 = {xa, ly * wb, lz * wb};
                float[] p11 = {xb, ly * wb, lz * wb};
                float[] p10 = {xb, ly * wa, lz * wa};
                // Kind -1 is the solid centre, -2 an edge piece and -3 a corner piece.
                if (!outA && !outB && !topA && !topB) {
                    quads.quad(-1, p00, p01, p11, p10, r, g, b, alpha);
                } else if (!outA && !outB) {
                    // The vertices are rotated so that the ribbon's outer side always lands on
                    // vertices 1 and 2. Keep this order when editing.
                    if (topA) {
                        quads.quad(-2, p01, p00, p10, p11, r, g, b, alpha);
                    } else {
                        quads.quad(-2, p00, p01, p11, p10, r, g, b, alpha);
                    }
                } else if (!topA && !topB) {
                    if (outA) {
                        quads.quad(-2, p10, p00, p01, p11, r, g, b, alpha);
                    } else {
                        quads.quad(-2, p00, p10, p11, p01, r, g, b, alpha);
                    }
                } else {
                    // For every corner, o2 is the outermost point (at x0 or x1 and at plus or
                    // minus radius).
                    float[] o0 = outA ? (topA ? p11 : p10) : (topA ? p01 : p00);
                    float[] o1 = outA ? (topA ? p10 : p11) : (topA ? p00 : p01);
                    float[] o2 = outA ? (topA ? p00 : p01) : (topA ? p10 : p11);
                    float[] o3 = outA ? (topA ? p01 : p00) : (topA ? p11 : p10);
                    quads.quad(-3, o0, o1, o2, o3, r, g, b, alpha);
                }
            }
        }
    }

    // --------------------------------------------------------------------- nebula -- blotches

    /**
     * Nebula puffs: soft sprites whose alpha breathes slowly, each on its own phase, and lifts
     * with the flare.
     */
    public static void nebula(float[][] nb, double time, float flare, Sprites sprites) {
        for (float[] p : nb) {
            // p[8] is each puff's phase. Alpha swings between 0.6 and 1.0 of p[7] and rises by up
            // to 1.5 times at full flare.
            float breath = 0.8f + 0.2f * (float) Math.sin(time * 0.17 + p[8]);
            sprites.sprite(p[0], p[1], p[2], p[3], p[4], p[5], p[6],
                    p[7] * breath * (1.0f + 0.5f * flare), 1);
        }
    }

    // -------------------------------------------------------------------- sparkles -- motes

    /** Motes that twinkle and drift, faint and slow. */
    public static void sparkles(float[][] sp, double time, float[] cam, LoomGeometry.Quads quads) {
        float[] p = new float[3];
        for (float[] s : sp) {
            float tw = (float) Math.sin(time * 2.7 + s[5] * 3.0);
            // The mote is hidden while the sine is below -0.2, which is roughly 44% of each cycle.
            // At the threshold it is still shown at alpha 0.112.
            if (tw < -0.2f) {
                continue; // invisible part of the cycle
            }
            // Drift runs from -30 to 30 along X and then snaps back, offset per mote by s[5].
            float drift = (float) ((time * 5.0 + s[5] * 20.0) % 60.0) - 30.0f;
            p[0] = s[0] + drift;
            p[1] = s[1] + (float) Math.sin(time * 0.4 + s[5]) * 3.0f;
            p[2] = s[2];
            // s[4] is truncated to an index, so it must lie within PALETTE's range.
            float[] c = LoomGeometry.PALETTE[(int) s[4]];
            float size = s[3] * (0.6f + 0.4f * tw);
            billboard(p, size, cam, c[0], c[1], c[2], 0.4f * (0.4f + 0.6f * tw), quads);
        }
    }

    // --------------------------------------------------------------------- quad maths --

    /** One camera-facing quad at a point. Used by the stars and sparkles. */
    public static void billboard(float[] p, float half, float[] cam, float r, float g, float b,
                                 float a, LoomGeometry.Quads quads) {
        // Facing: right = forward x up(0,1,0); up = forward x right.
        float fx = cam[0] - p[0];
        float fy = cam[1] - p[1];
        float fz = cam[2] - p[2];
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        // When the point sits at the camera no facing can be built, so nothing is drawn.
        if (fl < 1e-3f) {
            return;
        }
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // Right is forward crossed with world up, which keeps billboards upright.
        float rx = -fz, ry = 0.0f, rz = fx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        // Looking straight up or down leaves right undefined, so X is used instead.
        if (rl < 1e-3f) {
            rx = 1.0f;
            rz = 0.0f;
        } else {
            rx /= rl;
            rz /= rl;
        }
        float ux = fy * rz - fz * ry;
        float uy = fz * rx - fx * rz;
        float uz = fx * ry - fy * rx;
        float[] q0 = {p[0] - (rx + ux) * half, p[1] - (ry + uy) * half, p[2] - (rz + uz) * half};
        float[] q1 = {p[0] + (rx - ux) * half, p[1] + (ry - uy) * half, p[2] + (rz - uz) * half};
        float[] q2 = {p[0] + (rx + ux) * half, p[1] + (ry + uy) * half, p[2] + (rz + uz) * half};
        float[] q3 = {p[0] - (rx - ux) * half, p[1] - (ry - uy) * half, p[2] - (rz - uz) * half};
        // The corners go bottom-left, bottom-right, top-right, top-left in the right/up frame.
        quads.quad(-1, q0, q1, q2, q3, r, g, b, a);
    }

    // ------------------------------------------------------------ galaxies -- the threads

    /**
     * Every filament, walked as ribbon strips turned to face the camera. Each strip glows with a
     * travelling pulse, fades in at the start and out at a strand's tail.
     *
     * @param stepK step scale passed to {@link LoomGeometry#step}
     */
    public static void live(List<LoomGeometry.Filament> fs, double time, float flare, float[] cam,
                            float stepK, LoomGeometry.Quads quads) {
        float[] a = new float[3];
        float[] b = new float[3];
        float[] col = new float[3];
        float t = (float) time;
        double travel = time * (0.35 + 0.7 * flare);
        for (LoomGeometry.Filament f : fs) {
            float tt = 0.0f;
            int seg = 0;
            LoomGeometry.pos(f, 0.0f, t, a);
            // Strands have three whole-number parts and other filaments have two.
            float end = f.strand ? 3.0f : 2.0f;
            while (tt < end) {
                float ds = LoomGeometry.step(tt, stepK) * 1.4f;
                float nt = Math.min(end, tt + ds / LoomGeometry.partLen(f, tt));
                // Never step across a whole-number part boundary.
                float cap = (float) (Math.floor(tt) + 1.0);
                // Capping at the next integer keeps each strip within one part, so partLen, glow
                // and colour are sampled on a single part.
                if (nt > cap) {
                    nt = cap;
                }
                LoomGeometry.pos(f, nt, t, b);
                float mid = 0.5f * (tt + nt);
                // seg % 8 gives eight pulse slots that repeat along the filament. travel speeds up
                // with the flare.
                float g = LoomGeometry.glow(mid) * f.bright * LoomGeometry.pulse(seg % 8, travel);
                // The first part fades in over its first sixth. Only strands reach past 2.8, where
                // they fade out over the last 0.2.
                float fade = tt < 1.0f ? Math.min(1.0f, tt * 6.0f)
                        : nt > 2.8f ? Math.max(0.0f, (3.0f - mid) / 0.2f) : 1.0f;
                // The width grows from 0.9 to 2.3 across part 0, is 2.0 on part 1 and 1.6 on part
                // 2.
                float w = tt < 1.0f ? 0.9f + 1.4f * tt : tt < 2.0f ? 2.0f : 1.6f;
                LoomGeometry.colourAt(f, mid, col);
                ribbon(a, b, w, cam, col[0], col[1], col[2],
                        0.5f * g * fade * (1.0f + 0.6f * flare), quads);
                seg++;
                tt = nt;
                // The end point is copied forward so the next strip starts exactly where this one
                // ended.
                a[0] = b[0];
                a[1] = b[1];
                a[2] = b[2];
            }
        }
    }

    /** One ribbon segment: a bright core plus two feathered wings, facing the camera. */
    public static void ribbon(float[] a, float[] b, float w, float[] cam, float r, float g,
                              float bl, float alpha, LoomGeometry.Quads quads) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float dz = b[2] - a[2];
        float mx = 0.5f * (a[0] + b[0]);
        float my = 0.5f * (a[1] + b[1]);
        float mz = 0.5f * (a[2] + b[2]);
        float vx = cam[0] - mx;
        float vy = cam[1] - my;
        float vz = cam[2] - mz;
        // p is perpendicular to both the segment and the view direction, so the ribbon faces the
        // camera.
        float px = dy * vz - dz * vy;
        float py = dz * vx - dx * vz;
        float pz = dx * vy - dy * vx;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        // A segment of zero length, or one pointing at the camera, has no width direction and is
        // skipped.
        if (pl < 1e-4f) {
            return;
        }
        px /= pl;
        py /= pl;
        pz /= pl;
        // The bright core is 35% of the half-width. The wings carry it out to the full w on each
        // side.
        float wi = w * 0.35f;
        float[] a0 = {a[0] - px * wi, a[1] - py * wi, a[2] - pz * wi};
        float[] a1 = {a[0] + px * wi, a[1] + py * wi, a[2] + pz * wi};
        float[] b1 = {b[0] + px * wi, b[1] + py * wi, b[2] + pz * wi};
        float[] b0 = {b[0] - px * wi, b[1] - py * wi, b[2] - pz * wi};
        quads.quad(-1, a0, a1, b1, b0, r, g, bl, alpha);
        // Wings out to the full width on each side.
        float[] a2 = {a[0] + px * w, a[1] + py * w, a[2] + pz * w};
        float[] b2 = {b[0] + px * w, b[1] + py * w, b[2] + pz * w};
        quads.quad(-2, a1, a2, b2, b1, r, g, bl, alpha);
        float[] a3 = {a[0] - px * w, a[1] - py * w, a[2] - pz * w};
        float[] b3 = {b[0] - px * w, b[1] - py * w, b[2] - pz * w};
        quads.quad(-2, a0, a3, b3, b0, r, g, bl, alpha);
    }

    /** Receives sprites: position, size, colour, alpha and a texture kind. */
    public interface Sprites {
        void sprite(float x, float y, float z, float size, float r, float g, float b, float alpha,
                    int kind);
    }
}
