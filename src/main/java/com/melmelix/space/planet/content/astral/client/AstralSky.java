/*
 * Client sky effects for the realm: no vanilla sky or sunrise tint, and fog fixed to the horizon
 * colour. renderSky draws the gradient dome with depth writes off. With blending on, it then
 * rotates a pose by a fixed -20° Z tilt and a game-time angle to draw three glows and two star
 * sets. Last, it draws a bright star in the unrotated frame and restores render state. The star
 * tables are built once from fixed seeds, so the sky is identical on every run.
 */
package com.melmelix.space.planet.content.astral.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The astral realm's sky: a dark violet dome, slowly turning glows, a tilted band of stars over
 * a point star field, and one bright star fixed in the dome.
 */
public class AstralSky extends DimensionSpecialEffects {

	private static final float[] HORIZON = {0.10f, 0.07f, 0.22f};
	private static final float[] ZENITH = {0.01f, 0.01f, 0.05f};
	private static final float[] BELOW = {0.03f, 0.02f, 0.08f};
	/**
	 * Fixed seeds make both star tables the same on every launch.
	 */
	private static final float[][] STARS = SkyDraw.randomStars(RandomSource.create(106), 700, -0.30f);
	private static final float[][] RIVER = river(RandomSource.create(1106), 500);

	public AstralSky() {
		// A cloud level of NaN turns clouds off, and the remaining arguments give ground, no
		// vanilla sky type, and no forced bright lightmap or constant ambient light.
		super(Float.NaN, true, SkyType.NONE, false, false);
	}

	/** A band of stars scattered around a tilted great circle. */
	private static float[][] river(RandomSource r, int n) {
		float[][] out = new float[n][];
		final float tilt = 0.61086524f; // 35° about the X axis
		for (int i = 0; i < n; i++) {
			float t = r.nextFloat() * Mth.TWO_PI;
			// The sum of two uniforms minus 1 is triangular on [-1, 1] and peaks at 0, so stars
			// crowd near the circle within ±0.22.
			float spread = (r.nextFloat() + r.nextFloat() - 1f) * 0.22f;
			org.joml.Vector3f p = new org.joml.Vector3f(Mth.cos(t), spread, Mth.sin(t)).normalize();
			p.rotateX(tilt);
			// Each entry stores azimuth and elevation from the rotated unit vector, plus random
			// values in [0.12, 0.32) and [0.3, 0.8).
			float el = (float) Math.asin(p.y);
			float az = (float) Math.atan2(p.x, -p.z);
			out[i] = new float[] { az, el, 0.12f + r.nextFloat() * 0.2f, 0.3f + r.nextFloat() * 0.5f };
		}
		return out;
	}

	@Override
	public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
		// Ignores the incoming colour and brightness, so fog never changes with time.
		return new Vec3(HORIZON[0], HORIZON[1], HORIZON[2]);
	}

	@Override
	public boolean isFoggyAt(int x, int y) {
		return false;
	}

	@Override
	public float[] getSunriseColor(float timeOfDay, float partialTicks) {
		// Null means no sunrise or sunset tint is drawn.
		return null;
	}

	@Override
	public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
	                         Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
		PoseStack pose = new PoseStack();
		pose.mulPose(modelViewMatrix);
		Matrix4f m = pose.last().pose();

		// The sky writes no depth, so the world always draws over it.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.disableBlend();
		SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// 72000 × 0.005 = 360, so the angle wraps from 360° to 0° with no visible jump. For
		// example, game time 36000 gives 180°. The modulo also keeps the float small.
		float turn = ((level.getGameTime() % 72000L) + partialTick) * 0.005f;

		// Slowly turning glows on a tilted axis.
		pose.pushPose();
		pose.mulPose(Axis.ZP.rotationDegrees(-20f));
		pose.mulPose(Axis.YP.rotationDegrees(turn));
		Matrix4f sm = pose.last().pose();
		// Low-performance mode skips only the glows; the star sets are still drawn.
		if (!LowPerf.on()) {
			glow(sm, SkyDraw.dir(0.9f, 0.55f).mul(94f), 34f, 0.32f, 0.18f, 0.55f, 0.16f);
			glow(sm, SkyDraw.dir(3.6f, 0.35f).mul(94f), 26f, 0.12f, 0.40f, 0.55f, 0.13f);
			glow(sm, SkyDraw.dir(5.2f, 1.10f).mul(94f), 20f, 0.55f, 0.25f, 0.35f, 0.10f);
		}

		// The star band, then the dense point field.
		SkyDraw.stars(sm, RIVER, 0.9f);
		SkyDraw.stars(sm, STARS, 1.0f);
		pose.popPose();

		// A bright star fixed in the dome.
		org.joml.Vector3f star = SkyDraw.dir(0.0f, 0.32f).mul(96f);
		// Drawn with the untilted matrix m, so it stays fixed while the glows and stars turn.
		glow(m, star, 9f, 0.85f, 0.88f, 1.0f, 0.35f);
		SkyDraw.disc(m, star, 1.6f, new float[] { 0.98f, 0.98f, 1.0f });

		RenderSystem.disableBlend();
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		// Returning true marks the sky as fully drawn here.
		return true;
	}

	/** A soft disc around {@code c}, fading from the given colour to transparent at the rim. */
	private static void glow(Matrix4f m, org.joml.Vector3f c, float radius,
	                         float r, float g, float b, float a) {
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		BufferBuilder buf = Tesselator.getInstance().begin(
				VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
		org.joml.Vector3f n = new org.joml.Vector3f(c).normalize();
		// Near the vertical, the cross product with (0,1,0) would approach zero, so the X axis is
		// used as the helper instead.
		org.joml.Vector3f up = Math.abs(n.y) > 0.95f ? new org.joml.Vector3f(1, 0, 0)
				: new org.joml.Vector3f(0, 1, 0);
		// right and upv span the plane perpendicular to n, so the disc faces the origin.
		org.joml.Vector3f right = up.cross(n, new org.joml.Vector3f()).normalize();
		org.joml.Vector3f upv = n.cross(right, new org.joml.Vector3f()).normalize();
		// The centre has alpha a and every rim vertex has alpha 0, so the fan fades outward.
		buf.addVertex(m, c.x, c.y, c.z).setColor(r, g, b, a);
		final int seg = 36;
		// Running to i == seg repeats the t = 2π rim point to close the fan, giving 38 vertices.
		for (int i = 0; i <= seg; i++) {
			float t = Mth.TWO_PI * i / seg;
			org.joml.Vector3f p = new org.joml.Vector3f(c)
					.add(new org.joml.Vector3f(right).mul(Mth.cos(t) * radius))
					.add(new org.joml.Vector3f(upv).mul(Mth.sin(t) * radius));
			buf.addVertex(m, p.x, p.y, p.z).setColor(r, g, b, 0f);
		}
		MeshDraw.draw(buf);
	}
}
