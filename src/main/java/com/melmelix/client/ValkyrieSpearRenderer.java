/*
 * Draws a thrown spear as one shared spear item stack turned to the entity's interpolated yaw and
 * pitch, enlarged, and drawn inside a pushed pose before handing over to the base render.
 */
package com.melmelix.client;

import com.melmelix.registry.ModItems;
import com.melmelix.valkyrie.ValkyrieSpearEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A thrown valkyrie spear: the spear item pointed along its flight, like a trident. */
public class ValkyrieSpearRenderer extends EntityRenderer<ValkyrieSpearEntity> {

    private final ItemRenderer items;
    /**
     * This single stack is reused for every spear entity this renderer draws.
     */
    private ItemStack spear;

    public ValkyrieSpearRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(ValkyrieSpearEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ValkyrieSpearEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Made on first use: the item registry is filled by then.
        if (spear == null) spear = new ItemStack(ModItems.VALKYRIE_SPEAR.get());
        pose.pushPose();
        // Takes the yaw less 90 degrees, which matches the other thrown weapon's renderer.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, e.yRotO, e.getYRot()) - 90f));
        // Pitch is applied about Z and offset by 45 degrees, so a level flight (pitch 0) gives a
        // -45 degree tilt.
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, e.xRotO, e.getXRot()) - 45f));
        // Enlarges the item by 1.6 on every axis after the turns, so it grows about the entity's
        // own origin.
        pose.scale(1.6f, 1.6f, 1.6f);
        items.renderStatic(spear, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, e.level(), e.getId());
        // Popping the pose keeps the turns and scale off the base render that follows.
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffers, light);
    }
}
