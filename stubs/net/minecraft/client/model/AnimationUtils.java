// Stand-in for the host's AnimationUtils: only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    /** Raises both arms forward, swinging a little with the attack and idling with age. */
    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean aggressive, float attackTime,
                                         float ageInTicks) {
        float swing = (float) Math.sin(attackTime * Math.PI);
        float lift = aggressive ? -1.6F : -1.4F;
        rightArm.xRot = lift + swing * 0.6F;
        leftArm.xRot = lift + swing * 0.6F;
        float idle = (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        rightArm.xRot += idle;
        leftArm.xRot -= idle;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
    }
}
