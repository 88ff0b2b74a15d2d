package com.melmelix.world.wakanda.people.client;

import com.melmelix.world.wakanda.people.PeopleRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * How spears and clubs are held, shared by the renderers that draw a wielder.
 */
public final class WeaponHold {
    /** Hold angles (radians) applied after the arm's own rotation is cancelled. */
    public static final float UPRIGHT = 0.0F;
    /**
     * Hold angles in radians: THROW is about 79 degrees, THRUST about 83 and BRACED about 40.
     */
    public static final float THROW = 1.38F;
    public static final float THRUST = 1.45F;
    public static final float BRACED = 0.7F;
    /** Offset from the hand to the point the weapon turns about. */
    private static final float GRIP = 0.625F;
    /** Offset back from the turning point for spears. */
    private static final float SPEAR_BACK = -0.75F;

    private WeaponHold() {
    }

    public static boolean spear(ItemStack stack) {
        return stack.is((Item) PeopleRegistry.SPEAR_ITEM.get());
    }

    public static boolean club(ItemStack stack) {
        return stack.is(Items.MACE);
    }

    public static boolean managed(ItemStack stack) {
        return !stack.isEmpty() && (spear(stack) || club(stack));
    }

    /**
     * The hold angle during an attack: the base angle at rest, lerping toward
     * {@link #THRUST} along a sine over the swing.
     */
    public static float thrust(float base, float attackTime) {
        // At attackTime 0.5 the sine is 1, so the angle reaches THRUST mid-swing and returns to
        // base as attackTime nears 1.
        return attackTime <= 0.0F ? base : Mth.lerp(
                Mth.sin(attackTime * (float) Math.PI), base, THRUST);
    }

    /**
     * Renders a weapon at the model's hand, cancelling the arm's rotation and
     * turning the weapon to {@code up} instead.
     */
    public static void render(HumanoidModel<?> model, ItemInHandRenderer hand, LivingEntity e,
            ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm, float up,
            PoseStack pose, MultiBufferSource buffers, int light) {
        boolean left = arm == HumanoidArm.LEFT;
        ModelPart armPart = left ? model.leftArm : model.rightArm;
        pose.pushPose();
        // Order matters: move to the hand, shift to the pivot, undo the arm's X, Y and Z
        // rotations, then apply the hold angle so the weapon's tilt is independent of the arm
        // pose.
        model.translateToHand(arm, pose);
        pose.translate(0.0F, GRIP, 0.0F);
        pose.mulPose(Axis.XP.rotation(-armPart.xRot));
        pose.mulPose(Axis.YP.rotation(-armPart.yRot));
        pose.mulPose(Axis.ZP.rotation(-armPart.zRot));
        pose.mulPose(Axis.XP.rotation(up));
        // Spears shift back 0.75 so more of the shaft sits behind the hand; other weapons return
        // exactly by GRIP to the hand point.
        pose.translate(0.0F, spear(stack) ? SPEAR_BACK : -GRIP, 0.0F);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        // One pixel (1/16) sideways toward the holding side, mirrored for the left arm.
        pose.translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        hand.renderItem(e, stack, ctx, left, pose, buffers, light);
        pose.popPose();
    }
}
