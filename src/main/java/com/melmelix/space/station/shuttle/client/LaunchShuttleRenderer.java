/*
 * Draws the shuttle each frame. It tilts the pose toward the entity's nose direction, applies the
 * interpolated yaw and flips into Y-down model space. It then draws the hull and legs with a
 * cutout texture under world light. Unless ShaderCompat reports a shadow pass, it also draws the
 * hull's glow texture and a thrust-scaled flame at full brightness. The push and pop pairs are
 * balanced, so super.render starts from the caller's original pose.
 */
package com.melmelix.space.station.shuttle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.station.shuttle.LaunchShuttleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class LaunchShuttleRenderer extends EntityRenderer<LaunchShuttleEntity> {
    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/station/launch_shuttle.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/station/launch_shuttle_glow.png");

    /**
     * Packs light level 15 into both the block and sky halves of a packed light value, so glow
     * parts ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final LaunchShuttleModel model;

    public LaunchShuttleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new LaunchShuttleModel(ctx.bakeLayer(LaunchShuttleModel.LAYER));
        // Shadow radius in blocks.
        this.shadowRadius = 1.1f;
    }

    @Override
    public ResourceLocation getTextureLocation(LaunchShuttleEntity entity) {
        return TEX;
    }

    @Override
    public void render(LaunchShuttleEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();

        // Tilt the model so its up axis points along the nose direction, if any.
        Vec3 dir = entity.noseDirection();
        // A null direction leaves the shuttle upright. Otherwise rotationTo gives the shortest
        // rotation from +Y onto dir, and the translations around it move the pivot 2.4 blocks up.
        if (dir != null) {
            // Pivot about a point 2.4 blocks up the body rather than the base.
            pose.translate(0, 2.4, 0);
            Quaternionf orient = new Quaternionf()
                    .rotationTo(0f, 1f, 0f, (float) dir.x, (float) dir.y, (float) dir.z);
            pose.mulPose(orient);
            pose.translate(0, -2.4, 0);
        }

        // Yaw lerp around the vertical axis.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        // rotLerp takes the short way round, so going from 350 to 10 degrees passes through 0
        // rather than 180.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));

        // Model space is Y-down.
        pose.scale(-1.0f, -1.0f, 1.0f);

        // The hull and legs share one buffer and the world light.
        VertexConsumer shell = buffers.getBuffer(RenderType.entityCutout(TEX));
        model.hull.render(pose, shell, packedLight, OverlayTexture.NO_OVERLAY);
        for (ModelPart leg : model.legs) leg.render(pose, shell, packedLight, OverlayTexture.NO_OVERLAY);

        // The glow and flame are skipped entirely whenever shadowPass() is true.
        if (!ShaderCompat.shadowPass()) {
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
            model.hull.render(pose, glow, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

            float thrust = entity.thrust(partialTick);
            // Flicker ranges from 0.75 to 1.05. With thrust 0.5 and flicker 0.9, len is 0.45. With
            // thrust 0.1 and flicker 0.75, the product 0.075 is raised to the 0.15 floor. Width
            // grows from 0.85 and reaches 1.1 at thrust 1.
            if (thrust > 0.02f) {
                // Flicker: two out-of-phase sines give the plume life without randomness.
                float t = entity.tickCount + partialTick;
                float flicker = 0.9f + 0.10f * Mth.sin(t * 2.7f) + 0.05f * Mth.sin(t * 7.3f);
                float len = Math.max(0.15f, thrust * flicker);
                float wide = 0.85f + 0.25f * thrust;
                pose.pushPose();
                // Scale the plume about a fixed pivot.
                pose.translate(0, -0.25, 0);
                pose.scale(wide, len, wide);
                pose.translate(0, 0.25, 0);
                model.flame.render(pose, glow, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }

        // The pose is popped before super.render so that the name tag is drawn without the tilt,
        // yaw or flip.
        pose.popPose();
        // name tag handled by super
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
