package com.melmelix.rider.moves.kit2.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the hellfire shotgun: poses {@link ShotgunModel} per display context and, in
 * third person, animates it from {@link ShotgunClient#gun}.
 */
public final class ShotgunItemRenderer extends BlockEntityWithoutLevelRenderer {

    public ShotgunItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        pose.pushPose();
        switch (ctx) {
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                // Draw nothing when ShotgunClient hides the gun for this holder.
                if (ShotgunClient.rendering instanceof Player p && ShotgunClient.hidden(p)) break;
                boolean lh = ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
                // The model is first moved to the centre of the item's unit cube, then nudged
                // toward the hand side and turned to lie along the arm.
                pose.translate(0.5F, 0.5F, 0.5F);
                pose.translate(lh ? 1 / 16F : -1 / 16F, -0.125F, 0.625F);
                pose.mulPose(Axis.YP.rotationDegrees(-180F));
                pose.mulPose(Axis.XP.rotationDegrees(90F));
                ShotgunClient.armToGun(pose, lh);
                // Animation state of the holder; STILL when no player is being rendered.
                ShotgunClient.Gun g = ShotgunClient.rendering instanceof Player p
                        ? ShotgunClient.gun(p, net.minecraft.client.Minecraft.getInstance().getTimer()
                                .getGameTimeDeltaPartialTick(false)) : null;
                if (g == null) g = ShotgunClient.STILL;
                // In third person the recoil is damped to 60% of the animation's kick.
                ShotgunClient.kickPose(pose, g.kick() * 0.6F);
                ShotgunModel.render(pose, buffers, light, g.open(), g.load(), g.eject(), g.alpha(), true);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                // Fixed first-person pose: closed, no shells, fully opaque.
                pose.translate(0.5F, 0.4F, 0.3F);
                pose.mulPose(Axis.ZP.rotationDegrees(180F));
                // A load and eject of -1 fall outside 0..1, so no shells are drawn.
                ShotgunModel.render(pose, buffers, light, 0F, -1F, -1F, 1F, true);
            }
            default -> {
                // Every other context, including ground and fixed, uses a 0.5 scale; only the GUI
                // is enlarged to 0.72.
                float s = ctx == ItemDisplayContext.GUI ? 0.72F : 0.5F;
                pose.translate(0.5F, 0.5F, 0.5F);
                pose.mulPose(Axis.ZP.rotationDegrees(35F));
                pose.mulPose(Axis.YP.rotationDegrees(90F));
                pose.mulPose(Axis.XP.rotationDegrees(180F));
                pose.scale(s, s, s);
                pose.translate(0F, 1 / 32F, 5 / 32F);
                // Static pose; the glow layer is skipped in the GUI.
                ShotgunModel.render(pose, buffers, light, 0F, -1F, -1F, 1F, ctx != ItemDisplayContext.GUI);
            }
        }
        pose.popPose();
    }
}
