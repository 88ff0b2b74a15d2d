package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Lucifer in plainclothes: the default player skeleton with a capelet and a short
 * coat over the body and a cane held in the left hand.
 */
public class HfDisguiseModel extends PlayerModel<HfLuciferEntity> {
    /**
     * Must be registered with a LayerDefinition from createLayer before the renderer bakes it.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("hf_disguise"), "main");

    private final ModelPart cane;
    private final ModelPart coat;
    private final ModelPart capelet;

    public HfDisguiseModel(ModelPart root) {
        // The false must match the wide-arm mesh built in createLayer, or the arm boxes will not
        // line up.
        super(root, false);       // classic (wide-arm) skeleton
        // The children fetched here must keep the names given in createLayer, or baking the model
        // fails.
        this.cane = leftArm.getChild("cane");
        this.coat = body.getChild("coat");
        this.capelet = body.getChild("capelet");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.getChild("body");

        // Capelet — a short collar flare over the shoulders.
        body.addOrReplaceChild("capelet", CubeListBuilder.create()
                .texOffs(64, 0)
                .addBox(-8.5f, -0.6f, -3f, 17, 6, 6, new CubeDeformation(0.05f)),
                PartPose.ZERO);

        // Coat — a boxy skirt below the waist.
        body.addOrReplaceChild("coat", CubeListBuilder.create()
                .texOffs(64, 16)
                .addBox(-4.5f, 11.5f, -2.5f, 9, 9, 5, new CubeDeformation(0.1f)),
                PartPose.ZERO);

        // The cane: a slim rod from the palm with a knob on top.
        PartDefinition leftArm = root.getChild("left_arm");
        // The cane hangs from the left arm, so it follows the arm's rotation unless countered in
        // setupAnim.
        leftArm.addOrReplaceChild("cane", CubeListBuilder.create()
                .texOffs(112, 0)
                .addBox(-0.5f, 0.0f, -0.5f, 1, 13, 1)
                .texOffs(116, 0)
                .addBox(-1.0f, -1.6f, -1.0f, 2, 2, 2),
                PartPose.offset(1f, 10.5f, 0f));

        // A 128x64 texture, wider than the player default, to make room for the capelet, coat and
        // cane at the offsets above.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(HfLuciferEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Passing zero limb swing stops the walk cycle, and head turns are limited to 40 degrees
        // of yaw and 25 of pitch.
        super.setupAnim(entity, 0f, 0f, ageInTicks,
                Mth.clamp(netHeadYaw, -40f, 40f), Mth.clamp(headPitch, -25f, 25f));
        // No walk swing: the legs stay planted.
        float breathe = Mth.sin(ageInTicks * 0.06f);
        this.rightLeg.xRot = 0f;
        this.leftLeg.xRot = 0f;
        this.rightLeg.yRot = 0.06f;
        this.leftLeg.yRot = -0.06f;

        // The cane arm held slightly forward in every pose.
        this.leftArm.xRot = -0.32f - breathe * 0.01f;
        this.leftArm.yRot = 0.1f;
        this.leftArm.zRot = -0.05f;

        // Poses other than 2 and 3 fall to the idle branch; the left arm's cane pose set above
        // stays in every case.
        switch (entity.pose()) {
            case 2 -> {
                // Right arm raised out front.
                this.rightArm.xRot = -0.62f + breathe * 0.02f;
                this.rightArm.yRot = -0.1f;
                this.rightArm.zRot = 0.06f;
            }
            case 3 -> {
                // Head thrown back with a small shake, right arm out to the side.
                float warble = Mth.sin(ageInTicks * 1.3f) * 0.05f;
                this.head.xRot = -0.55f + warble;
                this.head.yRot *= 0.3f;
                this.rightArm.xRot = -0.25f + warble;
                this.rightArm.zRot = 0.45f;
                this.body.xRot = -0.08f;
            }
            default -> {
                // Idle with breathing.
                this.rightArm.xRot = -0.06f + breathe * 0.015f;
                this.rightArm.yRot = 0f;
                this.rightArm.zRot = 0.06f;
            }
        }

        // Counter the arm rotation so the cane stays upright.
        this.cane.xRot = -this.leftArm.xRot;
        this.cane.zRot = -this.leftArm.zRot;
        this.cane.yRot = -this.leftArm.yRot;

        this.coat.visible = true;
        this.capelet.visible = true;

        // Keep the outer layers in step with the parts they cover.
        this.hat.copyFrom(this.head);
        // Copied after every pose change above; copying earlier would leave the overlay layers
        // behind the parts they cover.
        this.jacket.copyFrom(this.body);
        this.leftSleeve.copyFrom(this.leftArm);
        this.rightSleeve.copyFrom(this.rightArm);
        this.leftPants.copyFrom(this.leftLeg);
        this.rightPants.copyFrom(this.rightLeg);
    }
}
