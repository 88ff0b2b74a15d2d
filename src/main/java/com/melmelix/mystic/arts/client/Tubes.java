/*
 * Builds lit filament effects from a centreline of points. tube computes one ring of vertices per
 * point on a parallel-transported frame, colours every vertex through a Shade callback, then emits
 * quads between neighbouring rings. bolt and filament turn per-point half-widths and strengths
 * into layered passes: an optional soft ribbon halo, a tube body or flat strips, and a core ribbon
 * nudged toward the eye; filament also winds helical threads using frames. LateGlow.emissive()
 * picks the mode: when true, strength rides in alpha and the radius is on or off; otherwise the
 * radius shrinks with the square root of strength and alpha stays 1.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Shared tube geometry: a tessellated tube along a centreline, plus the bolt and whip filament looks
 * built from it.
 */
final class Tubes {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private Tubes() {}

    /**
     * Tessellate a tube along {@code pts} with a parallel-transported frame. Quads whose four corners all
     * face away from the eye are skipped. {@code spin0}/{@code spinPer} twist the rings along the length;
     * {@code flat} squashes each ring along the frame normal. With {@code us == null} UVs are constant.
     */
    static void tube(VertexConsumer vc, ArtsDraw.Ctx c, List<Vector3f> pts, float[] radius, float flat,
                     int sides, float spin0, float spinPer, float[] us, float vRepeat, Shade shade) {
        // Fewer than two points gives no segment, and fewer than three sides cannot close a ring,
        // so nothing is drawn.
        int n = pts.size();
        if (n < 2 || sides < 3) return;
        // Read once per call; vert uses it to choose between the real normal and a fixed up
        // normal.
        boolean lit = LateGlow.emissive();
        Vector3f t = new Vector3f();
        Vector3f nn = new Vector3f();
        Vector3f bb = new Vector3f();
        // Every ring is computed before any quad is emitted, because each quad reads two rings and
        // needs the facing value of all four corners.
        float[][] px = new float[n][sides];
        float[][] py = new float[n][sides];
        float[][] pz = new float[n][sides];
        float[][] nx = new float[n][sides];
        float[][] ny = new float[n][sides];
        float[][] nz = new float[n][sides];
        float[][][] col = new float[n][sides][4];
        float[][] face = new float[n][sides];
        Vector3f toEye = new Vector3f();
        Vector3f key = new Vector3f();
        Vector3f d = new Vector3f();
        Vector3f nrm = new Vector3f();
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference over the neighbours, and one-sided at the two
            // ends.
            Vector3f a = pts.get(Math.max(0, i - 1));
            Vector3f bPt = pts.get(Math.min(n - 1, i + 1));
            t.set(bPt).sub(a);
            // Coincident neighbours would normalize a zero vector, so the tangent falls back to
            // +Y.
            if (t.lengthSquared() < 1.0E-12f) t.set(0f, 1f, 0f);
            t.normalize();
            // The first ring seeds its normal as up × tangent, or X × tangent when the tangent is
            // nearly vertical.
            if (i == 0) {
                nn.set(0f, 1f, 0f).cross(t);
                if (nn.lengthSquared() < 1.0E-6f) nn.set(1f, 0f, 0f).cross(t);
                nn.normalize();
            } else {
                // Later rings project the previous normal off the new tangent, so the frame
                // carries over without sudden twisting; if too little remains, it reseeds as on
                // the first ring.
                nn.sub(new Vector3f(t).mul(nn.dot(t)));
                if (nn.lengthSquared() < 1.0E-8f) {
                    nn.set(0f, 1f, 0f).cross(t);
                    if (nn.lengthSquared() < 1.0E-6f) nn.set(1f, 0f, 0f).cross(t);
                }
                nn.normalize();
            }
            bb.set(t).cross(nn).normalize();
            Vector3f p = pts.get(i);
            toEye.set(c.eye).sub(p);
            // When the eye sits on the point, the reversed look vector stands in for the eye
            // direction.
            if (toEye.lengthSquared() < 1.0E-10f) toEye.set(c.look).negate();
            toEye.normalize();
            // Key light: mostly toward the eye, lifted upward and shifted toward c.left. Shade
            // receives nrm·key as its cosToEye argument.
            key.set(toEye).mul(0.55f).add(0f, 0.75f, 0f)
                    .add(c.left.x * 0.3f, c.left.y * 0.3f, c.left.z * 0.3f).normalize();
            // A radius array shorter than the point list reuses its last entry.
            float rr = radius[Math.min(radius.length - 1, i)];
            for (int j = 0; j < sides; j++) {
                // Example: spin0 = 0.6, spinPer = 0.35, sides = 4, ring i = 2, j = 1 gives 0.6 +
                // 0.7 + π/2 ≈ 2.87 rad.
                float ang = spin0 + spinPer * i + j * ((float) Math.PI * 2f) / sides;
                float cs = Mth.cos(ang);
                float sn = Mth.sin(ang);
                // The offset is bb·cos + nn·sin·flat, an ellipse whose nn axis is scaled by flat.
                // The normal puts flat on the bb term, which gives the ellipse's outward normal;
                // flat = 1 makes both a circle.
                d.set(bb).mul(cs).add(nn.x * sn * flat, nn.y * sn * flat, nn.z * sn * flat);
                nrm.set(bb).mul(cs * flat).add(nn.x * sn, nn.y * sn, nn.z * sn).normalize();
                px[i][j] = p.x + d.x * rr;
                py[i][j] = p.y + d.y * rr;
                pz[i][j] = p.z + d.z * rr;
                nx[i][j] = nrm.x;
                ny[i][j] = nrm.y;
                nz[i][j] = nrm.z;
                face[i][j] = nrm.dot(toEye);
                // facing is clamped to zero or more before Shade sees it; Shade writes its colour
                // straight into col[i][j].
                shade.at(i, j, nrm.dot(key), Math.max(0f, face[i][j]), col[i][j]);
            }
        }
        for (int i = 0; i < n - 1; i++) {
            float u0 = us == null ? 0.5f : us[i];
            float u1 = us == null ? 0.5f : us[i + 1];
            for (int j = 0; j < sides; j++) {
                // The last side wraps to index 0, which closes the ring.
                int j1 = (j + 1) % sides;
                // A quad is dropped only if all four corners point clearly away (dot below -0.3),
                // so quads near the silhouette still draw.
                if (face[i][j] < -0.3f && face[i][j1] < -0.3f && face[i + 1][j] < -0.3f
                        && face[i + 1][j1] < -0.3f) continue;
                // v runs from 0 to vRepeat around the ring, and u comes from us for each ring.
                float v0 = us == null ? 0.5f : (j * vRepeat) / sides;
                float v1 = us == null ? 0.5f : ((j + 1) * vRepeat) / sides;
                // Corners go j, j1 on ring i, then j1, j on ring i+1, which walks around the
                // quad's edge.
                vert(vc, c, lit, px[i][j], py[i][j], pz[i][j], nx[i][j], ny[i][j], nz[i][j], u0, v0, col[i][j]);
                vert(vc, c, lit, px[i][j1], py[i][j1], pz[i][j1], nx[i][j1], ny[i][j1], nz[i][j1], u0, v1, col[i][j1]);
                vert(vc, c, lit, px[i + 1][j1], py[i + 1][j1], pz[i + 1][j1], nx[i + 1][j1], ny[i + 1][j1], nz[i + 1][j1], u1, v1, col[i + 1][j1]);
                vert(vc, c, lit, px[i + 1][j], py[i + 1][j], pz[i + 1][j], nx[i + 1][j], ny[i + 1][j], nz[i + 1][j], u1, v0, col[i + 1][j]);
            }
        }
    }

    private static void vert(VertexConsumer vc, ArtsDraw.Ctx c, boolean lit, float x, float y, float z,
                             float nx, float ny, float nz, float u, float v, float[] col) {
        // Shade output is clamped to 0..1 per channel here, so callbacks may overshoot.
        VertexConsumer w = vc.addVertex(c.m, x, y, z)
                .setColor(Mth.clamp(col[0], 0f, 1f), Mth.clamp(col[1], 0f, 1f),
                        Mth.clamp(col[2], 0f, 1f), Mth.clamp(col[3], 0f, 1f))
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880);
        // Without lit, every vertex gets an up normal, so shading across faces stays uniform and
        // the colours come only from Shade.
        if (lit) {
            w.setNormal(c.last, nx, ny, nz);
        } else {
            w.setNormal(c.last, 0f, 1f, 0f);
        }
    }

    /** Per-vertex colour callback; writes RGBA into {@code out}. */
    interface Shade {
        void at(int i, int j, float cosToEye, float facing, float[] out);
    }

    /** Arc length at each centreline point. */
    static float[] lengths(List<Vector3f> pts) {
        // out[0] stays 0. Example: (0,0,0), (3,4,0), (3,4,1) gives 0, 5, 6. An empty list gives an
        // empty array.
        float[] out = new float[pts.size()];
        for (int i = 1; i < out.length; i++) out[i] = out[i - 1] + pts.get(i).distance(pts.get(i - 1));
        return out;
    }

    /** Soft additive colour — {@code pack} folds the strength into the alpha channel, otherwise it is
     *  burned into the RGB brightness with full alpha. */
    static void glowCol(float[] out, float r, float g, float b, float k, boolean pack) {
        // k is clamped to 0..1.5. In pack mode alpha is capped at 1, so anything above 1 is lost;
        // otherwise RGB can reach 1.5× the input.
        k = Mth.clamp(k, 0f, 1.5f);
        if (pack) {
            out[0] = r; out[1] = g; out[2] = b;
            out[3] = Math.min(1f, k);
        } else {
            out[0] = r * k; out[1] = g * k; out[2] = b * k;
            out[3] = 1f;
        }
    }

    /** One lightning bolt: an optional soft halo, a faceted tube body and a hot core line. */
    static void bolt(ArtsDraw.Ctx c, List<Vector3f> pts, ArtsDraw.Bolt b, float[] half, float[] a) {
        int n = pts.size();
        boolean pack = LateGlow.emissive();
        // Only non-thin bolts get a halo: width is twice half times haloWide, and strength is
        // a·halo.
        if (!b.thin && b.halo > 0f) {
            float[] hk = new float[n]; float[] hw = new float[n];
            for (int i = 0; i < n; i++) {
                hk[i] = a[i] * b.halo; hw[i] = half[i] * 2f * b.haloWide;
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 1f, hw, hk, b.body, 1f, 0f);
        }
        // Radius follows the strength; in the pack pipeline alpha carries it instead.
        float[] rim = b.thin ? b.body : b.rim;
        float[] bodyCol = b.body;
        float[] mid = b.mid;
        float[] rad = new float[n];
        for (int i = 0; i < n; i++) {
            // Example without pack: a = 0.25 gives sqrt = 0.5, so the radius is half·0.5. With
            // pack, a ≤ 0.003 collapses the ring to zero radius.
            rad[i] = half[i] * (pack ? (a[i] > 0.003f ? 1f : 0f) : Mth.sqrt(Mth.clamp(a[i], 0f, 1f)));
        }
        float[] alpha = pack ? a : ones(n);
        // With pack, alpha carries strength through the body consumer; otherwise the matter
        // consumer draws the tube opaque at alpha 1.
        VertexConsumer vc = pack ? c.body(ArtsDraw.WHITE) : c.matter(ArtsDraw.WHITE);
        // Lit value below 0.5 blends rim→body, above it body→mid.
        tube(vc, c, pts, rad, 1f, c.low ? 3 : 4, 0.6f, 0.35f, null, 1f, (i, j, light, facing, out) -> {
            // light in -1..1 maps to t in 0..1. The upper branch reaches only u = 0.75 at t = 1,
            // so mid is never reached in full. Example: t = 0.8 gives u = 0.45 between body and
            // mid.
            float t = Mth.clamp(light * 0.5f + 0.5f, 0f, 1f);
            float[] lo = t < 0.5f ? rim : bodyCol;
            float[] hi = t < 0.5f ? bodyCol : mid;
            float u = t < 0.5f ? t * 2f : (t - 0.5f) * 1.5f;
            // Rims darken: facing 0 gives 0.62, and facing 0.5 or more gives 1.
            float edge = 0.62f + 0.38f * Mth.clamp(facing * 2f, 0f, 1f);
            out[0] = Mth.lerp(u, lo[0], hi[0]) * edge;
            out[1] = Mth.lerp(u, lo[1], hi[1]) * edge;
            out[2] = Mth.lerp(u, lo[2], hi[2]) * edge;
            out[3] = alpha[i];
        });
        // Hot core line.
        float[] ck = new float[n];
        for (int i = 0; i < n; i++) ck[i] = a[i] * 0.85f;
        // The core takes 30% of the width on thin bolts and 20% otherwise, with the texture offset
        // doubled.
        core(c, pts, half, ck, b.core, b.thin ? 0.30f : 0.20f, b.uRepeat, b.uOffset * 2f, pack);
    }

    private static float[] ones(int n) {
        float[] out = new float[n];
        Arrays.fill(out, 1f);
        return out;
    }

    /** The hot line down the middle, pulled toward the eye by most of the radius so it sits in front of
     *  the tube. */
    private static void core(ArtsDraw.Ctx c, List<Vector3f> pts, float[] half, float[] a, float[] rgb,
                             float part, float uRepeat, float uOffset, boolean pack) {
        int n = pts.size();
        List<Vector3f> line = new ArrayList<>(n); float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            Vector3f q = pts.get(i);
            // The offset toward the eye is 0.9·half; when the eye sits on the point, the point
            // stays unmoved.
            Vector3f to = new Vector3f(c.eye).sub(q);
            if (to.lengthSquared() > 1.0E-8f) to.normalize().mul(half[i] * 0.9f);
            line.add(new Vector3f(q).add(to));
            // Example: half = 0.1, part = 0.2 gives a width of 0.2·0.2/0.62 ≈ 0.065.
            w[i] = half[i] * 2f * part / 0.62f;
        }
        ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, line, 1f, w, a, rgb,
                uRepeat, uOffset);
    }

    static final ResourceLocation WHIP = MelmeLixMod.id("textures/mystic/arts/whip_strand.png");

    static final ResourceLocation STRAND = MelmeLixMod.id("textures/mystic/arts/crimson_strand.png");
    static final ResourceLocation STRAND_GLOW = MelmeLixMod.id("textures/mystic/arts/crimson_strand_glow.png");

    /** Tunables for one whip filament. */
    static final class Filament {
        /** Base strand half-width, in blocks. {@link MysticConfig#WHIP_WIDTH} scales it. */
        float w = 0.034f;
        /** Screen-size floor, in pixels. */
        float minPx = 1.8f;
        /** Screen-size cap, in pixels. */
        float maxPx = 9f;
        /** 0 fully hot → 1 worn: shifts the strand's colours toward the worn palette. */
        float cool;
        /** Maximum number of threads wound around the strand. */
        int threads = 3;
        /**
         * halo scales the halo ribbon's strength, time drives every scroll and wave below, and
         * seed feeds the per-thread hashes.
         */
        float halo = 0.2f;
        float time;
        long seed;
    }

    /**
     * Hot and worn palettes, blended by Filament.cool through mix.
     */
    private static final float[] HEART = {1.0f, 0.97f, 0.8f};
    private static final float[] HEART_WORN = {1.0f, 0.58f, 0.2f};
    private static final float[] SKIN = {1.0f, 0.5f, 0.15f};
    private static final float[] SKIN_WORN = {0.78f, 0.25f, 0.05f};

    static void filament(ArtsDraw.Ctx c, List<Vector3f> pts, float[] ws, float[] ks, Filament f) {
        int n = pts.size();
        // ws and ks may be null, which reads as 1 at every point.
        if (n < 2) return;
        boolean pack = LateGlow.emissive();
        float bold = ArtsDraw.boldness() * ArtsDraw.cfg(MysticConfig.WHIP_WIDTH, 1.0f);
        float glow = ArtsDraw.cfg(MysticConfig.WHIP_GLOW, 1.0f);
        float[] half = new float[n];
        float[] a = new float[n];
        float[] eye = new float[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            float k = ks == null ? 1f : ks[i];
            float wi = ws == null ? 1f : ws[i];
            // Distance scaled by c.px; multiplying it by the minPx and maxPx pixel counts gives
            // the floor and the cap.
            eye[i] = pts.get(i).distance(c.eye) * c.px;
            // Screen-size floor, tapering with {@code ws}.
            float floor = eye[i] * f.minPx * (0.5f + 0.5f * Math.min(1f, wi));
            // Example: w = 0.034, bold = 1, wi = 1, k = 1 gives 0.034 unless the floor is larger.
            // k above 1 widens the strand by 30% per unit of excess. The cap never drops below the
            // floor.
            half[i] = Math.min(Math.max(f.w * bold * wi * (1f + 0.3f * Math.max(0f, k - 1f)), floor),
                    Math.max(eye[i] * f.maxPx, floor));
            a[i] = Mth.clamp(k, 0f, 1f);
            any |= a[i] > 0.003f;
        }
        // If every strength is at most 0.003, nothing is drawn.
        if (!any) return;
        float[] run = lengths(pts);
        // The total length has a floor of 0.05, which keeps texture repeats from vanishing on very
        // short strands.
        float total = Math.max(0.05f, run[n - 1]);
        float cool = Mth.clamp(f.cool, 0f, 1f);
        float[] heart = mix(HEART, HEART_WORN, cool);
        float[] skin = mix(SKIN, SKIN_WORN, cool);

        // Wide soft halo.
        if (f.halo > 0f && glow > 0.01f) {
            float[] hw = new float[n]; float[] hk = new float[n];
            for (int i = 0; i < n; i++) {
                hw[i] = half[i] * 9f;
                // The halo is nine half-widths wide and dimmed to 40% in pack mode.
                hk[i] = a[i] * f.halo * glow * (pack ? 0.4f : 1f);
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 1f, hw, hk, ArtsDraw.ORANGE, 1f, 0f);
        }

        if (ArtsDraw.volume() && !c.low) {
            // Textured 3D tube, hotter where it faces the eye.
            float[] rad = new float[n];
            float[] us = new float[n];
            for (int i = 0; i < n; i++) {
                rad[i] = half[i] * (pack ? (a[i] > 0.003f ? 1f : 0f) : Mth.sqrt(a[i]));
                // u advances 0.3 per unit of arc length and scrolls backward with time.
                us[i] = run[i] * 0.3f - f.time * 0.06f;
            }
            float[] alpha = pack ? a : ones(n);
            VertexConsumer vc = pack ? c.body(WHIP) : c.matter(WHIP);
            tube(vc, c, pts, rad, 1f, 5, 0.4f, 0f, us, 1f, (i, j, light, facing, out) -> {
                // facing^1.2 blends from skin at the edges to heart where the strand faces the
                // eye.
                float cc = (float) Math.pow(facing, 1.2);
                out[0] = Mth.lerp(cc, skin[0], heart[0]);
                out[1] = Mth.lerp(cc, skin[1], heart[1]);
                out[2] = Mth.lerp(cc, skin[2], heart[2]);
                out[3] = alpha[i];
            });
        } else {
            // Flat fallback: the skin strip, then the heart at half width on top.
            float[] w2 = new float[n];
            // Same width scaling as core, so the strip matches the core's proportions.
            for (int i = 0; i < n; i++) w2[i] = half[i] * 2f / 0.62f;
            VertexConsumer vc = c.body(ArtsDraw.ARC);
            ArtsDraw.strip(vc, c, pts, w2, a, 1f, skin, true, total * 0.6f, -f.time * 0.12f);
            // w2 is halved in place after the first strip, so the heart pass must follow the skin
            // pass.
            for (int i = 0; i < n; i++) w2[i] *= 0.5f;
            ArtsDraw.strip(vc, c, pts, w2, a, 1f, heart, true, total * 0.6f, -f.time * 0.2f);
        }

        // Hot core line, dimming as the strand cools.
        float[] ck = new float[n];
        // Example: cool = 1 leaves a·0.8·0.25 = 0.2·a.
        for (int i = 0; i < n; i++) ck[i] = a[i] * 0.8f * (1f - 0.75f * cool);
        core(c, pts, half, ck, ArtsDraw.HOT, 0.42f, total * 0.5f, -f.time * 0.12f, pack);

        // Threads wound helically around the strand along transported frames.
        int threads = Math.min(f.threads, ArtsDraw.cfg(MysticConfig.WHIP_THREADS, 3) - (c.low ? 1 : 0));
        if (threads <= 0) return;
        Vector3f[] ns = new Vector3f[n];
        Vector3f[] bs = new Vector3f[n];
        frames(pts, ns, bs);
        VertexConsumer tv = c.body(ArtsDraw.ARC);
        float[] tw = new float[n];
        float[] tk = new float[n];
        for (int k = 0; k < threads; k++) {
            // h1 and h2 are fixed for each seed and thread, so threads keep their shape between
            // frames; odd threads wind the opposite way.
            float h1 = ArtsDraw.hash(f.seed, 300L + k);
            float h2 = ArtsDraw.hash(f.seed, 310L + k);
            float way = (k & 1) == 0 ? 1f : -1f;
            // Example: h1 = 0 gives one full turn every 1.3 units of arc length.
            float pitch = Mth.TWO_PI / (1.3f + 1.2f * h1);
            List<Vector3f> thread = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Starting phases are spread evenly, k·2π/threads, then shifted by h2.
                float ang = (run[i] * pitch - f.time * (0.1f + 0.06f * k)) * way + k * Mth.TWO_PI / threads + h2 * 6.28f;
                float open = 0.25f
                        + 0.75f * (0.5f + 0.5f * Mth.sin(run[i] * (0.9f + 0.5f * h2) + k * 2.1f - f.time * 0.08f));
                // Pinches the threads in toward both ends.
                float ends = Mth.sqrt(Math.max(0f, Mth.sin(Mth.PI * i / (n - 1f))));
                // The radial offset is 1.6–3 half-widths plus up to 0.02 of pixel margin, scaled
                // by the breathing open factor and the end pinch.
                float off = (half[i] * (1.6f + 1.4f * h1) + Math.min(0.02f, eye[i] * 6f)) * open
                        * (0.25f + 0.75f * ends);
                float cs = Mth.cos(ang) * off;
                float sn = Mth.sin(ang) * off;
                Vector3f q = pts.get(i);
                thread.add(new Vector3f(q.x + bs[i].x * cs + ns[i].x * sn, q.y + bs[i].y * cs + ns[i].y * sn,
                        q.z + bs[i].z * cs + ns[i].z * sn));
                // The thread width never drops below eye[i], about one pixel.
                tw[i] = Math.max(half[i] * (0.28f + 0.3f * h2), eye[i]) * 2f / 0.62f;
                tk[i] = a[i] * (0.55f + 0.45f * Mth.sin(run[i] * 2.3f - f.time * (0.35f + 0.15f * k) + k * 1.7f));
            }
            // Even threads blend pale toward skin, and odd threads blend gold toward worn skin, as
            // cool rises.
            ArtsDraw.strip(tv, c, thread, tw, tk, 0.95f,
                    (k & 1) == 0 ? mix(ArtsDraw.PALE, SKIN, cool) : mix(ArtsDraw.GOLD, SKIN_WORN, cool), true,
                    total * 0.6f, -f.time * (0.15f + 0.08f * k));
        }
    }

    /**
     * Only three channels are blended; any alpha in the inputs is ignored.
     */
    private static float[] mix(float[] x, float[] y, float u) {
        return new float[]{Mth.lerp(u, x[0], y[0]), Mth.lerp(u, x[1], y[1]), Mth.lerp(u, x[2], y[2])};
    }

    /** Normal + binormal frames along the centreline, for wrapping threads around the band. */
    private static void frames(List<Vector3f> pts, Vector3f[] ns, Vector3f[] bs) {
        // Uses the same projection transport as tube, with the normal normalized on every step.
        int n = pts.size();
        Vector3f t = new Vector3f(); Vector3f nn = new Vector3f(); Vector3f bb = new Vector3f();
        for (int i = 0; i < n; i++) {
            Vector3f pa = pts.get(Math.max(0, i - 1));
            Vector3f pb = pts.get(Math.min(n - 1, i + 1));
            t.set(pb).sub(pa);
            if (t.lengthSquared() < 1.0E-12f) t.set(0f, 1f, 0f);
            t.normalize();
            if (i == 0) {
                nn.set(0f, 1f, 0f).cross(t);
                if (nn.lengthSquared() < 1.0E-6f) nn.set(1f, 0f, 0f).cross(t);
            } else {
                nn.sub(new Vector3f(t).mul(nn.dot(t)));
                if (nn.lengthSquared() < 1.0E-8f) {
                    nn.set(0f, 1f, 0f).cross(t);
                    if (nn.lengthSquared() < 1.0E-6f) nn.set(1f, 0f, 0f).cross(t);
                }
            }
            nn.normalize();
            bb.set(t).cross(nn).normalize();
            // nn and bb are reused on each pass, so copies are stored.
            ns[i] = new Vector3f(nn); bs[i] = new Vector3f(bb);
        }
    }

}
