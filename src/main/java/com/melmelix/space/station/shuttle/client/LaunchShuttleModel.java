/*
 * Builds the launch shuttle's geometry and gives access to its baked parts. createLayer describes
 * one hull part, four leg parts and one flame part on a 128 by 256 texture, and the constructor
 * looks the baked parts up again under the same child names, so any name changed in one place must
 * be changed in the other. The hull and legs carry the shell, while the flame is a separate part
 * so a renderer can scale and draw it on its own.
 */
package com.melmelix.space.station.shuttle.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The launch shuttle model: a hull with side pods and landing pads, four legs,
 * and a separate flame part for the engine plume.
 */
public final class LaunchShuttleModel {
    /**
     * Key under which createLayer is registered and later baked. "main" is the layer name within
     * the shuttle's model location.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("launch_shuttle"), "main");

    /** Model height in pixels, from the base to the tip. */
    public static final int HEIGHT = 78;

    public final ModelPart root;
    public final ModelPart hull;
    public final ModelPart flame;
    public final ModelPart[] legs; // NE, SE, SW, NW

    public LaunchShuttleModel(ModelPart root) {
        this.root = root;
        this.hull = root.getChild("hull");
        this.flame = root.getChild("flame");
        // The array order NE, SE, SW, NW follows the child names. Callers that only loop over the
        // legs do not depend on it.
        this.legs = new ModelPart[]{
                root.getChild("leg_ne"), root.getChild("leg_se"),
                root.getChild("leg_sw"), root.getChild("leg_nw")
        };
    }

    /**
     * Units are pixels, and negative Y is up because model space is Y-down. The top box spans Y
     * from -78 to -71, so the model is 78 pixels tall above its origin, which matches HEIGHT.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition p = mesh.getRoot();

        // Every shell box sits in one part with a zero pose, so they all move together. Each
        // texOffs picks the UV corner of the box that follows it. The body spans X from -9 to 9
        // and the pods from 10 to 16, so the struts from 8.5 to 10.5 overlap both and bridge the
        // gap. The landing pads span Y from -1.5 to 0, so they rest on the base plane at the four
        // corners.
        p.addOrReplaceChild("hull", CubeListBuilder.create()
                // engine section
                .texOffs(64, 124).addBox(-6f, -6f, -6f, 12, 2, 12)
                .texOffs(24, 124).addBox(-5f, -12f, -5f, 10, 6, 10)
                .texOffs(24, 141).addBox(-4f, -14f, -4f, 8, 2, 8)
                // body with rims
                .texOffs(0, 78).addBox(-10f, -18f, -10f, 20, 4, 20)
                .texOffs(0, 0).addBox(-9f, -46f, -9f, 18, 28, 18)
                .texOffs(0, 102).addBox(-10f, -48f, -10f, 20, 2, 20)
                // tapered nose and tip
                .texOffs(32, 46).addBox(-8f, -60f, -8f, 16, 12, 16)
                .texOffs(80, 102).addBox(-6f, -66f, -6f, 12, 6, 12)
                .texOffs(0, 141).addBox(-3f, -71f, -3f, 6, 5, 6)
                .texOffs(56, 141).addBox(-0.5f, -78f, -0.5f, 1, 7, 1)
                // front panel and step
                .texOffs(112, 124).addBox(-3.5f, -34f, -9.5f, 7, 12, 1)
                .texOffs(104, 152).addBox(-3f, -19.5f, -11.5f, 6, 1, 3)
                // side pods with caps and struts
                .texOffs(72, 0).addBox(10f, -38f, -3f, 6, 26, 6)
                .texOffs(60, 141).addBox(11f, -42f, -2f, 4, 4, 4)
                .texOffs(92, 141).addBox(11f, -12f, -2f, 4, 3, 4)
                .texOffs(0, 159).addBox(8.5f, -35f, -1f, 2, 2, 2)
                .texOffs(8, 159).addBox(8.5f, -19f, -1f, 2, 2, 2)
                .texOffs(96, 0).addBox(-16f, -38f, -3f, 6, 26, 6)
                .texOffs(76, 141).addBox(-15f, -42f, -2f, 4, 4, 4)
                .texOffs(108, 141).addBox(-15f, -12f, -2f, 4, 3, 4)
                .texOffs(16, 159).addBox(-10.5f, -35f, -1f, 2, 2, 2)
                .texOffs(24, 159).addBox(-10.5f, -19f, -1f, 2, 2, 2)
                // rear fin
                .texOffs(96, 46).addBox(-1f, -32f, 8.5f, 2, 18, 6.5f)
                // side blocks on the nose
                .texOffs(0, 152).addBox(7.5f, -56f, -1.5f, 3, 4, 3)
                .texOffs(12, 152).addBox(-10.5f, -56f, -1.5f, 3, 4, 3)
                // landing pads
                .texOffs(24, 152).addBox(9f, -1.5f, -14f, 5, 1.5f, 5)
                .texOffs(44, 152).addBox(9f, -1.5f, 9f, 5, 1.5f, 5)
                .texOffs(64, 152).addBox(-14f, -1.5f, 9f, 5, 1.5f, 5)
                .texOffs(84, 152).addBox(-14f, -1.5f, -14f, 5, 1.5f, 5),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0f));
        // legs hang from their top pivots, splayed outward
        p.addOrReplaceChild("leg_ne", CubeListBuilder.create()
                .texOffs(80, 78).addBox(-1f, 0f, -1f, 2, 21, 2),
                PartPose.offsetAndRotation(6.5f, -19f, -6.5f, 0.3563f, 2.3562f, 0f));
        // Each leg pivots at a corner (plus or minus 6.5 pixels) 19 pixels up and hangs 21 pixels
        // down from there. A Y rotation of 0.7854 or 2.3562 radians (45 or 135 degrees) points it
        // along its diagonal, and an X rotation of 0.3563 radians, about 20.4 degrees, tilts it.
        p.addOrReplaceChild("leg_se", CubeListBuilder.create()
                .texOffs(88, 78).addBox(-1f, 0f, -1f, 2, 21, 2),
                PartPose.offsetAndRotation(6.5f, -19f, 6.5f, 0.3563f, 0.7854f, 0f));
        p.addOrReplaceChild("leg_sw", CubeListBuilder.create()
                .texOffs(96, 78).addBox(-1f, 0f, -1f, 2, 21, 2),
                PartPose.offsetAndRotation(-6.5f, -19f, 6.5f, 0.3563f, -0.7854f, 0f));
        p.addOrReplaceChild("leg_nw", CubeListBuilder.create()
                .texOffs(104, 78).addBox(-1f, 0f, -1f, 2, 21, 2),
                PartPose.offsetAndRotation(-6.5f, -19f, -6.5f, 0.3563f, -2.3562f, 0f));

        // The main plume spans Y from -4 to 20, so it starts 4 pixels up inside the engine and
        // reaches 20 pixels below the base. The side plumes, centred at X plus or minus 13, sit
        // under the pods.
        p.addOrReplaceChild("flame", CubeListBuilder.create()
                // main plume
                .texOffs(0, 46).addBox(-4f, -4f, -4f, 8, 24, 8)
                // side pod plumes
                .texOffs(0, 124).addBox(11.5f, -9f, -1.5f, 3, 14, 3)
                .texOffs(12, 124).addBox(-14.5f, -9f, -1.5f, 3, 14, 3),
                PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0f));

        // UVs are computed against these sizes, so the shell and glow texture sheets are laid out
        // at 128 by 256. The highest texOffs rows, at 159, fit within this height.
        return LayerDefinition.create(mesh, 128, 256);
    }
}
