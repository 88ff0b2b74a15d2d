/*
 * Draws a thrown shot in one of two ways chosen by its kind: kind 1 becomes a tumbling star of
 * colour-faded triangles built by star() and pt() and passed to LateGlow, and other kinds render
 * the entity's item stack turned to face its velocity, kind 2 larger and at full light. Each path
 * pushes and pops its own pose before the base renderer runs.
 */
package com.melmelix.mischief.loki.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.loki.LokiShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Item sprite for thrown shots, faced along velocity; kind 1 draws a spinning green rune-star instead. */
public class LokiShotRenderer extends EntityRenderer<LokiShotEntity> {

    public LokiShotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Zero radius means no ground shadow is drawn under the shot.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(LokiShotEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        if (e.kind() == 1) {
            // Spinning rune-star glow, skipped during the shader shadow pass.
            if (!ShaderCompat.shadowPass()) {
                // Radians grow by 0.5 per tick, smoothed by the partial tick; the X turn runs at
                // 0.7 of that rate so the star tumbles instead of spinning on one axis.
                float spin = (e.tickCount + pt) * 0.5f;
                pose.pushPose();
                pose.translate(0, 0.15f, 0);
                pose.mulPose(Axis.YP.rotation(spin));
                pose.mulPose(Axis.XP.rotation(spin * 0.7f));
                LateGlow.energy(pose, buffers, RenderType.lightning(),
                        LokiShotRenderer::star);
                pose.popPose();
            }
            super.render(e, yaw, pt, pose, buffers, light);
            return;
        }
        // Face along velocity: stand the flat sprite up in the flight plane.
        Vec3 v = e.getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Heading from horizontal velocity: moving toward +x gives atan2(1, 0) = 90 degrees,
        // toward +z gives 0.
        float yRot = (float) Math.toDegrees(Math.atan2(v.x, v.z));
        // Negated so rising shots tilt up; a shot falling straight down has h = 0 and gets +90
        // degrees, and a shot at rest gets 0 for both angles.
        float xRot = (float) -Math.toDegrees(Math.atan2(v.y, h));
        // Kind 2 shots are drawn larger and fullbright.
        boolean heavy = e.kind() == 2;
        float size = heavy ? 1.1f : 0.8f;
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(yRot));
        pose.mulPose(Axis.XP.rotationDegrees(xRot));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.mulPose(Axis.ZP.rotationDegrees(45f)); // turn the sprite diagonal in its plane
        pose.scale(size, size, size);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                e.getItem(), ItemDisplayContext.FIXED,
                heavy ? 15728880 : light, OverlayTexture.NO_OVERLAY,
                pose, buffers, e.level(), e.getId());
        pose.popPose();
        super.render(e, yaw, pt, pose, buffers, light);
    }

    /** Three-axis rune-star: bright core → green rim, each ray fading to the tip. */
    private static void star(Matrix4f pose, VertexConsumer vc) {
        final float R = 0.32f;
        for (int axis = 0; axis < 3; axis++) {
            for (int q = 0; q < 4; q++) {
                float a0 = q * (Mth.HALF_PI), a1 = (q + 1) * (Mth.HALF_PI);
                float[] p0 = pt(axis, Mth.cos(a0) * R, Mth.sin(a0) * R);
                float[] p1 = pt(axis, Mth.cos(a1) * R, Mth.sin(a1) * R);
                // Every four vertices form a quad; repeating the centre as the fourth vertex
                // collapses it to a triangle that fades from alpha 230 at the centre to 0 at the
                // rim.
                vc.addVertex(pose, 0, 0, 0).setColor(220, 255, 225, 230);
                vc.addVertex(pose, p0[0], p0[1], p0[2]).setColor(70, 240, 110, 0);
                vc.addVertex(pose, p1[0], p1[1], p1[2]).setColor(70, 240, 110, 0);
                // back side — reversed winding so the star shows from both sides
                vc.addVertex(pose, 0, 0, 0).setColor(220, 255, 225, 230);
                vc.addVertex(pose, 0, 0, 0).setColor(220, 255, 225, 230);
                vc.addVertex(pose, p1[0], p1[1], p1[2]).setColor(70, 240, 110, 0);
                vc.addVertex(pose, p0[0], p0[1], p0[2]).setColor(70, 240, 110, 0);
                vc.addVertex(pose, 0, 0, 0).setColor(220, 255, 225, 230);
            }
        }
    }

    /**
     * Sets the named axis to zero: 0 gives the YZ plane, 1 the XZ plane, anything else the XY
     * plane.
     */
    private static float[] pt(int axis, float a, float b) {
        return axis == 0 ? new float[]{0, a, b} : axis == 1 ? new float[]{a, 0, b} : new float[]{a, b, 0};
    }

    @Override
    public ResourceLocation getTextureLocation(LokiShotEntity entity) {
        // render() never reads this; the item and star draws take what they need from the item
        // renderer and render type.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
