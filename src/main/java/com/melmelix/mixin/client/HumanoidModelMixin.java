/*
 * Adds poses on top of vanilla's humanoid animation, after setupAnim has set its rotations. It
 * first resets the optic hand, then either applies one fixed pose when the entity has ClientFx
 * flag 4096 or runs a fixed chain of pose hooks, each writing model part rotations in turn.
 * Finally the head's rotation is copied onto the hat, so headwear follows whatever pose won.
 */
package com.melmelix.mixin.client;

import com.melmelix.client.ClientFx;
import com.melmelix.client.EyeClient;
import com.melmelix.client.HeldPose;
import com.melmelix.client.StormArtsFx;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.flashback.hellfire.ch6.client.BurnPose;
import com.melmelix.gamma.chamber.client.ChamberClient;
import com.melmelix.gamma.client.GammaFormClient;
import com.melmelix.ironman.bench.client.BenchBody;
import com.melmelix.ironman.fab.client.SuitUpPose;
import com.melmelix.ironman.suit.client.Mark1Client;
import com.melmelix.ironman.suitfx.deploy.client.CasePose;
import com.melmelix.ironman.suitfx.flight.client.SuitFlightClient;
import com.melmelix.ironman.suitfx.weapons.client.WeaponsClient;
import com.melmelix.ironman.workshop.client.WorkbenchPose;
import com.melmelix.knowhere.casino.poker.client.PokerPose;
import com.melmelix.kolkata.client.StrugglePose;
import com.melmelix.mystic.arts.client.BindPose;
import com.melmelix.mystic.arts.client.CastPose;
import com.melmelix.mystic.cloak.client.CloakPose;
import com.melmelix.quantum.antman.client.AntManPose;
import com.melmelix.rider.chain.client.ChainPose;
import com.melmelix.serum.anim.client.SoldierPoses;
import com.melmelix.storm.charge.client.StormChargeClient;
import com.melmelix.storm.godmode.client.GodModeClient;
import com.melmelix.ultron.client.UltronClashPose;
import com.melmelix.watcher.client.MindRipPose;
import com.melmelix.xgene.optic.client.OpticHand;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires the client pose hooks once vanilla's humanoid animation has run, with the live entity. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * TAIL placement lets any rotation set below replace the walk, look and swing values vanilla
     * just computed.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void melmelix$pose(LivingEntity entity, float limbSwing, float limbAmount,
                                    float ageInTicks, float headYaw, float headPitch, CallbackInfo ci) {
        // Reset runs every frame before either branch; OpticHand.animate is only called in the
        // hook chain, so with flag 4096 nothing puts the optic hand back.
        OpticHand.reset((HumanoidModel<?>) (Object) this);
        // With the flag set, no pose hook in the chain below runs for this entity.
        if (ClientFx.has(entity, 4096)) {
            // Fixed pose: arms raised with a slow sway, legs spread, head tilted back.
            HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;
            // Sway stays within ±0.03 rad with a period of about 7 ticks (2π / 0.9); at ageInTicks
            // 0 it is 0.
            float sway = (float) Math.sin(ageInTicks * 0.9F) * 0.03F;
            if (HeldPose.arms(m, entity)) {
                // A held pose owns the arms; only the sway rides on top.
                m.rightArm.zRot += sway;
                // Opposite signs keep the two arms mirrored as they sway.
                m.leftArm.zRot -= sway;
            } else {
                // Without a held pose, the arms are set absolutely: zRot ±2.05 rad, about 117°,
                // lifts them out and up to the sides.
                m.rightArm.xRot = -0.15F;
                m.rightArm.yRot = 0.0F;
                m.rightArm.zRot = 2.05F + sway;
                m.leftArm.xRot = -0.15F;
                m.leftArm.yRot = 0.0F;
                m.leftArm.zRot = -2.05F - sway;
            }
            // Zero xRot cancels vanilla's walking leg swing; zRot ±0.32 rad, about 18°, spreads
            // the legs.
            m.rightLeg.xRot = 0.0F;
            m.leftLeg.xRot = 0.0F;
            m.rightLeg.zRot = 0.32F;
            m.leftLeg.zRot = -0.32F;
            // This replaces the head pitch vanilla took from headPitch.
            m.head.xRot = -0.25F;
        } else {
            // Pose hooks in order; later ones override earlier ones.
            SoldierPoses.animate((HumanoidModel<?>) (Object) this, entity, limbSwing, limbAmount, ageInTicks);
            // Every hook is called each frame and decides for itself whether to change anything.
            FlightClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            EyeClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            StormArtsFx.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            StormChargeClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            GodModeClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            Mark1Client.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            SuitFlightClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            WeaponsClient.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            WorkbenchPose.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            // BenchBody and SuitUpPose are not given ageInTicks.
            BenchBody.animate((HumanoidModel<?>) (Object) this, entity);
            SuitUpPose.animate((HumanoidModel<?>) (Object) this,
                    entity);
            CasePose.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            PokerPose
                    .animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            StrugglePose
                    .animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            ChamberClient
                    .animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            ChainPose.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            // Its rotations override any parts already set by the hooks above it.
            AntManPose.animate((HumanoidModel<?>) (Object) this, entity, ageInTicks);
            CloakPose.animate(
                    (HumanoidModel<?>) (Object) this, entity, ageInTicks);
            CastPose.animate((HumanoidModel<?>) (Object) this,
                    entity,
                    ageInTicks);
            OpticHand.animate((HumanoidModel<?>) (Object) this, entity,
                    ageInTicks);
            GammaFormClient.animateHuman((HumanoidModel<?>) (Object) this, entity,
                    ageInTicks);
            BurnPose.animate((HumanoidModel<?>) (Object) this,
                    entity, ageInTicks);
            BindPose.animate(
                    (HumanoidModel<?>) (Object) this, entity, ageInTicks);
            UltronClashPose.animate((HumanoidModel<?>) (Object) this,
                    entity, ageInTicks);
            // As the last hook, MindRipPose overrides every earlier hook for any part it sets.
            MindRipPose.animate((HumanoidModel<?>) (Object) this,
                    entity, ageInTicks);
        }
        // Vanilla copied the head to the hat before these poses ran, so the hat follows the posed head.
        ((HumanoidModel<?>) (Object) this).hat.copyFrom(((HumanoidModel<?>) (Object) this).head);
    }
}
