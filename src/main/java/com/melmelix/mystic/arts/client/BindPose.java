/*
 * Applies BindFx's kneel amount, from 0 to 1, to how living entities render. Humanoid models are
 * blended part by part toward a kneeling pose in animate. Other models are scaled in the render
 * pose stack instead: onPre widens them and makes them shorter, and onPost multiplies by the
 * reciprocals of those factors to undo it. Both handlers skip humanoid models, so a humanoid is
 * never both posed and scaled.
 */
package com.melmelix.mystic.arts.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Kneeling pose for bound entities. Humanoid models are posed kneeling with arms drawn in and head
 * bowed; other models are squashed down instead.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BindPose {
    private BindPose() {
    }

    /**
     * In model units, scaled by k: at k = 0.5 every part drops by 5.
     */
    private static final float DROP = 10.0f; // how far the humanoid parts drop at full kneel

    /** Blends a humanoid model toward the kneeling pose by the entity's kneel amount. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float age) {
        float k = BindFx.kneel(entity);
        // With no bond, or at an age of exactly zero, the model is left exactly as vanilla posed
        // it.
        if (k <= 0f || age == 0f) return;
        float d = DROP * k;
        float shake = Mth.sin(age * 1.3f) * 0.035f * k;
        float heave = Mth.sin(age * 0.45f) * 0.05f * k;
        model.head.y += d;
        model.body.y += d;
        model.rightArm.y += d;
        model.leftArm.y += d;
        model.rightLeg.y += d;
        model.leftLeg.y += d;
        // Each lerp moves the current angle toward the kneel target by k, so at k = 1 both thighs
        // sit at 1.45 rad, folded forward.
        model.rightLeg.xRot = Mth.lerp(k, model.rightLeg.xRot, 1.45f);
        model.leftLeg.xRot = Mth.lerp(k, model.leftLeg.xRot, 1.45f);
        model.rightLeg.yRot = Mth.lerp(k, model.rightLeg.yRot, 0f);
        model.leftLeg.yRot = Mth.lerp(k, model.leftLeg.yRot, 0f);
        model.rightLeg.zRot = Mth.lerp(k, model.rightLeg.zRot, 0.1f);
        model.leftLeg.zRot = Mth.lerp(k, model.leftLeg.zRot, -0.1f);
        model.rightArm.xRot = Mth.lerp(k, model.rightArm.xRot, 0.95f + heave) + shake;
        model.leftArm.xRot = Mth.lerp(k, model.leftArm.xRot, 0.95f + heave) - shake;
        model.rightArm.yRot = Mth.lerp(k, model.rightArm.yRot, 0f);
        model.leftArm.yRot = Mth.lerp(k, model.leftArm.yRot, 0f);
        model.rightArm.zRot = Mth.lerp(k, model.rightArm.zRot, -0.3f);
        model.leftArm.zRot = Mth.lerp(k, model.leftArm.zRot, 0.3f);
        model.body.xRot = Mth.lerp(k, model.body.xRot, -0.1f);
        model.body.yRot = Mth.lerp(k, model.body.yRot, 0f);
        model.head.xRot = Mth.lerp(k, model.head.xRot, 0.62f + heave * 0.6f);
        // Head yaw blends by only three quarters of k, so at full kneel a quarter of the head's
        // turn remains.
        model.head.yRot = Mth.lerp(k * 0.75f, model.head.yRot, 0f);
        model.head.zRot += shake * 0.8f;
        // The hat layer copies the head's final transform, so it follows the bowed and shaking
        // head.
        model.hat.copyFrom(model.head);
    }

    /** Vertical scale for non-humanoid models at kneel k. */
    private static float squash(float k) { return 1f - 0.20f * k; }

    @SubscribeEvent
    public static void onPre(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        float k = BindFx.kneel(e);
        if (k <= 0f) return;
        // Non-humanoid models sink instead of kneeling.
        if (event.getRenderer().getModel() instanceof HumanoidModel<?>) return;
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        // At k = 1 this scales x and z by 1.07 and y by 0.8.
        pose.scale(1f + 0.07f * k, squash(k), 1f + 0.07f * k);
    }

    @SubscribeEvent
    public static void onPost(net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        LivingEntity e = event.getEntity();
        float k = BindFx.kneel(e);
        if (k <= 0f) return;
        if (event.getRenderer().getModel() instanceof HumanoidModel<?>) return;
        // These reciprocals restore the pose stack for whatever renders next; at k = 1 they are
        // about 0.935 for x and z and 1.25 for y.
        event.getPoseStack().scale(1f / (1f + 0.07f * k), 1f / squash(k), 1f / (1f + 0.07f * k));
    }


}
