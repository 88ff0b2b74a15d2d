/*
 * Draws one fauna species. The constructor bakes that species' model layer into a FaunaModel,
 * precomputes a skin path and a glow path for every variant, and attaches the Glow layer. At draw
 * time the normal pass uses the skin picked by the entity's variant. The pose is scaled per
 * species and shifted while the beast is dug in. Glow then redraws the same posed model with the
 * matching glow texture at full brightness.
 */
package com.melmelix.quantum.realm.fauna.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.fauna.FaunaSpecies;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;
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
 * Renders one beast species, picking the model layer, skin set and scale from the
 * {@link FaunaSpecies} it was built for.
 */
public class FaunaRenderer extends MobRenderer<RealmFaunaEntity, FaunaModel> {

    private final FaunaSpecies species;
    private final ResourceLocation[] skins;
    private final ResourceLocation[] glows;

    public FaunaRenderer(EntityRendererProvider.Context context, FaunaSpecies species) {
        super(context, new FaunaModel(context.bakeLayer(FaunaModel.layer(species)), species),
                species.shadow());
        this.species = species;
        // At least one variant is assumed, so both arrays always have a last index for the clamps
        // below to fall back on, even when the species reports zero variants.
        int v = Math.max(1, species.variants());
        this.skins = new ResourceLocation[v];
        this.glows = new ResourceLocation[v];
        for (int i = 0; i < v; i++) {
            skins[i] = MelmeLixMod.id(
                    "textures/entity/quantum/fauna/" + species.id() + "_" + i + ".png");
            glows[i] = MelmeLixMod.id(
                    "textures/entity/quantum/fauna/" + species.id() + "_" + i + "_glow.png");
        }
        // Glow is an inner class, so it reads this renderer's glows array directly.
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(RealmFaunaEntity entity) {
        // A variant past the end reuses the last skin: with 3 variants, variant 5 picks index 2.
        return skins[Math.min(skins.length - 1, entity.variant())];
    }

    @Override
    protected void scale(RealmFaunaEntity entity, PoseStack pose, float partial) {
        // The translate below runs after scaling, so dividing by s keeps the shift at 0.6 of the
        // species height in unscaled units. For height 2 and scale 0.5, the call passes 2.4, which
        // becomes 1.2 once scaled.
        float s = species.scale();
        pose.scale(s, s, s);
        // a beast dug in to ambush sinks its body into the earth
        if (entity.dugIn()) pose.translate(0, species.height() * 0.6f / s, 0);
    }

    @Override
    protected boolean shouldShowName(RealmFaunaEntity entity) {
        // only beasts that have been named show it
        return entity.hasCustomName();
    }

    /** The full-bright glow pass, skipped during shadow passes and for invisible beasts. */
    private final class Glow extends RenderLayer<RealmFaunaEntity, FaunaModel> {

        Glow(RenderLayerParent<RealmFaunaEntity, FaunaModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, RealmFaunaEntity entity,
                           float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
            if (ShaderCompat.shadowPass() || entity.isInvisible()) return;
            // 15728880 is the packed full-bright light value. The glow texture index uses the same
            // clamp as the skin, so skin and glow always stay paired.
            getParentModel().renderToBuffer(pose,
                    buffer.getBuffer(RenderType.eyes(glows[Math.min(glows.length - 1, entity.variant())])),
                    15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }
}
