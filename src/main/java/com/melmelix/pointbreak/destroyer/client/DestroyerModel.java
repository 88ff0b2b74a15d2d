/*
 * Poses a humanoid model hierarchy each frame from the entity's state. The constructor looks parts
 * up by child name from the baked root, so these names must match the mesh definition. setupAnim
 * resets every part, then adds offsets in layers: a walk cycle, an idle fin and arm sway, a
 * per-action pose driven by the action's tick counter, stage postures, and last the faceplate
 * slats driven by how open the face is. Each layer adds to what the layers before it left, so the
 * poses stack rather than replace each other.
 */
package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.pointbreak.destroyer.DestroyerEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class DestroyerModel extends HierarchicalModel<DestroyerEntity> {
    private final ModelPart root;
    private final ModelPart waist;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart rightFore;
    private final ModelPart leftArm;
    private final ModelPart leftFore;
    private final ModelPart rightLeg;
    private final ModelPart rightShin;
    private final ModelPart leftLeg;
    private final ModelPart leftShin;
    /**
     * Filled from head children slat0 to slat5; the array length also centres the vertical spread
     * applied to the slats at the end of setupAnim.
     */
    private final ModelPart[] slats = new ModelPart[6];
    /**
     * The order matters: the first two entries are the right fins, which the idle sway tilts
     * opposite to the left pair.
     */
    private final ModelPart[] fins;

    public DestroyerModel(ModelPart root) {
        this.root = root;
        this.waist = root.getChild("waist");
        this.torso = waist.getChild("torso");
        this.head = torso.getChild("head");
        for (int i = 0; i < slats.length; i++) {
            slats[i] = head.getChild("slat" + i);
        }
        this.fins = new ModelPart[] {
                torso.getChild("fin_r1"), torso.getChild("fin_r2"),
                torso.getChild("fin_l1"), torso.getChild("fin_l2") };
        this.rightArm = torso.getChild("right_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.leftArm = torso.getChild("left_arm");
        this.leftFore = leftArm.getChild("left_fore");
        this.rightLeg = root.getChild("right_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftLeg = root.getChild("left_leg");
        this.leftShin = leftLeg.getChild("left_shin");
    }

    /**
     * Smoothstep on 0..1, with zero slope at both ends: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5
     * and 1 to 1. It eases the rise out of the kneel.
     */
    private static float smooth(float x) {
        return x * x * (3.0F - 2.0F * x);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(DestroyerEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Every later step uses += or -=, so without this reset the offsets would pile up from
        // frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // age is tickCount plus the frame's partial tick, so this leaves the fraction the entity's
        // timers interpolate with.
        float partial = age - e.tickCount;
        float t = e.actionTicks(partial);
        int action = e.action();

        // Capped at 1 so that fast movement cannot push the limbs past their full swing.
        float amt = Math.min(limbSwingAmount, 1.0F);
        // A single cosine drives both legs in opposite phase; each shin bends only on its half of
        // the cycle, the right when c is negative and the left when it is positive.
        float c = Mth.cos(limbSwing * 0.42F);
        rightLeg.xRot += c * 0.55F * amt;
        leftLeg.xRot -= c * 0.55F * amt;
        rightShin.xRot += Math.max(0.0F, -c) * 0.5F * amt;
        leftShin.xRot += Math.max(0.0F, c) * 0.5F * amt;
        rightArm.xRot -= c * 0.25F * amt;
        leftArm.xRot += c * 0.25F * amt;
        torso.zRot += c * 0.04F * amt;
        // The absolute sine peaks twice per stride, bobbing the waist by up to 0.6 at full amt.
        waist.y += Math.abs(Mth.sin(limbSwing * 0.42F)) * 0.6F * amt;

        // About 126 ticks per cycle (2π/0.05), with an amplitude of 0.03 rad.
        float sway = Mth.sin(age * 0.05F) * 0.03F;
        for (int i = 0; i < fins.length; i++) {
            fins[i].zRot += (i < 2 ? -sway : sway);
        }
        rightArm.zRot += 0.04F + sway;
        leftArm.zRot -= 0.04F + sway;

        // action pose layer
        switch (action) {
            // The five ranged actions share one pose, scaled by faceOpen so it follows the face
            // opening and closing; the small tremor is added only while firing.
            case DestroyerEntity.ACT_BEAM, DestroyerEntity.ACT_SWEEP, DestroyerEntity.ACT_VOLLEY,
                    DestroyerEntity.ACT_FLARE, DestroyerEntity.ACT_SPIN -> {
                float k = e.faceOpen(partial);
                torso.xRot -= 0.12F * k;
                head.xRot += 0.05F * k;
                rightArm.zRot += 0.35F * k;
                leftArm.zRot -= 0.35F * k;
                rightFore.xRot -= 0.35F * k;
                leftFore.xRot -= 0.35F * k;
                rightLeg.zRot += 0.08F * k;
                leftLeg.zRot -= 0.08F * k;
                if (e.firing()) torso.xRot += Mth.sin(age * 3.1F) * 0.012F;
            }
            case DestroyerEntity.ACT_SLAM -> {
                // Wind-up fills from t 0 to 14 and holds until 18. down stays 1 until t 28, then
                // fades to 0 by t 42; at t 35 it is 0.5.
                float up = t < 18 ? Mth.clamp(t / 14.0F, 0, 1) : 0;
                float down = t >= 18 ? 1 - Mth.clamp((t - 22 - 6) / 14.0F, 0, 1) : 0;
                // This uses the same t < 18 split as up and down, so only one of them is nonzero
                // in each branch.
                if (t < 18) {
                    float wind = up;
                    rightArm.xRot -= 2.7F * wind;
                    leftArm.xRot -= 2.7F * wind;
                    rightArm.zRot -= 0.25F * wind;
                    leftArm.zRot += 0.25F * wind;
                    torso.xRot -= 0.18F * wind;
                } else {
                    // The arms drop from 2.7 to 0.9 over ticks 18 to 22; at t 20 swing is 0.5 and
                    // the lerp gives 1.8.
                    float swing = Mth.clamp((t - 18) / 4.0F, 0, 1);
                    rightArm.xRot -= Mth.lerp(swing, 2.7F, 0.9F) * down;
                    leftArm.xRot -= Mth.lerp(swing, 2.7F, 0.9F) * down;
                    torso.xRot += 0.4F * swing * down;
                    rightLeg.xRot -= 0.25F * swing * down;
                    rightShin.xRot += 0.3F * swing * down;
                    waist.y += 2.0F * swing * down;
                }
            }
            case DestroyerEntity.ACT_SWIPE -> {
                // Wind-up runs over ticks 0 to 10, the swing through over 10 to 15, and the return
                // over 15 to 22. At t 12.5 through is 0.5 and the yaw lerp passes 0.
                float wind = Mth.clamp(t / 10.0F, 0, 1);
                float through = Mth.clamp((t - 10) / 5.0F, 0, 1);
                float back = 1 - Mth.clamp((t - 10 - 5) / 7.0F, 0, 1);
                rightArm.xRot -= 1.3F * back;
                rightArm.yRot += Mth.lerp(through, 0.9F * wind, -0.9F) * back;
                torso.yRot += Mth.lerp(through, 0.35F * wind, -0.35F) * back;
            }
            case DestroyerEntity.ACT_LEAP -> {
                // Crouch over ticks 0 to 12, then airborne from 12 to 34 with a fixed 0.6 bend and
                // the arms flung the other way. On landing the bend jumps to 1 and eases to 0 over
                // 14 ticks, so it is 0.5 at t 41.
                float crouch = Mth.clamp(t / 12.0F, 0, 1);
                boolean air = t >= 12 && t < 34;
                float landT = t - 12 - 22;
                float bend = air ? 0.6F : (t < 12 ? crouch : 1 - Mth.clamp(landT / 14.0F, 0, 1));
                rightLeg.xRot -= 0.7F * bend;
                leftLeg.xRot -= 0.7F * bend;
                rightShin.xRot += 1.0F * bend;
                leftShin.xRot += 1.0F * bend;
                waist.y += 3.5F * bend;
                torso.xRot += 0.35F * bend;
                rightArm.xRot += (air ? -0.6F : 0.6F) * bend;
                leftArm.xRot += (air ? -0.6F : 0.6F) * bend;
            }
            case DestroyerEntity.ACT_STAGGER -> {
                // Ramps up over 8 ticks, holds until t 30, then fades over 40 ticks; at t 50 k is
                // 0.5 and by t 70 it is 0.
                float k = t < 8 ? t / 8.0F : 1 - Mth.clamp((t - 30) / 40.0F, 0, 1);
                torso.xRot -= 0.35F * k;
                head.xRot -= 0.3F * k;
                rightArm.zRot += 0.9F * k;
                leftArm.zRot -= 0.9F * k;
                rightArm.xRot -= 0.4F * k;
                leftArm.xRot -= 0.2F * k;
                leftLeg.xRot -= 0.35F * k;
                torso.zRot += Mth.sin(t * 0.7F) * 0.05F * k;
            }
            case DestroyerEntity.ACT_GRAB -> {
                // Phases: bend rises over ticks 0 to 10, holds until 14 and falls by 24; up runs
                // 14 to 32; back 32 to 42; the throw 42 to 47; settle fades 48 to 58.
                float bend = t < 14 ? Mth.clamp(t / 10.0F, 0, 1) : 1 - Mth.clamp((t - 14) / 10.0F, 0, 1);
                float up = Mth.clamp((t - 14) / 18.0F, 0, 1);
                float back = Mth.clamp((t - 32) / 10.0F, 0, 1);
                float thrown = Mth.clamp((t - 42) / 5.0F, 0, 1);
                float settle = 1 - Mth.clamp((t - 42 - 6) / 10.0F, 0, 1);
                torso.xRot += 0.75F * bend;
                waist.y += 2.5F * bend;
                rightLeg.xRot -= 0.5F * bend;
                leftLeg.xRot -= 0.5F * bend;
                rightShin.xRot += 0.7F * bend;
                leftShin.xRot += 0.7F * bend;
                // For example, at t 32 only up is full, giving -2.9 with the arms overhead. At t
                // 47 thrown and settle are 1, giving -1.4. After t 58 settle is 0, so the sum is
                // 0.
                float arms = -1.1F * bend - 2.9F * up * (1 - thrown) + back * 0.35F * (1 - thrown)
                        - 1.4F * thrown * settle;
                rightArm.xRot += arms;
                leftArm.xRot += arms;
                rightArm.zRot += 0.25F * (bend + up) * settle;
                leftArm.zRot -= 0.25F * (bend + up) * settle;
                // Expands to a lean back of 0.25·back before the throw, then a forward
                // 0.35·thrown·settle after it.
                torso.xRot -= 0.25F * back * (1 - thrown) - 0.35F * thrown * settle;
            }
            case DestroyerEntity.ACT_ROAR, DestroyerEntity.ACT_OVERLOAD -> {
                // Ramps up over 10 ticks, holds until t 50, then fades by t 64; the shudder scales
                // with k and turns torso and head in opposite directions.
                float k = t < 10 ? t / 10.0F : 1 - Mth.clamp((t - 50) / 14.0F, 0, 1);
                float shudder = Mth.sin(age * 2.3F) * 0.03F * k;
                torso.xRot -= 0.3F * k;
                head.xRot -= 0.45F * k;
                rightArm.zRot += 1.1F * k;
                leftArm.zRot -= 1.1F * k;
                rightArm.xRot -= 0.5F * k;
                leftArm.xRot -= 0.5F * k;
                rightFore.xRot -= 0.6F * k;
                leftFore.xRot -= 0.6F * k;
                rightLeg.zRot += 0.12F * k;
                leftLeg.zRot -= 0.12F * k;
                torso.zRot += shudder;
                head.zRot -= shudder;
            }
            case DestroyerEntity.ACT_LOOM -> {
                // Ramps in over 20 ticks and then holds for as long as the action lasts.
                float k = Mth.clamp(t / 20.0F, 0, 1);
                torso.xRot += 0.35F * k;
                head.xRot += 0.3F * k;
                rightArm.xRot -= 0.5F * k;
                leftArm.xRot -= 0.3F * k;
                rightFore.xRot -= 0.5F * k;
                rightArm.zRot += 0.2F * k;
                leftArm.zRot -= 0.2F * k;
            }
            // Any other action value adds no pose.
            default -> { }
        }

        // stage posture layer
        int stage = e.stage();
        // A fixed pose, not timed, added on top of whatever the action layer produced.
        if (stage == DestroyerEntity.STAGE_DESCEND) {
            torso.xRot += 0.5F;
            head.xRot += 0.4F;
            rightArm.xRot -= 0.4F;
            leftArm.xRot -= 0.4F;
            rightArm.zRot += 0.25F;
            leftArm.zRot -= 0.25F;
            rightLeg.xRot -= 0.9F;
            leftLeg.xRot -= 0.5F;
            rightShin.xRot += 1.3F;
            leftShin.xRot += 1.0F;
        }
        if (stage == DestroyerEntity.STAGE_KNEEL
                || stage == DestroyerEntity.STAGE_RISE
                || stage == DestroyerEntity.STAGE_FINISH) {
            // RISE eases from 1 to 0 over 40 ticks (0.5 at tick 20, about 0.84 at tick 10), FINISH
            // ramps from 0 to 1 over 10 ticks, and KNEEL holds 1.
            float k = stage == DestroyerEntity.STAGE_RISE
                    ? 1 - smooth(Mth.clamp(e.stageTicks(partial) / 40.0F, 0, 1))
                    : (stage == DestroyerEntity.STAGE_FINISH
                    ? Mth.clamp(e.stageTicks(partial) / 10.0F, 0, 1) : 1.0F);
            boolean finish = stage == DestroyerEntity.STAGE_FINISH;
            // The legs hang from root, not from waist, so they are moved by the same 6 units to
            // keep the hips joined.
            waist.y += 6.0F * k;
            rightLeg.y += 6.0F * k;
            leftLeg.y += 6.0F * k;
            rightLeg.xRot -= 1.35F * k;
            rightShin.xRot += 1.35F * k;
            leftLeg.xRot += 0.3F * k;
            leftShin.xRot += 1.4F * k;
            // FINISH uses its own amount per joint; for example, the head tilts back by 0.45
            // rather than forward by 0.35.
            torso.xRot += (finish ? 0.05F : 0.3F) * k;
            head.xRot += (finish ? -0.45F : 0.35F) * k;
            rightArm.xRot -= (finish ? 0.1F : 0.85F) * k;
            rightFore.xRot -= (finish ? 0.0F : 0.4F) * k;
            leftArm.xRot -= (finish ? 0.0F : 0.2F) * k;
            leftArm.zRot -= (finish ? 0.35F : 0.15F) * k;
            rightArm.zRot += (finish ? 0.35F : 0.05F) * k;
            if (finish) torso.zRot += Mth.sin(age * 1.9F) * 0.03F;
        }

        // shudder, then drop to one knee and slump forward
        if (stage == DestroyerEntity.STAGE_FALL) {
            float s = e.stageTicks(partial);
            // When humbled the clock starts at 48, past the shudder and with the knee already
            // full, and runs at 0.8 speed, so slump begins after 5 ticks.
            if (e.humbled()) s = 48.0F + s * 0.8F;
            // Otherwise the shudder lasts ticks 0 to 30, the knee drops over 30 to 48, and the
            // slump runs 52 to 82.
            float knee = Mth.clamp((s - 30.0F) / 18.0F, 0, 1);
            float slump = Mth.clamp((s - 52.0F) / 30.0F, 0, 1);
            float shudder = s < 30.0F ? Mth.sin(s * 1.9F) * 0.05F : 0.0F;
            torso.zRot += shudder;
            waist.y += 6.0F * knee;
            rightLeg.y += 6.0F * knee;
            leftLeg.y += 6.0F * knee;
            rightLeg.xRot -= 1.25F * knee;
            rightShin.xRot += 1.25F * knee;
            leftLeg.xRot += 0.35F * knee;
            leftShin.xRot += 1.35F * knee;
            torso.xRot += 0.25F * knee + 0.3F * slump;
            head.xRot += 0.5F * slump;
            rightArm.xRot -= 0.15F * knee;
            rightArm.zRot += 0.2F * slump;
            leftArm.zRot -= 0.2F * slump;
        }
        // faceplate slats fan open as the face opens
        float open = e.faceOpen(partial);
        for (int i = 0; i < slats.length; i++) {
            slats[i].xRot += open * 1.25F;
            // Index offsets run from -2.5 to 2.5, so at full open the slats spread from -0.875 to
            // 0.875 around the middle, each tilting 1.25 rad.
            slats[i].y += (i - (slats.length - 1) * 0.5F) * 0.35F * open;
            slats[i].z -= 0.4F * open;
        }
    }
}
