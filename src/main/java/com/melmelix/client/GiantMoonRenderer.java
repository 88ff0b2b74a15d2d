/*
 * Draws the falling moon entity. While the body is intact it is a single textured cube placed at
 * the entity's point along its path. After the body shatters, drawing is handed to
 * GiantMoonShards. Unless low-performance mode is on, it also adds camera-facing additive glows
 * and a ground target ring during the fall, then a short fading flash once down. All offsets are
 * taken relative to the entity's interpolated position, because the pose stack already sits at the
 * entity.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.GiantMoonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GiantMoonRenderer extends EntityRenderer<GiantMoonEntity> {

	public static final ResourceLocation FACE =
			MelmeLixMod.id("textures/entity/giant_moon.png");
	private static final ResourceLocation FIRE =
			MelmeLixMod.id("textures/misc/fire_glow.png");
	private static final ResourceLocation GLOW =
			MelmeLixMod.id("textures/misc/soft_glow.png");

	public GiantMoonRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public boolean shouldRender(GiantMoonEntity e, Frustum frustum, double x, double y, double z) {
		if (ShaderCompat.shadowPass()) return false;
		// Comparing squared distances avoids a square root; the cutoff is 1024 blocks from the
		// camera.
		return e.distanceToSqr(x, y, z) < 1024.0 * 1024.0
				&& frustum.isVisible(e.getBoundingBoxForCulling());
	}

	/** One cube textured as the moon, at the transform's origin. */
	public static void moon(PoseStack pose, MultiBufferSource buffer,
							float width, float spin, float tilt) {
		pose.pushPose();
		// The multiplied rotations are applied to vertices in reverse order: X tumble first, then
		// Y spin, then the fixed Z tilt.
		pose.mulPose(Axis.ZP.rotationDegrees(tilt));
		pose.mulPose(Axis.YP.rotationDegrees(spin));
		pose.mulPose(Axis.XP.rotationDegrees(spin * 0.35F));
		VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(FACE));
		// The cube takes a half-extent, so a width of 40 gives a 40-block cube. 15728880 is
		// full-bright packed light.
		FxDraw.cube(vc, pose.last(), width * 0.5F, new float[]{1, 1, 1, 1},
				15728880, OverlayTexture.NO_OVERLAY);
		pose.popPose();
	}

	@Override
	public void render(GiantMoonEntity e, float yaw, float partial, PoseStack pose,
					   MultiBufferSource buffer, int light) {
		float t = e.time(partial);
		Vec3 origin = e.getPosition(partial);
		boolean down = e.down(t);
		// Once down, the body is pinned to the target. The pose is already at the entity, so the
		// world point is made relative to origin.
		Vec3 at = (down ? e.target() : e.at(t)).subtract(origin);
		float s = e.size();
		boolean low = LowPerf.on();

		// The body's gone on impact: the shards are the only visible moon.
		if (!e.shattered()) {
			pose.pushPose();
			pose.translate(at.x, at.y, at.z);
			// After landing, the spin angle freezes at its value at fall time. Adding getId()*23
			// desynchronises several moons.
			float spinT = down ? e.fall() : t;
			moon(pose, buffer, s, spinT * 0.35F + e.getId() * 23, 16F);
			pose.popPose();
		} else {
			GiantMoonShards.render(e, partial, origin, pose, buffer);
		}
		if (low) return;

		// Fall progress: 0 at spawn, 1 at impact.
		float k = Mth.clamp(t / e.fall(), 0F, 1F);
		if (!down) {
			// A cold glow around the body, and a fiery leading face that
			// heats up over the later part of the fall.
			glow(at, s * 1.25F, GLOW, new float[]{0.85F, 0.88F, 1F, 0.32F},
					pose, buffer);
			// Heating starts at k = 0.45 and is full by k = 0.85; for example, k = 0.65 gives heat
			// 0.5.
			float heat = Mth.clamp((k - 0.45F) / 0.4F, 0F, 1F);
			if (heat > 0F) {
				// Shifts the fire glow 0.45 × size along the start-to-target direction, onto the
				// leading face.
				Vec3 ahead = e.target().subtract(e.start()).normalize()
						.scale(s * 0.45);
				float flick = 0.9F + 0.1F * Mth.sin(t * 1.3F);
				glow(at.add(ahead), s * (0.8F + 0.4F * heat) * flick,
						FIRE, new float[]{1, 1, 1, 0.85F * heat}, pose, buffer);
			}
			// The ring is dropped s/6 below the target; for s = 60 that is 10 blocks.
			marker(e.target().subtract(origin)
					.add(0, -(s * 0.5 - s / 3.0), 0), t, k, pose, buffer);
		} else {
			// The first seconds of ground are a flash.
			float since = t - e.fall();
			// The flash fades linearly over 30 ticks: at 15 ticks it is at half alpha, while the
			// fire glow has grown by 0.9 × s.
			float flash = Mth.clamp(1F - since / 30F, 0F, 1F);
			if (flash > 0F) {
				glow(at, s * (1.1F + since * 0.06F), FIRE,
						new float[]{1, 1, 1, flash}, pose, buffer);
				glow(at, s * 0.9F, GLOW, new float[]{1, 0.95F, 0.85F, flash},
						pose, buffer);
			}
		}
	}

	/** An unlit billboard glow quad, additive, at a world-relative origin. */
	private void glow(Vec3 at, float size, ResourceLocation tex, float[] rgba,
					  PoseStack pose, MultiBufferSource buffer) {
		pose.pushPose();
		pose.translate(at.x, at.y, at.z);
		// Rotating by the camera orientation turns the quad to face the viewer.
		pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
		FxDraw.quad(buffer.getBuffer(RenderType.eyes(tex)), pose.last(), size,
				rgba, 15728880);
		pose.popPose();
	}

	/**
	 * The mark where it means to hit: a lightning-layer ring that pulses
	 * faster and brighter as the fall gets close.
	 */
	private static void marker(Vec3 c, float t, float k,
							   PoseStack pose, MultiBufferSource buffer) {
		// Pulse speed rises from 0.15 to 1.05 radians per tick as k goes from 0 to 1; the pulse
		// swings between 0.1 and 1.
		float pulse = 0.55F + 0.45F * Mth.sin(t * (0.15F + 0.9F * k));
		VertexConsumer vc = buffer.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
		Matrix4f m = pose.last().pose();
		float r = 56F;
		ring(vc, m, c, r - 1F, r, 1F, 0.12F, 0.05F, 0.85F * pulse * (0.3F + 0.7F * k));
		// a faint dark-red infill that grows denser as the strike nears
		ring(vc, m, c, 0F, r, 1F, 0.2F, 0.05F, 0.12F * pulse * k);
	}

	/**
	 * Here r, g and b are colour channels, not radii; the radius comes from rIn and rOut.
	 */
	private static void ring(VertexConsumer vc, Matrix4f m, Vec3 c, float rIn,
							 float rOut, float r, float g, float b, float alpha) {
		int seg = 96;
		// Lifted 0.15 above the ground point so the ring sits above the surface.
		float y = (float) c.y + 0.15F;
		for (int i = 0; i < seg; i++) {
			float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
			float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
			float[][] p = {
					{(float) c.x + c0 * rIn, (float) c.z + s0 * rIn},
					{(float) c.x + c1 * rIn, (float) c.z + s1 * rIn},
					{(float) c.x + c1 * rOut, (float) c.z + s1 * rOut},
					{(float) c.x + c0 * rOut, (float) c.z + s0 * rOut}};
			// Each segment is emitted in both windings, so it shows from both sides whatever
			// culling the render type applies.
			for (int q : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
				vc.addVertex(m, p[q][0], y, p[q][1]).setColor(r, g, b, alpha);
			}
		}
	}

	@Override
	public ResourceLocation getTextureLocation(GiantMoonEntity e) {
		return FACE;
	}
}
