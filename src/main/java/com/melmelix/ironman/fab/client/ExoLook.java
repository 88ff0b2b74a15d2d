package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.design.ArmourPiece;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Public entry point for drawing the exoframe from outside its package.
 */
public final class ExoLook {
    private ExoLook() {}

    /**
     * Draws the frame parts of every piece selected in {@code pieces}, a
     * bitmask indexed by {@link ArmourPiece} ordinal.
     */
    public static void drawFigure(PoseStack pose, MultiBufferSource buffers, int light, int pieces) {
        var order = ArmourPiece.values();
        for (int i = 0; i < order.length; i++) {
            // Bit i selects the piece of ordinal i, e.g. pieces 0b0101 draws ordinals 0 and 2;
            // bits at or above the piece count are ignored.
            if ((pieces & (1 << i)) == 0) continue;
            ExoFrame.draw(pose, buffers, light, order[i]);
        }
    }
}
