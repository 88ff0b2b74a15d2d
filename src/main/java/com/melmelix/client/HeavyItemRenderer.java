package com.melmelix.client;

import com.melmelix.item.HeavyItemEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * A heavy item: it does not bob or spin like a dropped item, it lies still where it fell at its
 * own turn. On the forge's mould it stands upright as the forge's finished work, turning slowly.
 */
public class HeavyItemRenderer extends EntityRenderer<HeavyItemEntity> {

    private final ItemRenderer items;

    public HeavyItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.2f;
    }

    @Override
    public ResourceLocation getTextureLocation(HeavyItemEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(HeavyItemEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        ItemStack stack = e.getItem();
        if (stack.isEmpty()) return;
        pose.pushPose();
        if (e.forgeDisplay()) {
            // Upright above the mould, turning slowly.
            float t = LowPerf.on() ? 0f : e.tickCount + partialTick;
            pose.translate(0.0, 0.5, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f));
            pose.scale(0.9f, 0.9f, 0.9f);
        } else {
            // Laid flat on the ground at the yaw it landed with.
            pose.translate(0.0, 0.04, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
            pose.mulPose(Axis.XP.rotationDegrees(90f));
        }
        items.renderStatic(stack, ItemDisplayContext.GROUND, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, e.level(), e.getId());
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffers, light);
    }
}
