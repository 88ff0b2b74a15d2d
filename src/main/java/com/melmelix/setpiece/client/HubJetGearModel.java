package com.melmelix.setpiece.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Landing gear for the hub jet. The jet body model has no gear, so this adds
 * a nose strut and a main leg under each wing, each ending in a wheel box on
 * the ground plane.
 */
public final class HubJetGearModel {

	/** Model-space Y of the ground contact plane. */
	public static final float GROUND = 30f;

	/**
	 * All gear boxes share one static part, so they are drawn as one piece and cannot be animated
	 * separately.
	 */
	public final ModelPart gear;

	public HubJetGearModel(ModelPart root) {
		this.gear = root.getChild("gear");
	}

	/**
	 * Wheel boxes span y 27 to 30, so their bottoms rest on GROUND (30), which is also the ground
	 * value the jet is framed with.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition r = mesh.getRoot();

		r.addOrReplaceChild("gear", CubeListBuilder.create()
				// nose strut + offset wheel box
				.texOffs(4, 96).addBox(-0.5f, 22f, -32f, 1f, 6f, 1f)
				.texOffs(38, 96).addBox(-1f, 27f, -33f, 2f, 3f, 3f)
				// main legs and wheel boxes
				.texOffs(0, 96).addBox(5.5f, 17f, 0f, 1f, 11f, 1f)
				.texOffs(0, 96).addBox(-6.5f, 17f, 0f, 1f, 11f, 1f)
				.texOffs(8, 96).addBox(5f, 27f, -1f, 2f, 3f, 4f)
				.texOffs(8, 96).addBox(-7f, 27f, -1f, 2f, 3f, 4f)
				// strut mounts under the wings
				.texOffs(20, 96).addBox(4f, 16f, -2f, 3f, 1f, 6f)
				.texOffs(20, 96).addBox(-7f, 16f, -2f, 3f, 1f, 6f),
				PartPose.ZERO);

		// The atlas is 128 high, so texture rows 96 and below leave room for boxes up to 32 pixels
		// tall.
		return LayerDefinition.create(mesh, 256, 128);
	}
}
