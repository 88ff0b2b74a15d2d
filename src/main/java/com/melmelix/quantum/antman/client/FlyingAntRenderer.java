/*
 * Draws the flying ant with FlyingAntModel, a 0.7 shadow radius and an extra glow layer that uses
 * the model's glow texture. scale shrinks the ant once it is leaving, setupRotations pitches it
 * while it carries a passenger, and the name tag shows only when the ant has a custom name.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.quantum.antman.FlyingAntEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the flying ant: shrinks it away while it leaves, and pitches it
 *  with its view while ridden. */
public class FlyingAntRenderer extends MobRenderer<FlyingAntEntity, FlyingAntModel> {

    public FlyingAntRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FlyingAntModel(ctx.bakeLayer(FlyingAntModel.LAYER)), 0.7f);
        addLayer(new AntGlowLayer<>(this, e -> FlyingAntModel.GLOW));
    }

    @Override
    public ResourceLocation getTextureLocation(FlyingAntEntity entity) {
        return FlyingAntModel.TEXTURE;
    }

    @Override
    protected void scale(FlyingAntEntity entity, PoseStack poseStack, float partialTick) {
        // The shrink runs only once clientLeaveAt holds a non-negative tick; 16 ticks later t is
        // 0.5 and the ant is drawn at half size, and from about 30.4 ticks on it stays at 0.05.
        if (entity.leaving() && entity.clientLeaveAt >= 0) {
            // Shrink over 32 ticks after leaving starts, never quite to zero.
            float t = (entity.tickCount - entity.clientLeaveAt + partialTick) / 32f;
            float s = Math.max(0.05f, 1f - t);
            poseStack.scale(s, s, s);
        }
    }

    @Override
    protected void setupRotations(FlyingAntEntity entity, PoseStack poseStack,
                                  float bob, float yRot, float partialTick, float scale) {
        // The normal yaw turn comes first, so the pitch below tilts the ant in its own facing
        // direction.
        super.setupRotations(entity, poseStack, bob, yRot, partialTick, scale);
        // A 50 degree view pitch, the most the clamp allows, gives a 40 degree tilt while boosting
        // and 20 degrees otherwise.
        if (entity.isVehicle()) {
            // Tilt with the view pitch, clamped, about the model's mid-height.
            float flightXRot = Mth.clamp(entity.getViewXRot(partialTick), -50f, 50f)
                    * (entity.boosting() ? 0.8f : 0.4f);
            // The height is divided by scale because the pose is already scaled. Moving up,
            // rotating, then moving back puts the pivot at mid-height instead of at the feet.
            float mid = entity.getBbHeight() / scale * 0.5f;
            poseStack.translate(0.0f, mid, 0.0f);
            poseStack.mulPose(Axis.XP.rotationDegrees(flightXRot));
            poseStack.translate(0.0f, -mid, 0.0f);
        }
    }

    @Override
    protected boolean shouldShowName(FlyingAntEntity entity) {
        return entity.hasCustomName();
    }
}
