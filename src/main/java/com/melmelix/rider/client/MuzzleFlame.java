package com.melmelix.rider.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * A generic fire jet.
 *
 * One jet = a subdivided quadratic Bezier strip from a spawn point along a direction, with a
 * {@code puff} value setting both its length and its width, so more fire means a longer and a
 * wider jet. The end of the curve bends upward and with the wind, so the strip reads as a flame.
 */
public final class MuzzleFlame {

    /** Subdivisions along the jet band. */
    public static final int SEGMENTS = 4;
    /**
     * This value is packed full block light plus full sky light (0xF000F0).
     */
    private static final int FULL_BRIGHT = 15728880;

    private MuzzleFlame() {}

    /** A breath pulse from a clock — clamped at zero and raised to the eighth power so it dips deep.
     *  0..1; the caller decides what it scales. */
    public static float breath(float age, int seed) {
        // Negative half-cycles clamp to 0, and s^8 keeps values near 0 for most of the cycle with
        // a sharp peak. For example, s = 0.9 gives about 0.43. seed offsets the phase of separate
        // jets.
        float s = Math.max(0f, Mth.sin(age * 0.1f + seed * 1.3f));
        float s2 = s * s;
        float s4 = s2 * s2;
        return s4 * s4;
    }

    /**
     * One jet, subdivided as a quadratic Bezier strip.
     *
     * @param x,y,z    spawn point
     * @param dx,dy,dz flame direction (normalized here)
     * @param wx,wy,wz wind that bends the jet's end
     * @param puff     flame size — sets length and width
     * @param w / h    width / length of the jet
     * @param u0 / u1  U range across the strip
     * @param v0 / v1  V range along the strip
     * @param r,g,b,a  tint
     */
    public static void jet(VertexConsumer vc, PoseStack.Pose pose,
                           float x, float y, float z, float dx, float dy, float dz,
                           float wx, float wy, float wz, float puff,
                           float w, float h, float u0, float u1, float v0, float v1,
                           float r, float g, float b, float a) {
        // puff is clamped before use, so a zero or negative puff still draws a tiny jet and a huge
        // puff is capped at 2.4.
        float pf = Mth.clamp(puff, 0.05f, 2.4f);
        float len = h * (float) Math.pow(pf, 0.85);          // length grows with the puff
        float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction cannot be normalized, so the method returns without emitting any
        // vertices.
        if (dl < 1e-5f || len < 1e-4f) return;

        dx /= dl; dy /= dl; dz /= dl;
        float ax = dx, ay = dy + 0.15f, az = dz;             // start direction, tilted slightly upward
        float al = Mth.sqrt(ax * ax + ay * ay + az * az);
        ax /= al; ay /= al; az /= al;

        // Bend direction: forward, lifted upward, pushed by the wind.
        float k = 0.3f + 0.25f * Math.min(pf, 2f);
        float bx = dx * k + wx * 2f;
        float by = dy * k + 0.75f + wy * 2f;
        float bz = dz * k + wz * 2f;
        float bl = Mth.sqrt(bx * bx + by * by + bz * bz);
        // If wind cancels out forward plus lift exactly, the bend falls back to straight up.
        if (bl < 1e-5f) { bx = 0f; by = 1f; bz = 0f; } else { bx /= bl; by /= bl; bz /= bl; }

        float half = len * 0.5f;
        float cx = x + ax * half, cy = y + ay * half, cz = z + az * half;   // control point
        float ex = cx + bx * half, ey = cy + by * half, ez = cz + bz * half; // end point

        // Width grows with the square root of puff while length grows with puff^0.85. At puff 2.4
        // that is about 1.55 times the width and 2.1 times the length.
        float sw = Mth.sqrt(pf);
        float pLx = 0, pLy = 0, pLz = 0, pRx = 0, pRy = 0, pRz = 0, pv = v1;
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS, it = 1f - t;
            float qx = it * it * x + 2f * it * t * cx + t * t * ex;
            float qy = it * it * y + 2f * it * t * cy + t * t * ey;
            float qz = it * it * z + 2f * it * t * cz + t * t * ez;
            // This is half the Bezier derivative. Only its direction matters, for the cross
            // product below.
            float tx = it * (cx - x) + t * (ex - cx);
            float ty = it * (cy - y) + t * (ey - cy);
            float tz = it * (cz - z) + t * (ez - cz);
            // Side axis = position x tangent.
            float sx = qy * tz - qz * ty, sy = qz * tx - qx * tz, sz = qx * ty - qy * tx;
            float sl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            // If position and tangent are parallel, or the point sits at the origin, the side axis
            // falls back to x so the width is not lost.
            if (sl < 1e-6f) { sx = 1f; sy = 0f; sz = 0f; } else { sx /= sl; sy /= sl; sz /= sl; }
            // Width widens from the nozzle and holds once t reaches 1/1.6.
            float ww = w * sw * (0.6f + 0.4f * Mth.sin((float) Math.PI * Math.min(1f, t * 1.6f) * 0.5f)) * 0.5f;
            float lx = qx - sx * ww, ly = qy - sy * ww, lz = qz - sz * ww;
            float rx = qx + sx * ww, ry = qy + sy * ww, rz = qz + sz * ww;
            float v = v1 - (v1 - v0) * t;                    // along-strip V
            // The first sample only seeds the previous edge. Each later one emits a quad of four
            // vertices, so SEGMENTS quads come out in total.
            if (i > 0) {
                vertex(vc, pose, pLx, pLy, pLz, u0, pv, r, g, b, a);
                vertex(vc, pose, pRx, pRy, pRz, u1, pv, r, g, b, a);
                vertex(vc, pose, rx, ry, rz, u1, v, r, g, b, a);
                vertex(vc, pose, lx, ly, lz, u0, v, r, g, b, a);
            }
            pLx = lx; pLy = ly; pLz = lz; pRx = rx; pRy = ry; pRz = rz; pv = v;
        }
    }

    /** Emit one full-bright vertex, transformed by the pose when one is given, untransformed otherwise. */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, float r, float g, float b, float a) {
        // A null pose means the coordinates are already in their final space. Every vertex gets an
        // up normal and full-bright light.
        if (pose != null) {
            vc.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                    .setNormal(pose, 0f, 1f, 0f);
        } else {
            vc.addVertex(x, y, z).setColor(r, g, b, a).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                    .setNormal(0f, 1f, 0f);
        }
    }
}
