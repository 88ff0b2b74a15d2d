/*
 * Poses and draws a hovering winged imp whose head, limbs, wings and tail all hang from the body.
 * setupAnim resets the tree and drives a fast wing flap, a vertical bob and out-of-step limb and
 * tail sways from age. It also leans the body with movement and tracks the head. On a recent swing
 * it raises both arms together for 10 ticks.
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

/** Flitting winged imp model. */
public class ImpModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_imp"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart legL, legR, armL, armR, wingL, wingR, tail;

    public ImpModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = body.getChild("leg_l");
        this.legR = body.getChild("leg_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.wingL = body.getChild("wing_l");
        this.wingR = body.getChild("wing_r");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "impmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // sin(age·1.4) repeats about every 4.5 ticks, far faster than the other cycles here. Each
        // wing yaws 0.45 either side of its ±0.05 rest.
        float beat = Mth.sin(age * 1.4f);
        wingL.yRot = 0.05f + beat * 0.45f;
        wingR.yRot = -0.05f - beat * 0.45f;
        wingL.zRot = -0.2f;
        wingR.zRot = 0.2f;
        // The bob is added to the rest height, so it relies on OAnim.reset restoring body.y this
        // frame; without that reset the ±0.8 offset would drift.
        body.y += Mth.sin(age * 0.2f) * 0.8f;
        // The lean grows with movement: 0.25 at rest and 0.65 at full limbSwingAmount.
        body.xRot = 0.25f + limbSwingAmount * 0.4f;
        legL.xRot = 0.3f + Mth.sin(age * 0.2f) * 0.15f;
        // Phase offsets of 1.0 and 2.0 radians keep the right leg and arm out of step with the
        // left ones.
        legR.xRot = 0.3f + Mth.sin(age * 0.2f + 1.0f) * 0.15f;
        armL.xRot = -0.4f + Mth.sin(age * 0.25f) * 0.15f;
        armR.xRot = -0.4f + Mth.sin(age * 0.25f + 2.0f) * 0.15f;
        tail.xRot = 0.5f + Mth.sin(age * 0.15f) * 0.25f;
        tail.yRot = Mth.sin(age * 0.11f) * 0.3f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.7f;
        head.xRot = headPitch * Mth.DEG_TO_RAD - 0.2f;

        // attack: both claws rake out together
        float t = age - OAnim.swingAt(entity);
        // Both arms share one bump, so they rise together. At t = 5, up is 1, both arms reach -2.2
        // and the head lifts by 0.3; by t = 10 the claws are back to the sway pose.
        if (t >= 0 && t < 10) {
            float up = OAnim.bump(t, 10);
            armR.xRot = Mth.lerp(up, armR.xRot, -2.2f);
            armL.xRot = Mth.lerp(up, armL.xRot, -2.2f);
            head.xRot -= 0.3f * up;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
