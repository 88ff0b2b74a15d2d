package com.melmelix.world.wakanda.people.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Garment pieces worn over a citizen's body and arms.
 *
 * <p>All pieces share one texture; a bit mask picks which of them are shown.
 */

public class GarbModel {
    public static final ModelLayerLocation WIDE =
            new ModelLayerLocation(MelmeLixMod.id("wakandan_garb"), "wide");
    public static final ModelLayerLocation SLIM =
            new ModelLayerLocation(MelmeLixMod.id("wakandan_garb"), "slim");

    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rings;
    private final ModelPart flare;
    private final ModelPart collar;
    private final ModelPart mantle;
    private final ModelPart drape;
    private final ModelPart cloak;
    private final ModelPart pauldronR;
    private final ModelPart pauldronL;

    public GarbModel(ModelPart root) {
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rings = body.getChild("rings");
        this.flare = body.getChild("flare");
        this.collar = body.getChild("collar");
        this.mantle = body.getChild("mantle");
        this.drape = body.getChild("drape");
        this.cloak = body.getChild("cloak");
        this.pauldronR = rightArm.getChild("pauldron_r");
        this.pauldronL = leftArm.getChild("pauldron_l");
    }

    public static LayerDefinition create(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Body and arms are empty pivots. They carry only the pose copied from the parent model,
        // and the garment pieces hang off them.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition ra = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5, 2, 0));
        PartDefinition la = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5, 2, 0));

        // All one texture, one part per garment piece, so each can be shown or hidden.
        // Rings (0,0) and the flared hem below them (0,8).
        body.addOrReplaceChild(
                "rings",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4.5F, -1.5F, -2.5F, 9, 3, 5),
                PartPose.ZERO);
        body.addOrReplaceChild(
                "flare",
                CubeListBuilder.create().texOffs(0, 8).addBox(-5.0F, 1.5F, -3.0F, 10, 1, 6),
                PartPose.ZERO);

        // Collar (52,0) and the wider shoulder mantle (52,9).
        body.addOrReplaceChild(
                "collar",
                CubeListBuilder.create().texOffs(52, 0).addBox(-5.5F, -0.5F, -3.5F, 11, 2, 7),
                PartPose.ZERO);
        body.addOrReplaceChild(
                "mantle",
                CubeListBuilder.create().texOffs(52, 9).addBox(-8.5F, -1.0F, -3.5F, 17, 4, 7),
                PartPose.ZERO);

        // Drape (100,0): a flat panel hanging from the body.
        body.addOrReplaceChild(
                "drape",
                CubeListBuilder.create().texOffs(100, 0).addBox(-4, 0, 0, 8, 13, 1),
                PartPose.offset(0, 3, 2.2F));

        // Cloak (0,20): a long box around the body, as wide as the mantle.
        body.addOrReplaceChild(
                "cloak",
                CubeListBuilder.create().texOffs(0, 20).addBox(-8.5F, 0, -3.5F, 17, 19, 7),
                PartPose.offset(0, -0.5F, 0));

        // Shoulder plates, one per arm (32,0) and (32,9). Slim arms are narrower, so the plates
        // shift by half a pixel.
        float s = slim ? 0.5F : 0;
        // Slim moves the right plate's box +0.5 and the left one's -0.5, both inward toward the
        // narrower arm.
        ra.addOrReplaceChild(
                "pauldron_r",
                CubeListBuilder.create().texOffs(32, 0).addBox(-3.5F + s, -2.5F, -2.5F, 5, 4, 5),
                PartPose.ZERO);
        la.addOrReplaceChild(
                "pauldron_l",
                CubeListBuilder.create().texOffs(32, 9).addBox(-1.5F - s, -2.5F, -2.5F, 5, 4, 5),
                PartPose.ZERO);
        // Texture size 128x64. The offsets above, such as the drape at 100, rely on this width.
        return LayerDefinition.create(mesh, 128, 64);
    }

    /** Line the garb up with whatever the body below is doing, and turn on the bits this kind wears. */
    public void pose(HumanoidModel<?> from, int parts, float limbAmount) {
        body.copyFrom(from.body);
        rightArm.copyFrom(from.rightArm);
        leftArm.copyFrom(from.leftArm);
        // Bit mask: 1 rings, 2 flare, 4 pauldrons, 8 collar, 16 cloak, 32 mantle, 64 drape. Bits
        // can combine; for example, 48 shows mantle and cloak.
        rings.visible = (parts & 1) != 0;
        flare.visible = (parts & 2) != 0;
        collar.visible = (parts & 8) != 0;
        mantle.visible = (parts & 32) != 0;
        drape.visible = (parts & 64) != 0;
        cloak.visible = (parts & 16) != 0;
        // Both shoulder plates share one bit.
        pauldronR.visible = (parts & 4) != 0;
        pauldronL.visible = pauldronR.visible;

        // Tilt the cloak and drape with the walking speed.
        float sway = Math.min(1f, limbAmount) * 0.22F;
        cloak.xRot = sway;
        drape.xRot = sway * 1.5F;
    }

    /** Renders the body and both arms together with their visible garment parts. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        // Rendering the pivots draws their children; hidden children are skipped by visible.
        body.render(poseStack, buffer, packedLight, packedOverlay);
        rightArm.render(poseStack, buffer, packedLight, packedOverlay);
        leftArm.render(poseStack, buffer, packedLight, packedOverlay);
    }
}
