/*
 * Writes textured, coloured quads into a VertexConsumer, four vertices at a time, through one
 * private helper that fills every vertex attribute. spark draws 24 vertices, box 24 and ring 32,
 * so the consumer always receives whole quads. spark and ring map the full 0..1 texture onto each
 * quad. box derives its UVs from coordinates scaled by 1/16 plus a scroll offset. Callers pass
 * coordinates in the space of the given pose.
 */
package com.melmelix.nanotech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Low-level quad helpers; box UVs are world-space (1/16 per unit). */
final class NanoDraw {

    private NanoDraw() {}

    /**
     * Sets position, colour, UV, overlay, light and normal in that order. Both the position and
     * the normal are passed with the pose, so callers give local, untransformed values.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               int r, int g, int b, int a, float u, float v, int light, int overlay,
                               float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v)
          .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /** A 3-axis cross of double-sided quads of half-size {@code h} centred on (x, y, z). */
    static void spark(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float h,
                      int r, int g, int b, int a, int light) {
        // Skips sparks that are almost fully transparent (alpha 2 or less out of 255) or too small
        // to see.
        if (a <= 2 || h <= 0.01f) return;
        int overlay = OverlayTexture.NO_OVERLAY;
        // There are three planes and two faces per plane, with four corners each, giving 24
        // vertices in all.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = 0; sign < 2; sign++) {
                // The back face flips the sign of the normal.
                float sg = sign == 0 ? 1f : -1f;
                // Corner order by idx is (-h,-h), (h,-h), (h,h), (-h,h). The back face walks idx
                // 3,2,1,0 over the same corners.
                for (int c = 0; c < 4; c++) {
                    // reversed winding for the back face
                    int idx = sign == 0 ? c : 3 - c;
                    float u = (idx == 1 || idx == 2) ? h : -h;
                    float v = idx >= 2 ? h : -h;
                    float px = x, py = y, pz = z, nx = 0, ny = 0, nz = 0;
                    // Axis 0 lies in the XY plane with its normal on Z. Axis 1 lies in the ZY
                    // plane with its normal on -X. Axis 2 lies in the XZ plane with its normal on
                    // -Y.
                    if (axis == 0) { px += u; py += v; nz = sg; }
                    else if (axis == 1) { pz += u; py += v; nx = -sg; }
                    else { px += u; pz += v; ny = -sg; }
                    // UV is 0 or 1 by the sign of the corner offset, so the whole texture covers
                    // each plane whatever h is. With h = 0.25, idx 2 has u = v = 0.25 and gets UV
                    // (1,1).
                    vertex(vc, pose, px, py, pz, r, g, b, a, u > 0 ? 1 : 0, v > 0 ? 1 : 0, light, overlay, nx, ny, nz);
                }
            }
        }
    }

    /**
     * Draws the six faces of the axis-aligned box (x0,y0,z0)-(x1,y1,z1). U and V are coordinates
     * divided by 16, so adjacent boxes continue one texture. With x0 = 2 and x1 = 6, the -Z face
     * runs U from 0.125 to 0.375, plus scroll. Side faces shift U by scroll and the bottom and top
     * shift V. Opposite faces shift with the opposite sign.
     */
    static void box(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1,
                    float scroll, int rgb, int a, int light, int overlay) {
        // Only the low 24 bits of rgb are used and alpha comes from a. For example, 0x3399FF
        // unpacks to r = 51, g = 153, b = 255.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float px = 1f / 16f;
        // On all four side faces V comes from height: y1/16 along the top edge and y0/16 along the
        // bottom.
        float uy = y1 * px, vy0 = y0 * px;
        // -Z
        vertex(vc, pose, x0, y1, z0, r, g, b, a, x0 * px + scroll, uy, light, overlay, 0, 0, -1);
        vertex(vc, pose, x1, y1, z0, r, g, b, a, x1 * px + scroll, uy, light, overlay, 0, 0, -1);
        vertex(vc, pose, x1, y0, z0, r, g, b, a, x1 * px + scroll, vy0, light, overlay, 0, 0, -1);
        vertex(vc, pose, x0, y0, z0, r, g, b, a, x0 * px + scroll, vy0, light, overlay, 0, 0, -1);
        // +Z
        vertex(vc, pose, x1, y1, z1, r, g, b, a, x1 * px - scroll, uy, light, overlay, 0, 0, 1);
        vertex(vc, pose, x0, y1, z1, r, g, b, a, x0 * px - scroll, uy, light, overlay, 0, 0, 1);
        vertex(vc, pose, x0, y0, z1, r, g, b, a, x0 * px - scroll, vy0, light, overlay, 0, 0, 1);
        vertex(vc, pose, x1, y0, z1, r, g, b, a, x1 * px - scroll, vy0, light, overlay, 0, 0, 1);
        // -X
        vertex(vc, pose, x0, y1, z1, r, g, b, a, z1 * px + scroll, uy, light, overlay, -1, 0, 0);
        // The X faces take U from z instead of x.
        vertex(vc, pose, x0, y1, z0, r, g, b, a, z0 * px + scroll, uy, light, overlay, -1, 0, 0);
        vertex(vc, pose, x0, y0, z0, r, g, b, a, z0 * px + scroll, vy0, light, overlay, -1, 0, 0);
        vertex(vc, pose, x0, y0, z1, r, g, b, a, z1 * px + scroll, vy0, light, overlay, -1, 0, 0);
        // +X
        vertex(vc, pose, x1, y1, z0, r, g, b, a, z0 * px - scroll, uy, light, overlay, 1, 0, 0);
        vertex(vc, pose, x1, y1, z1, r, g, b, a, z1 * px - scroll, uy, light, overlay, 1, 0, 0);
        vertex(vc, pose, x1, y0, z1, r, g, b, a, z1 * px - scroll, vy0, light, overlay, 1, 0, 0);
        vertex(vc, pose, x1, y0, z0, r, g, b, a, z0 * px - scroll, vy0, light, overlay, 1, 0, 0);
        // -Y
        vertex(vc, pose, x0, y0, z0, r, g, b, a, x0 * px, z0 * px + scroll, light, overlay, 0, -1, 0);
        // The bottom and top faces take U from x and V from z, and the scroll moves V.
        vertex(vc, pose, x1, y0, z0, r, g, b, a, x1 * px, z0 * px + scroll, light, overlay, 0, -1, 0);
        vertex(vc, pose, x1, y0, z1, r, g, b, a, x1 * px, z1 * px + scroll, light, overlay, 0, -1, 0);
        vertex(vc, pose, x0, y0, z1, r, g, b, a, x0 * px, z1 * px + scroll, light, overlay, 0, -1, 0);
        // +Y
        vertex(vc, pose, x0, y1, z1, r, g, b, a, x0 * px, z1 * px - scroll, light, overlay, 0, 1, 0);
        vertex(vc, pose, x1, y1, z1, r, g, b, a, x1 * px, z1 * px - scroll, light, overlay, 0, 1, 0);
        vertex(vc, pose, x1, y1, z0, r, g, b, a, x1 * px, z0 * px - scroll, light, overlay, 0, 1, 0);
        vertex(vc, pose, x0, y1, z0, r, g, b, a, x0 * px, z0 * px - scroll, light, overlay, 0, 1, 0);
    }
    /**
     * Open rectangular band: the four vertical sides of the rectangle (x0, z0)-(x1, z1)
     * between heights y0 and y1, each drawn double-sided.
     */
    static void ring(VertexConsumer vc, PoseStack.Pose pose,
                     float x0, float z0, float x1, float z1, float y0, float y1,
                     int r, int g, int b, int a, int light) {
        // Each row below is one side's edge from start to end at constant height, with a normal in
        // the XZ plane.
        int overlay = OverlayTexture.NO_OVERLAY;
        // each side: start x/z, end x/z, normal x/z
        float[][] quads = {
            { x0, z0, x1, z0, 0f, -1f },
            { x1, z0, x1, z1, 1f, 0f },
            { x1, z1, x0, z1, 0f, 1f },
            { x0, z1, x0, z0, -1f, 0f }
        };
        for (float[] e : quads) {
            // The first quad uses the negated row normal. For x0 < x1 and z0 < z1 that points into
            // the rectangle. Each side stretches the full 0..1 texture whatever its size.
            vertex(vc, pose, e[0], y0, e[1], r, g, b, a, 0f, 0f, light, overlay, -e[4], 0f, -e[5]);
            vertex(vc, pose, e[2], y0, e[3], r, g, b, a, 1f, 0f, light, overlay, -e[4], 0f, -e[5]);
            vertex(vc, pose, e[2], y1, e[3], r, g, b, a, 1f, 1f, light, overlay, -e[4], 0f, -e[5]);
            vertex(vc, pose, e[0], y1, e[1], r, g, b, a, 0f, 1f, light, overlay, -e[4], 0f, -e[5]);
            // double-sided: reversed winding and flipped normal
            vertex(vc, pose, e[0], y1, e[1], r, g, b, a, 0f, 1f, light, overlay, e[4], 0f, e[5]);
            // The second quad reuses the same corners in reverse order, with the row normal
            // pointing outward.
            vertex(vc, pose, e[2], y1, e[3], r, g, b, a, 1f, 1f, light, overlay, e[4], 0f, e[5]);
            vertex(vc, pose, e[2], y0, e[3], r, g, b, a, 1f, 0f, light, overlay, e[4], 0f, e[5]);
            vertex(vc, pose, e[0], y0, e[1], r, g, b, a, 0f, 0f, light, overlay, e[4], 0f, e[5]);
        }
    }
}
