package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.raid.vehicle.RaidTank;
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

/**
 * Animates the tank procedurally and draws the cannon and pod fire as additive
 * glows ({@link VehicleGlow}).
 *
 * <p>The track cleats are placed along the loop traced by
 * {@link RaidTankModel#trackPoint}.
 */
public class RaidTankRenderer extends EntityRenderer<RaidTank> {
    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/raid/raid_tank.png");
    private static final ResourceLocation HYDRA_TEX =
            MelmeLixMod.id("textures/entity/raid/tank_hydra.png");

    private final RaidTankModel model;
    /**
     * This scratch array is reused for every cleat, so render must not run on two threads at once.
     */
    private final float[] link = new float[3];

    public RaidTankRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The constructor value is overwritten every frame with the size-scaled radius.
        this.shadowRadius = 1.8f;
        this.model = new RaidTankModel(RaidTankModel.createLayer().bakeRoot());
    }

    @Override
    public boolean shouldRender(RaidTank e, Frustum frustum, double x, double y, double z) {
        // Culls against a box well wider than the hull, scaled with the tank size.
        return e.shouldRender(x, y, z)
                && frustum.isVisible(e.getBoundingBox().inflate(3.0 * e.size(), 1.0 * e.size(), 3.0 * e.size()));
    }

    @Override
    public void render(RaidTank e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        boolean wreck = e.isDeadOrDying();
        float hullYaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
        // The model and its shadow scale with the tank size.
        float scale = 1.25f * e.size();
        // The base radius 1.8 is repeated from the constructor; the two must stay equal.
        this.shadowRadius = 1.8f * e.size();

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180f - hullYaw));
        // The X and Y negation flips the model's Y-down units into world space.
        pose.scale(-scale, -scale, scale);

        // 1.501 is a little past 24 model pixels over 16, which sets the tank on the ground.
        pose.translate(0f, -1.501f, 0f);

        // The turret yaw is made relative to the hull, since the turret part is a child of the
        // hull's rotated pose.
        float turret = Mth.wrapDegrees(e.turretYaw(partial) - hullYaw);
        float gun = e.gunPitch(partial);
        if (wreck) {
            // A wreck holds a fixed turret offset and gun angle, with the turret tilted.
            turret += 23f;
            gun = -6f;
        }
        model.turret.yRot = turret * Mth.DEG_TO_RAD;
        model.turret.zRot = wreck ? 0.09f : 0.0f;
        model.gun.xRot = -gun * Mth.DEG_TO_RAD;
        // The gun recoils back along its axis.
        model.gun.z = RaidTankModel.GUN_Z + e.recoil(partial) * 5f;
        // The pods elevate with the barrel, at a fraction of its angle.
        model.pods.xRot = -Math.max(0f, gun) * 0.35f * Mth.DEG_TO_RAD;

        // The red hurt tint is suppressed on a wreck.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0.0f), OverlayTexture.v(e.hurtTime > 0 && !wreck));
        // A wreck is tinted dark grey.
        int tint = wreck ? 0xFF3A3632 : 0xFFFFFFFF;

        VertexConsumer solid = buffer.getBuffer(RenderType.entityCutoutNoCull(
                e.hydra() ? HYDRA_TEX : TEX));
        model.hull.render(pose, solid, light, overlay, tint);
        model.turret.render(pose, solid, light, overlay, tint);

        // The track cleats, laid along the model's loop.
        float len = RaidTankModel.loopLength();
        // About 3.03 model units between cleats around the loop.
        float gap = len / RaidTankModel.LINKS;
        boolean cheap = LowPerf.on();
        for (int side = 0; side < 2; side++) {
            float phase = side == 0 ? e.trackLeft(partial) : e.trackRight(partial);
            float x = side == 0 ? RaidTankModel.TRACK_X : -RaidTankModel.TRACK_X;
            for (int i = 0; i < RaidTankModel.LINKS; i++) {
                if (!RaidTankModel.trackPoint(i * gap + phase, link)) {
                    continue;
                }
                // Low-performance mode skips the cleats below y = 23.
                if (cheap && link[0] < 23.0f) {
                    continue;
                }
                model.cleat.x = x;
                model.cleat.y = link[0];
                model.cleat.z = link[1];
                model.cleat.xRot = link[2];
                model.cleat.render(pose, solid, light, overlay, tint);
            }
        }

        // Wrecks draw no flashes.
        if (!wreck) {
            glows(e, pose, buffer);
        }

        pose.popPose();
        super.render(e, yaw, partial, pose, buffer, light);
    }

    /** Muzzle and pod flashes, drawn as additive light. */
    private void glows(RaidTank e, PoseStack pose, MultiBufferSource buffer) {
        if (e.cannonFlash()) {
            pose.pushPose();
            model.turret.translateAndRotate(pose);
            model.gun.translateAndRotate(pose);
            // Barrel-local offset from the gun pivot to the muzzle.
            pose.translate(0f, 0f, -34.0f / 16f);
            VehicleGlow.glow(pose, buffer, VehicleGlow.flash(0.9f, 1.6f, 255, 190, 90, 0xE6));
            pose.popPose();
        }

        int pod = e.podFlash();
        if (pod >= 0) {
            // Flashes at the firing pod's side.
            pose.pushPose();
            model.turret.translateAndRotate(pose);
            model.pods.translateAndRotate(pose);
            float side = pod == 0 ? 17f : -17f;
            // Pods sit at x from 13 to 21, so 17 is their centre on each side.
            pose.translate(side / 16f, 0f, -0.625f);
            VehicleGlow.glow(pose, buffer, VehicleGlow.flash(0.6f, 0.0f, 255, 170, 80, 0xC8));
            pose.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(RaidTank e) {
        return e.hydra() ? HYDRA_TEX : TEX;
    }
}
