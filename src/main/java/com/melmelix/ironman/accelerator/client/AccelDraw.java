/*
 * Emits raw quads vertex by vertex into a VertexConsumer for the accelerator's renderer: boxes,
 * cylinders, flat rings and torus arcs are each built from four-vertex quads, and every vertex
 * goes through v(), which applies the pose and the optional floor darkening. Colors arrive as
 * 0xRRGGBB ints and are split into floats by r(), g() and b(). The static ao flag is shared state
 * read by every v() call, so a caller that sets it affects all shapes drawn until it is cleared
 * again. Darkening is judged on the local y passed in, before the pose transform.
 */
package com.melmelix.ironman.accelerator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Quad-emission helpers for {@link AcceleratorRenderer}: boxes, cylinders,
 *  annuli and torus arcs written straight to a {@link VertexConsumer}, with
 *  optional height-based darkening of vertices near the floor. */
final class AccelDraw {
    private AccelDraw() {}

    /** Packed light lookup at a position. */
    @FunctionalInterface
    interface Light {
        /**
         * Called by torus() once per arc step with the centerline point of that step; the returned
         * int is passed straight to setLight.
         */
        int at(float x, float y, float z);
    }

    /**
     * Local y below which vertices start to darken; at or above it colors are left as given.
     */
    private static final float AO_HEIGHT = 0.7f;
    /** When true, vertices below {@code AO_HEIGHT} are darkened toward the floor. */
    static boolean ao = false;

    /** Adds one vertex, darkened near the floor when {@link #ao} is set. */
    static void v(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z,
                              float u, float v, float r, float g, float b, float a,
                              int light, float nx, float ny, float nz) {
        if (ao && y < AO_HEIGHT) {
            // Worked numbers: y = 0 gives h = 0 and factor 0.74; y = 0.35 gives h = 0.5, h(2-h) =
            // 0.75 and factor 0.935; y just under 0.7 approaches 1.0. Negative y clamps h to 0, so
            // 0.74 is the minimum. Alpha is never darkened.
            float h = Math.max(0.0f, y / AO_HEIGHT);
            float ao = 0.74f + 0.26f * h * (2.0f - h); // ease-out toward full brightness at AO_HEIGHT
            r *= ao;
            g *= ao;
            b *= ao;
        }
        c.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /**
     * Channel extractors for a 0xRRGGBB int; the top byte is ignored, so 0xFF8000 gives r 1.0, g
     * 128/255 ≈ 0.502 and b 0.
     */
    static float r(int c) { return ((c >> 16) & 0xFF) / 255.0f; }
    static float g(int c) { return ((c >> 8) & 0xFF) / 255.0f; }
    static float b(int c) { return (c & 0xFF) / 255.0f; }

    /** An axis-aligned box with per-face normals, colored {@code rgb} at the
     *  given {@code alpha}. */
    static void box(VertexConsumer c, PoseStack.Pose pose,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int rgb, float alpha, int light) {
        // Emits 24 vertices, four per face, with planar UVs taken from the coordinates themselves:
        // top and bottom use (x, z), the Z faces (x, y) and the X faces (z, y), so the texture
        // scales with the box size instead of stretching.
        float r = r(rgb);
        float g = g(rgb);
        float b = b(rgb);
        v(c, pose, x0, y1, z0, x0, z0, r, g, b, alpha, light, 0, 1, 0);
        v(c, pose, x0, y1, z1, x0, z1, r, g, b, alpha, light, 0, 1, 0);
        v(c, pose, x1, y1, z1, x1, z1, r, g, b, alpha, light, 0, 1, 0);
        v(c, pose, x1, y1, z0, x1, z0, r, g, b, alpha, light, 0, 1, 0);
        v(c, pose, x0, y0, z1, x0, z1, r, g, b, alpha, light, 0, -1, 0);
        v(c, pose, x0, y0, z0, x0, z0, r, g, b, alpha, light, 0, -1, 0);
        v(c, pose, x1, y0, z0, x1, z0, r, g, b, alpha, light, 0, -1, 0);
        v(c, pose, x1, y0, z1, x1, z1, r, g, b, alpha, light, 0, -1, 0);
        v(c, pose, x1, y1, z0, x1, y1, r, g, b, alpha, light, 0, 0, -1);
        v(c, pose, x1, y0, z0, x1, y0, r, g, b, alpha, light, 0, 0, -1);
        v(c, pose, x0, y0, z0, x0, y0, r, g, b, alpha, light, 0, 0, -1);
        v(c, pose, x0, y1, z0, x0, y1, r, g, b, alpha, light, 0, 0, -1);
        v(c, pose, x0, y1, z1, x0, y1, r, g, b, alpha, light, 0, 0, 1);
        v(c, pose, x0, y0, z1, x0, y0, r, g, b, alpha, light, 0, 0, 1);
        v(c, pose, x1, y0, z1, x1, y0, r, g, b, alpha, light, 0, 0, 1);
        v(c, pose, x1, y1, z1, x1, y1, r, g, b, alpha, light, 0, 0, 1);
        v(c, pose, x0, y1, z0, z0, y1, r, g, b, alpha, light, -1, 0, 0);
        v(c, pose, x0, y0, z0, z0, y0, r, g, b, alpha, light, -1, 0, 0);
        v(c, pose, x0, y0, z1, z1, y0, r, g, b, alpha, light, -1, 0, 0);
        v(c, pose, x0, y1, z1, z1, y1, r, g, b, alpha, light, -1, 0, 0);
        v(c, pose, x1, y1, z1, z1, y1, r, g, b, alpha, light, 1, 0, 0);
        v(c, pose, x1, y0, z1, z1, y0, r, g, b, alpha, light, 1, 0, 0);
        v(c, pose, x1, y0, z0, z0, y0, r, g, b, alpha, light, 1, 0, 0);
        v(c, pose, x1, y1, z0, z0, y1, r, g, b, alpha, light, 1, 0, 0);
    }

    /** An opaque box (alpha 1). */
    static void box(VertexConsumer c, PoseStack.Pose pose,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int rgb, int light) {
        box(c, pose, x0, y0, z0, x1, y1, z1, rgb, 1.0f, light);
    }


    /** A cylinder from {@code a} to {@code b} with {@code segments} sides; U
     *  wraps the circumference, V runs along the length times {@code vScale}.
     *  When {@code caps} is set both ends are closed with fans. */
    static void cylinder(VertexConsumer c, PoseStack.Pose pose,
                                Vector3f a, Vector3f b, float radius, int segments, int rgb, float alpha, int light,
                                float vScale, boolean caps) {
        Vector3f axis = new Vector3f(b).sub(a);
        float length = axis.length();
        // A zero-length axis cannot be normalised, so a degenerate cylinder draws nothing.
        if (length < 0.00001f) {
            return;
        }
        axis.div(length);
        // u and w form an orthonormal frame around the axis. Crossing with the up vector
        // degenerates when the axis is nearly vertical, so X is used instead once |axis.y| reaches
        // 0.9.
        Vector3f u = Math.abs(axis.y) < 0.9f
                ? new Vector3f(0, 1, 0).cross(axis).normalize()
                : new Vector3f(1, 0, 0).cross(axis).normalize();
        Vector3f w = new Vector3f(u).cross(axis).normalize();
        float cr = r(rgb);
        float cg = g(rgb);
        float cb = b(rgb);
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0) * i / segments;
            float a1 = (float) (Math.PI * 2.0) * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // The radial direction at each segment edge doubles as the normal, giving smooth
            // shading around the side.
            float n0x = u.x * c0 + w.x * s0, n0y = u.y * c0 + w.y * s0, n0z = u.z * c0 + w.z * s0;
            float n1x = u.x * c1 + w.x * s1, n1y = u.y * c1 + w.y * s1, n1z = u.z * c1 + w.z * s1;
            float u0 = (float) i / segments, u1 = (float) (i + 1) / segments;
            // V at end b is length times vScale, so with a fixed vScale a cylinder twice as long
            // repeats its texture twice as often.
            float tv = length * vScale;
            v(c, pose, a.x + n0x * radius, a.y + n0y * radius, a.z + n0z * radius, u0, 0, cr, cg, cb, alpha, light, n0x, n0y, n0z);
            v(c, pose, b.x + n0x * radius, b.y + n0y * radius, b.z + n0z * radius, u0, tv, cr, cg, cb, alpha, light, n0x, n0y, n0z);
            v(c, pose, b.x + n1x * radius, b.y + n1y * radius, b.z + n1z * radius, u1, tv, cr, cg, cb, alpha, light, n1x, n1y, n1z);
            v(c, pose, a.x + n1x * radius, a.y + n1y * radius, a.z + n1z * radius, u1, 0, cr, cg, cb, alpha, light, n1x, n1y, n1z);
            // Each cap triangle is written as a quad whose fourth vertex repeats the centre; the
            // end at a faces -axis, and the end at b lists the rim points in reverse order to face
            // +axis. Each segment therefore emits 12 vertices with caps and 4 without; segments of
            // zero or less draws nothing.
            if (caps) {
                float uc = 0.5f, vc = 0.5f, du = 0.5f; // UV disc centred at (0.5, 0.5)
                v(c, pose, a.x, a.y, a.z, uc, vc, cr, cg, cb, alpha, light, -axis.x, -axis.y, -axis.z);
                v(c, pose, a.x + n0x * radius, a.y + n0y * radius, a.z + n0z * radius, uc + c0 * du, vc + s0 * du, cr, cg, cb, alpha, light, -axis.x, -axis.y, -axis.z);
                v(c, pose, a.x + n1x * radius, a.y + n1y * radius, a.z + n1z * radius, uc + c1 * du, vc + s1 * du, cr, cg, cb, alpha, light, -axis.x, -axis.y, -axis.z);
                v(c, pose, a.x, a.y, a.z, uc, vc, cr, cg, cb, alpha, light, -axis.x, -axis.y, -axis.z);
                v(c, pose, b.x, b.y, b.z, uc, vc, cr, cg, cb, alpha, light, axis.x, axis.y, axis.z);
                v(c, pose, b.x + n1x * radius, b.y + n1y * radius, b.z + n1z * radius, uc + c1 * du, vc + s1 * du, cr, cg, cb, alpha, light, axis.x, axis.y, axis.z);
                v(c, pose, b.x + n0x * radius, b.y + n0y * radius, b.z + n0z * radius, uc + c0 * du, vc + s0 * du, cr, cg, cb, alpha, light, axis.x, axis.y, axis.z);
                v(c, pose, b.x, b.y, b.z, uc, vc, cr, cg, cb, alpha, light, axis.x, axis.y, axis.z);
            }
        }
    }

    /** A flat ring centred at (cx, cy) in the plane z = zPlane; {@code front}
     *  selects the side facing -Z. */
    static void annulus(VertexConsumer c, PoseStack.Pose pose,
                               float cx, float cy, float zPlane, float rIn, float rOut, int segments, int rgb, float alpha, int light, boolean front) {
        float cr = r(rgb);
        float cg = g(rgb);
        float cb = b(rgb);
        // One call draws one side only; a ring visible from both sides needs a second call with
        // the other front value.
        float nz = front ? -1 : 1;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0) * i / segments;
            float a1 = (float) (Math.PI * 2.0) * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Outer points a and b and inner points i and j bound one segment; the UVs are the
            // plane coordinates themselves.
            float ax = cx + c0 * rOut, ay = cy + s0 * rOut;
            float bx = cx + c1 * rOut, by = cy + s1 * rOut;
            float ix = cx + c0 * rIn, iy = cy + s0 * rIn;
            float jx = cx + c1 * rIn, jy = cy + s1 * rIn;
            if (front) {
                v(c, pose, ax, ay, zPlane, ax, ay, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, ix, iy, zPlane, ix, iy, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, jx, jy, zPlane, jx, jy, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, bx, by, zPlane, bx, by, cr, cg, cb, alpha, light, 0, 0, nz);
            } else { // mirrored winding for the back face
                v(c, pose, ax, ay, zPlane, ax, ay, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, bx, by, zPlane, bx, by, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, jx, jy, zPlane, jx, jy, cr, cg, cb, alpha, light, 0, 0, nz);
                v(c, pose, ix, iy, zPlane, ix, iy, cr, cg, cb, alpha, light, 0, 0, nz);
            }
        }
    }

    /** A horizontal torus arc of radius {@code bigR} around the origin in the
     *  plane {@code y}, swept from {@code fromAngle} to {@code toAngle}. */
    static void torus(VertexConsumer c, PoseStack.Pose pose,
                             float bigR, float y, float tubeR, float fromAngle, float toAngle, int steps, int sides,
                             int rgb, float alpha, Light light, float vScale) {
        float red = r(rgb);
        float green = g(rgb);
        float blue = b(rgb);
        for (int i = 0; i < steps; i++) {
            // Angles are in radians and interpolated linearly, so the steps are equal slices of
            // the arc; the tube circles the origin in the XZ plane at height y.
            float f0 = fromAngle + (toAngle - fromAngle) * i / steps;
            float f1 = fromAngle + (toAngle - fromAngle) * (i + 1) / steps;
            float c0 = Mth.cos(f0), s0 = Mth.sin(f0);
            float c1 = Mth.cos(f1), s1 = Mth.sin(f1);
            // Light is sampled once per step, at the arc midpoint.
            int arcLight = light.at(bigR * Mth.cos((f0 + f1) * 0.5f), y,
                    bigR * Mth.sin((f0 + f1) * 0.5f));
            // V follows the arc length; U wraps the tube circumference.
            float arcV0 = f0 * bigR * vScale;
            // Both ends are measured from angle zero rather than fromAngle, so separate arcs that
            // meet at the same angle continue the texture without a seam.
            float arcV1 = f1 * bigR * vScale;
            for (int j = 0; j < sides; j++) {
                float t0 = (float) (Math.PI * 2.0) * j / sides;
                float t1 = (float) (Math.PI * 2.0) * (j + 1) / sides;
                float ct0 = Mth.cos(t0), st0 = Mth.sin(t0);
                float ct1 = Mth.cos(t1), st1 = Mth.sin(t1);
                float u0 = (float) j / sides;
                float u1 = (float) (j + 1) / sides;
                corner(c, pose, bigR, y, tubeR, c0, s0, ct0, st0, u0, arcV0, red, green, blue, alpha, arcLight);
                corner(c, pose, bigR, y, tubeR, c0, s0, ct1, st1, u1, arcV0, red, green, blue, alpha, arcLight);
                corner(c, pose, bigR, y, tubeR, c1, s1, ct1, st1, u1, arcV1, red, green, blue, alpha, arcLight);
                corner(c, pose, bigR, y, tubeR, c1, s1, ct0, st0, u0, arcV1, red, green, blue, alpha, arcLight);
            }
        }
    }

    /**
     * Places one vertex on the tube: (ca, sa) picks the point on the centerline circle and (ct,
     * st) the angle around the tube. At ca = 1, sa = 0, ct = 1, st = 0 the normal is (1, 0, 0) and
     * the vertex sits at (bigR + tubeR, y, 0), the outer equator; st = 1 puts it on top at (bigR,
     * y + tubeR, 0).
     */
    private static void corner(VertexConsumer c, PoseStack.Pose pose, float bigR, float y, float tubeR,
            float ca, float sa, float ct, float st, float u, float v, float red, float green, float blue, float alpha, int light) {
        float nx = ct * ca;
        float ny = st;
        float nz = ct * sa;
        v(c, pose, bigR * ca + tubeR * nx, y + tubeR * ny, bigR * sa + tubeR * nz,
                u, v, red, green, blue, alpha, light, nx, ny, nz);
    }

}
