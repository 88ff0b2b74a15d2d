/*
 * Draws a flare as deferred glow. The render method always calls super.render, and during the
 * deferred pass it snapshots position, velocity, heat, age and the entity id. The id seeds the
 * flicker phase, so separate flares do not pulse in step. The draw does nothing once heat is at or
 * below 0.002; otherwise it emits a tail bloom, a red flare and a hot spark, all scaled by heat.
 */
package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.weapons.FlareEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The flare &mdash; a flickering hot point with a short tail, fading with its heat. */
public class FlareRenderer extends EntityRenderer<FlareEntity> {
	private static final ResourceLocation TEX = MelmeLixMod.id("textures/misc/white.png");

	public FlareRenderer(EntityRendererProvider.Context context) { super(context); }

	@Override
	public void render(FlareEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
		if (LateGlow.deferring()) {
			Vec3 at = e.getPosition(partial);
			Vec3 v = e.getDeltaMovement();
			float heat = e.heat(partial);
			float time = e.tickCount + partial;
			int seed = e.getId();
			LateGlow.defer((ps, buffers) -> draw(ps.last().pose(), buffers, at, v, heat, time, seed));
		}
		super.render(e, yaw, partial, pose, buffer, light);
	}

	private static void draw(Matrix4f m, MultiBufferSource buffers, Vec3 atW, Vec3 v,
			float heat, float time, int seed) {
		if (heat <= 0.002F) return;
		WeaponDraw.begin();
		VertexConsumer vc = WeaponDraw.glow(buffers);
		Vec3 cam = LateGlow.camera();
		Vector3f at = WeaponDraw.rel(atW, cam);
		// The product of two sines lies in -1..1, so flicker ranges from 0.6 to 1.0; in
		// low-performance mode it stays at 1.
		float flicker = LowPerf.on() ? 1.0F
				: 0.8F + 0.2F * Mth.sin(time * 3.7F + seed) * Mth.sin(time * 2.1F + seed * 0.5F);

		// The tail is drawn only when speed exceeds about 0.032 blocks per tick, and it reaches
		// back 1.6 ticks of travel.
		if (v.lengthSqr() > 1.0E-3) {
			Vector3f tail = WeaponDraw.rel(atW.subtract(v.scale(1.6)), cam);
			WeaponDraw.bloom(vc, m, at, tail, 0.05F * heat, 0.28F * heat,
					2.4F, 1.3F, WeaponDraw.FLARE_HOT, WeaponDraw.FLARE_RED, heat, 0.0F, 0.3F);
		}
		WeaponDraw.flare(vc, m, at, 1.1F * flicker * heat, WeaponDraw.FLARE_RED, 0.35F * heat);
		// Spark size shrinks as heat drops: heat 1 gives 0.5 times flicker, and heat 0.5 gives
		// 0.375 times flicker.
		WeaponDraw.spark(vc, m, at, 0.5F * flicker * (0.5F + 0.5F * heat),
				WeaponDraw.FLARE_HOT, WeaponDraw.FLARE_RED, heat);
	}

	@Override
	public ResourceLocation getTextureLocation(FlareEntity e) { return TEX; }
}
