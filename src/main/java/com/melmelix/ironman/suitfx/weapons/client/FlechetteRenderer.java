/*
 * Draws flechette bolts as deferred glow: a bloom streak from the head back toward a tail point,
 * plus a white spark at the head. The local player's own flechettes get a launch offset from the
 * weapon mount for their first 12 ticks. The render method adds that same offset to both head and
 * tail, so the streak shifts as one piece. Streak colours come from the shooter's arc colours, or
 * from fixed defaults when the shooter is null.
 */
package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.ironman.suitfx.weapons.FlechetteEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A flechette bolt &mdash; a short glowing streak behind a bright head. */
public class FlechetteRenderer extends EntityRenderer<FlechetteEntity> {
	private static final ResourceLocation TEX = MelmeLixMod.id("textures/misc/white.png");

	// Colours used when the shooter is unknown.
	private static final float[] DEFAULT_CORE = {0.85F, 0.95F, 1.0F};
	private static final float[] DEFAULT_GLOW = {0.35F, 0.7F, 1.0F};

	public FlechetteRenderer(EntityRendererProvider.Context context) { super(context); }

	// The local player's own flechettes start at the weapon mount for their first ticks.
	@Override
	public Vec3 getRenderOffset(FlechetteEntity e, float partialTick) {
		return own(e) ? WeaponMounts.launchOffset(e, partialTick, 3) : Vec3.ZERO;
	}

	/**
	 * Other players' flechettes, and any flechette at tickCount 12 or later, draw at their true
	 * position.
	 */
	private static boolean own(FlechetteEntity e) {
		return e.tickCount < 12 && e.shooter() == Minecraft.getInstance().player;
	}

	@Override
	public void render(FlechetteEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
		if (LateGlow.deferring()) {
			Vec3 off = getRenderOffset(e, partial);
			Vec3 head = e.getPosition(partial).add(off);
			// Last trail sample, or a point behind the head along the velocity when there is none.
			Vec3 tail = (e.trail.isEmpty() ? e.getPosition(partial).subtract(e.getDeltaMovement().scale(0.6)) : e.trail.peekLast())
					.add(off);
			Player shooter = e.shooter();
			float[] core = shooter == null ? DEFAULT_CORE : WeaponDraw.arcCore(shooter);
			float[] glow = shooter == null ? DEFAULT_GLOW : WeaponDraw.arc(shooter);
			LateGlow.defer((ps, buffers) -> draw(ps.last().pose(), buffers, head, tail, core, glow));
		}
		super.render(e, yaw, partial, pose, buffer, light);
	}

	private static void draw(Matrix4f m, MultiBufferSource buffers, Vec3 headW, Vec3 tailW, float[] core, float[] glow) {
		WeaponDraw.begin();
		VertexConsumer vc = WeaponDraw.glow(buffers);
		Vec3 cam = LateGlow.camera();
		Vector3f head = WeaponDraw.rel(headW, cam);

		// The streak is skipped when head and tail are within 0.1 blocks of each other, leaving
		// only the spark.
		if (headW.distanceToSqr(tailW) > 0.01) {
			Vec3 d = tailW.subtract(headW);
			// Cap the streak length.
			double len = Math.min(d.length(), 2.55);
			Vector3f tail = WeaponDraw.rel(headW.add(d.normalize().scale(len)), cam);
			WeaponDraw.bloom(vc, m, head, tail, 0.035F, 0.2F,
					2.6F, 1.4F, core, glow, 1.0F, 0.0F, 0.3F);
		}
		// The head spark is drawn at a fixed size even when there is no streak.
		WeaponDraw.spark(vc, m, head, 0.26F, WeaponDraw.WHITE, glow, 1.0F);
	}

	@Override
	public ResourceLocation getTextureLocation(FlechetteEntity e) { return TEX; }
}
