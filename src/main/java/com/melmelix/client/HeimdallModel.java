/*
 * Holds a separate armour mesh, shaped like the player's body and baked from createLayer, and
 * draws it over a wearer. Each frame the caller must first call pose with the wearer's posed
 * model, which copies each part's position and rotation, and then call render with a vertex
 * consumer of its choosing, so the gear moves with the wearer. The horns, crest and pauldrons are
 * child parts, so they follow the head and arms they hang from.
 */
package com.melmelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Heimdall's golden gear over the player model: the horned helm, the breastplate, pauldrons,
 * bracers and greaves. Its parts follow the wearer's model ({@link #pose}).
 */
public final class HeimdallModel {

    private final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    /**
     * The root must come from createLayer's baked mesh; a missing part name makes getChild fail
     * here.
     */
    public HeimdallModel(ModelPart root) {
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The gear's mesh: the player's boxes inflated, plus the helm's horns and the pauldrons. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Each side grows by 0.6 pixels, so the 8-pixel head box spans 9.2 and sits outside the
        // body's 0.5 and the limbs' 0.4.
        CubeDeformation plate = new CubeDeformation(0.6f);
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4, -8, -4, 8, 8, 8, plate), PartPose.offset(0, 0, 0));
        // The horns sweep up and back from the helm's sides.
        head.addOrReplaceChild("horn_r", CubeListBuilder.create().texOffs(32, 0).addBox(-1, -7, -1, 2, 7, 2),
                PartPose.offsetAndRotation(-4.5f, -6, 0, -0.35f, 0, -0.45f));
        // Mirror flips the same texture region left to right, so both horns use one painted horn.
        head.addOrReplaceChild("horn_l", CubeListBuilder.create().texOffs(32, 0).mirror().addBox(-1, -7, -1, 2, 7, 2),
                PartPose.offsetAndRotation(4.5f, -6, 0, -0.35f, 0, 0.45f));
        // Offset half a pixel above the helm's top at -8 and pitched by -0.2 radians.
        head.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(40, 0).addBox(-0.5f, -4, -1, 1, 4, 6),
                PartPose.offsetAndRotation(0, -8.5f, -2, -0.2f, 0, 0));
        r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4, 0, -2, 8, 12, 4, new CubeDeformation(0.5f)), PartPose.ZERO);
        // These pivots hold only until pose runs, because copyFrom replaces them with the
        // wearer's.
        PartDefinition ra = r.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3, -2, -2, 4, 12, 4, new CubeDeformation(0.4f)), PartPose.offset(-5, 2, 0));
        // As a child of the arm, the pauldron turns with it; its box, from y -3 to 0, rises above
        // the arm box's top at -2.
        ra.addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-4, -3, -3, 6, 3, 6), PartPose.ZERO);
        PartDefinition la = r.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1, -2, -2, 4, 12, 4, new CubeDeformation(0.4f)), PartPose.offset(5, 2, 0));
        la.addOrReplaceChild("pauldron", CubeListBuilder.create().texOffs(0, 32).mirror()
                .addBox(-2, -3, -3, 6, 3, 6), PartPose.ZERO);
        r.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2, 0, -2, 4, 12, 4, new CubeDeformation(0.4f)), PartPose.offset(-1.9f, 12, 0));
        r.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-2, 0, -2, 4, 12, 4, new CubeDeformation(0.4f)), PartPose.offset(1.9f, 12, 0));
        // 64 by 64 is the texture size that the texOffs values above index into.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Copies the wearer's posed parts. */
    public void pose(HumanoidModel<?> wearer) {
        // copyFrom takes each part's offset and rotation; call this every frame before render, or
        // the gear keeps the last pose.
        head.copyFrom(wearer.head);
        body.copyFrom(wearer.body);
        rightArm.copyFrom(wearer.rightArm);
        leftArm.copyFrom(wearer.leftArm);
        rightLeg.copyFrom(wearer.rightLeg);
        leftLeg.copyFrom(wearer.leftLeg);
    }

    public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        // Only the six top-level parts are drawn here; their children are drawn within them.
        head.render(pose, vc, light, overlay);
        body.render(pose, vc, light, overlay);
        rightArm.render(pose, vc, light, overlay);
        leftArm.render(pose, vc, light, overlay);
        rightLeg.render(pose, vc, light, overlay);
        leftLeg.render(pose, vc, light, overlay);
    }
}
