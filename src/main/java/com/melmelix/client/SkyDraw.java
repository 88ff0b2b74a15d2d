package com.melmelix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared pieces of the custom skies, all drawn round the camera under a view-only matrix: a
 * gradient dome (radius 100), stars (99), billboard sprites and discs. Directions are given as
 * azimuth (0 = north, -z, growing towards east, +x) and elevation above the horizon, in radians.
 * Blending and depth state are the caller's.
 */
public final class SkyDraw {
    private SkyDraw() {}

    private static final int SLICES = 32;
    private static final int RINGS = 16;

    /** Unit vector of an azimuth and elevation. */
    public static Vector3f dir(float az, float el) {
        float c = Mth.cos(el);
        return new Vector3f(c * Mth.sin(az), Mth.sin(el), -c * Mth.cos(az));
    }

    /**
     * The corners of a square of half size h centred on c and facing the camera at the origin,
     * in the order bottom left, bottom right, top right, top left.
     */
    public static Vector3f[] billboard(Vector3f c, float h) {
        Vector3f n = new Vector3f(c).normalize();
        // Up is world Y unless the point is straight above or below, where x is used instead.
        Vector3f ref = Math.abs(n.y) > 0.999f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Vector3f right = ref.cross(n, new Vector3f()).normalize().mul(h);
        Vector3f up = new Vector3f(n).cross(right, new Vector3f()).normalize().mul(h);
        return new Vector3f[]{
                new Vector3f(c).sub(right).sub(up), new Vector3f(c).add(right).sub(up),
                new Vector3f(c).add(right).add(up), new Vector3f(c).sub(right).add(up)};
    }

    /**
     * Stars spread evenly over the sky above the height minY (the sine of the lowest elevation):
     * each is {azimuth, elevation, size, brightness}.
     */
    public static float[][] randomStars(RandomSource r, int count, float minY) {
        float[][] out = new float[count][];
        for (int i = 0; i < count; i++) {
            // asin of a uniform height spreads the stars evenly instead of bunching them at the top.
            float y = minY + r.nextFloat() * (1f - minY);
            out[i] = new float[]{
                    r.nextFloat() * Mth.TWO_PI, (float) Math.asin(Mth.clamp(y, -1f, 1f)),
                    0.12f + r.nextFloat() * 0.30f, 0.35f + r.nextFloat() * 0.65f};
        }
        return out;
    }

    /**
     * An opaque gradient dome: below the horizon the below colour, above it the horizon colour
     * blending into the zenith colour.
     */
    public static void dome(Matrix4f m, float[] horizon, float[] zenith, float[] below) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int r = 0; r < RINGS; r++) {
            float e0 = -Mth.HALF_PI + Mth.PI * r / RINGS;
            float e1 = -Mth.HALF_PI + Mth.PI * (r + 1) / RINGS;
            for (int i = 0; i < SLICES; i++) {
                float a0 = Mth.TWO_PI * i / SLICES;
                float a1 = Mth.TWO_PI * (i + 1) / SLICES;
                domePoint(b, m, a0, e0, horizon, zenith, below);
                domePoint(b, m, a1, e0, horizon, zenith, below);
                domePoint(b, m, a1, e1, horizon, zenith, below);
                domePoint(b, m, a0, e1, horizon, zenith, below);
            }
        }
        MeshDraw.draw(b);
    }

    private static void domePoint(BufferBuilder b, Matrix4f m, float az, float el,
                                  float[] horizon, float[] zenith, float[] below) {
        float[] c;
        if (el < 0f) {
            // A short band under the horizon blends into the below colour, so there is no seam.
            float k = Mth.clamp(-el / 0.2f, 0f, 1f);
            c = mix(horizon, below, k);
        } else {
            // sqrt keeps the horizon colour low and lets the zenith colour take most of the sky.
            c = mix(horizon, zenith, (float) Math.sqrt(el / Mth.HALF_PI));
        }
        Vector3f p = dir(az, el).mul(100f);
        b.addVertex(m, p.x, p.y, p.z).setColor(c[0], c[1], c[2], 1f);
    }

    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2])};
    }

    /** The stars at radius 99, white, each at alpha times its brightness. */
    public static void stars(Matrix4f m, float[][] stars, float alpha) {
        if (alpha <= 0f || stars.length == 0) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (float[] s : stars) {
            Vector3f c = dir(s[0], s[1]).mul(99f);
            for (Vector3f p : billboard(c, s[2])) {
                b.addVertex(m, p.x, p.y, p.z).setColor(1f, 1f, 1f, Mth.clamp(alpha * s[3], 0f, 1f));
            }
        }
        MeshDraw.draw(b);
    }

    /** A textured square of half size h at c, facing the camera, tinted and faded. */
    public static void sprite(Matrix4f m, ResourceLocation tex, Vector3f c, float h,
                              float r, float g, float bl, float a) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Vector3f[] q = billboard(c, h);
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            b.addVertex(m, q[i].x, q[i].y, q[i].z).setUv(uv[i][0], uv[i][1])
                    .setColor(r, g, bl, Mth.clamp(a, 0f, 1f));
        }
        MeshDraw.draw(b);
    }

    /** An opaque round disc of radius r at c, facing the camera, in one colour {r, g, b}. */
    public static void disc(Matrix4f m, Vector3f c, float r, float[] rgb) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vector3f[] q = billboard(c, r);
        // Half extents along the square's sides.
        Vector3f right = new Vector3f(q[1]).sub(q[0]).mul(0.5f);
        Vector3f up = new Vector3f(q[3]).sub(q[0]).mul(0.5f);
        int segs = 32;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            Vector3f p0 = new Vector3f(c).add(new Vector3f(right).mul(Mth.cos(a0))).add(new Vector3f(up).mul(Mth.sin(a0)));
            Vector3f p1 = new Vector3f(c).add(new Vector3f(right).mul(Mth.cos(a1))).add(new Vector3f(up).mul(Mth.sin(a1)));
            // Each slice is a quad with its rim corner doubled.
            b.addVertex(m, c.x, c.y, c.z).setColor(rgb[0], rgb[1], rgb[2], 1f);
            b.addVertex(m, p0.x, p0.y, p0.z).setColor(rgb[0], rgb[1], rgb[2], 1f);
            b.addVertex(m, p1.x, p1.y, p1.z).setColor(rgb[0], rgb[1], rgb[2], 1f);
            b.addVertex(m, p1.x, p1.y, p1.z).setColor(rgb[0], rgb[1], rgb[2], 1f);
        }
        MeshDraw.draw(b);
    }
}
