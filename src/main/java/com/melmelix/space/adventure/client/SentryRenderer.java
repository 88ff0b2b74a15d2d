/*
 * Draws the sentry with SentryModel, picking the ancient or the plain texture for each entity, and
 * adds a Glow layer over it. The glow's brightness follows the unfold amount with a sine flicker,
 * and its colour moves from red toward white as the charge count rises. getFlipDegrees returns
 * zero, so a dying sentry is not tipped over.
 */
package com.melmelix.space.adventure.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.adventure.DerelictSentryEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class SentryRenderer extends MobRenderer<DerelictSentryEntity, SentryModel> {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/derelict_sentry.png");
    private static final ResourceLocation ANCIENT = MelmeLixMod.id("textures/entity/derelict_sentry_ancient.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/derelict_sentry_glow.png");

    public SentryRenderer(EntityRendererProvider.Context ctx) {
        // 0.45 is the radius of the shadow under the sentry.
        super(ctx, new SentryModel(ctx.bakeLayer(SentryModel.LAYER)), 0.45f);
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(DerelictSentryEntity e) {
        return e.ancient() ? ANCIENT : TEX;
    }

    @Override
    protected float getFlipDegrees(DerelictSentryEntity e) {
        return 0f;
    }

    /** Draws the glow texture at full brightness once the sentry has unfolded, tinted and faded by its charge. */
    private static final class Glow extends RenderLayer<DerelictSentryEntity, SentryModel> {

        Glow(RenderLayerParent<DerelictSentryEntity, SentryModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, DerelictSentryEntity e,
                           float limb, float amount, float partial, float age, float yaw, float pitch) {
            float open = e.unfold(partial);
            // Nothing glows while the sentry is folded; 0.02 cuts off the very start of the
            // unfold.
            if (open <= 0.02f) return;
            // a red glow with an idle shimmer, whitening as the wind-up builds
            float charge = Mth.clamp((e.charging() + partial) / 14f, 0f, 1f);
            float flicker = 0.85f + 0.15f * Mth.sin(age * 0.9f);
            float k = open * flicker;                               // brightness ramps with the rise
            int r = 255;
            // Squaring the charge keeps the colour red early on: at charge 0.5, g = 60+195*0.25 =
            // 108 and b = 40+215*0.25 = 93; at 1 both reach 255.
            int g = (int) (60f + 195f * charge * charge);
            int b = (int) (40f + 215f * charge * charge);
            // Alpha and every channel scale by k, and the flicker between 0.7 and 1 dims the glow
            // by up to 30 percent.
            int colour = FastColor.ARGB32.color((int) (255f * Mth.clamp(k, 0f, 1f)),
                    (int) (r * k), (int) (g * k), (int) (b * k));
            // The eyes render type with full brightness keeps the glow from being darkened by
            // world lighting.
            this.getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(GLOW)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
        }
    }
}
