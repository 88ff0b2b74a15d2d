/*
 * Poses the Blackheart man model each frame from its baked part tree. Every call first resets all
 * parts to their baked pose, then lays down an idle baseline, then lets the entity's current act
 * override chosen rotations. Most act poses are scaled by a keyframe weight taken from the time
 * spent in the act. The file also sets the shared lean field.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Blackheart man model. The pose is chosen by the entity's current act.
 */
public class BlackheartModel extends BhModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("hf_blackheart"), "main");

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart maw;
    private final ModelPart armL;
    private final ModelPart armR;
    private final ModelPart legL;
    private final ModelPart legR;
    private final ModelPart tailL;
    private final ModelPart tailR;

    /**
     * The head and arms are children of body, so any body rotation carries them along. The legs
     * and tails hang directly from root.
     */
    public BlackheartModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.maw = head.getChild("maw");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.tailL = root.getChild("tail_l");
        this.tailR = root.getChild("tail_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The mesh is built by FaceUvCube from the named model data. The child names looked up in
        // the constructor must exist in that data.
        FaceUvCube.parts(root, "blackheartmodel");
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(BlackheartEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Without this reset, rotations from the previous act would carry over into any act that
        // does not set the same part.
        FAnim.reset(root);
        // age minus its integer part is the fractional tick, used here as partial tick. t is then
        // the time in the current act.
        float t = e.poseAge(age - (int) age);
        float breath = Mth.sin(age * 0.05f);
        // lean is cleared every frame, and only the DASH act sets it again.
        lean = 0f;

        // Idle baseline.
        head.yRot = Mth.clamp(netHeadYaw, -45f, 45f) * Mth.DEG_TO_RAD;
        // Pitch is limited to ±25° and then tilted a further 0.14 rad down. Yaw above is limited
        // to ±45°.
        head.xRot = Mth.clamp(headPitch, -25f, 25f) * Mth.DEG_TO_RAD + 0.14f;
        armL.zRot = -0.06f;
        armR.zRot = 0.06f;
        armL.xRot = breath * 0.012f;
        armR.xRot = -breath * 0.012f;
        float sway = Mth.sin(age * 0.09f) * 0.03f;
        tailL.xRot = sway;
        // The two tails swing in opposite directions by up to 0.03 rad.
        tailR.xRot = -sway;
        // The maw opens wide in these acts.
        maw.xRot = (e.act() == BlackheartEntity.ACT_ROAR || e.act() == BlackheartEntity.ACT_GLOAT
                || e.act() == BlackheartEntity.ACT_SLAM || e.act() == BlackheartEntity.ACT_CLAW
                || e.act() == BlackheartEntity.ACT_DASH || e.act() == BlackheartEntity.ACT_ABSORB ? 0.42f : 0.06f) + 0.05f * Mth.sin(age * 0.4f);

        // Each case overwrites only the parts it names. Every other part keeps the idle baseline
        // set above.
        switch (e.act()) {
            case BlackheartEntity.ACT_TURN_AWAY, BlackheartEntity.ACT_VANISH -> {
                // k goes from 0 to 1 over the first 14 ticks. At t = 7, ease(0.5) gives 0.5, so
                // head yaw is 0.25 rad.
                float k = FAnim.ramp(t, 0, 14);
                head.yRot = 0.5f * (1f - k);
                head.xRot = 0.05f;
                // Capping t at 16 makes the arm lift once over ticks 0..16 and then stay down.
                armR.xRot = -0.25f * FAnim.bump(Math.min(t, 16), 16);
            }
            case BlackheartEntity.ACT_ABSORB -> {
                float k = FAnim.ramp(t, 0, 20);
                // The shake is multiplied by k, so it grows in with the pose instead of starting
                // at full strength.
                float shake = Mth.sin(age * 1.9f) * 0.03f * k;
                body.xRot = -0.3f * k + shake;
                head.xRot = -0.65f * k;
                armL.xRot = -2.5f * k;
                armR.xRot = -2.5f * k;
                armL.zRot = -0.75f * k;
                armR.zRot = 0.75f * k;
                tailL.xRot = 0.35f * k + shake * 3f;
                tailR.xRot = 0.35f * k - shake * 3f;
            }
            case BlackheartEntity.ACT_TRANSFORM -> {
                float k = FAnim.ramp(t, 0, 14);
                float shake = Mth.sin(age * 2.7f) * 0.08f;
                body.xRot = 0.6f * k + shake;
                head.xRot = 0.5f * k;
                armL.xRot = -1.1f * k;
                armR.xRot = -1.1f * k;
                armL.yRot = 0.8f * k;
                armR.yRot = -0.8f * k;
                legL.xRot = -0.3f * k;
                legR.xRot = 0.35f * k;
            }
            case BlackheartEntity.ACT_STALK -> { // running gait
                // This gait is driven by age and not by act time, so the legs and tails keep
                // cycling for as long as the act lasts.
                float w = age * 0.22f;
                float sw = Mth.sin(w) * 0.42f;
                legL.xRot = sw;
                legR.xRot = -sw;
                tailL.xRot = sw * 0.7f + 0.1f;
                tailR.xRot = -sw * 0.7f + 0.1f;
                armL.xRot = -sw * 0.35f;
                armR.xRot = -0.25f + sw * 0.2f;
                armR.zRot = 0.4f;
                body.xRot = 0.08f;
                head.xRot = 0.2f;
            }
            case BlackheartEntity.ACT_DASH_WIND -> {
                float k = FAnim.ramp(t, 0, 7);
                body.xRot = 0.5f * k;
                // Adding to root.y moves the whole model down in model space, which gives the
                // crouch.
                root.y += 2.5f * k;
                legL.xRot = -0.75f * k;
                legR.xRot = 0.6f * k;
                armR.xRot = 0.9f * k;
                armR.zRot = 0.35f;
                armL.xRot = -0.9f * k;
                head.xRot = -0.25f * k;
                tailL.xRot = 0.5f * k;
                tailR.xRot = 0.6f * k;
            }
            case BlackheartEntity.ACT_DASH -> {
                // This is the only act that sets lean. The arms are thrown forward and back in a
                // fixed pose with no timing.
                lean = 1.15f;
                legL.xRot = 0.5f;
                legR.xRot = 0.9f;
                armL.xRot = 1.0f;
                armR.xRot = -2.6f;
                armL.zRot = -0.35f;
                head.xRot = -0.9f;
                tailL.xRot = 1.1f;
                tailR.xRot = 1.2f;
            }
            case BlackheartEntity.ACT_SLAM -> { // arms raised, then brought down hard
                float up = FAnim.ramp(t, 0, 9);
                // down stays 0 until t = 11, peaks at t = 14 and then settles to 0.75 by t = 22.
                // So ax is -2.9 at t = 9, -0.7 at t = 14 and -1.25 at t = 22.
                float down = FAnim.snap(t - 11f, 3, 8);
                float ax = -2.9f * up + 2.2f * down;
                armL.xRot = ax;
                armR.xRot = ax;
                armL.zRot = 0.25f;
                armR.zRot = -0.25f;
                body.xRot = -0.3f * up + 0.95f * down;
                head.xRot = -0.3f * up + 0.2f * down;
                legL.xRot = -0.5f * down;
                legR.xRot = 0.4f * down;
                root.y += 2.0f * down;
            }
            case BlackheartEntity.ACT_STAGGER, BlackheartEntity.ACT_KNEEL -> {
                // The fastest ramp here, six ticks, drops him low quickly. root.y lowers the model
                // 3.5 units at full weight.
                float k = FAnim.ramp(t, 0, 6);
                float shake = Mth.sin(age * 1.4f) * 0.04f;
                body.xRot = 0.85f * k + shake;
                head.xRot = 0.45f * k;
                armR.xRot = -2.2f * k;
                armR.yRot = -0.5f * k;
                armL.xRot = -0.5f * k;
                armL.zRot = -0.5f * k;
                legL.xRot = -0.9f * k;
                legR.xRot = 0.5f * k;
                root.y += 3.5f * k;
                tailL.xRot = 0.6f * k;
                tailR.xRot = 0.8f * k;
            }
            case BlackheartEntity.ACT_CAST -> { // pointing with the right arm
                float k = FAnim.ramp(t, 0, 8);
                armR.xRot = -1.7f * k;
                armR.zRot = 0.2f;
                body.yRot = -0.2f * k;
            }
            case BlackheartEntity.ACT_ROAR, BlackheartEntity.ACT_GLOAT -> { // arms spread wide
                float k = FAnim.ramp(t, 0, 10);
                armL.zRot = -1.15f * k;
                armR.zRot = 1.15f * k;
                armL.xRot = -0.3f * k;
                armR.xRot = -0.3f * k;
                head.xRot = -0.35f * k;
                body.xRot = -0.12f * k;
            }
            case BlackheartEntity.ACT_CLAW -> { // wind-up, then a snapping swing
                // At t = 3, k = 0 and back = 1, so the arm is pulled back to 0.6. At t = 6, k = 1
                // and back = 0, so the arm swings through to -1.5.
                float k = FAnim.snap(t - 3f, 3, 7);
                float back = FAnim.ramp(t, 0, 3) * (1f - k);
                armR.xRot = -1.5f * k + 0.6f * back;
                armR.yRot = -1.0f * k + 0.9f * back;
                body.yRot = -0.6f * k + 0.5f * back;
                body.xRot = 0.25f * k;
                legL.xRot = -0.4f * k;
                legR.xRot = 0.3f * k;
            }
            default -> { }
        }
    }
}
