package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ronan.ShockwaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The shockwave's front: a glowing ring on the ground for a RING, a widening bar travelling
 * along the yaw for a LINE, in the wave's colour and fading over its life.
 */
public class ShockwaveRenderer extends EntityRenderer<ShockwaveEntity> {

    private static final ResourceLocation WAVE = MelmeLixMod.id("textures/misc/soft_glow.png");

    public ShockwaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(ShockwaveEntity e) {
        return WAVE;
    }

    @Override
    public boolean shouldRender(ShockwaveEntity e, Frustum frustum, double x, double y, double z) {
        // The front runs far from the entity's own position.
        return FxCull.visible(e, frustum, x, y, z, 32, 128);
    }

    @Override
    public void render(ShockwaveEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (ShaderCompat.shadowPass()) return;
        float age = (e.tickCount + partialTick) / e.life();
        if (age >= 1f) return;
        // The colour fades with age; the additive glow type bakes the fade into the colour.
        float k = 1f - age;
        float[] c = FxDraw.rgba(e.color(), 1f);
        float[] rgba = {c[0] * k, c[1] * k, c[2] * k, 1f};
        float reach = e.reach(partialTick);
        VertexConsumer vc = buffers.getBuffer(ModRenderTypes.glowDecal(WAVE));
        pose.pushPose();
        pose.translate(0.0, 0.1, 0.0);
        if (e.mode() == ShockwaveEntity.RING) {
            // Flat on the ground: the ring's band is two blocks wide.
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            FxDraw.ring(vc, pose.last(), Math.max(0f, reach - 1f), reach + 1f, LowPerf.on() ? 32 : 64,
                    1f, 0f, rgba, rgba, LightTexture.FULL_BRIGHT);
        } else {
            // An upright bar across the travel direction, at the front.
            pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
            pose.translate(0.0, 0.0, reach);
            float half = e.width(partialTick) * 0.5f;
            float h = 1.2f + 0.6f * Mth.sin(age * Mth.PI);
            FxDraw.quadUv(vc, pose.last(), -half, 0f, half, h, 0f, 0f, 1f, 1f, rgba, LightTexture.FULL_BRIGHT);
        }
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffers, light);
    }
}
