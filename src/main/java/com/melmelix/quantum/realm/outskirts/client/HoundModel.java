/*
 * Poses and draws a four-legged hound with the jaw on its head and the legs, head and tail on its
 * body. setupAnim resets the tree and drives all four legs from one walk phase with staggered
 * offsets. It keeps the jaw panting and the tail wagging from age, and on a recent swing it
 * replaces the jaw with an 8-tick bite.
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

/** Hound model. */
public class HoundModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_hound"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leg0, leg1, leg2, leg3, tail;

    public HoundModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.leg0 = body.getChild("leg0");
        this.leg1 = body.getChild("leg1");
        this.leg2 = body.getChild("leg2");
        this.leg3 = body.getChild("leg3");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "houndmodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // The amplitude is limbSwingAmount itself, so a standing hound's legs and body pitch fall
        // to 0.
        float a = 1.0f * limbSwingAmount, ph = limbSwing * 0.9f;
        leg0.xRot = Mth.cos(ph) * a;
        leg1.xRot = Mth.cos(ph + 0.4f) * a;
        leg2.xRot = Mth.cos(ph + 1.05f) * a;
        leg3.xRot = Mth.cos(ph + 1.45f) * a;
        body.xRot = Mth.sin(limbSwing * 0.9f) * 0.06f * limbSwingAmount;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        head.xRot = headPitch * Mth.DEG_TO_RAD + 0.15f;
        // The negative half of the sine is clipped to 0, so the jaw rests at 0.1 for half of each
        // cycle and opens up to 0.35 in the other half.
        jaw.xRot = 0.1f + Math.max(0f, Mth.sin(age * 0.3f)) * 0.25f; // constant menacing pant
        // Moving lowers the tail: at full limbSwingAmount its base pitch drops from 0.6 to 0.1
        // before the wag is added.
        tail.xRot = 0.6f - limbSwingAmount * 0.5f + Mth.sin(age * 0.2f) * 0.1f;
        tail.yRot = Mth.sin(age * 0.25f) * 0.25f;

        // swipe: lunge bite
        float t = age - OAnim.swingAt(entity);
        if (t >= 0 && t < 8) {
            float up = OAnim.bump(t, 8);
            // The bite assigns rather than adds, so it replaces the pant. At t = 0 the jaw is at
            // 0, tighter than its 0.1 rest, and at t = 4 it reaches 0.8 while the head lifts by
            // 0.4.
            jaw.xRot = 0.8f * up;
            head.xRot -= 0.4f * up;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
