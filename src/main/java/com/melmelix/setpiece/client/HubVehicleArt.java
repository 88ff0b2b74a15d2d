/*
 * Binds each of the four hub vehicle kinds to a render callback through SetVehicleArt.register.
 * Each factory bakes its model once, then returns a per-frame lambda that pushes the pose, applies
 * the shared frame transform with that vehicle's scale, ground and centre, draws its parts into
 * one cutout, no-cull buffer for its texture, and pops. Only the helicopter animates, setting its
 * rotor angles from the tick count before drawing.
 */
package com.melmelix.setpiece.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.raid.vehicle.client.FighterJetModel;
import com.melmelix.setpiece.SetVehicleKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Frame art for the four hub vehicles and their renderer bindings. Every
 * renderer here goes through the single model↔collider frame in
 * {@link #frame}.
 */
public final class HubVehicleArt {

	public static final int ROTORS = 1;

	private HubVehicleArt() {}

	private static final ResourceLocation JET_TEX = MelmeLixMod.id("textures/entity/setpiece/hub_jet.png");
	private static final ResourceLocation HELI_TEX = MelmeLixMod.id("textures/entity/setpiece/hub_heli.png");
	private static final ResourceLocation VTOL_TEX = MelmeLixMod.id("textures/entity/setpiece/hub_vtol.png");
	private static final ResourceLocation STRIKE_TEX = MelmeLixMod.id("textures/entity/setpiece/hub_strike.png");

	/** Render scale per hub vehicle. */
	static final float JET_SCALE = 2.2f;
	static final float HELI_SCALE = 2.0f;
	static final float VTOL_SCALE = 2.0f;
	static final float STRIKE_SCALE = 2.0f;

	/**
	 * The model↔collider frame. {@code groundY} is the model-space
	 * value that lands on hull-local y = 0 and {@code centreZ} the
	 * model-space z that lands on 0. Y and Z are negated to turn model
	 * space the right way up.
	 */
	static void frame(PoseStack pose, float scale, float groundY, float centreZ) {
		// Negating two axes is a half-turn about X, so handedness and face winding are kept and X
		// is not mirrored.
		pose.scale(scale, -scale, -scale);
		// This runs after the scale, so it works in unscaled model units, with 16 pixels to a
		// block. For the helicopter, ground 24 gives -1.5, so a model y of 24 px (1.5) lands on 0.
		pose.translate(0, -groundY / 16f, -centreZ / 16f);
	}

	/**
	 * Public wrapper, since frame is package-private.
	 */
	public static void modelFrame(PoseStack pose, float scale, float groundY, float centreZ) {
		frame(pose, scale, groundY, centreZ);
	}

	/**
	 * These match each model class's GROUND value. Changing one without the other lifts or sinks
	 * the hull against its collider.
	 */
	private static final float JET_GROUND = 30f, JET_CENTRE_Z = -7f;
	private static final float HELI_GROUND = 24f, HELI_CENTRE_Z = 0f;
	private static final float VTOL_GROUND = 24f, VTOL_CENTRE_Z = -3f;
	private static final float STRIKE_GROUND = 24f, STRIKE_CENTRE_Z = 0f;

	/** Registers the art for the four hub vehicle kinds. */
	public static void registerAll() {
		SetVehicleArt.register(SetVehicleKind.HUB_JET, ctx -> {
			// Both models are baked once per factory call, and every render call of this kind
			// reuses them.
			FighterJetModel jet = new FighterJetModel(FighterJetModel.createLayer().bakeRoot());
			HubJetGearModel gear = new HubJetGearModel(HubJetGearModel.createLayer().bakeRoot());
			return (v, partial, pose, buffers, light) -> {
				// The push/pop pair keeps the frame transform from leaking into the caller's pose.
				pose.pushPose();
				frame(pose, JET_SCALE, JET_GROUND, JET_CENTRE_Z);
				VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(JET_TEX));
				int o = OverlayTexture.NO_OVERLAY;
				jet.body.render(pose, vc, light, o);
				jet.aamPort.render(pose, vc, light, o);
				jet.aamStbd.render(pose, vc, light, o);
				// The gear is drawn with the jet texture, so its texOffs must index that sheet.
				gear.gear.render(pose, vc, light, o);
				pose.popPose();
			};
		});
		SetVehicleArt.register(SetVehicleKind.HUB_HELI, ctx -> {
			HubHeliModel m = new HubHeliModel(HubHeliModel.createLayer().bakeRoot());
			return (v, partial, pose, buffers, light) -> {
				// state bit 0: rotors spinning; otherwise parked at fixed angles
				boolean spin = (v.state() & 1) != 0;
				// Adding partial to tickCount smooths the spin between ticks.
				float t = v.tickCount + partial;
				// The angles are set on the shared model before every render, because other
				// vehicles of this kind overwrite them. The tail rotor turns at twice the main
				// rotor's rate, 1.7 against 0.85 radians per tick.
				m.rotor.yRot = spin ? t * 0.85f : 0.42f;
				m.tailRotor.xRot = spin ? t * 1.7f : 0.3f;
				pose.pushPose();
				frame(pose, HELI_SCALE, HELI_GROUND, HELI_CENTRE_Z);
				VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(HELI_TEX));
				int o = OverlayTexture.NO_OVERLAY;
				m.body.render(pose, vc, light, o);
				m.rotor.render(pose, vc, light, o);
				m.tailRotor.render(pose, vc, light, o);
				pose.popPose();
			};
		});
		SetVehicleArt.register(SetVehicleKind.HUB_VTOL, ctx -> {
			HubVtolModel m = new HubVtolModel(HubVtolModel.createLayer().bakeRoot());
			return (v, partial, pose, buffers, light) -> {
				pose.pushPose();
				frame(pose, VTOL_SCALE, VTOL_GROUND, VTOL_CENTRE_Z);
				VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VTOL_TEX));
				int o = OverlayTexture.NO_OVERLAY;
				m.body.render(pose, vc, light, o);
				m.finL.render(pose, vc, light, o);
				m.finR.render(pose, vc, light, o);
				pose.popPose();
			};
		});
		SetVehicleArt.register(SetVehicleKind.HUB_STRIKE, ctx -> {
			HubStrikeModel m = new HubStrikeModel(HubStrikeModel.createLayer().bakeRoot());
			return (v, partial, pose, buffers, light) -> {
				pose.pushPose();
				frame(pose, STRIKE_SCALE, STRIKE_GROUND, STRIKE_CENTRE_Z);
				m.body.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(STRIKE_TEX)),
						light, OverlayTexture.NO_OVERLAY);
				pose.popPose();
			};
		});
	}
}
