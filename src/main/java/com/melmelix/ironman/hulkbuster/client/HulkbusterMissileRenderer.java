/*
 * Draws the Hulkbuster missile entity. It uses a small box model baked per renderer instance,
 * oriented from the entity's interpolated yaw and pitch and spun around its flight axis. When the
 * entity reports its motor lit and no shader shadow pass is running, `exhaust` computes a
 * camera-relative engine point and ignition values. It then queues beams and flares through
 * LateGlow.defer, so they are drawn later rather than in this call. The nested Registration class
 * binds the renderer to the entity type on the client mod event bus.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HulkbusterMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/// The Hulkbuster missile in flight: a spinning model, plus a deferred
/// exhaust glow behind it while its motor is lit.
public class HulkbusterMissileRenderer extends EntityRenderer<HulkbusterMissileEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/hulkbuster/missile.png");

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * Uniform scale applied after all rotations, so it enlarges the model without changing its
     * orientation.
     */
    private static final float SCALE = 1.25F;

    /**
     * Baked from the layer definition for each renderer instance, not shared through a model layer
     * registry.
     */
    private final ModelPart missile = createLayer().bakeRoot().getChild("missile");

    public HulkbusterMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the missile.
        shadowRadius = 0;
    }

    private static LayerDefinition createLayer() {
        var mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("missile", CubeListBuilder.create()
            .texOffs(0, 0).addBox(-1, -1, -3.5F, 2, 2, 7)        // shell
            .texOffs(20, 0).addBox(-0.5F, -0.5F, -5.5F, 1, 1, 2)  // nose
            .texOffs(20, 4).addBox(-1, -1, 3.5F, 2, 2, 1)         // engine
            .texOffs(0, 10).addBox(-2, -0.5F, 1.5F, 4, 1, 2)      // fins
            .texOffs(14, 10).addBox(-0.5F, -2, 1.5F, 1, 4, 2),
            PartPose.ZERO);
        // The 32×32 texture size must match `missile.png`, since the texOffs values above are laid
        // out in that space.
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void render(HulkbusterMissileEntity missile, float yaw, float partial, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Yaw uses rotLerp so a turn across the ±180° wrap takes the short way; pitch uses plain
        // lerp.
        float ry = Mth.rotLerp(partial, missile.yRotO, missile.getYRot());
        float rx = Mth.lerp(partial, missile.xRotO, missile.getXRot());

        poseStack.pushPose();
        // The model is centred at half the bounding-box height, so the rotations below pivot about
        // its middle.
        poseStack.translate(0F, missile.getBbHeight() * 0.5F, 0F);
        // Model faces -Z, the flight direction up front.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - ry));
        poseStack.mulPose(Axis.XP.rotationDegrees(-rx));
        // Spin about the flight axis, faster once the motor is lit.
        poseStack.mulPose(Axis.ZP.rotationDegrees((missile.tickCount + partial) * (missile.lit() ? 25F : 6F)));
        poseStack.scale(SCALE, SCALE, SCALE);
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        this.missile.render(poseStack, solid, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Exhaust glow behind the engine, skipped during shader shadow passes.
        if (missile.lit() && !ShaderCompat.shadowPass()) exhaust(missile, partial, ry, rx);

        // Lets the base renderer do its own per-entity work, such as the name tag, after the
        // missile is drawn.
        super.render(missile, yaw, partial, poseStack, buffers, light);
    }

    private void exhaust(HulkbusterMissileEntity missile, float partial, float ry, float rx) {
        // With no deferral active, no exhaust is drawn at all.
        if (!LateGlow.deferring()) return;

        Vec3 camera = entityRenderDispatcher.camera.getPosition();
        // Uses the same mid-height centre as the model translation in `render`.
        Vec3 center = missile.getPosition(partial).add(0, missile.getBbHeight() * 0.5, 0);
        Vec3 head = Vec3.directionFromRotation(rx, ry);
        // The engine point is moved back from the centre along the heading and made
        // camera-relative; it and the values below are captured by the deferred lambda.
        Vec3 engine = center.subtract(head.scale(0.359375)).subtract(camera);
        // Ignition: the thrust builds over three ticks and flickers
        // while it burns.
        int burn = missile.burnTicks();
        // Ramp over three ticks, e.g. burn 0 with partial 0.5 gives 0.5/3 ≈ 0.17, and burn 3 or
        // later clamps to 1.
        float lit = Mth.clamp((burn + partial) / 3F, 0F, 1F);
        // The range is 0.7–1.0 because sin spans ±1; adding the entity id shifts the phase so
        // missiles don't flicker in step.
        float flicker = 0.85F + 0.15F * Mth.sin((missile.tickCount + partial) * 2.7F + missile.getId());
        // With lit = 1 and flicker = 0.85, length = 0.95 × 0.85 ≈ 0.81 blocks; at ignition it
        // starts near 0.5 × flicker.
        float length = (0.5F + 0.45F * lit) * flicker;

        // Read now and captured by value, so the deferred draw uses the render type chosen at
        // queue time.
        boolean shader = LateGlow.emissive();
        LateGlow.defer((ps, buffers) -> {
            VertexConsumer glow = buffers.getBuffer(shader ? RenderType.eyes(WHITE) : LateGlow.glowType());
            Matrix4f pose = ps.last().pose();
            // An outer beam runs the full length, and a thinner core runs 55% of it.
            Vec3 tail = engine.subtract(head.scale(length));
            HbFxClient.beam(glow, pose, engine, tail, 0.16F, HbFxClient.BLUE, 0.7F * lit, shader);
            HbFxClient.beam(glow, pose, engine, engine.subtract(head.scale(length * 0.55F)), 0.07F, HbFxClient.BLUE_CORE, lit, shader);
            HbFxClient.flare(glow, pose, engine, 0.32F * flicker, HbFxClient.BLUE, 0.75F * lit, shader);
            HbFxClient.flare(glow, pose, engine, 0.13F, HbFxClient.BLUE_CORE, lit, shader);
            // An ignition flash that fades over four burn ticks: alpha 0.8 at burn 0, 0.4 at burn
            // 2, 0.2 at burn 3, then none.
            if (burn < 4) HbFxClient.flare(glow, pose, engine, 0.6F, HbFxClient.HOT, (1F - burn / 4F) * 0.8F, shader);
        });
    }

    @Override
    public ResourceLocation getTextureLocation(HulkbusterMissileEntity missile) {
        return TEX;
    }

    /**
     * Registers only on the client side, via the mod event bus, using the constructor as the
     * renderer provider.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(HulkbusterMissileEntity.TYPE, HulkbusterMissileRenderer::new);
        }
    }
}
