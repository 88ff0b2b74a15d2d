/*
 * Draws a frost shard as a small four-sided ice crystal that points along its velocity and rolls
 * steadily about that line. Each face is emitted in both windings, so it shows from either side.
 * Unless LowPerf is on, a pulsing glow that faces the camera is then added at its centre. The
 * entity renderer's own render runs last on both paths.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.FrostShardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class FrostShardRenderer extends EntityRenderer<FrostShardEntity> {

    /**
     * Used both for the crystal's faces and as the texture this renderer reports.
     */
    private static final ResourceLocation ICE =
            ResourceLocation.withDefaultNamespace("textures/block/packed_ice.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public FrostShardRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FrostShardEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        Vec3 v = e.velocity();
        float t = e.tickCount + partial;
        pose.pushPose();
        // Nose along the travel direction, so the shard flies point-first.
        if (v.lengthSqr() > 1e-6) {
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(v.x, v.z)));
            // Yaw comes from the x/z heading; pitch is the negated elevation angle, so the nose
            // (+Z) points up when the shard rises.
            pose.mulPose(Axis.XP.rotation((float) -Math.atan2(v.y, Math.hypot(v.x, v.z))));
        }
        // Applied after the heading, so the roll turns about the travel axis at 25 degrees per
        // tick.
        pose.mulPose(Axis.ZP.rotationDegrees(t * 25f)); // steady tumble

        // A four-sided ice crystal: four kite faces meeting at a long nose (+Z)
        // and a short butt (-Z), each drawn from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(ICE));
        PoseStack.Pose p = pose.last();
        // The nose lies 0.55 ahead and the butt 0.30 behind a ring of four points of radius 0.13,
        // which sits just ahead of the centre.
        float tip = 0.55f, back = -0.30f, mid = 0.05f, r = 0.13f;
        float[][] ring = { {r, 0}, {0, r}, {-r, 0}, {0, -r} };
        // The same packed value as LightTexture.FULL_BRIGHT, so the crystal ignores world light.
        int lt = 0x00F000F0;
        for (int i = 0; i < 4; i++) {
            float[] a = ring[i], b = ring[(i + 1) % 4];
            // Each row holds x, y, z, u and v; the tip is listed twice, turning the quad into a
            // triangle.
            float[][] front = { {a[0], a[1], mid, 0, 1}, {b[0], b[1], mid, 1, 1},
                                {0, 0, tip, .5f, 0}, {0, 0, tip, .5f, 0} };
            float[][] rear = { {b[0], b[1], mid, 1, 0}, {a[0], a[1], mid, 0, 0},
                               {0, 0, back, .5f, 1}, {0, 0, back, .5f, 1} };
            // Each face is emitted as 0,1,2,3 and then reversed, so both windings are drawn.
            for (float[][] f : new float[][][] { front, rear })
                for (int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 })
                    FxDraw.vertex(vc, p, f[k][0], f[k][1], f[k][2], f[k][3], f[k][4],
                            0.55f, 0.75f, 0.95f, 0.92f, lt);
        }
        pose.popPose();

        // Low performance mode skips the glow but still runs the base render.
        if (LowPerf.on()) { super.render(e, yaw, partial, pose, buffer, light); return; }

        // A pale glow at the core so it reads against snow and sky.
        pose.pushPose();
        // Applies the camera rotation so the glow quad always faces the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // Swings between 0.8 and 1.0 of full size, about once every 8 ticks.
        float pulse = 0.9f + 0.1f * Mth.sin(t * 0.8f);
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(),
                0.45f * pulse, new float[] { 0.35f, 0.60f, 0.90f, 0.55f }, lt);
        pose.popPose();

        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(FrostShardEntity entity) {
        return ICE;
    }
}
