/*
 * Renders the missile as flat glow quads turned to face the camera. An optional dark halo is drawn
 * with alpha-blended translucency, then a violet outer glow and a pale core in the eyes render
 * type. Its size pulses with age except in low-performance mode.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ronan.PowerMissileEntity;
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
 * A pulsing violet orb drawn as camera-facing glow quads, with a dark smoky halo outside
 * low-performance mode.
 */
public class PowerMissileRenderer extends EntityRenderer<PowerMissileEntity> {

    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public PowerMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(PowerMissileEntity missile, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Fractional age keeps the pulse smooth between ticks.
        float age = missile.tickCount + partialTick;
        boolean low = LowPerf.on();
        // In full mode the pulse swings between 0.3825 and 0.5175; in low mode it holds at 0.45.
        float pulse = low ? 0.45f : 0.45f * (1.0f + 0.15f * Mth.sin(age * 1.9f));

        pose.pushPose();
        // Rotating by the camera orientation makes each quad face the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());

        // Dark smoky halo behind the glow.
        if (!low) {
            VertexConsumer smoke = buffers.getBuffer(RenderType.entityTranslucent(GLOW));
            // The halo is 2.4× the pulse, wider than the 1.5× glow, so its dark edge shows around
            // the glow.
            FxDraw.quad(smoke, pose.last(), pulse * 2.4f, new float[]{0.08f, 0.02f, 0.12f, 0.7f},
                    LightTexture.FULL_BRIGHT);
        }

        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(vc, pose.last(), pulse * 1.5f, new float[]{0.6f, 0.15f, 1.0f, 0.9f},
                LightTexture.FULL_BRIGHT);
        // Drawn after the larger violet quad, this small near-white quad forms the core.
        FxDraw.quad(vc, pose.last(), pulse * 0.6f, new float[]{1.0f, 0.85f, 1.0f, 1.0f},
                LightTexture.FULL_BRIGHT);

        pose.popPose();
        // The pose is popped first so the camera rotation does not apply to whatever the base
        // renderer draws.
        super.render(missile, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PowerMissileEntity entity) {
        return GLOW;
    }
}
