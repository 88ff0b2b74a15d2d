/*
 * Draws the mirror dome on the client as a translucent sphere of textured panels, scaled and faded
 * by the entity's interpolated size, plus thin glowing seams that drift around just inside the
 * surface. Both layers read the same time value and radius from the entity, and the sphere
 * geometry is shared through one spherical-to-cartesian helper. Every quad is written twice with
 * opposite winding so it shows from inside and outside.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.MirrorDomeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class MirrorDomeRenderer extends EntityRenderer<MirrorDomeEntity> {

    private static final ResourceLocation MIRROR = MelmeLixMod.id("textures/block/mirror_glass.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * 18 rings of 10 degrees each run pole to pole and 32 sectors of 11.25 degrees go around,
     * giving 576 panels.
     */
    private static final int RINGS = 18;
    private static final int SECTORS = 32;

    public MirrorDomeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(MirrorDomeEntity dome, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        float size = dome.size(partialTick);
        // Below one percent scale nothing is drawn, which also keeps r above 0.18 so the normal
        // division by r never sees zero.
        if (size <= 0.01f) return;
        // Age in ticks plus the frame fraction, so every animation below moves smoothly between
        // ticks.
        float t = dome.tickCount + partialTick;
        float r = MirrorDomeEntity.RADIUS * size;

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(MIRROR));
        PoseStack.Pose pose = poseStack.last();

        // full sphere of textured panels, each quad emitted from both sides
        for (int i = 0; i < RINGS; i++) {
            float t0 = Mth.PI * i / RINGS;
            float t1 = Mth.PI * (i + 1) / RINGS;
            for (int j = 0; j < SECTORS; j++) {
                // each ring twists back and forth by a different amount,
                // so the reflection roils
                float twist = Mth.sin(t * 0.02f + i * 0.7f) * 0.04f;
                float p0 = Mth.TWO_PI * j / SECTORS + twist;
                float p1 = Mth.TWO_PI * (j + 1) / SECTORS + twist;
                // each panel shimmers a different colour, phasing across
                // the surface like light over water
                float wave = Mth.sin(i * 1.7f + j * 2.3f + t * 0.05f);
                float cr = 0.75f + 0.2f * wave;
                float cg = 0.85f + 0.15f * Mth.sin(j * 0.9f + t * 0.04f);
                float cb = 1.0f;
                // With wave in [-1, 1] the alpha stays between 0.16 and 0.40, then scales with
                // size so panels fade in and out with the grow and collapse animation.
                float a = (0.28f + 0.12f * wave) * size;

                float[][] q = {point(t0, p0, r), point(t1, p0, r),
                        point(t1, p1, r), point(t0, p1, r)};
                float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                // The first four indices draw the quad one way and the last four draw it reversed,
                // so one side is never culled away.
                int[] order = {0, 1, 2, 3, 3, 2, 1, 0};
                for (int k : order) {
                    float[] v = q[k];
                    vc.addVertex(pose, v[0], v[1], v[2])
                            .setColor(cr, cg, cb, a)
                            .setUv(uv[k][0], uv[k][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0xF000F0)
                            .setNormal(pose, v[0] / r, v[1] / r, v[2] / r);
                }
            }
        }

        // thin glowing longitudinal seams on every fourth sector, drifting
        // slowly around the dome just inside its surface
        VertexConsumer ley = buffers.getBuffer(RenderType.lightning());
        Matrix4f mat = pose.pose();

        for (int j = 0; j < SECTORS; j += 4) {
            // Stepping j by 4 gives eight seams at j = 0, 4, ..., 28, each drifting 0.01 rad per
            // tick, about one full turn every 628 ticks.
            float phi = Mth.TWO_PI * j / SECTORS + t * 0.01f;
            // Pulses between 0 and 0.7 before scaling by size, and each seam is offset in phase by
            // its j.
            float a = 0.35f + 0.35f * Mth.sin(t * 0.1f + j);
            for (int i = 0; i < RINGS; i++) {
                float t0 = Mth.PI * i / RINGS;
                float t1 = Mth.PI * (i + 1) / RINGS;
                float rr = r * 0.995f;
                float[] hl = point(t0, phi, rr);
                float[] hh = point(t1, phi, rr);
                // The strip is 0.012 rad wide, about 0.2 blocks at the full 18-block radius.
                float[] wl = point(t0, phi + 0.012f, rr);
                float[] wh = point(t1, phi + 0.012f, rr);
                float[][] q = {hl, hh, wh, wl};
                int[] order = {0, 1, 2, 3, 3, 2, 1, 0};
                for (int k : order) {
                    // This buffer is fed only position and colour.
                    ley.addVertex(mat, q[k][0], q[k][1], q[k][2])
                            .setColor(0.75f, 0.95f, 1f, a * size);
                }
            }
        }

        super.render(dome, yaw, partialTick, poseStack, buffers, light);
    }

    /**
     * Theta is the polar angle from +Y and phi the angle around Y, so theta 0 gives (0, r, 0), the
     * top, and theta pi the bottom.
     */
    private static float[] point(float theta, float phi, float r) {
        float sinT = Mth.sin(theta);
        return new float[] {
                r * sinT * Mth.cos(phi),
                r * Mth.cos(theta),
                r * sinT * Mth.sin(phi)
        };
    }

    @Override
    public ResourceLocation getTextureLocation(MirrorDomeEntity entity) {
        // The render method binds its own mirror texture, so this white texture only answers the
        // base renderer's lookup.
        return WHITE;
    }
}
