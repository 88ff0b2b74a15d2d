package com.melmelix.space.mars.people.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.space.mars.people.MartianEntity;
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
 * Martian model: a slight body with head, two arms and two legs. It walks, sits with its legs out,
 * holds its arms forward while carrying, and nods while it talks.
 */
public class MartianModel extends EntityModel<MartianEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("martian"), "main");

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart armL, armR;
    private final ModelPart legL, legR;

    public MartianModel(ModelPart root) {
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.legL = body.getChild("leg_l");
        this.legR = body.getChild("leg_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Part names in the model data must match the getChild names read in the constructor.
        FaceUvCube.parts(r, "martianmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(MartianEntity e, float limbSwing, float limbSwingAmount,
                          float age, float headYaw, float headPitch) {
        float walk = Mth.cos(limbSwing * 0.6F) * 0.9F * limbSwingAmount;
        head.yRot = headYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // Talking: a slow nod on top of the look.
        if (e.talking()) head.xRot += Mth.sin(age * 0.3F) * 0.08F;

        legL.xRot = walk;
        legR.xRot = -walk;
        legL.yRot = legR.yRot = 0F;
        armL.xRot = -walk * 0.8F;
        armR.xRot = walk * 0.8F;
        armL.zRot = -0.05F;
        armR.zRot = 0.05F;
        if (e.sitting()) {
            // Legs straight out in front, a little apart.
            legL.xRot = legR.xRot = -1.4F;
            legL.yRot = -0.15F;
            legR.yRot = 0.15F;
        }
        if (e.carrying()) {
            // Both arms held forward under the load; this overrides the swing.
            armL.xRot = armR.xRot = -0.9F;
            armL.zRot = armR.zRot = 0F;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buf, int light, int overlay, int tint) {
        body.render(pose, buf, light, overlay, tint);
    }
}
