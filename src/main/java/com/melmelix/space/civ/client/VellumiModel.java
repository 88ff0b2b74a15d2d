/*
 * Builds and poses a jointed model for CivFolkEntity. The constructor looks up a part tree whose
 * geometry comes from FaceUvCube.parts under the "vellumimodel" key. setupAnim then overwrites the
 * rotations each frame from the walk cycle, age and head angles, and renderToBuffer draws the
 * tree. Parts nest as body → neck → head → crest and leg → lower leg → foot, so a child's rotation
 * is applied on top of its parent's.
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
 * Vellumi entity model: a neck with a crested head, two pairs of arms (upper
 * and lower) and two-jointed legs with feet.
 */
public class VellumiModel extends EntityModel<CivFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("civ_vellumi"), "main");

    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart crest;
    private final ModelPart armUL, armUR, armDL, armDR;
    private final ModelPart legL, legR, legLLow, legRLow, legLFoot, legRFoot;

    /**
     * Each name must exist at this exact nesting depth in the part tree built by createLayer.
     * Because legLLow and legLFoot hang off legL, any rotation given to legL also carries the shin
     * and foot.
     */
    public VellumiModel(ModelPart root) {
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.crest = head.getChild("crest");
        this.armUL = body.getChild("arm_u_l");
        this.armUR = body.getChild("arm_u_r");
        this.armDL = body.getChild("arm_d_l");
        this.armDR = body.getChild("arm_d_r");
        this.legL = body.getChild("leg_l");
        this.legR = body.getChild("leg_r");
        this.legLLow = legL.getChild("leg_l_low");
        this.legRLow = legR.getChild("leg_r_low");
        this.legLFoot = legLLow.getChild("leg_l_foot");
        this.legRFoot = legRLow.getChild("leg_r_foot");
    }

    /**
     * All cube geometry and UV placement comes from FaceUvCube.parts for the "vellumimodel" key,
     * so those UVs must fit the 128x128 size passed below.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "vellumimodel");
        // Texture is 128x128.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(CivFolkEntity e, float limbSwing, float limbSwingAmount,
                          float age, float headYaw, float headPitch) {
        // Shared stride value with an amplitude of 0.55 rad, scaled by limbSwingAmount. When the
        // entity stands still, limbSwingAmount is 0, so walk is 0 and every limb drops to its base
        // angle. At full speed (1.0), walk ranges over ±0.55.
        float walk = Mth.cos(limbSwing * 0.6F) * 0.55F * limbSwingAmount;
        // Slow idle oscillation of ±0.03 rad with a period of 2π/0.07, about 90 age units. It
        // feeds the head pitch and the upper-arm spread.
        float breathe = Mth.sin(age * 0.07F) * 0.03F;

        // Yaw is split 40/60 between neck and head. Since the head is a child of the neck, the two
        // add up to the full headYaw; for example, 50° gives a neck turn of 20° and a head turn of
        // 30°.
        neck.yRot = headYaw * Mth.DEG_TO_RAD * 0.4F;
        head.yRot = headYaw * Mth.DEG_TO_RAD * 0.6F;
        head.xRot = headPitch * Mth.DEG_TO_RAD + breathe;
        // Uses a different rate (0.09) from breathe (0.07), so the crest sway drifts in and out of
        // step with the head bob.
        crest.xRot = 0.35F + Mth.sin(age * 0.09F) * 0.08F; // crest sway

        // The legs swing in opposite phase around a -0.28 rad rest angle.
        legL.xRot = -0.28F + walk;
        legR.xRot = -0.28F - walk;
        // Each shin bends extra in only one half of the cycle. With walk = -0.4: legL = -0.68,
        // legLLow = 0.55 + 0.4·0.6 = 0.79, and legRLow stays at 0.55.
        legLLow.xRot = 0.55F + Math.max(0, -walk) * 0.6F;
        legRLow.xRot = 0.55F + Math.max(0, walk) * 0.6F;
        // Feet keep a fixed angle and are not animated.
        legLFoot.xRot = -0.27F;
        legRFoot.xRot = -0.27F;

        // Upper arms swing against the same-side leg at 70% of its amplitude.
        armUL.xRot = -walk * 0.7F;   // upper arms
        armUR.xRot = walk * 0.7F;
        armUL.zRot = 0.12F + breathe;
        armUR.zRot = -0.12F - breathe;
        armDL.xRot = -0.25F - walk * 0.4F; // lower arms
        // Guards ignore walk on this arm and always hold -0.5. Other roles swing it in mirror to
        // armDL.
        armDR.xRot = e.role() == CivRole.GUARD ? -0.5F : -0.25F + walk * 0.4F; // guards hold the right lower arm forward
        armDL.zRot = 0.3F;
        armDR.zRot = e.role() == CivRole.GUARD ? 0.1F : -0.3F;

        // Runs after the normal arm swing, so for a merchant that is nearly still (limbSwingAmount
        // < 0.1) it replaces only the upper-arm xRot. The ×3 gives an alternating ±0.09 rad
        // motion.
        if (e.role() == CivRole.MERCHANT && limbSwingAmount < 0.1F) {
            armUL.xRot = -0.9F + breathe * 3.0F; // standing merchants raise their upper arms
            armUR.xRot = -0.9F - breathe * 3.0F;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buf, int light, int overlay, int tint) {
        // Only the root body is drawn. ModelPart.render recurses into children, so neck, head,
        // arms and legs are drawn through it.
        body.render(pose, buf, light, overlay, tint);
    }
}
