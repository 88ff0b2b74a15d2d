package com.melmelix.quantum.realm.chronopolis.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Chronopolis soldier's shape: a humanoid made of plates, with a helmet, a plated torso and
 * skirt, two-part arms, plated legs and a rifle.
 */
public final class SoldierMesh {
    /**
     * Holds only static data and a factory; not instantiable.
     */
    private SoldierMesh() {}

    /** Texture size in texels. */
    public static final int TEX_W = 64;
    /**
     * Every texOffs below must fit within this 64x64 sheet, and the baked UVs are scaled by these
     * values.
     */
    public static final int TEX_H = 64;

    /**
     * Used as a height in blocks elsewhere, not derived from the boxes here.
     */
    public static final float HEIGHT = 2.5f;

    /**
     * Part names here are the keys SoldierModel looks up with getChild, so renaming one breaks
     * that lookup.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // --- Torso: waist, breastplate, chest, neck ring, skirt plates and flank plates. ---
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 29).mirror(false).addBox(-4.0f, -1.5f, -2.5f, 8.0f, 3.0f, 4.5f)     // waist
                .texOffs(0, 45).mirror(false).addBox(-3.0f, -5.0f, -2.0f, 6.0f, 3.5f, 3.5f)     // breastplate
                .texOffs(0, 18).mirror(false).addBox(-4.5f, -11.5f, -2.5f, 9.0f, 6.5f, 4.5f)    // chest
                .texOffs(52, 45).mirror(false).addBox(-1.5f, -13.0f, -1.5f, 3.0f, 1.5f, 3.0f)   // gorget / neck ring
                .texOffs(27, 18).mirror(false).addBox(-2.0f, 1.0f, -3.0f, 4.0f, 10.5f, 0.5f)    // skirt, front, long
                .texOffs(54, 29).mirror(false).addBox(-2.0f, 1.0f, 2.0f, 4.0f, 7.0f, 0.5f)      // skirt, back, short
                .texOffs(50, 0).mirror(false).addBox(-4.5f, 0.5f, -2.0f, 0.5f, 8.0f, 3.5f)      // flank plate, left
                .texOffs(50, 0).mirror().addBox(4.0f, 0.5f, -2.0f, 0.5f, 8.0f, 3.5f),           // flank plate, right
            PartPose.offset(0f, 6f, 0f));

        // --- Helmet. ---
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(22, 0).addBox(-3.5f, -6.5f, -3.5f, 7.0f, 5.0f, 7.0f)                   // helm shell
                .texOffs(28, 37).addBox(-2.75f, -1.5f, -2.75f, 5.5f, 1.5f, 5.5f)               // lower rim
                .texOffs(4, 37).addBox(-3.0f, -7.5f, -3.0f, 6.0f, 1.0f, 6.0f)                   // top plate
                .texOffs(34, 45).addBox(-2.25f, -8.5f, -2.25f, 4.5f, 1.0f, 4.5f),               // crest
            PartPose.offset(0f, -7f, 0f));

        // --- Arms: shoulder plate and upper arm, with a child forearm. ---
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(19, 45).addBox(-1.75f, -1.5f, -2.25f, 3.5f, 2.5f, 4.0f)               // shoulder plate
                .texOffs(44, 29).addBox(-1.25f, 1.5f, -1.5f, 2.5f, 5.5f, 2.5f),                // upper arm
            PartPose.offset(-6.25f, -4.5f, 0f));
        // The right forearm box extends upward from its pivot (y -7 to 0) while the left one hangs
        // down (0 to 7.5), so a forearm rotation of pi flips the right one to point down.
        rightArm.addOrReplaceChild("right_fore", CubeListBuilder.create()
            .texOffs(36, 18).addBox(-1.25f, -7.0f, -2.5f, 2.5f, 7.0f, 2.5f),
            PartPose.offset(0f, 7f, -1.5f));

        // The left arm reuses the right arm's texture regions, mirrored, so both share one area of
        // the sheet.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(19, 45).mirror().addBox(-1.75f, -1.5f, -2.25f, 3.5f, 2.5f, 4.0f)
                .texOffs(44, 29).mirror().addBox(-1.25f, 1.5f, -1.5f, 2.5f, 5.5f, 2.5f),
            PartPose.offset(6.25f, -4.5f, 0f));
        // Unlike right_fore, this box already hangs below the elbow pivot.
        leftArm.addOrReplaceChild("left_fore", CubeListBuilder.create()
            .texOffs(46, 18).addBox(-1.25f, 0.0f, -1.25f, 2.5f, 7.5f, 2.5f),
            PartPose.offset(0f, 7f, -0.25f));

        // --- Legs: one long plate each, with a boot. ---
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.75f, 0f, -1.75f, 3.5f, 14.5f, 3.5f)                   // thigh + shin, one plate
                .texOffs(25, 29).addBox(-2.0f, 14.5f, -3.5f, 4.0f, 2.0f, 5.5f),                // boot
            PartPose.offset(-2f, 7.5f, 0f));
        // The left leg mirrors the right leg's texture; the offsets differ only in the sign of x.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(0, 0).mirror().addBox(-1.75f, 0f, -1.75f, 3.5f, 14.5f, 3.5f)
                .texOffs(25, 29).mirror().addBox(-2.0f, 14.5f, -3.5f, 4.0f, 2.0f, 5.5f),
            PartPose.offset(2f, 7.5f, 0f));

        // --- The rifle, held upright on the right side. ---
        root.addOrReplaceChild("rifle", CubeListBuilder.create()
                .texOffs(14, 0).addBox(-0.75f, -6.0f, -1.5f, 1.5f, 10.0f, 2.5f)                // stock + receiver
                .texOffs(0, 37).addBox(-0.5f, -13.0f, -0.75f, 1.0f, 7.0f, 1.0f),               // barrel
            PartPose.offset(-6.25f, -3.0f, -5f));

        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
}
