/*
 * Draws block-built ships along fixed lanes above Titan as plain geometry at the after-particles
 * render stage. Each lane row gives heading, sideways offset from the world origin, altitude, loop
 * period in ticks and scale; onStage turns game time into a lane position, culls far ships and
 * draws every SHIP part as one block model stretched to its box. The global model-view stack is
 * set to identity for the draw and restored in a finally block.
 */
package com.melmelix.space.titan.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.space.titan.TitanCity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * High-altitude through-traffic over Titan. Purely decorative - no entities, nothing to
 * collide with, no AI - just a few copper hulls gliding along fixed lanes. Each lane loops
 * every few minutes, always in the same direction.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TitanShips {
    private TitanShips() {
    }

    /** degrees-heading, lateral offset, altitude, period in ticks, scale - distinct lanes. */
    private static final double[][] LANES = {
            {20, -60, 205, 120 * 60, 1.3},
            {110, 90, 240, 160 * 60, 1.0},
            {200, 150, 185, 140 * 60, 0.8},
            {290, -190, 260, 11000, 1.6},
            {65, 260, 220, 110 * 60, 0.9},
    };

    /**
     * Each lane position runs from -1300 to +1300 blocks along its heading, then wraps back.
     */
    private static final double SPAN = 2600; // pass length

    private static final BlockState TEAL = Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState();
    private static final BlockState TEAL_CUT = Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
    private static final BlockState BRONZE = Blocks.WAXED_CUT_COPPER.defaultBlockState();
    private static final BlockState BRONZE_DULL = Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
    private static final BlockState DARK = Blocks.DARK_PRISMARINE.defaultBlockState();
    private static final BlockState GLOW = Blocks.SEA_LANTERN.defaultBlockState(); // port windows

    /**
     * A box from the first corner to the second in ship-local units, drawn as one stretched block.
     */
    private record Part(float x0, float y0, float z0, float x1, float y1, float z1,
                        BlockState state, boolean glow) {}

    /** Ship-local space: +X forward, +Y up, +Z starboard; a convex sky freighter. */
    private static final Part[] SHIP = {
            new Part(-18, -2, -3, 18, 3, 3, TEAL, false),               // hull
            new Part(18, -1, -2.2f, 24, 2.2f, 2.2f, TEAL_CUT, false),   // nose cone
            new Part(24, -0.3f, -1.0f, 27.5f, 1.2f, 1.0f, BRONZE, false), // ram
            new Part(-12, 3, -2, 10, 5, 2, BRONZE, false),              // bridge island
            new Part(8, 3.2f, -2.1f, 13, 4.3f, 2.1f, GLOW, true),       // bridge windows
            new Part(-14, 0.4f, -3.05f, 15, 1.2f, 3.05f, GLOW, true),   // portholes
            new Part(-6, -1, 3, -2, 0, 8, DARK, false),                 // wing arches
            new Part(-6, -1, -8, -2, 0, -3, DARK, false),
            new Part(-16, -3, 8, 4, 1, 12, TEAL_CUT, false),            // starboard pod
            new Part(-16, -3, -12, 4, 1, -8, TEAL_CUT, false),          // port pod
            new Part(-17, -2.5f, 8.5f, -16, 0.5f, 11.5f, GLOW, true),   // pod lights
            new Part(-17, -2.5f, -11.5f, -16, 0.5f, -8.5f, GLOW, true),
            new Part(2, -2.5f, 8, 5, 0.5f, 12, BRONZE, false),          // pylons
            new Part(2, -2.5f, -12, 5, 0.5f, -8, BRONZE, false),
            new Part(-22, -1.5f, -2.5f, -18, 2.5f, 2.5f, BRONZE_DULL, false), // thrusters
            new Part(-22.6f, -1, -2, -22, 2, 2, GLOW, true),            // thruster cores
            new Part(-16, 5, -0.5f, -8, 10, 0.5f, BRONZE, false),       // spine mast
            new Part(-10, -4, -1, 12, -2, 1, DARK, false),              // under-keel
    };

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips other stages, non-Titan levels and times when ShaderCompat.shadowPass() is true.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !TitanCity.isTitan(mc.level) || ShaderCompat.shadowPass()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = (double) mc.level.getGameTime() + partial;
        Vec3 cam = event.getCamera().getPosition();

        PoseStack pose = new PoseStack();
        // The view goes into the PoseStack while the global model-view is identity, so the view is
        // applied through the pose.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();

        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            for (int i = 0; i < LANES.length; i++) {
                double[] l = LANES[i];
                double a = Math.toRadians(l[0]);
                double dx = Math.cos(a);
                double dz = Math.sin(a);
                // For lane 0 (period 7200) at t = 3600 the fraction is 0.5 and along is 0.
                double along = ((t / l[3]) % 1.0) * SPAN - SPAN / 2; // -span/2 → +span/2
                // Along runs on the heading (dx, dz), the offset on its perpendicular (-dz, dx);
                // at 20 degrees with along 0 and offset -60 this gives x about 20.5, z about
                // -56.4.
                double x = dx * along - dz * l[1];
                double z = dz * along + dx * l[1];
                // The i * 1.7 phase keeps lanes from drifting up and down together.
                double y = l[2] + 1.5 * Math.sin(t / 90.0 + i * 1.7); // gentle altitude drift

                double rx = x - cam.x;
                double ry = y - cam.y;
                double rz = z - cam.z;
                // Horizontal distance only; altitude is ignored.
                if (rx * rx + rz * rz > 650.0 * 650.0) {
                    continue; // more than 650 blocks away horizontally
                }

                pose.pushPose();
                pose.translate(rx, ry, rz);
                // Rotating by -a about Y turns local +X onto (cos a, 0, sin a), so the nose faces
                // the direction of travel.
                pose.mulPose(Axis.YP.rotation((float) -a));
                // Slow banked roll.
                pose.mulPose(Axis.XP.rotation((float) (0.03 * Math.sin(t / 70.0 + i))));
                // The ship spans 50.1 units on X, so lane 3 at scale 1.6 draws it about 80 blocks
                // long.
                float k = (float) l[4];
                pose.scale(k, k, k);
                for (Part p : SHIP) {
                    pose.pushPose();
                    pose.translate(p.x0(), p.y0(), p.z0());
                    // The unit block becomes the Part's box; the nose cone becomes 6 by 3.2 by
                    // 4.4.
                    pose.scale(p.x1() - p.x0(), p.y1() - p.y0(), p.z1() - p.z0());
                    mc.getBlockRenderer().renderSingleBlock(p.state(), pose, buffer,
                            p.glow() ? LightTexture.FULL_BRIGHT : LightTexture.FULL_SKY,
                            OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
                pose.popPose();
            }
            // Flushing inside the try draws while the identity model-view is in place.
            buffer.endBatch();
        } finally {
            // Runs even if drawing throws, so the pushed matrix is always popped.
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
