package com.melmelix.client.cape;

/**
 * The cape math, with no Minecraft dependencies.
 */
final class CapeRigFit {

	/**
	 * A body the cape can be fitted to.
	 *
	 * <p>{@code nx ny nz} is the cloth origin and {@code sx sy sz} its scale, both in the body's own model units.
	 * {@code hx hy hz} is the head piece's pivot and {@code hs} a uniform scale about it, set through {@link #hood}.
	 */
	static final class Rig {
		final String name;
		final float nx, ny, nz;
		final float sx, sy, sz;
		final float head;
		final float chest;
		final float legs;
		final float dip;
		float hx, hy, hz;
		float hs = 1f;

		Rig(String name, float nx, float ny, float nz, float sx, float sy, float sz,
		    float head, float chest, float legs, float dip) {
			this.name = name;
			this.nx = nx;
			this.ny = ny;
			this.nz = nz;
			this.sx = sx;
			this.sy = sy;
			this.sz = sz;
			this.head = head;
			this.chest = chest;
			this.legs = legs;
			this.dip = dip;
		}

		Rig hood(float x, float y, float z, float size) {
			hx = x;
			hy = y;
			hz = z;
			hs = size;
			return this;
		}
	}

	static final Rig MARK44 = new Rig("mark44",
			0, -42, 5.2f, 3, 2.75f, 4.3f, 0, 0.1f, 0.6f, 0)
			.hood(0, -36, -0.9f, 1.25f);

	static final Rig GAMMA = new Rig("gamma",
			0, -44, -2.3f, 3.2f, 2.83f, 4.7f, 0, 0.5f, 0.4f, 6)
			.hood(0, -36.6f, -14.1f, 1.95f);

	/** Rest offset of each of the six cloth parts, in rig units. */
	static final float[][] REST = new float[][]{
			{0, 0, 0},
			{0, 0, 0},
			{-5, 2, 0},
			{5, 2, 0},
			{-1.9f, 12, 0},
			{1.9f, 12, 0},
	};

	/**
	 * Moves each part's rest point by the change from its bone chain's bind to its posed transform.
	 * @return for each of the six parts {tx, ty, tz, rx, ry, rz}, the translation in rig units
	 */
	static float[][] parts(Rig r, float[][] bind, float[][] posed) {
		// Each of the six slots pairs REST[k] with bind[k] and posed[k], so both arrays need at
		// least six matrices in the same part order.
		float[][] out = new float[6][6];
		for (int k = 0; k < 6; k++) {
			// The delta posed * bind^-1 maps a point from where it sat at bind to where it sits
			// now, so an unmoved bone gives the identity and leaves the rest point in place.
			float[] d = CapeRigFit.mul(posed[k], inverse(bind[k]));
			// The rest point is taken from rig units into model units before the delta moves it;
			// e.g. part 2 of MARK44 starts at x = 0 + 3 * -5 = -15.
			float qx = r.nx + r.sx * REST[k][0];
			float qy = r.ny + r.sy * REST[k][1];
			float qz = r.nz + r.sz * REST[k][2];
			float x = d[0] * qx + d[1] * qy + d[2] * qz + d[3];
			float y = d[4] * qx + d[5] * qy + d[6] * qz + d[7];
			float z = d[8] * qx + d[9] * qy + d[10] * qz + d[11];
			// The moved point is mapped back into rig units, so a part that did not move comes out
			// at REST[k], where the humanoid path puts the same bone's pivot.
			out[k][0] = (x - r.nx) / r.sx;
			out[k][1] = (y - r.ny) / r.sy;
			out[k][2] = (z - r.nz) / r.sz;
			// Angles go into out[k][3..5], after the translation written above.
			euler(d, out[k]);
		}
		return out;
	}

	/**
	 * The head piece's pivot carried by the change from bind to pose.
	 * @return {x, y, z, rx, ry, rz}
	 */
	static float[] hood(Rig r, float[] bind, float[] posed) {
		float[] d = CapeRigFit.mul(posed, inverse(bind));
		float[] out = new float[6];
		// Unlike parts, the pivot is left in model units and is not made relative to the rig
		// origin.
		out[0] = d[0] * r.hx + d[1] * r.hy + d[2] * r.hz + d[3];
		out[1] = d[4] * r.hx + d[5] * r.hy + d[6] * r.hz + d[7];
		out[2] = d[8] * r.hx + d[9] * r.hy + d[10] * r.hz + d[11];
		euler(d, out);
		return out;
	}

	/** Writes the rotation of {@code m}, with scale removed, as Euler angles into {@code out[3..5]}. */
	static void euler(float[] m, float[] out) {
		// Column lengths are the axis scales, so dividing them out leaves a pure rotation even for
		// scaled bones.
		float c0 = len(m[0], m[4], m[8]);
		float c1 = len(m[1], m[5], m[9]);
		float c2 = len(m[2], m[6], m[10]);
		float r00 = m[0] / c0;
		float r10 = m[4] / c0;
		float r20 = m[8] / c0;
		float r21 = m[9] / c1;
		float r22 = m[10] / c2;
		// Rounding can push -r20 just past 1, and asin would then give NaN, so it is clamped
		// first.
		float ry = (float) Math.asin(Math.max(-1f, Math.min(1f, -r20)));
		float rx;
		float rz;
		// Near gimbal lock the z angle is folded into x.
		if (Math.abs(r20) < 0.9999f) {
			rx = (float) Math.atan2(r21, r22);
			rz = (float) Math.atan2(r10, r00);
		} else {
			// With |r20| near 1 only the sum of x and z is defined, so it is recovered from other
			// cells and z is held at 0.
			rx = (float) Math.atan2(-m[6] / c2, m[5] / c1);
			rz = 0;
		}
		out[3] = rx;
		out[4] = ry;
		out[5] = rz;
	}

	/** The rig's origin and scale as a row major matrix. */
	static float[] toRig(Rig r) {
		// The origin is divided by 16 so translation is in blocks while the scale stays as given,
		// e.g. MARK44 ny -42 becomes -2.625.
		return new float[]{r.sx, 0, 0, r.nx / 16f, 0, r.sy, 0, r.ny / 16f, 0, 0, r.sz, r.nz / 16f, 0, 0, 0, 1};
	}

	/**
	 * Builds translate * Rz * Ry * Rx * scale as a row major 4x4; the order must match how euler
	 * reads angles back.
	 */
	static float[] part(float px, float py, float pz, float rx, float ry, float rz, float sx, float sy, float sz) {
		float cx = (float) Math.cos(rx), sxr = (float) Math.sin(rx);
		float cy = (float) Math.cos(ry), syr = (float) Math.sin(ry);
		float cz = (float) Math.cos(rz), szr = (float) Math.sin(rz);

		float r00 = cz * cy;
		float r01 = cz * syr * sxr - szr * cx;
		float r02 = cz * syr * cx + szr * sxr;

		float r10 = szr * cy;
		float r11 = szr * syr * sxr + cz * cx;
		float r12 = szr * syr * cx - cz * sxr;

		float r20 = -syr;
		float r21 = cy * sxr;
		float r22 = cy * cx;

		return new float[]{r00 * sx, r01 * sy, r02 * sz, px, r10 * sx, r11 * sy, r12 * sz, py,
				r20 * sx, r21 * sy, r22 * sz, pz, 0, 0, 0, 1};
	}

	/**
	 * Row major product a * b, so b is applied first to a point.
	 */
	static float[] mul(float[] a, float[] b) {
		float[] o = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float s = 0f;
				for (int k = 0; k < 4; k++) {
					s += a[i * 4 + k] * b[k * 4 + j];
				}
				o[i * 4 + j] = s;
			}
		}
		return o;
	}

	/** Inverse of an affine matrix by cofactors of its 3x3 part; a singular matrix gives the identity. */
	static float[] inverse(float[] m) {
		float m00 = m[0], m01 = m[1], m02 = m[2];
		float m10 = m[4], m11 = m[5], m12 = m[6];
		float m20 = m[8], m21 = m[9], m22 = m[10];

		float cofA = m11 * m22 - m12 * m21;
		float cofB = -(m10 * m22 - m12 * m20);
		float cofC = m10 * m21 - m11 * m20;
		float det = m00 * cofA + m01 * cofB + m02 * cofC;
		// Bones with zero scale on an axis land here; the identity keeps later products finite
		// instead of spreading infinities.
		if (Math.abs(det) < 1e-12f) {
			return identity();
		}
		float inv = 1f / det;

		float[] r = new float[16];
		r[0] = cofA * inv;
		r[1] = -(m01 * m22 - m02 * m21) * inv;
		r[2] = (m01 * m12 - m02 * m11) * inv;
		r[4] = cofB * inv;
		r[5] = (m00 * m22 - m02 * m20) * inv;
		r[6] = -(m00 * m12 - m02 * m10) * inv;
		r[8] = cofC * inv;
		r[9] = -(m00 * m21 - m01 * m20) * inv;
		r[10] = (m00 * m11 - m01 * m10) * inv;
		r[15] = 1f;

		// The inverse translation is -R^-1 * t; the bottom row is taken to be 0 0 0 1.
		float tx = m[3], ty = m[7], tz = m[11];
		r[3] = -(r[0] * tx + r[1] * ty + r[2] * tz);
		r[7] = -(r[4] * tx + r[5] * ty + r[6] * tz);
		r[11] = -(r[8] * tx + r[9] * ty + r[10] * tz);
		return r;
	}

	static float[] identity() {
		float[] m = new float[16];
		m[0] = m[5] = m[10] = m[15] = 1;
		return m;
	}

	/** Row major to column major. */
	static float[] columns(float[] m) {
		float[] o = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				o[j * 4 + i] = m[i * 4 + j];
			}
		}
		return o;
	}

	private static float len(float x, float y, float z) {
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		// Zero length falls back to 1 so euler never divides by zero on a collapsed axis.
		return l < 1e-6f ? 1f : l;
	}

	private CapeRigFit() {
	}

}
