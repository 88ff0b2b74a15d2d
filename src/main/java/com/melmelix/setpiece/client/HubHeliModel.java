package com.melmelix.setpiece.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Utility helicopter for the hub: simple skid frame, an open cabin, a
 * two-blade main rotor and a tail rotor on a slim boom.
 */
public final class HubHeliModel {

	/** Model-space Y of the ground contact plane. */
	public static final float GROUND = 24f;

	/**
	 * Each field is a separate root child so the renderer can pose it independently; the rotors
	 * turn about their own part origins, not the body's.
	 */
	public final ModelPart body;
	public final ModelPart rotor;
	public final ModelPart tailRotor;

	/**
	 * The child names must match the names used in createLayer exactly, or getChild fails when the
	 * model is built.
	 */
	public HubHeliModel(ModelPart root) {
		this.body = root.getChild("body");
		this.rotor = root.getChild("rotor");
		this.tailRotor = root.getChild("tail_rotor");
	}

	/**
	 * Builds the mesh in model pixels, 16 to a block, with +Y down so the skid runners' undersides
	 * (22 + 2) sit on GROUND.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition r = mesh.getRoot();

		// ---- body: skids, open cabin, nose (-z), tail boom (+z)
		r.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 81).addBox(8f, 22f, -18f, 2f, 2f, 32f).texOffs(0, 81)
				.addBox(-10f, 22f, -18f, 2f, 2f, 32f)                                    // skid runners
				.texOffs(114, 156).addBox(8f, 20f, -20f, 2f, 2f, 2f).texOffs(114, 156)
				.addBox(-10f, 20f, -20f, 2f, 2f, 2f)                                     // skid tips
				.texOffs(74, 156).addBox(8.5f, 18f, -12f, 1f, 4f, 1f).texOffs(74, 156)
				.addBox(-9.5f, 18f, -12f, 1f, 4f, 1f)                                    // front skid struts
				.texOffs(78, 156).addBox(8.5f, 18f, 8f, 1f, 4f, 1f).texOffs(78, 156)
				.addBox(-9.5f, 18f, 8f, 1f, 4f, 1f)                                      // rear skid struts
				.texOffs(68, 81).addBox(-10f, 18f, -12f, 20f, 2f, 26f)                   // cabin floor
				.texOffs(170, 140).addBox(-8f, 15f, -5f, 16f, 3f, 4f)                    // front bench
				.texOffs(210, 140).addBox(-8f, 15f, 3f, 16f, 3f, 4f)                     // rear bench
				.texOffs(0, 140).addBox(-10f, 4f, 12f, 20f, 14f, 2f)                     // aft bulkhead
				.texOffs(160, 81).addBox(-10f, 2f, -12f, 20f, 2f, 26f)                   // cabin roof
				.texOffs(44, 140).addBox(9f, 4f, -12f, 1f, 14f, 1f).texOffs(44, 140)
				.addBox(-10f, 4f, -12f, 1f, 14f, 1f)                                     // nose corners
				.texOffs(48, 140).addBox(9f, 4f, 1f, 1f, 14f, 1f).texOffs(48, 140)
				.addBox(-10f, 4f, 1f, 1f, 14f, 1f)                                       // door pillars
				.texOffs(0, 115).addBox(9f, 16f, -11f, 1f, 2f, 23f).texOffs(0, 115)
				.addBox(-10f, 16f, -11f, 1f, 2f, 23f)                                    // door sills
				// nose section and engine deck
				.texOffs(152, 115).addBox(-9f, 9f, -22f, 18f, 11f, 10f)
				.texOffs(86, 140).addBox(-8f, 3f, -20f, 16f, 6f, 8f)
				.texOffs(134, 140).addBox(-7f, 13f, -26f, 14f, 7f, 4f)
				.texOffs(48, 115).addBox(-6f, -3f, -6f, 12f, 5f, 18f)
				// engine intake, exhausts and rotor mast
				.texOffs(82, 156).addBox(-5f, -2f, -8f, 10f, 3f, 2f)
				.texOffs(0, 156).addBox(3f, -2f, 12f, 2f, 2f, 4f).texOffs(0, 156)
				.addBox(-5f, -2f, 12f, 2f, 2f, 4f).texOffs(106, 156)
				.addBox(-1f, -6f, 2f, 2f, 3f, 2f)
				// tail boom, vertical fin, stab, fin tip
				.texOffs(166, 0).addBox(-3f, 6f, 14f, 6f, 6f, 30f)
				.texOffs(108, 115).addBox(-2f, 7f, 44f, 4f, 4f, 18f)
				.texOffs(208, 115).addBox(-1f, -5f, 56f, 2f, 12f, 8f)
				.texOffs(12, 156).addBox(-9f, 8f, 50f, 18f, 1f, 5f)
				.texOffs(172, 162).addBox(-0.5f, -6f, 62f, 1f, 1f, 1f),
				PartPose.ZERO);

		// ---- main rotor: two crossed blades, group origin on the shaft ------
		r.addOrReplaceChild("rotor", CubeListBuilder.create()
				.texOffs(58, 156).addBox(-2f, -1f, -2f, 4f, 2f, 4f)                      // hub + shaft
				.texOffs(0, 162).addBox(-40f, -0.5f, -1.5f, 80f, 1f, 3f)                 // blade A
				.texOffs(0, 0).addBox(-1.5f, -0.6f, -40f, 3f, 1f, 80f),                  // blade B — 90° from A
				PartPose.offset(0f, 17f - GROUND, 3f));

		// ---- tail rotor: small two-blade prop beside the fin -----------------
		r.addOrReplaceChild("tail_rotor", CubeListBuilder.create()
				.texOffs(166, 162).addBox(0f, -1f, -1f, 1f, 2f, 2f)
				.texOffs(52, 140).addBox(0.5f, -7f, -0.5f, 1f, 14f, 1f)                  // blade, vertical
				.texOffs(56, 140).addBox(0.6f, -0.5f, -7f, 1f, 1f, 14f),                 // blade, horizontal
				PartPose.offset(3f, 0f, 61f));

		// Every texOffs above must fit inside this 256 by 256 atlas, and the texture file must be
		// this size for the UVs to line up.
		return LayerDefinition.create(mesh, 256, 256);
	}

}
