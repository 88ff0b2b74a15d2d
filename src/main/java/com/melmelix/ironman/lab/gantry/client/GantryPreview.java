package com.melmelix.ironman.lab.gantry.client;

import com.melmelix.client.FxDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Line-outline previews of the gantry model.
 */
public final class GantryPreview {

    private GantryPreview() {}

    /**
     * The gantry model drawn as box outlines.
     *
     * @param pose    the pose to draw under, left in place
     * @param buffers the buffer source
     * @param light   the light at the preview
     * @param t       the animation time; zero draws the model without sway
     * @param colour  the outline's colour, with its alpha; zero alpha means opaque
     */
    public static void drawPreview(PoseStack pose, MultiBufferSource buffers, int light, float t, int colour) {
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        // The alpha comes from the top byte, so 0x80FFFFFF gives 128/255, about 0.5. A plain RGB
        // int has alpha zero and is drawn opaque.
        float a = ((colour >>> 24) & 0xFF) / 255.0f;
        final float[] c = FxDraw.rgba(colour, a > 0.0f ? a : 1.0f);
        GantryModel.emit(new GantryModel.Sink(pose) {
            @Override public void box(int mat, float x0, float y0, float z0, float x1, float y1, float z1) {
                edges(vc, this.pose.last(), x0, y0, z0, x1, y1, z1, c);
            }
        }, t, t != 0.0f);
    }

    /** A box's twelve edges. */
    private static void edges(VertexConsumer vc, PoseStack.Pose pose,
                              float x0, float y0, float z0, float x1, float y1, float z1, float[] c) {
        float[] xs = {x0, x1}, ys = {y0, y1}, zs = {z0, z1};
        // Each pass of the loop draws one edge along each axis, so the four passes give the twelve
        // edges, each drawn once.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                line(vc, pose, x0, ys[i], zs[j], x1, ys[i], zs[j], c);
                line(vc, pose, xs[i], y0, zs[j], xs[i], y1, zs[j], c);
                line(vc, pose, xs[i], ys[j], z0, xs[i], ys[j], z1, c);
            }
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose,
                             float ax, float ay, float az, float bx, float by, float bz, float[] c) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length edges from flat boxes are skipped, because normalising them would divide by
        // zero.
        if (len < 1.0e-5f) return;
        // Line rendering uses the normal as the line direction, so it must be a unit vector along
        // the edge.
        dx /= len; dy /= len; dz /= len;
        Matrix4f m = pose.pose();
        vc.addVertex(m, ax, ay, az).setColor(c[0], c[1], c[2], c[3]).setNormal(pose, dx, dy, dz);
        vc.addVertex(m, bx, by, bz).setColor(c[0], c[1], c[2], c[3]).setNormal(pose, dx, dy, dz);
    }
}
