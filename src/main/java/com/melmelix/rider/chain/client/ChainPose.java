/*
 * Gives humanoid models a single animate call that runs two pose routines in turn, passing each
 * the same model, entity and tick age.
 */
package com.melmelix.rider.chain.client;

import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.judgement.client.StareVictimPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

/** Applies the rider pose, then the stare victim pose. */
public final class ChainPose {

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private ChainPose() {}

    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        RiderPose.animate(model, entity, ageInTicks);
        StareVictimPose.apply(model, entity, ageInTicks);
    }
}
