/*
 * Draws the mark entity as a flat square on the ground, turned by the entity's yaw. It reads the
 * entity's opacity and heat at the partial tick and adds one quad for the mark and, when there is
 * heat and low-performance mode is off, a second glow quad. Culling depends only on distance. quad
 * lays out the four corners of the square and v writes each corner with its colour, UV, light and
 * an upward normal.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.storm.BifrostMarkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The Bifrost mark: a flat ground decal that fades with the entity's opacity.
 *
 * <p>It draws in two passes: a normal blend of the mark itself, and a full-bright heat
 * pass whose brightness follows {@link BifrostMarkEntity#heat}.
 */
public class BifrostMarkRenderer extends EntityRenderer<BifrostMarkEntity> {

    private static final ResourceLocation MARK =
            MelmeLixMod.id("textures/entity/bifrost_mark.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/bifrost_mark_glow.png");

    /**
     * Half the side of the square, so the decal spans 7.2 blocks on each side.
     */
    private static final float RADIUS = 3.6f;

    public BifrostMarkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(BifrostMarkEntity e, Frustum f,
                                double x, double y, double z) {
        // Only distance is checked, not the frustum. Comparing squared values against 128 squared
        // keeps the mark drawn within 128 blocks and avoids a square root.
        return e.distanceToSqr(x, y, z) < 128.0 * 128.0;
    }

    @Override
    public void render(BifrostMarkEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float a = e.opacity(partialTick);
        // Returning before pushPose means a fully faded mark pushes no pose and emits no vertices.
        if (a <= 0f) return;

        pose.pushPose();
        // Turn the flat quad with the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        PoseStack.Pose p = pose.last();

        // Mark pass, lifted just above the ground.
        BifrostMarkRenderer.quad(p, buffer.getBuffer(ModRenderTypes.decal(MARK)), 0.02f,
                light, 1f, 1f, 1f, 0.92f * a);

        float heat = e.heat(partialTick);
        if (heat > 0f && !LowPerf.on()) {
            // At heat 1 the glow colour is (1, 0.7, 0.25), and at heat 0.5 it is (1, 0.475, 0.1).
            // Blue rises with heat squared, so it stays low until the heat is high.
            float g = 0.25f + 0.45f * heat;
            float b = 0.05f + 0.20f * heat * heat;
            // Drawn 0.01 above the mark so the two layers don't share a plane. 0xF000F0 is
            // full-bright light, and the glow alpha reaches 1 from heat ≈0.87 upwards before being
            // scaled by the opacity.
            BifrostMarkRenderer.quad(p, buffer.getBuffer(ModRenderTypes.glowDecal(GLOW)), 0.03f,
                    0xF000F0, 1f, g, b, Math.min(1f, heat * 1.15f) * a);
        }

        // Balances the pushPose above, so the yaw rotation does not leak into later entity
        // rendering.
        pose.popPose();
    }

    private static void quad(PoseStack.Pose p, VertexConsumer vc, float y, int light,
                             float r, float g, float b, float a) {
        // The corners go around the square in order, and UV 0..1 on each axis maps the texture
        // once across the whole decal.
        BifrostMarkRenderer.v(p, vc, -BifrostMarkRenderer.RADIUS, y, -BifrostMarkRenderer.RADIUS, 0, 0, light, r, g, b, a);
        BifrostMarkRenderer.v(p, vc, -BifrostMarkRenderer.RADIUS, y,  BifrostMarkRenderer.RADIUS, 0, 1, light, r, g, b, a);
        BifrostMarkRenderer.v(p, vc,  BifrostMarkRenderer.RADIUS, y,  BifrostMarkRenderer.RADIUS, 1, 1, light, r, g, b, a);
        BifrostMarkRenderer.v(p, vc,  BifrostMarkRenderer.RADIUS, y, -BifrostMarkRenderer.RADIUS, 1, 0, light, r, g, b, a);
    }

    private static void v(PoseStack.Pose p, VertexConsumer vc, float x, float y, float z,
                          float u, float w, int light,
                          float r, float g, float b, float a) {
        vc.addVertex(p, x, y, z).setColor(r, g, b, a).setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(BifrostMarkEntity entity) {
        // render binds MARK and GLOW through its own render types, and this value only reports the
        // mark texture.
        return BifrostMarkRenderer.MARK;
    }
}
