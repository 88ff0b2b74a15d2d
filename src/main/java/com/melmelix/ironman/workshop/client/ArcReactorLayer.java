package com.melmelix.ironman.workshop.client;

import com.melmelix.ironman.suit.client.Mark1CoreLayer;
import com.melmelix.ironman.workshop.ArcReactors;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The arc reactor worn in the core slot, drawn in the chest of a player who has no chest piece
 * over it: lit while it has charge, dark when spent.
 */
public class ArcReactorLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public ArcReactorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible() || !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) return;
        if (ArcReactors.worn(player).isEmpty()) return;
        pose.pushPose();
        // Parented to the body so it follows the torso; the core sits on the bare chest.
        getParentModel().body.translateAndRotate(pose);
        Mark1CoreLayer.drawCore(pose, buffers, light, ageInTicks, ArcReactors.powered(player), 4f, -2.1f);
        pose.popPose();
    }
}
