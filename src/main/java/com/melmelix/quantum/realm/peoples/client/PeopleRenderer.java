/*
 * Draws tribe NPCs with a skin picked by the entity's variant index, then draws the same posed
 * model a second time through the Glow layer with a matching glow texture at full brightness. The
 * constructor builds both texture arrays from the tribe id and registers the layer.
 * getTextureLocation and the layer both index with e.variant(), so the skin and its glow always
 * come from the same slot.
 */
package com.melmelix.quantum.realm.peoples.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.melmelix.quantum.realm.peoples.TribefolkEntity;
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
 * The Quantum Realm's peoples, with a skin per variant and a fullbright
 * eye layer drawn over it.
 */
public class PeopleRenderer extends MobRenderer<TribefolkEntity, PeopleModel> {

    /**
     * Three variants per tribe, so variant() must return 0 to 2 or both lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    private final ResourceLocation[] skins = new ResourceLocation[3];
    private final ResourceLocation[] glows = new ResourceLocation[3];

    public PeopleRenderer(EntityRendererProvider.Context ctx, Tribe tribe) {
        // The shadow radius scales with the tribe's width, for example a width of 0.6 gives 0.33.
        super(ctx, new PeopleModel(
                ctx.bakeLayer(PeopleModel.layer(tribe)), tribe),
                tribe.width * 0.55f);
        for (int i = 0; i < 3; i++) {
            // The skin and glow paths differ only by the _glow suffix, so each variant's glow
            // lines up with its skin texture.
            skins[i] = MelmeLixMod.id("textures/entity/quantum/peoples/"
                    + tribe.id + "_" + i + ".png");
            glows[i] = MelmeLixMod.id("textures/entity/quantum/peoples/"
                    + tribe.id + "_" + i + "_glow.png");
        }
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(TribefolkEntity e) {
        return skins[e.variant()];
    }

    /** Only NPCs with a custom name show a name tag. */
    @Override
    protected boolean shouldShowName(TribefolkEntity e) {
        return e.hasCustomName();
    }

    private final class Glow extends RenderLayer<TribefolkEntity,
            PeopleModel> {

        Glow(RenderLayerParent<TribefolkEntity, PeopleModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers,
                           int light, TribefolkEntity e, float limbSwing,
                           float limbSwingAmount, float partial, float age,
                           float yaw, float pitch) {
            // This is skipped during a shader shadow pass and for invisible entities, since the
            // glow would otherwise be drawn without its body.
            if (ShaderCompat.shadowPass() || e.isInvisible()) return;
            // This reuses the parent model as posed for this frame. With the eyes render type and
            // FULL_BRIGHT, world light is ignored, and opaque white leaves the texture colours
            // untinted.
            getParentModel().renderToBuffer(pose,
                    buffers.getBuffer(
                            RenderType.eyes(glows[e.variant()])),
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }
}
