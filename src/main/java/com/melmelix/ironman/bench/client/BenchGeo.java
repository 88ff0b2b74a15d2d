package com.melmelix.ironman.bench.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * The bench's drawing and easing helpers: eases, colours as {r, g, b, a}, and flat or boxed
 * shapes painted from the bench atlas (plain shapes use its "white" sprite). Everything is in the
 * bench frame, in blocks.
 */
public final class BenchGeo {
    private BenchGeo() {}

    // ---- easing -----------------------------------------------------------------

    /** Smoothstep of t clamped to 0..1. */
    public static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Quadratic ease-in of t clamped to 0..1. */
    public static float easeIn(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t;
    }

    /** Quadratic ease-out of t clamped to 0..1. */
    public static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t);
    }

    /** Ease-out with a small overshoot past 1 before settling, for t clamped to 0..1. */
    public static float back(float t) {
        t = Mth.clamp(t, 0f, 1f) - 1f;
        float c1 = 1.70158f, c3 = c1 + 1f;
        return 1f + c3 * t * t * t + c1 * t * t;
    }

    /**
     * The fraction of the remaining distance covered in {@code dt} seconds when closing in with
     * time constant {@code tau} seconds; 0 for no time, 1 for no tau.
     */
    public static float approach(float dt, float tau) {
        if (tau <= 0f) return 1f;
        return 1f - (float) Math.exp(-Math.max(0f, dt) / tau);
    }

    /** A small depth bias for the n-th piece, so coplanar pieces don't fight. */
    public static float pieceBias(int n) {
        return (Math.floorMod(n, 16)) * 0.00015f;
    }

    // ---- colours ----------------------------------------------------------------

    /** {@code rgb} at the given alpha. */
    public static float[] rgba(int rgb, float alpha) {
        return rgba(rgb, 1f, alpha);
    }

    /** {@code rgb} scaled by {@code k}, at the given alpha. */
    public static float[] rgba(int rgb, float k, float alpha) {
        return new float[] {(rgb >> 16 & 255) / 255f * k, (rgb >> 8 & 255) / 255f * k, (rgb & 255) / 255f * k, alpha};
    }

    // ---- shapes -----------------------------------------------------------------

    /**
     * A model piece: its cubes with their own uv. {@code which} 0 draws the plain cubes and 1 the
     * glowing ones; {@code both} draws every cube.
     */
    public static void piece(VertexConsumer vc, PoseStack.Pose p, BenchModels.Piece model, int which,
                             float[] colour, int light, boolean both) {
        piece(vc, p, model, which, colour, light, both, 0f);
    }

    /** As {@link #piece}, lifted by a small depth {@code bias}. */
    public static void piece(VertexConsumer vc, PoseStack.Pose p, BenchModels.Piece model, int which,
                             float[] colour, int light, boolean both, float bias) {
        for (BenchModels.Cube c : model.cubes()) {
            if (!both && c.glow() != (which == 1)) continue;
            float[] uv = c.uv();
            float x0 = c.x0(), y0 = c.y0() + bias, z0 = c.z0(), x1 = c.x1(), y1 = c.y1() + bias, z1 = c.z1();
            // Faces in the order down, up, north, south, west, east; four uv values each.
            quad(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, uv, 0, colour, light);
            quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, uv, 4, colour, light);
            quad(vc, p, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, uv, 8, colour, light);
            quad(vc, p, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, uv, 12, colour, light);
            quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, uv, 16, colour, light);
            quad(vc, p, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, uv, 20, colour, light);
        }
    }

    /** A plain box from (x0, y0, z0) to (x1, y1, z1); {@code shade} darkens its sides. */
    public static void solid(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                             float x1, float y1, float z1, float[] rgba, int light, boolean shade) {
        float[] w = BenchModels.sprite("white");
        float[] side = shade ? new float[] {rgba[0] * 0.8f, rgba[1] * 0.8f, rgba[2] * 0.8f, rgba[3]} : rgba;
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, w, rgba, light);
        quad(vc, p, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, w, side, light);
        quad(vc, p, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, w, side, light);
        quad(vc, p, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, w, side, light);
        quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, w, side, light);
        quad(vc, p, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, w, side, light);
    }

    /**
     * A bar from (x0, y0, z0) to (x1, y1, z1): half width {@code w} across, half height {@code h}
     * up; {@code shade} darkens its sides.
     */
    public static void bar(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                           float x1, float y1, float z1, float w, float h, float[] rgba, int light, boolean shade) {
        float dx = x1 - x0, dz = z1 - z0, len = Mth.sqrt(dx * dx + dz * dz);
        // Across is horizontal and square to the bar; a vertical bar takes x as across.
        float ax = len < 1e-5f ? w : -dz / len * w, az = len < 1e-5f ? 0f : dx / len * w;
        float[] s = BenchModels.sprite("white");
        float[] side = shade ? new float[] {rgba[0] * 0.8f, rgba[1] * 0.8f, rgba[2] * 0.8f, rgba[3]} : rgba;
        // top and bottom
        quad(vc, p, x0 - ax, y0 + h, z0 - az, x0 + ax, y0 + h, z0 + az, x1 + ax, y1 + h, z1 + az, x1 - ax, y1 + h, z1 - az,
                0, 1, 0, s, rgba, light);
        quad(vc, p, x0 + ax, y0 - h, z0 + az, x0 - ax, y0 - h, z0 - az, x1 - ax, y1 - h, z1 - az, x1 + ax, y1 - h, z1 + az,
                0, -1, 0, s, side, light);
        // the two long sides
        quad(vc, p, x0 + ax, y0 + h, z0 + az, x0 + ax, y0 - h, z0 + az, x1 + ax, y1 - h, z1 + az, x1 + ax, y1 + h, z1 + az,
                ax, 0, az, s, side, light);
        quad(vc, p, x1 - ax, y1 + h, z1 - az, x1 - ax, y1 - h, z1 - az, x0 - ax, y0 - h, z0 - az, x0 - ax, y0 + h, z0 - az,
                -ax, 0, -az, s, side, light);
    }

    /**
     * A flat decal lying at height y, centred on (cx, cz): half extents hw across and hd along,
     * turned {@code rot} radians about up, painted with {@code sprite}.
     */
    public static void decal(VertexConsumer vc, PoseStack.Pose p, float cx, float y, float cz, float hw, float hd,
                             float rot, float[] sprite, float[] rgba, int light) {
        float c = Mth.cos(rot), s = Mth.sin(rot);
        float ux = c * hw, uz = -s * hw, vx = s * hd, vz = c * hd;
        quad(vc, p, cx - ux - vx, y, cz - uz - vz, cx - ux + vx, y, cz - uz + vz,
                cx + ux + vx, y, cz + uz + vz, cx + ux - vx, y, cz + uz - vz, 0, 1, 0, sprite, rgba, light);
    }

    /**
     * A flat arc lying at height y around (cx, cz), from radius r0 out to r1, from angle a0 to a1
     * (radians), in {@code segs} steps.
     */
    public static void arc(VertexConsumer vc, PoseStack.Pose p, float cx, float y, float cz, float r0, float r1,
                           float a0, float a1, int segs, float[] rgba, int light) {
        float[] s = BenchModels.sprite("white");
        int n = Math.max(1, segs);
        for (int i = 0; i < n; i++) {
            float b0 = Mth.lerp((float) i / n, a0, a1), b1 = Mth.lerp((float) (i + 1) / n, a0, a1);
            float c0 = Mth.cos(b0), s0 = Mth.sin(b0), c1 = Mth.cos(b1), s1 = Mth.sin(b1);
            quad(vc, p, cx + c0 * r0, y, cz + s0 * r0, cx + c0 * r1, y, cz + s0 * r1,
                    cx + c1 * r1, y, cz + s1 * r1, cx + c1 * r0, y, cz + s1 * r0, 0, 1, 0, s, rgba, light);
        }
    }

    /** A camera-facing sprite of half size {@code size} at (x, y, z); right and up face the viewer. */
    public static void sprite(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float size,
                              float[] sprite, float[] rgba, int light, float[] right, float[] up) {
        float rx = right[0] * size, ry = right[1] * size, rz = right[2] * size;
        float ux = up[0] * size, uy = up[1] * size, uz = up[2] * size;
        quad(vc, p, x - rx + ux, y - ry + uy, z - rz + uz, x - rx - ux, y - ry - uy, z - rz - uz,
                x + rx - ux, y + ry - uy, z + rz - uz, x + rx + ux, y + ry + uy, z + rz + uz,
                0, 1, 0, sprite, rgba, light);
    }

    // ---- vertices ---------------------------------------------------------------

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float[] uv, float[] rgba, int light) {
        quad(vc, p, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz, uv, 0, rgba, light);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float[] uv, int at, float[] rgba, int light) {
        float u0 = uv[at], v0 = uv[at + 1], u1 = uv[at + 2], v1 = uv[at + 3];
        vertex(vc, p, ax, ay, az, u0, v0, nx, ny, nz, rgba, light);
        vertex(vc, p, bx, by, bz, u0, v1, nx, ny, nz, rgba, light);
        vertex(vc, p, cx, cy, cz, u1, v1, nx, ny, nz, rgba, light);
        vertex(vc, p, dx, dy, dz, u1, v0, nx, ny, nz, rgba, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, float[] rgba, int light) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor(rgba[0], rgba[1], rgba[2], rgba[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
