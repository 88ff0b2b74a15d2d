/*
 * Draws the orb as camera-facing glow quads. It unpacks the orb's colour, pulses its size over
 * time unless low-performance mode is on, turns the pose to face the camera, and draws a coloured
 * halo and then a white core before handing off to the base renderer.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.boss.MagicOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The magic orb: a camera-facing soft glow in the orb's colour that pulses in size.
 */
public class MagicOrbRenderer extends EntityRenderer<MagicOrbEntity> {
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public MagicOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MagicOrbEntity orb, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        int rgb = orb.color();
        // Unpacks a 0xRRGGBB colour into 0..1 channels: 0xFF8000 gives r = 1, g ≈ 0.5, b = 0.
        float r = (rgb >> 16 & 255) / 255.0F;
        float g = (rgb >> 8 & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        float t = orb.tickCount + partial;
        boolean LOW = LowPerf.on();
        // The sine scales the size between 0.85 and 1.15 of orb.size(), one cycle about every 3.7
        // ticks (2π / 1.7); low-performance mode keeps it fixed.
        float s = orb.size() * (LOW ? 1.0F : 1.0F + 0.15F * Mth.sin(t * 1.7F));
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        pose.pushPose();
        // The pose is pushed first so the camera rotation is undone before super.render runs.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // outer coloured halo plus a bright white core
        FxDraw.quad(vc, pose.last(), s * (LOW ? 1.8F : 2.2F), new float[]{r, g, b, 0.9F}, LightTexture.FULL_BRIGHT);
        if (!LOW) FxDraw.quad(vc, pose.last(), s, new float[]{1.0F, 0.9F, 0.9F, 1.0F}, LightTexture.FULL_BRIGHT);
        pose.popPose();
        super.render(orb, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MagicOrbEntity entity) {
        return GLOW;
    }
}
