package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Magic circle effects: a spinning rune disc with a soft glow, and rings of small glowing plates
 * around an arm.
 */
public final class MagicCircles {
    private MagicCircles() {}

    private static final ResourceLocation CIRCLE =
            MelmeLixMod.id("textures/misc/magic_circle.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    /** A spinning rune circle in the current pose plane, intensity 0..1. */
    public static void circle(PoseStack pose, MultiBufferSource buffer, float radius, float[] rgba,
            float intensity, float time) {
        // Near-zero intensity and shader shadow passes draw nothing.
        if (intensity <= 0.01F || ShaderCompat.shadowPass()) return;
        boolean LOW = LowPerf.on();
        // Low-performance mode uses a fixed 0.9 and skips the flicker, which otherwise swings
        // between 0.7 and 1.0 before intensity is applied.
        float flick = (LOW ? 0.9F : 0.85F + 0.15F * Mth.sin(time * 0.6F)) * intensity;
        // Colour is premultiplied by the flicker and alpha stays 1, so dimming comes from darker
        // colour, not transparency.
        float[] c = {rgba[0] * flick, rgba[1] * flick, rgba[2] * flick, 1.0F};
        if (LOW) {
            // low-performance mode: a single static disc, no glow
            FxDraw.quad(buffer.getBuffer(RenderType.eyes(CIRCLE)), pose.last(), radius, c, LightTexture.FULL_BRIGHT);
            return;
        }
        // The push and pop undo the two disc rotations below, leaving the caller's pose unchanged.
        pose.pushPose();
        // big soft glow behind the disc
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(glow, pose.last(), radius * 1.15F,
                new float[]{c[0] * 0.45F, c[1] * 0.45F, c[2] * 0.45F, 1.0F}, LightTexture.FULL_BRIGHT);
        // sharp rune disc, two counter-rotating layers
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(CIRCLE));
        pose.mulPose(Axis.ZP.rotationDegrees(time * 2.2F));
        FxDraw.quad(vc, pose.last(), radius, c, LightTexture.FULL_BRIGHT);
        // Net rotation of the inner layer is -3.3 degrees per time unit, so it turns the opposite
        // way to the outer disc.
        pose.mulPose(Axis.ZP.rotationDegrees(-time * 5.5F));
        FxDraw.quad(vc, pose.last(), radius * 0.58F, c, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Glowing rings around an arm at the given heights, each made of small emissive plates;
     * alternate rings spin in opposite directions.
     */
    public static void armRings(PoseStack pose, MultiBufferSource buffer, float[] ups,
            float[] sizes, float[] rgba, float intensity, float time) {
        if (intensity <= 0.01F || ShaderCompat.shadowPass()) return;
        boolean LOW = LowPerf.on();
        // ups and sizes are indexed together and must be at least as long as each other; the ring
        // count comes from ups.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(GauntletRenderer.RING));
        for (int k = 0; k < ups.length; k++) {
            pose.pushPose();
            pose.translate(0.0F, ups[k], 0.0F);
            // counter-spinning rings
            if (!LOW) pose.mulPose(Axis.YP.rotationDegrees(time * (k % 2 == 0 ? 6.0F : -4.5F)));
            // tilt alternate rings opposite ways off horizontal
            pose.mulPose(Axis.XP.rotationDegrees(k % 2 == 0 ? 7.0F : -6.0F));
            int segs = LOW ? 8 : 12;
            for (int i = 0; i < segs; i++) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(i * 360.0F / segs));
                // Ring radius grows from 70% of sizes[k] at zero intensity to the full size at
                // intensity 1.
                pose.translate(0.0F, 0.0F, sizes[k] * (0.7F + 0.3F * intensity));
                // Adding the index i to the phase makes plates pulse out of step around the ring.
                float a = (LOW ? 0.6F : 0.55F + 0.15F * Mth.sin(time * 0.4F + i)) * intensity;
                FxDraw.quadUv(vc, pose.last(), -0.042F, -0.03F, 0.042F, 0.03F, 0.0F, 0.0F, 1.0F, 1.0F,
                        new float[]{rgba[0], rgba[1], rgba[2], a}, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /** The gauntlet's palm circle in the TIME colour, drawn only when fx bit 2 is set. */
    public static void gauntletPalm(PoseStack pose, MultiBufferSource buffer, int fx, int owned, float time) {
        // Bit value 2 of fx gates the whole effect; owned is not read here.
        if ((fx & 2) == 0) return;
        int clr = GemType.TIME.shownColor();
        float[] rgba = {(clr >> 16 & 255) / 255.0F, (clr >> 8 & 255) / 255.0F, (clr & 255) / 255.0F};
        pose.pushPose();
        // Gauntlet pixels (item space is /16); the disc sits at the palm.
        pose.scale(0.0625F, 0.0625F, 0.0625F);
        pose.translate(8.0F, 4.6F, -1.8F);
        circle(pose, buffer, 6.2F, rgba, 1.0F, time);
        pose.popPose();
    }
}
