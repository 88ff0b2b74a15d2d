/*
 * Poses and draws a standing hooded figure with head, arms and mantle on its body; limbSwing and
 * limbSwingAmount are unused. setupAnim resets the tree, holds both arms folded forward with a
 * faint sway on the body and keeps the head bowed. When the mob's swing tick is recent, it blends
 * in a 20-tick right-hand thrust.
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

/** Hooded figure model. */
public class HoodedModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_hooded"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart armL, armR, mantle;

    public HoodedModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.mantle = body.getChild("mantle");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "hoodedmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // stand still: arms folded in front, slight forward bow
        body.xRot = 0.12f + Mth.sin(age * 0.04f) * 0.01f;
        armL.xRot = -1.15f;
        armR.xRot = -1.15f;
        armL.yRot = 0.3f;
        armR.yRot = -0.3f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        // The fixed +0.18 keeps the head bowed even when headPitch is 0.
        head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5f + 0.18f;
        mantle.xRot = -0.02f;

        // attack: right hand thrusts out, head lifts
        float t = age - OAnim.swingAt(entity);
        // At t = 10, bump reaches 1: the right arm hits -1.6 pitch and 0.1 yaw, and the head lifts
        // 0.3 out of its bow. At t = 0 the thrust adds nothing.
        if (t >= 0 && t < 20) {
            float up = OAnim.bump(t, 20);
            head.xRot -= 0.3f * up;
            armR.xRot = Mth.lerp(up, armR.xRot, -1.6f);
            armR.yRot = Mth.lerp(up, armR.yRot, 0.1f);
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
