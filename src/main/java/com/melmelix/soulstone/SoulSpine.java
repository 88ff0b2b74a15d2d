package com.melmelix.soulstone;

/**
 * The worm's body and steering, in plain doubles so both sides compute the same thing.
 *
 * <p>{@link Body} lays the segments along the path the head has flown, one every spacing after
 * the neck, with a slither while roaming and a bank into turns; each segment gets a rotation
 * quaternion (x, y, z, w) whose local +Z is its forward (toward the head) and +Y its up.
 * {@link Steer} turns the head toward a goal at a limited rate. The rest are the helpers the
 * renderer uses: quaternion slerp and rotation, and the coil the body winds into when it wraps.
 */
public final class SoulSpine {

	private SoulSpine() {}

	/** Side-to-side slither at full strength, in blocks. */
	private static final double WAVE = 1.6D;
	/** Bank per radian of turn between the head and the fourth segment, and its cap (radians). */
	private static final double BANK_GAIN = 1.4D, BANK_MAX = 0.9D;

	// ─────────────────────────────── The body ───────────────────────────────

	public static final class Body {
		/** Segment positions. */
		public final double[] x, y, z;
		/** Segment rotations, four doubles (x, y, z, w) per segment. */
		public final double[] q;
		/** How far the head banks into the current turn, in radians. */
		public double headBank;

		private final int n;
		private final double neck, spacing;
		private final double[] fx, fy, fz;
		private boolean fresh = true;

		public Body(int segments, double neck, double spacing) {
			this.n = segments;
			this.neck = neck;
			this.spacing = spacing;
			this.x = new double[segments];
			this.y = new double[segments];
			this.z = new double[segments];
			this.q = new double[segments * 4];
			this.fx = new double[segments];
			this.fy = new double[segments];
			this.fz = new double[segments];
		}

		/** Drops the smoothed bank, so the next build starts level (after a jump or a respawn). */
		public void forget() {
			fresh = true;
			headBank = 0D;
		}

		/**
		 * Lays the body along {@code path} ({@code count} points, three doubles each, head first,
		 * then older and older). Past the end of the path the body runs straight on along
		 * ({@code bx}, {@code by}, {@code bz}). {@code calm} (0..1) stills the slither; {@code wave}
		 * and {@code bank} scale the slither and the banking (0 while the body is held still).
		 */
		public void build(double[] path, int count, double bx, double by, double bz, long time,
				float calm, double wave, double bank) {
			double bl = Math.sqrt(bx * bx + by * by + bz * bz);
			if (bl < 1E-9D) { bx = 0D; by = 0D; bz = -1D; bl = 1D; }
			bx /= bl; by /= bl; bz /= bl;
			double[] p = new double[3];
			double[] a = new double[3];
			double[] b = new double[3];
			for (int i = 0;i < n;i++) {
				double d = neck + i * spacing;
				at(path, count, d, bx, by, bz, p);
				// Forward: the chord through the segment, pointing at the head.
				at(path, count, Math.max(0D, d - spacing * 0.5D), bx, by, bz, a);
				at(path, count, d + spacing * 0.5D, bx, by, bz, b);
				double ux = a[0] - b[0], uy = a[1] - b[1], uz = a[2] - b[2];
				double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
				if (ul < 1E-9D) { ux = -bx; uy = -by; uz = -bz; ul = 1D; }
				fx[i] = ux / ul; fy[i] = uy / ul; fz[i] = uz / ul;
				x[i] = p[0]; y[i] = p[1]; z[i] = p[2];
			}
			// The bank: how far the body turns between the head and the fourth segment, about the
			// vertical.
			int k = Math.min(3, n - 1);
			double turn = Math.atan2(fx[k] * fz[0] - fz[k] * fx[0], fx[k] * fx[0] + fz[k] * fz[0]);
			double want = clamp(turn * BANK_GAIN, -BANK_MAX, BANK_MAX) * bank;
			headBank = fresh ? want : headBank + (want - headBank) * 0.2D;
			fresh = false;
			double amp = WAVE * (1D - clamp(calm, 0D, 1D)) * wave;
			for (int i = 0;i < n;i++) {
				// Right = forward × world up; straight up or down takes a fixed right.
				double rx = -fz[i], rz = fx[i];
				double rl = Math.sqrt(rx * rx + rz * rz);
				if (rl < 1E-6D) { rx = 1D; rz = 0D; rl = 1D; }
				rx /= rl; rz /= rl;
				// Up = right × forward.
				double upx = -rz * fy[i], upy = rz * fx[i] - rx * fz[i], upz = rx * fy[i];
				// The slither: a travelling wave, still at the neck and growing down the body.
				if (amp > 0D) {
					double taper = Math.min(1D, (i + 1) / 6D);
					double s = amp * taper * Math.sin(time * 0.15D - i * 0.35D);
					x[i] += rx * s;
					z[i] += rz * s;
				}
				// The bank rolls the frame about forward, fading from the head to nothing at
				// mid-body; local X is then up × forward.
				double roll = headBank * Math.max(0D, 1D - i / (n * 0.5D));
				double c = Math.cos(roll), sn = Math.sin(roll);
				double u2x = upx * c + rx * sn, u2y = upy * c, u2z = upz * c + rz * sn;
				fromBasis(u2y * fz[i] - u2z * fy[i], u2z * fx[i] - u2x * fz[i], u2x * fy[i] - u2y * fx[i],
						u2x, u2y, u2z, fx[i], fy[i], fz[i], q, i * 4);
			}
		}

		/** The point {@code dist} along the path from the head; past its end, straight on along b. */
		private static void at(double[] path, int count, double dist, double bx, double by, double bz, double[] out) {
			double acc = 0D;
			for (int j = 1;j < count;j++) {
				double ax = path[j * 3 - 3], ay = path[j * 3 - 2], az = path[j * 3 - 1];
				double cx = path[j * 3], cy = path[j * 3 + 1], cz = path[j * 3 + 2];
				double len = Math.sqrt((cx - ax) * (cx - ax) + (cy - ay) * (cy - ay) + (cz - az) * (cz - az));
				if (acc + len >= dist && len > 1E-9D) {
					double t = (dist - acc) / len;
					out[0] = ax + (cx - ax) * t;
					out[1] = ay + (cy - ay) * t;
					out[2] = az + (cz - az) * t;
					return;
				}
				acc += len;
			}
			int last = Math.max(0, count - 1) * 3;
			double over = dist - acc;
			out[0] = path[last] + bx * over;
			out[1] = path[last + 1] + by * over;
			out[2] = path[last + 2] + bz * over;
		}
	}

	// ─────────────────────────────── Steering ───────────────────────────────

	/**
	 * The head's heading and speed. Each step turns the heading toward the goal by at most
	 * {@code turn} radians, weaves it side to side by {@code weave}, and eases the speed.
	 */
	public static final class Steer {
		private double hx, hy, hz, speed;
		private boolean ready;
		private int t;

		/** Starts from a velocity; a zero one leaves the steering unready until the next reset. */
		public void reset(double vx, double vy, double vz, double speed) {
			double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
			ready = l > 1E-6D;
			if (ready) { hx = vx / l; hy = vy / l; hz = vz / l; }
			this.speed = speed;
		}

		public boolean ready() {
			return ready;
		}

		/** One step toward (dx, dy, dz) from the head; the move is written to {@code out}. */
		public void step(double dx, double dy, double dz, double speed, double turn, double weave, double[] out) {
			t++;
			double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (l > 1E-6D) {
				dx /= l; dy /= l; dz /= l;
				double cos = clamp(hx * dx + hy * dy + hz * dz, -1D, 1D);
				double angle = Math.acos(cos);
				if (angle <= turn) {
					hx = dx; hy = dy; hz = dz;
				} else {
					// Turn the heading toward the goal in their common plane by turn radians.
					double px = dx - hx * cos, py = dy - hy * cos, pz = dz - hz * cos;
					double pl = Math.sqrt(px * px + py * py + pz * pz);
					if (pl < 1E-9D) {
						// Straight behind: turn about the vertical.
						px = -hz; py = 0D; pz = hx;
						pl = Math.sqrt(px * px + pz * pz);
						if (pl < 1E-9D) { px = 1D; pl = 1D; }
					}
					px /= pl; py /= pl; pz /= pl;
					double c = Math.cos(turn), s = Math.sin(turn);
					hx = hx * c + px * s; hy = hy * c + py * s; hz = hz * c + pz * s;
				}
			}
			// The weave swings the heading about the vertical.
			double w = weave * Math.sin(t * 0.12D) * 0.15D;
			if (w != 0D) {
				double c = Math.cos(w), s = Math.sin(w);
				double nx = hx * c - hz * s, nz = hx * s + hz * c;
				hx = nx; hz = nz;
			}
			double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
			hx /= hl; hy /= hl; hz /= hl;
			ready = true;
			this.speed += (speed - this.speed) * 0.2D;
			out[0] = hx * this.speed;
			out[1] = hy * this.speed;
			out[2] = hz * this.speed;
		}

		/** The head hit the floor ({@code -1}) or the ceiling ({@code 1}): turn it back level or away. */
		public void bounded(int side) {
			if (side < 0 && hy < 0D) hy = -hy * 0.5D;
			else if (side > 0 && hy > 0D) hy = -hy * 0.5D;
			double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
			if (l > 1E-9D) { hx /= l; hy /= l; hz /= l; }
		}
	}

	// ─────────────────────────────── Quaternions ───────────────────────────────

	/** The rotation whose columns are the given axes (local X, Y and Z), written at {@code o}. */
	static void fromBasis(double xx, double xy, double xz, double yx, double yy, double yz,
			double zx, double zy, double zz, double[] q, int o) {
		double tr = xx + yy + zz;
		double qx, qy, qz, qw;
		if (tr > 0D) {
			double s = Math.sqrt(tr + 1D) * 2D;
			qw = 0.25D * s;
			qx = (yz - zy) / s;
			qy = (zx - xz) / s;
			qz = (xy - yx) / s;
		} else if (xx > yy && xx > zz) {
			double s = Math.sqrt(1D + xx - yy - zz) * 2D;
			qw = (yz - zy) / s;
			qx = 0.25D * s;
			qy = (xy + yx) / s;
			qz = (xz + zx) / s;
		} else if (yy > zz) {
			double s = Math.sqrt(1D + yy - xx - zz) * 2D;
			qw = (zx - xz) / s;
			qx = (xy + yx) / s;
			qy = 0.25D * s;
			qz = (yz + zy) / s;
		} else {
			double s = Math.sqrt(1D + zz - xx - yy) * 2D;
			qw = (xy - yx) / s;
			qx = (xz + zx) / s;
			qy = (yz + zy) / s;
			qz = 0.25D * s;
		}
		double l = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		q[o] = qx / l;
		q[o + 1] = qy / l;
		q[o + 2] = qz / l;
		q[o + 3] = qw / l;
	}

	/** Spherical blend from the quaternion at {@code a[ia]} to the one at {@code b[ib]}. */
	public static double[] slerp(double[] a, int ia, double[] b, int ib, double t) {
		double ax = a[ia], ay = a[ia + 1], az = a[ia + 2], aw = a[ia + 3];
		double bx = b[ib], by = b[ib + 1], bz = b[ib + 2], bw = b[ib + 3];
		// An unset (all zero) end takes the other one.
		if (ax == 0D && ay == 0D && az == 0D && aw == 0D) return new double[]{bx, by, bz, bw};
		if (bx == 0D && by == 0D && bz == 0D && bw == 0D) return new double[]{ax, ay, az, aw};
		double dot = ax * bx + ay * by + az * bz + aw * bw;
		// The shorter way round.
		if (dot < 0D) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot; }
		double ka, kb;
		if (dot > 0.9995D) {
			ka = 1D - t;
			kb = t;
		} else {
			double th = Math.acos(dot), s = Math.sin(th);
			ka = Math.sin((1D - t) * th) / s;
			kb = Math.sin(t * th) / s;
		}
		double x = ax * ka + bx * kb, y = ay * ka + by * kb, z = az * ka + bz * kb, w = aw * ka + bw * kb;
		double l = Math.sqrt(x * x + y * y + z * z + w * w);
		return new double[]{x / l, y / l, z / l, w / l};
	}

	/** The vector (x, y, z) turned by the quaternion {@code q} (x, y, z, w). */
	public static double[] apply(double[] q, double x, double y, double z) {
		double qx = q[0], qy = q[1], qz = q[2], qw = q[3];
		// v + 2w(u × v) + 2u × (u × v), with u the vector part.
		double cx = qy * z - qz * y, cy = qz * x - qx * z, cz = qx * y - qy * x;
		double ccx = qy * cz - qz * cy, ccy = qz * cx - qx * cz, ccz = qx * cy - qy * cx;
		return new double[]{x + 2D * (qw * cx + ccx), y + 2D * (qw * cy + ccy), z + 2D * (qw * cz + ccz)};
	}

	public static double clampUnit(double v) {
		return clamp(v, -1D, 1D);
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	// ─────────────────────────────── The coil ───────────────────────────────

	/**
	 * The point {@code dist} along a coil of length {@code len} wound over a ball of radius
	 * {@code r} (relative to the ball's centre), from the top down, the whole coil turned by {@code angle}.
	 * The number of turns follows from the length, so the coil just covers the ball.
	 */
	public static double[] coil(double dist, double len, double r, double angle) {
		double u = dist / len;
		// A turn at mean height is about 4r long, so len / 4r turns cover the length.
		double turns = len / (4D * r);
		double theta = Math.PI * (0.08D + 0.84D * u);
		double phi = turns * Math.PI * 2D * u + angle;
		double s = Math.sin(theta);
		return new double[]{r * s * Math.cos(phi), r * Math.cos(theta), r * s * Math.sin(phi)};
	}

	/** The unit direction the coil runs in at {@code dist}, toward its start (where the head leads). */
	public static double[] coilAhead(double dist, double len, double r, double angle) {
		double[] a = coil(dist, len, r, angle);
		double[] b = coil(dist + 0.5D, len, r, angle);
		double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
		double l = Math.sqrt(x * x + y * y + z * z);
		return l < 1E-9D ? new double[]{0D, 0D, 1D} : new double[]{x / l, y / l, z / l};
	}

	/**
	 * How far index {@code i} of {@code total} is wound in at progress {@code k} (0..1): the head
	 * first, then each segment a little later, each easing in over the last part of the progress.
	 */
	public static double wound(double k, int i, int total) {
		double start = 0.6D * i / Math.max(1, total);
		double t = clamp((k - start) / 0.4D, 0D, 1D);
		return t * t * (3D - 2D * t);
	}
}
