/*
 * Poses a floating StaticWraithEntity with a head, two arms and a three-part tail chain, then
 * renders from the root. It applies head look, a per-entity jitter, a slow bob, a wave down the
 * tail and idle arm drift. While e.isCharging(age) holds, it blends both arms and the head toward
 * a charge pose timed from clientChargeAt. Anim.reset runs first, and part names must match what
 * FaceUvCube builds.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.StaticWraithEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class StaticWraithModel extends EntityModel<StaticWraithEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("static_wraith"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/static_wraith.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/static_wraith_glow.png");

    /**
     * tail2 is a child of tail1 and tail3 a child of tail2, so each tail rotation adds on top of
     * the rotations of the segments before it.
     */
    private final ModelPart root, body, head, armL, armR, tail1, tail2, tail3;

    public StaticWraithModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.tail1 = body.getChild("tail1");
        this.tail2 = tail1.getChild("tail2");
        this.tail3 = tail2.getChild("tail3");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "staticwraithmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(StaticWraithEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);

        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;

        // Two sines at different rates multiplied together give an irregular shake of at most 0.4;
        // adding e.getId() to the phase keeps different wraiths out of step.
        float jit = Mth.sin(age * 2.7f) * Mth.sin(age * 1.3f + e.getId()) * 0.4f;
        body.x += jit;
        // Slow bob of up to 1.5 units either way, added to the body y left by the reset.
        body.y += Mth.sin(age * 0.1f) * 1.5f;

        tail1.xRot = Mth.sin(age * 0.2f) * 0.3f;
        // Each segment lags the one before by 0.8 radians with a larger amplitude, 0.3, 0.4 and
        // 0.5, so a wave travels out to the tip.
        tail2.xRot = Mth.sin(age * 0.2f - 0.8f) * 0.4f;
        tail3.xRot = Mth.sin(age * 0.2f - 1.6f) * 0.5f;
        tail3.zRot = Mth.cos(age * 0.33f) * 0.4f;

        armL.xRot = -0.5f + Mth.sin(age * 0.13f) * 0.2f;
        armR.xRot = -0.5f + Mth.cos(age * 0.13f) * 0.2f;
        armL.zRot = -0.35f;
        armR.zRot =  0.35f;

        if (e.isCharging(age)) {
            // Charge progress over 6 ticks from clientChargeAt; it feeds every lerp below, so the
            // arms and head move together.
            float k = Anim.ease((age - e.clientChargeAt) / 6f);
            armL.xRot = Mth.lerp(k, armL.xRot, -2.6f);
            armR.xRot = Mth.lerp(k, armR.xRot, -2.6f);
            armL.zRot = Mth.lerp(k, armL.zRot,  0.55f);
            armR.zRot = Mth.lerp(k, armR.zRot, -0.55f);
            head.xRot -= 0.4f * k;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
