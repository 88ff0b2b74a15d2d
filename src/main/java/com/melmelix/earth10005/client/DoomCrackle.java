package com.melmelix.earth10005.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pixel fire: flat square pixels emitted as quads in a caller-supplied basis
 * (centre {@code c}, axes {@code u} and {@code v}). Colours are solid per pixel and
 * every shape snaps to whole pixels; a null colour draws into the shadow consumer.
 */
public final class DoomCrackle {

    private DoomCrackle() {}

    // --- the palette ----------------------------------------------------------
    public static final float[] PALE = {0.82f, 1.00f, 0.86f}; // brightest core
    public static final float[] HOT  = {0.50f, 1.00f, 0.60f}; // hot body
    public static final float[] GREEN = {0.14f, 0.86f, 0.30f};
    public static final float[] DARK  = {0.05f, 0.60f, 0.16f};
    public static final float[] DEEP  = {0.02f, 0.30f, 0.09f}; // near-black moss

    /**
     * When set, each coloured pixel is emitted twice with opposite winding, both passes
     * using the full vertex format (uv, overlay, light, normal).
     */
    public static boolean emissive = false;

    /** When set, shapes use coarser pixels and fewer elements. */
    public static boolean low = false;

    // --- hash and easing
    public static float hash(long p, long q, long salt) {
        // Mixes the two coordinates and a salt with odd 64-bit multipliers and xor-shifts, then
        // keeps the low 24 bits, giving a value in [0,1) with a step of 1/16777216. The same
        // inputs always return the same value.
        long h = p * 0x9E3779B97F4A7C15L ^ q * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= (h >>> 29); h *= 0xBF58476D1CE4E5B9L; h ^= (h >>> 32);
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }
    public static float smooth(float t) { t = Mth.clamp(t, 0f, 1f); return t * t * (3f - 2f * t); }
    public static float easeOut(float t) { t = Mth.clamp(t, 0f, 1f); float u = 1f - t; return 1f - u * u * u; }
    public static float easeOutBack(float t, float over) {
        t = Mth.clamp(t, 0f, 1f);
        // Back-style ease: equals 0 at t=0 and 1 at t=1, with u=t-1; a larger over gives a bigger
        // overshoot past 1 before settling.
        float u = t - 1f; return 1f + (over + 1f) * u * u * u + over * u * u;
    }

    /** One square pixel at grid cell (i, j) of size {@code px}. {@code col} null draws a
     *  black quad of alpha {@code a} into {@code dk}; otherwise the colour is premultiplied
     *  by {@code a} and drawn into {@code vc}, twice with reversed winding when
     *  {@link #emissive} is set. */
    private static void pixel(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                              Vector3f c, Vector3f u, Vector3f v, int i, int j,
                              float px, float[] col, float a) {
        float x0 = i * px, y0 = j * px, x1 = x0 + px, y1 = y0 + px;
        if (col == null) {
            if (dk == null) return;
            // The shadow quad keeps black colour and carries alpha as its alpha, while coloured
            // pixels instead fold alpha into rgb and draw with alpha 1.
            a = Mth.clamp(a, 0f, 1f);
            corner(dk, m, c, u, v, x0, y0, 0, 0, 0, a, true);
            corner(dk, m, c, u, v, x1, y0, 0, 0, 0, a, true);
            corner(dk, m, c, u, v, x1, y1, 0, 0, 0, a, true);
            corner(dk, m, c, u, v, x0, y1, 0, 0, 0, a, true);
            return;
        }
        if (vc == null) return;
        a = Mth.clamp(a, 0f, 1f);
        float r = col[0] * a, g = col[1] * a, b = col[2] * a;
        // With emissive set, a second pass draws the same quad in reverse corner order so it shows
        // from both sides.
        for (int pass = 0; pass < (emissive ? 2 : 1); pass++) {
            boolean back = pass == 1;
            if (!back) {
                // The front pass uses the full vertex format only when emissive; otherwise
                // position and colour alone, so the consumer's format has to match the flag.
                corner(vc, m, c, u, v, x0, y0, r, g, b, 1f, emissive);
                corner(vc, m, c, u, v, x1, y0, r, g, b, 1f, emissive);
                corner(vc, m, c, u, v, x1, y1, r, g, b, 1f, emissive);
                corner(vc, m, c, u, v, x0, y1, r, g, b, 1f, emissive);
            } else {
                corner(vc, m, c, u, v, x0, y1, r, g, b, 1f, true);
                corner(vc, m, c, u, v, x1, y1, r, g, b, 1f, true);
                corner(vc, m, c, u, v, x1, y0, r, g, b, 1f, true);
                corner(vc, m, c, u, v, x0, y0, r, g, b, 1f, true);
            }
        }
    }

    /** One vertex at local (x, y) in the u,v basis around {@code c}. {@code full} adds a
     *  centred uv, no overlay, full-bright light and an up normal; otherwise position and
     *  colour only. */
    private static void corner(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f u, Vector3f v,
                               float x, float y, float r, float g, float b, float a, boolean full) {
        float px = c.x + u.x * x + v.x * y, py = c.y + u.y * x + v.y * y, pz = c.z + u.z * x + v.z * y;
        if (full) {
            vc.addVertex(m, px, py, pz).setColor(r, g, b, a).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0f, 1f, 0f);
        } else vc.addVertex(m, px, py, pz).setColor(r, g, b, a);
    }

    /** {right, up} axes of a plane facing back along {@code p} toward the origin. */
    public static Vector3f[] facing(Vector3f p) {
        Vector3f n = new Vector3f(p).negate();
        // A zero vector has no direction; it falls back to +z so normalize never divides by zero.
        if (n.lengthSquared() < 1e-8f) n.set(0, 0, 1);
        n.normalize();
        // When the view direction is nearly vertical, world up would be almost parallel to it and
        // the cross product would collapse, so +x is used as the reference instead.
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        return new Vector3f[]{right, n.cross(right, new Vector3f()).normalize()};
    }

    /** A filled disc of square pixels (local (cx,cy), radius {@code r}), interior {@code col},
     *  and a {@code rim} band up to one pixel outside it (skipped when null). */
    private static void disc(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             Vector3f c, Vector3f u, Vector3f v, float cx, float cy,
                             float r, float px, float[] col, float[] rim, float a) {
        // The loop runs a pixel and a half past the radius on each side, enough to cover the rim
        // band out to r + 1.05.
        int lo = (int) Math.floor(-r - 1.5f), hi = (int) Math.ceil(r + 1.5f);
        int bi = Math.round(cx), bj = Math.round(cy);
        for (int i = lo; i <= hi; i++) for (int j = lo; j <= hi; j++) {
            // Distance is taken from the cell centre (i+0.5, j+0.5), so the disc sits half a pixel
            // off the snapped centre.
            float d = Mth.sqrt((i + .5f) * (i + .5f) + (j + .5f) * (j + .5f));
            if (d <= r) pixel(vc, dk, m, c, u, v, bi + i, bj + j, px, col, a);
            else if (rim != null && d <= r + 1.05f) pixel(vc, dk, m, c, u, v, bi + i, bj + j, px, rim, a);
        }
    }

    // =======================================================================
    // PIXEL BURST — a few discs with a shadow interior and a coloured rim, a
    // handful of single-pixel sparks, and sometimes a ring. {@code pop} runs 0..1:
    // an overshooting grow-in over the first 30%, then a shrink.
    // =======================================================================
    public static void burst(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             Vector3f c, Vector3f u, Vector3f v, float size, float pop,
                             long seed, float alpha) { burst(vc, dk, m, c, u, v, size, pop, seed, alpha, PALE, HOT, GREEN); }
    /** As {@link #burst}, with caller-supplied colours. */
    public static void burst(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             Vector3f c, Vector3f u, Vector3f v, float size, float pop,
                             long seed, float alpha, float[] pale, float[] hot, float[] mid) {
        // Pop below 0.3 maps onto 0..1 of an overshooting ease (peaking above 1 before settling),
        // then shrinks from 1 down to 0.2 at pop 1. Example: pop 0.65 gives (0.35/0.7)=0.5, smooth
        // 0.5, so s = 1 - 0.4 = 0.6.
        float s = (pop < 0.30f) ? easeOutBack(pop / 0.30f, 1.8f) : 1f - smooth((pop - 0.30f) / 0.70f) * 0.8f;
        if (s <= 0.02f || alpha <= 0.02f || size <= 0f) return;
        // Pixel size is a ninth or fourteenth of size, so disc is always 4.5 or 7 pixels whatever
        // the size; everything below works in pixel units.
        float px = size / (low ? 9f : 14f), disc = size / px * 0.5f;
        // discs scattered around the centre, rim colour alternating by index
        int cells = 3 + (int) (hash(seed, 1, 0) * (low ? 2 : 4));
        for (int ci = 0; ci < cells; ci++) {
            float ang = (float) (Math.PI * 2) * hash(seed, ci, 2);
            float rad = disc * 0.62f * hash(seed, ci, 3) * s;
            float r = disc * (0.16f + 0.20f * hash(seed, ci, 4)) * s;
            float[] col = ci % 3 == 0 ? hot : mid;
            // Discs pass a null interior colour, so their insides go to the shadow consumer and
            // only the rim is coloured.
            disc(vc, dk, m, c, u, v, Mth.cos(ang) * rad, Mth.sin(ang) * rad, r, px, null, col, alpha);
        }
        // scattered single-pixel sparks
        int sparks = 2 + (int) (hash(seed, 2, 0) * 4);
        for (int si = 0; si < sparks; si++) {
            float ang = (float) (Math.PI * 2) * hash(seed, si, 5);
            float rad = disc * 0.85f * hash(seed, si, 6) * s;
            pixel(vc, dk, m, c, u, v, Math.round(Mth.cos(ang) * rad), Math.round(Mth.sin(ang) * rad), px,
                    si % 2 == 0 ? pale : hot, alpha);
        }
        // sometimes a pixel ring near the edge
        if (hash(seed, 3, 0) < 0.4f) ring(vc, dk, m, c, u, v, disc * 0.9f * s, 0.6f, px, hot, alpha);
    }

    // =======================================================================
    // PIXEL RING — an annulus of flat pixels of one colour at radius {@code r}
    // (half-width {@code w}), both in pixels.
    // =======================================================================
    public static void ring(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                            Vector3f c, Vector3f u, Vector3f v, float r, float w,
                            float px, float[] col, float alpha) {
        if (r <= 0.5f || alpha <= 0.02f) return;
        int ext = (int) Math.ceil(r + w + 1);
        // The half-open range -ext..ext-1 matches the +0.5 cell-centre offset used for distance.
        for (int i = -ext; i < ext; i++) for (int j = -ext; j < ext; j++) {
            float d = Mth.sqrt((i + .5f) * (i + .5f) + (j + .5f) * (j + .5f));
            if (Math.abs(d - r) <= w) pixel(vc, dk, m, c, u, v, i, j, px, col, alpha);
        }
    }

    // =======================================================================
    // CROWN — a pixel-fire blob: a core disc of radius {@code inner} with
    // {@code spikes} tapering flames around it (rotated by {@code rot}), each with a
    // hashed reach. {@code jag} varies the reach, {@code boil} re-rolls it per
    // {@code slot}. Pixels inside {@code hollow} are skipped. The core and flame
    // roots are {@code hot}, the flame body {@code mid}, the outer part {@code tip}.
    // =======================================================================
    public static void crown(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                             Vector3f c, Vector3f u, Vector3f v, int spikes, float outer,
                             float inner, float hollow, float rot, float jag, float boil,
                             long seed, long slot, float px, float[] hot, float[] mid,
                             float[] tip, float alpha) {
        if (alpha <= 0.02f || outer <= 1f || spikes < 3) return;
        // In low mode the spike count drops by a third but never below 5; for example 15 becomes
        // 10 and 6 becomes 5.
        if (low) spikes = Math.max(5, spikes * 2 / 3);
        float[] sa = new float[spikes], sl = new float[spikes];
        float spread = (float) (Math.PI * 2) / spikes, maxR = 0f;
        for (int x = 0; x < spikes; x++) {
            // Each spike sits at its even slot plus up to ±45% of the slot width of hashed jitter.
            sa[x] = rot + spread * x + (hash(seed, x, 141) - .5f) * spread * 0.9f;
            float l = 1f - jag + jag * hash(seed, x, 142);
            // Three in ten spikes get a longer reach, capped at 1.15 times outer.
            if (hash(seed, x, 143) < 0.3f) l = Math.min(1.15f, l + 0.3f);
            // Boil only changes reach when slot changes, so flames re-roll once per time quantum
            // instead of every frame.
            sl[x] = outer * l * (1f + boil * (hash(seed, x, slot + 144) - .5f));
            maxR = Math.max(maxR, sl[x]);
        }
        float half = (float) (Math.PI * 2) / spikes * 0.5f; // half a spike's angular width
        // The grid is sized from the longest spike so that no flame is clipped.
        int ext = (int) Math.ceil(maxR) + 1;
        for (int i = -ext; i < ext; i++) for (int j = -ext; j < ext; j++) {
            float x = i + .5f, y = j + .5f, d = Mth.sqrt(x * x + y * y);
            if (d < hollow) continue;
            if (d > maxR) continue;
            boolean in = d <= inner; float reach = inner;
            if (!in) {
                float th = (float) Mth.atan2(y, x);
                for (int sp = 0; sp < spikes; sp++) {
                    if (d > sl[sp]) continue;
                    // Angle difference is wrapped in degrees to stay inside ±180, then turned back
                    // to radians. The allowed half-width narrows linearly from the core edge to
                    // zero at the spike's reach, which makes the flame taper.
                    if (Math.abs(Mth.wrapDegrees((th - sa[sp]) * (180f / (float) Math.PI))) * ((float) Math.PI / 180f)
                            <= half * (1f - (d - inner) / Math.max(1f, sl[sp] - inner))) { in = true; reach = sl[sp]; break; }
                }
            }
            if (!in) continue;
            // The divisor is floored at 1 so a spike barely longer than the core cannot divide by
            // zero or blow up f.
            float f = (d - inner) / Math.max(1f, reach - inner);
            float[] col = d <= inner ? hot : f < 0.3f ? hot : f < 0.68f ? mid : tip;
            pixel(vc, dk, m, c, u, v, i, j, px, col, alpha);
        }
    }

    // =======================================================================
    // STREAK — a thin rotated line of pixels from radius r0 to r1 along angle a:
    // the radial tongues of the ground burst.
    // =======================================================================
    public static void streak(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                              Vector3f c, Vector3f u, Vector3f v, float a, float r0, float r1,
                              float px, float[] root, float[] tip, float alpha) {
        if (r1 <= r0 || alpha <= 0.02f) return;
        float ca = Mth.cos(a), sa = Mth.sin(a);
        int n = (int) Math.ceil(r1 - r0); int pi = Integer.MIN_VALUE, pj = Integer.MIN_VALUE;
        for (int k = 0; k <= n; k++) {
            float d = r0 + k; int i = Mth.floor(ca * d), j = Mth.floor(sa * d);
            // Several steps can fall in the same cell on steep or short lines; only consecutive
            // repeats are skipped.
            if (i == pi && j == pj) continue; pi = i; pj = j; // skip a cell already drawn
            // About the first 45% of steps use the root colour and the rest use the tip colour.
            float[] col = k < n * 0.45f ? root : tip;
            pixel(vc, dk, m, c, u, v, i, j, px, col, alpha);
        }
    }

    // =======================================================================
    // GROUND BURST — a flat burst on the horizontal plane lasting 20 ticks: a pale
    // flash for the first two ticks, three stacked counter-spinning crowns, two
    // expanding rings, radial streaks for the first half, and bursts popping out
    // around it. Flames re-roll on a two-tick quantum.
    // =======================================================================
    static void groundBurst(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                            Vector3f c, float s, float age, long seed) {
        final float cast = 20f; // lifetime in ticks
        // Age is in ticks; negative ages and anything from tick 20 onward draw nothing, so t
        // always lies in [0,1) below.
        float t = age / cast; if (age < 0 || t >= 1f) return;
        Vector3f gu = new Vector3f(1, 0, 0), gv = new Vector3f(0, 0, 1);
        float px = s * (1f / (low ? 4f : 8f)); // pixel size: 1/8 of the scale (1/4 when low)
        float K = 1f / px; // pixels per unit
        // Floor keeps the quantum constant within each two ticks, so crown flames change on even
        // tick boundaries.
        long slot = (long) Math.floor(age / 2f); // two-tick quantum
        float hollow = 0.5f * s * K;
        float decay = 1f - smooth((t - 0.2f) / 0.8f);
        // opening flash
        if (age < 2f) crown(vc, dk, m, c, gu, gv, 16, 3.4f * s * K, 1f * s * K, hollow, seed * 0.13f,
                0.35f, 0f, seed * 29L, 0L, px, PALE, PALE, HOT, 1f);
        // The pop curves start at staggered ages (0, 0.3 and 0.6 ticks). Before each start the
        // clamped ease returns 0, so that crown has zero outer radius and crown returns early.
        float popA = easeOutBack(age / 2.6f, 2.2f);
        float popB = easeOutBack((age - 0.6f) / 2.2f, 2.6f);
        float popC = easeOutBack((age - 0.3f) / 1.8f, 3f);
        float shrink = 1f - 0.45f * smooth((t - 0.25f) / 0.75f);
        float spin = seed * 0.37f;
        // each layer sits slightly higher so the stacked quads don't fight
        Vector3f midC = new Vector3f(c).add(0, 0.004f, 0);
        Vector3f topC = new Vector3f(c).add(0, 0.008f, 0);
        crown(vc, dk, m, c, gu, gv, 15, 4.2f * s * K * popA * shrink, 1.3f * s * K * popA, hollow, spin + age * 0.05f,
                0.6f, 0.14f, seed * 17L, slot, px, DARK, DARK, DEEP, decay);
        crown(vc, dk, m, midC, gu, gv, 11, 2.9f * s * K * popB * shrink, 0.95f * s * K * popB, hollow,
                -spin * 1.3f - age * 0.09f, 0.5f, 0.16f, seed * 19L, slot, px, HOT, GREEN, DARK, decay);
        float cDecay = 1f - smooth((t - 0.05f) / 0.6f);
        crown(vc, dk, m, topC, gu, gv, 8, 1.5f * s * K * popC * shrink, 0.7f * s * K * popC, hollow,
                spin * 0.7f + age * 0.16f, 0.4f, 0.2f, seed * 23L, slot, px, HOT, GREEN, DARK, cDecay);
        // expanding rings, switched off near their full size
        float r1 = easeOut(Math.min(1f, age / (cast * 0.5f)));
        // Alpha drops straight to 0 once the ring passes 92% of its eased growth, and ring skips
        // drawing at that alpha.
        ring(vc, dk, m, topC, gu, gv, (0.7f + 5.5f * r1) * s * K, 0.8f, px, HOT, r1 < 0.92f ? 1f : 0f);
        // The second ring starts three ticks later and grows over 9 ticks instead of 10.
        float d2 = age - 3f;
        if (d2 > 0f) {
            float r2 = easeOut(Math.min(1f, d2 / (cast * 0.45f)));
            ring(vc, dk, m, topC, gu, gv, (0.6f + 4f * r2) * s * K, 0.6f, px, GREEN, r2 < 0.9f ? 1f : 0f);
        }
        // radial tongues racing outward during the first half
        int tong = low ? 8 : 18;
        float runT = Math.min(1f, age / (cast * 0.45f));
        if (t < 0.5f) {
            for (int i = 0; i < tong; i++) {
                float ang = Mth.TWO_PI * (i + 0.7f * (hash(seed, i, 111) - 0.5f)) / tong;
                float sp = 0.7f + 0.6f * hash(seed, i, 112);
                float run = easeOut(Math.min(1f, runT * sp * 1.3f));
                float head = (1f + 5.5f * sp * run) * s * K;
                float tLen = (1f + 2f * hash(seed, i, 113)) * s * K * (1f - 0.7f * run);
                // The tail start is held at least one pixel outside the hollow, so tongues never
                // draw into the cleared centre.
                streak(vc, dk, m, topC, gu, gv, ang, Math.max(hollow + 1f, head - tLen), head, px, PALE, HOT, 1f);
            }
        }
        // staggered bursts flying out and arcing up, each facing the origin
        int bursts = low ? 5 : 11;
        for (int i = 0; i < bursts; i++) {
            long sd = seed * 1000L + i * 37;
            // Bursts start staggered over the first 30% of the lifetime, and each one lives 12
            // ticks (60% of the lifetime).
            float local = age - i * cast * 0.3f / bursts;
            float pop = local / (cast * 0.6f);
            if (pop <= 0f || pop >= 1f) continue;
            float th = Mth.TWO_PI * hash(sd, 2, 113);
            float fly = (0.9f + (1.2f + 2.2f * hash(sd, 1, 113)) * easeOut(pop)) * s;
            Vector3f at = new Vector3f(c).add(Mth.cos(th) * fly,
                    (0.12f + 0.5f * hash(sd, 3, 113) * Mth.sin(Mth.PI * pop)) * s, Mth.sin(th) * fly);
            Vector3f[] fc = facing(at);
            // Adding floor(local/2) to the seed makes each burst's layout jump every two ticks of
            // its own age.
            burst(vc, dk, m, at, fc[0], fc[1], (0.34f + 0.3f * hash(sd, 4, 113)) * s, pop,
                    sd + (long) Math.floor(local / 2f), 1f);
        }
    }

    // =======================================================================
    // HAND — a crown facing the origin at {@code c}, grown by strength {@code k},
    // with one or two bursts looping around it on their own cycles.
    // =======================================================================
    static void hand(VertexConsumer vc, VertexConsumer dk, Matrix4f m,
                     Vector3f c, float s, float k, float time, long seed) {
        if (k <= 0.02f) return;
        Vector3f[] fc = facing(c);
        // The pixel count across s is fixed at 16 (10 when low), so shape detail does not depend
        // on scale.
        float px = s / (low ? 10f : 16f);
        long slot = (long) Math.floor(time / 2f);
        float cells = s / px;
        crown(vc, dk, m, c, fc[0], fc[1], 9, cells * (0.75f + 0.3f * k), cells * 0.34f, cells * 0.26f, time * 0.05f,
                0.55f, 0.3f, seed * 17L, slot, px, HOT, GREEN, DARK, 1f);
        int n = low ? 1 : 2;
        for (int i = 0; i < n; i++) {
            float life = 7f + 3f * i;
            // The second burst is phase-shifted by 3.7 ticks and runs a 10-tick cycle against the
            // first one's 7. When a cycle wraps, epoch changes, so the burst reappears at a new
            // hashed angle and radius.
            long epoch = (long) Math.floor((time + i * 3.7f) / life); // each cycle gets a fresh seed
            // Time is assumed non-negative: for negative time, % would give a negative pop and
            // burst's ease would clamp it.
            float pop = (time + i * 3.7f) % life / life;
            long sd = seed * 31L + epoch * 7L + i;
            float ang = Mth.TWO_PI * hash(sd, 1, 9);
            float rad = s * (0.7f + 0.5f * hash(sd, 2, 9));
            Vector3f at = new Vector3f(c).add(new Vector3f(fc[0]).mul(Mth.cos(ang) * rad))
                    .add(new Vector3f(fc[1]).mul(Mth.sin(ang) * rad));
            burst(vc, dk, m, at, fc[0], fc[1], s * (0.7f + 0.5f * k), pop, sd + (long) Math.floor(time / 2f), 1f);
        }
    }
}
