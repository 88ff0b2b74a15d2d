package com.melmelix.ironman.lab.supe.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Draws a block's model as a translucent, colour-shaded ghost, optionally skipping faces. */
final class SupeGhosts {

    private SupeGhosts() {
    }

    private static final Direction[] DIRS = Direction.values();

    static void ghost(VertexConsumer vc, PoseStack pose, BlockState state, BlockAndTintGetter level,
                      BlockPos at, int skip, float r, float g, float b, float alpha) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        // The model is queried with a fixed seed, reset before every face pass, so random model
        // variants stay the same each frame.
        RandomSource rand = RandomSource.create(42L);
        pose.pushPose();
        // Shrink a hairline about the block's centre so adjoining ghosts and neighbouring
        // faces don't fight over the same depth.
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.scale(0.996F, 0.996F, 0.996F);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // One pass per face direction, plus a final pass (null) for the unculled quads.
        for (int d = 0; d <= DIRS.length; d++) {
            Direction dir = d < DIRS.length ? DIRS[d] : null;
            // Bit d.ordinal() of skip matches the mask built by the blueprint renderer; unculled
            // quads are never skipped.
            if (dir != null && (skip & 1 << dir.ordinal()) != 0) {
                continue;
            }
            rand.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, dir, rand)) {
                float qr = r, qg = g, qb = b;
                // Tinted quads take on the block's colour at this position.
                if (quad.isTinted() && level != null) {
                    int c = mc.getBlockColors().getColor(state, level, at, quad.getTintIndex());
                    // -1 means no tint, so the base colour is kept.
                    if (c != -1) {
                        // The tint multiplies the ghost colour per channel; for example 0x80FF00
                        // turns red 0.8 into about 0.40 and blue into 0.
                        qr *= ((c >> 16) & 0xFF) / 255.0F;
                        qg *= ((c >> 8) & 0xFF) / 255.0F;
                        qb *= (c & 0xFF) / 255.0F;
                    }
                }
                // Full bright light so ghosts read the same in the dark.
                vc.putBulkData(pose.last(), quad, qr, qg, qb, alpha,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
        pose.popPose();
    }
}
