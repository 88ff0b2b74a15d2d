package com.melmelix.ironman.bench;

/**
 * Clearance checks for what is placed on a workbench worktop, measured in
 * bench pixels against the bench's fixture boxes.
 */
public final class BenchClear {

	/** The clearance margin kept around every fixture, in pixels. */
	public static final float MARGIN = 0.25F;

	/** Open height above the worktop in pixels. */
	public static final float OPEN = 12F;

	private BenchClear() {
	}

	// Fixture boxes {minX, maxX, minZ, maxZ, minY, maxY} in bench pixels.
	private static final float[][] ADVANCED = {
		{ -16, 16, 6, 8, 0, 16 }, // back panel
		{ -16, -14, 1, 8, 0, 16 }, // left cheek
		{ 14, 16, 1, 8, 0, 16 }, // right cheek
		{ -16, 16, 0, 8, 13.75F, 16 }, // top board
		{ -14, 14, 1, 6, 7, 8 }, // shelf
		{ -15, -11, -4, 0, 8.9F, 13.5F }, // lamp stand
		{ -13.5F, -12.5F, -2.5F, 0, 8.9F, 13.5F }, // lamp head
		{ 9, 14, -7, -3, 0, 3 }, // parts box
	};

	private static final float[][] NONE = new float[0][];

	private static float[][] fixtures(int benchKind) {
		// Only the advanced bench carries fixtures.
		return (benchKind & 2) != 0 ? ADVANCED : NONE;
	}

	/** Copies of the fixture boxes {minX, maxX, minZ, maxZ, minY, maxY}
	 *  in bench pixels. */
	public static float[][] fixtureBoxes(int benchKind) {
		// Copies each row so callers cannot change the shared fixture tables.
		float[][] f = fixtures(benchKind);
		float[][] out = new float[f.length][];

		for (int i = 0; i < f.length; i++) {
			out[i] = f[i].clone();
		}

		return out;
	}

	/** The worktop's half-extent across X in pixels. */
	public static float halfX(int benchKind) {
		return (benchKind & 2) != 0 ? 16F : 8F;
	}

	/** Free height above the worktop at (x, z), or 0 off the worktop. */
	public static float ceiling(int benchKind, double x, double z) {
		float hx = halfX(benchKind);

		if (!(x < -hx) && !(x > hx) && !(z < -8.0) && !(z > 8.0)) {
			float top = 12F;

			for (float[] f : fixtures(benchKind)) {
				// Matches the strict tests in problem(): a point exactly MARGIN from a fixture
				// face counts as clear.
				if (x > f[0] - MARGIN && x < f[1] + MARGIN && z > f[2] - MARGIN && z < f[3] + MARGIN) {
					// A fixture starting at the worktop leaves no free height above it; a raised
					// one leaves its underside less the margin, e.g. the shelf at 7 gives 6.75.
					top = Math.min(top, f[4] <= 0F ? 0F : f[4] - 0.25F);
				}
			}

			return Math.max(0F, top);
		}

		return 0F;
	}

	/** Why the box does not fit on the worktop, or null when it fits. */
	public static String problem(int benchKind, double x0, double z0, double x1, double z1, double y0, double y1) {
		double ax = Math.min(x0, x1);
		double bx = Math.max(x0, x1);
		double az = Math.min(z0, z1);
		double bz = Math.max(z0, z1);
		double ay = Math.min(y0, y1);
		double by = Math.max(y0, y1);

		// Allows 0.01 px of rounding below the worktop.
		if (ay < -0.01) {
			return "below the worktop by " + r(-ay) + " px";
		}

		float hx = halfX(benchKind);

		if (!(ax < -hx) && !(bx > hx) && !(az < -8.0) && !(bz > 8.0)) {
			if (by > 12.0) {
				return "taller than 12.0 px (" + r(by) + ")";
			}

			String[] names = { "the back panel", "the left cheek", "the right cheek", "the top board", "the shelf",
				"the lamp", "the lamp", "the parts box" };
			float[][] fx = fixtures(benchKind);

			for (int i = 0; i < fx.length; i++) {
				float[] f = fx[i];

				if (bx > f[0] - 0.25F && ax < f[1] + 0.25F && bz > f[2] - 0.25F && az < f[3] + 0.25F
						&& by > f[4] - 0.25F && ay < f[5] + 0.25F) {
					// Both lamp boxes share one name; the clamp keeps the index inside names.
					return names[Math.min(i, names.length - 1)];
				}
			}

			return null;
		}

		return "off the worktop";
	}

	private static String r(double v) {
		// Rounds to two decimals for the message, e.g. 12.3456 gives 12.35.
		return String.valueOf(Math.round(v * 100.0) / 100.0);
	}

	/**
	 * Deepest penetration of the point into any fixture grown by margin.
	 * When out is given it receives {depth, nx, ny, nz}: the depth and the
	 * direction of the nearest face to push out through.
	 */
	public static float fixtureDepth(int benchKind, double x, double z, double y, float margin, float[] out) {
		float best = 0F;

		for (float[] f : fixtures(benchKind)) {
			double x0 = x - (f[0] - margin);
			double x1 = f[1] + margin - x;
			double y0 = y - (f[4] - margin);
			double y1 = f[5] + margin - y;
			double z0 = z - (f[2] - margin);
			double z1 = f[3] + margin - z;

			if (!(x0 <= 0.0) && !(x1 <= 0.0) && !(y0 <= 0.0) && !(y1 <= 0.0) && !(z0 <= 0.0) && !(z1 <= 0.0)) {
				double m = Math.min(Math.min(x0, x1), Math.min(Math.min(y1, z0), z1));
				// Ties resolve in the order x0, x1, y1, z0, z1, so at 0 to 5 pick the -X, +X, +Y,
				// -Z and +Z faces; the bottom face (y0) is left out here.
				int at = m == x0 ? 0 : m == x1 ? 1 : m == y1 ? 3 : m == z0 ? 4 : 5;

				// Pushing down only counts for fixtures that stand off the worktop.
				if (f[4] > 0F && y0 < m) {
					m = y0;
					at = 2;
				}

				if (m > best) {
					best = (float) m;

					if (out != null) {
						out[0] = best;
						out[1] = at == 0 ? -1F : at == 1 ? 1F : 0F;
						out[2] = at == 2 ? -1F : at == 3 ? 1F : 0F;
						out[3] = at == 4 ? -1F : at == 5 ? 1F : 0F;
					}
				}
			}
		}

		// With no penetration, out[0] is zeroed but the direction entries keep whatever the caller
		// passed in.
		if (best <= 0F && out != null) {
			out[0] = 0F;
		}

		return best;
	}

	public static boolean fits(int benchKind, double x0, double z0, double x1, double z1, double y0, double y1) {
		return problem(benchKind, x0, z0, x1, z1, y0, y1) == null;
	}

	/** problem() for a box given in blocks, with Z flipped into bench space. */
	public static String problemBlocks(int benchKind, float x0, float y0, float z0, float x1, float y1, float z1) {
		return problem(benchKind, x0 * 16.0, -z0 * 16.0, x1 * 16.0, -z1 * 16.0, y0 * 16.0, y1 * 16.0);
	}

	/**
	 * Finds an offset and scale that make the box (in blocks) fit the
	 * worktop: {dx, dy, dz, scale}. Falls back to lifting the box onto the
	 * worktop at full scale.
	 */
	public static float[] fit(int benchKind, float x0, float y0, float z0, float x1, float y1, float z1) {
		double ax = Math.min(x0, x1) * 16.0;
		double bx = Math.max(x0, x1) * 16.0;
		// Negating Z swaps the ends, so the minimum comes from the maximum.
		double az = -Math.max(z0, z1) * 16.0;
		double bz = -Math.min(z0, z1) * 16.0;
		double ay = Math.min(y0, y1) * 16.0;
		double by = Math.max(y0, y1) * 16.0;
		double cx = (ax + bx) * 0.5;
		double cz = (az + bz) * 0.5;
		float hx = halfX(benchKind);

		// Scales from 1.0 down to 0.4 in 0.05 steps; floating error may drop the last step.
		for (double s = 1.0; s >= 0.4; s -= 0.05) {
			double wx = (bx - ax) * 0.5 * s;
			double wz = (bz - az) * 0.5 * s;
			double h = (by - ay) * s;
			// Keeps the scaled bottom at least 0.02 px above the worktop, well clear of the -0.01
			// tolerance in problem().
			double y = Math.max(ay * s, 0.02);

			// Limits match problem(): half-width with 0.25 px slack on each side, depth within
			// 15.5 of the 16 px worktop, and height under 12 with a 0.02 lift.
			if (!(wx * 2.0 > hx * 2.0 - 0.5) && !(wz * 2.0 > 15.5) && !(h + 0.02 > 12.0)) {
				double mx = Math.max(-hx + wx + 0.1, Math.min(hx - wx - 0.1, cx));

				// Search outward from the centre, alternating sides, then back along Z.
				for (double side = 0.0; side <= 4.0; side += 0.5) {
					for (int sign = -1; sign <= 1; sign += 2) {
						double px = Math.max(-hx + wx + 0.1, Math.min(hx - wx - 0.1, mx + sign * side));

						// Starts at the box's own centre, clamped so both edges keep 0.1 px
						// inside the worktop, and steps toward the front in quarter pixels.
						for (double pz = Math.max(-8.0 + wz + 0.1, Math.min(cz, 8.0 - wz - 0.1)); pz >= -8.0 + wz + 0.1; pz -= 0.25) {
							if (fits(benchKind, px - wx, pz - wz, px + wx, pz + wz, y, y + h)) {
								return new float[] { (float) ((px - cx) / 16.0), (float) ((y - ay * s) / 16.0),
									(float) (-(pz - cz) / 16.0), (float) s };
							}
						}

						// At side 0 both signs give the same px, so the second pass is skipped.
						if (side == 0.0) {
							break;
						}
					}
				}
			}
		}

		// Lifts the box by its depth below the worktop, e.g. ay = -3 px gives dy = 0.1875 blocks.
		return new float[] { 0F, (float) (Math.max(0.0, -ay) / 16.0), 0F, 1F };
	}
}
