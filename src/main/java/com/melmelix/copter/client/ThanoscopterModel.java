package com.melmelix.copter.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Thanoscopter, as four top-level parts: a static hull body, a separate
 * glass shell that is drawn translucent, the top rotor (a hub with the blades
 * as its child) and the tail rotor.
 *
 * <p>The model is authored upside-down; the renderer flips it at draw time and
 * spins the two rotor parts.
 */
public final class ThanoscopterModel {

    public final ModelPart hull;
    public final ModelPart glass;
    public final ModelPart rotor;
    public final ModelPart blades;
    public final ModelPart tailRotor;

    /**
     * The child names must match those given in createLayer. "blades" is looked up under the
     * rotor, not the root, because it is added there as the rotor's child.
     */
    public ThanoscopterModel(ModelPart root) {
        this.hull = root.getChild("hull");
        this.glass = root.getChild("glass");
        this.rotor = root.getChild("rotor");
        this.blades = rotor.getChild("blades");
        this.tailRotor = root.getChild("tail_rotor");
    }

    // --- the blades' model geometry ---------------------------------------------
    /** Blade root height in model space. */
    public static final float BLADE_Y = -17.5f;
    /** Blade plane z in model space. */
    public static final float BLADE_Z = -1.0f;
    /** Blade reach from the mast. */
    public static final float BLADE_REACH = 27.0f;

    /**
     * The blade constants follow from the parts below. The rotor pivot is at y -16, z -1, and the
     * blade box spans y -2..-1 from it. That gives a blade plane at y -18..-17, centred on BLADE_Y
     * -17.5, with BLADE_Z -1.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("hull", CubeListBuilder.create()
                .texOffs(0, 38).addBox(-10f, 12f, -12f, 20f, 7f, 22f)
                .texOffs(116, 67).addBox(-8f, 13f, -15f, 16f, 6f, 3f)
                .texOffs(166, 38).addBox(-9f, -6f, 6f, 18f, 18f, 2f)
                .texOffs(56, 67).addBox(-6f, 0f, 2f, 12f, 12f, 2f)
                .texOffs(84, 38).addBox(-6f, -2f, 8f, 12f, 14f, 12f)
                .texOffs(178, 67).addBox(-2f, 2f, 20f, 4f, 4f, 2f)
                .texOffs(154, 67).addBox(-1f, -15f, -2f, 2f, 7f, 2f)
                // tail boom and fins
                .texOffs(144, 0).addBox(-2f, 1f, 20f, 4f, 4f, 26f)
                .texOffs(206, 38).addBox(-1f, -7f, 42f, 2f, 12f, 6f)
                .texOffs(190, 67).addBox(-7f, 2f, 38f, 14f, 1f, 4f)
                // skids, their front stubs and struts
                .texOffs(72, 0).addBox(9f, 22f, -18f, 2f, 2f, 34f)
                .addBox(-11f, 22f, -18f, 2f, 2f, 34f)
                .texOffs(226, 67).addBox(9f, 21f, -21f, 2f, 2f, 3f)
                .addBox(-11f, 21f, -21f, 2f, 2f, 3f)
                .texOffs(236, 67).addBox(9f, 19f, -9f, 1f, 3f, 1f).addBox(9f, 19f, 7f, 1f, 3f, 1f)
                .addBox(-10f, 19f, -9f, 1f, 3f, 1f).addBox(-10f, 19f, 7f, 1f, 3f, 1f),
                PartPose.ZERO);
        // The glass is its own part so it can be drawn with a translucent render
        // type. Shrunk by 0.1 so its faces do not z-fight with the hull's.
        CubeDeformation g = new CubeDeformation(-0.1f);
        // Every glass box takes the -0.1 deformation. A box added without it would sit flush with
        // the hull and z-fight.
        root.addOrReplaceChild("glass", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-9f, -8f, -12f, 18f, 20f, 18f, g)
                .texOffs(132, 38).addBox(-7f, -5f, -15f, 14f, 18f, 3f, g)
                .texOffs(0, 67).addBox(-7f, -10f, -10f, 14f, 2f, 14f, g),
                PartPose.ZERO);
        // The rotor pivots at the mast top, so every rotor rotation turns about it.
        PartDefinition rotor = root.addOrReplaceChild("rotor", CubeListBuilder.create()
                .texOffs(162, 67).addBox(-2f, -1f, -2f, 4f, 2f, 4f),
                PartPose.offset(0f, -16f, -1f));
        // One blade slab across the hub; a child of the rotor so it spins with it.
        rotor.addOrReplaceChild("blades", CubeListBuilder.create()
                .texOffs(0, 83).addBox(-BLADE_REACH, -2f, -1f, 2f * BLADE_REACH, 1f, 2f),
                PartPose.ZERO);
        // The hub spans local x -1..1, so it lands at model x 1..3, against the tail fin's +x face
        // at x 1. The blades sit at model x 3..4.
        root.addOrReplaceChild("tail_rotor", CubeListBuilder.create()
                // hub and two crossed blades
                .texOffs(240, 67).addBox(-1f, -1f, -1f, 2f, 2f, 2f)
                .texOffs(84, 67).addBox(1f, -6f, -1f, 1f, 12f, 2f)
                .texOffs(90, 67).addBox(1f, -1f, -6f, 1f, 2f, 12f),
                // the spin axis is the part's x axis
                PartPose.offset(2f, -1f, 45f));
        // The texture size must match the texture image. The largest offsets, such as 236,67 and
        // 226,67, need the 256 by 128 sheet.
        return LayerDefinition.create(mesh, 256, 128);
    }
}
