/*
 * Draws a missile entity as solid boxes turned to face its current velocity. While the engine is
 * lit, it adds a flickering additive glow behind the tail. The body is built along +z with the
 * nose at the +z end. The pose is pushed once for the orientation and again for the glow's offset,
 * and each push is popped before the base renderer runs.
 */
package com.melmelix.copter.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.copter.CopterMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The copter's missile: a slim dark body with fins, nose along its flight, and once the engine
 * lights a flickering exhaust glow at its tail.
 */
public class CopterMissileRenderer extends EntityRenderer<CopterMissileEntity> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    /**
     * RGBA tints passed to FxDraw for the plain white texture.
     */
    private static final float[] BODY = {0.32f, 0.30f, 0.36f, 1f};
    private static final float[] NOSE = {0.55f, 0.20f, 0.62f, 1f};

    public CopterMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of 0 means no ground shadow is drawn.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(CopterMissileEntity e) {
        return WHITE;
    }

    @Override
    public void render(CopterMissileEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Orientation uses the current motion, not the yaw argument.
        Vec3 v = e.getDeltaMovement();
        pose.pushPose();
        // Points the body (built along +z) along the flight; straight down while it has no speed.
        if (v.lengthSqr() > 1.0E-6) {
            // Yaw from x and z: velocity (1,0,0) gives 90°, (0,0,1) gives 0°. The pitch below is
            // positive when moving down, and X-rotating +z by 90° sends it to -y.
            float ry = (float) (Mth.atan2(v.x, v.z) * Mth.RAD_TO_DEG);
            float rx = (float) (Mth.atan2(-v.y, Math.sqrt(v.horizontalDistanceSqr())) * Mth.RAD_TO_DEG);
            pose.mulPose(Axis.YP.rotationDegrees(ry));
            pose.mulPose(Axis.XP.rotationDegrees(rx));
        } else {
            pose.mulPose(Axis.XP.rotationDegrees(90f));
        }
        VertexConsumer vc = buffer.getBuffer(RenderType.entitySolid(WHITE));
        // Body spans z -0.45..0.35, and the nose continues from 0.35 to 0.5.
        FxDraw.box(vc, pose.last(), -0.08f, -0.08f, -0.45f, 0.08f, 0.08f, 0.35f, BODY, light, OverlayTexture.NO_OVERLAY);
        FxDraw.box(vc, pose.last(), -0.05f, -0.05f, 0.35f, 0.05f, 0.05f, 0.5f, NOSE, light, OverlayTexture.NO_OVERLAY);
        // Four fins at the tail.
        FxDraw.box(vc, pose.last(), -0.2f, -0.01f, -0.45f, 0.2f, 0.01f, -0.25f, BODY, light, OverlayTexture.NO_OVERLAY);
        // The two fins cross at right angles over the last 0.2 of the tail.
        FxDraw.box(vc, pose.last(), -0.01f, -0.2f, -0.45f, 0.01f, 0.2f, -0.25f, BODY, light, OverlayTexture.NO_OVERLAY);
        // The glow is skipped whenever ShaderCompat.shadowPass() reports true.
        if (e.lit() && !ShaderCompat.shadowPass()) {
            float t = e.tickCount + partialTick;
            // The sine keeps flicker between 0.7 and 1.0, while LowPerf holds it steady at 1.
            float flicker = LowPerf.on() ? 1f : 0.85f + 0.15f * Mth.sin(t * 2.3f);
            pose.pushPose();
            // Moves the glow just past the tail end at z = -0.45.
            pose.translate(0f, 0f, -0.5f);
            VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
            // Red stays full while green and blue dim with flicker.
            float[] hot = {1f, 0.62f * flicker, 0.9f * flicker, 1f};
            FxDraw.quad(glow, pose.last(), 0.35f * flicker, hot, LightTexture.FULL_BRIGHT);
            // A second quad, turned 90°, so the glow still shows edge-on.
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            FxDraw.quad(glow, pose.last(), 0.35f * flicker, hot, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        pose.popPose();
        // Lets the base renderer add its own parts, such as the name tag, outside the rotated
        // pose.
        super.render(e, yaw, partialTick, pose, buffer, light);
    }
}
