/*
 * Builds the spaceship's mesh definition and pulls its four named parts back out of a baked root.
 * createLayer adds the root children hull, glass, gear and glow, all at PartPose.ZERO, so their
 * box coordinates are already model space; the constructor finds the same children by name and
 * exposes them as fields. The public constants give model-space spots that match boxes defined
 * here.
 */
package com.melmelix.space.ship.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Hull mesh for the spaceship: an opaque hull, a translucent canopy, the
 * landing gear and the glowing nozzle and light plates, on a 256x256 texture.
 * The nose points towards -Z.
 */
public final class SpaceshipModel {

    /** Model-space Y of the pivot. */
    public static final float PIVOT_Y = 12f;

    /** Where the nozzle sprites sit, in model space. */
    public static final float NOZZLE_X = 9f;
    /**
     * X 9 and Y 10.5 are the centre of the right nozzle glow plate, whose box spans x 7 to 11 and
     * y 8 to 13; the left plate mirrors it at x -9.
     */
    public static final float NOZZLE_Y = 10.5f;
    /**
     * The glow plates start at z 37.5 and are 1 deep, so z 38.5 is their rear face.
     */
    public static final float NOZZLE_Z = 38.5f;

    /** How far the landing gear travels between stowed and deployed. */
    public static final float GEAR_TRAVEL = 7f;


    /**
     * A negative deformation shrinks each canopy box by 0.05 on every side, so canopy faces that
     * lie on hull faces, such as the plane y 6, end up just inside rather than in the same plane.
     */
    private static final CubeDeformation GLASS = new CubeDeformation(-0.05f);

    public final ModelPart hull;      // everything but the glass: opaque
    public final ModelPart glass;     // canopy: translucent
    public final ModelPart gear;      // landing gear
    public final ModelPart glow;      // nozzle and light plates

    /**
     * The root must come from a layer built by createLayer, since each getChild call looks a part
     * up by name and throws if it is missing; renaming a part there means renaming it here too.
     */
    public SpaceshipModel(ModelPart root) {
        this.hull = root.getChild("hull");
        this.glass = root.getChild("glass");
        this.gear = root.getChild("gear");
        this.glow = root.getChild("glow");
    }

    /**
     * Mirrored pairs share one texOffs: mirror() flips the UVs for the right-hand box, and
     * mirror(false) must follow the left-hand box, or every later box would stay mirrored.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // -- hull (opaque) --
        r.addOrReplaceChild("hull", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9f, 10f, -26f, 18f, 6f, 52f)
                .texOffs(144, 87).addBox(-7f, 10f, -38f, 14f, 6f, 12f)
                .texOffs(194, 109).addBox(-4f, 11f, -46f, 8f, 4f, 8f)
                .texOffs(168, 126).addBox(-1f, 12f, -51f, 2f, 2f, 5f)
                .texOffs(28, 87).addBox(-7f, 6f, -30f, 14f, 4f, 16f)
                .texOffs(192, 126).addBox(-5f, 5f, -15f, 10f, 2f, 2f)
                .texOffs(56, 58).addBox(7f, 6f, -14f, 2f, 4f, 24f).mirror()
                .addBox(-9f, 6f, -14f, 2f, 4f, 24f).mirror(false)
                .texOffs(74, 109).addBox(-7f, 4f, 10f, 14f, 6f, 10f)
                .texOffs(0, 109).addBox(-5f, 5f, 20f, 10f, 5f, 12f)
                .texOffs(0, 58).addBox(5f, 6f, 14f, 8f, 9f, 20f).mirror()
                .addBox(-13f, 6f, 14f, 8f, 9f, 20f).mirror(false)
                .texOffs(32, 126).addBox(6f, 7f, 34f, 6f, 7f, 4f).mirror()
                .addBox(-12f, 7f, 34f, 6f, 7f, 4f).mirror(false)
                .texOffs(108, 58).addBox(9f, 12f, -6f, 13f, 2f, 26f).mirror()
                .addBox(-22f, 12f, -6f, 13f, 2f, 26f).mirror(false)
                .texOffs(88, 87).addBox(22f, 12f, 2f, 10f, 2f, 18f).mirror()
                .addBox(-32f, 12f, 2f, 10f, 2f, 18f).mirror(false)
                .texOffs(122, 109).addBox(32f, 12f, 8f, 4f, 2f, 12f).mirror()
                .addBox(-36f, 12f, 8f, 4f, 2f, 12f).mirror(false)
                .texOffs(186, 58).addBox(33f, 9f, -4f, 4f, 3f, 22f).mirror()
                .addBox(-37f, 9f, -4f, 4f, 3f, 22f).mirror(false)
                .texOffs(52, 126).addBox(34f, 10f, -14f, 2f, 1f, 10f).mirror()
                .addBox(-36f, 10f, -14f, 2f, 1f, 10f).mirror(false)
                .texOffs(0, 87).addBox(8f, -4f, 22f, 2f, 10f, 12f).mirror()
                .addBox(-10f, -4f, 22f, 2f, 10f, 12f).mirror(false)
                .texOffs(100, 126).addBox(7f, 11f, -32f, 8f, 1f, 8f).mirror()
                .addBox(-15f, 11f, -32f, 8f, 1f, 8f).mirror(false)
                .texOffs(44, 109).addBox(9f, 7f, -10f, 3f, 5f, 12f).mirror()
                .addBox(-12f, 7f, -10f, 3f, 5f, 12f).mirror(false)
                .texOffs(154, 109).addBox(-4f, -1f, -3f, 8f, 11f, 2f)
                .texOffs(174, 109).addBox(-4f, -1f, 8f, 8f, 11f, 2f),
                PartPose.ZERO);

        // -- canopy (translucent) --
        r.addOrReplaceChild("glass", CubeListBuilder.create()
                .texOffs(140, 0).addBox(-7f, -7f, -13f, 14f, 13f, 22f, GLASS)
                .texOffs(0, 126).addBox(-6f, -2f, -17f, 12f, 8f, 4f, GLASS)
                .texOffs(196, 87).addBox(-5f, -9f, -10f, 10f, 2f, 16f, GLASS),
                PartPose.ZERO);

        // -- landing gear --
        r.addOrReplaceChild("gear", CubeListBuilder.create()
                .texOffs(132, 126).addBox(-1f, 16f, -31f, 2f, 6f, 2f)            // nose leg strut
                .texOffs(140, 126).addBox(-2f, 22f, -33f, 4f, 2f, 6f)            // nose foot
                .texOffs(160, 126).addBox(5f, 16f, 10f, 2f, 6f, 2f).mirror()
                .addBox(-7f, 16f, 10f, 2f, 6f, 2f).mirror(false)// rear struts
                .texOffs(76, 126).addBox(4f, 22f, 7f, 4f, 2f, 8f).mirror()
                .addBox(-8f, 22f, 7f, 4f, 2f, 8f).mirror(false), // rear pads
                PartPose.ZERO);

        // Recon lights sit at x 36 to 37 on each side, just outside the outermost hull boxes.
        r.addOrReplaceChild("glow", CubeListBuilder.create()
                .texOffs(182, 126).addBox(7f, 8f, 37.5f, 4f, 5f, 1f).mirror()
                .addBox(-11f, 8f, 37.5f, 4f, 5f, 1f).mirror(false)// nozzle glow plates
                .texOffs(216, 126).addBox(36f, 12f, 16f, 1f, 1f, 3f)     // recon light
                .texOffs(224, 126).addBox(-37f, 12f, 16f, 1f, 1f, 3f),   // recon light
                PartPose.ZERO);

        // Each texOffs plus its box's unwrapped size must fit in 256x256; the first hull box
        // unwraps to 2*(18+52) = 140 by 52+6 = 58 from (0,0), which is why the next row of offsets
        // starts at y 58.
        return LayerDefinition.create(mesh, 256, 256);
    }
}
