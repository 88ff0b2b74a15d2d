/*
 * Draws the pod entity from its baked model. While it flies, the model's +Y axis is turned to
 * point against the velocity and spun about that axis. Once it has landed and the landing tick is
 * known, the petals swing open and the pod then sinks into the floor. The model is drawn twice: a
 * cutout textured pass with world light, then a full-bright glow pass.
 */
package com.melmelix.mischief.loki.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.loki.LokiPodEntity;
import com.mojang.blaze3d.vertex.PoseStack;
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

/** Loki's pod: in flight it points against its velocity and spins; once landed its
 *  petals open and it sinks into the floor. */
public class LokiPodRenderer extends EntityRenderer<LokiPodEntity> {
    private final ModelPart root, pod;
    /**
     * The petals are children of the pod part, so their rotations are set each frame before
     * rendering.
     */
    private final ModelPart north, south, west, east;

    public LokiPodRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.root = context.bakeLayer(LokiArtModels.POD);
        this.pod = root.getChild("pod");
        this.north = pod.getChild("petal_n");
        this.south = pod.getChild("petal_s");
        this.west = pod.getChild("petal_w");
        this.east = pod.getChild("petal_e");
        this.shadowRadius = 0.8F;
    }

    @Override
    public void render(LokiPodEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        float open = 0.0F;
        // A negative landSeen means no landing tick has been recorded yet, so the pod keeps its
        // flight pose.
        if (e.landed() && e.landSeen >= 0) {
            // landed: the petals open, then the pod sinks into the floor
            float t = (e.tickCount + partial) - e.landSeen;
            open = Mth.clamp((t - 12f) / 7f, 0, 1);
            // The ramp runs from 12 to 19 ticks after landing and is eased at both ends; at t = 14
            // the raw value 2/7 ≈ 0.286 becomes about 0.198.
            open = open * open * (3 - 2 * open);
            float sink = Mth.clamp((t - 100f) / 20f, 0, 1);
            // The squared sink eases in and reaches 2.2 blocks down at t = 120.
            pose.translate(0, -2.2f * sink * sink, 0);
        } else {
            // in flight: point +Y against the velocity
            var v = e.getDeltaMovement();
            // A near-zero velocity is skipped because normalizing it gives no usable direction.
            if (v.lengthSqr() > 1.0e-4) {
                Vec3 up = v.normalize().scale(-1);
                pose.mulPose(new Quaternionf().rotationTo(0, 1, 0,
                        (float) up.x, (float) up.y, (float) up.z));
            }
            // steady spin about its own axis while flying
            pose.mulPose(Axis.YP.rotation((e.tickCount + partial) * 0.15f));
        }
        pose.scale(-1, -1, 1);
        float a = 1.15f * open;
        // Opposite petals take opposite signs so each pair opens evenly, up to 1.15 radians.
        north.xRot = a; south.xRot = -a; west.zRot = -a; east.zRot = a;
        root.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(
                LokiArtModels.POD_TEXTURE)), light, OverlayTexture.NO_OVERLAY);
        // full-bright glow layer, skipped in the shader shadow pass
        if (!ShaderCompat.shadowPass()) root.render(pose, buffers.getBuffer(
                RenderType.eyes(LokiArtModels.POD_GLOW)), 0xF000F0, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // This is called after popPose, so the base renderer's extras are drawn without the pod's
        // turn, sink or flip.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(LokiPodEntity e) { return LokiArtModels.POD_TEXTURE; }
}
