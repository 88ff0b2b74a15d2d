package com.melmelix.rider.armor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Biker armor model. The jacket carries hem pieces that follow the legs' pose and show whenever the body does; the other pieces have none.
 */
public class RiderArmorModel extends HumanoidModel<LivingEntity> {

    private final ModelPart hemLeft;
    private final ModelPart hemRight;

    public RiderArmorModel(ModelPart root, ModelPart hemLeft, ModelPart hemRight) {
        super(root);
        this.hemLeft = hemLeft;
        this.hemRight = hemRight;
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        Iterable<ModelPart> base = super.bodyParts();
        // A null left hem means no hems at all; the right hem is only read when the left one is
        // set.
        if (hemLeft == null) return base; // trousers and boots: no hem
        // The hems copy the leg poses on every call, so they swing with the legs, and they show or
        // hide with the body rather than with the legs.
        hemLeft.copyFrom(leftLeg);
        hemRight.copyFrom(rightLeg);
        hemLeft.visible = body.visible;
        hemRight.visible = body.visible;
        // Eight fits the parts super returns plus the two hems, so the base iterable is never
        // altered.
        List<ModelPart> parts = new ArrayList<>(8);
        base.forEach(parts::add);
        parts.add(hemLeft);
        parts.add(hemRight);
        return parts;
    }
}
