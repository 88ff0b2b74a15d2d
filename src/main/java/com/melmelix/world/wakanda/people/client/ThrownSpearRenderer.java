/*
 * Draws each thrown spear by rendering the spear item through the shared item renderer, turned to
 * the entity's yaw and pitch interpolated for the frame. It then hands off to the base entity
 * renderer. One item stack, made on the first render, is reused for every spear this renderer
 * draws.
 */
package com.melmelix.world.wakanda.people.client;

import com.melmelix.world.wakanda.people.PeopleRegistry;
import com.melmelix.world.wakanda.people.ThrownSpear;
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
import net.minecraft.world.level.ItemLike;

/** Draws a thrown spear as its item, turned to the entity's rotation. */
public class ThrownSpearRenderer extends EntityRenderer<ThrownSpear> {
    private final ItemRenderer items;
    /**
     * Built on the first render call rather than in the constructor, then kept for every later
     * frame.
     */
    private ItemStack stack;

    public ThrownSpearRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        items = ctx.getItemRenderer();
    }

    @Override
    public void render(ThrownSpear spear, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack == null) {
            stack = new ItemStack((ItemLike) PeopleRegistry.SPEAR_ITEM.get());
        }
        pose.pushPose();
        // Yaw and pitch are lerped between last tick's and this tick's values by the partial tick,
        // e.g. partial 0.5 with yRotO 80 and yRot 100 gives 90, and 90 - 90 = 0 degrees about Y.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partial, spear.yRotO, spear.getYRot()) - 90F));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, spear.xRotO, spear.getXRot()) - 90F));
        // The scale and the 1.1 downward shift apply in the already rotated frame, so changing the
        // rotation order also moves the item.
        pose.scale(0.85F, 0.85F, 0.85F);
        pose.translate(0.0F, -1.1F, 0.0F);
        items.renderStatic(stack, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, spear.level(), spear.getId());
        // Popped before super.render so the base renderer works with the unrotated, unscaled pose.
        pose.popPose();
        super.render(spear, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownSpear spear) {
        // Returns the block atlas, the texture sheet that item models are drawn from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
