package com.melmelix.mixin.client;

import com.melmelix.client.StormArtsFx;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.rider.moves.kit2.client.ShotgunClient;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.charge.client.StormChargeClient;
import com.melmelix.storm.godmode.client.GodModeClient;
import com.melmelix.storm.m1.client.WeaponM1Poses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts how Stormbreaker and Mjolnir sit in the hand in third person: tilted by the
 * current aim amount, or spun while Mjolnir whirls.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {

    /** Records the entity whose held items are being rendered. */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), require = 0)
    private void melmelix$riderGun(LivingEntity entity, ItemStack stack,
                                        ItemDisplayContext ctx, HumanoidArm arm,
                                        PoseStack pose,
                                        MultiBufferSource buf, int light,
                                        CallbackInfo ci) {
        // Set for every held item before drawing, so ShotgunClient sees the entity of the current
        // render call. It is never cleared here.
        ShotgunClient.rendering = entity;
    }

    /** Runs right after the pose has been moved to the hand, before the item is drawn. */
    @Inject(method = "renderArmWithItem", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/ArmedModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            shift = At.Shift.AFTER))
    private void melmelix$whirl(LivingEntity entity, ItemStack stack,
                                     ItemDisplayContext ctx, HumanoidArm arm,
                                     PoseStack pose,
                                     MultiBufferSource buf, int light,
                                     CallbackInfo ci) {
        // Gauntlets keep the vanilla hand transform.
        if (stack.getItem() instanceof GauntletItem) return;
        boolean forArm = stack.getItem() instanceof StormbreakerItem;
        if (!forArm) return;
        // Only Stormbreaker items get this far, so this is true only for a Mjolnir that is also a
        // StormbreakerItem.
        boolean mjolnir = stack.getItem() instanceof MjolnirItem;
        // When the M1 pose hides the weapon, no further transform is applied.
        if (WeaponM1Poses.hide(entity, arm, pose)) return;
        // This is the full tilt, in degrees, at aim 1: 115 for Mjolnir and 150 otherwise.
        float turn = mjolnir ? 115f : 150f;
        // The strongest aim among the active hooks decides the tilt.
        float aim = FlightClient.weaponAim(entity, arm);
        if (mjolnir) {
            // Hooks are combined with max, so the strongest aim wins and does not stack.
            aim = Math.max(aim, StormChargeClient.weaponAim(entity));
            aim = Math.max(aim, GodModeClient.weaponAim(entity));
        } else {
            aim = Math.max(aim, StormArtsFx.weaponAim(entity, arm));
            aim = Math.max(aim, StormChargeClient.weaponAim(entity));
            if (stack.getItem() instanceof StormbreakerItem)
                aim = Math.max(aim, GodModeClient.weaponAim(entity));
        }
        // While any aim is active it takes priority over the spin; the early return stops both
        // from applying.
        if (aim > 0f) {
            // Rotate about the grip point, blending toward the aimed pose.
            float armX = mjolnir ? 0.64f : 0.638f;
            float armY = mjolnir ? -0.03f : 0.044f;
            float side = arm == HumanoidArm.RIGHT ? -1f : 1f;
            // The pivot height blends from armX to 0.55 as aim goes 0 to 1. For example, at aim
            // 0.5 on Mjolnir: 0.64 + (0.55 - 0.64) * 0.5 = 0.595.
            pose.translate(side * 0.063f, armX + (0.55f - armX) * aim, armY * (1f - aim));
            pose.mulPose(Axis.XP.rotationDegrees(turn * aim));
            // Undoes the pivot offset at full rest values, so at aim 0 the net translate is zero.
            pose.translate(-side * 0.063f, -armX, -armY);
            return;
        }
        // Only Mjolnir spins; a Stormbreaker with no aim keeps the vanilla hold.
        if (!mjolnir) return;
        // While using an item, only the using hand spins.
        if (entity.isUsingItem()) {
            var usingSide = entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                    ? entity.getMainArm() : entity.getMainArm().getOpposite();
            if (usingSide != arm) return;
        }
        float ang = FlightClient.spinAngle(entity,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // NaN from spinAngle means no spin, and the item is drawn as vanilla holds it.
        if (Float.isNaN(ang)) return;
        float left = arm == HumanoidArm.RIGHT ? -1 : 1;
        // Offset the hand, spin about the arm's left-right axis, then tilt 12° about a fixed axis.
        float spin = turn - ang;
        pose.translate(left * 0.25f, 0.600f, 0f);
        pose.mulPose(Axis.XP.rotationDegrees(spin));
        pose.mulPose(new Quaternionf().rotationAxis(
                left * 12f * 0.017453292f, 0f, -0.91f, 0.42f));
        pose.translate(-left * 0.063f, -0.711f, -0.123f);
    }
}
