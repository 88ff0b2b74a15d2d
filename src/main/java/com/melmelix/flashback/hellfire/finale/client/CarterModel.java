/*
 * Poses and draws the Carter model. Each frame the parts are reset, an idle stance is laid down
 * with the spade held forward, and the entity's pose number then selects an override. The timed
 * poses blend from the idle values to target angles using the time spent in the pose. Drawing
 * passes the incoming colour through unchanged, so this model has no fade or tint of its own.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.flashback.hellfire.finale.CarterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/**
 * Carter model. Pose 0 is the idle stance with the spade held forward; poses 1 to 4
 * are small procedural keyframe animations chosen by the entity's pose.
 */
public class CarterModel extends EntityModel<CarterEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("hf_carter"), "main");

    private final ModelPart root;
    private final ModelPart body, head, armL, armR, legL, legR, tailL, tailR, spade;

    public CarterModel(ModelPart root) {
        // Cutout with no face culling, so only fully transparent texels drop out and both sides of
        // faces draw.
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        // The spade is a child of the right arm, so it moves with every arm rotation.
        this.spade = armR.getChild("spade");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.tailL = root.getChild("tail_l");
        this.tailR = root.getChild("tail_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The part names looked up in the constructor must exist in the named model data.
        FaceUvCube.parts(root, "cartermodel");
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(CarterEntity e, float limbSwing, float limbSwingAmount, float age, float netHeadYaw,
                          float headPitch) {
        // Without this reset, a rotation set in one pose would linger after the pose changes.
        FAnim.reset(root);
        float breath = Mth.sin(age * 0.05f);
        // The fractional part of age stands in for the partial tick, so t is the time in the
        // current pose.
        float t = e.poseAge(age - (int) age);

        head.yRot = Mth.clamp(netHeadYaw, -50f, 50f) * Mth.DEG_TO_RAD;
        // The tracked pitch is limited to ±25° and tilted a further 0.06 rad down. The pose cases
        // add to it instead of replacing it.
        head.xRot = Mth.clamp(headPitch, -25f, 25f) * Mth.DEG_TO_RAD + 0.06f;

        armL.zRot = -0.07f;
        armL.xRot = 0.04f - breath * 0.015f;
        armR.xRot = -0.5f + breath * 0.01f; // forward-resting pose holding the spade
        armR.zRot = 0.1f;
        spade.xRot = 0.5f;

        switch (e.pose()) {
            case 1 -> {
                float k = FAnim.ramp(t, 0, 12);
                body.xRot = 0.16f * k;
                // lerp starts from the same breathing idle value, so there is no jump at k = 0. At
                // t = 6, k is 0.5, so the spade sits at 0.7.
                armR.xRot = FAnim.lerp(k, -0.5f + breath * 0.01f, -1.05f);
                armR.yRot = -0.45f * k;
                armL.xRot = FAnim.lerp(k, 0.04f - breath * 0.015f, -1.05f);
                armL.yRot = 0.55f * k;
                spade.xRot = FAnim.lerp(k, 0.5f, 0.9f);
                spade.yRot = 0.4f * k;
                head.xRot += -0.1f * k;
            }
            case 2 -> {
                float k = FAnim.ramp(t, 0, 8);
                armL.xRot = FAnim.lerp(k, 0.04f - breath * 0.015f, -1.5f);
                armL.yRot = -0.1f * k;
                body.yRot = 0.12f * k;
            }
            // This pose is fixed and not timed: it holds as long as the pose lasts.
            case 3 -> { // seated: legs and tails forward
                legL.xRot = -1.45f;
                legR.xRot = -1.45f;
                legL.yRot = -0.12f;
                legR.yRot = 0.12f;
                tailL.xRot = -1.2f;
                tailR.xRot = -1.2f;
                body.xRot = 0.12f;
                armL.xRot = -0.55f;
                armR.xRot = -0.75f;
                spade.xRot = 0.72f;
            }
            case 4 -> { // left arm raised and lowered once
                // The arm peaks at -2.3 at t = 12 and is back at rest from t = 24 onward, because
                // t is capped there.
                float k = FAnim.bump(Math.min(t, 24), 24);
                armL.xRot = FAnim.lerp(k, 0.04f - breath * 0.015f, -2.3f);
                armL.yRot = -0.5f * k;
                head.xRot += 0.2f * k;
            }
            default -> { }
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer c,
                               int light, int overlay, int color) {
        // The colour is passed straight through, unlike the Blackheart models, which scale it by
        // their fade and tint.
        root.render(pose, c, light, overlay, color);
    }
}
