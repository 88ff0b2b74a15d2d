/*
 * Draws a thrown baton entity as the baton item, using the item renderer taken from the provider
 * context. Each frame pushes a pose, raises, turns, spins and scales it, draws the item with the
 * fixed display context, then pops before the base renderer runs.
 */
package com.melmelix.kolkata.hunt.client;

import com.melmelix.kolkata.hunt.HuntRegistry;
import com.melmelix.kolkata.hunt.ThrownBaton;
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

/**
 * Draws the thrown baton as the baton item, turned to the entity's yaw and spun about its X axis.
 */
public class ThrownBatonRenderer extends EntityRenderer<ThrownBaton> {

    private final ItemRenderer itemRenderer;
    private ItemStack stack;

    public ThrownBatonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(ThrownBaton entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        // Built on the first render and then reused for every baton this renderer draws.
        if (stack == null) stack = new ItemStack(HuntRegistry.BATON.get());
        pose.pushPose();
        pose.translate(0f, 0.15f, 0f);
        // Yaw is interpolated by partialTick and negated: with yRotO 10, current yaw 30 and
        // partialTick 0.5, the item turns by -20 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick,
                entity.yRotO, entity.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(entity.spin(partialTick)));
        pose.scale(0.9f, 0.9f, 0.9f);
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.NO_OVERLAY, pose, buffer, entity.level(), entity.getId());
        // Popping first keeps the turn, spin and scale out of what the base renderer draws.
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownBaton entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
