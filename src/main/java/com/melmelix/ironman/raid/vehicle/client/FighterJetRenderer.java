/*
 * Each frame the airframe is placed in stages: the pose is lifted to the entity's mid-height,
 * turned by the yaw, pitch and roll that the jet reports for the partial tick, then flipped and
 * scaled 1.3x. Every FighterJetModel offset is divided by 16 to turn model units into blocks,
 * inside that flipped frame. The flame and flash each sit in their own push/pop so their offsets
 * never move the airframe.
 */
package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.raid.vehicle.FighterJet;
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
 * Draws the fighter jet: the airframe, the two missiles (each drawn only
 * while {@link FighterJet#missilesLeft()} still counts it), a flickering
 * afterburner flame, and a muzzle flash while the gun fires. A dying jet is
 * tinted dark and loses its flame and flash.
 */
public class FighterJetRenderer extends EntityRenderer<FighterJet> {

    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/raid/fighter_jet.png");

    private final FighterJetModel model;

    public FighterJetRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
        this.model = new FighterJetModel(FighterJetModel.createLayer().bakeRoot());
    }

    @Override
    public boolean shouldRender(FighterJet e, Frustum frustum, double x, double y, double z) {
        // The inflated box keeps the jet drawn while only its hitbox is off-screen: the wingtip
        // rail reaches 29 model units out, which is about 2.4 blocks after scaling, well past the
        // hitbox half-width of 1.6.
        return e.shouldRender(x, y, z) && frustum.isVisible(e.getBoundingBox().inflate(3.0));
    }

    @Override
    public void render(FighterJet e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        boolean dead = e.isDeadOrDying();
        final float s = 1.3f;
        pose.pushPose();
        pose.translate(0.0F, e.getBbHeight() * 0.5F, 0.0F);
        // Turn the hull to the interpolated yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        // Pitch, then bank.
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, e.xRotO, e.getXRot())));
        pose.mulPose(Axis.ZP.rotationDegrees(-e.roll(partial)));
        // Negating x and y turns the downward-growing model Y upright. The next translate acts in
        // this scaled frame, so CENTRE_Y 14 becomes 0.875 and CENTRE_Z -7 becomes 0.4375 before
        // the 1.3 factor.
        pose.scale(-s, -s, s);
        // Centre the model's body on the entity's mid-height.
        pose.translate(0.0F, -(FighterJetModel.CENTRE_Y / 16f), -FighterJetModel.CENTRE_Z / 16f);

        // The red hurt tint shows only while hurtTime is positive and the jet is not dying.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(e.hurtTime > 0 && !dead));
        int colour = dead ? 0xFF4A4642 : 0xFFFFFFFF;
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        model.body.render(pose, vc, light, overlay, colour);
        // With 2 left both missiles are drawn and with 1 only the starboard one, so the port
        // missile is the first to vanish.
        int left = e.missilesLeft();
        if (left >= 2) model.aamPort.render(pose, vc, light, overlay, colour);
        if (left >= 1) model.aamStbd.render(pose, vc, light, overlay, colour);

        if (!dead) {
            // Afterburner flame at the nozzle, flickering.
            pose.pushPose();
            pose.translate(0.0F, FighterJetModel.NOZZLE_Y / 16f, FighterJetModel.NOZZLE_Z / 16f);
            // The flicker swings between 0.7 and 1.0, giving a flame length from 1.12 to 1.6.
            float flicker = 0.85f + 0.15f * Mth.sin((e.tickCount + partial) * 2.7f);
            VehicleGlow.glow(pose, buffer, VehicleGlow.flame(1.6f * flicker, 0.2f, 190));
            pose.popPose();

            if (e.gunFlash()) {
                pose.pushPose();
                pose.translate(FighterJetModel.GUN_X / 16f, FighterJetModel.GUN_Y / 16f, FighterJetModel.GUN_Z / 16f);
                VehicleGlow.glow(pose, buffer, VehicleGlow.flash(0.45f, 0.6f,
                        255, 220, 120, 220));
                pose.popPose();
            }
        }
        pose.popPose();
        // The base renderer still runs after the pose is restored, so its own drawing is not
        // rotated with the hull.
        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(FighterJet e) {
        return TEX;
    }
}
