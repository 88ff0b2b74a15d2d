package com.melmelix.ironman.raid.vehicle.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Fighter jet model in model units, nose toward -Z. Three rigid parts: the
 * body plus one part for each of the two missiles, so a missile can be
 * hidden once it has been fired.
 */
public final class FighterJetModel {

    /** Body centre height, model units. */
    public static final float CENTRE_Y = 14f;

    /** Body centre along the length, model units. */
    public static final float CENTRE_Z = -7f;

    /** Afterburner flame origin, model units. */
    public static final float NOZZLE_Y = 15f;
    /**
     * Flame origin sits at the rear face of the nozzle box, which runs from z 28 to 32.
     */
    public static final float NOZZLE_Z = 32f;

    /** Nose gun muzzle, model units. */
    public static final float GUN_X = 3f;
    public static final float GUN_Y = 13f;
    /**
     * Muzzle just off centre at the nose; the renderer divides these by 16 to get blocks.
     */
    public static final float GUN_Z = -34f;

    public final ModelPart body;
    /**
     * Port missile, drawn while two missiles remain.
     */
    public final ModelPart aamPort;
    /**
     * Starboard missile, the last one left, drawn while at least one remains.
     */
    public final ModelPart aamStbd;

    /**
     * Child names must match those in createLayer, or the lookup fails.
     */
    public FighterJetModel(ModelPart root) {
        this.body = root.getChild("body");
        this.aamPort = root.getChild("aam_port");
        this.aamStbd = root.getChild("aam_stbd");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("body", CubeListBuilder.create()
                // nose tip
                .texOffs(230, 65).addBox(-1, 13, -46, 2, 2, 4)
                // nose
                .texOffs(130, 65).addBox(-2, 12, -42, 4, 4, 6)
                // forward fuselage
                .texOffs(182, 0).addBox(-3, 11, -36, 6, 6, 12)
                // main fuselage
                .texOffs(0, 0).addBox(-4, 11, -24, 8, 7, 40)
                // canopy and spine
                .texOffs(28, 65).addBox(-2, 8, -31, 4, 3, 10)
                .texOffs(0, 47).addBox(-2, 9, -21, 4, 2, 16)
                // belly
                .texOffs(40, 47).addBox(-3, 18, -20, 6, 4, 14)
                // rear fuselage and nozzle
                .texOffs(80, 47).addBox(-3, 12, 16, 6, 6, 12)
                .texOffs(178, 65).addBox(-2, 13, 28, 4, 4, 4)
                // wings, root to tip, and wingtip rails
                .texOffs(116, 47).addBox(4, 15, -24, 2, 1, 14).addBox(-6, 15, -24, 2, 1, 14)
                .texOffs(126, 0).addBox(4, 15, -12, 8, 1, 20).addBox(-12, 15, -12, 8, 1, 20)
                .texOffs(148, 47).addBox(12, 15, -6, 6, 1, 14).addBox(-18, 15, -6, 6, 1, 14)
                .texOffs(150, 65).addBox(18, 15, -1, 5, 1, 9).addBox(-23, 15, -1, 5, 1, 9)
                .texOffs(0, 79).addBox(23, 15, 3, 4, 1, 5).addBox(-27, 15, 3, 4, 1, 5)
                .texOffs(56, 65).addBox(27, 14, -1, 2, 2, 10).addBox(-29, 14, -1, 2, 2, 10)
                // missile pylons
                .texOffs(216, 65).addBox(12.5F, 16, -5, 1, 1, 6)
                .texOffs(216, 65).addBox(-13.5F, 16, -5, 1, 1, 6)
                // vertical fin
                .texOffs(96, 0).addBox(-1, 3, 17, 2, 9, 13)
                .texOffs(188, 47).addBox(-1, -2, 21, 2, 5, 10)
                .texOffs(80, 65).addBox(-1, -6, 25, 2, 4, 7)
                // horizontal tailplanes
                .texOffs(98, 65).addBox(3, 15, 22, 6, 1, 10).addBox(-9, 15, 22, 6, 1, 10)
                .texOffs(194, 65).addBox(9, 15, 25, 4, 1, 7).addBox(-13, 15, 25, 4, 1, 7)
                .texOffs(18, 79).addBox(13, 15, 28, 2, 1, 4).addBox(-15, 15, 28, 2, 1, 4),
                PartPose.ZERO);
        // Missiles, separate parts so each can be hidden once fired.
        r.addOrReplaceChild("aam_port", CubeListBuilder.create()
                .texOffs(212, 47).addBox(12, 17, -8, 2, 2, 12),
                PartPose.ZERO);
        // The port and starboard missiles mirror each other across x = 0, matching the pylons at x
        // 12.5 and -13.5.
        r.addOrReplaceChild("aam_stbd", CubeListBuilder.create()
                .texOffs(0, 65).addBox(-14, 17, -8, 2, 2, 12),
                PartPose.ZERO);
        // Texture size 256x128 must match the atlas the texOffs values were laid out for.
        return LayerDefinition.create(mesh, 256, 128);
    }
}
