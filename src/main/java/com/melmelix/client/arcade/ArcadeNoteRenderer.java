/*
 * Draws a textured paper quad on the upper half of an arcade cabinet, then two translated lines of
 * text just in front of it. The rendering works in block units, rotating to the cabinet's facing
 * before moving onto the front face. Both text lines share one scale, so the wider line decides
 * the size of both.
 */
package com.melmelix.client.arcade;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.knowhere.arcade.ArcadeCabinetBlock;
import com.melmelix.knowhere.arcade.ArcadeNoteBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

/**
 * Draws the "out of order" note on the upper half of an arcade cabinet: a paper quad with two
 * translated lines of text on it.
 *
 * <p>On the shadow pass of a loaded shader ({@link ShaderCompat#shadowPass}) the note is skipped.</p>
 */
public class ArcadeNoteRenderer implements BlockEntityRenderer<ArcadeNoteBlockEntity> {
    private static final ResourceLocation PAPER = MelmeLixMod.id(
            "textures/entity/arcade/out_of_order_note.png");

    /** Drawn footprint. */
    private static final float TW = 0.75f;
    private static final float TH = 0.5625f;

    /** Half footprint. */
    private static final float HW = 0.375f;
    private static final float HH = 0.28125f;

    /** Dark red ink (#A01414), opaque. */
    private static final int INK = 0xFFA01414;

    private final Font font;

    public ArcadeNoteRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public int getViewDistance() {
        return 32;
    }

    @Override
    public void render(ArcadeNoteBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();

        if (ShaderCompat.shadowPass()) return;
        // Reading HALF or FACING from a state that lacks them throws, so other blocks return here
        // first.
        if (!(state.getBlock() instanceof ArcadeCabinetBlock)) return;

        // Only the upper half carries the note.
        if (state.getValue(ArcadeCabinetBlock.HALF) != DoubleBlockHalf.UPPER) return;

        Direction facing = state.getValue(ArcadeCabinetBlock.FACING);

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5); // centre of the block
        // This turns the block to its facing, so the later offsets always land on the cabinet's
        // front; a facing whose toYRot is 0 gets a 180° turn.
        pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));

        // Position on the front face, turned toward the viewer and tilted slightly.
        pose.translate(-0.01875f, 0.4125f, -0.2560f);
        // A half turn makes the quad face out of the cabinet, and -7° around Z gives the note its
        // slight tilt.
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.mulPose(Axis.ZP.rotationDegrees(-7f));

        PoseStack.Pose last = pose.last();
        VertexConsumer paper = buffers.getBuffer(RenderType.entityCutoutNoCull(PAPER));

        // The quad samples only the 0..0.75 by 0..0.5625 corner of the texture, with v = 0 at the
        // top edge; because culling is off, the winding order has no effect.
        vertex(paper, last, -HW, -HH, 0f, 0.5625f, light);
        vertex(paper, last, HW, -HH, 0.75f, 0.5625f, light);
        vertex(paper, last, HW, HH, 0.75f, 0f, light);
        vertex(paper, last, -HW, HH, 0f, 0f, light);

        String line1 = I18n.get("arcade.melmelix.note.line1");
        String line2 = I18n.get("arcade.melmelix.note.line2");
        // With at least 1, empty translations can't divide by zero below.
        int widest = Math.max(1, Math.max(font.width(line1), font.width(line2)));
        float gap = 0.021875f;
        // Both lines share one scale, sized by the wider line.
        float s = Math.min(0.0165f, (HW * 2f * 0.70f) / widest);

        // The small +Z offset keeps the text in front of the paper so the two don't flicker.
        pose.translate(0f, -gap, 0.0020f);
        // Negative Y flips the font's downward-growing Y axis upright.
        pose.scale(s, -s, s);

        Matrix4f m = pose.last().pose();
        float w1 = font.width(line1);
        float w2 = font.width(line2);
        float slot1 = -9f;
        float slot2 = 0.5f;
        font.drawInBatch(line1, -w1 / 2f, slot1, INK, false, m, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        font.drawInBatch(line2, -w2 / 2f, slot2, INK, false, m, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);

        // This balances the pushPose; every early return comes before it.
        pose.popPose();
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float u,
                               float v, int light) {
        // White vertex colour leaves the texture untouched, and the +Z normal is carried through
        // the pose.
        c.addVertex(pose, x, y, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 0f, 1f);
    }
}
