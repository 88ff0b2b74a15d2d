/*
 * Poses the Trickster's humanoid model each frame. The standard humanoid animation runs first,
 * then an off-hand swing and a fixed pose for the entity's current act override selected
 * rotations.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.pointbreak.jotun.TricksterEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/** The Trickster's humanoid model. See {@link LokiModels} for the geometry. */
public class TricksterModel extends HumanoidModel<TricksterEntity> {

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/jotun/loki.png");

    /**
     * The geometry comes from LokiModels, whose part names follow the humanoid layout this
     * superclass expects.
     */
    public TricksterModel() {
        super(LokiModels.loki());
    }

    /** Adds the off-hand swing and the arm poses of the entity's current act. */
    @Override
    public void setupAnim(TricksterEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // super runs first, so every rotation set after it overrides what super chose.
        super.setupAnim(e, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
        // An off-hand swing animates the left arm and twists the body.
        if (e.swinging && e.swingingArm == InteractionHand.OFF_HAND) {
            // attackTime goes from 0 to 1 over a swing, so k peaks at 1 mid-swing. At that point
            // the left arm reaches -1.5 radians and the body turns 0.25.
            float k = Mth.sin(attackTime * (float) Math.PI);
            leftArm.xRot = -1.4f * k - 0.1f;
            leftArm.zRot = -0.25f * k;
            body.yRot = 0.25f * k;
        }
        switch (e.act()) {
            // Act 1 holds both arms forward and turned inward toward each other, the same act for
            // which the renderer draws the cuffs.
            case 1 -> {
                rightArm.xRot = -0.62f; leftArm.xRot = -0.62f;
                rightArm.yRot = -0.52f; leftArm.yRot = 0.52f;
                rightArm.zRot = 0f; leftArm.zRot = 0f;
            }
            case 2 -> {
                // Act 2 raises the right arm nearly overhead with a tremor of plus or minus 0.03
                // and tilts the head back. The hat is copied from the head again so it follows the
                // new pitch.
                float w = Mth.sin(age * 0.35f) * 0.03f;
                rightArm.xRot = -2.85f + w; rightArm.yRot = 0f; rightArm.zRot = 0.12f;
                leftArm.xRot = -0.35f; leftArm.yRot = 0f; leftArm.zRot = -0.45f;
                head.xRot = -0.45f;
                hat.copyFrom(head);
            }
            // Any other act keeps the pose from the steps above.
            default -> { }
        }
    }
}
