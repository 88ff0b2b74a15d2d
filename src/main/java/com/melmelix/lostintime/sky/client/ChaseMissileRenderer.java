/*
 * Builds the missile from coloured boxes in a cutout layer, turned only by its yaw, interpolated
 * between the previous and current tick. A camera-facing glow quad whose size pulses over time is
 * then drawn at the tail. Both share one pushed pose, which is popped before the base render.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.lostintime.sky.ChaseMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Chase missile: a box-built body with a pulsing glow at the tail. */
public class ChaseMissileRenderer extends EntityRenderer<ChaseMissileEntity> {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/raid/raid_missile.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public ChaseMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(ChaseMissileEntity msl, float yaw, float partial,
                       PoseStack pose, MultiBufferSource bufs, int light) {
        pose.pushPose();
        pose.translate(0f, 0.25f, 0f);
        // rotLerp interpolates yaw across the 360-degree wrap.
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(
                -net.minecraft.util.Mth.rotLerp(partial, msl.yRotO, msl.getYRot())));
        var vc = bufs.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(TEX));
        // No overlay, so no hurt tint is applied to the boxes.
        int L = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;
        float[] steel = {0.42f, 0.43f, 0.46f, 1f};
        float[] warn = {0.70f, 0.16f, 0.12f, 1f};
        float[] fin = {0.20f, 0.20f, 0.22f, 1f};
        // body, nose cone and cross fins
        FxDraw.box(vc, pose.last(), -0.09f, -0.09f, -0.55f, 0.09f, 0.09f, 0.40f, steel, light, L);
        FxDraw.box(vc, pose.last(), -0.07f, -0.07f, 0.40f, 0.07f, 0.07f, 0.58f, warn, light, L);
        FxDraw.box(vc, pose.last(), -0.22f, -0.015f, -0.55f, 0.22f, 0.015f, -0.35f, fin, light, L);
        FxDraw.box(vc, pose.last(), -0.015f, -0.22f, -0.55f, 0.015f, 0.22f, -0.35f, fin, light, L);
        // hot nozzle glow at the tail
        pose.translate(0f, 0f, -0.7f);
        // Applying the camera orientation makes the quad face the viewer; this comes after the
        // boxes because it replaces their frame.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // Size swings between 0.22 and 0.38, advancing 2.1 radians per tick.
        float pulse = 0.30f + 0.08f * net.minecraft.util.Mth.sin((msl.tickCount + partial) * 2.1f);
        // Drawn with the eyes render type and full-bright light, so it glows regardless of world
        // light.
        FxDraw.quad(bufs.getBuffer(net.minecraft.client.renderer.RenderType.eyes(GLOW)),
                pose.last(), pulse, new float[]{1f, 0.60f, 0.20f, 0.9f}, 0xF000F0);
        pose.popPose();
        super.render(msl, yaw, partial, pose, bufs, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ChaseMissileEntity msl) { return TEX; }
}
