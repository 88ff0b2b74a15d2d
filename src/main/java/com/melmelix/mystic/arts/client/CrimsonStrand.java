/*
 * Draws one strand as stacked layers built from per-sample arrays that are computed once: arc
 * length, pixel-clamped radius, pulse bursts and a combined pulse value. These arrays then drive a
 * lit core tube, an additive glow tube, two camera-facing ribbons, two helical thread ribbons
 * (skipped in low mode) and a soft halo ribbon. The frames helper supplies the normal/binormal
 * pairs that place the threads around the core. When glow is at most 0.01, only the core tube is
 * drawn.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** One crimson strand: a shaded core tube, an additive glow shell, camera-facing
 *  ribbons, two helical threads winding around it and a broad soft halo.
 *  {@code fade} = per-strand alpha; the cast {@code heat} brightens the whole strand. */
final class CrimsonStrand {
    private static final float[] CHANNEL = {1.00f, 0.40f, 0.12f};

    private CrimsonStrand() {}

    /** @param radius per-sample core radius @param stress per-sample stress
     *          @param coil per-sample wind-up depth @param heat cast heat
     *          @param fade per-strand alpha @param glow glow scale
     *          @param pull gather amount (adds a third pulse and speeds them up) */
    static void draw(ArtsDraw.Ctx ctx, List<Vector3f> pts, float[] radius, float[] stress,
                     float[] coil, float t, int b, float heat, float fade, float glow,
                     float pull, long seed, float rMinPx, float rMaxPx) {
        final int n = pts.size();
        // A single sample cannot form a segment, and a near-zero fade would be invisible, so
        // nothing is drawn in either case.
        if (n < 2 || fade <= 0.01f) return;
        final boolean low = ctx.low;
        final int sides = low ? 4 : 6;
        // The last entry of L is used as the strand's whole length.
        final float[] L = Tubes.lengths(pts);
        final float total = L[n - 1];

        // b % 3 picks one of three scroll speeds: 0.035, 0.043 or 0.051.
        float scrollSp = 0.035f + 0.008f * (b % 3);
        float a0 = ArtsDraw.hash(seed, 400L + b);
        float a1 = ArtsDraw.hash(seed, 410L + b);
        float[] u = new float[n], gu = new float[n], rs = new float[n], gr = new float[n];
        float[] pulse = new float[n], bs = new float[n], s = new float[n];
        float live = 0.93f + 0.07f * Mth.sin(t * 0.21f + b);

        // Pulses travelling along the strand, wrapping over its length plus a margin.
        float run = total + 5.0f;
        float[] hd = new float[3];
        // The third pulse head only exists once pull reaches 0.05.
        int heads = pull < 0.05f ? 2 : 3;
        for (int hh = 0; hh < heads; hh++) {
            float hs = (0.22f + 0.11f * hh + 0.07f * a0) * (1f + 1.2f * pull);
            // The modulo wraps each head over total + 5, and the -2.5 shift lets it enter and
            // leave 2.5 units past either end; with total 10 a head ranges from -2.5 to 12.5.
            hd[hh] = ((t * hs + (a1 + hh * 0.37f) * run) % run) - 2.5f;
        }
        for (int i = 0; i < n; i++) {
            u[i]  = L[i] * 0.25f - t * scrollSp + b * 0.37f;        // coil
            gu[i] = L[i] * 0.19f - t * scrollSp * 2.3f + b * 0.61f; // glow (finer, faster)
            s[i]  = pts.get(i).distance(ctx.eye) * ctx.px;
            // Radius clamped to a pixel-size range at this distance.
            float core = radius[Math.min(radius.length - 1, i)];
            if (core > 1e-5f) {
                // Bounds scale with s (distance times ctx.px): with s 0.5, rMinPx 0.002, rMaxPx
                // 0.01 and coil 0.5, the radius is kept within 0.001..0.01.
                core = Mth.clamp(core, s[i] * rMinPx,
                    Math.max(s[i] * rMaxPx * (1f + 2.0f * coil[i]), 1e-4f));
            } else {
                // A zero radius stays zero, and the ribbon alphas below test for this to hide
                // those samples.
                core = 0f;
            }
            rs[i] = core;
            // The constant keeps a thin glow shell even where the core radius is zero.
            gr[i] = core * 1.2f + 0.0015f;
            {
                float bv = 0f;
                for (int hh = 0; hh < heads; hh++) {
                    float dd = (L[i] - hd[hh]) / 0.38f;
                    // The Gaussian is 1 at a head and about 0.37 at 0.38 units away; the third
                    // head is scaled by pull, and the strongest head wins.
                    bv = Math.max(bv, (hh == 2 ? pull : 1f) * (float) Math.exp(-dd * dd));
                }
                bs[i] = bv;
            }
            // The ripple term stays within 0.42..0.78 before bursts and stress are added, and live
            // scales the result by 0.86..1.0.
            pulse[i] = (0.6f + 0.18f * Mth.sin(L[i] * 1.9f - t * 0.3f + b * 2.1f)
                + 0.75f * bs[i] + 0.7f * stress[i]) * live;
        }

        float twist0 = b * 0.9f + t * 0.05f * (a0 - 0.5f);
        float twistP = 0.22f * (a1 - 0.5f);
        // heat 1 leaves the core brightness factor at 1; each unit of heat above that adds 25%.
        float escale = heat;
        Tubes.tube(ctx.matter(Tubes.STRAND), ctx, pts, rs, 1f, sides,
            twist0, twistP, u, 1f, (k, lay, light, facing, out) -> {
                float lv = Mth.clamp(light * 0.5f + 0.5f, 0f, 1f);
                float core = (float) Math.pow(facing, 1.6);
                float v = (0.84f + 0.16f * lv) * (1f + 0.25f * (escale - 1f)) * (0.86f + 0.2f * pulse[k]);
                // At core 0 the colour is v·(0.36, 0.08, 0.25), rising to v on every channel at
                // core 1, and each channel is capped at 1.
                out[0] = Math.min(1f, v * (0.36f + 0.64f * core));
                out[1] = Math.min(1f, v * (0.08f + 0.92f * core));
                out[2] = Math.min(1f, v * (0.25f + 0.75f * core));
                out[3] = 1f;
            });
        if (glow <= 0.01f) return;

        // Glow shell; dimmed when the emissive path is active.
        boolean emissive = LateGlow.emissive();
        // The heat term is 1.05 at heat 1 and 1.65 at heat 2.
        float gs = fade * glow * (emissive ? 0.75f : 1.0f) * (1.05f + 0.60f * (heat - 1f));
        Tubes.tube(ctx.glow(Tubes.STRAND_GLOW), ctx, pts, gr, 1f, sides,
            twist0, twistP, gu, 1f, (k, lay, light, facing, out) -> Tubes.glowCol(out, 1f, 0.80f, 0.66f,
                gs * pulse[k] * (0.20f + 0.95f * facing * facing), emissive));

        // Camera-facing ribbons: a CHANNEL-tinted band plus a smaller HOT core,
        // lifted toward the eye past the core's silhouette.
        java.util.List<Vector3f> lift = new java.util.ArrayList<>(n);
        float[] wC = new float[n], aC = new float[n], wH = new float[n], aH = new float[n];
        float cd = emissive ? 0.6f : 1.0f;
        for (int i = 0; i < n; i++) {
            Vector3f p = pts.get(i);
            Vector3f c = new Vector3f(ctx.eye).sub(p);
            // The offset of 1.24·r + 0.003 toward the eye puts the ribbons in front of the core
            // tube. A point at the eye is left unscaled, because a zero vector cannot be
            // normalized.
            if (c.lengthSquared() > 1e-8f) c.normalize().mul(rs[i] * 1.24f + 0.003f);
            c.add(p);
            lift.add(c);
            // These widths work out to about 0.97·r for the band and 0.52·r for the hot core.
            wC[i] = rs[i] * 2.0f * 0.30f / 0.62f;
            wH[i] = rs[i] * 2.0f * 0.16f / 0.62f;
            float band = Mth.clamp(0.14f + 0.60f * bs[i] + 0.60f * stress[i]
                + 0.12f * Mth.sin(L[i] * 3.1f - t * 0.5f + b), 0f, 1f);
            // Coverage quantized to quarter steps.
            float gq = (float) Math.floor(band * 4.0f + 0.5f) / 4.0f;
            aC[i] = rs[i] <= 0f ? 0f : gq * fade * glow * 0.80f * cd;
            // The hot core shows only where burst plus stress exceeds 0.8, and then at a fixed
            // alpha.
            aH[i] = rs[i] > 0f && bs[i] + stress[i] > 0.8f
                ? 0.85f * fade * glow * cd : 0f;
        }
        VertexConsumer arc = ctx.glow(ArtsDraw.ARC);
        ArtsDraw.ribbon(arc, ctx, lift, 1f, wC, aC, CHANNEL, total * 0.5f, -t * 0.10f);
        ArtsDraw.ribbon(arc, ctx, lift, 1f, wH, aH, CrimsonFx.HOT, total * 0.5f, -t * 0.10f);

        // Two counter-winding helical threads around the core, shown in
        // moving windows along the strand.
        if (!low) {
            Vector3f[] nrm = new Vector3f[n], bnm = new Vector3f[n];
            // The frames are computed once and shared by both threads.
            frames(pts, nrm, bnm);
            float[] wP = new float[n], aP = new float[n];
            for (int rr = 0; rr < 2; rr++) {
                float dir = rr == 0 ? 1f : -1f;
                float pr = ArtsDraw.hash(seed, 420L + b * 3 + rr);
                // One full turn takes 0.90 + 1.1·pr units of strand length.
                float turnK = (Mth.TWO_PI / (0.90f + 1.1f * pr));
                float sp = 0.16f + 0.10f * rr + 0.08f * pr;
                java.util.List<Vector3f> thr = new java.util.ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    float band = Math.max(0f,
                        Mth.sin(L[i] * (0.7f + 0.5f * pr) - t * sp + rr * 2.6f + b));
                    // The clipped, squared sine is zero over half of each wavelength, which gives
                    // the moving visible windows.
                    band *= band;
                    float ang = (L[i] * turnK - t * (0.07f + 0.05f * rr)) * dir + pr * 6.28f;
                    // The orbit is 1.3·r plus a pixel-based margin capped at 0.012, widened by up
                    // to min(0.9·r, 0.03) inside a window.
                    float tr = rs[i] * 1.3f + Math.min(0.012f, s[i] * 2.0f)
                        + Math.min(rs[i] * 0.9f, 0.030f) * band;
                    float cx = Mth.cos(ang) * tr, cy = Mth.sin(ang) * tr;
                    Vector3f p = pts.get(i);
                    thr.add(new Vector3f(
                        p.x + bnm[i].x * cx + nrm[i].x * cy,
                        p.y + bnm[i].y * cx + nrm[i].y * cy,
                        p.z + bnm[i].z * cx + nrm[i].z * cy));
                    // Thread width is at least 0.9·s, so threads stay visible at distance.
                    float gr2 = Math.max(Math.min(rs[i] * 0.30f, 0.012f), s[i] * 0.9f);
                    wP[i] = gr2 * 2.0f / 0.62f;
                    aP[i] = rs[i] <= 0f ? 0f
                        : (band * fade * glow * (0.60f + 0.40f * pull)) * cd;
                }
                ArtsDraw.ribbon(arc, ctx, thr, 1f, wP, aP,
                    rr == 0 ? CrimsonFx.THREAD : CrimsonFx.RIM,
                    total * 0.5f, -t * sp);
            }
        }

        // Broad low-alpha halo.
        float[] wK = new float[n], aK = new float[n];
        for (int i = 0; i < n; i++) {
            // Below r = 0.05, the 5.2·r term is the smaller; above it, the width grows only by a
            // fixed 0.16 margin.
            wK[i] = Math.min(rs[i] * 5.2f, rs[i] * 2.0f + 0.16f);
            aK[i] = fade * glow * (emissive ? 0.040f : 0.075f)
                * pulse[i] * (1f + 0.60f * (heat - 1f));
        }
        ArtsDraw.ribbon(ctx.glow(ArtsDraw.SOFT), ctx, pts, 1f, wK, aK, CrimsonFx.RIM, 1f, 0f);
    }

    /** Normal/binormal frames along the samples, carried forward from the previous one. */
    private static void frames(java.util.List<Vector3f> pts, Vector3f[] nrm, Vector3f[] bnm) {
        int n = pts.size();
        Vector3f T = new Vector3f(), N = new Vector3f(), B = new Vector3f();
        for (int i = 0; i < n; i++) {
            // A central difference is used, falling back to one-sided differences at the ends.
            Vector3f a = pts.get(Math.max(0, i - 1)), c = pts.get(Math.min(n - 1, i + 1));
            T.set(c).sub(a);
            // If the neighbours coincide, the tangent defaults to world up.
            if (T.lengthSquared() < 1e-12f) T.set(0, 1, 0);
            T.normalize();
            if (i == 0) {
                // The first normal is up × T, or X × T when T is nearly vertical.
                N.set(0, 1, 0).cross(T);
                if (N.lengthSquared() < 1e-6f) N.set(1, 0, 0).cross(T);
            } else {
                // Removing the tangent component from the previous normal carries the frame
                // forward, so the threads don't flip between samples.
                N.sub(new Vector3f(T).mul(N.dot(T)));
                if (N.lengthSquared() < 1e-8f) {
                    N.set(0, 1, 0).cross(T);
                    if (N.lengthSquared() < 1e-6f) N.set(1, 0, 0).cross(T);
                }
            }
            N.normalize();
            B.set(T).cross(N).normalize();
            // Copies are stored because N and B are reused on every iteration.
            nrm[i] = new Vector3f(N);
            bnm[i] = new Vector3f(B);
        }
    }
}
