package com.melmelix.setpiece.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Compact strike craft for the hub: a single static body part with a hull
 * tub, cockpit, side sponsons and six ground pods.
 */
public final class HubStrikeModel {

	/** Model-space Y of the ground contact plane. */
	public static final float GROUND = 24f;

	/**
	 * The only part, so nothing on this craft is animated.
	 */
	public final ModelPart body;

	public HubStrikeModel(ModelPart root) {
		this.body = root.getChild("body");
	}

	/**
	 * The ground pods span y 16 to 24, which puts their bottoms on GROUND; moving them changes
	 * where the craft sits.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition r = mesh.getRoot();

		r.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-11f, 6f, -26f, 22f, 11f, 52f)                     // hull tub
				.texOffs(120, 119).addBox(-10f, 9f, -32f, 20f, 8f, 6f)                   // cockpit block
				.texOffs(0, 139).addBox(-12f, 14f, -34f, 24f, 3f, 2f)                    // front bumper rail
				.texOffs(114, 63).addBox(-9f, 0f, -22f, 18f, 6f, 22f)                    // canopy
				.texOffs(172, 119).addBox(-5f, -4f, 0f, 10f, 4f, 10f)                    // dorsal housing
				.texOffs(194, 63).addBox(-1f, -3f, -20f, 2f, 2f, 20f)                    // dorsal spine
				// side sponsons
				.texOffs(0, 63).addBox(10f, 5f, -27f, 3f, 2f, 54f).texOffs(0, 63)
				.addBox(-13f, 5f, -27f, 3f, 2f, 54f)
				// ground pods: three per side
				.texOffs(48, 119).addBox(11f, 16f, -21f, 4f, 8f, 8f).texOffs(48, 119)
				.addBox(-15f, 16f, -21f, 4f, 8f, 8f)
				.texOffs(72, 119).addBox(11f, 16f, -4f, 4f, 8f, 8f).texOffs(72, 119)
				.addBox(-15f, 16f, -4f, 4f, 8f, 8f)
				.texOffs(96, 119).addBox(11f, 16f, 14f, 4f, 8f, 8f).texOffs(96, 119)
				.addBox(-15f, 16f, 14f, 4f, 8f, 8f)
				// front lamps
				.texOffs(52, 139).addBox(7f, 10f, -33f, 3f, 2f, 1f).texOffs(52, 139)
				.addBox(-10f, 10f, -33f, 3f, 2f, 1f)
				// roof housing and antenna
				.texOffs(0, 119).addBox(-10f, 2f, 6f, 6f, 4f, 16f)
				.texOffs(44, 119).addBox(7f, -10f, 18f, 1f, 16f, 1f),
				PartPose.ZERO);

		// The sponsons and hull use up to 54 pixels of depth, which the 256 by 256 atlas has to
		// hold.
		return LayerDefinition.create(mesh, 256, 256);
	}

}
