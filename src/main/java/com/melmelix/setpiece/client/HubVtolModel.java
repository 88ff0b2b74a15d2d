package com.melmelix.setpiece.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Utility VTOL for the hub: long fuselage, a rectangular wing with
 * outboard tips, side bay frames and canted twin tail fins.
 */
public final class HubVtolModel {

	/** Model-space Y of the ground contact plane. */
	public static final float GROUND = 24f;

	/**
	 * The fins are separate parts so that each can carry its own roll around its pivot.
	 */
	public final ModelPart body;
	public final ModelPart finL;
	public final ModelPart finR;

	/**
	 * These child names have to match the ones registered in createLayer.
	 */
	public HubVtolModel(ModelPart root) {
		this.body = root.getChild("body");
		this.finL = root.getChild("fin_l");
		this.finR = root.getChild("fin_r");
	}

	/**
	 * The main wheel boxes end at y 24, which puts them on GROUND. The nose faces -Z, and the fins
	 * sit on pivots near the tail.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition r = mesh.getRoot();

		// ---- body: fuselage, nose toward -z, wing, bay frames, landing gear ---
		r.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-12f, 4f, -28f, 24f, 12f, 64f)                     // fuselage tub
				.texOffs(148, 124).addBox(-10f, 6f, -40f, 20f, 10f, 12f)                 // cockpit block
				.texOffs(150, 150).addBox(-7f, 8f, -47f, 14f, 7f, 7f)                    // nose
				.texOffs(76, 124).addBox(-9f, 1f, -42f, 18f, 6f, 18f)                    // canopy
				.texOffs(140, 168).addBox(-10f, 2f, -25f, 20f, 3f, 2f)                   // forward bay rail
				.texOffs(0, 76).addBox(6f, -2f, -10f, 8f, 8f, 40f).texOffs(0, 76)
				.addBox(-14f, -2f, -10f, 8f, 8f, 40f)                                    // side bay frames
				.texOffs(108, 168).addBox(7f, -1f, -12f, 6f, 6f, 2f).texOffs(108, 168)
				.addBox(-13f, -1f, -12f, 6f, 6f, 2f)                                     // bay front caps
				.texOffs(72, 168).addBox(7f, -1f, 30f, 6f, 6f, 3f).texOffs(72, 168)
				.addBox(-13f, -1f, 30f, 6f, 6f, 3f)                                      // bay aft caps
				.texOffs(96, 76).addBox(12f, 9f, -12f, 12f, 3f, 34f)                     // wing root box
				.texOffs(96, 76).addBox(-24f, 9f, -12f, 12f, 3f, 34f)
				// main wings, stepping aft toward the tips
				.texOffs(0, 124).addBox(24f, 9f, -4f, 14f, 2f, 24f).texOffs(0, 124)
				.addBox(-38f, 9f, -4f, 14f, 2f, 24f)
				.texOffs(0, 150).addBox(38f, 9f, 4f, 12f, 2f, 16f).texOffs(0, 150)
				.addBox(-50f, 9f, 4f, 12f, 2f, 16f)
				.texOffs(212, 124).addBox(50f, 9f, 6f, 2f, 9f, 12f).texOffs(212, 124)
				.addBox(-52f, 9f, 6f, 2f, 9f, 12f)
				// wing root fairings
				.texOffs(192, 150).addBox(12f, 6f, -18f, 2f, 2f, 10f).texOffs(192, 150)
				.addBox(-14f, 6f, -18f, 2f, 2f, 10f)
				.texOffs(56, 150).addBox(12f, 6f, 2f, 1f, 4f, 12f).texOffs(56, 150)
				.addBox(-13f, 6f, 2f, 1f, 4f, 12f)
				.texOffs(82, 150).addBox(-10f, 15f, 22f, 20f, 2f, 14f)                   // rear floor
				.texOffs(0, 168).addBox(-10f, 6f, 36f, 20f, 8f, 4f)                      // aft module
				// landing gear: nose strut and wheel, main struts and wheels
				.texOffs(124, 168).addBox(-1f, 16f, -33f, 2f, 5f, 2f)
				.texOffs(90, 168).addBox(-2f, 20f, -35f, 4f, 4f, 5f)
				.texOffs(132, 168).addBox(9f, 16f, 6f, 2f, 5f, 2f)
				.texOffs(132, 168).addBox(-11f, 16f, 6f, 2f, 5f, 2f)
				.texOffs(48, 168).addBox(8f, 20f, 3f, 4f, 4f, 8f).texOffs(48, 168)
				.addBox(-12f, 20f, 3f, 4f, 4f, 8f)
				// wing-tip lights
				.texOffs(184, 168).addBox(51f, 8f, 10f, 1f, 1f, 2f)
				.texOffs(190, 168).addBox(-52f, 8f, 10f, 1f, 1f, 2f),
				PartPose.ZERO);

		// ---- fins: canted twin verticals ------------------------------------
		r.addOrReplaceChild("fin_l", CubeListBuilder.create()
				.texOffs(188, 76).addBox(-1f, -16f, 0f, 2f, 16f, 14f),
				PartPose.offsetAndRotation(7f, 3f, 22f, 0f, 0f, 0.4f));
		// This is the mirror of fin_l, with opposite x and roll. The ±0.4 rad roll cants the two
		// fins in opposite directions.
		r.addOrReplaceChild("fin_r", CubeListBuilder.create()
				.texOffs(220, 76).addBox(-1f, -16f, 0f, 2f, 16f, 14f),
				PartPose.offsetAndRotation(-7f, 3f, 22f, 0f, 0f, -0.4f));

		// The texture needs to be 256 by 256 to match these UV offsets.
		return LayerDefinition.create(mesh, 256, 256);
	}

}
