/*
 * Builds and animates the Puffnut mesh from its cube set on a 64 by 64 texture, with both ears and
 * all four legs parented to body. There is no separate head part, so look yaw and pitch turn the
 * whole body, and rendering body draws every part.
 */
package com.melmelix.space.civ.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.space.civ.PuffnutEntity;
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
 * The Puffnut: body with four legs and two ears. Parts come from the
 * "puffnutmodel" cube set.
 */
public class PuffnutModel extends EntityModel<PuffnutEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("civ_puffnut"), "main");

    private final ModelPart body;
    private final ModelPart earL;
    private final ModelPart earR;
    private final ModelPart legFL;
    private final ModelPart legFR;
    private final ModelPart legBL;
    private final ModelPart legBR;

    public PuffnutModel(ModelPart root) {
        this.body = root.getChild("body");
        this.earL = body.getChild("ear_l");
        this.earR = body.getChild("ear_r");
        this.legFL = body.getChild("leg_fl");
        this.legFR = body.getChild("leg_fr");
        this.legBL = body.getChild("leg_bl");
        this.legBR = body.getChild("leg_br");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "puffnutmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(PuffnutEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // stride is 0 at rest and peaks at ±0.8 rad when limbSwingAmount is 1; the 0.9 factor sets
        // how fast the legs cycle.
        float stride = Mth.cos(limbSwing * 0.9f) * 0.8f * limbSwingAmount;
        // flap adds an idle ±0.15 rad wave over age to a 0.3 rad offset per unit of
        // limbSwingAmount.
        float flap = Mth.cos(ageInTicks * 0.2f) * 0.15f + limbSwingAmount * 0.3f;
        // The body takes 30% of the look yaw and 20% of the pitch, both converted from degrees.
        body.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.3f;
        body.xRot = headPitch * Mth.DEG_TO_RAD * 0.2f;

        // Diagonal legs share a phase, giving the same trotting pattern as the Murrow.
        legFL.xRot = stride;
        legBR.xRot = stride;
        legFR.xRot = -stride;
        legBL.xRot = -stride;
        // ears flap idly and spread wider while moving
        earL.zRot = 0.7f + flap;
        // The ears mirror each other by sign around a rest angle of ±0.7 rad. At rest with flap at
        // its peak of 0.15, the left ear sits at 0.85 and the right at -0.85.
        earR.zRot = -0.7f - flap;
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer buffer, int light,
                               int overlay, int color) {
        body.render(stack, buffer, light, overlay, color);
    }
}
