/*
 * Draws the frost hound with the baked FrostHoundModel and its base texture, scaled up evenly,
 * with the name tag always hidden. A Glow layer then draws the same posed model again with an
 * emissive texture at full brightness, pulsing its tint over time.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.jotun.FrostHoundEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Frost hound renderer: scale, hidden name tag, and an emissive
 * eyes-style glow layer.
 */
public class FrostHoundRenderer extends MobRenderer<FrostHoundEntity, FrostHoundModel> {

    /**
     * Applied evenly on all three axes in scale(). The shadow size is passed on its own and is not
     * multiplied by this.
     */
    public static final float SCALE = 2.6f;

    public FrostHoundRenderer(EntityRendererProvider.Context context) {
        // The third argument is the shadow radius. The glow layer is added after super so it draws
        // on top of the base model pass.
        super(context, new FrostHoundModel(context.bakeLayer(FrostHoundModel.LAYER)), 2.4f);
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(FrostHoundEntity e) {
        return FrostHoundModel.TEXTURE;
    }

    @Override
    protected void scale(FrostHoundEntity e, PoseStack pose, float partial) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected boolean shouldShowName(FrostHoundEntity e) {
        return false;
    }

    /** Glow texture re-drawn through eyes() at full brightness, skipped in shadow passes and when invisible. */
    static final class Glow extends RenderLayer<FrostHoundEntity, FrostHoundModel> {

        Glow(RenderLayerParent<FrostHoundEntity, FrostHoundModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           FrostHoundEntity e, float limbSwing, float limbSwingAmount,
                           float partial, float age, float netHeadYaw,
                           float headPitch) {
            // Skipped during a shadow pass reported by ShaderCompat, and for invisible hounds, so
            // the glow never shows without the body.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            // Pulse the glow faintly.
            float k = 0.80f + 0.20f * (float) Math.sin(age * 0.15);
            // k swings between 0.6 and 1.0. Red and green scale with k while blue and alpha stay
            // at 255, so at k = 0.6 the ARGB tint is (255, 153, 153, 255).
            int c = 0xFF000000 | ((int) (255f * k) << 16) | ((int) (255f * k) << 8) | 0xFF;
            // 15728880 is full block and sky light, and eyes() is an emissive render type, so the
            // glow ignores world lighting.
            getParentModel().renderToBuffer(pose,
                buffers.getBuffer(RenderType.eyes(FrostHoundModel.GLOW)),
                15728880, OverlayTexture.NO_OVERLAY, c);
        }
    }
}
