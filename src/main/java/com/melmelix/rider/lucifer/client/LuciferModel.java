package com.melmelix.rider.lucifer.client;

import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.rider.lucifer.LuciferEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Mth;

/**
 * Lucifer's humanoid model, built as face-UV cubes into a 128x64 skin
 * ({@link FaceUvCube}).
 */
public class LuciferModel extends HumanoidModel<LuciferEntity> {
    public LuciferModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Every cube comes from the "lucifermodel" face-UV table, so its UVs must fit the 128x64
        // size passed below.
        FaceUvCube.parts(mesh.getRoot(), "lucifermodel");
        // HumanoidModel expects a hat part; this one is empty.
        mesh.getRoot().addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(LuciferEntity entity, float walk, float walkAmount, float age,
            float netHeadYaw, float headPitch) {
        // Passing zero walk values freezes the inherited limb swing; head turn is capped at 40
        // degrees yaw and 25 pitch.
        super.setupAnim(entity, 0.0F, 0.0F, age,
                Mth.clamp(netHeadYaw, -40.0F, 40.0F), Mth.clamp(headPitch, -25.0F, 25.0F));

        // age times 0.06 gives one breath cycle about every 105 ticks, roughly 5 seconds.
        float breathe = Mth.sin(age * 0.06F);
        // Two poses: right arm raised forward while holding an item, relaxed
        // otherwise. Walk animation is suppressed, so the legs stay planted.
        boolean offering = !entity.getMainHandItem().isEmpty();
        // Raised pose is -0.62 rad, about 35 degrees forward; breathing adds at most 0.02 rad
        // either way.
        rightArm.xRot = (offering ? -0.62F : -0.12F) + breathe * 0.02F;
        rightArm.yRot = offering ? -0.1F : 0.0F;
        rightArm.zRot = 0.06F;
        leftArm.xRot = 0.06F - breathe * 0.015F;
        leftArm.yRot = 0.0F;
        leftArm.zRot = -0.07F - breathe * 0.01F;
        // These overwrite whatever the superclass set, so leg pose ignores movement entirely.
        rightLeg.xRot = 0.0F;
        leftLeg.xRot = 0.0F;
        rightLeg.yRot = 0.06F;
        leftLeg.yRot = -0.06F;

        // Keep the empty hat layer aligned with the head.
        hat.copyFrom(head);
    }
}
