/*
 * Draws the mite with one of three skins plus a matching glow layer, whose colour depends on
 * whether the mite is frozen. Scale is left at the MobRenderer default.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.PrismMiteEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PrismMiteRenderer extends MobRenderer<PrismMiteEntity, PrismMiteModel> {
    public PrismMiteRenderer(EntityRendererProvider.Context context) {
        super(context, new PrismMiteModel(context.bakeLayer(PrismMiteModel.LAYER)), 0.25F);
        // The glow is opaque white while frozen and 0xFFB0C8D8 otherwise. Skin and glow use the
        // same morph call and length, so their indices match.
        this.addLayer(new GlowLayer<>(this,
                e -> GLOWS[WildRenderer.morph(e, GLOWS.length)], e -> e.frozen() ? 0xFFFFFFFF : 0xFFB0C8D8));
    }

    private static final ResourceLocation[] SKINS = WildRenderer.morphs(PrismMiteModel.TEXTURE, 3, ".png");
    private static final ResourceLocation[] GLOWS = WildRenderer.morphs(PrismMiteModel.GLOW, 3, "_glow.png");

    @Override
    public ResourceLocation getTextureLocation(PrismMiteEntity e) {
        return SKINS[WildRenderer.morph(e, SKINS.length)];
    }

    @Override
    protected boolean shouldShowName(PrismMiteEntity e) {
        return e.hasCustomName();
    }
}
