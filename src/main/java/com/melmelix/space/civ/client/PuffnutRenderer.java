/*
 * Renders Puffnut entities with a PuffnutModel baked from its registered layer, a 0.4 shadow
 * radius and one fixed texture for every entity.
 */
package com.melmelix.space.civ.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.civ.PuffnutEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders the Puffnut wildlife (single sheet, no glow layers). */
public class PuffnutRenderer extends MobRenderer<PuffnutEntity, PuffnutModel> {

    /**
     * The texture is built once when the class loads and is returned for every entity, so there is
     * no per-entity lookup.
     */
    private static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/civ/puffnut.png");

    public PuffnutRenderer(EntityRendererProvider.Context context) {
        super(context, new PuffnutModel(context.bakeLayer(PuffnutModel.LAYER)), 0.4f);
    }

    @Override
    public ResourceLocation getTextureLocation(PuffnutEntity entity) {
        return TEXTURE;
    }
}
