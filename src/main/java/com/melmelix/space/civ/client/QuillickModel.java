package com.melmelix.space.civ.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.space.civ.CivFolkEntity;
import com.melmelix.space.civ.CivRole;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The Quillick: leaning torso with neck and head, two arms, a tail and
 * three-segment legs. Parts come from the "quillickmodel" cube set. The
 * leg segments bend further at their joints as the walk cycles, and the
 * Board role raises the left arm when standing still.
 */
public class QuillickModel extends EntityModel<CivFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("civ_quillick"), "main");

    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart armL;
    private final ModelPart armR;
    private final ModelPart legL;
    private final ModelPart legR;
    private final ModelPart legLLow;
    private final ModelPart legRLow;
    private final ModelPart legLFoot;
    private final ModelPart legRFoot;
    private final ModelPart tail;

    public QuillickModel(ModelPart root) {
        this.body = root.getChild("body");
        this.torso = body.getChild("torso");
        this.neck = torso.getChild("neck");
        this.head = neck.getChild("head");
        this.armL = torso.getChild("arm_l");
        this.armR = torso.getChild("arm_r");
        this.legL = body.getChild("leg_l");
        this.legR = body.getChild("leg_r");
        this.legLLow = legL.getChild("leg_l_low");
        this.legRLow = legR.getChild("leg_r_low");
        this.legLFoot = legLLow.getChild("leg_l_foot");
        this.legRFoot = legRLow.getChild("leg_r_foot");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "quillickmodel");
        // 128x128 must match the Quillick sheets, including role and glow variants.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(CivFolkEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // the permanent stance: torso leans forward, the neck pitches the
        // other way, and the head pitches back against the neck
        float swing = Mth.cos(limbSwing * 0.65f) * 0.6f * limbSwingAmount;
        float bob = Mth.cos(limbSwing * 1.3f) * 0.1f * limbSwingAmount;
        float breathe = Mth.sin(ageInTicks * 0.06f) * 0.04f;
        torso.xRot = 0.32f + bob * 0.3f;
        neck.xRot = -0.55f + bob + breathe;
        neck.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5f;
        // Head pitch takes the full look angle and offsets the neck's -0.55 tilt so the face stays
        // near level.
        head.xRot = 0.5f + headPitch * Mth.DEG_TO_RAD - bob * 0.5f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5f;

        // three-segment legs bent at rest; the lower segment and foot bend
        // further during one half of each leg's swing
        legL.xRot = -0.5f + swing;
        legR.xRot = -0.5f - swing;
        // max(0, -swing) is nonzero only while that leg swings back, so each knee bends extra for
        // half the cycle; e.g. swing -0.6 adds 0.48 rad to the left lower leg.
        legLLow.xRot = 1.05f + Math.max(0f, -swing) * 0.8f;
        legRLow.xRot = 1.05f + Math.max(0f, swing) * 0.8f;
        // The foot counter-bends against the lower leg so it stays nearer the ground.
        legLFoot.xRot = -0.6f - Math.max(0f, -swing) * 0.5f;
        legRFoot.xRot = -0.6f - Math.max(0f, swing) * 0.5f;

        // arms counter-swing with the legs; a standing Board folk raises
        // its left arm forward
        armL.xRot = -0.3f - swing * 0.5f;
        armR.xRot = -0.3f + swing * 0.5f;
        // Same 0.1 standing threshold as the Murrow farmers.
        if (entity.role() == CivRole.BOARD && limbSwingAmount < 0.1f) {
            armL.xRot = -1.1f + breathe;
            armL.zRot = -0.3f;
        } else {
            // zRot is set on both branches so the Board pose doesn't persist on the shared model
            // once the folk moves.
            armL.zRot = 0.15f;
        }
        armR.zRot = -0.15f;
        tail.xRot = 0.35f + bob * 0.5f + breathe;
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer buffer, int light,
                               int overlay, int color) {
        body.render(stack, buffer, light, overlay, color);
    }
}
