package com.melmelix.quantum.trap.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Crackling discharges drawn around the trap in phases 7 and 8, scaled by the field's shake:
 * short-lived bursts of sparks, rings and forks, plus jittered arcs when the shake is strong.
 * Each burst is driven by hashes of its index and life, and the count is halved in low-performance mode.
 */
final class TrapCrackle {

    private TrapCrackle() {}

    private static final float TWO_PI = 6.2831855f;

    // Red and blue tints with their hot variants, plus white.
    private static final float[] RED = {1f, 0.28f, 0.24f};
    private static final float[] RED_HOT = {1f, 0.74f, 0.70f};
    private static final float[] BLUE = {0.26f, 0.56f, 1f};
    private static final float[] BLUE_HOT = {0.72f, 0.88f, 1f};
    private static final float[] WHITE = {1f, 1f, 1f};

    // The three render passes (drawn in this order).
    private static final int HARD = 0;   // additive WHITE glow
    private static final int SOFT = 1;   // additive SOFT glow
    private static final int DARK = 2;   // dark decal

    static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, TrapRenderer.Look look, Vector3f cam) {
        int phase = look.phase();
        if (phase != 7 && phase != 8) {
            return;
        }
        float s = look.shake();
        // At very weak shake nothing is drawn, and no buffer is fetched or flushed.
        if (s <= 0.05f) {
            return;
        }
        PoseStack.Pose p = pose.last();
        boolean low = LowPerf.on();
        // Three passes, each flushed before the next.
        VertexConsumer hard = buffers.getBuffer(TrapGlow.type(TrapRenderer.WHITE));
        pass(hard, p, look, cam, s, low, HARD);
        // Each pass is flushed before the next buffer is fetched, which keeps the hard glow, soft
        // glow and dark decal drawn in that order.
        buffers.endBatch();
        VertexConsumer soft = buffers.getBuffer(TrapGlow.type(TrapRenderer.SOFT));
        pass(soft, p, look, cam, s, low, SOFT);
        buffers.endBatch();
        VertexConsumer dark = buffers.getBuffer(ModRenderTypes.decal(TrapRenderer.WHITE));
        pass(dark, p, look, cam, s, low, DARK);
        buffers.endBatch();
    }

    private static void pass(VertexConsumer vc, PoseStack.Pose p, TrapRenderer.Look look, Vector3f cam,
                             float s, boolean low, int mode) {
        float time = look.time();
        // The count grows with shake. At s = 1 it is 18, or 9 in low mode. At s = 0.1 it is 5, or
        // 3 in low mode, since the floor is 3.
        int n = 4 + (int) (14 * s);
        if (low) {
            n = Math.max(3, n / 2);
        }
        for (int i = 0; i < n; i++) {
            // Lives of 4, 5 and 6 ticks cycle by index, so neighbouring discharges do not restart
            // together.
            int life = 4 + i % 3;
            // The 2.7-tick offset per index staggers the lives further. Each time clock crosses an
            // integer, step changes and the hashes below pick a new place, size and tint.
            float clock = (time + i * 2.7f) / life;
            int step = (int) clock;            // the discharge's identity this life
            float pop = clock - step;          // 0..1 progress through this life
            float h1 = TrapDraw.hash(i, step);
            float h2 = TrapDraw.hash(i + 97, step);
            float h3 = TrapDraw.hash(i + 193, step);
            float ang = h1 * TWO_PI;
            float rad = 0.55f + 0.85f * h2;
            float y = 1.0f + 2.30f * h3;
            Vector3f c = new Vector3f(rad * Mth.cos(ang), y, rad * Mth.sin(ang));
            float size = (0.28f + 0.34f * TrapDraw.hash(i + 331, step)) * (0.7f + 0.3f * s);
            // The tint alternates per index and per life.
            boolean red = ((i + step) & 1) == 0;
            // The seed mixes index and life so every discharge varies its own details. Int
            // overflow here only wraps, which is harmless because the value is only fed to a hash.
            burst(vc, p, cam, c, size, pop, i * 7919 + step * 104729, red, mode);
        }
        // Arcs only on the hard pass, above mid shake and outside low-performance mode.
        if (mode == HARD && s > 0.45f && !low) {
            // Above 0.45 the arc count climbs to 4 at full shake. For example, s = 0.6 gives 1 +
            // (int) 0.82 = 1, and s = 1 gives 1 + 3 = 4.
            int arcs = 1 + (int) (3 * (s - 0.45f) / 0.55f);
            int hop = (int) (time / 2f);                       // re-strike every two ticks
            for (int k = 0; k < arcs; k++) {
                float a0 = TrapDraw.hash(k + 401, hop) * TWO_PI;
                float y0 = 1.25f + 1.5f * TrapDraw.hash(k + 457, hop);
                // The end angle stays within about ±0.8 rad of the start, so each arc reaches
                // outward rather than across the trap.
                float a1 = a0 + (TrapDraw.hash(k + 503, hop) - 0.5f) * 1.6f;
                float r1 = 0.77f + 0.5f * TrapDraw.hash(k + 547, hop);
                Vector3f from = new Vector3f(0.42f * Mth.cos(a0), y0, 0.42f * Mth.sin(a0));
                Vector3f to = new Vector3f(r1 * Mth.cos(a1),
                    y0 + (TrapDraw.hash(k + 601, hop) - 0.5f) * 0.6f, r1 * Mth.sin(a1));
                boolean red = ((k + hop) & 1) == 0;
                arc(vc, p, from, to, k * 31 + hop * 977,
                    red ? RED_HOT : BLUE_HOT, red ? RED : BLUE, s);
            }
        }
    }

    /** One discharge: dark dots on the dark pass, sparks on the glow passes, a soft halo on the soft
     * pass, and on the hard pass an occasional ring and a few short forks. */
    private static void burst(VertexConsumer vc, PoseStack.Pose p, Vector3f cam, Vector3f c,
                              float size, float pop, int seed, boolean red, int mode) {
        // Swell quickly, then shrink; fade out over the last quarter of the life.
        float sw = pop < 0.3f ? easeOut(pop / 0.3f) : 1f - smooth((pop - 0.3f) / 0.7f) * 0.85f;
        float fade = pop < 0.75f ? 1f : 1f - smooth((pop - 0.75f) / 0.25f);
        // Nearly invisible discharges are skipped before any geometry is built.
        if (sw <= 0.01f || fade <= 0.01f) {
            return;
        }
        float[] col = red ? RED : BLUE;
        float[] hot = red ? RED_HOT : BLUE_HOT;
        Vector3f[] f = facing(c, cam);   // discs face the camera
        if (mode == DARK) {
            // The dark pass returns early, so it never gets sparks, halo, rings or forks.
            int dots = 4 + (int) (seededHash(seed, 1, 0) * 4f);
            for (int i = 0; i < dots; i++) {
                float a = TWO_PI * seededHash(seed, i, 2);
                float d = size * 0.55f * seededHash(seed, i, 3) * sw;
                disc(vc, p, f, pointAt(c, f, a, d), size * (0.07f + 0.11f * seededHash(seed, i, 4)) * sw,
                    null, 0.92f * fade, true);
            }
            return;
        }
        int specks = 3 + (int) (seededHash(seed, 2, 0) * 4f);
        for (int i = 0; i < specks; i++) {
            float a = TWO_PI * seededHash(seed, i, 5);
            float d = size * 0.7f * seededHash(seed, i, 6) * sw;
            Vector3f q = pointAt(c, f, a, d);
            float r = size * (0.05f + 0.06f * seededHash(seed, i, 8)) * sw;
            if (mode == HARD) {
                disc(vc, p, f, q, r, (i % 2 == 0) ? WHITE : hot, fade, false);  // sparks alternate white and hot
            } else {
                TrapDraw.glowSprite(vc, p, q, cam, r * 3.5f,
                    col[0] * 0.8f * fade, col[1] * 0.8f * fade, col[2] * 0.8f * fade);
            }
        }
        if (mode == SOFT) {
            // A wide soft halo around the burst.
            float k = 0.35f * fade * sw;
            TrapDraw.glowSprite(vc, p, c, cam, size * 0.9f, col[0] * k, col[1] * k, col[2] * k);
        }
        if (mode == HARD) {
            // Occasional hot ring.
            if (seededHash(seed, 3, 0) < 0.4f) {
                ring(vc, p, f, c, size * 0.45f * sw, size * 0.05f, hot, 0.8f * fade);
            }
            // Occasional short white forks radiating outward.
            if (seededHash(seed, 4, 0) < 0.35f) {
                int z = 2 + (int) (seededHash(seed, 5, 0) * 2f);
                for (int i = 0; i < z; i++) {
                    float a = TWO_PI * seededHash(seed, i, 9);
                    Vector3f a0 = pointAt(c, f, a, size * 0.3f * sw);
                    Vector3f a1 = pointAt(c, f, a, size * (0.75f + 0.35f * seededHash(seed, i, 10)) * sw);
                    TrapDraw.glowLine(vc, p, a0, a1, 0.008f + 0.006f * sw, fade, fade, fade);
                }
            }
        }
    }

    /** One arc from A to B: 5 segments with hash-jittered inner points, each drawn as a wide tinted
     * glow line under a narrow hot line, thinning toward B. */
    private static void arc(VertexConsumer vc, PoseStack.Pose p, Vector3f a, Vector3f b, int seed,
                            float[] hot, float[] col, float k) {
        Vector3f d = new Vector3f(b).sub(a);
        float len = d.length();
        if (len < 0.001f) {
            return;
        }
        // Two axes perpendicular to the arc for the jitter.
        Vector3f u = new Vector3f(d).cross(Math.abs(d.y) > 0.9f * len
            ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        Vector3f v = new Vector3f(d).cross(u).normalize();
        int n = 5;
        Vector3f prev = new Vector3f(a);
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            Vector3f next = new Vector3f(a).add(new Vector3f(d).mul(t));
            // Only inner points are jittered, so the arc still starts exactly at A and ends
            // exactly at B.
            if (i < n) {
                // Jitter is at most ±20% of the arc length on each perpendicular axis.
                next.add(new Vector3f(u).mul((seededHash(seed, i, 11) - 0.5f) * len * 0.4f))
                    .add(new Vector3f(v).mul((seededHash(seed, i, 12) - 0.5f) * len * 0.4f));
            }
            float w = 0.012f * (1f - 0.5f * t);   // thins toward the far end
            TrapDraw.glowLine(vc, p, prev, next, w * 2.6f, col[0] * 0.45f * k, col[1] * 0.45f * k, col[2] * 0.45f * k);
            TrapDraw.glowLine(vc, p, prev, next, w, hot[0] * k, hot[1] * k, hot[2] * k);
            prev = next;
        }
    }

    /** An orthonormal billboard frame facing the camera at {@code c}: {right, up, toCam}. */
    private static Vector3f[] facing(Vector3f c, Vector3f cam) {
        // With no camera, or with the camera on the centre, the frame falls back to facing -Z so
        // normalize never sees a zero vector.
        Vector3f n = cam == null ? new Vector3f(0, 0, -1) : new Vector3f(cam).sub(c);
        if (n.lengthSquared() < 1e-6f) {
            n.set(0, 0, -1);
        }
        n.normalize();
        // Near-vertical view directions use a fixed right vector, since crossing with Y would
        // degenerate.
        Vector3f right = Math.abs(n.y) < 0.98f ? new Vector3f(n).cross(0, 1, 0).normalize() : new Vector3f(1, 0, 0);
        Vector3f up = new Vector3f(right).cross(n).normalize();
        return new Vector3f[] { right, up, n };
    }

    /** A point on the facing frame, {@code d} from center {@code c} at angle {@code a}. */
    private static Vector3f pointAt(Vector3f c, Vector3f[] f, float a, float d) {
        return new Vector3f(f[0]).mul(Mth.cos(a) * d).add(new Vector3f(f[1]).mul(Mth.sin(a) * d)).add(c);
    }

    /** A camera-facing disc of 8 rim segments. With {@code dark} it is drawn black at full brightness
     * with alpha {@code alpha}; otherwise as glow quads in {@code col} scaled by {@code alpha}. */
    private static void disc(VertexConsumer vc, PoseStack.Pose p, Vector3f[] f, Vector3f c, float r,
                             float[] col, float alpha, boolean dark) {
        if (alpha <= 0.01f || r <= 0f) {
            return;
        }
        int seg = 8;
        // Each step emits one quad of the centre plus three rim points, so 4 quads cover the 8
        // segments. Index 8 lands back on angle 0 and closes the disc.
        for (int i = 0; i < seg; i += 2) {
            Vector3f q0 = rimPoint(c, f, i, seg, r);
            Vector3f q1 = rimPoint(c, f, i + 1, seg, r);
            Vector3f q2 = rimPoint(c, f, i + 2, seg, r);
            if (dark) {
                Vector3f n = f[2];   // every vertex uses the facing normal
                float o = Mth.clamp(alpha, 0f, 1f);
                // Dark vertices are black with full-bright light, so only alpha shows. Alpha is
                // clamped to 0..1, while glow colours are not clamped.
                TrapDraw.v(vc, p, c.x, c.y, c.z, 0.5f, 0.5f, 0f, 0f, 0f, o, 0xF000F0, n.x, n.y, n.z);
                TrapDraw.v(vc, p, q0.x, q0.y, q0.z, 0.5f, 0.5f, 0f, 0f, 0f, o, 0xF000F0, n.x, n.y, n.z);
                TrapDraw.v(vc, p, q1.x, q1.y, q1.z, 0.5f, 0.5f, 0f, 0f, 0f, o, 0xF000F0, n.x, n.y, n.z);
                TrapDraw.v(vc, p, q2.x, q2.y, q2.z, 0.5f, 0.5f, 0f, 0f, 0f, o, 0xF000F0, n.x, n.y, n.z);
            } else {
                TrapDraw.glowQuad(vc, p, c.x, c.y, c.z, q0.x, q0.y, q0.z, q1.x, q1.y, q1.z, q2.x, q2.y, q2.z,
                    col[0] * alpha, col[1] * alpha, col[2] * alpha, 0.5f, 0.5f, 0.5f, 0.5f);
            }
        }
    }

    private static Vector3f rimPoint(Vector3f c, Vector3f[] f, int i, int seg, float r) {
        return pointAt(c, f, TWO_PI * i / seg, r);
    }

    /** A flat glow ring facing the camera, from {@code r - w} out to {@code r + w}. */
    private static void ring(VertexConsumer vc, PoseStack.Pose p, Vector3f[] f, Vector3f c, float r, float w,
                             float[] col, float alpha) {
        if (alpha <= 0.01f || r <= 0f) {
            return;
        }
        int seg = 16;
        // The inner radius is floored at zero, so a ring thinner than its width becomes a filled
        // disc instead of folding inside out.
        float rIn = Math.max(0f, r - w);
        float rOut = r + w;
        float cr = col[0] * alpha;
        float cg = col[1] * alpha;
        float cb = col[2] * alpha;
        for (int i = 0; i < seg; i++) {
            float a0 = TWO_PI * i / seg;
            float a1 = TWO_PI * (i + 1) / seg;
            Vector3f i0 = pointAt(c, f, a0, rIn);
            Vector3f i1 = pointAt(c, f, a1, rIn);
            Vector3f o1 = pointAt(c, f, a1, rOut);
            Vector3f o0 = pointAt(c, f, a0, rOut);
            TrapDraw.glowQuad(vc, p, i0.x, i0.y, i0.z, i1.x, i1.y, i1.z, o1.x, o1.y, o1.z, o0.x, o0.y, o0.z,
                cr, cg, cb, 0.5f, 0.5f, 0.5f, 0.5f);
        }
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // The input is clamped first, so values outside 0..1 give 0 or 1 exactly.
        return t * t * (3f - 2f * t);
    }

    private static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** A value in 0..1 from {@link TrapDraw#hash}, mixing a burst seed, an index and a kind. */
    private static float seededHash(int seed, int i, int k) {
        // The kind k keeps hashes for different uses distinct for the same seed and index.
        return TrapDraw.hash(seed * 31 + k * 1013, i * 7 + k + seed * 17);
    }
}
