/*
 * Builds and animates the Murrow mesh. createLayer fills the mesh from the named cube set on a 128
 * by 96 texture through FaceUvCube.parts, and the constructor looks up the parts by name.
 * setupAnim poses the parts each frame before renderToBuffer draws them. The names looked up must
 * match the parts that the cube set creates: head, arms, legs and tail sit under body, and the
 * feelers sit under head. Drawing body alone renders the whole hierarchy, because child parts
 * render inside their parent's transform.
 */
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
 * Murrows: four-legged folk with two arms, two feelers and a tail.
 * Parts come from the "murrowmodel" cube set.
 */
public class MurrowModel extends EntityModel<CivFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("civ_murrow"), "main");

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart feelerL;
    private final ModelPart feelerR;
    private final ModelPart armL;
    private final ModelPart armR;
    private final ModelPart legFL;
    private final ModelPart legFR;
    private final ModelPart legBL;
    private final ModelPart legBR;
    private final ModelPart tail;

    public MurrowModel(ModelPart root) {
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.feelerL = head.getChild("feeler_l");
        this.feelerR = head.getChild("feeler_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.legFL = body.getChild("leg_fl");
        this.legFR = body.getChild("leg_fr");
        this.legBL = body.getChild("leg_bl");
        this.legBR = body.getChild("leg_br");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "murrowmodel");
        return LayerDefinition.create(mesh, 128, 96);
    }

    @Override
    public void setupAnim(CivFolkEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // stride is a cosine of limbSwing scaled by limbSwingAmount, so it is 0 when standing and
        // swings within ±0.6 rad when limbSwingAmount is 1.
        float stride = Mth.cos(limbSwing * 0.7f) * 0.6f * limbSwingAmount;
        // sway depends only on age and completes one cycle about every 78.5 ticks (2π/0.08), so
        // the idle motion continues while the Murrow stands still.
        float sway = Mth.sin(ageInTicks * 0.08f);

        // The head follows half of the look yaw and pitch, converted from degrees, and keeps a
        // fixed 0.08 rad tilt on xRot.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5f;
        head.xRot = 0.08f + headPitch * Mth.DEG_TO_RAD * 0.5f;
        // feelers wave gently; farmers raise their arms and sway them
        // when standing still
        feelerL.yRot = -0.45f + sway * 0.12f;
        feelerR.yRot = 0.45f - sway * 0.12f;
        feelerL.xRot = 0.1f + Mth.cos(ageInTicks * 0.11f) * 0.08f;
        // The right feeler's cosine is offset by 1.3 rad, so the two feelers bob out of step.
        feelerR.xRot = 0.1f + Mth.cos(ageInTicks * 0.11f + 1.3f) * 0.08f;

        // Diagonal legs share a phase (front-left with back-right, front-right with back-left),
        // which gives a trotting gait.
        legFL.xRot = stride;
        legBR.xRot = stride;
        legFR.xRot = -stride;
        legBL.xRot = -stride;
        // The arms rest at 0.5 rad forward and swing against each other at 35% of the stride.
        armL.xRot = -0.5f + stride * 0.35f;
        armR.xRot = -0.5f - stride * 0.35f;
        // This pose replaces the walking arm angles entirely, and any limbSwingAmount below 0.1,
        // including a slow shuffle, counts as standing still.
        if (entity.role() == CivRole.FARMER && limbSwingAmount < 0.1f) {
            armL.xRot = -0.9f + sway * 0.25f;
            armR.xRot = -0.9f - sway * 0.25f;
        }
        // The tail swings at 40% of the stride, with a faint age-based sway added.
        tail.yRot = stride * 0.4f + sway * 0.05f;
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer buffer, int light,
                               int overlay, int color) {
        body.render(stack, buffer, light, overlay, color);
    }
}
