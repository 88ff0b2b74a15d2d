package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.quantum.realm.chronopolis.StragglerEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * The straggler's three poses, selected by {@code StragglerEntity.pose()}.
 *
 * <ul>
 *   <li><b>0</b> -- head bowed, arms slightly forward, swaying gently.</li>
 *   <li><b>1</b> -- head down further, both arms raised forward.</li>
 *   <li><b>any other value</b> -- fallen, limbs splayed.</li>
 * </ul>
 */
public class StragglerModel extends PlayerModel<StragglerEntity> {

    public StragglerModel(ModelPart root) {
        super(root, false);
    }

    @Override
    public void setupAnim(StragglerEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // The base head look is zeroed; each pose sets the head itself.
        super.setupAnim(e, limbSwing, limbSwingAmount, age, 0f, 0f);

        // Values other than 0 and 1, negatives included, all fall through to the fallen pose.
        int p = e.pose();
        switch (p) {
            case 0 -> {
                // Scaling the id gives each straggler its own sway phase, so a group does not move
                // in unison.
                float yo = e.getId() * 1.7f;
                head.xRot = 0.35f + Mth.sin(age * 0.021f + e.getId()) * 0.04f;
                head.yRot = Mth.sin(age * 0.013f + yo) * 0.12f;
                // Pose 0 adds to the values the base animation set, keeping its walk cycle; pose 1
                // and the fallen pose assign outright and replace it.
                body.xRot += 0.12f;
                rightArm.xRot += 0.10f;
                leftArm.xRot += 0.05f;

                rightArm.zRot += 0.05f + Mth.sin(age * 0.05f) * 0.03f;
                leftArm.zRot -= 0.05f;

                // Scaled by limbSwingAmount, so the sway dies out when the straggler stands still.
                float swing = Mth.sin(limbSwing * 0.66f) * 0.05f * limbSwingAmount;
                body.zRot += swing;
            }
            case 1 -> {
                head.xRot = 0.75f + Mth.sin(age * 0.03f) * 0.05f;
                head.yRot = 0f;
                body.xRot = 0.3f;
                // Both arms raised forward.
                rightArm.xRot = -0.9f;
                leftArm.xRot = -0.85f;
                rightArm.zRot = -0.05f;
                leftArm.zRot = 0.05f;
            }
            default -> {
                head.xRot = 0f;
                // Even ids turn the head one way and odd ids the other.
                head.yRot = 0.6f * ((e.getId() & 1) == 0 ? 1 : -1);
                rightArm.xRot = 0f; rightArm.zRot = 0.9f;
                leftArm.xRot = -0.2f; leftArm.zRot = -0.5f;
                rightLeg.xRot = 0f; leftLeg.xRot = 0f;
                rightLeg.zRot = 0.12f; leftLeg.zRot = -0.2f;
            }
        }

        // Keep the outer (overlay) layers in step with the parts they cover.
        hat.copyFrom(head);
        // Copying must follow the pose code, since the base class's own copies ran before those
        // rotations were changed.
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
    }
}
