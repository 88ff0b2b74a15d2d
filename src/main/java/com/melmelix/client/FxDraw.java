package com.melmelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Shared immediate-mode geometry for the effect renderers: quads, boxes, cubes, discs, rings and
 * spheres written as full entity vertices (colour, uv, overlay, light, normal). Colours are
 * float[]{r, g, b, a} in 0..1, see {@link #rgba}. Flat shapes lie in the local XY plane facing +z,
 * so after the camera orientation they face the viewer.
 */
public final class FxDraw {
    private FxDraw() {}

    /** A 0xRRGGBB int as {r, g, b, a}; any alpha byte in rgb is ignored. */
    public static float[] rgba(int rgb, float a) {
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a};
    }

    /** One vertex, normal facing +z, no overlay. */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float r, float g, float b, float a, int light) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 0, 1);
    }

    private static void put(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float[] c, int light, int overlay, float nx, float ny, float nz) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(c[0], c[1], c[2], c[3])
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** A square from -half to half in the XY plane, the whole texture on it. */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, float half, float[] rgba, int light) {
        quadUv(vc, pose, -half, -half, half, half, 0, 0, 1, 1, rgba, light);
    }

    /** A rectangle (x0,y0)-(x1,y1) in the XY plane with the texture part (u0,v0)-(u1,v1); v0 at the top. */
    public static void quadUv(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1, float[] rgba, int light) {
        // Counter-clockwise seen from +z, so the quad faces +z.
        put(vc, pose, x0, y0, 0, u0, v1, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
        put(vc, pose, x1, y0, 0, u1, v1, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
        put(vc, pose, x1, y1, 0, u1, v0, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
        put(vc, pose, x0, y1, 0, u0, v0, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
    }

    /** An axis-aligned box (x0,y0,z0)-(x1,y1,z1), six outward faces, each with the whole texture. */
    public static void box(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
            float x1, float y1, float z1, float[] rgba, int light, int overlay) {
        // -z and +z
        put(vc, pose, x1, y0, z0, 0, 1, rgba, light, overlay, 0, 0, -1);
        put(vc, pose, x0, y0, z0, 1, 1, rgba, light, overlay, 0, 0, -1);
        put(vc, pose, x0, y1, z0, 1, 0, rgba, light, overlay, 0, 0, -1);
        put(vc, pose, x1, y1, z0, 0, 0, rgba, light, overlay, 0, 0, -1);
        put(vc, pose, x0, y0, z1, 0, 1, rgba, light, overlay, 0, 0, 1);
        put(vc, pose, x1, y0, z1, 1, 1, rgba, light, overlay, 0, 0, 1);
        put(vc, pose, x1, y1, z1, 1, 0, rgba, light, overlay, 0, 0, 1);
        put(vc, pose, x0, y1, z1, 0, 0, rgba, light, overlay, 0, 0, 1);
        // -x and +x
        put(vc, pose, x0, y0, z0, 0, 1, rgba, light, overlay, -1, 0, 0);
        put(vc, pose, x0, y0, z1, 1, 1, rgba, light, overlay, -1, 0, 0);
        put(vc, pose, x0, y1, z1, 1, 0, rgba, light, overlay, -1, 0, 0);
        put(vc, pose, x0, y1, z0, 0, 0, rgba, light, overlay, -1, 0, 0);
        put(vc, pose, x1, y0, z1, 0, 1, rgba, light, overlay, 1, 0, 0);
        put(vc, pose, x1, y0, z0, 1, 1, rgba, light, overlay, 1, 0, 0);
        put(vc, pose, x1, y1, z0, 1, 0, rgba, light, overlay, 1, 0, 0);
        put(vc, pose, x1, y1, z1, 0, 0, rgba, light, overlay, 1, 0, 0);
        // -y and +y
        put(vc, pose, x0, y0, z0, 0, 0, rgba, light, overlay, 0, -1, 0);
        put(vc, pose, x1, y0, z0, 1, 0, rgba, light, overlay, 0, -1, 0);
        put(vc, pose, x1, y0, z1, 1, 1, rgba, light, overlay, 0, -1, 0);
        put(vc, pose, x0, y0, z1, 0, 1, rgba, light, overlay, 0, -1, 0);
        put(vc, pose, x0, y1, z1, 0, 1, rgba, light, overlay, 0, 1, 0);
        put(vc, pose, x1, y1, z1, 1, 1, rgba, light, overlay, 0, 1, 0);
        put(vc, pose, x1, y1, z0, 1, 0, rgba, light, overlay, 0, 1, 0);
        put(vc, pose, x0, y1, z0, 0, 0, rgba, light, overlay, 0, 1, 0);
    }

    /** A cube centred on the origin, from -half to half. */
    public static void cube(VertexConsumer vc, PoseStack.Pose pose, float half, float[] rgba, int light, int overlay) {
        box(vc, pose, -half, -half, -half, half, half, half, rgba, light, overlay);
    }

    /** A filled disc of radius r in the XY plane, as fan slices (each a quad with a doubled rim corner). */
    public static void disc(VertexConsumer vc, PoseStack.Pose pose, float r, int segs, float[] rgba, int light) {
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            put(vc, pose, 0, 0, 0, 0.5f, 0.5f, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, r * c0, r * s0, 0, 0.5f + 0.5f * c0, 0.5f - 0.5f * s0, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, r * c1, r * s1, 0, 0.5f + 0.5f * c1, 0.5f - 0.5f * s1, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, r * c1, r * s1, 0, 0.5f + 0.5f * c1, 0.5f - 0.5f * s1, rgba, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
        }
    }

    /**
     * A flat ring from rIn to rOut in the XY plane. The texture's u runs uRepeat times round the
     * ring, shifted by uScroll; v runs from the inner edge (colour in) to the outer (colour out).
     */
    public static void ring(VertexConsumer vc, PoseStack.Pose pose, float rIn, float rOut, int segs,
            float uRepeat, float uScroll, float[] in, float[] out, int light) {
        for (int i = 0; i < segs; i++) {
            float t0 = (float) i / segs, t1 = (float) (i + 1) / segs;
            float a0 = Mth.TWO_PI * t0, a1 = Mth.TWO_PI * t1;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float u0 = t0 * uRepeat + uScroll, u1 = t1 * uRepeat + uScroll;
            put(vc, pose, rIn * c0, rIn * s0, 0, u0, 0, in, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, rOut * c0, rOut * s0, 0, u0, 1, out, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, rOut * c1, rOut * s1, 0, u1, 1, out, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
            put(vc, pose, rIn * c1, rIn * s1, 0, u1, 0, in, light, OverlayTexture.NO_OVERLAY, 0, 0, 1);
        }
    }

    /**
     * A UV sphere of radius r: slices round the y axis, stacks from pole to pole. The texture
     * repeats uRepeat times round and vRepeat times top to bottom, u shifted by uScroll.
     */
    public static void sphere(VertexConsumer vc, PoseStack.Pose pose, float r, int slices, int stacks,
            float uRepeat, float vRepeat, float uScroll, float[] rgba, int light) {
        for (int j = 0; j < stacks; j++) {
            float p0 = Mth.PI * j / stacks, p1 = Mth.PI * (j + 1) / stacks;
            float y0 = Mth.cos(p0), y1 = Mth.cos(p1), w0 = Mth.sin(p0), w1 = Mth.sin(p1);
            float v0 = (float) j / stacks * vRepeat, v1 = (float) (j + 1) / stacks * vRepeat;
            for (int i = 0; i < slices; i++) {
                float t0 = (float) i / slices, t1 = (float) (i + 1) / slices;
                float c0 = Mth.cos(Mth.TWO_PI * t0), s0 = Mth.sin(Mth.TWO_PI * t0);
                float c1 = Mth.cos(Mth.TWO_PI * t1), s1 = Mth.sin(Mth.TWO_PI * t1);
                float u0 = t0 * uRepeat + uScroll, u1 = t1 * uRepeat + uScroll;
                sv(vc, pose, r, w0 * c0, y0, w0 * s0, u0, v0, rgba, light);
                sv(vc, pose, r, w0 * c1, y0, w0 * s1, u1, v0, rgba, light);
                sv(vc, pose, r, w1 * c1, y1, w1 * s1, u1, v1, rgba, light);
                sv(vc, pose, r, w1 * c0, y1, w1 * s0, u0, v1, rgba, light);
            }
        }
    }

    /** A sphere vertex from its unit direction, which is also its normal. */
    private static void sv(VertexConsumer vc, PoseStack.Pose pose, float r, float nx, float ny, float nz,
            float u, float v, float[] c, int light) {
        put(vc, pose, nx * r, ny * r, nz * r, u, v, c, light, OverlayTexture.NO_OVERLAY, nx, ny, nz);
    }
}
