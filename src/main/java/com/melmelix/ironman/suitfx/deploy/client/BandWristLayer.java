package com.melmelix.ironman.suitfx.deploy.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.HumanoidArm;

/** The recall band's cuff in third person, on the wrist of the player's off arm. */
public class BandWristLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public BandWristLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!BandWrist.shown(player)) return;
        // Worn on the off arm, so it stays clear of the working hand.
        boolean right = player.getMainArm() == HumanoidArm.LEFT;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        BandWrist.cuff(pose, buffers, light, right ? model.rightArm : model.leftArm, right,
                player.getSkin().model() == PlayerSkin.Model.SLIM);
    }
}
