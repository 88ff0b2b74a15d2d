/*
 * Adds a pass to the Asgardian renderer that draws the parent's player model again, already posed
 * for this frame, with a gear texture over the skin. It draws only for the einherjar kind and
 * skips invisible entities, so other kinds share the renderer without the gear.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.asgard.AsgardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The einherjar's war gear (plate, helm and mail) drawn over the skin on the same posed model,
 * only for the einherjar and only while visible.
 */
public class EinherjarGearLayer extends RenderLayer<AsgardianEntity, PlayerModel<AsgardianEntity>> {

    private static final ResourceLocation GEAR = MelmeLixMod.id("textures/entity/npc/einherjar_gear.png");

    public EinherjarGearLayer(RenderLayerParent<AsgardianEntity, PlayerModel<AsgardianEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AsgardianEntity e,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Returning here draws nothing extra and leaves the skin underneath as it is.
        if (e.kind() != AsgardianEntity.Kind.EINHERJAR || e.isInvisible()) return;
        // Cutout leaves the texture's transparent pixels undrawn so the skin shows through them,
        // and the overlay carries the hurt flash with no white flash.
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(GEAR)),
                light, LivingEntityRenderer.getOverlayCoords(e, 0f));
    }
}
