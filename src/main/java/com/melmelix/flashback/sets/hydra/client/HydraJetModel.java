/*
 * Builds the jet's geometry as a 128×64-textured layer with four root parts named body, gear, glow
 * and flame, then binds a model part built from that layer to one field per part. createLayer
 * produces the definition; the constructor expects a root made from it, because it looks each part
 * up by those same names. Body, gear and glow share the CENTRE_Z offset, while the flame has its
 * own pivot at the nozzle so it can be posed on its own.
 */
package com.melmelix.flashback.sets.hydra.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Hydra Jet model on a 128×64 texture sheet.
 *
 * Nose at −Z, tail and exhaust at +Z.
 */
public final class HydraJetModel {

    /** Ground plane: bottom of the landing gear. */
    public static final float GROUND = 24f;
    /** Local-Z offset of the body, gear and glow parts. */
    public static final float CENTRE_Z = 0f;

    /**
     * The parts are kept separate so a caller can draw, hide or pose each one apart from the rest.
     */
    public final ModelPart body;
    public final ModelPart gear;
    public final ModelPart glow;
    /**
     * The flame pivots at (0, 15.5, 25), the rear face of the nozzle box (z 23 to 25), and its box
     * runs 6 units along +Z from there, so rotating or scaling it keeps its base on the nozzle.
     * Its offset does not use CENTRE_Z, so changing that constant would move the other parts away
     * from it.
     */
    public final ModelPart flame;

    public HydraJetModel(ModelPart root) {
        // These names must match the ones given in createLayer exactly.
        this.body = root.getChild("body");
        this.gear = root.getChild("gear");
        this.glow = root.getChild("glow");
        this.flame = root.getChild("flame");
    }

    /**
     * The wheels' lowest faces are at y 24 (nose wheel 22 + 2, main wheels 21 + 3), which matches
     * GROUND.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // Minecraft model space points y down, so the fin (y 3 to 14) sits above the fuselage (y
        // 13 to 20). Each box uses a texture area of 2·(width + depth) by height + depth pixels:
        // the fuselage's 7×7×18 box at (0,0) takes 50×25, which is why other boxes start at u 50
        // and v 25. Mirrored pairs reuse one offset and place the left box at x = −(right x +
        // width), e.g. 3.5 to 9.5 and −9.5 to −3.5.
        r.addOrReplaceChild("body", CubeListBuilder.create()
                        // Nose, tapering towards −Z.
                        .texOffs(60, 51).addBox(-1f, 15f, -28f, 2f, 2f, 3f)
                        .texOffs(62, 40).addBox(-2f, 14f, -25f, 4f, 4f, 5f)
                        .texOffs(50, 0).addBox(-3f, 13f, -20f, 6f, 6f, 10f)
                        .texOffs(16, 25).addBox(-3f, 15f, -10f, 6f, 4f, 9f)
                        .texOffs(42, 40).addBox(2f, 14f, -10f, 1f, 1f, 9f)
                        .texOffs(42, 40).addBox(-3f, 14f, -10f, 1f, 1f, 9f)
                        .texOffs(112, 51).addBox(-3f, 11f, -11f, 6f, 3f, 1f)
                        .texOffs(70, 51).addBox(-2f, 11f, -2f, 4f, 4f, 1f)
                        // Main fuselage.
                        .texOffs(0, 0).addBox(-3.5f, 13f, -1f, 7f, 7f, 18f)
                        .texOffs(46, 25).addBox(-2.5f, 10f, 0f, 5f, 3f, 10f)
                        // Tail section and exhaust nozzle.
                        .texOffs(0, 40).addBox(-2.5f, 14f, 17f, 5f, 5f, 6f)
                        .texOffs(80, 51).addBox(-1.5f, 15f, 23f, 3f, 3f, 2f)
                        // Wings, stepped outwards, mirrored left and right.
                        .texOffs(82, 0).addBox(3.5f, 17f, -4f, 6f, 1f, 14f)
                        .texOffs(82, 0).addBox(-9.5f, 17f, -4f, 6f, 1f, 14f)
                        .texOffs(76, 25).addBox(9.5f, 17f, 0f, 5f, 1f, 11f)
                        .texOffs(76, 25).addBox(-14.5f, 17f, 0f, 5f, 1f, 11f)
                        .texOffs(80, 40).addBox(14.5f, 17f, 4f, 4f, 1f, 7f)
                        .texOffs(80, 40).addBox(-18.5f, 17f, 4f, 4f, 1f, 7f)
                        .texOffs(22, 40).addBox(18.5f, 16f, 3f, 1f, 2f, 9f)
                        .texOffs(22, 40).addBox(-19.5f, 16f, 3f, 1f, 2f, 9f)
                        .texOffs(38, 51).addBox(5f, 17.5f, -9f, 1f, 1f, 5f)
                        .texOffs(38, 51).addBox(-6f, 17.5f, -9f, 1f, 1f, 5f)
                        // Tailplanes.
                        .texOffs(16, 51).addBox(2.5f, 15f, 16f, 5f, 1f, 6f)
                        .texOffs(16, 51).addBox(-7.5f, 15f, 16f, 5f, 1f, 6f)
                        .texOffs(90, 51).addBox(7.5f, 15f, 19f, 3f, 1f, 4f)
                        .texOffs(90, 51).addBox(-10.5f, 15f, 19f, 3f, 1f, 4f)
                        // Vertical fin.
                        .texOffs(0, 25).addBox(-0.5f, 6f, 15f, 1f, 8f, 7f)
                        .texOffs(102, 40).addBox(-0.5f, 3f, 19f, 1f, 3f, 5f),
                PartPose.offset(0f, 0f, CENTRE_Z));

        // Landing gear: nose strut and wheel, two main struts and wheels.
        r.addOrReplaceChild("gear", CubeListBuilder.create()
                        .texOffs(104, 51).addBox(-0.5f, 19f, -18f, 1f, 4f, 1f)
                        .texOffs(0, 59).addBox(-1f, 22f, -19f, 2f, 2f, 2f)
                        .texOffs(108, 51).addBox(4.5f, 18f, 3f, 1f, 4f, 1f)
                        .texOffs(108, 51).addBox(-5.5f, 18f, 3f, 1f, 4f, 1f)
                        .texOffs(50, 51).addBox(4f, 21f, 2f, 2f, 3f, 3f)
                        .texOffs(50, 51).addBox(-6f, 21f, 2f, 2f, 3f, 3f),
                PartPose.offset(0f, 0f, CENTRE_Z));

        // Glow plate at the back of the exhaust nozzle.
        r.addOrReplaceChild("glow", CubeListBuilder.create()
                        .texOffs(8, 59).addBox(-1f, 15.5f, 24.5f, 2f, 2f, 1f),
                PartPose.offset(0f, 0f, CENTRE_Z));

        // Exhaust flame, pivoted at the nozzle.
        r.addOrReplaceChild("flame", CubeListBuilder.create()
                        .texOffs(0, 51).addBox(-1f, -1f, 0f, 2f, 2f, 6f),
                PartPose.offset(0f, 15.5f, 25f));

        // The texture is 128 by 64 pixels; the lowest area, at v 59 for a 2×2×2 box, ends at v 63.
        return LayerDefinition.create(mesh, 128, 64);
    }
}
