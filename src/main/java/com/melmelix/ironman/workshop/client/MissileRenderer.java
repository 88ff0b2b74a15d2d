package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.workshop.JerichoMissileBlock;
import com.melmelix.ironman.workshop.JerichoMissileBlockEntity;
import com.melmelix.ironman.workshop.PersonalStockBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Extra detail on the {@link JerichoMissileBlock}: a dark plate over the
 * housing, a bundle of exposed coloured wires, and a tilted light wedge at
 * the front. Rendered only while the linked stock is empty.
 */
public class MissileRenderer implements BlockEntityRenderer<JerichoMissileBlockEntity> {

private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

/** One model pixel, in blocks. */
private static final float P = 1f / 16f;

public MissileRenderer(BlockEntityRendererProvider.Context context) {
}

@Override
public void render(JerichoMissileBlockEntity be, float partialTick, PoseStack pose,
                   MultiBufferSource buffers, int light, int overlay) {
    if (!(be.getBlockState().getBlock() instanceof JerichoMissileBlock)) return;
    // Geometry is drawn only while the linked stock total is zero or less.
    if (PersonalStockBlockEntity.total(be.mine()) > 0) return; // stock not yet spent

    Direction facing = be.getBlockState().getValue(JerichoMissileBlock.FACING);
    pose.pushPose();
    pose.translate(0.5, 0.0, 0.5);
    // Rotates about the block centre; the extra 180 degrees turns the model so its front matches
    // the facing.
    pose.mulPose(Axis.YP.rotationDegrees(-(facing.toYRot() + 180f)));
    pose.translate(-0.5, 0.0, -0.5);
    VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));

    // A thin dark plate across the top of the housing.
    int chrome = 0x1C1C20;
    box(vc, pose, 5.6f, 11.5f, 1.5f, 10.4f, 11.62f, 14.5f, chrome, light);

    // Wire ends sticking up out of the plate.
    int[] wire = {0xC8693A, 0xB82828, 0x3C78C8, 0xE6C846, 0x3CA046};
    for (int i = 0; i < 9; i++) {
        // x steps by 3.7 pixels wrapped into 0..3.9, e.g. i=2 gives 74%40=34, so x=9.4 pixels;
        // fixed per index, so wires never move.
        float x = 6.0f + (i * 37 % 40) / 10f;
        float z = 2.5f + i * 1.3f;
        // Height is 0.4 to 1.0 pixels, e.g. i=1 gives 13%7=6, so h=1.0.
        float h = 0.4f + (i * 13 % 7) / 10f;
        box(vc, pose, x, 11.62f, z, x + 0.5f, 11.62f + h, z + 0.5f, wire[i % wire.length], light);
    }
    // A tilted light wedge at the front.
    pose.pushPose();
    // Offsets are in blocks here, since P converts pixels; the wedge pivots 3 pixels right and 3.5
    // up from centre before tilting.
    pose.translate(0.5f + 3f * P, 0.5f + 3.5f * P, 0.5f);
    pose.mulPose(Axis.ZP.rotationDegrees(-62f));
    // Coordinates are pixels because box multiplies them by P.
    box(vc, pose, 0, 0, -6.0f, 4.6f, 0.3f, 6.0f, 0xCDCFCD, light);
    pose.popPose();
    pose.popPose();
}

/** A box in model pixels into the vertex consumer. */
private static void box(VertexConsumer vc, PoseStack pose,
                        float x0, float y0, float z0, float x1, float y1, float z1,
                        int rgb, int light) {
    // Every coordinate is scaled by P, so callers pass pixel units.
    FxDraw.box(vc, pose.last(), x0 * P, y0 * P, z0 * P, x1 * P, y1 * P, z1 * P,
            FxDraw.rgba(rgb, 1f), light, OverlayTexture.NO_OVERLAY);
}
}
