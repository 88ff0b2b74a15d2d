/*
 * Renders the frost beast as a mob at 1.75 times the model's size, always with the base texture
 * and never with a name tag. An extra layer redraws the whole posed model through the eyes render
 * type with the glow texture at full brightness, tinted by whether the beast is enraged.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.jotun.FrostBeastEntity;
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

/**
 * Frost Beast renderer, with an emissive eye glow layer.
 */
public class FrostBeastRenderer extends MobRenderer<FrostBeastEntity, FrostBeastModel> {

    public static final float SCALE = 1.75F;

    public FrostBeastRenderer(final EntityRendererProvider.Context context) {
        // 1.6F is the shadow radius passed to MobRenderer.
        super(context, new FrostBeastModel(context.bakeLayer(FrostBeastModel.LAYER)), 1.6F);
        this.addLayer(new Eyes(this));
    }

    @Override
    public ResourceLocation getTextureLocation(final FrostBeastEntity entity) {
        return FrostBeastModel.TEXTURE;
    }

    @Override
    protected void scale(final FrostBeastEntity entity, final PoseStack pose, final float partialTick) {
        // The same factor on all three axes keeps the model's proportions.
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected boolean shouldShowName(final FrostBeastEntity entity) {
        return false;
    }

    /** Full-bright glow layer; pale blue normally, white when enraged. Skipped in shadow passes. */
    static final class Eyes extends RenderLayer<FrostBeastEntity, FrostBeastModel> {
        Eyes(final RenderLayerParent<FrostBeastEntity, FrostBeastModel> parent) {
            super(parent);
        }

        @Override
        public void render(final PoseStack pose, final MultiBufferSource buffers, final int light,
                           final FrostBeastEntity entity, final float limbSwing, final float limbSwingAmount,
                           final float partialTick, final float age, final float netHeadYaw, final float headPitch) {
            // Drawing is skipped during a shader shadow pass and while the entity is invisible, so
            // the glow adds nothing to shadows and shows nothing of an invisible beast.
            if (ShaderCompat.shadowPass() || entity.isInvisible()) {
                return;
            }
            // Colours are ARGB with full alpha: 0xFFC8D8E8 tints the glow pale blue, and
            // 0xFFFFFFFF leaves the texture's own colours.
            final int color = entity.enraged() ? 0xFFFFFFFF : 0xFFC8D8E8;
            // The parent model is already posed for this frame, so the glow follows the same
            // animation. FULL_BRIGHT ignores the surrounding light, and NO_OVERLAY keeps the hurt
            // tint off the glow.
            this.getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(FrostBeastModel.GLOW)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
