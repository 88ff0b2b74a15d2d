package com.melmelix.quantum.realm.chronopolis;

/**
 * The fleet's hulls. Each hull's pose is a pure function of time, with nothing stored, so
 * any hull can be placed directly from the current time.
 */
public final class ChronoFleet {

	public static final int PARADE  = 0;   //12 hulls on ellipses around the parade center
	public static final int PATROL  = 1;   //16 hulls flying the ring sectors
	public static final int CARRIER = 2;   //6 large hulls on wide, high circles

	public static final int N_PARADE  = 12;
	public static final int N_PATROL  = 16;
	public static final int N_CARRIER = 6;

	public static final int COUNT = N_PARADE + N_PATROL + N_CARRIER;

	public static final double RING = 4.5;
	static final double LANE_IN  = 244.0;
	static final double LANE_OUT = 548.0;

	private ChronoFleet() {}

	// ===================================================================
	// Pose math
	// ===================================================================

	public static int kind(int hull) {
		// Hulls 0..11 are parade, 12..27 patrol, 28..33 carriers.
		return hull < N_PARADE ? PARADE : hull < N_PARADE + N_PATROL ? PATROL : CARRIER;
	}

	/** Uniform scale factor applied to the reference hull. */
	public static double scale(int hull) {
		return switch (kind(hull)) {
			case CARRIER -> 3.2;
			case PATROL -> 0.9;
			// Parade hulls scale 1.0, 1.25 or 1.5 by lane.
			default -> 1.0 + 0.25 * (hull % 3);
		};
	}

	/**
	 * Pose at {@code day}: x, y, z, yaw, roll into {@code out[0..4]}.
	 */
	public static void at(int hull, double day, double[] out) {
		raw(hull, day, out);
		double x = out[0], y = out[1], z = out[2];

		// Heading comes from the position 4 days ahead; the offset dx, dz is kept for the turn
		// estimate.
		raw(hull, day + 4, out);
		double dx = out[0] - x, dz = out[2] - z;
		double yaw = Math.atan2(dz, dx);

		// roll follows the change of heading over the next stretch, clamped
		raw(hull, day + 12, out);
		// The heading over day+4 to day+12 is compared with the current heading; roll is 0.6 times
		// the wrapped difference, held to ±0.5.
		double yaw2 = Math.atan2(out[2] - z - dz, out[0] - x - dx);
		double turn = CM.wrap(yaw2 - yaw);
		double roll = Math.max(-0.5, Math.min(0.5, turn * 0.6));

		out[0] = x; out[1] = y; out[2] = z;
		out[3] = yaw; out[4] = roll;
	}

	private static void raw(int hull, double day, double[] out) {
		switch (kind(hull)) {
			case PARADE -> {
				// three lanes of four hulls on ellipses, each lane higher and wider;
				// the middle lane flies the other way
				int trail = hull % 3, slot = hull / 3;
				double rx = 58 + 30 * trail, rz = 44 + 13 * trail;
				double dir = trail == 1 ? -1 : 1;
				double ang = (day * 0.07 / (rx + rz) * 2 + slot * Math.PI * 0.5 + trail * 0.7) * dir;
				out[0] = 5376.0 + Math.cos(ang) * rx;
				out[2] = -5534.0 + Math.sin(ang) * rz;
				out[1] = 92 + 9 * trail + Math.sin(day * 0.02 + hull * 1.9) * 1.5;
			}
			case PATROL -> {
				// eight ring sectors, two altitudes each: out along one edge, round the
				// outer arc, back in along the next edge, back round the inner arc.
				int f = hull - N_PARADE;
				int sector = f % 8; boolean inner = f >= 8;
				double a0 = Math.PI * 0.5 + sector * Math.PI * 0.25;
				double a1 = a0 + Math.PI * 0.25;
				double side = LANE_OUT - LANE_IN;
				double arc = LANE_OUT * (a1 - a0);
				double inn = LANE_IN * (a1 - a0);
				double lap = 2 * side + arc + inn;
				double speed = 0.22;
				// The inner hull of a sector starts half a lap ahead of the outer one, and sectors
				// are staggered by 37 along the path.
				double p = (day * speed + (inner ? lap * 0.5 : 0) + sector * 37) % lap;
				double r, a;
				if (p < side) {
					r = LANE_IN + p; a = a0;
				} else if (p < side + arc) {
					// Arc length over radius gives the angle swept, so the hull keeps the same
					// speed on both arcs and the straights.
					r = LANE_OUT; a = a0 + (p - side) / LANE_OUT;
				} else if (p < 2 * side + arc) {
					r = LANE_OUT - (p - side - arc); a = a1;
				} else {
					r = LANE_IN; a = a1 - (p - 2 * side - arc) / LANE_IN;
				}
				//perpendicular step-out on the straights
				double edge = p < side ? p : p < side + arc ? 0 : p < 2 * side + arc ? p - side - arc : 0;
				// The offset ramps in over the first and last 14 blocks of a straight, reaching
				// full size in between.
				double blend = Math.min(1, Math.min(edge, side - edge) / 14.0);
				// The outward straight of sector 0 and the inward one of sector 7 step out 38; all
				// other straights step out 5.
				boolean northSouth = p < side ? sector == 0 : sector == 7;
				double out2 = (p < side ? 1 : p < side + arc ? 0
						: p < 2 * side + arc ? -1 : 0) * blend * (northSouth ? 38 : 5);
				out[0] = 5376.0 + Math.cos(a) * r - Math.sin(a) * out2;
				out[2] = -5936.0 + Math.sin(a) * r + Math.cos(a) * out2;
				out[1] = 148 + (inner ? 9 : 0) + Math.sin(day * 0.015 + hull) * 1.2;
			}
			default -> {
				// carriers: wide, high circles; every other one turns the other way
				int c = hull - N_PARADE - N_PATROL;
				double rx = 300 + 46 * c, rz = rx;
				double dir = c % 2 == 0 ? 1 : -1;
				double ang = (day * 0.1 / rx + c * 1.05) * dir;
				out[0] = 5376.0 + Math.cos(ang) * rx;
				out[2] = -5936.0 + Math.sin(ang) * rz;
				out[1] = 272 + 14 * c + Math.sin(day * 0.008 + c) * 3;
			}
		}
	}

}
