package com.melmelix.lostintime.sky.client;

import com.melmelix.lostintime.sky.SeatEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * Draws a seat. The seat itself is part of the vehicle around it, so nothing is drawn while it is
 * taken or hidden; an open seat waiting for a player shows a thin cushion, which is what its
 * glowing outline (SeatEntity.OUTLINE) traces.
 */
public class SeatRenderer extends EntityRenderer<SeatEntity> {

    private static final ResourceLocation CUSHION = ResourceLocation.withDefaultNamespace("textures/block/black_wool.png");

    public SeatRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public void render(SeatEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int packed) {
        if (e.waiting()) {
            pose.pushPose();
            // A 0.6-block carpet centred on the seat's position.
            pose.translate(-0.3, 0, -0.3);
            pose.scale(0.6f, 0.6f, 0.6f);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    Blocks.BLACK_CARPET.defaultBlockState(), pose, buffers,
                    packed, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        super.render(e, yaw, partial, pose, buffers, packed);
    }

    @Override
    public ResourceLocation getTextureLocation(SeatEntity e) {
        return CUSHION;
    }
}
