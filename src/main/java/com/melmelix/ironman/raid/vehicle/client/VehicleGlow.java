package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Vertex-built emissive primitives (flashes, flames) drawn with the
 * LIGHTNING render type: position/colour only, additive. Shapes are built
 * from three crossing axis planes so they never vanish edge-on. Call inside
 * an open pose stack; nothing here pushes or pops the pose.
 */
public final class VehicleGlow {
    private VehicleGlow() {
    }

    interface Shape {
        void draw(Matrix4f pose, VertexConsumer buffer);
    }

    /**
     * Submits the shape — immediately, or, while {@link LateGlow} is
     * deferring, as a deferred unit drawn into its energy buffers.
     * Nothing is drawn during the shadow pass.
     */
    static void glow(PoseStack poseStack, MultiBufferSource bufferSource,
                     Shape shape) {
        if (ShaderCompat.shadowPass()) return; // no glow in the shadow pass
        if (LateGlow.deferring()) {
            LateGlow.defer(poseStack.last(), (lp, lbs) ->
                    shape.draw(lp.last().pose(),
                            LateGlow.energyBuffers(lbs).getBuffer(RenderType.lightning())));
            return;
        }
        shape.draw(poseStack.last().pose(),
                bufferSource.getBuffer(RenderType.lightning()));
    }

    /**
     * Three-plane cross-fan: a solid core at full alpha falling off to a
     * transparent rim, with an optional plume trailing along -z.
     */
    static Shape flash(float r, float plume, int red, int green, int blue,
                       int alpha) {
        return (m, vc) -> {
            final int n = 8; // segments per plane
            for (int p = 0; p < 3; p++) { // one of the three axis planes
                for (int i = 0; i < n; i++) {
                    // Each wedge spans 45 degrees (2π/8), so the eight wedges close a full turn
                    // with no gap or overlap.
                    double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
                    // Only even wedges reach the full radius at their leading corner; the trailing
                    // corner is always 0.55r, so every tip meets the next wedge's inner edge.
                    float rr = (i % 2 == 0 ? r : r * 0.55f); // alternating radius -> star outline
                    float u0 = (float) Math.cos(a0) * rr, v0 = (float) Math.sin(a0) * rr;
                    // The far corner always sits at the inner radius so it matches the near corner
                    // of the following wedge, whose index is odd or even in turn.
                    float u1 = (float) Math.cos(a1) * r * 0.55f, v1 = (float) Math.sin(a1) * r * 0.55f;
                    float[] p0 = point(p, u0, v0);
                    float[] p1 = point(p, u1, v1);
                    // The fan centre is the origin at full alpha and the rim corners are at zero,
                    // so the additive blend fades from a bright core to nothing.
                    tri(vc, m, 0, 0, 0, p0, p1, red, green, blue, alpha);
                }
            }
            // The plume runs from z=0 to -plume, and it is skipped when plume is zero or negative,
            // as in the core flash that flame builds.
            if (plume > 0.0f) ribbon(vc, m, 0, -plume, r * 0.45f,
                    red, green, blue, alpha);
        };
    }

    /** An outer and a hotter inner flame tongue along +z, plus a small
     *  flash at the origin. */
    static Shape flame(float len, float w, int alpha) {
        return (m, vc) -> {
            // The outer tongue has full length and width. Its colour stays fixed, so only alpha is
            // passed through from the caller.
            ribbon(vc, m, 0, len, w, 255, 140, 50, alpha);
            // The inner tongue has 55% of the length and 45% of the width. Its alpha is raised by
            // 40 and capped at 255: for example, 230 gives min(255, 270) = 255.
            ribbon(vc, m, 0, len * 0.55f, w * 0.45f, 255, 236, 190,
                    Math.min(255, alpha + 40));
            // a plane-crossing star at the base so any view sees some of it
            Shape core = flash(w * 1.4f, 0f, 255, 170, 80, alpha / 2);
            core.draw(m, vc);
        };
    }

    /**
     * Any plane index other than 0 or 1 falls through to the y-z face.
     */
    private static float[] point(int plane, float u, float v) {
        return switch (plane) {
            case 0 -> new float[]{u, v, 0};   // x-y face
            case 1 -> new float[]{u, 0, v};   // x-z face
            default -> new float[]{0, u, v};  // y-z face
        };
    }

    /**
     * Eight vertices are emitted per call: the triangle padded to a quad by repeating c, then the
     * mirror quad. The order has to stay in groups of four for the quad-based lightning buffer.
     */
    private static void tri(VertexConsumer vc, Matrix4f m,
                            float ax, float ay, float az,
                            float[] b, float[] c,
                            int r, int g, int bl, int alpha) {
        vc.addVertex(m, ax, ay, az).setColor(r, g, bl, alpha);
        vc.addVertex(m, b[0], b[1], b[2]).setColor(r, g, bl, 0);
        vc.addVertex(m, c[0], c[1], c[2]).setColor(r, g, bl, 0);
        // the triangle as a degenerate quad, then again with reversed winding
        vc.addVertex(m, c[0], c[1], c[2]).setColor(r, g, bl, 0);
        vc.addVertex(m, c[0], c[1], c[2]).setColor(r, g, bl, 0);
        vc.addVertex(m, c[0], c[1], c[2]).setColor(r, g, bl, 0);
        vc.addVertex(m, b[0], b[1], b[2]).setColor(r, g, bl, 0);
        // The centre vertex keeps full alpha on the reverse face too, so both sides fade the same
        // way.
        vc.addVertex(m, ax, ay, az).setColor(r, g, bl, alpha);
    }

    /** Two crossing triangular fins, width w at z0 tapering to a point at z1. */
    private static void ribbon(VertexConsumer vc, Matrix4f m,
                               float z0, float z1, float w,
                               int r, int g, int bl, int alpha) {
        // Pass 0 spreads the base along x and pass 1 along y, which gives two perpendicular fins
        // crossing on the z axis.
        for (int s = 0; s < 2; s++) {
            // first fin along x, second along y
            float ax = s == 0 ? w : 0f, ay = s == 0 ? 0f : w;
            // The base vertices at z0 are opaque and the tip at z1 is transparent, so each fin
            // fades toward its point.
            vc.addVertex(m, -ax, -ay, z0).setColor(r, g, bl, alpha);
            vc.addVertex(m, ax, ay, z0).setColor(r, g, bl, alpha);
            vc.addVertex(m, 0, 0, z1).setColor(r, g, bl, 0);
            // front face as a degenerate quad, then the back face
            vc.addVertex(m, 0, 0, z1).setColor(r, g, bl, 0);
            vc.addVertex(m, 0, 0, z1).setColor(r, g, bl, 0);
            vc.addVertex(m, 0, 0, z1).setColor(r, g, bl, 0);
            vc.addVertex(m, ax, ay, z0).setColor(r, g, bl, alpha);
            vc.addVertex(m, -ax, -ay, z0).setColor(r, g, bl, alpha);
        }
    }
}
