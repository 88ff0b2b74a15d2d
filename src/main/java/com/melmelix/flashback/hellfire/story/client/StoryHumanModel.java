/*
 * Animates the story NPCs on the player model. The stock humanoid animation runs first, with limb
 * swing forced to zero and head angles clamped. Fixed part angles are then written according to
 * the entity type and its pose number. A riding pose is applied on top when the entity is a
 * passenger. Finally the overlay parts are copied from the base parts, which has to happen last so
 * sleeves, jacket, hat and pants follow the final angles. Parts a pose does not set keep the
 * angles the stock animation gave them.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.flashback.hellfire.story.DadEntity;
import com.melmelix.flashback.hellfire.story.MedicEntity;
import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Player-proportioned humanoid with the story's NPC acting — the stock
 * PlayerModel pose runs underneath, and the kind-specific poses override on top.
 */
public class StoryHumanModel<T extends StoryPerson> extends PlayerModel<T> {

    public StoryHumanModel(ModelPart root) {
        // false selects the wide-arm player layout rather than the slim one.
        super(root, false);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Zero limb swing means the walk cycle never plays. Head yaw is clamped to ±50 degrees and
        // pitch to ±30.
        super.setupAnim(entity, 0, 0, ageInTicks,
                Mth.clamp(netHeadYaw, -50f, 50f), Mth.clamp(headPitch, -30f, 30f));
        // This is the fractional part of the age, i.e. the partial tick; for example 123.4 gives
        // 0.4.
        float poseAge = ageInTicks - (float) Math.floor(ageInTicks);
        // rise ramps from 0 at the start of a pose to 1 after 8 ticks, so 4 ticks in gives 0.5.
        float rise = Mth.clamp(entity.poseAge(poseAge) / 8.0f, 0.0f, 1.0f);
        int pose = entity.pose();
        // Other StoryPerson types keep the stock pose.
        if (entity instanceof DadEntity) dad(entity, pose, ageInTicks, rise);
        else if (entity instanceof MedicEntity) medic(pose, ageInTicks, rise);
        // Riding pose.
        if (entity.isPassenger()) NpcBikePose.apply(this, entity, poseAge);
        copyOverlays();
    }

    /**
     * Pose numbers without a case, such as 3, leave the stock pose untouched.
     */
    private void dad(T entity, int pose, float t, float rise) {
        // A slow sine with a period of about 90 ticks (2π / 0.07).
        float breath = Mth.sin(t * 0.07f);
        switch (pose) {
            case 0 -> { // standing, breathing
                rightArm.zRot = 0.06f + breath * 0.02f;
                leftArm.zRot = -0.06f - breath * 0.02f;
            }
            case 1, 2 -> { // seated; pose 1 coughs
                // cough() is the 0..1 envelope.
                boolean cough2 = pose == 1;
                // Negative leg pitch swings the legs forward into a sitting position.
                rightLeg.xRot = -1.4f;
                leftLeg.xRot = -1.36f;
                rightLeg.yRot = 0.16f;
                leftLeg.yRot = -0.16f;
                if (cough2) {
                    float c = cough(t);
                    body.xRot = -0.12f + c * 0.38f;
                    // Head bowed forward.
                    head.xRot = 0.42f + c * 0.3f + breath * 0.02f;
                    // Damps the tracked head yaw to 30 percent while coughing.
                    head.yRot *= 0.3f;
                    // Right hand raised toward the mouth on the cough.
                    rightArm.xRot = -0.55f - 1.0f * c;
                    rightArm.yRot = 0.25f + 0.2f * c;
                    rightArm.zRot = 0.05f;
                    leftArm.xRot = -0.62f + breath * 0.02f;
                    leftArm.zRot = -0.05f;
                    // The head drops by up to 1.2 model units at the peak of a cough.
                    head.y = 1.2f * c;
                } else {
                    rightArm.xRot = -0.5f;
                    leftArm.xRot = -0.5f;
                    // Adds to the pitch the stock animation already set, rather than replacing it.
                    head.xRot += 0.05f;
                }
            }
            case 4 -> { // lying curled
                rightArm.zRot = 0.35f;
                leftArm.zRot = -0.3f;
                rightArm.xRot = 0.05f;
                leftArm.xRot = -0.08f;
                rightLeg.zRot = 0.06f;
                leftLeg.zRot = -0.1f;
                head.yRot = 0.5f;
                head.xRot = 0.0f;
            }
            case 5 -> { // arms opening
                // The arm lift grows from 0 to −0.12 over the first 8 ticks of the pose.
                rightArm.xRot = -0.12f * rise;
                rightArm.zRot = 0.18f + breath * 0.01f;
                leftArm.xRot = -0.12f * rise;
                leftArm.zRot = -0.18f - breath * 0.01f;
                rightLeg.zRot = 0.04f;
                leftLeg.zRot = -0.04f;
                head.xRot -= 0.05f;
            }
            case 6 -> { // arms and legs flailing
                // A fast ±0.25 swing with a period of about 7 ticks, mirrored between left and
                // right limbs.
                float run = Mth.sin(t * 0.9f) * 0.25f;
                rightArm.xRot = -2.6f + run;
                leftArm.xRot = -2.4f - run;
                rightArm.zRot = 0.9f;
                leftArm.zRot = -0.9f;
                rightLeg.xRot = -0.5f + run;
                leftLeg.xRot = 0.35f - run;
                rightLeg.zRot = 0.3f;
                leftLeg.zRot = -0.3f;
                head.xRot = -0.4f;
            }
            default -> {
            }
        }
    }

    /** Cough rhythm: a decaying jerk in the first 28 ticks of every 110. */
    static float cough(float t) {
        // At t = 120 the phase is 10, so the result is |sin 5.5| × (1 − 10/28) ≈ 0.706 × 0.643 ≈
        // 0.45. It reaches 0 at phase 28 and stays 0 for the rest of the cycle.
        float phase = t % 110f;
        if (phase > 28f) return 0f;
        float f = Math.abs(Mth.sin(phase * 0.55f));
        return f * (1.0f - phase / 28f);
    }

    private void medic(int pose, float t, float rise) {
        switch (pose) {
            case 0, 1 -> { // legs split, leaning forward
                rightLeg.xRot = 1.45f;
                leftLeg.xRot = -1.45f;
                leftLeg.yRot = -0.2f;
                body.xRot = 0.45f;
                head.xRot = 0.5f;
                if (pose == 1) {
                    // Rhythmic pushing with both arms.
                    float pop = Math.max(0, Mth.sin(t * 0.95f));
                    rightArm.xRot = -1.05f + pop * 0.15f;
                    leftArm.xRot = -1.05f + pop * 0.15f;
                    rightArm.yRot = -0.35f;
                    leftArm.yRot = 0.35f;
                    body.xRot = 0.5f + pop * 0.12f;
                } else {
                    rightArm.xRot = -1.2f + Mth.sin(t * 0.05f) * 0.1f;
                    leftArm.xRot = -0.9f;
                    rightArm.yRot = -0.15f;
                }
            }
            case 3 -> { // hand raised, head turned and lowered
                leftArm.xRot = -2.2f;
                leftArm.yRot = 0.5f;
                leftArm.zRot = -0.25f;
                // Halves the tracked head yaw, then turns the head by a further −0.25.
                head.yRot = head.yRot * 0.5f - 0.25f;
                head.xRot += 0.15f;
                rightArm.xRot = -0.25f;
            }
            default -> {
            }
        }
    }

    /**
     * Runs after every pose change so each overlay part matches its base part.
     */
    private void copyOverlays() {
        hat.copyFrom(head);
        jacket.copyFrom(body);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
    }
}
