/*
 * Draws ant allies with AntAllyModel and a 0.45 shadow radius, choosing base and glow textures by
 * the kind ordinal, so the kind enum order must match TEXTURES and GLOWS; a name tag shows only
 * for custom-named allies.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.quantum.antman.AntAllyEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AntAllyRenderer extends MobRenderer<AntAllyEntity, AntAllyModel> {
    public AntAllyRenderer(EntityRendererProvider.Context context) {
        super(context, new AntAllyModel(context.bakeLayer(AntAllyModel.LAYER)), 0.45F);
        addLayer(new AntGlowLayer<>(this, e -> AntAllyModel.GLOWS[e.kind().ordinal()]));
    }

    @Override
    public ResourceLocation getTextureLocation(AntAllyEntity e) {
        return AntAllyModel.TEXTURES[e.kind().ordinal()];
    }

    @Override
    protected boolean shouldShowName(AntAllyEntity e) {
        return e.hasCustomName();
    }
}
