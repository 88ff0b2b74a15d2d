/*
 * Draws the jelly with one of three skins plus a matching glow layer, scaled uniformly by the
 * entity's size phase.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.MoteJellyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class MoteJellyRenderer extends MobRenderer<MoteJellyEntity, MoteJellyModel> {
    public MoteJellyRenderer(EntityRendererProvider.Context context) {
        super(context, new MoteJellyModel(context.bakeLayer(MoteJellyModel.LAYER)), 0.3F);
        // The glow index uses the same morph call and array length as the skin, so the two stay
        // paired. The colour 0xFFFFFFFF is opaque white.
        this.addLayer(new GlowLayer<>(this,
                e -> GLOWS[WildRenderer.morph(e, GLOWS.length)], e -> 0xFFFFFFFF));
    }

    private static final ResourceLocation[] SKINS = WildRenderer.morphs(MoteJellyModel.TEXTURE, 3, ".png");
    private static final ResourceLocation[] GLOWS = WildRenderer.morphs(MoteJellyModel.GLOW, 3, "_glow.png");

    @Override
    public ResourceLocation getTextureLocation(MoteJellyEntity e) {
        return SKINS[WildRenderer.morph(e, SKINS.length)];
    }

    @Override
    protected void scale(MoteJellyEntity e, PoseStack pose, float partial) {
        // sizePhase receives the partial tick, and its result scales all three axes equally.
        float s = e.sizePhase(partial);
        pose.scale(s, s, s);
    }

    @Override
    protected boolean shouldShowName(MoteJellyEntity e) {
        return e.hasCustomName();
    }
}
