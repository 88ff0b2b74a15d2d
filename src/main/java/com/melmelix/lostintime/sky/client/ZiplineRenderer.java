/*
 * Draws a zipline as a sagging cable plus a small grip block. render moves both end points into
 * coordinates relative to the interpolated entity position and walks SEGMENTS steps along the
 * straight line between them, lowering each step by a parabola. For each step, quad emits two thin
 * crossed quads. A scaled grindstone is then drawn at the origin.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.lostintime.sky.ZiplineEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the zipline as a CABLE between its two end points, sagging in the middle by a length-aware parabola, built
 * from flat quads, with a small grindstone as the grip at the entity's position.
 */
public class ZiplineRenderer extends EntityRenderer<ZiplineEntity> {

    /**
     * Only the 0..0.0625 UV corner of this texture is sampled, and every vertex carries a fixed
     * dark tint.
     */
    private static final ResourceLocation CABLE = ResourceLocation.withDefaultNamespace("textures/block/anvil.png");
    /**
     * Each segment emits two quads, so 24 segments give 192 vertices per frame.
     */
    private static final int SEGMENTS = 24;

    public ZiplineRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public void render(ZiplineEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int packed) {
        Vec3 origin = e.getPosition(partial);
        // End points in local space, lifted slightly
        Vec3 a = e.from().subtract(origin).add(0, 0.25, 0);
        Vec3 b = e.to().subtract(origin).add(0, 0.25, 0);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CABLE));
        Matrix4f m = pose.last().pose();
        // The straight-line length scales the sag, which is capped at 1.2 blocks once the length
        // reaches 100.
        double len = a.distanceTo(b);
        Vec3 prev = a;
        for (int i = 1; i <= SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so a 50-block cable drops 0.6 blocks at
            // its middle.
            double sag = 4.0 * t * (1 - t) * Math.min(1.2, len * 0.012); // gentle, length-aware parabola
            Vec3 p = a.add(b.subtract(a).scale(t)).add(0, -sag, 0);
            // One quad is spread in y and one in z, so the cable keeps some width from most
            // viewing angles.
            quad(vc, pose, m, prev, p, 0.035f, 0f, packed);
            quad(vc, pose, m, prev, p, 0.0f, 0.035f, packed);
            prev = p;
        }
        // A small grindstone as the grip at the entity's position
        pose.pushPose();
        // The unit block scaled to 0.4 and shifted by -0.2 ends up centred on the entity in x and
        // z.
        pose.translate(-0.2, 0, -0.2);
        pose.scale(0.40f, 0.40f, 0.40f);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                Blocks.GRINDSTONE.defaultBlockState(), pose, buffers,
                packed, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, packed);
    }

    /**
     * Spreads each end by ±wy in y and ±wz in z; every normal points up.
     */
    private static void quad(VertexConsumer vc, PoseStack pose, Matrix4f m, Vec3 p, Vec3 q,
                             float wy, float wz, int packed) {
        float x0 = (float) p.x, y0 = (float) p.y, z0 = (float) p.z;
        float x1 = (float) q.x, y1 = (float) q.y, z1 = (float) q.z;
        int c = 0xFF2C2C30; // dark steel cable
        vc.addVertex(m, x0, y0 - wy, z0 - wz).setColor(c).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packed).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x0, y0 + wy, z0 + wz).setColor(c).setUv(0, 0.0625f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packed).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x1, y1 + wy, z1 + wz).setColor(c).setUv(0.0625f, 0.0625f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packed).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x1, y1 - wy, z1 - wz).setColor(c).setUv(0.0625f, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packed).setNormal(pose.last(), 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(ZiplineEntity e) {
        return CABLE;
    }
}
