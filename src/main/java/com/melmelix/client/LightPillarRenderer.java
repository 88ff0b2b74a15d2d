/*
 * Renders a light pillar entity as crossed, see-through vertical quads in the lightning render
 * type. While the frame's world pass is deferring, the whole draw is queued with a copy of the
 * current pose, and its buffers are wrapped so lightning requests go to the energy type. Otherwise
 * it draws at once. Its height grows over the first 8 ticks, and its width and alpha fade out near
 * the end of its life.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.vormir.LightPillarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** A light pillar, drawn as crossed glowing planes rising from the entity. */
public class LightPillarRenderer extends EntityRenderer<LightPillarEntity> {
    public LightPillarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(LightPillarEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        if (LateGlow.deferring()) {
            // The lambda captures the entity, the partial tick and the light. It then runs later
            // against the late pass's pose, which is the base pose multiplied by the stored pose.
            LateGlow.defer(pose.last(), (ps, b) -> drawGlow(e, yaw, partial, ps, LateGlow.energyBuffers(b), light));
        } else {
            drawGlow(e, yaw, partial, pose, buffer, light);
        }
        // The base renderer runs in both branches, so only the glow is deferred.
        super.render(e, yaw, partial, pose, buffer, light);
    }

    private void drawGlow(LightPillarEntity e, float yaw, float partial, PoseStack pose,
                          MultiBufferSource buffer, int light) {
        float age = e.tickCount + partial;
        // Height ramps linearly to 380 over 8 ticks: at age 4 it is 190.
        float height = Math.min(1f, age / 8f) * 380f;
        // Fade stays 1 until age 90 and reaches 0 at age 120. For example, age 105 gives 1 - 15/30
        // = 0.5.
        float fade = 1f - Mth.clamp((age - 120 + 30) / 30f, 0f, 1f);

        // The colour is read as 0xRRGGBB, and each channel is scaled to 0..1.
        int rgb = e.color();
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();

        // Under low perf a single column; otherwise three pulsing layers with a white core.
        boolean low = LowPerf.on();
        if (low) {
            column(vc, m, 1.2f * (0.6f + 0.4f * fade), height, r, g, b, 0.75f * fade);
            return;
        }
        // Width pulses by up to ±10% over time.
        float pulse = 1f + 0.1f * Mth.sin(age * 0.8f);
        // Each layer is {half-width, alpha}, from the wide faint outer layer to the narrow bright
        // core. Widths shrink to 60% as fade reaches 0.
        float[][] layers = {{2.6f, 0.2f}, {1.5f, 0.4f}, {0.6f, 0.9f}};
        for (int i = 0; i < layers.length; i++) {
            float w = layers[i][0] * pulse * (0.6f + 0.4f * fade);
            float a = layers[i][1] * fade;
            // Only the last, narrowest layer is drawn white.
            boolean core = i == layers.length - 1;
            column(vc, m, w, height, core ? 1f : r, core ? 1f : g, core ? 1f : b, a);
        }
    }

    /**
     * Draws one plane along x and one along z, each spanning ±w about the entity's origin and
     * rising from 0 to h.
     */
    private static void column(VertexConsumer vc, Matrix4f m, float w, float h,
                               float r, float g, float b, float a) {
        // Both crossed planes, wound both ways so each is visible from either side.
        float[][] sides = {{w, 0}, {0, w}};
        for (float[] s : sides) {
            float[][] q = {
                    {-s[0], 0, -s[1]}, {s[0], 0, s[1]},
                    {s[0], h, s[1]}, {-s[0], h, -s[1]}};
            // The order 0,1,2,3 then 3,2,1,0 emits the same quad twice with opposite winding. This
            // makes 8 vertices per plane.
            for (int i : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
                // Full alpha at the bottom, fainter at the top
                vc.addVertex(m, q[i][0], q[i][1], q[i][2])
                        .setColor(r, g, b, i >= 2 && i <= 3 ? a * 0.3f : a);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(LightPillarEntity entity) {
        return MelmeLixMod.id("textures/misc/white.png");
    }

}
