/*
 * Draws the newspaper courier with the standard player mesh and one fixed skin texture.
 * HumanoidMobRenderer supplies the posing, held items and shadow, so this class only picks the
 * model and the texture.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.courier.CourierEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The courier who brings the newspaper: a player-model humanoid in his own skin. */
public class CourierRenderer extends HumanoidMobRenderer<CourierEntity, PlayerModel<CourierEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/courier.png");

    public CourierRenderer(EntityRendererProvider.Context ctx) {
        // False asks PlayerModel for the wide-armed variant; 0.5 is the shadow radius in blocks.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override public ResourceLocation getTextureLocation(CourierEntity e) { return SKIN; }
}
