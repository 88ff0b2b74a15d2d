/*
 * Poses and draws a barkeeper whose legs hang from the root while the head, both arms and two head
 * tendrils hang from the body. createLayer builds the part tree under the "barkeepermodel" key,
 * and the constructor looks up its named children. Each frame, setupAnim first restores every rest
 * pose through OAnim.reset. It then layers idle loops, a walk swing and head tracking, and last a
 * 16-tick attack on the right arm; renderToBuffer draws whatever pose that left.
 */
package com.melmelix.quantum.realm.outskirts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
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
import net.minecraft.world.entity.Mob;

/** Barkeeper model with head tendrils. */
public class BarkeeperModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_barkeeper"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart legL, legR, armL, armR, tendrilL, tendrilR;

    /**
     * These child names must match the tree built from "barkeepermodel", and head is fetched
     * before the tendrils because they hang from it.
     */
    public BarkeeperModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.tendrilL = head.getChild("tendril_l");
        this.tendrilR = head.getChild("tendril_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "barkeepermodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // idle: left arm makes a slow circular wiping motion
        float wipe = age * 0.18f;
        armR.xRot = -0.9f; // draw arm forward
        armR.yRot = 0.35f;
        // Sine on pitch and cosine on yaw trace a loop that repeats about every 35 ticks (2π /
        // 0.18).
        armL.xRot = -1.0f + Mth.sin(wipe) * 0.12f;
        armL.yRot = -0.5f + Mth.cos(wipe) * 0.18f;
        armL.zRot = 0.1f;

        // The legs swing in opposite directions and stay at rest when limbSwingAmount is 0.
        float sw = Mth.cos(limbSwing * 0.6662f) * 0.8f * limbSwingAmount;
        legL.xRot = sw;
        legR.xRot = -sw;

        body.xRot = 0.04f + Mth.sin(age * 0.05f) * 0.015f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        head.xRot = headPitch * Mth.DEG_TO_RAD - 0.05f;

        tendrilL.xRot = -0.30f + Mth.sin(age * 0.09f) * 0.12f;
        tendrilR.xRot = -0.30f + Mth.sin(age * 0.09f + 1.3f) * 0.12f;
        tendrilL.zRot = 0.08f;
        tendrilR.zRot = -0.08f;

        // attack: right arm raises, head tips back
        float t = age - OAnim.swingAt(entity);
        // OAnim.swingAt returns -100 for mobs without a swing tick, so t is at least 100 for any
        // non-negative age and this block is skipped. At t = 4, bump gives sin(π·4/16) ≈ 0.71,
        // which moves the right arm from -0.9 to about -1.61. At t = 8 it reaches -1.9.
        if (t >= 0 && t < 16) {
            float up = OAnim.bump(t, 16);
            armR.xRot = Mth.lerp(up, armR.xRot, -1.9f);
            head.xRot -= 0.15f * up;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
