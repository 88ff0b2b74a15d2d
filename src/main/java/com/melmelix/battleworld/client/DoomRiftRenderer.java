package com.melmelix.battleworld.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.battleworld.DoomRiftEntity;
import com.melmelix.client.FxCull;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the rift as camera-facing emissive quads: a spinning core disc, a
 *  counter-rotating swirl rim and, outside low-performance mode, a pulsing green glow.
 *  Everything scales with how far the rift is open. */
public class DoomRiftRenderer extends EntityRenderer<DoomRiftEntity> {

    private static final ResourceLocation DISC = MelmeLixMod.id("textures/entity/doom/doom_rift.png");
    private static final ResourceLocation SWIRL = MelmeLixMod.id("textures/entity/doom/doom_rift_swirl.png");

    private static final float RADIUS = 1.3f;

    public DoomRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Culls with a wider box than the entity's own. */
    @Override
    public boolean shouldRender(DoomRiftEntity e, Frustum frustum,
                                double x, double y, double z) {
        return FxCull.visible(e, frustum, x, y, z, 3.0, 96.0);
    }

    @Override
    public void render(DoomRiftEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float open = e.open(partial);
        // Below 1% open nothing is drawn, and shader shadow passes skip the rift entirely.
        if (open <= 0.01f || ShaderCompat.shadowPass()) return;    // no disc in a shadow pass
        boolean low = LowPerf.on();
        // With age fixed at 0 in low-performance mode, the spin stops and the pulse stays still.
        float age = low ? 0f : e.tickCount + partial;

        pose.pushPose();
        pose.translate(0, 1.3f, 0);
        // Face the camera.
        float cameraYaw = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
        // Only the camera's yaw is matched, so the disc stays upright when the camera pitches.
        pose.mulPose(Axis.YP.rotationDegrees(180f - cameraYaw));
        // Scaling after facing the camera shrinks all three quads and their offsets together.
        pose.scale(open, open, open);

        // THE CORE: the disc texture, spinning.
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(age * 9f));
        VertexConsumer pane = buffer.getBuffer(RenderType.entityTranslucentEmissive(DISC));
        FxDraw.quad(pane, pose.last(), RADIUS,
                new float[]{1f, 1f, 1f, 1f}, 0x00F000F0);
        pose.popPose();

        // THE RIM: a larger swirl turning the other way, just in front of the core.
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(-age * 15f));
        // The small depth offset keeps the rim off the core's plane.
        pose.translate(0, 0, 0.01f);
        VertexConsumer swirl = buffer.getBuffer(RenderType.entityTranslucentEmissive(SWIRL));
        FxDraw.quad(swirl, pose.last(), RADIUS * 1.35f,
                new float[]{0.8f, 1f, 0.75f, 0.95f}, 0x00F000F0);
        pose.popPose();

        // THE GLOW: a dim, pulsing green swirl behind everything, skipped in low-performance mode.
        if (!low) {
            // Alpha pulses between 0.17 and 0.33 over about 31 ticks.
            float pulse = 0.25f + 0.08f * (float) Math.sin(age * 0.2f);
            VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(SWIRL));
            // This translate has no push of its own. The pop below undoes it.
            pose.translate(0, 0, -0.01f);
            FxDraw.quad(glow, pose.last(), RADIUS * 1.9f,
                    new float[]{0.35f, 0.95f, 0.3f, pulse}, 0x00F000F0);
        }
        pose.popPose();

        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DoomRiftEntity entity) {
        return DISC;
    }
}
