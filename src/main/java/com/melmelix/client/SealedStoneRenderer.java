/*
 * Draws the sealed Mind Stone: a spinning, tilted, full-bright cube in the Mind stone's colour,
 * lifted a quarter block. Outside the shader shadow pass, a translucent turning sphere is added
 * while the stone is still sealed. A camera-facing glow quad is also added, and its size jumps on
 * release, then shrinks back as the release count approaches UNDO_TICKS. The entity's released()
 * value selects the case: negative means sealed, otherwise ticks since release.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.westview.SealedStoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The sealed Mind Stone: a turning gem inside a translucent seal field that swells with a slow
 * pulse. Once released the seal is gone and the stone flares, fading back over the undo ticks.
 */
public class SealedStoneRenderer extends EntityRenderer<SealedStoneEntity> {

    /**
     * Plain texture for the gem cube; the colour comes from the vertex colour.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation FIELD = MelmeLixMod.id("textures/misc/forcefield.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public SealedStoneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow, since the stone floats.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(SealedStoneEntity e) {
        return WHITE;
    }

    @Override
    public void render(SealedStoneEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Partial ticks are added so the spin and pulse move smoothly between ticks.
        float t = e.tickCount + partialTick;
        float[] c = StoneColours.rgbF(GemType.MIND);
        int released = e.released();
        boolean shadow = ShaderCompat.shadowPass();
        pose.pushPose();
        // Lifts the gem, field and glow a quarter block so all three share one centre.
        pose.translate(0.0, 0.25, 0.0);
        // The gem itself.
        pose.pushPose();
        // At 3 degrees a tick, the gem spins a full turn every 6 seconds.
        pose.mulPose(Axis.YP.rotationDegrees(t * 3f));
        pose.mulPose(Axis.XP.rotationDegrees(35f));
        // The cube has size 0.14 and alpha 0.95, full bright, so it is not darkened by the world's
        // light.
        FxDraw.cube(buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE)), pose.last(), 0.14f,
                new float[]{c[0], c[1], c[2], 0.95f}, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        if (!shadow) {
            // The seal exists only while the stone has not been released.
            if (released < 0) {
                // The seal: a translucent field at the push radius, pulsing.
                float pulse = 0.5f + 0.15f * Mth.sin(t * 0.12f);
                pose.pushPose();
                // The field turns slowly the opposite way to the gem.
                pose.mulPose(Axis.YP.rotationDegrees(-t * 0.8f));
                VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
                FxDraw.sphere(vc, pose.last(), SealedStoneEntity.RADIUS * 0.5f, 20, 12, 3f, 2f, t * 0.01f,
                        new float[]{c[0], c[1], c[2], pulse * 0.5f}, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
            // The glow: steady while sealed, a flare after the release that fades over the undo.
            float flare = released < 0 ? 0.6f
                    : 0.6f + 2.4f * Mth.clamp(1f - (released + partialTick) / SealedStoneEntity.UNDO_TICKS, 0f, 1f);
            pose.pushPose();
            // Billboards the glow quad toward the camera.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), flare,
                    new float[]{c[0], c[1], c[2], 1f}, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        pose.popPose();
        // The superclass draws the vanilla extras such as the name tag.
        super.render(e, yaw, partialTick, pose, buffers, light);
    }
}
