/*
 * Builds and animates a winged horse model. createLayer defines a named part tree on a 128x64
 * texture, the constructor looks those parts up by name from the baked root, and setupAnim reposes
 * them every frame. setupAnim works from the walk cycle, the head angles and the entity's
 * flightAmount, which blends each pose between a grounded value at 0 and a flying one at 1.
 * renderToBuffer draws only the root, which carries every other part as a descendant.
 */
package com.melmelix.client;

import com.melmelix.valkyrie.PegasusEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Winged horse model: body, neck with head and ears, tail and four legs, plus two-part
 * wings that fold along the body on the ground and flap in flight.
 */
public class PegasusModel extends EntityModel<PegasusEntity> {

    /**
     * Handles to the baked parts, whose rotations setupAnim rewrites each frame. The head and the
     * two outer wing sections are children, so their rotations are applied on top of their
     * parent's.
     */
    private final ModelPart root, body, neck, head, tail;
    private final ModelPart frontRight, frontLeft, backRight, backLeft;
    private final ModelPart leftWing, leftOuter, rightWing, rightOuter;

    /**
     * Each name looked up here must match a name given in createLayer. The head is fetched from
     * the neck and each outer section from its wing because that is where createLayer attaches
     * them.
     */
    public PegasusModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = root.getChild("neck");
        this.head = neck.getChild("head");
        this.tail = root.getChild("tail");
        this.frontRight = root.getChild("front_right");
        this.frontLeft = root.getChild("front_left");
        this.backRight = root.getChild("back_right");
        this.backLeft = root.getChild("back_left");
        this.leftWing = root.getChild("left_wing");
        this.leftOuter = leftWing.getChild("outer");
        this.rightWing = root.getChild("right_wing");
        this.rightOuter = rightWing.getChild("outer");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition m = new MeshDefinition();
        PartDefinition pr = m.getRoot();
        // Body: 10 wide x 10 tall x 22 long.
        pr.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-5.0F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F),
                PartPose.offset(0.0F, 9.0F, 0.0F));
        // Neck slants forward-up; head is a long face (5x5x9) with little ears.
        PartDefinition neck = pr.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(64, 0)
                        .addBox(-2.0F, -11.0F, -5.0F, 4.0F, 12.0F, 7.0F)
                        .texOffs(98, 0)
                        .addBox(-1.0F, -12.0F, 2.0F, 2.0F, 12.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 7.0F, -8.0F, 0.52F, 0.0F, 0.0F));
        // Attached to the neck, so the neck's pose and rotation also move and tilt the head.
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(64, 20)
                        .addBox(-2.5F, -5.0F, -7.0F, 5.0F, 5.0F, 9.0F),
                PartPose.offsetAndRotation(0.0F, -10.0F, -1.0F, -0.35F, 0.0F, 0.0F));
        head.addOrReplaceChild("left_ear",
                CubeListBuilder.create().texOffs(92, 20)
                        .addBox(-0.5F, -2.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(1.5F, -5.0F, 1.0F, 0.0F, 0.0F, 0.15F));
        head.addOrReplaceChild("right_ear",
                CubeListBuilder.create().texOffs(92, 20).mirror()
                        .addBox(-0.5F, -2.0F, -0.5F, 1.0F, 2.0F, 1.0F),
                PartPose.offsetAndRotation(-1.5F, -5.0F, 1.0F, 0.0F, 0.0F, -0.15F));
        pr.addOrReplaceChild("tail",
                CubeListBuilder.create().texOffs(108, 0)
                        .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 5.0F, 11.0F, 0.5F, 0.0F, 0.0F));
        // Legs: 4x10x4.
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 0)
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F);
        // Mirrored copy of the leg cube for the left legs, so both sides use the same texture
        // region, flipped.
        CubeListBuilder legM = CubeListBuilder.create().texOffs(0, 0).mirror()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F);
        pr.addOrReplaceChild("front_right", leg, PartPose.offset(-3.0F, 14.0F, -8.0F));
        pr.addOrReplaceChild("front_left", legM, PartPose.offset(3.0F, 14.0F, -8.0F));
        pr.addOrReplaceChild("back_right", leg, PartPose.offset(-3.0F, 14.0F, 8.0F));
        pr.addOrReplaceChild("back_left", legM, PartPose.offset(3.0F, 14.0F, 8.0F));
        // Wings at the shoulders, each with a hinged outer section.
        PartDefinition lw = pr.addOrReplaceChild("left_wing",
                CubeListBuilder.create().texOffs(16, 0).addBox(0.0F, -0.5F, -4.0F, 16.0F, 1.0F, 8.0F),
                PartPose.offset(4.5F, 4.5F, -5.0F));
        // The x offset of 16 equals the inner cube's 16-unit length, so the outer section hinges
        // at the inner wing's tip.
        lw.addOrReplaceChild("outer",
                CubeListBuilder.create().texOffs(16, 10).addBox(0.0F, -0.5F, -4.0F, 14.0F, 1.0F, 8.0F),
                PartPose.offset(16.0F, 0.0F, 0.0F));
        // The right wing is the left one reflected: its boxes run toward negative x from a
        // negative offset, and its texture is mirrored.
        PartDefinition rw = pr.addOrReplaceChild("right_wing",
                CubeListBuilder.create().texOffs(16, 0).mirror().addBox(-16.0F, -0.5F, -4.0F, 16.0F, 1.0F, 8.0F),
                PartPose.offset(-4.5F, 4.5F, -5.0F));
        rw.addOrReplaceChild("outer",
                CubeListBuilder.create().texOffs(16, 10).mirror().addBox(-14.0F, -0.5F, -4.0F, 14.0F, 1.0F, 8.0F),
                PartPose.offset(-16.0F, 0.0F, 0.0F));
        // 128x64 texture sheet.
        return LayerDefinition.create(m, 128, 64);
    }

    @Override
    public void setupAnim(PegasusEntity e, float walk, float walkAmount, float age, float headY, float headX) {
        // age minus tickCount is the fraction of the current tick, so the flight blend is
        // interpolated between ticks; f scales every flight-dependent term below.
        float f = e.flightAmount(age - e.tickCount);

        // Grounded: resting neck pose; flying: raised.
        neck.xRot = 0.52F + headX * ((float) Math.PI / 180.0F) * 0.5F - f * 0.25F;
        // Neck pitch eases from 0.52 to 0.27 rad as f goes from 0 to 1 with a level look. Yaw is
        // clamped to ±40 degrees before scaling, so a 60-degree look gives 40 × π/180 × 0.6 ≈ 0.42
        // rad of neck turn.
        neck.yRot = Mth.clamp(headY, -40.0F, 40.0F) * ((float) Math.PI / 180.0F) * 0.6F;
        // Head pitch is reset to its createLayer value each frame rather than following the look
        // pitch.
        head.xRot = -0.35F;

        // Leg swing fades out as f rises, so at f = 1 the legs hold only the fixed flight offsets
        // set next.
        float swing = Mth.cos(walk * 0.6662F) * 1.2F * walkAmount * (1.0F - f);
        // Diagonal pairs share a sign (front right with back left), giving a trot; in full flight
        // the front legs tuck to -0.7 rad and the back legs to +0.8 rad.
        frontRight.xRot = swing - 0.7F * f;
        backLeft.xRot = swing + 0.8F * f;
        frontLeft.xRot = -swing - 0.7F * f;
        backRight.xRot = -swing + 0.8F * f;

        // The tail lifts from its 0.5 rad rest to 1.1 rad at full flight, with a ±0.05 sway on
        // top.
        tail.xRot = 0.5F + 0.6F * f + Mth.cos(age * 0.1F) * 0.05F;
        tail.yRot = Mth.sin(age * 0.08F) * 0.12F;

        // flap2 lags flap by 0.7 rad, so the outer sections trail the inner ones through each
        // beat.
        float flap = Mth.sin(age * 0.42F);
        float flap2 = Mth.sin(age * 0.42F - 0.7F);
        // With flap in [-1, 1], the inner wing's flight roll ranges from -0.65 to 0.95 rad and the
        // outer's from -0.35 to 0.55 rad.
        float deploy = 0.15F + 0.8F * flap;
        float outerAng = 0.1F + 0.45F * flap2;
        // stow is the grounded share. At f = 0 the wings yaw ±1.45 rad back along the body and the
        // outer sections yaw a further ±2.9 rad, nearly doubling back; at f = 1 both yaws are 0
        // and only the flapping roll remains.
        float stow = 1 - f;
        leftWing.yRot = -1.45F * stow;
        rightWing.yRot = 1.45F * stow;
        // Left and right take opposite signs throughout, so the wings move as mirror images.
        leftWing.zRot = -deploy * f + 0.25F * stow;
        rightWing.zRot = deploy * f - 0.25F * stow;
        leftOuter.yRot = 2.9F * stow;
        rightOuter.yRot = -2.9F * stow;
        leftOuter.zRot = -outerAng * f;
        rightOuter.zRot = outerAng * f;
        // The sway is added after the roll is set and only below f = 0.01, so it does not mix into
        // the flight flap.
        if (f < 0.01F) { // Grounded: a slight idle sway of the folded wings.
            float droop = Mth.sin(age * 0.05F) * 0.03F;
            leftWing.zRot += droop;
            rightWing.zRot -= droop;
        }
        // Body pitch is also set every frame, reaching -0.08 rad at full flight and 0 on the
        // ground.
        body.xRot = -0.08F * f;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
        // Rendering the root draws every part, since all the others are its descendants.
        root.render(pose, vc, light, overlay, color);
    }
}
