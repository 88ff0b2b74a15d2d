/*
 * Draws frost giants by swapping between a common model and a king model on each render call,
 * choosing the texture by kind and sizing the shadow for the king. A render layer then redraws
 * whichever model is current with a full-bright glow texture, tinted for an unarmoured king.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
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

public class FrostGiantRenderer extends MobRenderer<FrostGiantEntity, FrostGiantModel> {
    /**
     * giant takes the model field set by the superclass constructor, since field initializers run
     * after super(); king is baked from its own layer in the constructor.
     */
    private final FrostGiantModel giant = model, king;

    public FrostGiantRenderer(EntityRendererProvider.Context context) {
        super(context, new FrostGiantModel(context.bakeLayer(FrostGiantModel.LAYER)), 1.1F);
        king = new FrostGiantModel(context.bakeLayer(FrostGiantModel.KING_LAYER));
        // Glowing eyes layer.
        addLayer(new Eyes(this));
    }

    @Override
    public void render(FrostGiantEntity entity, float yaw, float partial, PoseStack poses,
                       MultiBufferSource buffers, int light) {
        // The swap must happen before super.render, which poses and draws the current model and
        // hands that same model to the layers.
        model = entity.isKing() ? king : giant;
        shadowRadius = entity.isKing() ? 2.4F : 1.1F;
        super.render(entity, yaw, partial, poses, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(FrostGiantEntity e) {
        // TEXTURES lists one entry per kind in ordinal order; the modulo keeps the index inside
        // the array.
        return FrostGiantModel.TEXTURES[e.kind().ordinal() % FrostGiantModel.TEXTURES.length];
    }

    @Override
    protected boolean shouldShowName(FrostGiantEntity e) {
        return false;
    }

    static final class Eyes extends RenderLayer<FrostGiantEntity, FrostGiantModel> {
        Eyes(RenderLayerParent<FrostGiantEntity, FrostGiantModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poses, MultiBufferSource buffers, int light, FrostGiantEntity e,
                           float limbSwing, float limbSwingAmount, float partial, float age, float headYaw,
                           float headPitch) {
            // Skipped during a shadow pass and for invisible giants, so the glow never draws on
            // its own.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            ResourceLocation glow = e.isKing() ? FrostGiantModel.GLOW_KING
                    : e.kind() == FrostGiantEntity.Kind.CHAMPION
                    ? FrostGiantModel.GLOW_CHAMPION : FrostGiantModel.GLOW;
            // An unarmoured king's glow is tinted pale blue; all others are untinted.
            int color = e.isKing() && !e.armoured() ? 0xFFB8CCE0 : 0xFFFFFFFF;
            // getParentModel returns the model chosen in render, already posed for this frame, so
            // the glow follows the king or giant mesh exactly.
            getParentModel().renderToBuffer(poses, buffers.getBuffer(RenderType.eyes(glow)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
