/*
 * Draws the player-flown jet with the HydraJetArt model, passing a state bitmask built from the
 * jet's flags. The model is rolled and dodge-pitched about a point 0.45 above the origin. When
 * state bit 8 is set it also spawns the model's particles. The shadow is turned off, and culling
 * tests an enlarged box.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.flashback.sets.hydra.client.HydraJetArt;
import com.melmelix.lostintime.sky.ChaseJetEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** The player-flown chase jet: the Hydra jet model, rolled and pitched by the
 *  jet's own attitude. */
public class ChaseJetRenderer extends EntityRenderer<ChaseJetEntity> {

    public ChaseJetRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(ChaseJetEntity jet, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // Visibility is tested against the bounding box grown by 4 blocks on every side, so the
        // jet is drawn while any part of that larger box is in view.
        return frustum.isVisible(jet.getBoundingBox().inflate(4.0));
    }

    @Override
    public void render(ChaseJetEntity jet, float yaw, float partial,
                       PoseStack pose, MultiBufferSource bufs, int light) {
        // model state: bit 2 always set, bits 4 and 8 taken from the jet's flags
        int flags = jet.flags();
        int state = 2
                | ((flags & 4) != 0 ? 4 : 0)
                | ((flags & 8) != 0 ? 8 : 0);
        // roll and dodge pitch pivot around the hull's centre height
        pose.pushPose();
        // Translating up, rotating and translating back pivots the rotations about height 0.45
        // instead of the entity's feet.
        pose.translate(0.0f, 0.45f, 0.0f);
        // The model is turned 180 degrees about the vertical axis first, so roll and pitch apply
        // in that turned frame.
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-180f));
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(jet.rollAngle(partial)));
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(jet.dodgePitch(partial)));
        pose.translate(0.0f, -0.45f, 0.0f);
        HydraJetArt.render(pose, bufs, light, partial, state);
        // The pose is popped before particles and the base call, so these do not see the model
        // rotations.
        pose.popPose();
        if ((state & 8) != 0) {
            HydraJetArt.particles(jet.level(), jet.position(), 180f, state);
        }
        // The base renderer still does its default work, such as the name tag.
        super.render(jet, yaw, partial, pose, bufs, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ChaseJetEntity jet) { return HydraJetArt.TEX; }
}
