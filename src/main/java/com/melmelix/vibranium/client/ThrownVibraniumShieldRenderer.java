/*
 * Draws a thrown shield entity. It lifts the shield slightly, turns it to the interpolated yaw,
 * lays the disc nearly flat according to its pitch, and spins it about its face normal with tick
 * time. Drawing goes through the same VibraniumShieldRenderer.draw and texture as the held item.
 * Foil comes from the carried stack, and a broken shield is dimmed.
 */
package com.melmelix.vibranium.client;

import com.melmelix.vibranium.ThrownVibraniumShield;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A thrown shield, drawn with the same model as the held item
 * (VibraniumShieldRenderer.draw), spinning about its face normal.
 */
public class ThrownVibraniumShieldRenderer extends EntityRenderer<ThrownVibraniumShield> {

    /**
     * Spin rate in degrees per tick: 47 × 20 = 940° per second.
     */
    private static final float SPIN = 47.0f;
    /**
     * A scale of 1 leaves the mesh at its modelled size.
     */
    private static final float SCALE = 1.0f;

    public ThrownVibraniumShieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The ground shadow radius, in blocks.
        this.shadowRadius = 0.3f;
    }

    @Override
    public void render(ThrownVibraniumShield entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        ItemStack stack = entity.getItem();
        // An entity with no stack draws nothing, and it also skips the base render below.
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // This lifts the model 0.15 blocks above the entity position.
        poseStack.translate(0.0F, 0.15F, 0.0F);
        // Yaw is blended between the previous tick and the current one, which avoids stutter
        // between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(
                Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // Worked values for the X turn below: a pitch of 0 gives -90 + 10 - 0 = -80°, 45 gives -90
        // + 5 - 45 = -130°, and -90 gives -90 + 0 + 90 = 0°.
        float discTilt = entity.discPitch(partialTick);
        // Clamped so the tip factor below stays within [0, 1].
        discTilt = Mth.clamp(discTilt, -90.0F, 90.0F);
        // Lay the disc flat, with a small tip that fades out as the pitch grows.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F
                + 10.0f * (1.0F - Math.abs(discTilt) / 90.0F)
                - discTilt));
        // The partial tick is included so the spin advances smoothly between ticks.
        poseStack.mulPose(Axis.ZP.rotationDegrees((entity.tickCount + partialTick) * SPIN));
        poseStack.scale(SCALE, SCALE, SCALE);
        // The foil buffer adds the enchantment glint only when the stack has foil.
        VertexConsumer buffer = ItemRenderer.getFoilBufferDirect(bufferSource,
                RenderType.entityCutoutNoCull(VibraniumShieldRenderer.TEXTURE), false, stack.hasFoil());
        // No damage overlay is used, since a thrown shield never shows the hurt tint.
        VibraniumShieldRenderer.draw(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY,
                VibraniumShieldItem.broken(stack) ? 0.45f : 1.0f, 0.0f, true);
        poseStack.popPose();
        // The base renderer adds its own extras, such as a name tag, after the shield is drawn.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownVibraniumShield entity) {
        // This texture is the one used by VibraniumShieldRenderer.draw.
        return VibraniumShieldRenderer.TEXTURE;
    }
}
