package com.melmelix.client;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.ironman.fab.client.SuitHides;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the equipped accessory weapon on the player's model: Mjölnir at the
 * main-arm hip, any other Stormbreaker item angled over the body. Both start
 * from the body part's transform; only the offset/angle/scale differ.
 */
public class AccessoryLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final float PX = 1 / 16f; // model pixels to blocks
    private static final float MJOLNIR_SCALE = 0.5f;
    private static final float STORMBREAKER_SCALE = 0.66f;

    public AccessoryLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = AccessorySlot.get(player);
        // Mjolnir is checked inside this branch, so it must be a StormbreakerItem for anything to
        // render.
        if (!(stack.getItem() instanceof StormbreakerItem) || player.isInvisible()
                || SuitHides.hides(player)) return;

        // 1 for a right main arm, -1 for left, used to mirror offsets and angles.
        float main = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;

        pose.pushPose();
        // Follow the body's rotation so the accessory moves with the player.
        ((PlayerModel<?>) getParentModel()).body.translateAndRotate(pose);

        if (stack.getItem() instanceof MjolnirItem) {
            // At the main-arm hip, tilted 15 degrees and turned sideways.
            pose.translate(main * 6.2f * PX, 0.6875f, -1 * PX / 2);
            pose.mulPose(Axis.XP.rotationDegrees(15));
            pose.mulPose(Axis.YP.rotationDegrees(90));
            pose.scale(MJOLNIR_SCALE, MJOLNIR_SCALE, MJOLNIR_SCALE);
            // Applied after scaling, so the shift is 0.375 blocks in body space.
            pose.translate(0, 0.75f, 0);
        } else {
            pose.translate(0.0f, 0.4f, 0.28125f);
            // Rolled diagonally, mirrored by the main arm.
            pose.mulPose(Axis.ZP.rotationDegrees(180 - 30 * main));
            pose.scale(STORMBREAKER_SCALE, STORMBREAKER_SCALE, STORMBREAKER_SCALE);
            // Applied after scaling, so the shift is about 0.165 blocks in body space.
            pose.translate(0, -0.25f, 0);
        }

        Minecraft.getInstance().getItemRenderer().renderStatic(stack,
                ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffer, player.level(), player.getId());
        pose.popPose();
    }
}
