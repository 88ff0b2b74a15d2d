package com.melmelix.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Eye of Agamotto's poses on a humanoid model, from the wearer's effect flags: the awaken
 * and close gestures (both hands drawn before the chest, turning as if opening the Eye), and
 * the held powers (the main hand raised ahead, the other hand at the Eye).
 */
public final class EyeClient {

    /** Flags set by the server's EyeAbilities. */
    private static final int AWAKEN = 0x10000000, CLOSE = 0x20000000, HELD = 0x40000000;

    private EyeClient() {}

    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (ClientFx.has(entity, AWAKEN | CLOSE)) {
            // Both forearms before the chest, hands turning round each other.
            float turn = Mth.sin(ageInTicks * (ClientFx.has(entity, AWAKEN) ? 0.35f : -0.35f)) * 0.3f;
            model.rightArm.xRot = -1.35f + turn;
            model.leftArm.xRot = -1.35f - turn;
            model.rightArm.yRot = -0.55f;
            model.leftArm.yRot = 0.55f;
            model.rightArm.zRot = 0f;
            model.leftArm.zRot = 0f;
        } else if (ClientFx.has(entity, HELD)) {
            boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
            var main = right ? model.rightArm : model.leftArm;
            var off = right ? model.leftArm : model.rightArm;
            main.xRot = -Mth.HALF_PI + model.head.xRot + Mth.sin(ageInTicks * 0.2f) * 0.04f;
            main.yRot = model.head.yRot;
            main.zRot = 0f;
            off.xRot = -1.1f;
            off.yRot = right ? 0.7f : -0.7f;
            off.zRot = 0f;
        }
    }
}
