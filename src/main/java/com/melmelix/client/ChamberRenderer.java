/*
 * Draws a chamber entity each frame from vanilla block models and flat quads: a 4x4 column twelve
 * blocks tall, split into a two-layer bottom and a ten-layer top that rises 9.5 blocks and turns
 * 90 degrees at openness 1. While the state is neither DARK nor CLOSING, the blocks get a raised
 * light floor, red seams appear on two faces of each half, and a camera-facing glow sits at
 * mid-height, all sharing one pulse value. The low-performance switch snaps openness to shut or
 * open, drops the shake and freezes the pulse.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.ChamberEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a chamber as geometry (no model assets): a deepslate column split into two halves,
 * the top half rising and turning as it opens, with glowing red seams and a camera-facing glow
 * while the chamber is lit.
 */
public class ChamberRenderer extends EntityRenderer<ChamberEntity> {

    public ChamberRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(ChamberEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float time = entity.tickCount + partialTick;
        float open = entity.openness(partialTick);
        ChamberEntity.State state = entity.state();
        boolean simple = LowPerf.on();
        // Snapping at 0.5 makes the top half jump between closed and fully raised, e.g. 0.49
        // renders as 0 and 0.5 as 1.
        if (simple) open = open >= 0.5f ? 1f : 0f;
        int height = 12;

        // Flash shake: none in low-performance mode
        float shake = (state == ChamberEntity.State.FLASHING
                || (state == ChamberEntity.State.OPENING && entity.ticks() < 20))
                ? (simple ? 0f : 0.04f) : 0f;
        // Seeded from the half-tick count, so the shake offsets hold for a half tick and then
        // jump; both halves take successive values from the same sequence.
        RandomSource rand = RandomSource.create((long) (time * 2));

        // Packed light holds block light in the low 16 bits and sky light in the high 16; each
        // part is raised to at least 0x50, e.g. 0x00200010 becomes 0x00500050, while brighter
        // values pass unchanged.
        int halfLight = state == ChamberEntity.State.DARK || state == ChamberEntity.State.CLOSING
                ? light : Math.max(light & 0xFFFF, 0x50) | Math.max(light >>> 16, 0x50) << 16; // raised lightmap floor while lit
        boolean glowing = state != ChamberEntity.State.DARK && state != ChamberEntity.State.CLOSING;
        // Swings between 0.2 and 0.9; flashing overrides it below, alternating 1 and 0.2 every
        // four ticks.
        float glowPulse = simple ? 0.75f : 0.55f + 0.35f * Mth.sin(time * 0.12f);
        if (state == ChamberEntity.State.FLASHING) glowPulse = ((entity.ticks() / 4) % 2 == 0) ? 1f : 0.2f;

        for (int half = 0; half < 2; half++) {
            boolean bottom = half == 0;
            pose.pushPose();
            // The top half's lift is open * 9.5, so at openness 1 its lowest layer, which starts
            // at y 2, sits at 11.5.
            pose.translate((rand.nextFloat() - 0.5f) * shake,
                    bottom ? 0f : open * (height - 2.5f),
                    (rand.nextFloat() - 0.5f) * shake);
            // The turn follows the lift and is about the vertical axis through x 0, z 0, which is
            // the column's centre because the blocks span -2 to 2.
            if (!bottom) {
                pose.mulPose(Axis.YP.rotationDegrees(open * 90f)); // top half turns as it rises
            }
            // Bottom half covers layers 0 and 1, top half layers 2 to 11.
            int from = bottom ? 0 : 2;
            int to = bottom ? 2 : height;
            // deepslate blocks of this half
            for (int x = -2; x <= 1; x++) {
                for (int z = -2; z <= 1; z++) {
                    for (int y = from; y < to; y++) {
                        // Chiseled caps at layers 0 and 11, tiles at 1 and 2 on both sides of the
                        // split, polished stone for the rest.
                        BlockState stone = y == 0 || y == height - 1 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                                : (y == 1 || y == 2 ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                                : Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                        pose.pushPose();
                        pose.translate(x, y, z);
                        this.blocks.renderSingleBlock(stone, pose, buffer, halfLight,
                                OverlayTexture.NO_OVERLAY);
                        pose.popPose();
                    }
                }
            }
            // glowing red seams on both sides; they widen as the halves part
            if (glowing) {
                // Seam width grows from 0.06 at openness 0 to 0.66 at openness 1.
                float rayWidth = 0.06f + open * 0.6f;
                float rayTop = bottom ? 0.3f : 2f;
                float rayBottom = bottom ? 2f : height - 0.3f;
                VertexConsumer rays = buffer.getBuffer(RenderType.eyes(WHITE));
                float[] rgba = {0.9f, 0.08f, 0.06f, 0.75f * glowPulse};
                // The loop value is used as a z offset, 0.01 beyond the faces at z -2 and 2 so the
                // seams sit off the stone; each quad spans x and y.
                for (float x : new float[] { -2.01f, 2.01f }) {
                    pose.pushPose();
                    pose.translate(0f, 0f, x);
                    // 15728880 is 0xF000F0, block and sky light both at 240 in the packed format
                    // above, so seams ignore scene light.
                    FxDraw.quadUv(rays, pose.last(), -rayWidth / 2f, rayTop, rayWidth / 2f, rayBottom,
                            0f, 0f, 1f, 1f, rgba, 15728880);
                    pose.popPose();
                }
            }
            pose.popPose();
        }

        // camera-facing red glow at the centre; grows as the chamber opens
        if (glowing) {
            VertexConsumer core = buffer.getBuffer(RenderType.eyes(GLOW));
            pose.pushPose();
            pose.translate(0f, height / 2f, 0f);
            // Rotating by the camera orientation turns the quad to face the viewer from any angle.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            // The size argument runs from 4 at openness 0 to 7 at openness 1.
            FxDraw.quad(core, pose.last(), 4f + open * 3f, new float[] { 1f, 0.1f, 0.08f, 0.35f * glowPulse }, 15728880);
            pose.popPose();
        }

        super.render(entity, yaw, partialTick, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ChamberEntity entity) {
        // Used only for the seams; the blocks take their textures from the block models.
        return WHITE;
    }

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    private final BlockRenderDispatcher blocks;
}
