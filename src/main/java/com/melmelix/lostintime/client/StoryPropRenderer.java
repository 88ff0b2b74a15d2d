package com.melmelix.lostintime.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ContainerRenderer;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.container.ContainerKind;
import com.melmelix.lostintime.StoryPropEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a story prop of kind 1 as a floating, slowly turning Tesseract. Bright props also hover, spin faster and
 * pulse a brighter halo; others turn slowly under a dimmer one. It reuses {@link ContainerRenderer#drawArtifact},
 * so the Tesseract mesh stays in one place.
 */
public class StoryPropRenderer extends EntityRenderer<StoryPropEntity> {
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    private final ContainerRenderer cube;

    public StoryPropRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.cube = new ContainerRenderer(context);
        // A zero radius keeps the floating prop from casting a ground shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(StoryPropEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        // Only kind 1 is drawn here; any other kind gets no mesh, no halo and no super.render
        // call.
        if (e.kind() != 1) return;
        // Low preset: rest pose, no spin / hover / pulse; the halo is drawn only for bright props.
        boolean low = LowPerf.on();
        // Time frozen at 0 in the low preset, so every sin/rotation term below collapses to its
        // rest value.
        float t = low ? 0f : e.tickCount + partial;
        float s = e.scale();
        boolean bright = e.bright();

        pose.pushPose();
        // Base lift scales with the prop; a no-gravity prop sits 0.1 higher before scaling, e.g.
        // s=2 lifts 0.7 instead of 0.5.
        pose.translate(0, (e.isNoGravity() ? 0.35f : 0.25f) * s, 0);
        if (bright && !low) pose.translate(0, 0.06f * Mth.sin(t * 0.2f), 0);  // gentle hover for bright props
        pose.scale(s, s, s);
        // Bright props turn 3 degrees per tick, others 0.8, so a full turn takes 120 or 450 ticks.
        pose.mulPose(Axis.YP.rotationDegrees(t * (bright ? 3.0f : 0.8f)));
        cube.drawArtifact(ContainerKind.TESSERACT, pose, buffer, LightTexture.FULL_BRIGHT, -1f, t);
        pose.popPose();

        if (!low || bright) {
            // Halo size: bright pulses 0.80..1.10 (0.95 ± 0.15), fixed 0.95 in low; dim props stay
            // at 0.55.
            float k = bright ? 0.95f + (low ? 0f : 0.15f * Mth.sin(t * 0.35f)) : 0.55f;
            pose.pushPose();
            pose.translate(0, 0.3f * s, 0);
            // Facing the camera turns the glow quad into a billboard.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
            FxDraw.quad(vc, pose.last(), k * s, new float[]{0.35f, 0.7f, 1.0f, bright ? 0.6f : 0.35f},
                    LightTexture.FULL_BRIGHT);
            pose.popPose();
        }

        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(StoryPropEntity entity) {
        return GLOW;
    }
}
