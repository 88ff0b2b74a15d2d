package com.melmelix.ironman.workshop.cm.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Plain shapes for the completion sets' bench pieces, textured from one atlas of square cells:
 * boxes, blocks, rings and flat decals, in the caller's pixel space. A {@code cell} picks the
 * atlas cell a shape is painted with; a tint is {r, g, b, a}.
 */
public final class CmDraw {
    private CmDraw() {}

    /** The shared atlas of the completion pieces. */
    public static final ResourceLocation ATLAS = MelmeLixMod.id("textures/bench/cm_atlas.png");

    /** Untinted. */
    public static final float[] WHITE = {1f, 1f, 1f, 1f};

    /** Cells per atlas row, and the pixel size of one cell. */
    private static final int CELLS = 8;
    private static final float CELL_PX = 32f;

    /** A grey tint: {@code shade} on every channel. */
    public static float[] tint(float shade, float alpha) {
        return new float[] {shade, shade, shade, alpha};
    }

    /** A colour tint: {@code rgb} scaled by {@code k}. */
    public static float[] tint(int rgb, float k, float alpha) {
        return new float[] {(rgb >> 16 & 255) / 255f * k, (rgb >> 8 & 255) / 255f * k, (rgb & 255) / 255f * k, alpha};
    }

    /** Moves to a bench authoring point: x across, y up, z away from the front. */
    public static void at(PoseStack pose, float x, float y, float z) {
        pose.translate(x, y, -z);
    }

    /** A box from (x0, y0, z0) to (x1, y1, z1), every face painted with the whole cell. */
    public static void box(VertexConsumer vc, PoseStack pose, int cell, float x0, float y0, float z0,
                           float x1, float y1, float z1, float[] tint, int light) {
        float u0 = u(cell), v0 = v(cell), u1 = u0 + 1f / CELLS, v1 = v0 + 1f / CELLS;
        PoseStack.Pose p = pose.last();
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, u0, v0, u1, v1, tint, light);
        quad(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, u0, v0, u1, v1, tint, light);
        quad(vc, p, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, 0, 0, -1, u0, v0, u1, v1, tint, light);
        quad(vc, p, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, 0, 0, 1, u0, v0, u1, v1, tint, light);
        quad(vc, p, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, -1, 0, 0, u0, v0, u1, v1, tint, light);
        quad(vc, p, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, 1, 0, 0, u0, v0, u1, v1, tint, light);
    }

    /** A block standing on y, centred on (cx, cz), {@code h} tall with half extents hx, hz. */
    public static void block(VertexConsumer vc, PoseStack pose, int cell, float cx, float y, float cz,
                             float hx, float h, float hz, float[] tint, int light) {
        box(vc, pose, cell, cx - hx, y, cz - hz, cx + hx, y + h, cz + hz, tint, light);
    }

    /**
     * A flat ring standing on y, centred on (cx, cz): outer radius {@code r}, {@code width} wide,
     * {@code h} tall, cut into {@code segments} of which the first {@code shown} are drawn.
     */
    public static void ring(VertexConsumer vc, PoseStack pose, int cell, float cx, float y, float cz,
                            float r, float width, float h, int segments, int shown, float[] tint, int light) {
        float u0 = u(cell), v0 = v(cell), u1 = u0 + 1f / CELLS, v1 = v0 + 1f / CELLS;
        float ri = Math.max(0f, r - width), y1 = y + h;
        PoseStack.Pose p = pose.last();
        int n = Math.min(shown, segments);
        for (int i = 0; i < n; i++) {
            float a0 = Mth.TWO_PI * i / segments, a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float ox0 = cx + c0 * r, oz0 = cz + s0 * r, ox1 = cx + c1 * r, oz1 = cz + s1 * r;
            float ix0 = cx + c0 * ri, iz0 = cz + s0 * ri, ix1 = cx + c1 * ri, iz1 = cz + s1 * ri;
            float nx = Mth.cos((a0 + a1) / 2f), nz = Mth.sin((a0 + a1) / 2f);
            quad(vc, p, ix0, y1, iz0, ix1, y1, iz1, ox1, y1, oz1, ox0, y1, oz0, 0, 1, 0, u0, v0, u1, v1, tint, light);
            quad(vc, p, ox0, y, oz0, ox1, y, oz1, ix1, y, iz1, ix0, y, iz0, 0, -1, 0, u0, v0, u1, v1, tint, light);
            quad(vc, p, ox0, y1, oz0, ox1, y1, oz1, ox1, y, oz1, ox0, y, oz0, nx, 0, nz, u0, v0, u1, v1, tint, light);
            quad(vc, p, ix1, y1, iz1, ix0, y1, iz0, ix0, y, iz0, ix1, y, iz1, -nx, 0, -nz, u0, v0, u1, v1, tint, light);
        }
    }

    /**
     * A flat, upward decal from (x0, z0) to (x1, z1) at height y, painted with the part
     * (u0, v0)-(u1, v1) of the cell, in the cell's pixels.
     */
    public static void decal(VertexConsumer vc, PoseStack pose, int cell, float x0, float z0, float x1, float z1,
                             float y, float u0, float v0, float u1, float v1, float[] tint, int light) {
        float cu = u(cell), cv = v(cell), k = 1f / CELLS / CELL_PX;
        quad(vc, pose.last(), x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, 0, 1, 0,
                cu + u0 * k, cv + v0 * k, cu + u1 * k, cv + v1 * k, tint, light);
    }

    private static float u(int cell) {
        return (cell % CELLS) / (float) CELLS;
    }

    private static float v(int cell) {
        return (cell / CELLS) / (float) CELLS;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float u0, float v0, float u1, float v1,
                             float[] tint, int light) {
        vertex(vc, p, ax, ay, az, u0, v0, nx, ny, nz, tint, light);
        vertex(vc, p, bx, by, bz, u0, v1, nx, ny, nz, tint, light);
        vertex(vc, p, cx, cy, cz, u1, v1, nx, ny, nz, tint, light);
        vertex(vc, p, dx, dy, dz, u1, v0, nx, ny, nz, tint, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, float[] tint, int light) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor(tint[0], tint[1], tint[2], tint[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
