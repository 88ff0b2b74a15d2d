/*
 * Draws a PlateEntity's held item: food lies flat on a scaled block prop taken from
 * JemiahRegistry.prop, while a glass (flagged by the entity or a DrinkItem) stands upright with no
 * prop. render sets the entity's facing and the prop, then calls drawDish, a static helper that
 * takes its own scale and seed. drawDish writes its offsets relative to a 0.70 base, so any scale
 * keeps the same proportions.
 */
package com.melmelix.knowhere.restaurant.client;

import com.melmelix.knowhere.casino.bar.DrinkItem;
import com.melmelix.knowhere.restaurant.JemiahRegistry;
import com.melmelix.knowhere.restaurant.PlateEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Renders a `PlateEntity`: food is drawn lying on a dinner plate prop, while a
 *  glass or drink item is drawn standing on its own. */
public class PlateRenderer extends EntityRenderer<PlateEntity> {

    public PlateRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the ground shadow under the entity.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(PlateEntity plate, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        ItemStack stack = plate.item();
        // Returning here also skips super.render, so an empty plate draws nothing at all.
        if (stack.isEmpty()) {
            return;
        }

        // Paired with the pop before super.render, so the rotation never reaches it.
        pose.pushPose();
        // Face the way the entity is rotated.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - plate.getYRot()));

        boolean glass = plate.glass() || stack.getItem() instanceof DrinkItem;
        if (!glass) {
            pose.pushPose();
            // Scaling first means the translate below moves half a scaled block, 0.29 blocks,
            // which centres the unit block on the entity origin.
            pose.scale(0.58F, 0.58F, 0.58F);
            pose.translate(-0.5F, 0.0F, -0.5F);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    JemiahRegistry.prop(20, Direction.NORTH),
                    pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        ItemStack show = stack;
        // The 0.58 scale matches the prop's, and the entity id as seed keeps any random model
        // choice steady for that entity between frames.
        drawDish(pose, buffers, light, show, plate.level(), plate.getId(), 0.58F, glass);
        pose.popPose();

        super.render(plate, entityYaw, partialTick, pose, buffers, light);
    }

    /** Draws one item either standing (glass or drink) or laid flat on a
     *  plate (food). */
    static void drawDish(PoseStack pose, MultiBufferSource buffers, int light, ItemStack stack,
                         Level level, int seed, float scale, boolean glass) {
        pose.pushPose();
        // The check is repeated here so a caller passing glass as false still gets a drink drawn
        // upright.
        if (glass || stack.getItem() instanceof DrinkItem) {
            // A glass: the item standing upright.
            pose.translate(0.0F, 0.20F * scale / 0.70F, 0.0F);
            // At scale 0.58 this gives about 0.514 per axis, after a lift of about 0.166; at 0.70
            // the values are exactly 0.62 and 0.20.
            pose.scale(0.62F * scale / 0.70F, 0.62F * scale / 0.70F, 0.62F * scale / 0.70F);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GROUND,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, level, seed);
        } else {
            // Food: laid flat on the plate.
            pose.translate(0.0F, 0.075F * scale / 0.70F, 0.0F);
            // Translating before this rotation keeps the lift vertical; the 90 degree turn about X
            // lays the item's face horizontal.
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            // At scale 0.58 this gives about 0.414 per axis, after a lift of about 0.062.
            pose.scale(0.5F * scale / 0.70F, 0.5F * scale / 0.70F, 0.5F * scale / 0.70F);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, level, seed);
        }
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PlateEntity plate) {
        // Returns the shared block texture atlas instead of a texture of its own.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
