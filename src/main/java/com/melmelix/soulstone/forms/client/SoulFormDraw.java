package com.melmelix.soulstone.forms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.soulstone.forms.SoulMorph;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared render passes of every soul form: the morph-driven scaling of the body, the
 * forcefield sphere with its glow and flash, and the halo around soul-marked mobs.
 * Every effect follows the morph curves in {@link SoulMorph}.
 */
public final class SoulFormDraw {
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation FIELD = MelmeLixMod.id("textures/misc/forcefield.png");
    private static final ResourceLocation PLASMA = MelmeLixMod.id("textures/entity/soul_stone/worm_plasma_a.png");

    private SoulFormDraw() {
    }

    /** 0 = no presence, 1 = fully present, from the form's morph. */
    public static float presence(SoulForm f, float partial) {
        return SoulMorph.presence(f.morph(), partial);
    }

    /**
     * Scales the form about its sphere height by its presence. Call inside the render's push.
     *
     * @return false if the form is too faint to be drawn.
     */
    public static boolean scaleForm(SoulForm f, float partial, PoseStack pose) {
        float k = presence(f, partial);
        // Fully present: the pose is left untouched, which skips needless scaling.
        if (k >= 0.999f) return true;
        // Below 2 % presence nothing is drawn, so the caller skips the body.
        if (k <= 0.02f) return false;
        float h = f.sphereHeight();
        // Translating there and back makes the scale pivot at the sphere centre rather than at the
        // feet.
        pose.translate(0, h, 0);
        // Height grows 15 % faster than width and is capped at 1. At k = 0.5, for example, the
        // scale is 0.5 × 0.575 × 0.5.
        pose.scale(k, Math.min(1f, k * 1.15f), k);
        pose.translate(0, -h, 0);
        return true;
    }

    /** The forcefield sphere around the form plus its camera-facing glow and flash.
     * Low-perf draws only the plain field sphere. */
    public static void sphere(SoulForm f, float age, float partial, PoseStack pose, MultiBufferSource buffer) {
        int m = f.morph();
        float s = SoulMorph.sphere(m, partial);
        float flash = SoulMorph.flash(m, partial);
        // Both the sphere and the flash are near zero, so nothing would be visible.
        if (s <= 0.01f && flash <= 0.01f) return;
        float t = age;
        // The radius is never below 5 % of full size, so a flash can still centre on a tiny
        // sphere.
        float r = f.sphereRadius() * Math.max(s, 0.05f);

        pose.pushPose();
        pose.translate(0, f.sphereHeight(), 0);

        // Low-perf draws only the plain field when the sphere is present. The glow and flash quads
        // below are still drawn in both modes.
        boolean low = LowPerf.on();
        if (s > 0.01f && low) {
            // Plain field: a single static sphere.
            pose.pushPose();
            VertexConsumer skin = buffer.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
            FxDraw.sphere(skin, pose.last(), r, 24, 14,
                    3.0f, 2.0f, 0.0f, new float[]{1.0f, 0.54f, 0.12f, 0.7f}, 15728880);
            pose.popPose();
        } else if (s > 0.01f) {
            // Rotating plasma core.
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(t * 2.0f));
            VertexConsumer core = buffer.getBuffer(RenderType.entityTranslucentEmissive(PLASMA));
            FxDraw.sphere(core, pose.last(), r * 0.92f, 24, 14,
                    2.0f, 1.0f, t * 0.004f, new float[]{1f, 1f, 1f, 0.85f}, 15728880);
            pose.popPose();
            // Two pulsing field shells over the core.
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-t * 3.0f));
            pose.mulPose(Axis.XP.rotationDegrees(t * 1.3f));
            VertexConsumer skin = buffer.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
            // Alpha oscillates between 0.40 and 0.70.
            float pulse = 0.55f + 0.15f * Mth.sin(t * 0.6f);
            FxDraw.sphere(skin, pose.last(), r, 24, 14,
                    3.0f, 2.0f, t * 0.012f, new float[]{1.0f, 0.54f, 0.12f, pulse}, 15728880);
            FxDraw.sphere(skin, pose.last(), r * 1.04f, 24, 14,
                    2.0f, 1.5f, -t * 0.009f, new float[]{1.0f, 0.75f, 0.35f, pulse * 0.5f}, 15728880);
            pose.popPose();
        }

        // Camera-facing glow, widened by the flash, and a bright flash quad on top.
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        float g = Math.max(s, flash);
        // Glow width is 2.4 radii, plus up to 1.5 full sphere radii while the flash is at its
        // peak.
        FxDraw.quad(glow, pose.last(), r * 2.4f + f.sphereRadius() * flash * 1.5f,
                new float[]{1.0f, 0.54f, 0.12f, 0.7f * g}, 15728880);
        if (flash > 0.01f) {
            FxDraw.quad(glow, pose.last(), f.sphereRadius() * (0.6f + 1.4f * flash),
                    new float[]{1.0f, 0.95f, 0.85f, flash}, 15728880);
        }
        pose.popPose();
    }

    /** A soft pulsing glow around a visible soul-marked mob. Low-perf skips it. */
    public static void halo(LivingEntity e, float partial, PoseStack pose, MultiBufferSource buffer) {
        if (e.isInvisible() || LowPerf.on()) return;
        float age = e.tickCount + partial;
        // The halo spans the larger bounding-box side × 1.9 + 1 block. For a 0.6 × 1.8 mob: 1.8 ×
        // 1.9 + 1 = 4.42, drawn at half-size 2.21.
        float size = Math.max(e.getBbWidth(), e.getBbHeight()) * 1.9f + 1.0f;
        // Intensity pulses between 0.182 and 0.26. It is folded into RGB with alpha 1, since the
        // eyes type is additive.
        float k = 0.26f * (0.85f + 0.15f * Mth.sin(age * 0.12f));
        pose.pushPose();
        pose.translate(0, e.getBbHeight() * 0.5f, 0);
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(glow, pose.last(), size * 0.5f,
                new float[]{k, k * 0.51f, k * 0.16f, 1f}, 15728880);
        pose.popPose();
    }
}
