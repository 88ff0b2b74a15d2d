package com.melmelix.quantum.trap.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Shared quad/cylinder drawing primitives used by trap rendering: boxes, cylinders, fluid
 * columns, camera-facing sprites, textureless glow quads and hose curves.
 */
final class TrapDraw {
	/** Full-bright packed lightmap value. */
	static final int FULL = 0xF000F0;

	private TrapDraw() {
	}

	/**
	 * Emissive glow mode: when set, {@link #glowQuad} normalises the color to its brightest
	 * channel, carries the brightness in alpha and emits only the front face.
	 */
	static boolean emissive;

	/**
	 * Emits one vertex: position, color, UV, no overlay, the given light and normal.
	 */
	static void v(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
			float u, float v, float r, float g, float b, float a, int light, float nx, float ny, float nz) {
		buffer.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light).setNormal(pose, nx, ny, nz);
	}

	static float r(int rgb) {
		// Channel extraction ignores bits above 23, so any alpha byte in rgb has no effect.
		return ((rgb >> 16) & 0xFF) / 255.0f;
	}

	static float g(int rgb) {
		return ((rgb >> 8) & 0xFF) / 255.0f;
	}

	static float b(int rgb) {
		return (rgb & 0xFF) / 255.0f;
	}

	/** Lerps an RGB color toward white. */
	static int whiten(int rgb, float amount) {
		// amount 0 keeps the colour and 1 gives white. For example 0x804020 at 0.5 becomes
		// 0xC0A090 after rounding.
		int r = Math.round(Mth.lerp(amount, (rgb >> 16) & 0xFF, 255.0f));
		int g = Math.round(Mth.lerp(amount, (rgb >> 8) & 0xFF, 255.0f));
		int b = Math.round(Mth.lerp(amount, rgb & 0xFF, 255.0f));
		return (r << 16) | (g << 8) | b;
	}

	/** Lerps between two RGB colors. */
	static int mix(int a, int b, float t) {
		int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
		int g = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
		int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
		return (r << 16) | (g << 8) | bl;
	}

	/**
	 * General axis-aligned box. Light is sampled per face from a world-space callback, at a
	 * point 0.05 outside each face center, instead of one value for all faces.
	 */
	static void box(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0,
			float x1, float y1, float z1, int rgb, float a, Light lights) {
		float r = r(rgb), g = g(rgb), b = b(rgb);
		float c = 0.05f;
		float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
		// Each face samples light 0.05 outside its own centre. Faces buried against solid blocks
		// then pick up the neighbouring block's light rather than the box interior's.
		int ltop = lights.at(mx, y1 + c, mz);
		int lbot = lights.at(mx, y0 - c, mz);
		int lnorth = lights.at(mx, my, z0 - c);
		int lsouth = lights.at(mx, my, z1 + c);
		int lwest = lights.at(x0 - c, my, mz);
		int least = lights.at(x1 + c, my, mz);
		// TOP
		v(buffer, pose, x0, y1, z0, x0, z0, r, g, b, a, ltop, 0, 1, 0);
		v(buffer, pose, x0, y1, z1, x0, z1, r, g, b, a, ltop, 0, 1, 0);
		v(buffer, pose, x1, y1, z1, x1, z1, r, g, b, a, ltop, 0, 1, 0);
		v(buffer, pose, x1, y1, z0, x1, z0, r, g, b, a, ltop, 0, 1, 0);
		// BOTTOM
		v(buffer, pose, x0, y0, z1, x0, z1, r, g, b, a, lbot, 0, -1, 0);
		v(buffer, pose, x0, y0, z0, x0, z0, r, g, b, a, lbot, 0, -1, 0);
		v(buffer, pose, x1, y0, z0, x1, z0, r, g, b, a, lbot, 0, -1, 0);
		v(buffer, pose, x1, y0, z1, x1, z1, r, g, b, a, lbot, 0, -1, 0);
		// NORTH (-z)
		v(buffer, pose, x1, y1, z0, x1, y1, r, g, b, a, lnorth, 0, 0, -1);
		v(buffer, pose, x1, y0, z0, x1, y0, r, g, b, a, lnorth, 0, 0, -1);
		v(buffer, pose, x0, y0, z0, x0, y0, r, g, b, a, lnorth, 0, 0, -1);
		v(buffer, pose, x0, y1, z0, x0, y1, r, g, b, a, lnorth, 0, 0, -1);
		// SOUTH (+z)
		v(buffer, pose, x0, y1, z1, x0, y1, r, g, b, a, lsouth, 0, 0, 1);
		v(buffer, pose, x0, y0, z1, x0, y0, r, g, b, a, lsouth, 0, 0, 1);
		v(buffer, pose, x1, y0, z1, x1, y0, r, g, b, a, lsouth, 0, 0, 1);
		v(buffer, pose, x1, y1, z1, x1, y1, r, g, b, a, lsouth, 0, 0, 1);
		// WEST (-x)
		v(buffer, pose, x0, y1, z0, z0, y1, r, g, b, a, lwest, -1, 0, 0);
		v(buffer, pose, x0, y0, z0, z0, y0, r, g, b, a, lwest, -1, 0, 0);
		v(buffer, pose, x0, y0, z1, z1, y0, r, g, b, a, lwest, -1, 0, 0);
		v(buffer, pose, x0, y1, z1, z1, y1, r, g, b, a, lwest, -1, 0, 0);
		// EAST (+x)
		v(buffer, pose, x1, y1, z1, z1, y1, r, g, b, a, least, 1, 0, 0);
		v(buffer, pose, x1, y0, z1, z1, y0, r, g, b, a, least, 1, 0, 0);
		v(buffer, pose, x1, y0, z0, z0, y0, r, g, b, a, least, 1, 0, 0);
		v(buffer, pose, x1, y1, z0, z0, y1, r, g, b, a, least, 1, 0, 0);
	}

	/**
	 * World-space light sampler for {@link #box}: returns the packed light at the given point.
	 */
	@FunctionalInterface
	interface Light {
		int at(float x, float y, float z);
	}

	/**
	 * Cylinder between two points: side wall always, plus optional end caps at both ends with
	 * UVs centered on 0.5.
	 */
	static void cylinder(VertexConsumer buffer, PoseStack.Pose pose, Vector3f start, Vector3f end,
			float radius, int segments, int rgb, float a, int light, boolean caps) {
		Vector3f axis = new Vector3f(end).sub(start);
		float length = axis.length();
		// Below this length the axis cannot be normalised, so degenerate cylinders draw nothing.
		if (length < 1.0e-5f) {
			return;
		}
		axis.div(length);
		// Any vector not parallel to the axis works as the cross-product seed. Switching to +x
		// once |axis.y| reaches 0.9 keeps the cross product away from zero length for
		// near-vertical axes.
		Vector3f u = Math.abs(axis.y) < 0.9f
				? new Vector3f(0, 1, 0).cross(axis).normalize()
				: new Vector3f(1, 0, 0).cross(axis).normalize();
		Vector3f other = new Vector3f(axis).cross(u).normalize();
		float r = r(rgb), g = g(rgb), b = b(rgb);
		for (int i = 0; i < segments; i++) {
			float a0 = i * Mth.TWO_PI / segments;
			float a1 = (i + 1) * Mth.TWO_PI / segments;
			float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
			float n0x = u.x * c0 + other.x * s0, n0y = u.y * c0 + other.y * s0, n0z = u.z * c0 + other.z * s0;
			float n1x = u.x * c1 + other.x * s1, n1y = u.y * c1 + other.y * s1, n1z = u.z * c1 + other.z * s1;
			// v runs from 0 to 2 around the circumference, so the texture wraps twice. The u
			// coordinate passed at the ends is the world length, which makes the texture repeat
			// once per block along the axis.
			float v0 = (float) i / segments * 2.0f;
			float v1 = (float) (i + 1) / segments * 2.0f;
			v(buffer, pose, start.x + n0x * radius, start.y + n0y * radius, start.z + n0z * radius, v0, 0,
					r, g, b, a, light, n0x, n0y, n0z);
			v(buffer, pose, end.x + n0x * radius, end.y + n0y * radius, end.z + n0z * radius, v0, length,
					r, g, b, a, light, n0x, n0y, n0z);
			v(buffer, pose, end.x + n1x * radius, end.y + n1y * radius, end.z + n1z * radius, v1, length,
					r, g, b, a, light, n1x, n1y, n1z);
			v(buffer, pose, start.x + n1x * radius, start.y + n1y * radius, start.z + n1z * radius, v1, 0,
					r, g, b, a, light, n1x, n1y, n1z);
			if (caps) {
				// The cap UVs use the radius itself as the UV offset around 0.5. They stay inside
				// [0, 1] only for radius <= 0.5.
				float cu = 0.5f, cv = 0.5f, cr = radius;
				// Each segment adds one triangle per cap, drawn as a quad whose first and last
				// vertices both sit at the centre. The end cap lists the rim in reverse order so
				// it faces along +axis.
				v(buffer, pose, start.x, start.y, start.z, cu, cv, r, g, b, a, light, -axis.x, -axis.y, -axis.z);
				v(buffer, pose, start.x + n0x * radius, start.y + n0y * radius, start.z + n0z * radius,
						cu + c0 * cr, cv + s0 * cr, r, g, b, a, light, -axis.x, -axis.y, -axis.z);
				v(buffer, pose, start.x + n1x * radius, start.y + n1y * radius, start.z + n1z * radius,
						cu + c1 * cr, cv + s1 * cr, r, g, b, a, light, -axis.x, -axis.y, -axis.z);
				v(buffer, pose, start.x, start.y, start.z, cu, cv, r, g, b, a, light, -axis.x, -axis.y, -axis.z);
				v(buffer, pose, end.x, end.y, end.z, cu, cv, r, g, b, a, light, axis.x, axis.y, axis.z);
				v(buffer, pose, end.x + n1x * radius, end.y + n1y * radius, end.z + n1z * radius,
						cu + c1 * cr, cv + s1 * cr, r, g, b, a, light, axis.x, axis.y, axis.z);
				v(buffer, pose, end.x + n0x * radius, end.y + n0y * radius, end.z + n0z * radius,
						cu + c0 * cr, cv + s0 * cr, r, g, b, a, light, axis.x, axis.y, axis.z);
				v(buffer, pose, end.x, end.y, end.z, cu, cv, r, g, b, a, light, axis.x, axis.y, axis.z);
			}
		}
	}

	/**
	 * Cell-local swirling fluid: a side wall of quads rising from the floor (y0) to a wavy top
	 * (y1 + slosh tilt + a phased twinkle), plus a top fan sharing the wall tops' surface
	 * positions so the surface never cracks.
	 */
	static void fluid(VertexConsumer buffer, PoseStack.Pose pose, float cx, float cz, float radius,
			float y0, float y1, float slosh, float dir, float twinkleAmp, float time,
			int topRgb, int bottomRgb, float a, int light, int segments) {
		// Columns 0.005 or less tall draw nothing. segments must be at least 1, or the ring arrays
		// hold one entry and the angle divides by zero.
		if (y1 <= y0 + 0.005f) {
			return;
		}
		// The surface ring: positions shared by the wall tops and the top fan's rim.
		float[] ty = new float[segments + 1];
		float[] tx = new float[segments + 1];
		float[] tz = new float[segments + 1];
		for (int i = 0; i <= segments; i++) {
			float a1 = i * Mth.TWO_PI / segments;
			tx[i] = Mth.cos(a1);
			tz[i] = Mth.sin(a1);
			// The tilt is the slosh scaled by the cosine between this rim point and the slosh
			// direction dir. Points facing dir rise, the opposite side falls, and points at 90
			// degrees stay at y1.
			float rim = slosh * (tx[i] * Mth.cos(dir) + tz[i] * Mth.sin(dir));
			float twinkle = twinkleAmp * Mth.sin(time * 0.9f + a1 * 3.0f) * Mth.sin(time * 0.37f + 1.3f);
			// The rim height never drops below y0 + 0.01, so even a strong slosh or twinkle cannot
			// turn a wall quad upside down.
			ty[i] = Math.max(y0 + 0.01f, y1 + rim + twinkle);
		}
		float tr = r(topRgb), tg = g(topRgb), tb = b(topRgb);
		float br = r(bottomRgb), bg = g(bottomRgb), bb = b(bottomRgb);
		for (int i = 0; i < segments; i++) {
			float x0 = cx + radius * tx[i], z0 = cz + radius * tz[i];
			float x1 = cx + radius * tx[i + 1], z1 = cz + radius * tz[i + 1];
			// Side wall, outward-normaled, gradient bottom → top.
			v(buffer, pose, x0, y0, z0, 0, 1, br, bg, bb, a, light, tx[i], 0, tz[i]);
			v(buffer, pose, x1, y0, z1, 1, 1, br, bg, bb, a, light, tx[i + 1], 0, tz[i + 1]);
			v(buffer, pose, x1, ty[i + 1], z1, 1, 0, tr, tg, tb, a, light, tx[i + 1], 0, tz[i + 1]);
			v(buffer, pose, x0, ty[i], z0, 0, 0, tr, tg, tb, a, light, tx[i], 0, tz[i]);
			// Top fan: brightened center vertex at the base surface height y1.
			float mx = cx, my = y1, mz = cz;
			// The centre is 15% brighter, clamped at 1, which gives the surface a lighter middle.
			v(buffer, pose, mx, my, mz, 0.5f, 0.5f, Math.min(1f, tr * 1.15f), Math.min(1f, tg * 1.15f),
					Math.min(1f, tb * 1.15f), a, light, 0, 1, 0);
			v(buffer, pose, x0, ty[i], z0, 0.5f + 0.5f * tx[i], 0.5f + 0.5f * tz[i], tr, tg, tb,
					a, light, 0, 1, 0);
			v(buffer, pose, x1, ty[i + 1], z1, 0.5f + 0.5f * tx[i + 1], 0.5f + 0.5f * tz[i + 1], tr, tg,
					tb, a, light, 0, 1, 0);
			v(buffer, pose, mx, my, mz, 0.5f, 0.5f, Math.min(1f, tr * 1.15f), Math.min(1f, tg * 1.15f),
					Math.min(1f, tb * 1.15f), a, light, 0, 1, 0);
		}
	}

	/**
	 * Hose curve: with a leave direction {@code bend}, a cubic Bezier that sags and arrives
	 * along {@code bend}, softly clamped just below the lower endpoint; without one, the sag
	 * parabola.
	 */
	static Vector3f hoseAt(Vector3f endpointA, Vector3f endpointB, Vector3f bend, float sag, float progress) {
		if (bend == null) {
			return hoseAt(endpointA, endpointB, sag, progress);
		}
		float span = new Vector3f(endpointB).sub(endpointA).length();
		// The control-point lead is 40% of the span, kept between 0.5 and 5. A 2-block span gives
		// 0.8; a 20-block span is capped at 5.
		float lead = Mth.clamp(0.4f * span, 0.5f, 5.0f);
		// The first control point sits lead blocks toward -z and sag blocks down from endpointA,
		// so the hose always leaves A heading toward -z.
		Vector3f control1 = new Vector3f(endpointA).add(0.0f, -sag, -lead);
		// Adding bend * lead past endpointB means the curve comes in against bend. bend should be
		// unit length, or lead gets scaled by its length.
		Vector3f control2 = new Vector3f(endpointB).add(new Vector3f(bend).mul(lead)).add(0.0f, -sag, 0.0f);
		float t = progress;
		float u = 1.0f - t;
		float wa = u * u * u;
		float wb = 3.0f * u * u * t;
		float wc = 3.0f * u * t * t;
		float wd = t * t * t;
		// control1 and control2 are scaled in place here. They are not read again after this line.
		Vector3f point = new Vector3f(endpointA).mul(wa).add(control1.mul(wb)).add(control2.mul(wc))
				.add(new Vector3f(endpointB).mul(wd));
		float floorY = Math.min(endpointA.y, endpointB.y) - 0.3f;
		if (point.y < floorY) {
			// Below floorY the point eases toward floorY - 0.1 instead of being cut off hard. The
			// drop is 0.1 * (1 - e^(4d)) for the overshoot d < 0, so an overshoot of -0.25 lands
			// about 0.063 below floorY, and no overshoot can take it past 0.1.
			point.y = floorY - 0.1f * (1.0f - (float) Math.exp((point.y - floorY) * 4.0f));
		}
		return point;
	}

	/** Hose parabolic-arc evaluation. */
	static Vector3f hoseAt(Vector3f endpointA, Vector3f endpointB, float sag, float progress) {
		float x = Mth.lerp(progress, endpointA.x, endpointB.x);
		float y = Mth.lerp(progress, endpointA.y, endpointB.y);
		float z = Mth.lerp(progress, endpointA.z, endpointB.z);
		// The sag term 4 * sag * t * (1 - t) is zero at both ends and largest at t = 0.5, where
		// the drop equals sag exactly.
		return new Vector3f(x, y - 4.0f * sag * progress * (1.0f - progress), z);
	}

	static float sag(Vector3f endpointA, Vector3f endpointB) {
		// Sag is 20% of the endpoint distance with a floor of 0.15. A 3-block span sags 0.6;
		// anything shorter than 0.75 sags 0.15.
		return Math.max(0.15f, 0.2f * new Vector3f(endpointB).sub(endpointA).length());
	}

	/** Deterministic hash of two ints, [0, 1]. */
	static float hash(int a, int b) {
		// A multiply-xorshift mix. The int overflow wraps, which the mixing relies on. The low 16
		// bits divided by 65535 give a value in [0, 1] with both ends reachable.
		int h = a * 374761393 + b * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0f;
	}

	/**
	 * Camera-facing square quad with an optional roll; the normal points at the camera.
	 */
	static void sprite(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center, Vector3f camera,
			float size, float r, float g, float b, float a, int light, float roll) {
		Vector3f toCamera = camera == null ? new Vector3f(0.0f, 0.0f, -1.0f) : new Vector3f(camera).sub(center);
		if (toCamera.lengthSquared() < 1.0e-6f) {
			return;
		}
		toCamera.normalize();
		// Near straight up or down, the cross with +y degenerates, so fixed +x is used instead.
		// Otherwise right is perpendicular to the view direction.
		Vector3f right = Math.abs(toCamera.y) < 0.98f
				? new Vector3f(toCamera).cross(0.0f, 1.0f, 0.0f).normalize()
				: new Vector3f(1.0f, 0.0f, 0.0f);
		Vector3f up = new Vector3f(right).cross(toCamera).normalize();
		if (roll != 0.0f) {
			float c = Mth.cos(roll);
			float s = Mth.sin(roll);
			// This is a 2D rotation of the right/up basis by roll radians within the sprite plane.
			Vector3f rotatedRight = new Vector3f(right).mul(c).add(new Vector3f(up).mul(s));
			Vector3f rotatedUp = new Vector3f(up).mul(c).sub(new Vector3f(right).mul(s));
			right = rotatedRight;
			up = rotatedUp;
		}
		// size is the half-extent, so the quad is 2 * size across.
		right.mul(size);
		up.mul(size);
		v(buffer, pose, center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z,
				0, 1, r, g, b, a, light, toCamera.x, toCamera.y, toCamera.z);
		v(buffer, pose, center.x + right.x - up.x, center.y + right.y - up.y, center.z + right.z - up.z,
				1, 1, r, g, b, a, light, toCamera.x, toCamera.y, toCamera.z);
		v(buffer, pose, center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z,
				1, 0, r, g, b, a, light, toCamera.x, toCamera.y, toCamera.z);
		v(buffer, pose, center.x - right.x + up.x, center.y - right.y + up.y, center.z - right.z + up.z,
				0, 0, r, g, b, a, light, toCamera.x, toCamera.y, toCamera.z);
	}

	/**
	 * Textureless glow along a world-space segment: two perpendicular half-width strips drawn
	 * with {@link #glowQuad}.
	 */
	static void glowLine(VertexConsumer buffer, PoseStack.Pose pose, Vector3f from, Vector3f to,
			float half, float r, float g, float b) {
		Vector3f dir = new Vector3f(to).sub(from);
		if (dir.lengthSquared() < 1.0e-8f) {
			return;
		}
		dir.normalize();
		Vector3f u = Math.abs(dir.y) < 0.9f
				? new Vector3f(0, 1, 0).cross(dir).normalize()
				: new Vector3f(1, 0, 0).cross(dir).normalize();
		Vector3f other = new Vector3f(dir).cross(u).normalize();
		// The perpendicular vectors are scaled in place here because they are not used afterwards.
		// Two crossed strips keep the line visible from any side.
		strip(buffer, pose, from, to, u.mul(half), r, g, b);
		strip(buffer, pose, from, to, other.mul(half), r, g, b);
	}

	private static void strip(VertexConsumer buffer, PoseStack.Pose pose, Vector3f a, Vector3f b,
			Vector3f right, float r, float g, float bl) {
		glowQuad(buffer, pose, a.x - right.x, a.y - right.y, a.z - right.z,
				b.x - right.x, b.y - right.y, b.z - right.z,
				b.x + right.x, b.y + right.y, b.z + right.z,
				a.x + right.x, a.y + right.y, a.z + right.z,
				r, g, bl, 0.5f, 0.5f, 0.5f, 0.5f);
	}

	/**
	 * Camera-facing textureless glow billboard with UVs spanning (0,0) to (1,1).
	 */
	static void glowSprite(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center,
			Vector3f camera, float size, float r, float g, float b) {
		Vector3f toCamera = camera == null ? new Vector3f(0.0f, 0.0f, -1.0f) : new Vector3f(camera).sub(center);
		if (toCamera.lengthSquared() < 1.0e-6f) {
			return;
		}
		toCamera.normalize();
		Vector3f right = Math.abs(toCamera.y) < 0.98f
				? new Vector3f(toCamera).cross(0.0f, 1.0f, 0.0f).normalize()
				: new Vector3f(1.0f, 0.0f, 0.0f);
		Vector3f up = new Vector3f(right).cross(toCamera).normalize();
		right.mul(size);
		up.mul(size);
		glowQuad(buffer, pose,
				center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z,
				center.x + right.x - up.x, center.y + right.y - up.y, center.z + right.z - up.z,
				center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z,
				center.x - right.x + up.x, center.y - right.y + up.y, center.z - right.z + up.z,
				r, g, b, 0, 0, 1, 1);
	}

	/**
	 * Full-bright colored quad from four corners (a→b→c→d). In emissive mode the color is
	 * normalised to its brightest channel and that brightness goes into alpha; otherwise the
	 * quad is also emitted in reverse winding so it shows from both sides. Black quads emit
	 * nothing.
	 */
	static void glowQuad(VertexConsumer buffer, PoseStack.Pose pose,
			float ax, float ay, float az, float bx, float by, float bz,
			float cx, float cy, float cz, float dx, float dy, float dz,
			float r, float g, float b, float u0, float v0, float u1, float v1) {
		float a = 1.0f;
		if (emissive) {
			float peak = Math.max(r, Math.max(g, b));
			// Near-black quads are dropped before the division by peak.
			if (peak < 0.001f) {
				return;
			}
			// Alpha is 1.2 times the peak channel, capped at 1. A peak of 0.5 gives alpha 0.6 with
			// the colour rescaled to full strength; any peak of about 0.83 or more gives opaque.
			a = Math.min(1.0f, peak * 1.2f);
			r = Math.min(1.0f, r / peak);
			g = Math.min(1.0f, g / peak);
			b = Math.min(1.0f, b / peak);
		} else if (r + g + b < 0.001f) {
			return;
		}
		// Every glow vertex uses full-bright light and a fixed +y normal, whatever the quad's
		// orientation.
		v(buffer, pose, ax, ay, az, u0, v1, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
		v(buffer, pose, bx, by, bz, u1, v1, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
		v(buffer, pose, cx, cy, cz, u1, v0, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
		v(buffer, pose, dx, dy, dz, u0, v0, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
		// Emissive mode emits the front face only, so it shows from just one side unless culling
		// is off.
		if (!emissive) {
			// Back face: same corners in reverse order.
			v(buffer, pose, dx, dy, dz, u0, v0, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
			v(buffer, pose, cx, cy, cz, u1, v0, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
			v(buffer, pose, bx, by, bz, u1, v1, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
			v(buffer, pose, ax, ay, az, u0, v1, r, g, b, a, FULL, 0.0f, 1.0f, 0.0f);
		}
	}
}
