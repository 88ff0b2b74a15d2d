/*
 * Builds a turret entity out of coloured boxes in two stages. The body is rotated to the entity
 * yaw, and the gun head is rotated further by its aim relative to that yaw. The mode dims the
 * metal and changes the gun's pose. In ACTIVE or IDLE mode the turret also draws emissive barrel
 * rings and a spinning tesseract, plus a muzzle glow when beam() is 1 or layered beam ribbons when
 * it is 2.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ContainerRenderer;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.container.ContainerKind;
import com.melmelix.lostintime.sky.BomberTurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class BomberTurretRenderer extends EntityRenderer<BomberTurretEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/sky/bomber_turret.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private final ContainerRenderer containers;

    public BomberTurretRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius 1.4 blocks.
        this.shadowRadius = 1.4F;
        this.containers = new ContainerRenderer(ctx);
    }

    @Override
    public boolean shouldRender(BomberTurretEntity entity, Frustum frustum, double x, double y, double z) {
        // Culling uses the entity's own culling box instead of the default test.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(BomberTurretEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        var mode = entity.mode();
        boolean destroyed = mode == BomberTurretEntity.Mode.DESTROYED;
        boolean disabled = mode == BomberTurretEntity.Mode.DISABLED;
        float yaw = entity.getYRot();
        // Metal is darkened by state: full brightness in service, dimmer when disabled,
        // darkest once destroyed.
        float base = destroyed ? 0.28F : disabled ? 0.62F : 1.0F;
        // RGBA tints, each channel scaled by the state brightness.
        float[] gun = {0.46F * base, 0.48F * base, 0.52F * base, 1.0F};
        float[] dark = {0.24F * base, 0.25F * base, 0.28F * base, 1.0F};
        float[] armor = {0.36F * base, 0.37F * base, 0.41F * base, 1.0F};
        // The hurt flash shows only while hurtTime is running and the turret is not destroyed.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(entity.hurtTime > 0 && !destroyed));
        var consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));

        // back() pushes the rear plates and block further toward −Z.
        float back = entity.back();
        pose.pushPose();
        // From here the boxes are in the body's local space.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        // Base plate, side and back plates, and the turret body.
        FxDraw.box(consumer, pose.last(), -1.7F, 0.0F, -back - 1.1F, 1.7F, 0.25F, 0.20F, dark, light, overlay);
        FxDraw.box(consumer, pose.last(), -1.7F, 0.25F, -back - 1.1F, -1.45F, 1.3F, -0.6F, armor, light, overlay);
        FxDraw.box(consumer, pose.last(), 1.45F, 0.25F, -back - 1.1F, 1.7F, 1.3F, -0.6F, armor, light, overlay);
        FxDraw.box(consumer, pose.last(), -1.7F, 0.25F, -back - 1.1F, 1.7F, 2.1F, -back - 0.85F, armor, light, overlay);
        FxDraw.box(consumer, pose.last(), -0.6F, 0.25F, -back - 0.6F, 0.6F, 0.75F, -back + 0.1F, gun, light, overlay);
        FxDraw.box(consumer, pose.last(), -0.95F, 0.25F, -0.95F, 0.95F, 0.95F, 0.95F, gun, light, overlay);
        FxDraw.box(consumer, pose.last(), -1.1F, 0.85F, -1.1F, 1.1F, 1.0F, 1.1F, dark, light, overlay);

        // The gun yaw is relative to the body, wrapped to −180..180; for example aim 350° with
        // body 10° gives −20°.
        float gunYaw = Mth.wrapDegrees(entity.aimYaw() - yaw);
        float pitch = entity.aimPitch();
        // A disabled gun droops to 18°. A destroyed one is skewed 31° sideways, pitched 24° and
        // rolled 14°.
        if (disabled) pitch = 18.0F;
        else if (destroyed) { gunYaw += 31.0F; pitch = 24.0F; }
        // The gun head pivots 1.35 up from the base.
        pose.translate(0.0F, 1.35F, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(-gunYaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        if (destroyed) pose.mulPose(Axis.ZP.rotationDegrees(14.0F));
        FxDraw.box(consumer, pose.last(), -0.75F, -0.45F, -0.8F, 0.75F, 0.55F, 0.6F, gun, light, overlay);
        FxDraw.box(consumer, pose.last(), -0.8F, 0.55F, -0.6F, 0.8F, 0.7F, 0.4F, armor, light, overlay);
        // Recoil moves the barrels toward −Z by 0.35 per unit of the returned value.
        float recoil = -0.35F * entity.recoil(partialTick);
        // A destroyed turret shows only the left barrel, at x = −0.3.
        int barrels = destroyed ? 1 : 2;
        for (int side = 0; side < barrels; side++) {
            float x = side == 0 ? -0.3F : 0.3F;
            FxDraw.box(consumer, pose.last(), x - 0.13F, -0.13F, 0.6F + recoil, x + 0.13F, 0.13F, 2.6000001F + recoil, dark, light, overlay);
            // A thicker collar around each barrel.
            FxDraw.box(consumer, pose.last(), x - 0.17F, -0.17F, 1.0F + recoil, x + 0.17F, 0.17F, 1.3F + recoil, gun, light, overlay);
        }

        boolean active = mode == BomberTurretEntity.Mode.ACTIVE || mode == BomberTurretEntity.Mode.IDLE;
        // Animation clock in ticks, including the partial tick.
        float t = entity.tickCount + partialTick;
        if (active) {
            // pulsing emissive rings on both barrels and a spinning tesseract above the body
            float pulse = 0.7F + 0.3F * Mth.sin(t * 0.3F);
            // The eyes layer with light 0xF000F0 draws at full brightness regardless of world
            // light; pulse swings between 0.4 and 1.0.
            var eyes = buffers.getBuffer(RenderType.eyes(TEX));
            float[] ion = {0.45F * pulse, 0.8F * pulse, 1.0F * pulse, 1.0F};
            for (int side = 0; side < 2; side++) {
                float x = side == 0 ? -0.3F : 0.3F;
                for (int i = 0; i < 3; i++) {
                    // Three rings at z 1.5, 1.82 and 2.14, shifted by recoil so they ride with the
                    // barrels.
                    float z = 1.5F + i * 0.32F + recoil;
                    FxDraw.box(eyes, pose.last(), x - 0.15F, -0.15F, z, x + 0.15F, 0.15F, z + 0.1F, ion, 0xF000F0, OverlayTexture.NO_OVERLAY);
                }
            }
            // The nested push keeps the scale and spin from reaching the muzzle glow and the beam.
            pose.pushPose();
            pose.translate(0.0F, 0.75F, -0.1F);
            pose.scale(0.42F, 0.42F, 0.42F);
            pose.mulPose(Axis.YP.rotationDegrees(t * 2.0F));
            containers.drawArtifact(ContainerKind.TESSERACT, pose, buffers, 0xF000F0, -1.0F, t);
            pose.popPose();
        }

        // Charging glow placed at z 2.7, just past the barrel tips at 2.6, and turned to face the
        // camera; its half-size varies between 0.45 and 0.95.
        if (entity.beam() == 1 && active) {
            pose.pushPose();
            pose.translate(0.0F, 0.0F, 2.7F);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            float size = 0.30F + 0.25F * Mth.sin(t * 1.1F);
            FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), 0.4F + size, new float[]{0.45F, 0.8F, 1.0F, 0.85F}, 0xF000F0);
            pose.popPose();
        }

        // Popping back to the entity origin first matters because beam() works from world-relative
        // vectors, not gun space.
        pose.popPose();
        if (entity.beam() == 2 && active) beam(entity, partialTick, pose, buffers, t);
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
    }

    private void beam(BomberTurretEntity entity, float partialParent, PoseStack pose, MultiBufferSource buffers, float t) {
        // start is the muzzle position relative to the interpolated entity position, which is the
        // render origin.
        Vec3 eye = entity.getPosition(partialParent); // renderer already translated to the entity
        Vec3 start = entity.muzzle().subtract(entity.position()).add(entity.position()).subtract(eye);
        // The beam length is at least 0.5.
        Vec3 end = start.add(entity.aimDir().scale(Math.max(0.5F, entity.beamLength())));
        var consumer = buffers.getBuffer(RenderType.lightning());
        // The ribbons take this matrix directly, so they are drawn from the entity origin without
        // the gun rotation.
        Matrix4f m = pose.last().pose();
        // Layered ribbons: wide soft outer glow, brighter middle layer and a thin white core.
        float pulse = 0.85F + 0.15F * Mth.sin(t * 1.3F);
        // Low-performance mode draws a single ribbon and skips the impact glow.
        if (LowPerf.on()) {
            // low-performance mode draws a single ribbon
            RibbonDraw.ribbon(consumer, m, start, end, 0.15F, 0.55F, 0.85F, 1.0F, 0.9F);
            return;
        }
        // The outer width varies between 0.272 and 0.368 with the pulse, the middle layer between
        // 0.119 and 0.161, and the core stays 0.05.
        RibbonDraw.ribbon(consumer, m, start, end, 0.32F * pulse, 0.25F, 0.55F, 1.0F, 0.5F);
        RibbonDraw.ribbon(consumer, m, start, end, 0.14F * pulse, 0.60F, 0.85F, 1.0F, 0.8F);
        RibbonDraw.ribbon(consumer, m, start, end, 0.05F, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.pushPose();
        // Camera-facing glow at the beam's far end.
        pose.translate(end.x, end.y, end.z);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), 0.7F * pulse, new float[]{0.4F, 0.75F, 1.0F, 0.8F}, 0xF000F0);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(BomberTurretEntity entity) {
        return TEX;
    }
}
