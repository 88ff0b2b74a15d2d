/*
 * Poses a two-legged RealmFolkEntity with four arms, an upper and a lower pair, then renders from
 * the root. One stride value drives the legs and all four arms, the head follows the full look
 * angles, and for 10 ticks after swingAt all four arms blend toward a raised pose. Anim.reset runs
 * before any part is set. Part names here must match those that FaceUvCube builds in createLayer.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;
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

public class SpindlefolkModel extends EntityModel<RealmFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("spindlefolk"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/spindlefolk.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/spindlefolk_glow.png");

    private final ModelPart root, body, head, legL, legR;
    private final ModelPart armUL, armUR, armLL, armLR;

    public SpindlefolkModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.armUL = body.getChild("arm_ul");
        this.armUR = body.getChild("arm_ur");
        this.armLL = body.getChild("arm_ll");
        this.armLR = body.getChild("arm_lr");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "spindlefolkmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(RealmFolkEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);

        // With limbSwingAmount 1 and limbSwing 0, sw is 0.8, so the legs get ±0.8, the upper arms
        // ±0.56 and the lower arms ±0.36, with the signs mirrored per side.
        float sw = Mth.cos(limbSwing * 0.5f) * 0.8f * limbSwingAmount;
        legL.xRot = sw;
        legR.xRot = -sw;
        armUL.xRot = -sw * 0.7f;
        armUR.xRot =  sw * 0.7f;
        armLL.xRot = -sw * 0.45f;
        armLR.xRot =  sw * 0.45f;

        armUL.zRot = -0.18f;
        armUR.zRot =  0.18f;
        // The lower arms splay wider than the upper ones, and a slow shared sine widens and
        // narrows them by 0.05 in mirror.
        armLL.zRot = -0.32f + Mth.sin(age * 0.05f) * 0.05f;
        armLR.zRot =  0.32f - Mth.sin(age * 0.05f) * 0.05f;

        // The look angles are applied unscaled, so a 30 degree netHeadYaw turns the head about
        // 0.52 radians.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.zRot = Mth.sin(limbSwing * 0.5f) * 0.05f * limbSwingAmount;

        // Ticks since swingAt; a time before swingAt or 10 ticks or more after it leaves the
        // walking pose untouched.
        float t = age - e.swingAt;
        if (t >= 0f && t < 10f) {
            float k = Anim.bump(t, 10f);
            // Blends from the walking value toward the raised value by the bump weight k; the
            // upper arms aim at -2.4 and the lower arms only at -1.2.
            armUL.xRot = Mth.lerp(k, armUL.xRot, -2.4f);
            armUR.xRot = Mth.lerp(k, armUR.xRot, -2.4f);
            armLL.xRot = Mth.lerp(k, armLL.xRot, -1.2f);
            armLR.xRot = Mth.lerp(k, armLR.xRot, -1.2f);
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
