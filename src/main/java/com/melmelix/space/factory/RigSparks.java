package com.melmelix.space.factory;

import java.util.Random;

/**
 * A fixed-capacity pool of little trajectories — sparks, solder drips, swarf,
 * silicon glints — integrated each tick and read by the renderer at a partial
 * tick.
 *
 * <p>States carry their own tiny physics: gravity, drag, floor hits. The pool is
 * pre-shaped arrays so the common case never allocates. Effects are emitted by
 * {@link #emit emit()} for whichever tool is working; {@link #tick tick()}
 * integrates them against a floor plane and culls expired ones.
 *
 * <p>Capacity-capped via {@link #add add()}. age/life gives a
 * {@link #heat heat()} value for colour curves.
 */
public final class RigSparks {
	/** Spark — short life, drag and gravity, bounces off the floor. */
	public static final int SPARK = 0;
	/** Drip — solder. Falls slowly and sticks to the floor. */
	public static final int DRIP = 1;
	/** Swarf — grinder metal; falls and sticks to the floor. */
	public static final int SWARF = 2;
	/** Glint — silicon chip facet. */
	public static final int GLINT = 3;

	/** Maximum number of live particles. */
	public static final int CAP = 360;

	/** Position + velocity, one float array per axis. */
	public final float[] x = new float[CAP], y = new float[CAP], z = new float[CAP];
	public final float[] vx = new float[CAP], vy = new float[CAP], vz = new float[CAP];
	/** Age in ticks; {@link #life} differentiates per-kind. */
	public final float[] age = new float[CAP], life = new float[CAP];
	/** Render half-size (world units). */
	public final float[] size = new float[CAP];
	/** Previous (x,y,z) per particle, for interpolation. */
	public final float[] ox = new float[CAP], oy = new float[CAP], oz = new float[CAP];
	public final byte[] kind = new byte[CAP];
	public final byte[] bounces = new byte[CAP];
	private int n;

	public int count() { return n; }

	/** Fill one slot; silently ignored when the pool is full. */
	private void add(int k, double px, double py, double pz,
	                 double dvx, double dvy, double dvz,
	                 float lifeTicks, float halfSize) {
		// Emits past CAP are dropped, not recycled, so a long burst on a full pool shows no new
		// sparks until tick() compacts out the dead ones.
		if (n >= CAP) return;
		// Old position starts equal to the spawn point, so the first interpolated frame does not
		// streak from a stale slot.
		x[n] = ox[n] = (float) px;
		y[n] = oy[n] = (float) py;
		z[n] = oz[n] = (float) pz;
		vx[n] = (float) dvx;
		vy[n] = (float) dvy;
		vz[n] = (float) dvz;
		age[n] = 0;
		life[n] = lifeTicks;
		size[n] = halfSize;
		kind[n] = (byte) k;
		bounces[n] = 0;
		n++;
	}

	/** A random unit vector around {@code axis} within a cone of {@code spread}. */
	private static double[] cone(double[] axis, double spread, Random rnd) {
		double[] v = {
				axis[0] + (rnd.nextDouble() * 2 - 1) * spread,
				axis[1] + (rnd.nextDouble() * 2 - 1) * spread,
				axis[2] + (rnd.nextDouble() * 2 - 1) * spread
		};
		// Unit-length result; the second argument is passed alongside the raw vector as the
		// fallback direction when the jittered vector comes out degenerate.
		return RigModel.norm(v, axis);
	}

	/**
	 * Emit whatever a tool throws at the work point {@code pos}: sparks, drips,
	 * swarf or glints depending on the tool, plus optional smoke puffs.
	 */
	public void emit(int tool, double[] pos, double[] approach,
	                 double scale, Random rnd, double t, int arm, boolean low, Smoke smoke) {
		double dens = low ? 0.5 : 1.0;
		switch (tool) {
			case 0 -> {
				// Three to five sparks at full density and scale 1; scale is capped at 1.5 so big
				// rigs get at most 7 or 8, and low mode halves the count before rounding.
				int hot = (int) Math.round((3 + rnd.nextInt(3)) * dens * Math.min(1.5, scale));
				for (int i = 0; i < hot; i++) {
					double[] dir = cone(new double[]{approach[0] * 0.6, 0.55, approach[2] * 0.6},
							0.85, rnd);
					// Speed grows with the square root of scale, so a scale of 4 throws sparks
					// only twice as fast.
					double sp = (0.12 + rnd.nextDouble() * 0.22) * Math.sqrt(scale);
					add(SPARK, pos[0], pos[1], pos[2],
							dir[0] * sp, dir[1] * sp, dir[2] * sp,
							8 + rnd.nextInt(12),
							(float) ((0.03 + rnd.nextDouble() * 0.02) * scale));
				}
				if (rnd.nextInt(low ? 40 : 22) == 0)
					add(DRIP, pos[0], pos[1] - 0.04, pos[2],
							(rnd.nextDouble() - 0.5) * 0.02,
							-0.01,
							(rnd.nextDouble() - 0.5) * 0.02,
							50 + rnd.nextInt(30), (float) (0.06 * scale));
				if (smoke != null && rnd.nextInt(low ? 12 : 6) == 0)
					smoke.puff(pos[0], pos[1] + 0.15, pos[2], scale);
			}
			case 2 -> {
				// Grinder sparks fan out in a plane facing back along the approach direction.
				double[] side = {-approach[0], -approach[1], -approach[2]};
				int core = (int) Math.round(2 * dens * Math.min(1.5, scale)) + rnd.nextInt(2);
				for (int i = 0; i < core; i++) {
					// The i * PI term puts successive sparks on opposite sides of the fan, and t *
					// 1.7 turns the fan over time.
					double ang = t * 1.7 + rnd.nextDouble() * 0.6 + i * Math.PI;
					// Crossing with UP would degenerate when side is nearly vertical, so X is used
					// as the helper axis once |side.y| reaches 0.9.
					double[] u = RigModel.norm(RigModel.cross(side,
							Math.abs(side[1]) < 0.9 ? RigModel.UP : RigModel.X), RigModel.X);
					double[] v = RigModel.cross(side, u);
					double[] fan = {
							-Math.sin(ang) * u[0] + Math.cos(ang) * v[0],
							-Math.sin(ang) * u[1] + Math.cos(ang) * v[1] + 0.25,
							-Math.sin(ang) * u[2] + Math.cos(ang) * v[2]
					};
					double sp = 0.14 + rnd.nextDouble() * 0.1;
					add(SPARK, pos[0], pos[1], pos[2],
							fan[0] * sp, fan[1] * sp, fan[2] * sp,
							4 + rnd.nextInt(5), (float) (0.022 * scale));
				}
				if (rnd.nextInt(low ? 8 : 4) == 0)
					add(SWARF, pos[0], pos[1], pos[2],
							(rnd.nextDouble() - 0.5) * 0.08, 0.05,
							(rnd.nextDouble() - 0.5) * 0.08,
							30 + rnd.nextInt(20), (float) (0.035 * scale));
				if (smoke != null && rnd.nextInt(low ? 20 : 10) == 0)
					smoke.puff(pos[0], pos[1] + 0.1, pos[2], scale * 0.5);
			}
			case 3 -> {
				// Bursts every 8 ticks, staggered per arm.
				if ((((int) t) + arm * 3) % 8 != 0) return;
				// Nine beads at scale 1, at most 14 when scale is capped at 1.5, and 5 when low
				// mode rounds 4.5 up.
				int bead = (int) Math.round(9 * dens * Math.min(1.5, scale));
				for (int i = 0; i < bead; i++) {
					double[] dir = cone(new double[]{approach[0], 0.35, approach[2]}, 1.0, rnd);
					double sp = (0.18 + rnd.nextDouble() * 0.2) * Math.sqrt(scale);
					add(SPARK, pos[0], pos[1], pos[2],
							dir[0] * sp, dir[1] * sp, dir[2] * sp,
							5 + rnd.nextInt(6), (float) (0.035 * scale));
				}
				if (smoke != null && rnd.nextInt(2) == 0)
					smoke.puff(pos[0], pos[1] + 0.1, pos[2], scale * 0.7);
			}
			case 4 -> {
				if (rnd.nextInt(3) == 0)
					add(GLINT, pos[0] + (rnd.nextDouble() - 0.5) * 0.3,
							pos[1] + 0.02,
							pos[2] + (rnd.nextDouble() - 0.5) * 0.3,
							0, 0.004, 0,
							6 + rnd.nextInt(5), (float) (0.05 * scale));
			}
			// Unknown tools emit nothing, smoke included.
			default -> { }
		}
	}

	/**
	 * One physics step against a floor plane at {@code floorY}; expired
	 * particles are compacted out of the pool.
	 */
	public void tick(double floorY) {
		// The floor sits 0.07 above floorY so particles rest on the surface instead of sinking
		// into it.
		float f = (float) floorY + 0.07f;
		int w = 0;
		for (int i = 0; i < n; i++) {
			ox[i] = x[i];
			oy[i] = y[i];
			oz[i] = z[i];
			age[i]++;
			int k = kind[i];

			// Integrate per-kind gravity and drag.
			if (k == SPARK) {
				vy[i] -= 0.035f;
				vx[i] *= 0.95f;
				vy[i] *= 0.97f;
				vz[i] *= 0.95f;
			} else if (k == DRIP) {
				// A stuck drip gets no more gravity; its velocity was zeroed at the floor hit.
				vy[i] -= bounces[i] > 0 ? 0 : 0.012f;
				// Falling speed is capped at 0.45 per tick.
				vy[i] = Math.max(vy[i], -0.45f);
			} else if (k == SWARF) {
				vy[i] -= 0.03f;
				vx[i] *= 0.9f;
				vz[i] *= 0.9f;
			} else { // GLINT rises slightly then wafts.
				vy[i] *= 0.9f;
			}

			x[i] += vx[i];
			y[i] += vy[i];
			z[i] += vz[i];

			// Glints never touch the floor; they only slow and expire by age.
			if (y[i] < f && k != GLINT) {
				y[i] = f;
				if (k == DRIP || k == SWARF) {
					vx[i] = vz[i] = vy[i] = 0;
					bounces[i] = 1;
				} else { // Sparks bounce off the floor and die after a few bounces or once slow.
					// The upward rebound keeps 38% of the impact speed, so a spark hitting at -0.2
					// leaves at 0.076.
					vy[i] = -vy[i] * 0.38f;
					vx[i] *= 0.6f;
					vz[i] *= 0.6f;
					bounces[i]++;
					// Each bounce also costs two ticks of life.
					age[i] += 2;
					// Setting age to life kills the spark in the check below, on this same tick.
					if (bounces[i] > 2 || vy[i] < 0.02f) age[i] = life[i];
				}
			}
			// Survivors are packed toward the front in their original order, so live particles
			// always fill slots 0 to n-1.
			if (age[i] < life[i]) {
				// w never passes i, so the copy only moves a slot down onto one already read.
				if (w != i) copy(i, w);
				w++;
			}
		}
		n = w;
	}

	private void copy(int from, int to) {
		x[to] = x[from];
		y[to] = y[from];
		z[to] = z[from];
		ox[to] = ox[from];
		oy[to] = oy[from];
		oz[to] = oz[from];
		vx[to] = vx[from];
		vy[to] = vy[from];
		vz[to] = vz[from];
		age[to] = age[from];
		life[to] = life[from];
		size[to] = size[from];
		kind[to] = kind[from];
		bounces[to] = bounces[from];
	}

	/** [0,1] — 1 is fresh, 0 is about to die. Used by the renderer's colour curve. */
	public float heat(int i) {
		// Clamped at 0 because bounces can push age past life; life is never 0 for emitted kinds.
		return Math.max(0, 1f - age[i] / life[i]);
	}

	/** Optional sibling — called by emit() for tools that smoke. */
	public interface Smoke {
		/**
		 * strength is the emitter's scale, reduced for grinder and bead smoke.
		 */
		void puff(double wx, double wy, double wz, double strength);
	}
}
