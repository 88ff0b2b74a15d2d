/*
 * Builds the glowing beam, flash, explosion and lightning effects out of additive quads written to
 * a VertexConsumer. Each shape turns its positions, radii and fade values into groups of four
 * corners. The corners pass through a shared four-slot buffer that writes a quad once it is full.
 * The static fields emissive, low, spread and boost are shared by every call: they pick the vertex
 * format, the level of detail, a width cap based on distance from the origin, and how much the
 * beam is widened. The higher-level effects (beam, shot, comicBurst, charge, warn) combine the
 * basic shapes (soft, hard, flare, disc, ring, star, crown, hoop, lightning). They take their
 * jitter from hash keyed by seed and time slots, so a shape stays steady between frames and only
 * changes when its slot changes.
 */
package com.melmelix.xgene.optic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometry for the optic effects: a near-white hot core inside pink and red glow layers, drawn as
 * additive quads, plus flares, stars, rings, bursts and lightning.
 */
final class OpticDraw {

    /**
     * Colour palette as RGB triples in 0..1. vertex multiplies them by alpha, so the same triple
     * serves from full strength down to invisible.
     */
    static final float[] WHITE      = {1.00f, 1.00f, 1.00f};
    static final float[] HOT        = {1.00f, 0.62f, 0.66f};
    static final float[] SHEATH     = {1.00f, 0.40f, 0.47f};
    static final float[] PINK    = {1.00f, 0.22f, 0.32f};
    static final float[] RED      = {1.00f, 0.05f, 0.09f};
    static final float[] DEEP     = {0.75f, 0.02f, 0.06f};
    /**
     * Width factor for a wild beam. No method here reads it.
     */
    static final float WILD_WIDTH = 1.45f;

    /**
     * When set, every quad is sent in both windings with uv, overlay, light and normal; otherwise
     * only position and colour are written.
     */
    static boolean emissive;
    /**
     * Low-detail switch: cuts segment counts and skips hoops, streaks, ribbons, debris and most
     * lightning in the effects that check it.
     */
    static boolean low;
    /**
     * Widths and radii are capped at this fraction of a point's distance from the origin. At 0.45,
     * a strip 3 units away is at most 1.35 wide.
     */
    static float spread = 0.45f;
    /**
     * Beam width multiplier. beam raises it to different powers per layer, so the core grows more
     * slowly than the glow.
     */
    static float boost = 1.0f;

    private OpticDraw() {
    }

    /**
     * Smoothstep: clamps t to 0..1, then returns 3t² − 2t³. The slope is flat at both ends, so
     * fades start and stop gently; t = 0.25 gives 0.15625.
     */
    static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Cubic ease-out, 1 − (1 − t)³, fast at first and slow at the end; t = 0.5 gives 0.875.
     */
    static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float u = 1.0f - t;
        return 1.0f - u * u * u;
    }

    /**
     * Deterministic pseudo-random number in [0, 1) from three integer keys. The same keys always
     * give the same value, which keeps every jittered effect steady across frames until a key such
     * as a time slot changes.
     */
    static float hash(long a, long b, long c) {
        long h = a * -7046029254386353131L ^ b * -4417276706812531889L ^ c * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Keeps the low 24 bits and divides by 2^24, so the result runs from 0 up to 1 − 2^-24 and
        // never reaches 1. That is why hash(...) * 4 cast to int lies in 0..3.
        return (h & 0xFFFFFF) / 16777216.0f;
    }

    /**
     * Pending quad: position and premultiplied colour for each of the four corners. It is filled
     * by vertex and flushed when the fourth corner arrives.
     */
    private static final float[][] QUAD = new float[4][7];
    /**
     * Index of the next corner slot. Every shape here submits corners in multiples of four and
     * returns early before its first vertex, so a completed call leaves it at 0.
     */
    private static int corner;

    /**
     * Buffers one corner rather than writing it at once. Callers must always supply four corners
     * per quad in winding order, or later quads will be assembled from mismatched corners.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f p, float[] c, float a) {
        // A null consumer draws nothing and leaves the corner counter unchanged, so skipping one
        // pass does not desynchronise the buffer.
        if (vc == null) return;
        a = Mth.clamp(a, 0f, 1f);
        float[] q = QUAD[corner];
        q[0] = p.x;
        q[1] = p.y;
        q[2] = p.z;
        // Colour is premultiplied by the clamped alpha and written with alpha 1, so with additive
        // blending a zero-alpha corner adds nothing. For example, PINK at a = 0.5 is stored as
        // (0.5, 0.11, 0.16).
        q[3] = c[0] * a;
        q[4] = c[1] * a;
        q[5] = c[2] * a;

        // Returns until all four slots are filled. The fourth corner then resets the counter and
        // flushes the quad.
        if (++corner < 4) return;
        corner = 0;

        for (int i = 0; i < 4; i++) emit(vc, m, QUAD[i]);

        if (emissive) {
            // Emits the same corners again in reverse order, which flips the winding. The quad
            // then shows from either side even when back faces are culled.
            for (int i = 3; i >= 0; i--) emit(vc, m, QUAD[i]);
        }
    }

    /**
     * Drops a partly filled quad so the next corner starts a fresh one.
     */
    static void reset() {
        corner = 0;
    }

    /**
     * The non-emissive branch sets only position and colour, so the consumer it feeds must expect
     * exactly that format. The emissive branch fills uv, overlay, light and normal as well.
     */
    private static void emit(VertexConsumer vc, Matrix4f m, float[] q) {
        if (emissive) {
            vc.addVertex(m, q[0], q[1], q[2]).setColor(q[3], q[4], q[5], 1.0f).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0.0f, 1.0f, 0.0f);
        } else {
            vc.addVertex(m, q[0], q[1], q[2]).setColor(q[3], q[4], q[5], 1.0f);
        }
    }

    /**
     * Writes a black vertex straight to the consumer, bypassing the quad buffer. Callers must
     * therefore send four in a row, as blot does. Alpha, not colour, carries the darkening.
     */
    private static void dark(VertexConsumer vc, Matrix4f m, Vector3f p, float a) {
        if (vc == null) return;
        vc.addVertex(m, p.x, p.y, p.z).setColor(0.0f, 0.0f, 0.0f, Mth.clamp(a, 0f, 1f))
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * Caps a half-width at spread times the point's distance from the origin, so strips near the
     * origin don't cover everything. A point 2 units away with spread 0.45 caps w at 0.9.
     */
    private static float near(Vector3f p, float w) {
        return Math.min(w, p.length() * spread);
    }

    /**
     * Returns the sideways offset of length w for a strip running along dir. It is the cross
     * product with the point vector, so the strip's face turns toward the origin.
     */
    private static Vector3f side(Vector3f dir, Vector3f at, float w) {
        Vector3f s = dir.cross(at, new Vector3f());
        // When dir is parallel to the point vector, the cross product vanishes. A world axis is
        // used instead: x if dir is near vertical, else y.
        if (s.lengthSquared() < 1.0e-10f) {
            s = dir.cross(Math.abs(dir.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0), new Vector3f());
        }
        // Last resort for a zero dir, so normalize never divides by zero.
        if (s.lengthSquared() < 1.0e-12f) s.set(0, 1, 0);
        return s.normalize().mul(w);
    }

    /**
     * Builds two unit vectors, right and up, spanning the plane that faces the origin from p.
     * Circles and stars drawn with them face the origin.
     */
    private static Vector3f[] facing(Vector3f p) {
        Vector3f n = new Vector3f(p).negate();

        // A point at the origin has no direction to it, so +z is used as the normal.
        if (n.lengthSquared() < 1.0e-8f) n.set(0, 0, 1);

        n.normalize();
        // The helper up axis switches to x when the normal is almost vertical, so the cross
        // product stays well conditioned.
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();
        return new Vector3f[]{right, upv};
    }

    /**
     * Glow strip made of two quads, one on each side of the from–to line. Each runs from full
     * alpha on the centre line to zero at the outer edge, so brightness falls off linearly across
     * the width.
     */
    static void soft(VertexConsumer vc, Matrix4f m, Vector3f from, Vector3f to, float widthFrom, float widthTo,
                     float[] colorFrom, float[] colorTo, float alphaFrom, float alphaTo) {
        Vector3f dir = new Vector3f(to).sub(from);
        // Zero-length strips have no direction and are skipped, as are strips invisible at both
        // ends.
        if (dir.lengthSquared() < 1.0e-10f) return;
        if (alphaFrom <= 0.002f && alphaTo <= 0.002f) return;

        // Each end gets its own offset, capped by distance, so the two ends can differ in width
        // when they lie at different depths.
        Vector3f s0 = side(dir, from, near(from, widthFrom));
        Vector3f s1 = side(dir, to, near(to, widthTo));
        vertex(vc, m, new Vector3f(from).sub(s0), colorFrom, 0.0f);
        vertex(vc, m, new Vector3f(to).sub(s1), colorTo, 0.0f);
        vertex(vc, m, to, colorTo, alphaTo);
        vertex(vc, m, from, colorFrom, alphaFrom);

        vertex(vc, m, from, colorFrom, alphaFrom);
        vertex(vc, m, to, colorTo, alphaTo);
        vertex(vc, m, new Vector3f(to).add(s1), colorTo, 0.0f);
        vertex(vc, m, new Vector3f(from).add(s0), colorFrom, 0.0f);
    }

    /**
     * Strip with a solid centre and faded edges. The middle quad spans flat × width at full alpha,
     * and two outer quads fade from that edge to zero at the full width. With flat = 0.6 the inner
     * 60% of each half-width stays at full brightness.
     */
    static void hard(VertexConsumer vc, Matrix4f m, Vector3f from, Vector3f to, float widthFrom, float widthTo,
                     float[] colorFrom, float[] colorTo, float alphaFrom, float alphaTo, float flat) {
        Vector3f dir = new Vector3f(to).sub(from);
        if (dir.lengthSquared() < 1.0e-10f || (alphaFrom <= 0.002f && alphaTo <= 0.002f)) return;

        Vector3f s0 = side(dir, from, near(from, widthFrom));
        Vector3f s1 = side(dir, to, near(to, widthTo));
        Vector3f i0 = new Vector3f(s0).mul(flat);
        Vector3f i1 = new Vector3f(s1).mul(flat);
        vertex(vc, m, new Vector3f(from).sub(i0), colorFrom, alphaFrom);
        vertex(vc, m, new Vector3f(to).sub(i1), colorTo, alphaTo);
        vertex(vc, m, new Vector3f(to).add(i1), colorTo, alphaTo);
        vertex(vc, m, new Vector3f(from).add(i0), colorFrom, alphaFrom);
        // sgn = −1 then +1 builds the outer fade quads on both sides, for twelve corners in total.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vector3f o0 = new Vector3f(s0).mul(sgn);
            Vector3f o1 = new Vector3f(s1).mul(sgn);
            Vector3f n0 = new Vector3f(i0).mul(sgn);
            Vector3f n1 = new Vector3f(i1).mul(sgn);
            vertex(vc, m, new Vector3f(from).add(n0), colorFrom, alphaFrom);
            vertex(vc, m, new Vector3f(to).add(n1), colorTo, alphaTo);
            vertex(vc, m, new Vector3f(to).add(o1), colorTo, 0.0f);
            vertex(vc, m, new Vector3f(from).add(o0), colorFrom, 0.0f);
        }
    }

    /**
     * Soft round glow: a fan of segments from p at full alpha out to a zero-alpha rim. Each
     * triangle is sent as a quad with p repeated. The radius is capped at 1.6 × spread × distance,
     * so it scales with distance.
     */
    static void flare(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float[] c, float alpha) {
        if (alpha <= 0.002f || r <= 0) return;
        r = Math.min(r, p.length() * spread * 1.6f);
        Vector3f[] f = facing(p);
        // 16 segments normally and 8 in low mode. Each segment costs four corners.
        int seg = low ? 8 : 16;
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / seg);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / seg);
            Vector3f e0 = new Vector3f(f[0]).mul(Mth.cos(a0) * r).add(new Vector3f(f[1]).mul(Mth.sin(a0) * r)).add(p);
            Vector3f e1 = new Vector3f(f[0]).mul(Mth.cos(a1) * r).add(new Vector3f(f[1]).mul(Mth.sin(a1) * r)).add(p);
            vertex(vc, m, p, c, alpha);
            vertex(vc, m, e0, c, 0.0f);
            vertex(vc, m, e1, c, 0.0f);
            vertex(vc, m, p, c, alpha);
        }
    }

    /**
     * Filled disc of uniform alpha in four quads. Each quad is p plus three rim points a quarter
     * turn apart, covering two of the eight segments. Unlike flare, the radius is not capped by
     * distance.
     */
    static void disc(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float[] c, float alpha) {
        if (alpha <= 0.002f || r <= 0) return;
        Vector3f[] f = facing(p);
        int seg = 8;
        for (int i = 0; i < seg; i += 2) {
            Vector3f[] q = new Vector3f[3];

            for (int k = 0; k < 3; k++) {
                float a = (float) (Math.PI * 2.0 * (i + k) / seg);
                q[k] = new Vector3f(f[0]).mul(Mth.cos(a) * r).add(new Vector3f(f[1]).mul(Mth.sin(a) * r)).add(p);
            }

            vertex(vc, m, p, c, alpha);
            vertex(vc, m, q[0], c, alpha);
            vertex(vc, m, q[1], c, alpha);
            vertex(vc, m, q[2], c, alpha);
        }
    }

    /**
     * Dark version of disc, sent to the dark consumer. Its threshold is higher (0.01), so faint
     * blots are dropped.
     */
    static void blot(VertexConsumer darkVc, Matrix4f m, Vector3f p, float r, float alpha) {
        if (alpha <= 0.01f || r <= 0) return;
        Vector3f[] f = facing(p);
        int seg = 8;
        for (int i = 0; i < seg; i += 2) {
            Vector3f[] q = new Vector3f[3];

            for (int k = 0; k < 3; k++) {
                float a = (float) (Math.PI * 2.0 * (i + k) / seg);
                q[k] = new Vector3f(f[0]).mul(Mth.cos(a) * r).add(new Vector3f(f[1]).mul(Mth.sin(a) * r)).add(p);
            }

            dark(darkVc, m, p, alpha);
            dark(darkVc, m, q[0], alpha);
            dark(darkVc, m, q[1], alpha);
            dark(darkVc, m, q[2], alpha);
        }
    }

    /**
     * Circle seen from the origin, bright on radius r and fading to zero at r ± width. Each
     * segment has an inner and an outer fade quad. The inner radius stops at 0, so a width larger
     * than r fills the centre.
     */
    static void ring(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float width, float[] c, float alpha) {
        if (alpha <= 0.002f || r <= 0) return;
        Vector3f[] f = facing(p);
        int seg = low ? 14 : 28;
        float rIn = Math.max(0f, r - width);
        float rOut = r + width;
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / seg);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / seg);
            Vector3f d0 = new Vector3f(f[0]).mul(Mth.cos(a0)).add(new Vector3f(f[1]).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(f[0]).mul(Mth.cos(a1)).add(new Vector3f(f[1]).mul(Mth.sin(a1)));
            Vector3f m0 = new Vector3f(d0).mul(r).add(p);
            Vector3f m1 = new Vector3f(d1).mul(r).add(p);
            vertex(vc, m, new Vector3f(d0).mul(rIn).add(p), c, 0.0f);
            vertex(vc, m, new Vector3f(d1).mul(rIn).add(p), c, 0.0f);
            vertex(vc, m, m1, c, alpha);
            vertex(vc, m, m0, c, alpha);
            vertex(vc, m, m0, c, alpha);
            vertex(vc, m, m1, c, alpha);
            vertex(vc, m, new Vector3f(d1).mul(rOut).add(p), c, 0.0f);
            vertex(vc, m, new Vector3f(d0).mul(rOut).add(p), c, 0.0f);
        }
    }

    /**
     * Star of spikes around p. The rim alternates outer tip points, whose length is jittered by
     * hash, with inner notch points. Each spike is one quad: centre, previous notch, tip, next
     * notch.
     */
    static void star(VertexConsumer vc, Matrix4f m, Vector3f p, int spikes, float outer, float inner, float rot,
                     float jag, long seed, float[] hot, float[] tip, float alpha) {
        if (alpha <= 0.002f || outer <= 0) return;
        float lim = p.length() * spread * 2.2f;

        // Caps outer at 2.2 × spread × distance and scales inner by the same ratio to keep the
        // shape. At distance 2 with spread 0.45 the cap is 1.98, so outer 3 and inner 1 become
        // 1.98 and 0.66.
        if (outer > lim) {
            inner *= lim / outer;
            outer = lim;
        }

        Vector3f[] f = facing(p);
        int n = spikes * 2;
        Vector3f[] rim = new Vector3f[n];

        for (int i = 0; i < n; i++) {
            float a = rot + (float) (Math.PI * 2.0 * i / n);
            // Even indices are tips. With jag = 0.4 their length ranges from 0.6 to 1.0 × outer,
            // fixed by seed and index. Odd indices are notches at inner.
            float r = (i & 1) == 0 ? outer * (1.0f - jag + jag * hash(seed, i, 7)) : inner;
            rim[i] = new Vector3f(f[0]).mul(Mth.cos(a) * r).add(new Vector3f(f[1]).mul(Mth.sin(a) * r)).add(p);
        }

        for (int i = 0; i < n; i += 2) {
            // The previous notch wraps with (i + n − 1) % n, so spike 0 uses the last rim point.
            Vector3f in0 = rim[(i + n - 1) % n];
            Vector3f pt = rim[i];
            Vector3f in1 = rim[i + 1];
            vertex(vc, m, p, hot, alpha);
            vertex(vc, m, in0, tip, alpha);
            vertex(vc, m, pt, tip, alpha * 0.85f);
            vertex(vc, m, in1, tip, alpha);
        }
    }

    /**
     * Small comic pop centred at c over pop 0..1. It draws dark blots, bright specks with pink
     * flares, and sometimes a ring. Their count, placement and size come from hash on seed, so one
     * seed always gives the same layout.
     */
    static void burst(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f c, float size, float pop, long seed,
                      float alpha) {
        // Scale rises by ease-out over the first 30% of pop, then shrinks to 15% by the end. pop =
        // 0.15 gives 0.875; pop = 1 gives 0.15.
        float s = pop < 0.3f ? easeOut(pop / 0.3f) : 1.0f - 0.85f * smooth((pop - 0.3f) / 0.7f);
        // Brightness holds until pop = 0.75, then falls to 0. At pop = 1 the early return skips
        // the whole burst.
        float fade = pop < 0.75f ? 1.0f : 1.0f - smooth((pop - 0.75f) / 0.25f);
        if (s <= 0.01f || fade <= 0.01f || alpha <= 0.01f) return;
        Vector3f[] f = facing(c);
        // 4 to 7 blots, because hash × 4 truncates to 0..3.
        int dots = 4 + (int) (hash(seed, 1, 0) * 4.0f);

        for (int i = 0; i < dots; i++) {
            float a = (float) (Math.PI * 2.0 * hash(seed, i, 2));
            float d = size * 0.55f * hash(seed, i, 3) * s;
            Vector3f at = new Vector3f(f[0]).mul(Mth.cos(a) * d).add(new Vector3f(f[1]).mul(Mth.sin(a) * d)).add(c);
            blot(darkVc, m, at, size * (0.07f + 0.11f * hash(seed, i, 4)) * s, 0.92f * fade * alpha);
        }

        // 3 to 6 specks by the same rule. Even specks are white and odd ones pale pink.
        int specks = 3 + (int) (hash(seed, 2, 0) * 4.0f);

        for (int i = 0; i < specks; i++) {
            float a = (float) (Math.PI * 2.0 * hash(seed, i, 5));
            float d = size * 0.7f * hash(seed, i, 6) * s;
            Vector3f at = new Vector3f(f[0]).mul(Mth.cos(a) * d).add(new Vector3f(f[1]).mul(Mth.sin(a) * d)).add(c);
            float r = size * (0.05f + 0.06f * hash(seed, i, 8)) * s;
            disc(vc, m, at, r, i % 2 == 0 ? WHITE : HOT, fade * alpha);
            flare(vc, m, at, r * 3.5f, PINK, 0.5f * fade * alpha);
        }

        // Adds a ring for about 40% of seeds.
        if (hash(seed, 3, 0) < 0.4f) {
            ring(vc, m, c, size * 0.45f * s, size * 0.05f, HOT, 0.8f * fade * alpha);
        }
    }

    /**
     * Short jagged bolt from p along dir in six segments, each a hard white core over a soft red
     * glow. Every joint except the last is pushed sideways within ±17.5% of len. The end point is
     * exact, so the bolt always reaches p + dir × len.
     */
    static void bolt(VertexConsumer vc, Matrix4f m, Vector3f p, Vector3f dir, float len, long seed, float alpha) {
        Vector3f d = new Vector3f(dir).normalize();
        // u and v are two axes perpendicular to the direction. The jitter uses both, so bends go
        // in any sideways direction.
        Vector3f u = d.cross(Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0),
                new Vector3f()).normalize();
        Vector3f v = d.cross(u, new Vector3f()).normalize();
        int n = 6;
        Vector3f prev = new Vector3f(p);
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float j = (hash(seed, i, 11) - 0.5f) * len * 0.35f;
            float k = (hash(seed, i, 12) - 0.5f) * len * 0.35f;
            Vector3f next = new Vector3f(p).add(new Vector3f(d).mul(len * t));
            if (i < n) next.add(new Vector3f(u).mul(j)).add(new Vector3f(v).mul(k));
            // Width tapers linearly from 0.022 at p to 40% of that at the tip.
            float w = 0.022f * (1.0f - 0.6f * t);
            hard(vc, m, prev, next, w, w * 0.8f, WHITE, HOT, alpha, alpha * 0.8f, 0.6f);
            soft(vc, m, prev, next, w * 4.0f, w * 3.0f, RED, RED, 0.5f * alpha, 0.35f * alpha);
            prev = next;
        }
    }

    /**
     * Peaks at 1 when u is 0 or 1 and falls to 0 at 0.5. Cubing makes the peak narrow: u = 0.25
     * gives 0.125.
     */
    private static float pulse(float u) {
        float c = 0.5f + 0.5f * Mth.cos((float) (u * Math.PI * 2.0));
        return c * c * c;
    }

    static void beam(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, float open, float time, boolean spent,
                     boolean self) {
        // Draws a normal beam with the standard mouth widening.
        beam(vc, m, a, b, open, time, spent, self, false, 1.0f);
    }

    /**
     * Draws the beam from a to b as four layered strips (red and pink glow, sheath, white core), plus
     * end-on flares, travelling hoops and streak lines. {@code near} scales the widening at the mouth.
     */
    static void beam(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, float open, float time, boolean spent,
                     boolean self, boolean wild, float near) {
        // open scales width and alpha together; near zero there is nothing to draw.
        if (open <= 0.002f) return;
        // Different powers of boost per layer. At boost 2 the sheath grows by about 1.80, the glow
        // by 1.62 and the core by 1.52.
        float big = (float) Math.pow(boost, 0.85);
        float bigCore = (float) Math.pow(boost, 0.6);
        float bigSoft = (float) Math.pow(boost, 0.7);
        Vector3f dir = new Vector3f(b).sub(a);
        float len = dir.length();
        // Beams shorter than 0.05 are dropped, which also keeps the division by len safe.
        if (len < 0.05f) return;
        // Point count grows with length, clamped and then increased by one to give end points. For
        // len 12 this is 21 points normally and 10 in low mode.
        int n = (low ? Mth.clamp((int) (len / 3.0f) + 5, 6, 20) : Mth.clamp((int) (len / 1.2f) + 10, 10, 72)) + 1;
        Vector3f[] pts = new Vector3f[n];
        float[] fan = new float[n];
        float[] swell = new float[n];
        float[] fade = new float[n];
        float[] eye = new float[n];
        float[] slim = new float[n];
        float[] endOn = new float[n];
        Vector3f axis = new Vector3f(dir).div(len);

        for (int i = 0; i < n; i++) {
            // Raising the spacing to the power 1.35 crowds samples near a, where width changes
            // fastest. With 21 points the second sample sits at 1.75% of the length instead of 5%.
            float t = (float) Math.pow(i / (float) (n - 1), 1.35);
            pts[i] = new Vector3f(a).lerp(b, t);
            float d = t * len;
            // Mouth widening: 1 × near at a, falling smoothly to 0 at 4.5 units along the beam.
            fan[i] = (float) Math.pow(smooth(1.0f - d / 4.5f), 1.6) * near;
            // Swell crest moves away from a at 2.4 units per time unit. One crest repeats every
            // 2.8 units, and smooth(d / 1.5) keeps it out of the mouth.
            float u = (d - time * 2.4f) / 2.8f;
            swell[i] = low ? 0.0f : pulse(u - (float) Math.floor(u)) * smooth(d / 1.5f);
            // A spent beam fades over its last 30% of length; otherwise it stays at full strength.
            fade[i] = spent ? 1.0f - smooth((t - 0.7f) / 0.3f) : 1.0f;
            // For a beam seen from its own source, glow is suppressed within about 0.4 to 3.4
            // units of the origin.
            eye[i] = self ? smooth((pts[i].length() - 0.4f) / 3.0f) : 1.0f;
            // Self beams start at 15% width near the origin and reach full width around 14 units
            // out. Other beams with near < 1 start at near and reach full width between 4 and 18
            // units away.
            slim[i] = self ? (0.15f + 0.85f * smooth((pts[i].length() - 0.4f) / 14.0f))
                    : (near < 1f ? near + (1.0f - near) * smooth((pts[i].length() - 4.0f) / 14.0f) : 1.0f);
            float dl = pts[i].length();
            // endOn is the absolute cosine between the beam axis and the direction to the point,
            // mapped so 0.75 gives 0 and 0.95 gives 1. It is forced to 0 within 0.8 units, where
            // the direction is unreliable.
            endOn[i] = dl < 0.8f ? 0.0f
                    : smooth((Math.abs(axis.dot(new Vector3f(pts[i]).div(dl))) - 0.75f) / 0.2f);
        }

        // Two sines of different frequency give a shimmer of about ±8%. A wild beam adds a larger
        // sine and a random step that changes twice per time unit.
        float flick = 1.0f + 0.05f * Mth.sin(time * 4.3f) + 0.03f * Mth.sin(time * 7.9f + 1.3f);
        if (wild) flick += 0.12f * Mth.sin(time * 9.7f)
                + 0.08f * (hash((long) (time * 2.0f), 5, 17) - 0.5f);
        final float fl = flick;

        // Red and pink soft glows are widest, and shrink by up to 75% and 60% when seen end-on,
        // where the flares take over. The white core keeps 40% of its width as open falls, and
        // only its alpha follows open fully.
        layer(vc, m, pts, dir, i -> (2.5f + 3.0f * fan[i] + 0.5f * swell[i]) * open * slim[i] * bigSoft * (1.0f - 0.75f * endOn[i]),
                i -> 0.42f * open * fl * fade[i] * eye[i], RED, false);
        layer(vc, m, pts, dir, i -> (1.3f + 1.6f * fan[i] + 0.35f * swell[i]) * open * slim[i] * bigSoft * (1.0f - 0.6f * endOn[i]),
                i -> 0.50f * open * fl * fade[i] * (0.3f + 0.7f * eye[i]), PINK, false);
        layer(vc, m, pts, dir, i -> (0.75f + 0.55f * fan[i] + 0.16f * swell[i]) * open * slim[i] * big,
                i -> 0.85f * open * fade[i], SHEATH, true);
        layer(vc, m, pts, dir, i -> (0.42f + 0.25f * fan[i] + 0.08f * swell[i]) * (0.4f + 0.6f * open) * slim[i] * bigCore,
                i -> open * fade[i], WHITE, true);

        Vector3f unit = new Vector3f(dir).div(len);

        // When the beam is seen end-on, every second point (every fourth in low mode) gets red and
        // pink flares. This fills the disc the strips can't show from that angle.
        for (int i = 0; i < n; i += low ? 4 : 2) {
            float w = endOn[i];
            if (w <= 0.01f) continue;
            float girth = (0.9f + 0.6f * fan[i]) * open * slim[i] * bigSoft;
            flare(vc, m, pts[i], girth * 1.6f, RED, 0.14f * w * open * fade[i] * eye[i]);
            flare(vc, m, pts[i], girth * 0.8f, PINK, 0.16f * w * open * fade[i] * eye[i]);
        }
        // Low detail stops here, without hoops or streak lines.
        if (low) return;

        // Hoops are spaced 3.4 units apart and drift outward at 2.4 units per time unit, since
        // phase cycles through 0..3.4.
        float gap = 3.4f;
        float phase = time * 2.4f % gap;

        for (float d = phase + 1.0f; d < len - 0.5f; d += gap) {
            float t = d / len;
            // Hoops fade in over the first 2 units and, on a spent beam, over its last 30%.
            float k = smooth(d / 2.0f) * (spent ? 1.0f - smooth((t - 0.7f) / 0.3f) : 1.0f);
            Vector3f c = new Vector3f(a).add(new Vector3f(unit).mul(d));
            float fw = (float) Math.pow(smooth(1.0f - d / 4.5f), 1.6);
            float r = (1.0f + 1.1f * fw * near) * open * (0.3f + 0.7f * bigSoft);
            if (self) {
                float sl = 0.15f + 0.85f * smooth((c.length() - 0.4f) / 14.0f);
                r *= sl;
                // For a self beam, hoops are also hidden within 3 units of the origin and fade in
                // over the next 3.
                k *= smooth((c.length() - 3.0f) / 3.0f);
            }
            hoop(vc, m, c, unit, Math.min(r, c.length() * spread), 0.06f, HOT, 0.55f * open * k);
        }

        // Eight speed streaks, each keyed by its index, so each keeps its own length, speed, start
        // and side offset across frames.
        for (int s = 0; s < 8; s++) {
            float lineLen = 3.0f + 4.0f * hash(s, 1, 31);
            float period = len + lineLen;
            // The head cycles over len + lineLen, so a streak enters at a, runs past b and wraps.
            // For len 20 and lineLen 5 the period is 25.
            float head = (time * (3.0f + 1.5f * hash(s, 2, 31)) + hash(s, 3, 31) * period) % period;
            // The tail starts no nearer than 6 units for a self beam, or 0.6 otherwise. Segments
            // shorter than 0.3 after clamping are skipped.
            float d0 = Math.max(self ? 6.0f : 0.6f, head - lineLen);
            float d1 = Math.min(len, head);
            if (d1 - d0 < 0.3f) continue;
            // off in −0.95..0.95 sets which side the streak lies on and how far out, as a fraction
            // of the local glow width.
            float off = (hash(s, 4, 31) * 2.0f - 1.0f) * 0.95f;
            Vector3f q0 = new Vector3f(a).add(new Vector3f(unit).mul(d0));
            Vector3f q1 = new Vector3f(a).add(new Vector3f(unit).mul(d1));
            Vector3f mid = new Vector3f(q0).add(q1).mul(0.5f);
            float wAt = (1.05f + 1.5f * near * (float) Math.pow(smooth(1.0f - (d0 + d1) * 0.5f / 4.5f), 1.6))
                    * open * bigSoft * (self ? 0.15f + 0.85f * smooth((mid.length() - 0.4f) / 14.0f) : 1.0f);
            Vector3f sv = side(unit, mid, near(mid, wAt * Math.abs(off))).mul(Math.signum(off));
            float k = spent ? 1.0f - smooth(((d0 + d1) * 0.5f / len - 0.7f) / 0.3f) : 1.0f;
            hard(vc, m, new Vector3f(q0).add(sv), new Vector3f(q1).add(sv), 0.04f, 0.04f, WHITE, HOT,
                    0.75f * open * k, 0.75f * open * k, 0.5f);
        }
    }

    /**
     * Draws one beam layer as consecutive strips between neighbouring points. width and light are
     * evaluated per point index, so shared points join seamlessly. Segments invisible at both ends
     * are skipped.
     */
    private static void layer(VertexConsumer vc, Matrix4f m, Vector3f[] pts, Vector3f dir, Along width,
                              Along light, float[] col, boolean hardEdged) {
        for (int i = 0; i < pts.length - 1; i++) {
            float alphaFrom = light.at(i);
            float alphaTo = light.at(i + 1);
            if (alphaFrom <= 0.002f && alphaTo <= 0.002f) continue;

            if (hardEdged) {
                hard(vc, m, pts[i], pts[i + 1], width.at(i), width.at(i + 1), col, col, alphaFrom, alphaTo, 0.72f);
            } else {
                soft(vc, m, pts[i], pts[i + 1], width.at(i), width.at(i + 1), col, col, alphaFrom, alphaTo);
            }
        }
    }

    /**
     * Ring around a 3D axis. Unlike ring, it lies in the plane perpendicular to axis rather than
     * facing the origin. It is built from seg short hard strips joining points on the circle.
     */
    static void hoop(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f axis, float r, float w, float[] col, float alpha) {
        if (alpha <= 0.002f || r <= 0) return;
        Vector3f d = new Vector3f(axis).normalize();
        Vector3f u = d.cross(Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0),
                new Vector3f()).normalize();
        Vector3f v = d.cross(u, new Vector3f()).normalize();
        int seg = low ? 12 : 24;

        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / seg);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / seg);
            Vector3f e0 = new Vector3f(u).mul(Mth.cos(a0)).add(new Vector3f(v).mul(Mth.sin(a0)));
            Vector3f e1 = new Vector3f(u).mul(Mth.cos(a1)).add(new Vector3f(v).mul(Mth.sin(a1)));
            Vector3f p0 = new Vector3f(e0).mul(r).add(c);
            Vector3f p1 = new Vector3f(e1).mul(r).add(c);
            hard(vc, m, p0, p1, w, w, col, col, alpha, alpha, 0.6f);
        }
    }

    /** The glowing mouth the beam opens from: flares plus layered star bursts at point a. */
    static void mouth(VertexConsumer vc, Matrix4f m, Vector3f a, float open, float time, long seed) {
        // Draws a mouth at standard scale.
        mouth(vc, m, a, open, time, seed, 1.0f);
    }

    /** {@code near} scales the opening. */
    static void mouth(VertexConsumer vc, Matrix4f m, Vector3f a, float open, float time, long seed, float near) {
        // near scales both size and brightness, and a near of 0 hides the mouth.
        open *= near;
        if (open <= 0.002f) return;
        // The slot advances every 2 time units and is mixed into the star seeds, so spike lengths
        // reshuffle at that rate.
        long slot = (long) Math.floor(time / 2.0f);
        flare(vc, m, a, 1.9f * open, RED, 0.45f * open);
        star(vc, m, a, 9, 1.55f * open, 0.42f * open, time * 0.05f, 0.4f, seed * 31L + slot, PINK, RED, 0.55f * open);
        star(vc, m, a, 7, 0.95f * open, 0.3f * open, -time * 0.08f + 0.3f, 0.35f, seed * 17L + slot, WHITE, HOT, open);
        flare(vc, m, a, 0.5f * open, WHITE, open);
    }

    /** Ignition flash: a star, flare and ring that grow and fade out as f goes from 0 to 1. */
    static void ignite(VertexConsumer vc, Matrix4f m, Vector3f a, float f, long seed) {
        ignite(vc, m, a, f, seed, 1.0f);
    }

    /**
     * s scales all sizes. Dividing grow by s gives easeOut(f) back, so f = 0.5 gives a star of
     * outer radius (1.2 + 3.4 × 0.875) × s = 4.175s. Nothing is drawn once f reaches 1.
     */
    static void ignite(VertexConsumer vc, Matrix4f m, Vector3f a, float f, long seed, float s) {
        if (f >= 1.0f) return;
        float k = 1.0f - smooth(f);
        float grow = easeOut(f) * s;
        star(vc, m, a, 14, (1.2f + 3.4f * grow / s) * s, (0.5f + 1.0f * grow / s) * s, seed * 0.37f, 0.45f,
                seed * 3L + 5L, WHITE, PINK, k);
        flare(vc, m, a, (3.0f + 4.0f * grow / s) * s, RED, 0.5f * k);
        ring(vc, m, a, (0.6f + 5.0f * grow / s) * s, 0.12f + 0.1f * grow, HOT, 0.9f * k);
    }

    /** Contact detonation at the struck point: flares, stars, a shockwave ring and small bursts
     * popping around it. */
    static void impact(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f b, float open, float time, long seed) {
        // Static flares and stars always draw. In low mode the cycling ring and surrounding bursts
        // are skipped.
        if (open <= 0.002f) return;
        long slot = (long) Math.floor(time / 2.0f);
        flare(vc, m, b, 7.5f * open, RED, 0.2f * open);
        flare(vc, m, b, 3.5f * open, PINK, 0.4f * open);
        star(vc, m, b, 12, 4.4f * open, 1.6f * open, time * 0.03f, 0.5f, seed * 13L + slot, PINK, RED, 0.5f * open);
        star(vc, m, b, 10, 2.7f * open, 0.9f * open, -time * 0.05f, 0.45f, seed * 7L + slot + 99L, WHITE, HOT, open);
        flare(vc, m, b, 1.0f * open, WHITE, open);
        if (low) return;
        // The shockwave repeats every 6 time units, growing from radius 1 to 6 (times open) while
        // fading to 0.
        float f = (time % 6.0f) / 6.0f;
        ring(vc, m, b, (1.0f + 5.0f * easeOut(f)) * open, 0.16f, HOT, 0.7f * (1.0f - f) * open);

        // Seven bursts each live 5 time units and are staggered by 5/7, so pops overlap evenly. bs
        // counts each burst's completed lives and changes the seed, so every new pop appears
        // somewhere new.
        for (int i = 0; i < 7; i++) {
            float life = 5.0f;
            float local = time + i * life / 7.0f;
            long bs = (long) Math.floor(local / life);
            float pop = local / life - bs;
            long sd = seed * 1000L + i * 97 + bs;
            float r = 1.4f + 2.0f * hash(sd, 1, 41);
            float th = (float) (Math.PI * 2.0 * hash(sd, 2, 41));
            float ph = (hash(sd, 3, 41) - 0.5f) * (float) Math.PI;
            // Spherical placement 1.4 to 3.4 units from b, with latitude within ±90°.
            Vector3f at = new Vector3f(Mth.cos(th) * Mth.cos(ph), Mth.sin(ph), Mth.sin(th) * Mth.cos(ph)).mul(r).add(b);
            burst(vc, darkVc, m, at, 0.9f + 0.6f * hash(sd, 4, 41), pop, sd, open);
        }
    }

    /** Charge-up glow at the face: flares, popping bursts and bolts that grow with k, and a star once
     * k passes 0.8. */
    static void charge(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f e, Vector3f look, float k, float time,
                       long seed, float alpha) {
        if (alpha <= 0.002f) return;
        // The effect centres 0.3 units in front of e along look.
        Vector3f face = new Vector3f(look).normalize().mul(0.3f).add(e);
        float throb = 1.0f + 0.12f * Mth.sin(time * 2.6f);
        flare(vc, m, face, (0.35f + 1.1f * k) * throb, RED, (0.25f + 0.45f * k) * alpha);
        flare(vc, m, face, (0.12f + 0.3f * k) * throb, HOT, (0.3f + 0.6f * k) * alpha);
        // Burst count grows with charge k: 3 to 12 normally, 2 to 5 in low mode.
        int bursts = low ? 2 + Math.round(3.0f * k) : 3 + Math.round(9.0f * k);

        for (int i = 0; i < bursts; i++) {
            float life = 4.0f;
            float local = time + i * life / bursts;
            long bs = (long) Math.floor(local / life);
            float pop = local / life - bs;
            // Seed mixes the owner seed, burst index and life count, so each pop of each burst is
            // placed afresh.
            long sd = seed * 7919L + i * 131 + bs;
            float r = 0.38f + (0.25f + 0.75f * hash(sd, 1, 51)) * 0.9f * k;
            float th = (float) (Math.PI * 2.0 * hash(sd, 2, 51));
            float ph = (hash(sd, 3, 51) - 0.5f) * 2.2f;
            Vector3f at = new Vector3f(Mth.cos(th) * Mth.cos(ph), Mth.sin(ph) * 0.8f, Mth.sin(th) * Mth.cos(ph)).mul(r).add(face);
            burst(vc, darkVc, m, at, 0.16f + 0.22f * k, pop, sd, alpha);
        }

        if (!low) {
            long slot = (long) Math.floor(time / 2.0f);
            // One bolt at k = 0 up to four at k = 1, reshuffled every 2 time units. Each is biased
            // forward by 0.3 × look.
            int bolts = 1 + Math.round(3.0f * k);

            for (int i = 0; i < bolts; i++) {
                long sd = seed * 31L + slot * 7L + i;
                Vector3f d = new Vector3f(hash(sd, 1, 61) - 0.5f, hash(sd, 2, 61) - 0.5f, hash(sd, 3, 61) - 0.5f);
                d.add(new Vector3f(look).normalize().mul(0.3f));
                // Skips a near-zero direction, which would make normalize in bolt divide by zero.
                if (d.lengthSquared() < 1.0e-4f) continue;
                bolt(vc, m, face, d, 0.2f + 0.45f * k, sd, (0.5f + 0.5f * k) * alpha);
            }
        }

        // The star grows from 0 at k = 0.8 to full at k = 1.
        if (k > 0.8f) {
            float s = smooth((k - 0.8f) / 0.2f);
            star(vc, m, face, 8, 0.9f * s, 0.3f * s, time * 0.2f, 0.3f, seed + (long) time, WHITE, PINK, s * alpha);
        }
    }

    /** Two unit vectors perpendicular to d and to each other. */
    private static Vector3f[] across(Vector3f d) {
        // Falls back to the x axis when d is near vertical, so the cross product does not
        // collapse.
        Vector3f u = d.cross(Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0),
                new Vector3f()).normalize();
        return new Vector3f[]{u, d.cross(u, new Vector3f()).normalize()};
    }

    /** Jagged bolt from p0 to p1 with a hard white core and red aura; forks recursively up to
     * {@code forks} levels. */
    static void lightning(VertexConsumer vc, Matrix4f m, Vector3f p0, Vector3f p1, float w, long seed,
                          float alpha, int forks) {
        Vector3f d = new Vector3f(p1).sub(p0);
        float len = d.length();
        if (len < 0.05f || alpha <= 0.01f) return;
        Vector3f unit = new Vector3f(d).div(len);
        Vector3f[] uv = across(unit);
        // About one segment per 0.32 units, between 3 and 18 (8 in low mode). A length of 2 gives
        // 6 segments.
        int n = Mth.clamp((int) (len / 0.32f), 3, low ? 8 : 18);
        Vector3f prev = new Vector3f(p0);

        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            // Sideways jitter follows a sine envelope, 0 at both ends and 16% of len at the
            // middle. Interior joints move, while the end points stay exactly at p0 and p1.
            float amp = len * 0.16f * Mth.sin((float) Math.PI * t);
            Vector3f next = new Vector3f(p0).add(new Vector3f(d).mul(t));
            if (i < n) next.add(new Vector3f(uv[0]).mul((hash(seed, i, 81) - 0.5f) * 2f * amp))
                    .add(new Vector3f(uv[1]).mul((hash(seed, i, 82) - 0.5f) * 2f * amp));
            // Width tapers to 55% at the far end. The red glow is six times wider than the white
            // core.
            float ww = w * (1.0f - 0.45f * t);
            soft(vc, m, prev, next, ww * 6.0f, ww * 6.0f, RED, RED, 0.45f * alpha, 0.45f * alpha);
            hard(vc, m, prev, next, ww, ww, WHITE, WHITE, alpha, alpha, 0.55f);

            // Each interior joint has a 30% chance to fork. A fork aims roughly along the bolt
            // with a random bend and reaches 20–40% of len. It recurses with thinner width, 80%
            // alpha and one fewer fork level, so forks = 0 stops branching.
            if (forks > 0 && i < n && hash(seed, i, 83) < 0.3f) {
                Vector3f fd = new Vector3f(unit)
                        .add(new Vector3f(hash(seed, i, 84) - 0.5f, hash(seed, i, 85) - 0.5f,
                                hash(seed, i, 86) - 0.5f).mul(1.8f)).normalize().mul(len * (0.2f + 0.2f * hash(seed, i, 87)));
                lightning(vc, m, next, new Vector3f(next).add(fd), ww * 0.6f, seed * 31L + i, alpha * 0.8f, forks - 1);
            }
            prev = next;
        }
    }

    /** Short lightning arcs around the line from a to b at about radius r, reshuffled every two time
     * units. */
    static void arcs(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, float r, float time, long seed, float alpha) {
        Vector3f d = new Vector3f(b).sub(a);
        // Length is capped at 40, so arcs cluster within 40 units of a. Lines shorter than 1 draw
        // nothing.
        float len = Math.min(d.length(), 40.0f);
        if (len < 1.0f || alpha <= 0.01f) return;
        Vector3f unit = new Vector3f(d).normalize();
        Vector3f[] uv = across(unit);
        // Arc placement reshuffles every 2 time units through slot in the seed. About a quarter of
        // arc slots stay empty each period.
        long slot = (long) Math.floor(time / 2.0f);
        int count = low ? 3 : 7;

        for (int i = 0; i < count; i++) {
            long sd = seed * 977L + slot * 13L + i;
            if (hash(sd, 1, 91) < 0.25f) continue;
            float s0 = hash(sd, 2, 91) * len;
            float span = 2.0f + 4.0f * hash(sd, 3, 91);
            float s1 = Math.min(len, s0 + span);
            float a0 = (float) (Math.PI * 2.0 * hash(sd, 4, 91));
            // The far end turns up to ±1.25 radians from the start angle. The two radii are
            // jittered separately, 70–130% and 70–140% of r.
            float a1 = a0 + (hash(sd, 5, 91) - 0.5f) * 2.5f;
            float r0 = r * (0.7f + 0.6f * hash(sd, 6, 91));
            float r1 = r * (0.7f + 0.7f * hash(sd, 7, 91));
            Vector3f p0 = new Vector3f(a).add(new Vector3f(unit).mul(s0))
                    .add(new Vector3f(uv[0]).mul(Mth.cos(a0) * r0)).add(new Vector3f(uv[1]).mul(Mth.sin(a0) * r0));
            Vector3f p1 = new Vector3f(a).add(new Vector3f(unit).mul(s1))
                    .add(new Vector3f(uv[0]).mul(Mth.cos(a1) * r1)).add(new Vector3f(uv[1]).mul(Mth.sin(a1) * r1));
            // Arcs starting within 1.5 units of a fade in.
            float fade = smooth(s0 / 1.5f);
            lightning(vc, m, p0, p1, 0.035f, sd, alpha * fade, 1);
        }
    }

    /** Twisting ribbons spiralling along a to b, fading in at the start and out before the far end. */
    static void ribbons(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, float r, int count,
                        float reach, float time, long seed, float alpha) {
        Vector3f d = new Vector3f(b).sub(a);
        float len = Math.min(d.length(), reach);
        // Low mode draws no ribbons at all.
        if (len < 1.0f || alpha <= 0.01f || low) return;
        Vector3f unit = new Vector3f(d).normalize();
        Vector3f[] uv = across(unit);
        // One sample per 0.6 units, between 6 and 48 segments.
        int n = Mth.clamp((int) (len / 0.6f), 6, 48);

        for (int k = 0; k < count; k++) {
            // Each ribbon has a random start angle and spins over time. Even and odd ribbons turn
            // in opposite directions.
            float ph = (float) (Math.PI * 2.0 * hash(seed, k, 95)) + time * (0.35f + 0.2f * hash(seed, k, 96))
                    * (k % 2 == 0 ? 1 : -1);
            float twist = 0.35f + 0.3f * hash(seed, k, 97);
            Vector3f prev = null;
            float prevA = 0f;

            for (int i = 0; i <= n; i++) {
                float s = len * i / n;
                float ang = ph + s * twist;

                float lash = 1.0f + 0.35f * Mth.sin(s * 0.45f - time * 0.9f + k * 2.1f);
                // Radius pulses ±35% along the ribbon and grows from 35% to full over the first 3
                // units.
                float rr = r * lash * (0.35f + 0.65f * smooth(s / 3.0f));
                Vector3f p = new Vector3f(a).add(new Vector3f(unit).mul(s))
                        .add(new Vector3f(uv[0]).mul(Mth.cos(ang) * rr))
                        .add(new Vector3f(uv[1]).mul(Mth.sin(ang) * rr));
                // Fades in over 1.2 units, then fades out from 55% of the length to the end.
                float al = alpha * smooth(s / 1.2f) * (1.0f - smooth((s - len * 0.55f) / (len * 0.45f)));

                if (prev != null) {
                    soft(vc, m, prev, p, 0.30f, 0.30f, RED, RED, 0.5f * prevA, 0.5f * al);
                    hard(vc, m, prev, p, 0.07f, 0.07f, HOT, HOT, prevA, al, 0.5f);
                }

                prev = p;
                prevA = al;
            }
        }
    }

    /** Flash at the eye: flares, stars and a white disc, two staggered shockwave rings and short
     * lightning. */
    static void eyeBurst(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f look, float s, float k, float time, long seed) {
        if (k <= 0.002f) return;
        long slot = (long) Math.floor(time / 2.0f);
        // Brightness wobbles between 0.85 and 1.0, changing every 2 time units.
        float flick = 0.85f + 0.15f * hash(slot, seed, 99);
        flare(vc, m, a, 4.5f * s * k, RED, 0.35f * k);
        star(vc, m, a, 18, 4.2f * s * k * flick, 1.0f * s * k, time * 0.04f, 0.75f, seed * 41L + slot, PINK, RED, 0.7f * k);
        star(vc, m, a, 12, 2.2f * s * k, 0.6f * s * k, -time * 0.07f, 0.55f, seed * 43L + slot + 7L, WHITE, HOT, k);
        flare(vc, m, a, 1.6f * s * k * flick, WHITE, k);
        disc(vc, m, a, 0.45f * s * k, WHITE, k);

        for (int i = 0; i < 2; i++) {
            // Two rings on a 6-unit cycle, half a cycle apart, so one is always expanding.
            float f = ((time + i * 3.0f) % 6.0f) / 6.0f;
            ring(vc, m, a, (0.8f + 4.0f * easeOut(f)) * s, 0.1f * s, HOT, 0.8f * (1.0f - f) * k);
        }

        if (!low) {
            Vector3f lk = new Vector3f(look).normalize();

            for (int i = 0; i < 5; i++) {
                long sd = seed * 53L + slot * 11L + i;
                Vector3f d = new Vector3f(hash(sd, 1, 98) - 0.5f, hash(sd, 2, 98) - 0.5f, hash(sd, 3, 98) - 0.5f)
                        .mul(2.0f).add(new Vector3f(lk).mul(0.6f));
                // A zero direction would make normalize divide by zero.
                if (d.lengthSquared() < 1.0e-4f) continue;
                d.normalize().mul((1.4f + 2.6f * hash(sd, 4, 98)) * s);
                lightning(vc, m, new Vector3f(a), new Vector3f(a).add(d), 0.03f * Math.max(0.6f, s), sd, k, 1);
            }
        }
    }

    /** Travelling shot with its head at h and a tail of length {@code tail} trailing back against dir;
     * long tails stretch into a lance with hoops, speed lines and lightning. */
    static void shot(VertexConsumer vc, Matrix4f m, Vector3f h, Vector3f dir, float tail, float power,
                     float time, long seed, float alpha) {
        // s grows with power: 0.75 at power 0 and 2.35 at power 1.
        if (alpha <= 0.002f || tail < 0.05f) return;
        float s = 0.75f + 1.6f * power;
        Vector3f u = new Vector3f(dir).normalize();
        // The head takes at least 1.2s or 20% of the tail, but never more than the tail. With s =
        // 0.75 and tail 10, headLen is 2 and body is 8.
        float headLen = Math.min(tail, Math.max(1.2f * s, 0.2f * tail));
        float body = tail - headLen;

        // 0 for short tails, 1 once the tail is long enough to read as a lance
        float lance = smooth((tail - 4.0f * s) / (8.0f * s));
        // mid joins the head section to the body, headLen behind h.
        Vector3f mid = new Vector3f(h).sub(new Vector3f(u).mul(headLen));
        float throb = 1.0f + 0.08f * Mth.sin(time * 5.1f + seed);

        // body segments taper towards the tail end, with a pulse running along them
        int n = Mth.clamp((int) Math.ceil(body / 1.4f), 1, low ? 4 : 12);
        // Taper exponent: 1 gives a linear taper for short shots, 0.55 a fuller lance that narrows
        // late.
        float bend = Mth.lerp(lance, 1f, 0.55f);

        for (int i = 0; i < n; i++) {
            float x0 = i / (float) n;
            float x1 = (i + 1) / (float) n;
            Vector3f p0 = new Vector3f(mid).sub(new Vector3f(u).mul(body * x0));
            Vector3f p1 = new Vector3f(mid).sub(new Vector3f(u).mul(body * x1));
            // w0 and w1 fall from 1 at mid to 0 at the tail end, shaped by bend.
            float w0 = (float) Math.pow(1f - x0, bend);
            float w1 = (float) Math.pow(1f - x1, bend);
            // The travelling brightness pulse acts only as lance grows.
            float b0 = 1f + 0.35f * lance * pulseAt(x0, time, seed);
            float b1 = 1f + 0.35f * lance * pulseAt(x1, time, seed);
            soft(vc, m, p0, p1, 1.5f * s * w0, 1.5f * s * w1, RED, RED,
                    0.5f * alpha * w0 * b0, 0.5f * alpha * w1 * b1);
            hard(vc, m, p0, p1, 0.62f * s * w0, 0.62f * s * w1, SHEATH, SHEATH,
                    Math.min(1f, 0.9f * alpha * b0 * w0 + 0.2f * lance * w0),
                    Math.min(1f, 0.9f * alpha * b1 * w1 + 0.2f * lance * w1), 0.7f);
            float c0 = core(x0, lance);
            float c1 = core(x1, lance);
            // The white core stays at least 35% wide while core() fades it along the body.
            hard(vc, m, p0, p1, 0.34f * s * Math.max(w0, 0.35f) * c0, 0.34f * s * Math.max(w1, 0.35f) * c1, WHITE, WHITE,
                    Math.min(1f, alpha * c0 * b0), Math.min(1f, alpha * c1 * b1), 0.75f);
        }

        // When the tail fits inside the head, the body loop has zero-length segments and draws
        // nothing. This soft strip fills from the tail end to mid instead.
        if (body <= 0f) {
            Vector3f t = new Vector3f(h).sub(new Vector3f(u).mul(tail));
            soft(vc, m, t, mid, 0f, 1.5f * s, RED, RED, 0f, 0.5f * alpha);
        }

        // head
        soft(vc, m, mid, h, 1.5f * s, 1.7f * s * throb, RED, RED, 0.5f * alpha, 0.55f * alpha);
        hard(vc, m, mid, h, 0.62f * s, 0.7f * s, SHEATH, HOT, 0.9f * alpha, alpha, 0.7f);
        hard(vc, m, mid, h, 0.34f * s, 0.38f * s, WHITE, WHITE, alpha, alpha, 0.75f);
        flare(vc, m, h, (2.2f + 0.6f * lance) * s * throb, RED, 0.45f * alpha);
        flare(vc, m, h, (0.9f + 0.3f * lance) * s, PINK, 0.7f * alpha);
        // The star reshuffles every 1.5 time units.
        long slot = (long) Math.floor(time / 1.5f);
        star(vc, m, h, 8, (1.1f + 0.35f * lance) * s, 0.4f * s, time * 0.3f, 0.35f, seed * 5L + slot, WHITE, HOT, alpha);
        disc(vc, m, h, (0.42f + 0.08f * lance) * s, WHITE, alpha);
        // Low mode stops after the head.
        if (low) return;

        // hoop just behind the head, then more spaced along the tail
        hoop(vc, m, new Vector3f(h).sub(new Vector3f(u).mul(0.5f * s)), u, 0.95f * s, 0.06f * s, HOT, 0.8f * alpha);
        // Two hoops for short shots, and more as the lance lengthens, up to 6.
        int hoops = Math.min(6, 2 + (int) (tail * lance / (2.6f * s)));

        for (int i = 1; i <= hoops; i++) {
            // Hoops sit 2.2s apart. For a lance they spread to fill the tail evenly, and never go
            // past the tail.
            float back = Math.min(tail, i * (lance > 0f ? Math.max(2.2f * s, tail / (hoops + 0.5f)) : 2.2f * s));
            float f = back / Math.max(tail, 0.01f);
            // wf follows the body taper, so lance hoops narrow toward the tail. Hoops inside the
            // head get 1.
            float wf = back <= headLen ? 1f
                    : (float) Math.pow(Math.max(0f, 1f - (back - headLen) / Math.max(body, 0.01f)), bend);
            hoop(vc, m, new Vector3f(h).sub(new Vector3f(u).mul(back)), u,
                    (0.8f + 0.3f * Math.min(i, 2)) * s * Mth.lerp(lance, 1f, 0.2f + 0.8f * wf),
                    0.05f * s * Mth.lerp(lance, 1f, 0.5f + 0.5f * wf), HOT,
                    0.55f * alpha * (1.0f - 0.5f * f) / Mth.lerp(lance, i, 1f + 0.4f * i));
        }

        // speed lines along the tail
        Vector3f[] uv = across(u);
        // Six lines for short shots, up to 16 for a full lance.
        int lines = 6 + Math.round(10.0f * lance);

        for (int i = 0; i < lines; i++) {
            float ang = (float) (Math.PI * 2.0 * hash(seed, i, 101));
            float rr = (0.8f + 0.7f * hash(seed, i, 102)) * s;
            // Line starts spread over the tail as the lance grows. Lines are clipped one s beyond
            // the tail and dropped if shorter than 0.2.
            float l0 = 0.6f * s + hash(seed, i, 103) * Mth.lerp(lance, s, tail * 0.75f);
            float l1 = l0 + (1.5f + 2.0f * hash(seed, i, 104)) * s * (1f + lance);
            l1 = Math.min(l1, tail + s);
            if (l1 - l0 < 0.2f) continue;
            Vector3f off = new Vector3f(uv[0]).mul(Mth.cos(ang) * rr).add(new Vector3f(uv[1]).mul(Mth.sin(ang) * rr));
            Vector3f q0 = new Vector3f(h).sub(new Vector3f(u).mul(l0)).add(off);
            Vector3f q1 = new Vector3f(h).sub(new Vector3f(u).mul(l1)).add(off);
            hard(vc, m, q0, q1, 0.035f * s, 0.0f, WHITE, HOT, 0.8f * alpha, 0.0f, 0.5f);
        }

        // lightning along the body of a long lance
        if (lance > 0.2f) {
            // Two lightning sparks along the body, reshuffled every 2 time units. They appear once
            // lance passes 0.2 and brighten with it.
            long hop = (long) Math.floor(time / 2.0f);

            for (int i = 0; i < 2; i++) {
                long sd = seed * 131L + hop * 7L + i;
                float a = headLen + body * (0.05f + 0.5f * hash(sd, 1, 171));
                float len = (1.0f + 1.2f * hash(sd, 2, 171)) * s;
                float ang = (float) (Math.PI * 2.0 * hash(sd, 3, 171));
                float wa = (float) Math.pow(Math.max(0f, 1f - (a - headLen) / Math.max(body, 0.01f)), bend);
                Vector3f off = new Vector3f(uv[0]).mul(Mth.cos(ang)).add(new Vector3f(uv[1]).mul(Mth.sin(ang)))
                        .mul(0.9f * s * wa);
                Vector3f p0 = new Vector3f(h).sub(new Vector3f(u).mul(a)).add(off);
                // The ends sit on opposite sides of the axis, so the spark crosses the body.
                Vector3f p1 = new Vector3f(h).sub(new Vector3f(u).mul(Math.min(tail, a + len))).sub(off);
                lightning(vc, m, p0, p1, 0.025f * s, sd, 0.7f * alpha * lance * (0.3f + 0.7f * wa), 0);
            }
        }
    }

    /** Pulse travelling along the body, 0..1. */
    private static float pulseAt(float x, float time, long seed) {
        // Sawtooth phase along the body, moving with time and offset by seed.
        float ph = x * 2.2f - time * 0.55f - seed * 0.37f;
        float w = ph - (float) Math.floor(ph);
        // Triangle peak at phase 0.5 that is nonzero only within ±0.2 of it. Phase 0.5 gives 1 and
        // 0.6 gives 0.5.
        return Math.max(0f, 1f - Math.abs(w - 0.5f) * 5f);
    }

    /** White-core strength along the body: fades out by x = 0.5 for short shots, 0.92 for a full lance. */
    private static float core(float x, float lance) {
        // A lance of 0.5 puts the end at 0.71, so x = 0.355 gives 0.5.
        float end = Mth.lerp(lance, 0.5f, 0.92f);
        return 1.0f - smooth(x / end);
    }

    /** easeOutBack: k controls the overshoot */
    static float easeOutBack(float t, float k) {
        // Equals 0 at t = 0 and 1 at t = 1, and rises above 1 in between. With k = 2.2, t = 0.5
        // gives 1.15.
        t = Mth.clamp(t, 0f, 1f);
        float u = t - 1.0f;
        return 1.0f + (k + 1.0f) * u * u * u + k * u * u;
    }

    /** 0..1..0: smooth rise over {@code rise}, then fall over {@code fall}; 0 before age 0 */
    static float pulse(float age, float rise, float fall) {
        // After rise + fall it stays at 0. With rise 1 and fall 5, age 3.5 gives 0.5.
        if (age < 0f) return 0f;
        return age < rise ? smooth(age / rise) : 1.0f - smooth((age - rise) / fall);
    }

    /** Jagged star: spikes with jittered angles and random lengths, some pushed longer.
     * {@code boil} lets spike lengths change with {@code slot}. */
    static void crown(VertexConsumer vc, Matrix4f m, Vector3f p, int spikes, float outer, float inner,
                      float rot, float jag, float boil, long seed, long slot, float[] hot, float[] tip,
                      float alpha) {
        // Fewer than three spikes draws nothing. Size is capped by distance, as in star.
        if (alpha <= 0.002f || outer <= 0 || spikes < 3) return;
        float lim = p.length() * spread * 2.2f;
        if (outer > lim) {
            inner *= lim / outer;
            outer = lim;
        }
        Vector3f[] f = facing(p);
        int n = spikes * 2;
        Vector3f[] rim = new Vector3f[n];
        float step = (float) (Math.PI * 2.0 / n);

        for (int i = 0; i < n; i++) {
            int sp = i / 2;
            // Tips shift by up to ±45% of one step; notches stay on the even spacing.
            float a = rot + step * i + ((i & 1) == 0 ? (hash(seed, sp, 141) - 0.5f) * step * 0.9f : 0f);
            float r;

            if ((i & 1) == 0) {
                float len = 1.0f - jag + jag * hash(seed, sp, 142);
                // About 30% of spikes get 0.3 longer, capped at 1.15 × outer.
                if (hash(seed, sp, 143) < 0.3f) len = Math.min(1.15f, len + 0.3f);
                // slot enters the hash key, so spike lengths jump by up to ±boil/2 each time the
                // slot changes.
                r = outer * len * (1.0f + boil * (hash(seed, sp, slot + 144) - 0.5f));
            } else {
                // Notches vary between 80% and 120% of inner.
                r = inner * (0.8f + 0.4f * hash(seed, i, 145));
            }

            rim[i] = new Vector3f(f[0]).mul(Mth.cos(a) * r).add(new Vector3f(f[1]).mul(Mth.sin(a) * r)).add(p);
        }

        for (int i = 0; i < n; i += 2) {
            Vector3f in0 = rim[(i + n - 1) % n];
            Vector3f pt = rim[i];
            Vector3f in1 = rim[i + 1];
            vertex(vc, m, p, hot, alpha);
            vertex(vc, m, in0, tip, alpha);
            vertex(vc, m, pt, tip, alpha * 0.8f);
            vertex(vc, m, in1, tip, alpha);
        }
    }

    /**
     * Tapered line at full width at from and zero width at to.
     */
    private static void streak(VertexConsumer vc, Matrix4f m, Vector3f from, Vector3f to, float width,
                               float[] colorFrom, float[] colorTo, float alphaFrom, float alphaTo) {
        hard(vc, m, from, to, width, 0.0f, colorFrom, colorTo, alphaFrom, alphaTo, 0.55f);
    }

    /**
     * Comic-style explosion at p lasting {@code dur}: an opening flash, popping crowns, a core and
     * shockwave rings, then speed lines, flying bursts, falling sparks and curling wisps. A non-null
     * {@code fwd} pushes the debris forward.
     */
    private static void comicBurst(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f p,
                                   Vector3f fwd, float s, float dur, float power, float age, long seed,
                                   float frame) {
        float f = age / dur;
        // Nothing draws outside 0 ≤ age < dur or at zero scale.
        if (f >= 1.0f || age < 0f || s <= 0f) return;
        // Crown spike lengths change every 2 ticks of age.
        long slot = (long) Math.floor(age / 2.0f);
        Vector3f[] fc = facing(p);

        // opening flash for the first frame ticks
        if (age < frame) {
            // A flash fades from 1 to 0 over the first frame ticks of age.
            float k = 1.0f - age / frame;
            flare(vc, m, p, 5.0f * s, WHITE, 0.85f * k);
            disc(vc, m, p, 1.5f * s, WHITE, k);
            crown(vc, m, p, 16, 3.4f * s, 1.6f * s, seed * 0.13f, 0.35f, 0.0f, seed * 29L, 0L, WHITE, WHITE, k);
        }

        // glow that pulses twice
        float light = pulse(age, 1.0f, dur * 0.55f) + 0.35f * pulse(age - dur * 0.3f, 1.5f, dur * 0.35f);
        flare(vc, m, p, (7.0f + 2.0f * power) * s, RED, 0.3f * light);
        flare(vc, m, p, 3.0f * s, PINK, 0.22f * light);

        // three crowns pop out with overshoot, then shrink and thin as they fade
        float decay = 1.0f - smooth((f - 0.18f) / 0.82f);
        float thin = 0.55f + 0.45f * decay;
        // Three easeOutBack pops with staggered starts and rising overshoot. The outer crowns also
        // scale with power, from 13 up to 18 spikes and from 10 up to 13.
        float popA = easeOutBack(age / 2.4f, 2.2f);
        float popB = easeOutBack((age - 0.4f) / 2.0f, 2.6f);
        float popC = easeOutBack((age - 0.2f) / 1.6f, 3.0f);
        float shrink = 1.0f - 0.4f * smooth((f - 0.25f) / 0.75f);
        float spin = seed * 0.37f;
        crown(vc, m, p, 13 + Math.round(5.0f * power), 5.0f * s * popA * shrink, 1.5f * s * popA * thin,
                spin + age * 0.06f, 0.6f, 0.12f, seed * 17L, slot, RED, RED, 0.8f * decay);
        crown(vc, m, p, 10 + Math.round(3.0f * power), 3.3f * s * popB * shrink, 0.95f * s * popB * thin,
                -spin * 1.3f - age * 0.11f, 0.5f, 0.15f, seed * 19L, slot, HOT, PINK, 0.75f * decay);
        // The white inner crown fades between 5% and 60% of dur, earlier than the outer crowns.
        float cDecay = 1.0f - smooth((f - 0.05f) / 0.55f);
        crown(vc, m, p, 7, 1.9f * s * popC * shrink, 0.6f * s * popC,
                spin * 0.7f + age * 0.2f, 0.4f, 0.2f, seed * 23L, slot, WHITE, WHITE, cDecay);

        // core
        float core = (1.0f - smooth((f - 0.1f) / 0.5f)) * easeOutBack(age / 1.2f, 1.5f);
        float throb = 1.0f + 0.12f * Mth.sin(age * 2.2f);
        flare(vc, m, p, 2.2f * s * throb, HOT, 0.45f * core);
        flare(vc, m, p, 1.1f * s, WHITE, 0.8f * core);
        disc(vc, m, p, 0.55f * s * throb, WHITE, core);

        // shockwave ring and a delayed second ring
        float r1 = easeOut(Math.min(1.0f, age / (dur * 0.5f)));
        ring(vc, m, p, (0.8f + 7.0f * r1) * s, (0.2f - 0.12f * r1) * s, HOT, 0.95f * (1.0f - r1));
        // A second ring starts 2.5 ticks late and spreads over 45% of dur.
        float d2 = age - 2.5f;
        if (d2 > 0f) {
            float r2 = easeOut(Math.min(1.0f, d2 / (dur * 0.45f)));
            ring(vc, m, p, (0.6f + 5.2f * r2) * s, (0.12f - 0.07f * r2) * s, WHITE, 0.8f * (1.0f - r2));
        }
        // Low mode skips all debris.
        if (low) return;

        // speed lines running outward and slowing down
        int lines = 14 + Math.round(12.0f * power);
        float runT = Math.min(1.0f, age / (dur * 0.42f));
        float lineA = 1.0f - smooth((f - 0.1f) / 0.4f);

        // The loop ends once lineA has faded, so late frames do no work.
        for (int i = 0; i < lines && lineA > 0.01f; i++) {
            float ang = (float) (Math.PI * 2.0 * (i + 0.7f * (hash(seed, i, 111) - 0.5f)) / lines);
            Vector3f dv = new Vector3f(fc[0]).mul(Mth.cos(ang)).add(new Vector3f(fc[1]).mul(Mth.sin(ang)));
            if (fwd != null) dv.add(new Vector3f(fwd).mul(0.8f + 0.6f * hash(seed, i, 116))).normalize();
            float sp = 0.7f + 0.6f * hash(seed, i, 112);
            float run = easeOut(Math.min(1.0f, runT * sp * 1.3f));
            float head = (1.0f + 6.5f * sp * run) * s;
            float len = (1.2f + 2.4f * hash(seed, i, 113)) * s * (1.0f - 0.75f * run);
            float tail = Math.max(0.6f * s, head - len);
            streak(vc, m, new Vector3f(dv).mul(tail).add(p), new Vector3f(dv).mul(head).add(p),
                    (0.05f + 0.05f * hash(seed, i, 114)) * s, WHITE, HOT, lineA, 0.0f);
        }

        // bursts flying outward
        int bursts = 6 + Math.round(6.0f * power);
        for (int i = 0; i < bursts; i++) {
            long sd = seed * 1000L + i * 37;
            float start = i * dur * 0.35f / bursts;
            float local = age - start;
            float pop = local / (dur * 0.55f);
            if (pop <= 0f || pop >= 1.0f) continue;
            float th = (float) (Math.PI * 2.0 * hash(sd, 2, 113));
            float ph = (hash(sd, 3, 113) - 0.5f) * (float) Math.PI * 0.9f;
            Vector3f dirv = new Vector3f(Mth.cos(th) * Mth.cos(ph), Mth.sin(ph), Mth.sin(th) * Mth.cos(ph));
            if (fwd != null) dirv.add(new Vector3f(fwd).mul(0.7f)).normalize();
            float fly = (1.0f + (3.0f + 3.0f * hash(sd, 1, 113)) * easeOut(pop)) * s;
            Vector3f at = new Vector3f(dirv).mul(fly).add(p);
            // was trails the burst by up to 1.4s, shortening to zero as pop ends, which gives a
            // streak behind it.
            Vector3f was = new Vector3f(dirv).mul(fly - 1.4f * s * (1.0f - pop)).add(p);
            streak(vc, m, at, was, 0.18f * s * (1.0f - pop), RED, RED, 0.5f * (1.0f - pop), 0.0f);
            burst(vc, darkVc, m, at, (0.7f + 0.6f * hash(sd, 4, 113)) * s, pop, sd, 1.0f);
        }

        // sparks falling under gravity, trailing a streak
        int sparks = 10 + Math.round(16.0f * power);
        for (int i = 0; i < sparks; i++) {
            long sd = seed * 77L + i * 13;
            float life = dur * (0.45f + 0.5f * hash(sd, 1, 151));
            float t0 = hash(sd, 2, 151) * 2.0f;
            float u = (age - t0) / life;
            if (u <= 0f || u >= 1.0f) continue;
            Vector3f v = new Vector3f(hash(sd, 3, 151) - 0.5f, hash(sd, 4, 151) - 0.3f, hash(sd, 5, 151) - 0.5f);
            if (fwd != null) v.add(new Vector3f(fwd).mul(0.6f));
            if (v.lengthSquared() < 1.0e-4f) continue;
            v.normalize().mul((0.35f + 0.55f * hash(sd, 6, 151)) * s);
            float tt = age - t0;
            float tb = Math.max(0f, tt - 1.3f);
            // Ballistic path p + v·t − 0.035·s·t² on y. The tail follows 1.3 ticks behind and
            // stays at p until then.
            Vector3f head = new Vector3f(v).mul(tt).add(0f, -0.035f * s * tt * tt, 0f).add(p);
            Vector3f tail = new Vector3f(v).mul(tb).add(0f, -0.035f * s * tb * tb, 0f).add(p);
            float al = 1.0f - smooth((u - 0.5f) / 0.5f);
            streak(vc, m, head, tail, 0.045f * s, WHITE, HOT, al, 0.0f);
            flare(vc, m, head, 0.3f * s, PINK, 0.45f * al);
        }

        // curling wisps spiralling outward
        int wisps = 3 + Math.round(3.0f * power);
        for (int k = 0; k < wisps; k++) {
            long sd = seed * 53L + k * 7;
            float u = age / (dur * (0.6f + 0.3f * hash(sd, 1, 161)));
            if (u >= 1.0f) continue;
            float th0 = (float) (Math.PI * 2.0 * hash(sd, 2, 161));
            float turn = (hash(sd, 3, 161) < 0.5f ? -1f : 1f) * 1.6f;
            float headU = easeOut(u);
            float tailU = Math.max(0f, headU - 0.45f);
            float al = 1.0f - smooth((u - 0.35f) / 0.65f);
            Vector3f prev = null;
            float prevA = 0f;

            for (int j = 0; j <= 8; j++) {
                float w = Mth.lerp(j / 8.0f, tailU, headU);
                float ang = th0 + turn * w;
                float rr = (0.8f + 4.2f * w) * s;
                Vector3f q = new Vector3f(fc[0]).mul(Mth.cos(ang) * rr)
                        .add(new Vector3f(fc[1]).mul(Mth.sin(ang) * rr)).add(p);
                float qa = al * smooth(j / 3.0f);
                if (prev != null) {
                    soft(vc, m, prev, q, 0.25f * s, 0.25f * s, PINK, PINK, 0.4f * prevA, 0.4f * qa);
                    hard(vc, m, prev, q, 0.05f * s, 0.05f * s, HOT, WHITE, prevA, qa, 0.5f);
                }
                prev = q;
                prevA = qa;
            }
        }
    }

    /** Length of the muzzle burst in ticks, growing with power. */
    static float muzzleTicks(float power) {
        // Power 0 gives 7 ticks and power 1 gives 11.
        return 7.0f + 4.0f * power;
    }

    static void muzzle(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f a, Vector3f dir,
                       float age, float power, long seed, float s) {
        // The burst sits 0.25 ahead of a and uses dir as fwd, so debris leans forward. The opening
        // flash lasts 1.5 ticks.
        Vector3f fwd = new Vector3f(dir).normalize();
        Vector3f at = new Vector3f(fwd).mul(0.25f).add(a);
        comicBurst(vc, darkVc, m, at, fwd, s * (0.32f + 0.42f * power), muzzleTicks(power), power, age,
                seed * 7L + 3, 1.5f);
    }

    /**
     * Boom length is BOOM_TICKS plus BOOM_TICKS_MORE × power: 14 ticks at power 0 and 26 at power
     * 1.
     */
    static final float BOOM_TICKS = 14.0f;
    static final float BOOM_TICKS_MORE = 12.0f;

    /** Explosion at the hit point p, set back against dir, with a hoop widening around dir. */
    static void boom(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f p, Vector3f dir,
                     float power, float age, long seed) {
        float dur = BOOM_TICKS + BOOM_TICKS_MORE * power;
        if (age >= dur || age < 0f) return;
        float s = 0.6f + 1.6f * power;
        // Centre moves back along −dir by s, away from the struck surface.
        Vector3f at = new Vector3f(dir).normalize().mul(-1.0f * s).add(p);
        comicBurst(vc, darkVc, m, at, null, s, dur, power, age, seed, 2.0f);
        float r = easeOut(Math.min(1.0f, age / (dur * 0.55f)));
        // The hoop lies perpendicular to dir. It widens to 5s over 55% of dur while thinning and
        // fading.
        hoop(vc, m, at, dir, (1.0f + 4.0f * r) * s, 0.1f * s * (1.0f - r), PINK, 0.75f * (1.0f - r));
    }

    /**
     * Small fizzle that fades as f goes from 0 to 1 and draws nothing once f reaches 1.
     */
    static void puff(VertexConsumer vc, Matrix4f m, Vector3f p, float power, float f) {
        if (f >= 1.0f) return;
        float s = 0.75f + 1.6f * power;
        float k = 1.0f - smooth(f);
        flare(vc, m, p, (1.2f + 1.5f * f) * s, RED, 0.4f * k);
        ring(vc, m, p, (0.4f + 1.4f * easeOut(f)) * s, 0.05f * s, HOT, 0.6f * k);
    }

    /** Charge-up at the face before a blast: flares and a core disc, needle rays converging on it,
     * popping bursts, bolts past a quarter charge, and a star and ring at full charge. */
    static void blastCharge(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f e, Vector3f look,
                            float k, float time, long seed, float alpha) {
        if (alpha <= 0.002f) return;
        Vector3f face = new Vector3f(look).normalize().mul(0.32f).add(e);
        float throb = 1.0f + (0.10f + 0.15f * k) * Mth.sin(time * (2.0f + 3.0f * k));
        flare(vc, m, face, (0.30f + 1.0f * k) * throb, RED, (0.30f + 0.40f * k) * alpha);
        flare(vc, m, face, (0.12f + 0.32f * k) * throb, HOT, (0.50f + 0.50f * k) * alpha);
        disc(vc, m, face, (0.04f + 0.10f * k) * throb, WHITE, alpha);
        // Needle count: 6 to 16 with charge, or 4 in low mode.
        int n = low ? 4 : 6 + Math.round(10.0f * k);

        for (int i = 0; i < n; i++) {
            float life = 6.0f;
            float local = time + i * life / n;
            long bs = (long) Math.floor(local / life);
            // u runs 0..1 over each needle's 6-tick life. The seed changes every life, so each
            // needle starts from a new direction.
            float u = local / life - bs;
            long sd = seed * 7L + i * 131 + bs;
            Vector3f d = new Vector3f(hash(sd, 1, 121) - 0.5f, hash(sd, 2, 121) - 0.5f, hash(sd, 3, 121) - 0.5f);
            if (d.lengthSquared() < 1.0e-4f) continue;
            // Start radius shrinks to 8% of itself over the life, so needles draw inward.
            float r = (0.60f + 1.20f * k) * (1.0f - easeOut(u) * 0.92f);
            Vector3f at = d.normalize().mul(r).add(face);
            Vector3f to = new Vector3f(face).sub(at).mul(0.35f).add(at);
            // The needle runs from its start 35% of the way to the face. It has zero width at the
            // outer end and fades in over the first 30% of its life.
            hard(vc, m, at, to, 0.0f, 0.025f, HOT, WHITE, 0.0f, alpha * smooth(u / 0.3f), 0.5f);
        }

        int bursts = low ? 1 + Math.round(2.0f * k) : 2 + Math.round(6.0f * k);

        for (int i = 0; i < bursts; i++) {
            float life = 4.0f;
            float local = time + i * life / bursts;
            long bs = (long) Math.floor(local / life);
            float pop = local / life - bs;
            long sd = seed * 7919L + i * 131 + bs;
            float r = 0.35f + (0.20f + 0.80f * hash(sd, 1, 51)) * 0.7f * k;
            float th = (float) (Math.PI * 2.0 * hash(sd, 2, 51));
            float ph = (hash(sd, 3, 51) - 0.5f) * 2.2f;
            Vector3f at = new Vector3f(Mth.cos(th) * Mth.cos(ph), Mth.sin(ph) * 0.8f, Mth.sin(th) * Mth.cos(ph)).mul(r).add(face);
            burst(vc, darkVc, m, at, 0.14f + 0.20f * k, pop, sd, alpha);
        }

        if (!low && k > 0.25f) {
            long slot = (long) Math.floor(time / 2.0f);
            // At k just over 0.25 this rounds to 1 bolt; at k = 1 it gives 3.
            int bolts = Math.round(3.0f * k);

            for (int i = 0; i < bolts; i++) {
                long sd = seed * 31L + slot * 7L + i;
                Vector3f d = new Vector3f(hash(sd, 1, 61) - 0.5f, hash(sd, 2, 61) - 0.5f, hash(sd, 3, 61) - 0.5f);
                if (d.lengthSquared() < 1.0e-4f) continue;
                bolt(vc, m, face, d, 0.2f + 0.4f * k, sd, (0.4f + 0.6f * k) * alpha);
            }
        }

        // Drawn only at full charge: a wobbling star and a ring on a 6-tick cycle.
        if (k >= 1.0f) {
            float f = (time % 6.0f) / 6.0f;
            star(vc, m, face, 8, 0.55f + 0.2f * Mth.sin(time), 0.2f, time * 0.2f, 0.3f, seed + (long) (time / 2.0f), WHITE, PINK, alpha);
            ring(vc, m, face, 0.25f + 0.6f * easeOut(f), 0.035f, HOT, (1.0f - f) * alpha);
        }
    }

    /** Warning glow: two flickering eye points, bursts and small lightning around the face, and a star
     * near the end unless {@code dud}. */
    static void warn(VertexConsumer vc, VertexConsumer darkVc, Matrix4f m, Vector3f e, Vector3f look,
                     Vector3f right, float f, float time, long seed, boolean dud) {
        Vector3f face = new Vector3f(look).normalize().mul(0.26f).add(e);
        long slot = (long) Math.floor(time / 1.5f);
        // Decides each 1.5-tick slot whether the eyes are lit, with a chance rising from 30% to
        // 90% as f grows. When unlit they dim to 25%.
        boolean on = hash(seed, slot, 131) < 0.3f + 0.6f * f;
        float k = on ? 1.0f : 0.25f;

        for (int s = -1; s <= 1; s += 2) {
            // Two eye points sit 0.125 either side of the face along right.
            Vector3f eye = new Vector3f(right).mul(s * 0.125f).add(face);
            flare(vc, m, eye, (0.2f + 0.35f * f) * k, RED, 0.6f * k);
            disc(vc, m, eye, 0.045f * k, WHITE, k);
        }

        // One burst at f = 0, up to five at f = 1, each living 3 ticks.
        int bursts = 1 + Math.round(4.0f * f);

        for (int i = 0; i < bursts; i++) {
            float life = 3.0f;
            float local = time + i * life / bursts;
            long bs = (long) Math.floor(local / life);
            float pop = local / life - bs;
            long sd = seed * 6151L + i * 71 + bs;
            float th = (float) (Math.PI * 2.0 * hash(sd, 2, 133));
            float ph = (hash(sd, 3, 133) - 0.5f) * 2.0f;
            float r = 0.3f + 0.4f * hash(sd, 1, 133);
            Vector3f at = new Vector3f(Mth.cos(th) * Mth.cos(ph), Mth.sin(ph), Mth.sin(th) * Mth.cos(ph)).mul(r).add(face);
            burst(vc, darkVc, m, at, 0.18f + 0.15f * f, pop, sd, 1.0f);
        }

        // Lightning appears only while the eyes are lit, 1 to 3 bolts growing in length with f.
        if (!low && on) {
            for (int i = 0, n = 1 + Math.round(2.0f * f); i < n; i++) {
                long sd = seed * 37L + slot * 5L + i;
                Vector3f d = new Vector3f(hash(sd, 1, 135) - 0.5f, hash(sd, 2, 135) - 0.5f, hash(sd, 3, 135) - 0.5f);
                if (d.lengthSquared() < 1.0e-4f) continue;
                d.normalize().mul(0.4f + 0.7f * f);
                lightning(vc, m, new Vector3f(face), new Vector3f(face).add(d), 0.018f, sd, 0.9f, 0);
            }
        }

        // The closing star grows from f = 0.75 to f = 1 unless the warning is a dud.
        if (!dud && f > 0.75f) {
            float g = smooth((f - 0.75f) / 0.25f);
            star(vc, m, face, 12, 1.4f * g, 0.35f * g, time * 0.3f, 0.65f, seed + slot, WHITE, RED, g);
        }
    }

    /**
     * Per-index value source for layer, so each beam layer can compute its width and alpha from
     * the shared per-point arrays.
     */
    private interface Along {
        float at(int index);
    }
}
