package com.melmelix.client;

import com.melmelix.gauntlet.GauntletData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Client item extensions for the Gauntlet: a custom item renderer, the pointing arm pose used
 * while the Gauntlet is being cast, and the first-person hand transform.
 */
public class GauntletClientExtensions implements IClientItemExtensions {

    /**
     * Built lazily on the first getCustomRenderer call and then reused for every later one.
     */
    private GauntletRenderer renderer;

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        if (renderer == null) renderer = new GauntletRenderer();
        return renderer;
    }

    /** The pointing pose, while the player is channelling the Gauntlet. */
    @Override
    public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        // Null leaves the vanilla pose; the point pose is returned only once the blend has
        // started, so an idle cast keeps the normal hold.
        return casting(entity, stack) && ClientFx.pointBlend(entity, 0f) > 0f ? GauntletPose.point() : null;
    }

    /** The Gauntlet only goes up when it is the one being held. */
    private static boolean casting(LivingEntity entity, ItemStack stack) {
        // A non-player entity has no held-Gauntlet lookup, so it counts as casting; for players
        // the check is by identity, not by equal contents.
        return !(entity instanceof Player player) || GauntletData.heldGauntlet(player) == stack;
    }

    /** Places the held Gauntlet in first person, blending from the normal hold into the pointing pose. */
    @Override
    public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                           ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        /* How far into the pointing pose the hand is; the swing fades out as it blends in. */
        float point = casting(player, stack) ? ClientFx.pointBlend(player, partialTick) : 0f;
        // Smoothstep of the blend: 0 stays 0, 1 stays 1, 0.5 stays 0.5, and the slope is flat at
        // both ends.
        float ease = point * point * (3f - 2f * point);
        float idle = 1f - ease;

        // The square root front-loads the swing, so at swingProcess 0.25 the root is already 0.5.
        float swingRoot = Mth.sqrt(swingProcess);
        float armX = -0.4F * Mth.sin(swingRoot * Mth.PI) * idle;
        float armY = 0.2F * Mth.sin(swingRoot * (Mth.PI * 2)) * idle;
        float armZ = -0.2F * Mth.sin(swingProcess * Mth.PI) * idle;
        // Mirrored on the X axis for the left arm, so both hands swing outward.
        pose.translate(armX * side, armY, armZ);

        /* Pull the hand in toward, and drop it down by, the view centre, blended with the pose. */
        pose.translate(
              side * Mth.lerp(ease, 0.56f, 0.26f),
              Mth.lerp(ease, -0.52f + equipProcess * -0.6f, -0.34f),
              Mth.lerp(ease, -0.72f, -0.98f));

        /* The vanilla item-in-hand rotation, scaled down by the pose blend. */
        float swingTilt = Mth.sin(swingProcess * swingProcess * Mth.PI) * idle;
        // Both swing terms are multiplied by idle, so at full pose (ease 1) the hand no longer
        // swings.
        float swingLift = Mth.sin(swingRoot * Mth.PI) * idle;
        // The 45 degree turn here is undone by the -45 below, so only the swing tilt and lift
        // remain.
        pose.mulPose(Axis.YP.rotationDegrees(side * (45f + swingTilt * -20f)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * swingLift * -20f));
        pose.mulPose(Axis.XP.rotationDegrees(swingLift * -80f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45f));

        /* Turn the fist slightly inward as the pose blends in. */
        if (ease > 0f) {
            // Applied after the vanilla rotation, so it turns the fist in its own frame.
            pose.mulPose(Axis.YP.rotationDegrees(side * 9f * ease));
            pose.mulPose(Axis.XP.rotationDegrees(6f * ease));
        }
        // True keeps the usual first-person transform from being applied on top of this one.
        return true;
    }
}
