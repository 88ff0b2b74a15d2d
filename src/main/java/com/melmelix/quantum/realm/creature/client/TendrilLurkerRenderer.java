/*
 * Renders the tendril lurker with one fixed texture, enlarged uniformly by SCALE, and adds a glow
 * layer whose tint dims while the entity hides; its name tag appears only when it has a custom
 * name.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.TendrilLurkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TendrilLurkerRenderer
        extends MobRenderer<TendrilLurkerEntity, TendrilLurkerModel> {

    /** Uniform model scale. */
    public static final float SCALE = 1.4F;

    public TendrilLurkerRenderer(EntityRendererProvider.Context ctx) {
        // The model is built from the baked LAYER geometry, and 0.9 is the shadow radius.
        super(ctx, new TendrilLurkerModel(ctx.bakeLayer(TendrilLurkerModel.LAYER)), 0.9F);
        addLayer(new GlowLayer<TendrilLurkerEntity, TendrilLurkerModel>(
                this,
                e -> TendrilLurkerModel.GLOW,
                // Full glow; dimmed to a dark grey while hiding.
                e -> e.hiding() ? 0xFF303030 : 0xFFFFFFFF));
    }

    @Override
    public ResourceLocation getTextureLocation(TendrilLurkerEntity entity) {
        return TendrilLurkerModel.TEXTURE;
    }

    @Override
    protected void scale(TendrilLurkerEntity entity, PoseStack pose, float partialTick) {
        // Each axis is multiplied by 1.4, so the model grows without changing its proportions.
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected boolean shouldShowName(TendrilLurkerEntity entity) {
        // Gates the name tag purely on a custom name.
        return entity.hasCustomName();
    }
}
