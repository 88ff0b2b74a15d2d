package com.melmelix.rider.judgement.client;

import com.melmelix.rider.judgement.PenanceTimeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Poses the victim of a travelling penance stare.
 *
 * <p>The pose runs through a short life: the first lock is a struggle (arms
 * thrash up, the head jerks), once it settles the body stiffens and trembles,
 * and at the very end the limbs go slack again. All of it is blended over the
 * model's own pose by the stare's progress and fade.
 */
public final class StareVictimPose {

    private StareVictimPose() {
    }

    /**
     * @param model the victim's model
     * @param age   animation clock; at zero the model is left untouched
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float age) {
        // Skipping at age zero leaves the model's own pose; the any() check avoids walking the
        // stare list when nothing is active.
        if (age == 0.0F || !StareClient.any()) return;

        // Only travelling penance stares pose their victim.
        StareClient.Stare owned = null;
        int entityId = entity.getId();
        for (StareClient.Stare s : StareClient.all()) {
            // Anchored and non-penance stares are ignored, and the first match wins if several
            // target the same entity.
            if (s.victim == entityId && s.penance() && !s.anchored()) {
                owned = s;
                break;
            }
        }
        if (owned == null) return;
        // Only the caster's current stare poses it.
        if (StareClient.of(owned.caster) != owned) return;

        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // u is the stare's progress through its life; every phase below is a window of it.
        float u = owned.u(pt);

        // The blend out starts at 0.97, so the pose lets go a little before
        // the stare ends.
        float w = PenanceTimeline.smooth(0.035f, 0.07f, u) * owned.fade(pt)
                * (1.0F - PenanceTimeline.smooth(0.97f, 1.0f, u));
        // Below this weight the lerps would barely move the limbs, so the pose is left as the
        // model set it.
        if (w <= 1.0e-3F) return;

        // The life of the lock. Fight at the top, rigid in the middle, limp
        // again at the very end.
        final float panic = PenanceTimeline.smooth(0.055f, 0.09f, u)
                * (1.0F - PenanceTimeline.smooth(0.20f, 0.28f, u));
        // Frozen ramps in from 0.78 to 0.88; panic has already fallen to zero by 0.28, so the two
        // never overlap.
        final float frozen = PenanceTimeline.smooth(0.78000003F, 0.88f, u);
        // Rigidity is whatever is neither panic nor frozen. For example, at u = 0.5 panic and
        // frozen are both 0, so rigidity is 1.
        final float rigidity = (1.0F - panic) * (1.0F - frozen);
        // Residue is cut by frozen so the tremor stops growing once the body goes slack.
        final float residue = PenanceTimeline.charred(u) * (1.0F - frozen);

        // A small tremor while rigid, growing as the victim burns.
        final float trem = rigidity * (0.020F + 0.070F * residue);
        // Three sines at unrelated rates and phases keep the limbs from trembling in step; they
        // are shared so each limb reuses one.
        float s1 = Mth.sin(age * 5.7F);
        float s2 = Mth.sin(age * 7.3F + 1.1F);
        float s3 = Mth.sin(age * 6.1F + 2.3F);

        // Arms: fighting upwards, locked level, or hanging limp again as the
        // lock lets go.
        float rightArm = panic * (-1.9F + 0.45F * Mth.sin(age * 1.9F))
                + rigidity * (0.22F + trem * s1) + frozen * 0.10F;
        // Negative xRot raises the arm forward and up; the left arm uses a different rate and
        // phase so the two thrash out of step.
        float leftArm  = panic * (-1.7F + 0.45F * Mth.sin(age * 2.3F + 1.0F))
                + rigidity * (0.18F + trem * s2) + frozen * 0.06F;
        // And out from the body.
        float rightArmZ = panic * (-0.25F + 0.2F * Mth.sin(age * 2.9F))
                + rigidity * 0.30F + frozen * 0.10F;
        // The left arm's zRot is the mirror of the right's, so both swing outward together.
        float leftArmZ  = -(panic * (-0.25F + 0.2F * Mth.sin(age * 3.1F + 0.6F))
                + rigidity * 0.30F + frozen * 0.10F);

        model.rightArm.xRot = Mth.lerp(w, model.rightArm.xRot, rightArm);
        model.leftArm.xRot  = Mth.lerp(w, model.leftArm.xRot, leftArm);
        model.rightArm.zRot = Mth.lerp(w, model.rightArm.zRot, rightArmZ);
        model.leftArm.zRot  = Mth.lerp(w, model.leftArm.zRot, leftArmZ);

        // No lateral swing.
        model.rightArm.yRot = Mth.lerp(w, model.rightArm.yRot, 0.0F);
        model.leftArm.yRot  = Mth.lerp(w, model.leftArm.yRot, 0.0F);

        // Head: jerks while it fights, trembles while rigid, and lolls once it
        // has given up.
        float yawRad = panic * 0.6F * Mth.sin(age * 1.5F)
                + rigidity * trem * 0.8F * s3 + frozen * 0.25F;
        float pitchRad = panic * (-0.15F + 0.2F * Mth.sin(age * 2.1F))
                + rigidity * (-0.16F + trem * s1) - frozen * 0.62F;
        model.head.yRot = Mth.lerp(w, model.head.yRot, yawRad);
        model.head.xRot = Mth.lerp(w, model.head.xRot, pitchRad);
        model.head.zRot = Mth.lerp(w, model.head.zRot,
                frozen * 0.22F + panic * 0.12F * Mth.sin(age * 1.1F));
        // The hat layer copies the head after all three head rotations are set, so it cannot lag
        // behind.
        model.hat.copyFrom(model.head);

        // Legs: kick while it fights, tremble while rigid.
        float rightLeg = panic * 0.70F * Mth.sin(age * 1.6F)
                + rigidity * (0.10F + trem * s2) + frozen * 0.05F;
        float leftLeg  = panic * 0.70F * Mth.sin(age * 1.6F + 2.4F)
                + rigidity * (0.06F + trem * s3) + frozen * 0.12F;
        model.rightLeg.xRot = Mth.lerp(w, model.rightLeg.xRot, rightLeg);
        model.leftLeg.xRot  = Mth.lerp(w, model.leftLeg.xRot, leftLeg);
        // A small fixed splay of the legs, mirrored by sign.
        model.rightLeg.zRot = Mth.lerp(w, model.rightLeg.zRot, 0.04F);
        model.leftLeg.zRot  = Mth.lerp(w, model.leftLeg.zRot, -0.04F);

        // Spine bend follows the same phases.
        model.body.xRot = Mth.lerp(w, model.body.xRot,
                -0.06F * rigidity - 0.10F * frozen + panic * 0.08F * Mth.sin(age * 1.3F));
    }
}
