package com.melmelix.world.wakanda.people.client;

import com.melmelix.world.wakanda.people.CitizenEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Player-shaped model for citizens, adding gesture and sitting poses on top of the player animation.
 */

public class CitizenModel extends PlayerModel<CitizenEntity> {
    public CitizenModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(
            CitizenEntity c,
            float limbSwing,
            float limbAmount,
            float ageInTicks,
            float yaw,
            float pitch) {
        super.setupAnim(c, limbSwing, limbAmount, ageInTicks, yaw, pitch);
        int g = c.gesture();
        // Riding citizens never get the cloak pose, so a mounted cloaked citizen swings its arms
        // normally.
        boolean cloak = c.kind().cloaked(c.variant()) && !riding;
        // While attacking, some gestures leave an arm alone so the swing set by the parent model
        // still shows.
        boolean smiting = attackTime > 0;

        // Cloaked citizens keep their arms close to the body.
        if (cloak && g != CitizenEntity.G_REVEAL) {
            rightArm.xRot *= 0.2F;
            leftArm.xRot *= 0.2F;
            rightArm.zRot = -0.03F;
            leftArm.zRot = 0.03F;
        }

        switch (g) {
            case CitizenEntity.G_TALK -> { // arms working in front, head bobbing
                if (cloak) {
                    leftArm.xRot = -0.55F + Mth.sin(ageInTicks * 0.22F) * 0.22F;
                    leftArm.zRot = -0.05F;
                } else {
                    rightArm.xRot = -0.65F + Mth.sin(ageInTicks * 0.25F) * 0.28F;
                    rightArm.zRot = 0.08F + Mth.sin(ageInTicks * 0.17F) * 0.1F;
                    if (!smiting) leftArm.xRot = -0.35F + Mth.sin(ageInTicks * 0.19F + 1.3F) * 0.18F;
                }
                // Added on top of the parent's head pitch rather than replacing it, so looking
                // around still shows.
                head.xRot += Mth.sin(ageInTicks * 0.3F) * 0.06F;
            }
            case CitizenEntity.G_WAVE -> { // one arm raised high, waving
                rightArm.xRot = -2.75F;
                rightArm.zRot = -0.25F + Mth.sin(ageInTicks * 0.6F) * 0.38F;
            }
            case CitizenEntity.G_WORK -> { // both arms forward, looking down at the hands
                if (!smiting) rightArm.xRot = -0.85F + Mth.sin(ageInTicks * 0.35F) * 0.16F;
                leftArm.xRot = -0.8F + Mth.sin(ageInTicks * 0.35F + 2.0F) * 0.12F;
                // Head is pitched down at least 0.35 rad but may look further down.
                head.xRot = Math.max(head.xRot, 0.35F);
            }
            case CitizenEntity.G_REVEAL -> { // right arm held out, head bowed and turned
                rightArm.xRot = -1.35F + Mth.sin(ageInTicks * 0.1F) * 0.05F;
                rightArm.yRot = -0.15F;
                rightArm.zRot = 0;
                leftArm.xRot = 0;
                head.xRot = 0.3F;
                head.yRot -= 0.25F;
            }
            case CitizenEntity.G_ATTENTION -> { // standing still, right arm slightly forward
                rightArm.xRot = -0.32F;
                rightArm.zRot = 0.04F;
                leftArm.xRot = 0;
                leftArm.zRot = -0.06F;
                rightLeg.xRot = 0;
                leftLeg.xRot = 0;
            }
            case CitizenEntity.G_CHEER -> { // both arms raised overhead, swaying
                float waggle = Mth.sin(ageInTicks * 0.5F) * 0.2F;
                rightArm.xRot = -2.9F + waggle;
                leftArm.xRot = -2.9F - waggle;
                rightArm.zRot = 0.3F;
                leftArm.zRot = -0.3F;
            }
            case CitizenEntity.G_THROW -> { // right arm raised, left arm across the front, body turned
                rightArm.xRot = -2.7F;
                rightArm.zRot = 0.1F;
                leftArm.xRot = -1.25F;
                leftArm.yRot = 0.3F;
                body.yRot = 0.25F;
            }
            case CitizenEntity.G_LISTEN -> { // arms lowered, head nodding slowly
                if (!cloak) {
                    rightArm.xRot = 0.22F;
                    leftArm.xRot = 0.22F;
                    rightArm.zRot = 0.12F;
                    leftArm.zRot = -0.12F;
                }
                // The sine maps into 0..1, so the nod only ever tips forward, by up to 0.12 rad.
                head.xRot += (Mth.sin(ageInTicks * 0.08F) * 0.5F + 0.5F) * 0.12F;
            }
            default -> {
            }
        }

        // Seated pose: legs forward, idle arms resting on the knees.
        if (c.sitting() != CitizenEntity.SIT_NONE && !riding) {
            rightLeg.xRot = -1.41F;
            rightLeg.yRot = 0.26F;
            rightLeg.zRot = 0.07F;
            leftLeg.xRot = -1.41F;
            leftLeg.yRot = -0.26F;
            leftLeg.zRot = -0.07F;
            // Only idle (0) and nodding (8) citizens rest their arms; other gestures keep their
            // arm pose while seated.
            if (g == CitizenEntity.G_NONE || g == CitizenEntity.G_LISTEN) {
                rightArm.xRot = -0.55F;
                leftArm.xRot = -0.55F;
            }
        }

        // Keep the overlay parts in step with the posed parts.
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
        hat.copyFrom(head);
    }
}
