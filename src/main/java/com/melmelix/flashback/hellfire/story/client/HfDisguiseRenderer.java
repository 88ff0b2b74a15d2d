/*
 * Draws the plainclothes form. The constructor bakes HfDisguiseModel from its layer and adds a
 * held-item layer, every frame uses the one disguise texture, and no name tag is shown.
 * HfLuciferRenderer keeps one of these to hand whole frames to, and borrows its model and texture
 * for its translucent fade.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders the disguised Lucifer via {@link HfDisguiseModel}. */
public class HfDisguiseRenderer extends LivingEntityRenderer<HfLuciferEntity, HfDisguiseModel> {

    static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/hellfire/disguise.png");

    public HfDisguiseRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HfDisguiseModel(ctx.bakeLayer(HfDisguiseModel.LAYER)), 0.5f);
        addLayer(new ItemInHandLayer<HfLuciferEntity, HfDisguiseModel>(this, ctx.getItemInHandRenderer()));
    }

    @Override
    protected void scale(HfLuciferEntity entity, PoseStack pose, float f) {
        // Uses the same factor as the true form, so switching between forms does not change his
        // size.
        pose.scale(HfLuciferRenderer.SCALE, HfLuciferRenderer.SCALE, HfLuciferRenderer.SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(HfLuciferEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(HfLuciferEntity entity) { return false; }
}
