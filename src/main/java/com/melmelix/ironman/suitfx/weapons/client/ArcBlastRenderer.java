/*
 * Draws the arc blast projectile as additive glow queued for the deferred glow pass. The render
 * override snapshots the interpolated position, the launch point shifted by the palm mount offset,
 * velocity, age, tier, colour and boost, then passes these values to a deferred draw so that no
 * entity state is read later. The draw converts world points to camera-relative ones. It emits a
 * tail bloom along the velocity, a pulsing head spark and, for the first ticks, a muzzle flare and
 * ring, all sized by one tier-and-boost factor.
 */
package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.weapons.ArcBlastEntity;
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

/** The arc blast bolt: a glowing slug with a tail flame and a brief muzzle flare. */
public class ArcBlastRenderer extends EntityRenderer<ArcBlastEntity> {
	private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/mark1_missile.png");

	// Tail length in ticks of travel at the current speed.
	private static final float TAIL_TICKS = 2.5F;
	private static final float MUZZLE_TICKS = 4.0F;

	public ArcBlastRenderer(EntityRendererProvider.Context context) { super(context); }

	@Override
	public void render(ArcBlastEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer,
			int light) {
		// Outside the deferred pass nothing is queued, and super.render is skipped as well.
		if (!LateGlow.deferring()) return;
		Vec3 at = e.getPosition(partial);
		Vec3 from = e.clientOrigin != null ? e.clientOrigin : at;
		Vec3 shift = WeaponMounts.palmLaunch(e, e.clientOrigin, partial);
		// The head takes the palm offset scaled by launchFade, while the origin takes it in full;
		// when palmLaunch returns Vec3.ZERO, both stay unshifted.
		Vec3 head = shift == Vec3.ZERO ? at : at.add(shift.scale(WeaponMounts.launchFade(e, partial)));
		Vec3 origin = shift == Vec3.ZERO ? from : from.add(shift);
		Vec3 v = e.getDeltaMovement();
		float age = e.tickCount + partial;
		int tier = e.tier();
		int colour = e.colour();
		float boost = e.boost();
		LateGlow.defer((ps, buffers) -> draw(ps.last().pose(), buffers, head, origin, v, age, tier, colour, boost));
		super.render(e, yaw, partial, pose, buffer, light);
	}

	private static void draw(Matrix4f m, MultiBufferSource buffers, Vec3 headW, Vec3 originW, Vec3 v, float age,
			int tier, int colour, float boost) {
		WeaponDraw.begin();
		VertexConsumer vc = WeaponDraw.glow(buffers);
		Vec3 cam = LateGlow.camera();
		// Size factor examples: tier 1 at boost 1 gives 1.0, tier 2 gives 1.25 and tier 0 gives
		// 0.75.
		float k = (0.75F + 0.25F * tier) * boost;
		float[] core = SuitEnergy.rgb(SuitEnergy.core(colour));
		float[] glow = SuitEnergy.rgb(SuitEnergy.glow(colour));

		Vector3f head = WeaponDraw.rel(headW, cam);

		// Tail flame, never reaching back past the launch point.
		double speed = v.length();
		if (speed > 1.0E-3) {
			Vec3 dir = v.scale(1.0 / speed);
			// The tail is at most 2.5 ticks of travel, and never longer than the head's distance
			// past the origin along the flight direction. At speed 0.8 the cap is 2.0, so a head
			// only 1.2 ahead gets 1.2. A head behind the origin has a negative dot product, gets 0
			// and draws no tail.
			double back = Math.min(speed * TAIL_TICKS, Math.max(0.0, headW.subtract(originW).dot(dir)));
			if (back > 0.05) {
				Vector3f tail = WeaponDraw.rel(headW.subtract(dir.scale(back)), cam);
				WeaponDraw.bloom(vc, m, head, tail, 0.07F * k, 0.5F * k, 2.6F, 1.5F,
						core, glow, 1.0F, 0.0F, 0.35F);
			}
		}

		// Bright slug head with a subtle pulse.
		float pulse = LowPerf.on() ? 1.0F : 1.0F + 0.08F * Mth.sin(age * 2.7F);
		WeaponDraw.spark(vc, m, head, 0.45F * k * pulse, WeaponDraw.WHITE, glow, 1.0F);

		// Muzzle flare at the release point, fading over a few ticks.
		if (age < MUZZLE_TICKS) {
			float t = age / MUZZLE_TICKS;
			Vector3f muzzle = WeaponDraw.rel(originW, cam);
			// The fade is quadratic: at age 2, t is 0.5 and fade is 0.25, and it reaches 0 at age
			// 4.
			float fade = (1.0F - t) * (1.0F - t);
			WeaponDraw.spark(vc, m, muzzle, (0.4F + 0.3F * WeaponDraw.easeOut(t)) * k,
					WeaponDraw.WHITE, glow, fade);
			WeaponDraw.ring(vc, m, muzzle, (0.12F + 0.4F * WeaponDraw.easeOut(t)) * k, 0.04F * k, glow, 0.6F * fade);
		}
	}

	@Override public ResourceLocation getTextureLocation(ArcBlastEntity e) { return TEX; }
}
