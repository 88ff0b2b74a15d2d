package com.melmelix.space.ship.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The hex ward. When the shield absorbs a hit it overlays the bubble with a lattice of
 * hexagonal cells, lit hardest at the point of impact and fading outward. The lattice is
 * wrapped onto the ward's ellipsoid, so the weave hugs the actual surface.
 */
public final class ShieldFx {
	private static final float SQ3 = (float) Math.sqrt(3.0);

	private ShieldFx() {
	}

	static int[] colour(ShipTier t) {
		return switch (t) {
			case T4 -> new int[]{190, 150, 255}; // violet phase shift
			case T5 -> new int[]{255, 222, 150}; // warm plasma screen
			case T6 -> new int[]{110, 240, 226}; // aqua deflector
			default -> new int[]{110, 200, 255};
		};
	}

	public static void render(SpaceshipEntity e, PoseStack pose, MultiBufferSource buffer, float partial,
			float yawDeg, float pitchDeg) {
		int flash = e.shieldFlash();
		if (flash <= 0 || e.maxShield() <= 0f) {
			return;
		}
		if (ShaderCompat.shadowPass()) {
			return;
		}
		// Flash counts down in ticks; subtracting partial smooths it between ticks, and 12 ticks
		// of flash fade from full to zero.
		float fade = Mth.clamp((flash - partial) / 12f, 0f, 1f);
		if (fade <= 0f) {
			return;
		}

		ShipTier t = e.tier();
		ShipTier.Size s = t.size();
		// Semi-axes of the ward ellipsoid; rx never falls below half the hit width plus 0.5, so
		// narrow but wide-bodied hulls stay covered.
		float rx = Math.max(s.span() * 0.56f, s.hitWidth() * 0.5f + 0.5f);
		float ry = s.height() * 0.8f;
		float rz = s.length() * 0.58f;
		// Ellipsoid centre height in the model frame, measured from the pivot rather than the
		// feet.
		float cy = s.height() * 0.5f - t.pivotY();

		// Carry the impact into the ship's local frame by rotating it with the conjugate.
		Vec3 hit = e.shieldHitAt();
		Vector3f d = new Vector3f((float) hit.x, (float) hit.y, (float) hit.z);
		Quaternionf invRot = SpaceshipEntity.rotation(yawDeg, pitchDeg, e.bank(partial)).conjugate();
		invRot.transform(d);
		Vector3f h = new Vector3f(d.x / rx, d.y / ry, d.z / rz); // ellipsoid-normalised
		// A hit at the centre has no direction; fall back to straight up so normalize never
		// divides by zero.
		if (h.lengthSquared() < 1.0e-6f) {
			h.set(0f, 1f, 0f);
		}
		h.normalize(); // direction on the ward

		// Tangent basis at that direction (world up, then x, as the pole).
		Vector3f e1 = Math.abs(h.y) < 0.9f
				? new Vector3f(0f, 1f, 0f).cross(h).normalize()
				: new Vector3f(1f, 0f, 0f).cross(h).normalize();
		Vector3f e2 = new Vector3f(h).cross(e1).normalize();

		int[] c = colour(t);
		// The ring radius grows from 0 to 1.7 radians of arc as the flash fades out.
		float wave = (1f - fade) * 1.7f;
		// Larger cells in low-performance mode.
		float cell = Mth.clamp(1.4f / Math.max(rx, rz), 0.075f, 0.17f) * (LowPerf.on() ? 1.6f : 1.0f);
		// Strands thicken by 0.008 per tier step, so higher tiers read bolder.
		float width = 0.03f + t.ordinal() * 0.008f;
		Geometry g = new Geometry(h, e1, e2, rx, ry, rz, cy);

		LateGlow.energy(pose, buffer, RenderType.lightning(),
				(m, vc) -> lattice(m, vc, g, fade, wave, cell, width, c));
	}

	/** Hit-facing geometry of the ward, in the ship's local frame. */
	private record Geometry(Vector3f h, Vector3f e1, Vector3f e2,
							float rx, float ry, float rz, float cy) {
		/** Ward point at tangent-plane offset (x, y) around the hit direction: wrapped onto
		 *  the unit sphere, then scaled to the ellipsoid surface. */
		Vector3f at(float x, float y) {
			float r = Mth.sqrt(x * x + y * y);
			Vector3f u = new Vector3f(h);
			if (r > 1.0e-5f) {
				// sin(r)/r maps a tangent-plane offset to an arc of length r along the sphere
				// (exponential map), so cells keep their size as they wrap away from the hit.
				float s = Mth.sin(r) / r;
				u.mul(Mth.cos(r)).add(e1.x * x * s + e2.x * y * s,
						e1.y * x * s + e2.y * y * s, e1.z * x * s + e2.z * y * s);
			}
			// The unit direction is stretched per axis and lifted by cy to land on the ellipsoid.
			return new Vector3f(u.x * rx, u.y * ry + cy, u.z * rz);
		}
	}

	private static float intensity(float r, float fade, float wave) {
		float hot = (float) Math.exp(-r * r / 0.35f);                        // hard flare around the hit
		float near = (float) Math.exp(-(r - wave) * (r - wave) / 0.03f) * 0.8f; // ring sweeping outward
		// The 0.12 floor keeps a faint weave across the whole reach until the flash ends.
		return fade * (0.9f * hot + near) + fade * 0.12f;
	}

	private static void lattice(Matrix4f m, VertexConsumer vc, Geometry g, float fade, float wave,
			float cell, float width, int[] c) {
		// Draw no further than 2.2 radians, or half a radian past the ring.
		float reach = Math.min(2.2f, wave + 0.5f);
		// Rows step 1.5 cells apart, so n rows cover reach with one spare; columns run twice as
		// wide because the axial skew shifts them sideways.
		int n = (int) Math.ceil(reach / (cell * 1.5f)) + 1;
		for (int qq = -n * 2; qq <= n * 2; qq++) {
			for (int rr = -n; rr <= n; rr++) {
				// Axial hex coordinates to tangent-plane offset for pointy-top cells of
				// circumradius cell.
				float hx = cell * (SQ3 * qq + SQ3 * 0.5f * rr);
				float hy = cell * 1.5f * rr;
				float r = Mth.sqrt(hx * hx + hy * hy);
				if (r > reach) {
					continue;
				}
				float k = intensity(r, fade, wave);
				// Cells too dim to see are skipped to save vertices.
				if (k < 0.04f) {
					continue;
				}

				// Hex cell: three of its six edges, each split at the midpoint; neighbouring
				// cells draw the rest.
				for (int side = 0; side < 3; side++) {
					float a0 = (30f + 60f * side) * Mth.DEG_TO_RAD;
					float a1 = a0 + Mth.TWO_PI / 6f;
					float x0 = hx + cell * Mth.cos(a0);
					float y0 = hy + cell * Mth.sin(a0);
					float x1 = hx + cell * Mth.cos(a1);
					float y1 = hy + cell * Mth.sin(a1);
					float xm = (x0 + x1) * 0.5f;
					float ym = (y0 + y1) * 0.5f;
					// Splitting each edge at its midpoint lets it bend with the curved surface
					// instead of cutting through it.
					edge(m, vc, g.at(x0, y0), g.at(xm, ym), g, width, c, k);
					edge(m, vc, g.at(xm, ym), g.at(x1, y1), g, width, c, k);
				}

				// Cells near the hit are also filled in as panels.
				if (r < 0.55f) {
					// Panel alpha tops out near 60 so the filled cells stay translucent under the
					// strands.
					int alpha = (int) (k * 60f);
					Vector3f ctr = g.at(hx, hy);
					for (int i = 0; i < 6; i++) {
						float b0 = (30f + 60f * i) * Mth.DEG_TO_RAD;
						float b1 = b0 + Mth.TWO_PI / 6f;
						// Panel corners sit at 90 percent of the cell radius, leaving a gap inside
						// the strands.
						Vector3f v0 = g.at(hx + cell * 0.9f * Mth.cos(b0), hy + cell * 0.9f * Mth.sin(b0));
						Vector3f v1 = g.at(hx + cell * 0.9f * Mth.cos(b1), hy + cell * 0.9f * Mth.sin(b1));
						tri(m, vc, ctr, v0, v1, c, alpha);
					}
				}
			}
		}
	}

	/** A strand of the weave as a thin ribbon, facing the ward's normal. */
	private static void edge(Matrix4f m, VertexConsumer vc, Vector3f p0, Vector3f p1, Geometry g,
			float width, int[] c, float k) {
		Vector3f dir = new Vector3f(p1).sub(p0);
		Vector3f mid = new Vector3f(p0).add(p1).mul(0.5f);
		// Ellipsoid-normalised midpoint, used as the surface normal; exact enough for short
		// strands.
		Vector3f nrm = new Vector3f(mid.x / g.rx, (mid.y - g.cy) / g.ry, mid.z / g.rz);
		Vector3f side = dir.cross(nrm, new Vector3f());
		// An edge parallel to the normal has no sideways direction and is dropped.
		if (side.lengthSquared() < 1.0e-8f) {
			return;
		}
		side.normalize().mul(width);

		int a = Math.min(255, (int) (k * 255f));
		// Brighter cells shift toward white by lifting red and green; blue keeps the tier tint.
		int r = Math.min(255, c[0] + (int) (k * 60f));
		int gg = Math.min(255, c[1] + (int) (k * 40f));
		int b = c[2];
		float[][] pts = {
				{p0.x - side.x, p0.y - side.y, p0.z - side.z},
				{p0.x + side.x, p0.y + side.y, p0.z + side.z},
				{p1.x + side.x, p1.y + side.y, p1.z + side.z},
				{p1.x - side.x, p1.y - side.y, p1.z - side.z}
		};
		for (int i = 0; i < 4; i++) {
			vc.addVertex(m, pts[i][0], pts[i][1], pts[i][2]).setColor(r, gg, b, a);
		}
		for (int i = 3; i >= 0; i--) { // reverse = other facing
			vc.addVertex(m, pts[i][0], pts[i][1], pts[i][2]).setColor(r, gg, b, a);
		}
	}

	private static void tri(Matrix4f m, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f d,
			int[] c, int alpha) {
		// Each triangle goes out as two quads (a, b, d, d, then d, d, b, a), one per winding, so
		// it shows from both sides.
		vc.addVertex(m, a.x, a.y, a.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, b.x, b.y, b.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, d.x, d.y, d.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, d.x, d.y, d.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, d.x, d.y, d.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, d.x, d.y, d.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, b.x, b.y, b.z).setColor(c[0], c[1], c[2], alpha);
		vc.addVertex(m, a.x, a.y, a.z).setColor(c[0], c[1], c[2], alpha);
	}
}
