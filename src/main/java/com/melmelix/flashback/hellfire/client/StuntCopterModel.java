/*
 * Defines the stunt helicopter's geometry as three parts under one root: a fixed body (skids,
 * struts, tub, rotor mast, boom and tail fin), a main rotor and a tail rotor. Each rotor has its
 * own pivot, so a caller can spin it by changing only that part's rotation. createLayer builds the
 * mesh on a 256x256 texture sheet, and the constructor looks the parts up by the names used there,
 * so the two must stay in step.
 */
package com.melmelix.flashback.hellfire.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Box model of the stunt helicopter: body, main rotor and tail rotor.
 */
public final class StuntCopterModel {

    /** Model-space Y of the bottom of the skids. */
    public static final float GROUND = 24.0f;

    public final ModelPart body;
    public final ModelPart rotor;
    public final ModelPart tailRotor;

    /**
     * A name here that createLayer does not define makes the lookup fail.
     */
    public StuntCopterModel(ModelPart root) {
        this.body = root.getChild("body");
        this.rotor = root.getChild("rotor");
        this.tailRotor = root.getChild("tail_rotor");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // Model Y grows downward from the pivot at zero. The skids start at 22 and are 2 tall, so
        // their bottom lands on 24, the value of GROUND.
        r.addOrReplaceChild("body", CubeListBuilder.create()
                // skids
                .texOffs(190, 0).addBox(7f, 22f, -16f, 2f, 2f, 30f)
                .texOffs(190, 0).addBox(-9f, 22f, -16f, 2f, 2f, 30f)
                // skid tips
                .texOffs(154, 151).addBox(7f, 20f, -18f, 2f, 2f, 2f)
                .texOffs(154, 151).addBox(-9f, 20f, -18f, 2f, 2f, 2f)
                // skid struts
                .texOffs(60, 151).addBox(7.5f, 16f, -9f, 1f, 6f, 1f)
                .texOffs(60, 151).addBox(-8.5f, 16f, -9f, 1f, 6f, 1f)
                .texOffs(64, 151).addBox(7.5f, 16f, 7f, 1f, 6f, 1f)
                .texOffs(64, 151).addBox(-8.5f, 16f, 7f, 1f, 6f, 1f)
                // tub
                .texOffs(134, 93).addBox(-8f, 12f, -14f, 16f, 5f, 24f)
                .texOffs(62, 93).addBox(-8f, 2f, -10f, 16f, 10f, 20f)
                .texOffs(124, 124).addBox(-7f, 0f, -8f, 14f, 2f, 16f)
                .texOffs(184, 124).addBox(-7f, 4f, -18f, 14f, 9f, 8f)
                .texOffs(26, 151).addBox(-6f, 13f, -18f, 12f, 3f, 5f)
                .texOffs(0, 151).addBox(-5f, 6f, -21f, 10f, 7f, 3f)
                .texOffs(68, 151).addBox(-2f, 16f, -16f, 4f, 3f, 4f)
                .texOffs(54, 124).addBox(-5f, -4f, -4f, 10f, 4f, 16f)
                .texOffs(196, 161).addBox(-4.5f, -3f, -5f, 9f, 2f, 1f)
                .texOffs(108, 151).addBox(2f, -3f, 12f, 2f, 2f, 3f)
                .texOffs(108, 151).addBox(-4f, -3f, 12f, 2f, 2f, 3f)
                // rotor mast
                .texOffs(84, 151).addBox(-1f, -8f, 0f, 2f, 4f, 2f)
                // boom
                .texOffs(0, 93).addBox(-2.5f, 4f, 10f, 5f, 5f, 26f)
                .texOffs(0, 124).addBox(-1.5f, 5f, 36f, 3f, 3f, 24f)
                // tail fin
                .texOffs(106, 124).addBox(-0.5f, -6f, 54f, 1f, 12f, 8f)
                .texOffs(118, 151).addBox(-7f, 6f, 48f, 14f, 1f, 4f)
                .texOffs(216, 161).addBox(-0.5f, -7f, 60f, 1f, 1f, 1f),
            PartPose.ZERO);

        // The mast spans x -1..1 and z 0..2, so its axis is at x 0, z 1, matching this pivot. The
        // hub's 2-high box runs from -10 to -8, sitting on the mast top at -8, and each 92-long
        // blade reaches 46 either side.
        r.addOrReplaceChild("rotor", CubeListBuilder.create()
                .texOffs(92, 151).addBox(-2f, -1f, -2f, 4f, 2f, 4f)
                .texOffs(0, 161).addBox(-46f, -0.5f, -1.5f, 92f, 1f, 3f)
                .texOffs(0, 0).addBox(-1.5f, -0.6f, -46f, 3f, 1f, 92f),
            PartPose.offset(0f, -9f, 1f));

        // The fin is centred on z 58 and spans x -0.5..0.5; this pivot keeps that z and moves 2.5
        // out to the side, with the blade running 8 above and below it.
        r.addOrReplaceChild("tail_rotor", CubeListBuilder.create()
                .texOffs(190, 161).addBox(0f, -1f, -1f, 1f, 2f, 2f)
                .texOffs(228, 124).addBox(0.4f, -8f, -0.5f, 1f, 16f, 1f),
            PartPose.offset(2.5f, -2f, 58f));

        // Box UVs take 2*(width+depth) by depth+height, so the Z blade at (0,0) fills u up to
        // 2*(3+92)=190 and v up to 92+1=93. Those are exactly where the skids (190,0) and the boom
        // (0,93) begin.
        return LayerDefinition.create(mesh, 256, 256);
    }
}
