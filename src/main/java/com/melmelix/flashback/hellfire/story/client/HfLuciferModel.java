/*
 * Builds and poses Lucifer's true-form humanoid for the 128×64 texture, and adds an empty hat.
 * setupAnim first lets HumanoidModel turn the head from clamped look angles, with limb swing
 * forced to zero. It then overwrites the legs and arms according to the entity's pose number, and
 * finally copies the head onto the hat.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** Humanoid model for Lucifer's true form, built from the "lucifermodel" parts. */
public class HfLuciferModel extends HumanoidModel<HfLuciferEntity> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("hf_lucifer"), "main");

    public HfLuciferModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The HumanoidModel constructor looks up the head, body, arm and leg parts by name, so
        // this call must create them or building the model fails.
        FaceUvCube.parts(root, "lucifermodel");
        // HumanoidModel expects a "hat" part; leave it empty.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(HfLuciferEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Passing 0 for limb swing stops the inherited walk cycle. Clamping keeps the head from
        // twisting far: a yaw of 90 becomes 40, and a pitch of -60 becomes -25.
        super.setupAnim(entity, 0f, 0f, ageInTicks,
                Mth.clamp(netHeadYaw, -40f, 40f), Mth.clamp(headPitch, -25f, 25f));
        // No walk swing: the legs stay planted and the poses below own the arms.
        float breathe = Mth.sin(ageInTicks * 0.06f);
        // Only 2 and 3 get set poses; every other value, including 0 and 1, falls to the idle
        // branch.
        int pose = entity.pose();

        this.rightLeg.xRot = 0f;
        this.leftLeg.xRot = 0f;
        this.rightLeg.yRot = 0.06f;
        this.leftLeg.yRot = -0.06f;

        switch (pose) {
            case 2 -> {
                // Right arm raised out front, left arm hanging.
                this.rightArm.xRot = -0.62f + breathe * 0.02f;   // up-forward
                this.rightArm.yRot = -0.1f;
                this.rightArm.zRot = 0.06f;
                this.leftArm.xRot = 0.06f;
                this.leftArm.zRot = -0.07f;
            }
            case 3 -> {
                // Head thrown back, both arms spread, with a small shake.
                float warble = Mth.sin(ageInTicks * 1.3f) * 0.05f;
                this.head.xRot = -0.55f + warble;
                // Scales the yaw already set by the inherited head turn, so a 40° look becomes
                // 12°.
                this.head.yRot *= 0.3f;
                this.rightArm.xRot = -0.25f + warble;
                this.rightArm.zRot = 0.45f;
                this.leftArm.xRot = -0.25f - warble;
                this.leftArm.zRot = -0.45f;
                this.body.xRot = -0.08f;
            }
            default -> {
                // Idle with breathing.
                this.leftArm.xRot = 0.04f - breathe * 0.015f;
                this.leftArm.zRot = -0.07f;
                this.rightArm.xRot = -0.08f + breathe * 0.015f;
                this.rightArm.zRot = 0.07f;
                this.rightArm.yRot = 0f;
                this.leftArm.yRot = 0f;
            }
        }

        // Runs last, so the empty hat follows the final head rotation, including the pose 3 tilt.
        this.hat.copyFrom(this.head);
    }
}
