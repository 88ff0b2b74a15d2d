package com.melmelix.space.factory.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.factory.RigModel;
import com.melmelix.space.factory.RigSparks;
import com.melmelix.space.factory.RigState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Turns {@link RigModel}'s faces into vertices: the rig's arms as textured
 * cutout quads, and tool halos and sparks as additive camera-facing quads.
 */
public final class RigDraw {

    public static final ResourceLocation ATLAS =
            MelmeLixMod.id("textures/entity/factory/robot_rig.png");

    private RigDraw() {}

    /** A sink that writes rig faces into the cutout buffer; glowing faces are full-bright. */
    public static RigModel.Sink sink(PoseStack pose, MultiBufferSource buffer, int light) {
        PoseStack.Pose p = pose.last();
        // The buffer is fetched per face rather than once.
        return RigModel.faces((a, b, c, d, n, uv, glow) -> {
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
            // Glowing faces use full-bright light.
            int blk = glow ? 0xF000F0 : light;
            float nx = (float) n[0], ny = (float) n[1], nz = (float) n[2];
            vertex(vc, p, a, uv[0], uv[1], blk, nx, ny, nz);
            vertex(vc, p, b, uv[2], uv[3], blk, nx, ny, nz);
            vertex(vc, p, c, uv[4], uv[5], blk, nx, ny, nz);
            vertex(vc, p, d, uv[6], uv[7], blk, nx, ny, nz);
        });
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, double[] v,
                               float u, float w, int l, float nx, float ny, float nz) {
        vc.addVertex(p, (float) v[0], (float) v[1], (float) v[2]).setColor(0xFFFFFFFF).setUv(u, w)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(l).setNormal(p, nx, ny, nz);
    }

    /** Draws every arm of one copy of the rig. */
    public static void arms(RigState r, PoseStack pose, MultiBufferSource buffer,
                            int light, float partial, float t) {
        RigModel.Sink k = sink(pose, buffer, light);
        for (int i = 0; i < r.arms; i++)
            RigModel.arm(k, r.baseOf(i, partial), r.hanging, r.top, r.shoulderOf(i, partial),
                    r.tip[i].at(partial), r.l1, r.l2, r.tool[i], r.swapAt(i, partial), r.s, t,
                    r.glowAt(i, partial) > 0.5f, i);
    }

    /**
     * Draws the additive glow of one copy of the rig: halos at glowing tool
     * tips and the sparks. {@code site} is the block the rig's coordinates
     * are relative to; the camera is brought into that space so the quads
     * can face it.
     */
    public static void glows(RigState r, BlockPos site, PoseStack pose,
                             MultiBufferSource buffer, float partial) {
        // Nothing to draw into the shader pack's shadow map.
        if (ShaderCompat.shadowPass()) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer
                .getMainCamera().getPosition();
        // Camera position relative to the site, so it shares the rig's local space.
        double[] eye = {cam.x - site.getX(), cam.y - site.getY(), cam.z - site.getZ()};

        // Snapshot the sparks into a flat array: position, velocity, signed heat, signed size.
        RigSparks s = r.sparks;
        int n = s.count();
        // Eight floats per spark, all captured before the draw callback runs.
        float[] pts = new float[n * 8];
        for (int i = 0; i < n; i++) {
            // Position is blended from the previous to the current tick; velocity is kept
            // unblended.
            float x = s.ox[i] + (s.x[i] - s.ox[i]) * partial;
            float y = s.oy[i] + (s.y[i] - s.oy[i]) * partial;
            float z = s.oz[i] + (s.z[i] - s.oz[i]) * partial;
            pts[i * 8] = x; pts[i * 8 + 1] = y; pts[i * 8 + 2] = z;
            pts[i * 8 + 3] = s.vx[i]; pts[i * 8 + 4] = s.vy[i]; pts[i * 8 + 5] = s.vz[i];
            // heat < 0 marks kind 3 sparks (drawn as cool discs).
            pts[i * 8 + 6] = s.heat(i) * (s.kind[i] == 3 ? -1 : 1);
            // size < 0 marks kinds 1 and 2, drawn as hot discs without a streak.
            pts[i * 8 + 7] = s.size[i] * (s.kind[i] == 1 || s.kind[i] == 2 ? -1 : 1);
        }
        int arms = r.arms;
        double[][] halo = new double[arms][];
        int[] tools = new int[arms];
        for (int i = 0; i < arms; i++) {
            float g = r.glowAt(i, partial);
            // Only tools 0 and 4 get a halo, and only once glow exceeds 0.05; other arms leave a
            // null slot.
            if (g > 0.05f && (r.tool[i] == 0 || r.tool[i] == 4)) {
                double[] p = r.tip[i].at(partial);
                halo[i] = new double[] {p[0], p[1], p[2], g};
                tools[i] = r.tool[i];
            }
        }
        // Halo radii scale with the rig; spark sizes do not.
        double scale = r.s;
        boolean low = LowPerf.on();
        // Skips the pose push and glow pass when there is nothing to draw.
        if (n == 0 && allNull(halo)) return;
        pose.pushPose();
        LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
            for (int i = 0; i < arms; i++) {
                if (halo[i] == null) continue;
                double[] h = halo[i];
                boolean probe = tools[i] == 4;
                // Flicker derived from the tip position.
                double rad = (probe ? 0.22 : 0.32) * scale * (0.85 + 0.15 * Math.sin(h[0] * 31 + h[2] * 17));
                if (probe) {
                    disc(vc, m, eye, h, rad, 90, 200, 255, (int) (h[3] * 120));
                } else {
                    // The wide orange outer disc is drawn before the smaller bright core.
                    disc(vc, m, eye, h, rad * 1.6, 255, 140, 40, (int) (h[3] * 70));
                    disc(vc, m, eye, h, rad * 0.6, 255, 240, 210, (int) (h[3] * 200));
                }
            }
            for (int i = 0; i < n; i++) {
                int o = i * 8;
                double[] p = {pts[o], pts[o + 1], pts[o + 2]};
                float heat = pts[o + 6];
                float size = pts[o + 7];
                if (heat < 0) {
                    // Cool spark: a single blue disc.
                    disc(vc, m, eye, p, size * 1.2, 120, 210, 255, (int) (-heat * 200));
                } else if (size < 0) {
                    // Hot disc, no streak.
                    double sz = -size;
                    disc(vc, m, eye, p, sz * 1.8, 255, (int) (60 + 90 * heat), 20, (int) (20 + 90 * heat));
                    disc(vc, m, eye, p, sz * 0.7, 255, (int) (160 + 80 * heat), (int) (60 + 120 * heat), (int) (30 + 220 * heat));
                } else {
                    // Streak trailing back along the velocity, with a brighter core (skipped for half the sparks in low-perf mode).
                    double[] q = {p[0] - pts[o + 3] * 1.6, p[1] - pts[o + 4] * 1.6, p[2] - pts[o + 5] * 1.6};
                    streak(vc, m, eye, p, q, size * 3.0, 255, (int) (80 + 90 * heat), 25, (int) (110 * heat));
                    if (!low || (i & 1) == 0)
                        streak(vc, m, eye, p, q, size * 1.1, 255, (int) (215 + 40 * heat), (int) (130 + 110 * heat), (int) (240 * heat));
                }
            }
        });
        pose.popPose();
    }

    private static boolean allNull(double[][] a) {
        for (double[] x : a) if (x != null) return false;
        return true;
    }

    /**
     * A ribbon from {@code a} to {@code b}, widened across the plane of the
     * streak and the view direction, tapering and fading toward {@code b}.
     */
    private static void streak(VertexConsumer vc, Matrix4f m, double[] eye,
                               double[] a, double[] b, double w, int r, int g, int bl, int alpha) {
        double[] d = RigModel.sub(b, a);
        // Very short streaks are stretched to 0.03, straight down if the direction has no length,
        // so the cross product below has a usable axis.
        if (RigModel.len(d) < 0.03) b = RigModel.add(a, RigModel.norm(d, new double[]{0, -1, 0}), 0.03);
        d = RigModel.sub(b, a);
        double[] view = RigModel.sub(eye, a);
        // The width axis is perpendicular to both the streak and the line to the eye; X is the
        // fallback when they are parallel.
        double[] side = RigModel.norm(RigModel.cross(d, view), new double[]{1, 0, 0});
        double hw = w * 0.5;
        double[] a0 = RigModel.add(a, side, -hw), a1 = RigModel.add(a, side, hw);
        // The tail end is 40% of the head width and fades to one sixth of the head alpha.
        double[] b0 = RigModel.add(b, side, -hw * 0.4), b1 = RigModel.add(b, side, hw * 0.4);
        quad(vc, m, a0, a1, b1, b0, r, g, bl, alpha, alpha / 6);
    }

    /** A four-segment disc facing the camera, fading from centre to rim. */
    private static void disc(VertexConsumer vc, Matrix4f m, double[] eye,
                             double[] c, double rad, int r, int g, int bl, int alpha) {
        double[] f = RigModel.norm(RigModel.sub(eye, c), new double[]{0, 0, 1});
        // Uses X as the reference when the view is near vertical, because Y would be almost
        // parallel to it.
        double[] u = RigModel.norm(RigModel.cross(f, Math.abs(f[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}), new double[]{1, 0, 0});
        double[] v = RigModel.cross(f, u);
        double[][] rim = {
                RigModel.add(c, u, rad), RigModel.add(c, v, rad),
                RigModel.add(c, u, -rad), RigModel.add(c, v, -rad),
        };
        for (int k = 0; k < 4; k++) {
            double[] p0 = rim[k];
            double[] p1 = rim[(k + 1) % 4];
            // Each segment is a triangle drawn as a quad with two vertices at the centre. The rim
            // alpha of 0 gives the fade outward.
            quad(vc, m, c, c, p1, p0, r, g, bl, alpha, 0);
        }
    }

    /**
     * Emits a double-sided quad; {@code a0} is the alpha at a/b, {@code a1}
     * at c/d. Colour and alpha are clamped to 255.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, double[] a, double[] b,
                             double[] c, double[] d, int r, int g, int bl, int a0, int a1) {
        // Alpha is clamped on both sides, because computed values such as negative heat can go
        // below zero.
        a0 = Math.max(0, Math.min(255, a0));
        a1 = Math.max(0, Math.min(255, a1));
        r = Math.min(255, r);
        g = Math.min(255, g);
        bl = Math.min(255, bl);
        vc.addVertex(m, (float) a[0], (float) a[1], (float) a[2]).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) b[0], (float) b[1], (float) b[2]).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) c[0], (float) c[1], (float) c[2]).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) d[0], (float) d[1], (float) d[2]).setColor(r, g, bl, a1);
        // The same four corners are emitted again in reverse order, so the quad stays visible from
        // behind with culling on.
        vc.addVertex(m, (float) d[0], (float) d[1], (float) d[2]).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) c[0], (float) c[1], (float) c[2]).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) b[0], (float) b[1], (float) b[2]).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) a[0], (float) a[1], (float) a[2]).setColor(r, g, bl, a0);
    }
}
