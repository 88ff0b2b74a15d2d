/*
 * Draws the laptop block entity's screen from the level's game time and the entity's user and
 * start tick. With no user, t is -1 and a blinking prompt shows. Otherwise t counts ticks since
 * start, and log lines plus a progress bar fill in over 90 ticks. All drawing happens in one pose
 * stack, turned to the block's facing and tilted about the lid hinge. The static text() helper is
 * also used by MarkerRenderer for its table labels.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.workshop.LaptopBlockEntity;
import com.melmelix.ironman.workshop.OldLaptopBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the laptop screen: a dark backing quad on the tilted lid, then either an idle
 * prompt or the boot log with a progress bar, in font glyphs.
 */
public class LaptopRenderer implements BlockEntityRenderer<LaptopBlockEntity> {
    /**
     * A plain texture for the solid backing quad, which is tinted by vertex colour.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    /**
     * One texture pixel in block units.
     */
    private static final float P = 1 / 16f;

    private static final String[] LOG = {
        "MK1 SUIT CTRL v0.9",
        "> ARC LINK ....... OK",
        "> SERVO BUS ...... OK",
        "> FLAME UNITS .... OK",
        "> MISSILE RACK ... OK",
        "> PLATING ........ OK"
    };

    /** Terminal greens. */
    private static final int GREEN = 0x46E65A;
    private static final int GREEN_DIM = 0x2A9A3A;
    private static final int GREEN_HOT = 0xB4FFB8;

    public LaptopRenderer(BlockEntityRendererProvider.Context context) {}

    /** Draws a line twice, once mirrored in z, so it shows from both sides. */
    static void text(Font font, PoseStack pose, MultiBufferSource buffers, String line, float y, int colour) {
        // Text is drawn full bright, without shadow and with no background colour. The second pass
        // scales z by -1 to produce the mirrored copy.
        font.drawInBatch(line, 0, y, colour, false, pose.last().pose(),
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.pushPose();
        pose.scale(1f, 1f, -1f);
        font.drawInBatch(line, 0, y, colour, false, pose.last().pose(),
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    @Override
    public void render(LaptopBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int overlay) {
        // Nothing is drawn without a level, or if the block is no longer a laptop, since FACING is
        // read from that block's state.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof OldLaptopBlock)) return;
        Direction facing = be.getBlockState().getValue(OldLaptopBlock.FACING);
        long now = be.getLevel().getGameTime();
        // Adding partialTick makes the progress advance smoothly between ticks.
        float t = be.user() == null ? -1f : (now - be.start()) + partialTick;

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // The rotation happens about the block centre so that the screen faces according to
        // FACING.
        pose.mulPose(Axis.YP.rotationDegrees(-(facing.toYRot() + 180f)));
        pose.translate(-0.5, 0, -0.5);

        // Tilt the screen back around its hinge.
        pose.translate(0.5f, 0.125f, 0.78125f);
        pose.mulPose(Axis.XP.rotationDegrees(-22.5f));
        pose.translate(-0.5f, -0.125f, -0.78125f);

        // Dark backing, flat against the screen.
        pose.pushPose();
        // The backing is 10 by 7.2 px, centred 7 px up on the lid.
        pose.translate(0.5f, 7 * P, 0.747f);
        FxDraw.quadUv(buffers.getBuffer(RenderType.entitySolid(WHITE)), pose.last(),
                -5 * P, -3.6f * P, 5 * P, 3.6f * P, 0, 0, 1, 1,
                FxDraw.rgba(0x061006, 1f), LightTexture.FULL_BRIGHT);
        pose.popPose();

        Font font = Minecraft.getInstance().font;
        // This moves to the text's top-left corner. At a scale of 0.0042, a 9-unit line spacing is
        // about 0.038 of a block.
        pose.translate(0.79375f, 0.64375f, 0.744f);
        float s = 0.0042f;
        pose.scale(-s, -s, s);   // flip x and y so the glyphs read upright

        if (t < 0f) {
            // Idle: a terminal sitting on a prompt.
            boolean cursor = (now / 10) % 2 == 0;
            text(font, pose, buffers, "C:\\> " + (cursor ? "_" : ""), 0, GREEN);
            text(font, pose, buffers, "AWAITING SUIT", 10, GREEN_DIM);
        } else {
            // k is boot progress from 0 to 1 over 90 ticks.
            float k = Math.min(1f, t / 90f);
            // Lines appear a little faster than the bar fills. For example, at t = 45, k = 0.5, so
            // 1 + (int) 3.3 = 4 lines show, and all 6 show from about t = 69.
            int lines = Math.min(LOG.length, 1 + (int) (k * LOG.length * 1.1f));
            for (int i = 0; i < lines; i++) {
                text(font, pose, buffers, LOG[i], i * 9, i == 0 ? GREEN_HOT : GREEN);
            }
            int pct = Math.round(k * 100);
            int bars = Math.round(k * 12);
            // For example, at k = 0.5 the bar has 6 hashes and 6 dots and reads 50%.
            String bar = "[" + "#".repeat(bars) + ".".repeat(12 - bars) + "] " + pct + "%";
            text(font, pose, buffers, bar, LOG.length * 9 + 2, GREEN);
            // Once boot completes, the online line flashes, shown during two of every three 6-tick
            // intervals.
            if (k >= 1f && (now / 6) % 3 != 0) {
                text(font, pose, buffers, "SUIT SYSTEMS ONLINE", LOG.length * 9 + 13, GREEN_HOT);
            }
        }
        pose.popPose();
    }
}
