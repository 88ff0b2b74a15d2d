package com.melmelix.kolkata.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Poses the player caught in the beast's struggle ({@link HuntHud#struggler}): both arms thrown
 * up against the grip, shoving harder and faster as the struggle bar fills.
 */
public final class StrugglePose {

    private StrugglePose() {}

    /** Drive the arms of the struggling player; everyone else is left alone. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float age) {
        if (!HuntHud.struggleOn() || !(entity instanceof Player p)
                || !p.getName().getString().equals(HuntHud.struggler())) return;
        float bar = Mth.clamp(HuntHud.struggleBar(), 0F, 1F);
        // The shove quickens from a heave to a thrash as the bar rises.
        float rate = 0.6F + bar * 0.9F;
        float shove = Mth.sin(age * rate) * (0.25F + bar * 0.2F);
        model.rightArm.xRot = -2.2F + shove;
        model.leftArm.xRot = -2.2F - shove;
        model.rightArm.yRot = -0.25F;
        model.leftArm.yRot = 0.25F;
        model.rightArm.zRot = 0.15F + shove * 0.3F;
        model.leftArm.zRot = -0.15F + shove * 0.3F;
        // The head twists away from the grip.
        model.head.yRot += Mth.sin(age * rate * 0.5F) * 0.3F;
    }
}
