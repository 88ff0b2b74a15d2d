/*
 * Draws a fired bolt as a streak along its flight that grows from nothing to full trail length as
 * it ages. render either draws at once or hands LateGlow a closure to run later with the pose and
 * energy buffers it supplies. drawGlow skips shadow passes and still bolts, turns the pose so
 * local +z follows the velocity, then emits a wide faint halo (dropped in low-performance mode)
 * and a shorter, brighter core. Each streak is two crossed quads, each written in both windings,
 * fading toward the tail.
 */
package com.melmelix.copter.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.copter.CosmicBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The copter's bolt: a glowing streak trailing behind it along its flight, a faint halo around a
 * bright core.
 */
public class CosmicBoltRenderer extends EntityRenderer<CosmicBoltEntity> {

    /** Full trail length, in blocks. */
    private static final float LENGTH = 2.6F;

    /** Half-width of the bright core. */
    private static final float CORE = 0.045F;

    /** Half-width of the halo. */
    private static final float HALO = 0.12F;

    public CosmicBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The bolt's box is stretched backward by one tick of velocity and padded by half a block, so
     * a trail still on screen keeps the bolt drawn when its head has left the view.
     */
    @Override
    public boolean shouldRender(CosmicBoltEntity bolt, Frustum frustum, double cameraX, double cameraY,
            double cameraZ) {
        // cull against the trail behind the bolt too, not just its own box
        return bolt.shouldRenderAtSqrDistance(bolt.distanceToSqr(cameraX, cameraY, cameraZ))
                && frustum.isVisible(bolt.getBoundingBox().expandTowards(bolt.velocity().scale(-1.0)).inflate(0.5));
    }

    @Override
    public void render(CosmicBoltEntity bolt, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // When deferring, only the current pose entry is captured; the closure keeps the bolt,
        // partial tick and light and draws later into the buffers LateGlow passes in.
        if (LateGlow.deferring()) {
            LateGlow.defer(pose.last(),
                    (ps, b) -> drawGlow(bolt, yaw, partialTick, ps, LateGlow.energyBuffers(b), packedLight));
        } else {
            drawGlow(bolt, yaw, partialTick, pose, buffer, packedLight);
        }
    }

    private void drawGlow(CosmicBoltEntity bolt, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        if (ShaderCompat.shadowPass()) return;

        final Vec3 velocity = bolt.velocity();
        // A velocity this small gives no usable direction for the two atan2 turns below.
        if (velocity.lengthSqr() < 1.0E-6) return;

        final int colour = bolt.colour();
        // Colour is packed as 0xRRGGBB; any bits above the red byte are ignored.
        final int r = colour >> 16 & 0xFF;
        final int g = colour >> 8 & 0xFF;
        final int b = colour & 0xFF;

        // grows out of the muzzle until it reaches full length
        final float length = Math.min(LENGTH, (bolt.tickCount + partialTick) * (float) velocity.length());

        pose.pushPose();
        // Yaw from x and z, then pitch from y against the horizontal distance, so local +z ends up
        // pointing along the velocity and the trail runs behind on -z.
        pose.mulPose(Axis.YP.rotation((float) Mth.atan2(velocity.x, velocity.z)));
        pose.mulPose(Axis.XP.rotation((float) -Mth.atan2(velocity.y, velocity.horizontalDistance())));

        final Matrix4f matrix = pose.last().pose();
        final VertexConsumer vc = buffer.getBuffer(RenderType.lightning());

        if (!LowPerf.on()) {
            streak(vc, matrix, length, HALO, r, g, b, 110);
        }
        // The core is 85% of the trail length, nearly opaque, with each channel raised by 140 and
        // capped at 255, so a red of 200 becomes 255.
        streak(vc, matrix, length * 0.85F, CORE,
                Math.min(255, r + 140), Math.min(255, g + 140), Math.min(255, b + 140), 235);

        pose.popPose();
    }

    /** Two crossed quads running back from the head along -z. */
    private static void streak(VertexConsumer vc, Matrix4f matrix, float length, float width,
            int r, int g, int b, int a) {
        // One quad lies flat in y = 0 and one stands in x = 0; crossing them keeps the streak
        // visible from any side angle.
        quad(vc, matrix, -width, 0.0F, 0.0F, width, 0.0F, 0.0F, width, 0.0F, -length, -width, 0.0F, -length,
                r, g, b, a);
        quad(vc, matrix, 0.0F, -width, 0.0F, 0.0F, width, 0.0F, 0.0F, width, -length, 0.0F, -width, -length,
                r, g, b, a);
    }

    private static void quad(VertexConsumer buffer, org.joml.Matrix4f matrix,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            int r, int g, int b, int a) {
        // transparent at the tail: the trail reads as wake, not geometry
        final int tail = a / 5;

        buffer.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a);
        buffer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a);
        buffer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, tail);
        buffer.addVertex(matrix, x3, y3, z3).setColor(r, g, b, tail);
        // the same quad reversed, so it shows from both sides
        buffer.addVertex(matrix, x3, y3, z3).setColor(r, g, b, tail);
        buffer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, tail);
        buffer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a);
        buffer.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a);
    }

    @Override
    public ResourceLocation getTextureLocation(CosmicBoltEntity entity) {
        return MelmeLixMod.id("textures/misc/white.png");
    }
}
