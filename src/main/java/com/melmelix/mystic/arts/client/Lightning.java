package com.melmelix.mystic.arts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Vector3f;

/**
 * Client-side drawing helpers for lightning bolts: noise, config dials and
 * batched camera-facing strips.
 */
final class Lightning {
    private Lightning() {
    }

    /** The flow texture laid along bolt bodies, tinted by vertex colour. */
    static final ResourceLocation FLOW = MelmeLixMod.id("textures/mystic/arts/balthakk_flow.png");

    /** Base body width of a bolt, scaled by the strand's scale and the width dial. */
    static final float BODY_W = 0.30F;

    /** Flow strips are widened by 1 / FLOW_COVER. */
    private static final float FLOW_COVER = 0.86F;

    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    // ---- lattice noise

    private static float lat(long s, long x, long y) {
        // Lattice value for integer cell corner (x, y); the multiply spreads x before mixing it
        // into the seed so neighbouring columns hash apart.
        return ArtsDraw.hash(s ^ x * 1663821227L, y);
    }

    /** Smooth value noise in [-1, 1]. */
    static float vn2(long s, float x, float y) {
        // Floor rather than a cast so negative coordinates land in the cell below, keeping the
        // noise continuous across zero.
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        float fx = ArtsDraw.smooth(x - x0);
        float fy = ArtsDraw.smooth(y - y0);
        float a = Mth.lerp(fx, lat(s, x0, y0), lat(s, x0 + 1L, y0));
        float b = Mth.lerp(fx, lat(s, x0, y0 + 1L), lat(s, x0 + 1L, y0 + 1L));
        // The hash is taken to lie in [0, 1]; scaling by 2 and shifting by 1 maps it to [-1, 1].
        return Mth.lerp(fy, a, b) * 2.0F - 1.0F;
    }

    /**
     * Value noise in [-1, 1] whose y-interpolation is compressed into the upper
     * 45% of each cell and held flat below, giving banded steps along y.
     * Interpolated linearly along x.
     */
    static float kn2(long s, float x, float y) {
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        float fx = x - x0;
        // g is below 0 for the lower 55% of the cell and reaches 1 at the top; smooth is expected
        // to clamp it, so y0 + 0.3 gives g about -0.56 and holds the lower corner value.
        float g = (y - y0 - 0.55F) / 0.45F;
        float fy = ArtsDraw.smooth(g);
        // Unlike vn2, y is interpolated first and x last, and fx is left unsmoothed, so steps
        // along x are linear ramps.
        float a = Mth.lerp(fy, lat(s, x0, y0), lat(s, x0, y0 + 1L));
        float b = Mth.lerp(fy, lat(s, x0 + 1L, y0), lat(s, x0 + 1L, y0 + 1L));
        return Mth.lerp(fx, a, b) * 2.0F - 1.0F;
    }

    /**
     * Multi-octave jitter along a bolt: d is the distance along it in world
     * units, t the time. Three smooth octaves plus two banded ones.
     */
    static float wander(long s, float d, float t) {
        // Amplitudes sum to 1.415, so the result stays within about [-1.415, 1.415]. Each octave
        // uses its own seed offset so the layers are uncorrelated.
        return vn2(s + 1L, d / 5.5F - t * 0.020F, t * 0.045F) * 0.70F +
                vn2(s + 2L, d / 2.3F - t * 0.050F, t * 0.075F) * 0.32F +
                vn2(s + 3L, d / 0.95F - t * 0.100F, t * 0.140F) * 0.15F +
                kn2(s + 4L, d / 0.62F, t * 0.300F) * 0.17F +
                kn2(s + 5L, d / 0.27F, t * 0.420F) * 0.075F;
    }

    private static float cfg(ModConfigSpec.DoubleValue v) {
        try {
            // Any failure to read the dial, including class-loading trouble, falls back to 1,
            // which leaves the scaled quantity unchanged.
            return (float) MysticConfig.get(v);
        } catch (RuntimeException | LinkageError e) { // config unavailable: neutral value
            return 1.0F;
        }
    }

    /** Configured body width scaled by the global boldness. */
    static float width() {
        return cfg(MysticConfig.BALTHAKK_WIDTH) * ArtsDraw.boldness();
    }

    static float glow() {
        return cfg(MysticConfig.BALTHAKK_GLOW);
    }

    static float sparks() {
        return cfg(MysticConfig.BALTHAKK_SPARKS);
    }

    static float impact() {
        return cfg(MysticConfig.BALTHAKK_IMPACT);
    }

    static int branches() {
        try {
            return MysticConfig.get(MysticConfig.BALTHAKK_BRANCHES);
        } catch (RuntimeException | LinkageError e) {
            // Fallback branch count used when the config cannot be read.
            return 5;
        }
    }

    /** Spark count scaled by the current Sparks dial (0 = none). */
    static int count(float base) {
        float k = sparks();
        // Dials at or below zero give no sparks; otherwise base 8 with a dial of 1.5 gives 12.
        return k <= 0 ? 0 : Math.round(base * k);
    }

    /**
     * Clamps a strip width so that on screen it stays between minPx and maxPx
     * pixels at the point's distance from the eye.
     */
    static float seen(ArtsDraw.Ctx c, Vector3f p, float w, float minPx, float maxPx) {
        float d = p.distance(c.eye);
        // c.px is taken as world size of one pixel per unit of distance, so d * c.px * minPx is
        // the world width that spans minPx pixels.
        float lo = d * c.px * minPx;
        float hi = d * c.px * maxPx;
        // If minPx exceeds maxPx, the upper bound is raised to lo, so the minimum wins.
        return Math.min(Math.max(w, lo), Math.max(hi, lo));
    }

    /**
     * Proximity taper for glow strips: ramps from 0.22 near the eye up to 1 at
     * three blocks away.
     */
    static float near(ArtsDraw.Ctx c, Vector3f p) {
        // At 0.5 blocks the raw value is 0 and clamps to 0.22; at 3 blocks it reaches 1.
        return Mth.clamp((p.distance(c.eye) - 0.5F) / 2.5F, 0.22F, 1.0F);
    }

    private static final class Strand {
        List<Vector3f> pts;
        float[] widths;
        float[] intensities;
        float[] uCoords; // null for filaments
    }

    /**
     * Collects bolt strands and filaments for one frame and draws them in
     * layers: soft glow, flow-textured body, then the solid arc on top.
     */
    static final class Batch {
        private final List<Strand> main = new ArrayList<>();
        private final List<Strand> thin = new ArrayList<>();

        /**
         * pts, wd, k and d must each hold at least pts.size() entries; pts and k are kept by
         * reference until draw, so callers must not reuse them before then.
         */
        void strand(ArtsDraw.Ctx c, List<Vector3f> pts, float[] wd, float[] k, float[] d, float scale, float t) {
            int n = pts.size();
            // A single point gives no segment to draw.
            if (n < 2)
                return;
            float body = BODY_W * scale * width();
            Strand s = new Strand();
            s.pts = pts;
            s.widths = new float[n];
            s.uCoords = new float[n];
            s.intensities = k;
            // Floor of 0.05 keeps the divisor away from zero when width or scale is zero. With
            // body 0.3, rep is 1.92 blocks per texture repeat.
            float rep = Math.max(0.05F, body * 6.4F); // texture repeat length along the bolt
            for (int i = 0; i < n; i++) {
                // The minimum pixel width runs from 5 px at wd 0 up to 10 px at wd 1 or more; the
                // maximum is always 52 px.
                s.widths[i] = seen(c, pts.get(i), body * wd[i], 10.0F * (0.5F + 0.5F * Math.min(1.0F, wd[i])), 52.0F);
                s.uCoords[i] = d[i] / rep - t * 0.110F; // scrolls the texture over time
            }
            main.add(s);
        }

        void filament(ArtsDraw.Ctx c, List<Vector3f> pts, float[] wd, float[] k, float scale) {
            int n = pts.size();
            if (n < 2)
                return;
            float body = BODY_W * scale * width();
            Strand s = new Strand();
            s.pts = pts;
            s.widths = new float[n];
            s.intensities = k;
            for (int i = 0; i < n; i++)
                s.widths[i] = seen(c, pts.get(i), body * wd[i], 2.2F, 20.0F);
            thin.add(s);
        }

        /**
         * Draw order sets the layering: glow first, then body, then arc on top. The lists are
         * cleared afterwards, so each Batch is drawn once per frame.
         */
        void draw(ArtsDraw.Ctx c) {
            if (main.isEmpty() && thin.isEmpty())
                return;
            float glow = glow();
            // 1) the soft afterglow, wide and faded near the eye
            if (glow > 0.01F) {
                VertexConsumer soft = c.glow(ArtsDraw.SOFT);
                for (Strand s : main) {
                    int n = s.pts.size();
                    float[] w = new float[n];
                    float[] k = new float[n];
                    for (int i = 0; i < n; i++) {
                        w[i] = s.widths[i] * 6.0F;
                        // Intensity is capped at 1.5 before fading, so overdriven points cannot
                        // blow out the glow.
                        k[i] = Math.min(1.5F, s.intensities[i]) * 0.26F * glow * near(c, s.pts.get(i));
                    }
                    strip(soft, c, s.pts, w, k, null, ArtsDraw.ORANGE, false);
                }
                for (Strand s : thin) {
                    int n = s.pts.size();
                    float[] w = new float[n];
                    float[] k = new float[n];
                    for (int i = 0; i < n; i++) {
                        w[i] = s.widths[i] * 4.4F;
                        k[i] = Math.min(1.5F, s.intensities[i]) * 0.16F * glow * near(c, s.pts.get(i));
                    }
                    strip(soft, c, s.pts, w, k, null, ArtsDraw.ORANGE, false);
                }
            }
            // 2) the body: the flow texture along the main strands
            if (!main.isEmpty()) {
                VertexConsumer flow = c.body(FLOW);
                for (Strand s : main) {
                    int n = s.pts.size();
                    float[] w = new float[n];
                    float[] k = new float[n];
                    for (int i = 0; i < n; i++) {
                        // Dividing by 0.86 widens the strip by about 16%, so the visible part of
                        // the texture fills the body width.
                        w[i] = s.widths[i] / FLOW_COVER;
                        k[i] = Math.min(1.0F, s.intensities[i]);
                    }
                    strip(flow, c, s.pts, w, k, s.uCoords, WHITE, true);
                }
            }
            // 3) the arc: a HOT core on main strands, GOLD under a slimmer HOT on filaments;
            //    the core widens where intensity exceeds 1
            VertexConsumer arc = c.body(ArtsDraw.ARC);
            for (Strand s : main) {
                int n = s.pts.size();
                float[] w = new float[n];
                float[] k = new float[n];
                for (int i = 0; i < n; i++) {
                    // At intensity 1 or below, the core is about 0.58 of the width (0.36 / 0.62);
                    // at intensity 2 it is about 1.39.
                    w[i] = s.widths[i] * (0.36F + 0.50F * Math.max(0.0F, s.intensities[i] - 1.0F)) / 0.62F;
                    k[i] = Math.min(1.0F, s.intensities[i]);
                }
                strip(arc, c, s.pts, w, k, null, ArtsDraw.HOT, true);
            }
            for (Strand s : thin) {
                int n = s.pts.size();
                float[] w = new float[n];
                float[] k = new float[n];
                for (int i = 0; i < n; i++) {
                    // GOLD underlay at about 1.61 times the filament width; the HOT pass below
                    // scales it by 0.45, to about 0.73.
                    w[i] = s.widths[i] / 0.62F;
                    k[i] = Math.min(1.0F, s.intensities[i]);
                }
                strip(arc, c, s.pts, w, k, null, ArtsDraw.GOLD, true); // GOLD underlay
                for (int i = 0; i < n; i++) { // slimmer HOT on top
                    w[i] *= 0.45F;
                    // Scaled by 1.2 so the thin HOT line saturates before the GOLD beneath it.
                    k[i] = Math.min(1.0F, s.intensities[i] * 1.2F);
                }
                strip(arc, c, s.pts, w, k, null, ArtsDraw.HOT, true);
            }
            main.clear();
            thin.clear();
        }
    }

    /**
     * One camera-facing strip down a chain of world points, one quad per
     * segment. us holds the u texture coordinate per point; null means a
     * constant 0.5. Segments whose both ends have intensity at or below 0.003
     * are skipped.
     */
    static void strip(VertexConsumer vc, ArtsDraw.Ctx c, List<Vector3f> pts,
                      float[] width, float[] ks, float[] us, float[] rgb, boolean solid) {
        int n = pts.size();
        Vector3f t = new Vector3f();
        Vector3f toCam = new Vector3f();
        Vector3f s = new Vector3f();
        float[] sx = new float[n];
        float[] sy = new float[n];
        float[] sz = new float[n];
        for (int i = 0; i < n; i++) {
            // Central-difference tangent, falling back to one-sided at the two ends of the chain.
            Vector3f a = pts.get(Math.max(0, i - 1));
            Vector3f b = pts.get(Math.min(n - 1, i + 1));
            t.set(b).sub(a);
            toCam.set(c.eye).sub(pts.get(i));
            // Side vector perpendicular to both tangent and view ray, so the strip faces the
            // camera.
            t.cross(toCam, s);
            // Tangent parallel to the view ray, or coincident points, leaves no usable side
            // vector, so camera-up is used in its place.
            if (s.lengthSquared() < 1.0e-10F)
                s.set(c.up);
            s.normalize().mul(width[i] * 0.5F);
            sx[i] = s.x;
            sy[i] = s.y;
            sz[i] = s.z;
        }
        float[] ca = null;
        for (int i = 0; i < n - 1; i++) {
            float k0 = ks[i];
            float k1 = ks[i + 1];
            if (k0 <= 0.003F && k1 <= 0.003F) {
                // Resetting ca forces the colour to be recomputed after a gap, rather than reusing
                // the colour from before the skipped run.
                ca = null;
                continue;
            }
            if (ca == null)
                ca = solid ? ArtsDraw.solidCol(rgb, k0) : ArtsDraw.col(rgb, k0);
            float[] cb = solid ? ArtsDraw.solidCol(rgb, k1) : ArtsDraw.col(rgb, k1);
            Vector3f p0 = pts.get(i);
            Vector3f p1 = pts.get(i + 1);
            float u0 = us == null ? 0.5F : us[i];
            float u1 = us == null ? 0.5F : us[i + 1];
            // Four corners in order: the -side edge at v 1, then the +side edge at v 0, forming
            // one quad per segment.
            addStripVertex(vc, c, p0.x - sx[i], p0.y - sy[i], p0.z - sz[i], u0, 1.0F, ca);
            addStripVertex(vc, c, p1.x - sx[i + 1], p1.y - sy[i + 1], p1.z - sz[i + 1], u1, 1.0F, cb);
            addStripVertex(vc, c, p1.x + sx[i + 1], p1.y + sy[i + 1], p1.z + sz[i + 1], u1, 0.0F, cb);
            addStripVertex(vc, c, p0.x + sx[i], p0.y + sy[i], p0.z + sz[i], u0, 0.0F, ca);
            // The end colour carries over as the next segment's start, saving one colour
            // computation per segment.
            ca = cb;
        }
    }

    private static void addStripVertex(VertexConsumer vc, ArtsDraw.Ctx c,
                                       float x, float y, float z, float u, float v, float[] col) {
        vc.addVertex(c.m, x, y, z).setColor(col[0], col[1], col[2], col[3])
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(c.last, 0, 1, 0);
    }
}
