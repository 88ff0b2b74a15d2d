/*
 * For a microscope block entity holding a sample, this draws a thin translucent slide on the stage
 * and a slowly swaying droplet box on top of it. Outside a ShaderCompat shadow pass it also adds
 * sparks through an eyes render type: one breathing glow just below the stage and three sparks
 * that climb and fade in a loop. A scale of 1/16 is applied first, so all coordinates are in
 * sixteenths of a block. Every animation is driven by the same time value, built from game time
 * plus the partial tick.
 */
package com.melmelix.nanotech.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.PoseBalance;
import com.melmelix.client.ShaderCompat;
import com.melmelix.nanotech.MicroscopeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a loaded microscope's sample: a translucent glass slide on the stage, the pulsing sample
 * droplet on it and, outside the shader shadow pass, a glow under the stage with sparks rising
 * off the droplet.
 */
public class MicroscopeRenderer implements BlockEntityRenderer<MicroscopeBlockEntity> {

    /**
     * WHITE is a plain texture shared by the slide and every spark; SHELL textures only the
     * droplet.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation SHELL = MelmeLixMod.id("textures/entity/nano/nano_shell.png");
    private static final float STAGE_Y = 7f; // stage surface height, in 1/16 block units

    public MicroscopeRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(MicroscopeBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Nothing is drawn without a sample. The level is also needed, because it supplies the
        // game time used on the next line.
        if (!be.hasSample() || be.getLevel() == null) return;
        // The game time is wrapped at 24000 ticks, and adding the partial tick smooths motion
        // between ticks; e.g. game time 24005 with pt 0.5 gives t = 5.5.
        float t = (be.getLevel().getGameTime() % 24000L) + pt;
        // The depth is read before pushPose so that the finally block can pass it to
        // PoseBalance.restore after popPose, even if drawing throws.
        int depthMark = PoseBalance.depth(pose);
        pose.pushPose();
        try {
            // After this scale, 16 units span one block, which matches the units of STAGE_Y.
            pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
            PoseStack.Pose p = pose.last();

            // The glass slide on the stage.
            VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
            // The slide covers x 5.5–10.5 and z 5.6–8.4 and is 0.25 thick, with its base at stage
            // height.
            NanoDraw.box(glass, p, 5.5f, STAGE_Y, 5.6f, 10.5f, STAGE_Y + 0.25f, 8.4f,
                    0f, 0xD8ECF4, 120, light, OverlayTexture.NO_OVERLAY);

            // The sample droplet on the slide.
            VertexConsumer shell = buffers.getBuffer(RenderType.entityTranslucent(SHELL));
            // sway stays within ±0.05. Both the x and z extents grow or shrink by it on each side,
            // so the 2 × 1.4 droplet pulses by ±0.1 in each direction.
            float sway = 0.05f * Mth.sin(t * 0.2f);
            NanoDraw.box(shell, p, 7f - sway, STAGE_Y + 0.25f, 6.3f - sway,
                    9f + sway, STAGE_Y + 0.65f, 7.7f + sway,
                    t * 0.01f, 0xFFFFFF, 240, light, OverlayTexture.NO_OVERLAY);

            // During a shadow pass only the slide and the droplet are emitted.
            if (!ShaderCompat.shadowPass()) {
                VertexConsumer eyes = buffers.getBuffer(RenderType.eyes(WHITE));
                // FULL is passed to every spark in place of the block's light value.
                int FULL = 15728880;
                // Sample glow under the stage.
                float breathe = 0.75f + 0.25f * Mth.sin(t * 0.12f);
                // breathe runs from 0.5 to 1.0, so the glow alpha runs from 75 to 150 and its size
                // from 0.45 to 0.9.
                int ga = (int) (150 * breathe);
                NanoDraw.spark(eyes, p, 8f, STAGE_Y - 0.4f, 7f, 0.9f * breathe,
                        140, 200, 255, ga, FULL);
                // Sparks rising off the droplet.
                for (int i = 0; i < 3; i++) {
                    // Each spark's phase is offset by a third and wraps every ~33 ticks (1 /
                    // 0.03). This keeps the three sparks evenly staggered as they climb 1.6 units.
                    float rise = (t * 0.03f + i / 3f) % 1f;
                    float ang = i * 2.1f + t * 0.05f;
                    // Only the x position moves over time, because z uses a fixed angle per spark.
                    float sx = 8f + Mth.sin(ang) * 0.6f, sz = 7f + Mth.cos(i * 1.7f) * 0.4f;
                    // As rise goes from 0 to 1, sa falls from 1 to 0, so each spark shrinks and
                    // fades out by the top of its climb.
                    float sa = 1f - rise;
                    NanoDraw.spark(eyes, p, sx, STAGE_Y + 0.8f + rise * 1.6f, sz,
                            0.18f * sa, 170, 225, 255, (int) (220 * sa), FULL);
                }
            }
        } finally {
            pose.popPose();
            PoseBalance.restore(pose, depthMark);
        }
    }
}
