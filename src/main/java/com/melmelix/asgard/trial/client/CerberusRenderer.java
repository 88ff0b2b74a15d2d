package com.melmelix.asgard.trial.client;

import com.melmelix.asgard.trial.CerberusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the Cerberus boss: scaled model with a glow layer whose alpha follows the fire
 * level; skipped entirely while the entity is hidden.
 */
public final class CerberusRenderer extends MobRenderer<CerberusEntity, CerberusModel> {
    public static final float SCALE = 3.2F;

    public CerberusRenderer(EntityRendererProvider.Context context) {
        super(context, new CerberusModel(context.bakeLayer(CerberusModel.LAYER)), 6F);
        // Glow alpha follows the fire level; colour stays white.
        addLayer(new TrialRenderers.Glow<>(this, CerberusModel.GLOW, e -> {
            // fireLeft is read with 0 partial tick; 1.0 gives alpha 255 and 0 gives a transparent
            // glow.
            int g = (int) (255 * e.fireLeft(0F));
            // Alpha in the top byte, RGB fixed at white.
            return (g << 24) | 0xFFFFFF;
        }));
    }

    @Override
    public void render(CerberusEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Returning before super skips the model, layers and shadow for this frame.
        if (entity.hidden()) {
            return;
        }
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected void scale(CerberusEntity entity, PoseStack pose, float partialTick) {
        // Uniform scale; the 6F shadow radius given to super is not scaled with it.
        pose.scale(SCALE, SCALE, SCALE);
    }

    // No death flip.
    @Override
    protected float getFlipDegrees(CerberusEntity entity) {
        return 0;
    }

    @Override
    public ResourceLocation getTextureLocation(CerberusEntity entity) {
        return CerberusModel.TEXTURE;
    }

    @Override
    protected boolean shouldShowName(CerberusEntity entity) {
        return false;
    }
}
