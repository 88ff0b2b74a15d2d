/*
 * Draws the module fabricator by first handing the bench itself to BenchDraw, then adding
 * translucent quads in the lightning render type, turned to match the block's facing. A glow strip
 * always breathes; while a craft has started and not finished, and low-performance mode is off, a
 * fading light wash and a sweeping scan line are added. Each quad is emitted twice with opposite
 * winding so it shows from both sides. The enlarged bounding box keeps the effects above the block
 * from being culled.
 */
package com.melmelix.space.shipyard.client;

import com.melmelix.client.LowPerf;
import com.melmelix.ironman.bench.client.BenchDraw;
import com.melmelix.space.shipyard.ModuleFabricatorBlock;
import com.melmelix.space.shipyard.ModuleFabricatorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * The module fabricator: the shared bench rendering plus a breathing glow
 * strip, and while crafting a light wash and a moving scan line.
 */
public class ModuleFabricatorRenderer implements BlockEntityRenderer<ModuleFabricatorBlockEntity> {

    public ModuleFabricatorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(ModuleFabricatorBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        BenchDraw.render(be, partialTick, pose, buffers, light);
        // The glow needs game time, so nothing beyond the bench is drawn without a level.
        if (be.getLevel() == null) return;
        // Time in seconds: ticks plus the partial tick, over 20, so the sine animations move
        // smoothly between ticks.
        float time = (be.getLevel().getGameTime() + partialTick) / 20f;
        // Idle or finished crafts get only the slow strip pulse.
        boolean working = !be.craft().idle() && !be.craft().finished();
        // Rotate the model to the block's facing.
        float modelY = be.getBlockState().hasProperty(
                ModuleFabricatorBlock.FACING)
                ? (be.getBlockState().getValue(ModuleFabricatorBlock.FACING).toYRot() + 180) % 360
                : 0f;
        pose.pushPose();
        try {
            // Rotating about the block centre (0.5, 0.5) rather than its corner keeps the turned
            // model inside its own block.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-modelY));
            pose.translate(-0.5, 0, -0.5);
            Matrix4f m = pose.last().pose();

            VertexConsumer vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            // Glow strip, breathing faster while working.
            float breathe = 0.55f + 0.45f * (float) Math.sin(time * (working ? 6.0 : 2.0));
            // breathe runs from 0.1 to 1.0, so alpha runs from 15 to 150; for example, a sine of 0
            // gives 0.55 and alpha 82.
            quad(vc, m, 0.15f, 1.775f, 0.825f, 0.85f, 1.775f, 0.825f, 0.85f, 1.775f, 0.8625f, 0.15f, 1.775f, 0.8625f, 0x5AD8FF, (int) (150f * breathe), (int) (150f * breathe));

            if (working && !LowPerf.on()) {
                float y0 = 1.775f;
                float y1 = 1.003125f;
                // Light wash from the strip down to the table, fading out.
                quad(vc, m, 0.15f, y0, 0.81875f, 0.85f, y0, 0.81875f, 0.875f, y1, 0.3125f, 0.125f, y1, 0.3125f, 0x5AD8FF, 34, 0);
                // Scan line sweeping back and forth along z.
                float s = (float) (0.5 + 0.5 * Math.sin(time * 1.3));
                // s in 0 to 1 maps z from 2/16 to 14/16; for example, s = 0.5 gives 8/16.
                float z = (2f + 12f * s) / 16f;
                // The line is 0.04 deep in z and is lifted 0.004 above the wash's lower edge y1.
                quad(vc, m, 0.0625f, y1 + 0.004f, z - 0.02f, 0.9375f, y1 + 0.004f, z - 0.02f, 0.9375f, y1 + 0.004f, z + 0.02f, 0.0625f, y1 + 0.004f, z + 0.02f, 0x9FE8FF, 120, 120);
            }
        } finally {
            pose.popPose();
        }
    }

    /** A double-sided quad: {@code a}/{@code b} take {@code alphaTop},
     *  {@code c}/{@code d} take {@code alphaBot}. */
    private static void quad(VertexConsumer vc, Matrix4f m,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            int rgb, int alphaTop, int alphaBot) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, alphaTop);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, alphaTop);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, alphaBot);
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, alphaBot);
        // The second pass runs d, c, b, a, which reverses the winding so the quad is visible from
        // either side.
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, alphaBot);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, alphaBot);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, alphaTop);
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, alphaTop);
    }

    @Override
    public AABB getRenderBoundingBox(ModuleFabricatorBlockEntity be) {
        // Inflated 1.5 vertically, the box still covers the glow strip at y 1.775 above the block.
        return new AABB(be.getBlockPos()).inflate(1.0, 1.5, 1.0);
    }

    public int getViewDistance() {
        return 48;
    }
}
