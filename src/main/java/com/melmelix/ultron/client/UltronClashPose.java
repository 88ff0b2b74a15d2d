package com.melmelix.ultron.client;

import com.melmelix.ultron.UltronState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client side posing for entities in a clash. The model is blended toward a stance
 * chosen by the clash kind, or by the meter once the clash reaches beat 5 or 6.
 */
public final class UltronClashPose {
    private UltronClashPose() {}

    public static void animate(final HumanoidModel<?> model, final LivingEntity entity, final float age) {
        // Only entities with a clash view are posed; the rest keep their vanilla pose.
        final UltronState.ClashView view = UltronState.CLASH_VIEWS.get(entity.getId());
        if (view == null) return;
        // On beat 6 the pose fades out over 14 ticks. Otherwise it starts at 0.4 weight and
        // reaches full weight 1.8 ticks later.
        final float w = view.beat == 6
            ? Math.max(0F, 1F - view.beatAge / 14F)
            : Math.min(1F, (view.age + view.beatAge) / 3F + 0.4F);
        // A near-zero weight skips posing entirely.
        if (w <= 0.01F) return;
        // Beat 4 shakes nearly three times harder than other beats.
        final float shake = Mth.sin(age * 1.9F) * (view.beat == 4 ? 0.07F : 0.025F);
        // down is full at meter 0 and gone by 0.625. up starts at 0.375 and is full at 1.
        final float down = Mth.clamp(1F - view.meter * 1.6F, 0F, 1F);
        final float up = Mth.clamp(view.meter * 1.6F - 0.6F, 0F, 1F);
        // Beats 5 and 6 override the per-kind stance and are decided by the meter alone.
        if (view.beat == 5 || view.beat == 6) {
            // a low meter slumps back, otherwise the forward stance is held
            if (view.meter < 0.3F) {
                set(model.rightArm, w, 0.5F, 0F, 1.1F);
                set(model.leftArm, w, 0.5F, 0F, -1.1F);
                // A negative lean tilts the torso back without the forward lean's body and leg
                // offsets.
                lean(model, w, -0.25F, 0F);
                set(model.head, w, -0.5F, model.head.yRot, 0F);
                set(model.rightLeg, w, -0.5F, 0F, 0.15F);
                set(model.leftLeg, w, 0.2F, 0F, -0.15F);
            } else {
                set(model.rightArm, w, -1.55F, -0.15F, 0F);
                set(model.leftArm, w, -1.5F, 0.15F, 0F);
                lean(model, w, 0.3F, 0F);
                set(model.rightLeg, w, 0.55F, 0F, 0.05F);
                set(model.leftLeg, w, -0.4F, 0F, -0.05F);
            }
            return;
        }
        switch (view.kind) {
            case 1 -> {
                // the lean and the arm reach follow the meter
                final float lunge = 0.28F - 0.26F * down + 0.10F * up;
                final float draw = -1.5F + 0.32F * down - 0.05F * up;
                set(model.rightArm, w, draw + shake, -0.28F, 0F);
                set(model.leftArm, w, draw - shake, 0.28F, 0F);
                lean(model, w, lunge, shake * 0.5F);
                set(model.head, w, -0.25F, model.head.yRot, 0F);
                set(model.rightLeg, w, 0.55F, 0F, 0.08F);
                set(model.leftLeg, w, -0.4F, 0F, -0.08F);
            }
            case 2 -> {
                set(model.rightArm, w, -2.05F + shake, -0.2F, 0F);
                set(model.leftArm, w, -1.0F, 0.85F, 0F);
                lean(model, w, -0.08F, 0F);
                set(model.rightLeg, w, 0.35F, 0F, 0.08F);
                set(model.leftLeg, w, -0.25F, 0F, -0.08F);
            }
            case 3 -> {
                // leaning in with both arms forward
                set(model.rightArm, w, -1.45F, 0.72F, 0F);
                set(model.leftArm, w, -1.45F, -0.72F, 0F);
                lean(model, w, 0.40F, 0F);
                set(model.head, w, -0.35F, model.head.yRot, 0F);
            }
            case 4 -> {
                // both arms forward and angled in, feet set apart
                set(model.rightArm, w, -1.65F, -0.30F, 0.3F);
                set(model.leftArm, w, -1.65F, 0.30F, -0.3F);
                lean(model, w, 0.25F, 0.18F);
                set(model.rightLeg, w, 0.30F, 0F, 0.20F);
                set(model.leftLeg, w, -0.30F, 0F, -0.05F);
            }
            case 5 -> {
                // one arm reaching forward, the other swung back
                set(model.rightArm, w, -1.62F, 0.05F, 0F);
                set(model.leftArm, w, 0.65F, 0F, -0.15F);
                lean(model, w, 0.25F, 0F);
                set(model.rightLeg, w, 0.5F, 0F, 0.05F);
                set(model.leftLeg, w, -0.4F, 0F, -0.05F);
            }
            case 6 -> {
                // arms raised high, legs kicking in turn
                final float stride = Mth.sin(age * 0.9F) * 0.45F;
                set(model.rightArm, w, -2.6F + shake, -0.1F, 0.25F);
                set(model.leftArm, w, -2.6F - shake, 0.1F, -0.25F);
                set(model.head, w, -0.4F, model.head.yRot, 0F);
                set(model.rightLeg, w, stride, 0F, 0.05F);
                set(model.leftLeg, w, -stride, 0F, -0.05F);
            }
            case 8 -> {
                // right arm thrust forward, left arm angled across
                set(model.rightArm, w, -1.55F + shake, -0.08F, 0F);
                set(model.leftArm, w, -1.40F - shake, 0.62F, 0F);
                lean(model, w, 0.18F - 0.15F * down, 0F);
                set(model.rightLeg, w, 0.50F, 0F, 0.10F);
                set(model.leftLeg, w, -0.35F, 0F, -0.10F);
            }
            // Kind 7 and unknown kinds leave the model untouched apart from the beat 5 and 6
            // stances.
            default -> {}
        }
    }

    /**
     * Tilts the torso and, for a forward lean, lowers the upper body and pushes the
     * legs back so the weight reads behind it. The offsets scale with the lean
     * (0.5 giving the full offset) and the blend weight.
     */
    private static void lean(final HumanoidModel<?> model, final float w, final float lean, final float twist) {
        set(model.body, w, lean, 0F, twist);
        // A lean of 0.25 at full weight gives t = 0.5, lowering the body by 1.6 and moving the
        // legs 2 units back.
        final float t = Math.max(0F, lean) / 0.5F * w;
        // Offsets are added to the current pivots, so they assume the pivots were reset before
        // this call.
        model.body.y += 3.2F * t;
        model.head.y += 4.2F * t;
        model.rightArm.y += 3.2F * t;
        model.leftArm.y += 3.2F * t;
        model.rightLeg.z += 4.0F * t;
        model.leftLeg.z += 4.0F * t;
        model.rightLeg.y += 0.2F * t;
        model.leftLeg.y += 0.2F * t;
    }

    /**
     * Each angle blends toward its target by w. Passing the part's current yRot keeps that angle
     * as it is.
     */
    private static void set(final ModelPart part, final float w, final float x, final float y, final float z) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }
}
