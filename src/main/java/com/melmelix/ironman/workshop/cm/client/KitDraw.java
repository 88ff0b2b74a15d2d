package com.melmelix.ironman.workshop.cm.client;

import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.workshop.cm.BenchKit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the parts of a {@link BenchKit} as bench pieces. A part's {@link Body} draws it where the
 * finished model has it, in bench pixels; KitDraw moves its bottom centre to wherever the bench
 * shows the piece, and records the piece's size for the bench.
 */
public final class KitDraw {
    private KitDraw() {}

    /** Draws a part at its finished place, in bench pixels. */
    @FunctionalInterface
    public interface Body {
        void draw(PoseStack pose, MultiBufferSource buffers, int light);
    }

    /** Registers {@code body} as the bench piece of {@code part}. */
    public static void register(BenchKit kit, BenchKit.Part part, Body body) {
        float ax = part.ax(), az = part.az(), y0 = part.y0();
        BenchLooks.registerPiece(kit.id, part.name, (ctx, x, y, z, rot, state) -> {
            PoseStack pose = ctx.pose;
            pose.pushPose();
            try {
                // The piece's bottom at (x, y, z), turned as the bench turns it, in pixels.
                pose.translate(x, y, z);
                if (rot != 0f) pose.mulPose(Axis.YP.rotationDegrees(rot));
                pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
                // From the finished place to the origin; draw space has z toward the front.
                pose.translate(-ax, -y0, az);
                body.draw(pose, ctx.buffers, ctx.light);
            } finally {
                pose.popPose();
            }
        });
        BenchLooks.pieceBox(kit.id, part.name, (part.bb[3] - part.bb[0]) / 32f, (part.bb[4] - part.bb[1]) / 16f,
                (part.bb[5] - part.bb[2]) / 32f);
    }

    /** Registers every part of the kit, drawn as its textured boxes. */
    public static void registerAll(BenchKit kit, ResourceLocation texture) {
        for (BenchKit.Part part : kit.parts()) {
            register(kit, part, (pose, buffers, light) -> boxes(kit, part, texture, pose, buffers, light));
        }
    }

    private static void boxes(BenchKit kit, BenchKit.Part part, ResourceLocation texture, PoseStack pose,
                              MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        java.util.List<BenchKit.Part> all = part.members.isEmpty() ? java.util.List.of(part) : part.members;
        for (BenchKit.Part p : all) {
            pose.pushPose();
            try {
                pose.mulPose(new Matrix4f(kit.toBench).mul(p.local));
                for (float[] b : p.boxes) box(vc, pose.last(), b, kit.texW, kit.texH, light);
            } finally {
                pose.popPose();
            }
        }
    }

    /** One box {u, v, x, y, z, w, h, d} with the usual model-box texture layout. */
    private static void box(VertexConsumer vc, PoseStack.Pose p, float[] b, int tw, int th, int light) {
        float u = b[0], v = b[1], x0 = b[2], y0 = b[3], z0 = b[4], w = b[5], h = b[6], d = b[7];
        float x1 = x0 + w, y1 = y0 + h, z1 = z0 + d;
        // down, up, west, north, east, south
        face(vc, p, x1, y0, z0, x0, y0, z0, x0, y0, z1, x1, y0, z1, 0, -1, 0, u + d, v, u + d + w, v + d, tw, th, light);
        face(vc, p, x1, y1, z1, x0, y1, z1, x0, y1, z0, x1, y1, z0, 0, 1, 0, u + d + w, v, u + d + w + w, v + d, tw, th, light);
        face(vc, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, u, v + d, u + d, v + d + h, tw, th, light);
        face(vc, p, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, u + d, v + d, u + d + w, v + d + h, tw, th, light);
        face(vc, p, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, u + d + w, v + d, u + d + w + d, v + d + h, tw, th, light);
        face(vc, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, u + d + w + d, v + d, u + d + w + d + w, v + d + h, tw, th, light);
    }

    private static void face(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float u0, float v0, float u1, float v1,
                             int tw, int th, int light) {
        vertex(vc, p, ax, ay, az, u1 / tw, v0 / th, nx, ny, nz, light);
        vertex(vc, p, bx, by, bz, u0 / tw, v0 / th, nx, ny, nz, light);
        vertex(vc, p, cx, cy, cz, u0 / tw, v1 / th, nx, ny, nz, light);
        vertex(vc, p, dx, dy, dz, u1 / tw, v1 / th, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int light) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
