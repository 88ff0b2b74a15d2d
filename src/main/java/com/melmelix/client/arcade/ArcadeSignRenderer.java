package com.melmelix.client.arcade;

import com.melmelix.client.LowPerf;
import com.melmelix.knowhere.arcade.ArcadeSign;
import com.melmelix.knowhere.arcade.ArcadeSignBlock;
import com.melmelix.knowhere.arcade.ArcadeSignBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * The neon sign set into its backing wall: ARCADE (or CASINO) in glowing letters across the
 * wall's face, full bright, over a faint wider glow, with now and then a letter flickering out.
 */
public class ArcadeSignRenderer implements BlockEntityRenderer<ArcadeSignBlockEntity> {

    private static final int ARCADE = 0x4CE0FF;
    private static final int CASINO = 0xFF4C9A;
    private static final int FULL = 15728880;
    /** The lettering spans about ten blocks of the twelve-block wall. */
    private static final float SPAN = 10f;

    private final Font font;

    public ArcadeSignRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public AABB getRenderBoundingBox(ArcadeSignBlockEntity be) {
        // The lettering spreads across the whole wall, six blocks to each side.
        return new AABB(be.getBlockPos()).inflate(6.5, 2.5, 6.5);
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    @Override
    public void render(ArcadeSignBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof ArcadeSignBlock)) return;
        Direction facing = state.hasProperty(ArcadeSignBlock.FACING) ? state.getValue(ArcadeSignBlock.FACING) : ArcadeSign.FACING;
        boolean casino = state.is(ArcadeSign.CASINO_SIGN.get());
        String text = casino ? "CASINO" : "ARCADE";
        int colour = casino ? CASINO : ARCADE;
        long time = be.getLevel() == null ? 0L : be.getLevel().getGameTime();

        pose.pushPose();
        // Local +z is the facing; the letters sit just proud of the block's face.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(0.0, 0.0, 0.51);
        float s = SPAN / font.width(text);
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();
        float x = -font.width(text) / 2f, y = -font.lineHeight / 2f;
        // A flicker picks one letter out for a few ticks every so often; none in low performance.
        int dark = LowPerf.on() || Math.floorMod(time / 6 + be.getBlockPos().asLong(), 23) != 0 ? -1
                : Math.floorMod(time / 6, text.length());
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            float cx = x + font.width(text.substring(0, i));
            int a = i == dark ? 0x40 : 0xFF;
            // The glow behind, then the tube in front.
            font.drawInBatch(c, cx, y, a / 3 << 24 | dim(colour), false, m, buffers, Font.DisplayMode.NORMAL, 0, FULL);
            font.drawInBatch(c, cx, y, a << 24 | colour, false, m, buffers, Font.DisplayMode.POLYGON_OFFSET, 0, FULL);
        }
        pose.popPose();
    }

    /** The colour at half brightness, for the glow. */
    private static int dim(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return (r / 2) << 16 | (g / 2) << 8 | (b / 2);
    }
}
