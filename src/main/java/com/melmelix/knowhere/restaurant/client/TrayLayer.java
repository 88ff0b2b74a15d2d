package com.melmelix.knowhere.restaurant.client;

import com.melmelix.cast.CastEntity;
import com.melmelix.knowhere.restaurant.JemiahRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a tray on the cast member's left hand while posed {@code tray} or
 * {@code serve}, with the dish from the body slot resting on it.
 */
public class TrayLayer extends RenderLayer<CastEntity, PlayerModel<CastEntity>> {

    public TrayLayer(RenderLayerParent<CastEntity, PlayerModel<CastEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, CastEntity ent,
                       float limb, float limbAmount, float partial, float age, float yaw, float pitch) {
        String k = ent.poseKey();
        // Any other pose draws nothing.
        if (!"tray".equals(k) && !"serve".equals(k)) return;

        ItemStack dish = ent.getItemBySlot(EquipmentSlot.BODY);
        // A tray pose with no dish still shows an empty tray; a serve pose without a dish shows
        // nothing.
        if ("serve".equals(k) && dish.isEmpty()) return;

        ModelPart arm = this.getParentModel().leftArm;
        // Hold tray/dish out past the hand.
        float len = 0.62F;
        // Model-part positions are in sixteenths of a block. Walking 0.62 blocks along the arm's
        // pitch finds a point beyond the hand.
        float hy = arm.y / 16.0F + Mth.cos(arm.xRot) * len;
        float hz = arm.z / 16.0F + Mth.sin(arm.xRot) * len;
        // Sideways drift follows the arm's yaw, damped to 60 percent.
        float hx = arm.x / 16.0F + Mth.sin(arm.yRot) * Mth.sin(-arm.xRot) * len * 0.6F;

        pose.pushPose();
        // Offset to the hand and flip upright.
        pose.translate(hx + 0.04F, hy - 0.13F, hz);
        // Turned 180 degrees so the prop sits upright against the model's flipped space.
        pose.mulPose(Axis.XP.rotationDegrees(180.0F));

        // Tray prop as a scaled, centred block.
        pose.pushPose();
        pose.scale(0.62F, 0.62F, 0.62F);
        // Pulls the block's corner back by half a block so the scaled prop is centred on the hand.
        pose.translate(-0.5F, 0.0F, -0.5F);

        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                JemiahRegistry.prop(21, Direction.NORTH), pose, buffers, light, OverlayTexture.NO_OVERLAY);

        // Pops only the tray scaling, so the dish uses the hand offset without the block scale.
        pose.popPose();

        // Dish rests flat, sharing the plate drawing.
        if (!dish.isEmpty()) {
            PlateRenderer.drawDish(pose, buffers, light, dish, ent.level(), ent.getId(), 0.62F, false);
        }

        pose.popPose();
    }
}
