/*
 * Draws the dealer entity with the vanilla humanoid player model and one fixed skin, and reshapes
 * its body through the scale hook.
 */
package com.melmelix.space.galaxy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.galaxy.DealerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class DealerRenderer extends HumanoidMobRenderer<DealerEntity, PlayerModel<DealerEntity>> {

    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/black_market_dealer.png");

    public DealerRenderer(EntityRendererProvider.Context context) {
        // The false flag picks the wide-armed player model rather than the slim one, and 0.5F is
        // the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    /**
     * Every dealer shares this one texture whatever its state.
     */
    @Override public ResourceLocation getTextureLocation(DealerEntity e) { return SKIN; }

    /** Slightly narrower than a player on X/Z and slightly taller on Y. */
    @Override protected void scale(DealerEntity e, PoseStack pose, float partialTicks) { pose.scale(0.9375F, 1.02F, 0.9375F); }
}
