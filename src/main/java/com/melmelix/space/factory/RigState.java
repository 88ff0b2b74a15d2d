package com.melmelix.space.factory;

import java.util.Random;

/**
 * The rig's whole running state — arm kinematics, swap animations, work glows,
 * and the particle pool. Advanced via {@link #tick}, read at partial-tick by
 * {@link #shoulderOf}/{@link #baseOf}.
 *
 * <p>Two rig layouts share the class:
 * <ul>
 *   <li><b>Pad</b> — arms work from stationary bases. One spring per
 *       arm smooths toward its hull target.</li>
 *   <li><b>Cradle</b> — hanging arms on bridges that slide along the ship's
 *       length, each arm's shoulder on its own mount spring. Ship
 *       length/span retargets the bridge zones.</li>
 * </ul>
 *
 * <p>Springs are double-buffered (prev + cur) so the renderer samples between
 * ticks without hitching.
 */
public final class RigState {
	/** Rig kind. {@link #hanging} flips the base mount from static to moving. */
	public final boolean hanging;
	public final int arms;
	/** Per-arm base position. */
	public final double[][] base;
	/** Arm segment lengths (shoulder→elbow, elbow→tip). */
	public final double l1, l2;
	/**
	 * Overall rig scale: it multiplies the cradle arm lengths and offsets, and is the scale passed
	 * to RigSparks.emit.
	 */
	public final double s;
	/**
	 * Cradle only: the height the arms hang from, and the hull's
	 * inner half-width/half-length.
	 */
	public final double top, halfW, halfL;
	/** Cradle: ship length/span/height, which retarget the bridge zones and arm stations. */
	public double shipLen, shipSpan, shipHeight;
	/** Per-arm side of the hull (±1) and the bridge that owns the arm. */
	public final int[] side;
	public final int[] bridgeOf;
	/** Cradle zone z bounds per bridge. */
	public final double[][] zone;
	/** Per-arm tip and shoulder-mount springs. */
	public final Spring[] tip;
	public final Spring[] mount;
	/** Bridge position along z, one spring per bridge. */
	public final Spring[] bridge;
	/** Welder head, stepped toward the weld point in {@link #tickCrane}. */
	public final Spring welder = new Spring(3);

	/** Crane hook position. */
	public final Spring crane = new Spring(3);

	/** Crane jaw — 0 = empty, 1 = cradling a module. */
	public final Spring jaw = new Spring(1);

	/** Active tool + swap ease (0→1) per arm + its prev-tick copy. */
	public final int[] tool;
	/**
	 * Tool the arm should switch to; tool follows it only once the swap ease reaches 0.
	 */
	public final int[] toolWant;
	public final float[] swap, swapO;
	/** Work-glow blend per arm — 1 while emitting. Smoothed to avoid spikes. */
	public final float[] glow, glowO;
	/** True when this arm is currently on a window target + has stabilised. */
	public final boolean[] atWork;
	/** Arm has a live work target this tick. */
	public final boolean[] busyArm;
	/** Last tick's targets, for distance-based busy/idle decisions. */
	public final double[][] want;
	/** Pooled particles — shared across all arms. */
	public final RigSparks sparks = new RigSparks();
	public final Random random = new Random();
	/** Any target still off-window, mid-spring, or non-idle particle — renderer polls. */
	public boolean busy;
	public static final double CRADLE_TOP = 16.1;

	/**
	 * Build a fresh state for the given rig. Pad: bases from
	 * {@link BuildRig#ARM_BASES}; cradle: three-bridge line with bases
	 * computed from the zones set by {@link #setShip}. Either way, one zone per bridge.
	 */
	private RigState(boolean hanging, int arms, double[][] base,
	                 double l1, double l2, double s, double top, double halfW, double halfL,
	                 double len, double span, double ht, int bridges) {
		this.hanging = hanging;
		this.arms = arms;
		this.base = base;
		this.l1 = l1;
		this.l2 = l2;
		this.s = s;
		this.top = top;
		this.halfW = halfW;
		this.halfL = halfL;
		tip = new Spring[arms];
		mount = new Spring[arms];
		side = new int[arms];
		bridgeOf = new int[arms];
		tool = new int[arms];
		toolWant = new int[arms];
		swap = new float[arms];
		swapO = new float[arms];
		glow = new float[arms];
		glowO = new float[arms];
		atWork = new boolean[arms];
		busyArm = new boolean[arms];
		want = new double[arms][];
		for (int i = 0; i < arms; i++) {
			tip[i] = new Spring(3);
			mount[i] = new Spring(3);
			swap[i] = swapO[i] = 1;
			// Even arms sit on the -1 side, odd arms on +1, and each consecutive pair shares one
			// bridge.
			side[i] = (i & 1) == 0 ? -1 : 1;
			bridgeOf[i] = i / 2;
		}
		bridge = new Spring[bridges];
		zone = new double[bridges][2];
		for (int b = 0; b < bridges; b++) bridge[b] = new Spring(1);
		// Called with zero length, so the zones start from the full bay; for a pad with no bridges
		// the zone loop does nothing.
		setShip(len, span, ht);
	}

	/** Set the cradled ship's outer extent; a non-positive length uses the full bay. */
	public void setShip(double len, double span, double ht) {
		if (len <= 0) {
			// Full bay leaves 2 units of margin per side, e.g. halfL 10 gives a length of 16.
			len = 2 * halfL - 4;
			span = 2 * halfW - 4;
			ht = 4;
		}
		shipLen = len;
		shipSpan = span;
		shipHeight = ht;
		// Zones run along the ship, slightly longer than it at either end.
		double z0 = 0.5 - len / 2 - 0.5;
		double z1 = 0.5 + len / 2 + 0.5;
		for (int b = 0; b < zone.length; b++) {
			zone[b][0] = z0 + (z1 - z0) * b / zone.length;
			zone[b][1] = z0 + (z1 - z0) * (b + 1) / zone.length;
		}
	}

	/** Factory for a pad rig — bases pinned to the rig origin + BuildRig pattern. */
	public static RigState pad() {
		int n = BuildRig.ARM_BASES.length;
		double[][] b = new double[n][];
		for (int i = 0; i < n; i++)
			b[i] = new double[]{0.5 + BuildRig.ARM_BASES[i][0], 0, 0.5 + BuildRig.ARM_BASES[i][1]};
		// Zero bridges means the pad has no zones and the cradle-only fields stay 0.
		return new RigState(false, n, b, 2.6, 2.5, 1.0, 0, 0, 0, 0, 0, 0, 0);
	}

	/** Factory for a cradle rig — arms hanging from {@code top}, bases keyed to hull. */
	public static RigState cradle(double halfW, double halfL, double top) {
		int BRIDGES = 3;
		double s = 1.3;
		RigState r = new RigState(true, 2 * BRIDGES, new double[2 * BRIDGES][],
				1.55 * s, 1.5 * s, s, top, halfW, halfL, 0, 0, 0, BRIDGES);
		for (int i = 0; i < r.arms; i++) {
			double[] z = r.zone[r.bridgeOf[i]];
			// Cradle bases sit at half the bay width on each side, at the centre of the arm's
			// zone.
			r.base[i] = new double[]{0.5 + r.side[i] * halfW * 0.5, top, (z[0] + z[1]) / 2};
		}
		return r;
	}

	/** Interpolated shoulder position — fixed point for pad, mount spring for cradle. */
	public double[] shoulderOf(int i, float pt) {
		if (!hanging) return new double[]{base[i][0], 1.2 * s, base[i][2]};
		double[] m = mount[i].at(pt);
		return new double[]{m[0], m[1], m[2]};
	}

	/** Interpolated base — cradle mount, or the static pad base. */
	public double[] baseOf(int i, float pt) {
		if (!hanging) return base[i];
		double[] m = mount[i].at(pt);
		return new double[]{m[0], top, m[2]};
	}

	/** Interpolated tool-swap ease — smoothly walks across the prev-tick copy. */
	public float swapAt(int i, float pt) {
		return swapO[i] + (swap[i] - swapO[i]) * pt;
	}

	/** Interpolated work-glow blend. */
	public float glowAt(int i, float pt) {
		return glowO[i] + (glow[i] - glowO[i]) * pt;
	}

	/** Hermite — smoothstep clamped to {@code k∈[0,1]}. */
	private static double smooth(double k) {
		k = Math.max(0, Math.min(1, k));
		return k * k * (3 - 2 * k);
	}

	/**
	 * One tick. Resolves the plan window when the stage and progress are valid
	 * (otherwise the arms idle), then routes to either the pad or cradle ticking
	 * path, eases tool swaps and glows, and steps the particles.
	 */
	public void tick(BuildPlan plan, int stage, float p, double t) {
		// A null plan, negative progress or an out-of-range stage all idle the arms with cur set
		// to -1.
		boolean work = plan != null && p >= 0 && stage >= 0 && stage < plan.stages();
		double[] w = work ? plan.window(stage, p) : null;
		int cur = w == null ? -1 : (int) w[0];
		busy = false;
		if (hanging) tickCradle(plan, stage, cur, t);
		else tickPad(plan, stage, cur, t);

		for (int i = 0; i < arms; i++) {
			// Tool swap easing — shrinks to 0 while the tool differs, switches
			// the tool at 0, then grows back to 1.
			swapO[i] = swap[i];
			// The swap shrinks by 0.14 and grows by 0.12 per tick, about 8 ticks down and 9 back
			// up.
			if (tool[i] != toolWant[i]) {
				swap[i] = Math.max(0, swap[i] - 0.14f);
				if (swap[i] <= 0) tool[i] = toolWant[i];
			} else swap[i] = Math.min(1, swap[i] + 0.12f);

			// Work glow eases toward atWork so sparks don't pop.
			glowO[i] = glow[i];
			// Exponential ease: 30% of the remaining gap closes each tick.
			glow[i] += ((atWork[i] ? 1f : 0f) - glow[i]) * 0.3f;

			// want is set by the pad or cradle tick just above, so it is never null here.
			if (tip[i].dist(want[i]) > 0.02 || swap[i] < 1 || Math.abs(glow[i] - glowO[i]) > 1e-3f) busy = true;
		}
		// Sparks tick against a floor at y 0, giving a resting height of 0.07.
		sparks.tick(0);
		if (sparks.count() > 0) busy = true;
	}

	/**
	 * Pad tick — arms park overhead when outside the window, wander while
	 * working, and pick up the plan's tool for their job.
	 */
	private void tickPad(BuildPlan plan, int stage, int cur, double t) {
		for (int i = 0; i < arms; i++) {
			double[] sh = shoulderOf(i, 1f);
			boolean working = false;
			double[] at;
			if (cur >= 0) {
				at = plan.nearest(stage, cur, sh);
				at = new double[]{at[0] + 0.07 * Math.sin(t * 0.11 + i * 1.7),
						at[1] + 0.06 + 0.04 * Math.sin(t * 0.19 + i),
						at[2] + 0.07 * Math.cos(t * 0.14 + i * 2.3)};
				double d = RigModel.len(RigModel.sub(at, sh));
				// Reach shrinks for longer tools and keeps a 0.35 margin below full arm extension.
				double reach = l1 + l2 - 0.35 - RigModel.toolLength(plan.toolAt(stage, i)) * 0.6;
				if (d <= reach) working = true;
				else {
					// Out of reach — hold part way toward the job, raised
					// above the shoulder.
					double k = reach * 0.6 / d;
					at = new double[]{sh[0] + (at[0] - sh[0]) * k,
							sh[1] + 1.3 + 0.08 * Math.sin(t * 0.07 + i),
							sh[2] + (at[2] - sh[2]) * k};
				}
				toolWant[i] = plan.toolAt(stage, i);
			} else {
				// Between stages: fold the arms back toward their own quadrant.
				float[] b = BuildRig.ARM_BASES[i];
				// Assumes ARM_BASES entries are not at the origin; a zero length would divide by
				// zero.
				double l = Math.sqrt(b[0] * b[0] + b[1] * b[1]);
				at = new double[]{sh[0] - b[0] / l * 1.4, sh[1] + 1.1, sh[2] - b[1] / l * 1.4};
			}
			want[i] = at;
			tip[i].step(at, 0.24);
			busyArm[i] = working;
			atWork[i] = working && tip[i].dist(at) < 0.3 && swap[i] > 0.95f && tool[i] == toolWant[i];
		}
	}

	/**
	 * Cradle tick — arms reach down from their mounts toward work in their
	 * bridge's zone; bridges follow the work along z.
	 */
	private void tickCradle(BuildPlan plan, int stage, int cur, double t) {
		double feet = 0.5;
		double topY = top - 1.4 * s;
		double[][] mountWant = new double[arms][];
		boolean[] working = new boolean[arms];
		double[] bz = new double[bridge.length];
		int[] bn = new int[bridge.length];
		for (int i = 0; i < arms; i++) {
			double[] z = zone[bridgeOf[i]];
			double zc = (z[0] + z[1]) / 2;
			int sd = side[i];
			boolean wk = false;
			double[] at, m;
			if (cur >= 0) {
				// Nearest work to a home point on the arm's side of the hull.
				double[] home = {0.5 + sd * shipSpan * 0.45, feet + shipHeight * 0.8, zc};
				at = plan.nearest(stage, cur, home);
				// Work belongs to the arm when it lies within 1 unit of the zone along z and no
				// more than 1.2 past the centre line toward the far side.
				boolean mine = at[2] >= z[0] - 1 && at[2] <= z[1] + 1 && sd * (at[0] - 0.5) > -1.2;
				toolWant[i] = plan.toolAt(stage, i);
				if (mine) {
					wk = true;
					at = new double[]{at[0] + 0.08 * Math.sin(t * 0.09 + i * 1.3),
							at[1] + 0.06 + 0.05 * Math.sin(t * 0.17 + i),
							at[2] + 0.1 * Math.cos(t * 0.12 + i * 2.1)};
					// Mount above and outboard of the work, kept on the arm's
					// own side and inside the bay.
					double mx = at[0] + sd * 1.3 * s;
					// Left arms stay between the bay wall and 0.6 short of centre, right arms from
					// 1.1 outward, so paired arms never cross.
					mx = sd < 0 ? clamp(mx, 0.5 - halfW + 1.2, 0.5 - 0.6) : clamp(mx, 1.1, 0.5 + halfW - 1.2);
					double my = clamp(at[1] + 1.55 * s, feet + 1.2 * s, topY);
					m = new double[]{mx, my, at[2]};
					// The bridge stands where its arms' work is, not at the
					// centre of the zone.
					bz[bridgeOf[i]] += at[2];
					bn[bridgeOf[i]]++;
				} else {
					// Off-zone — keep station above the ship, watching.
					double my = clamp(feet + shipHeight + 1.8 * s, feet + 1.2 * s, topY);
					m = new double[]{0.5 + sd * Math.min(halfW - 1.5, shipSpan * 0.32), my, zc};
					at = new double[]{m[0] - sd * 0.6 * s, my - 1.6 * s + 0.08 * Math.sin(t * 0.06 + i), zc};
				}
			} else {
				// Build idle — arms park high near the bay walls.
				double pz = parkZ(bridgeOf[i]);
				m = new double[]{0.5 + sd * (halfW - 1.0), topY, pz};
				at = new double[]{m[0] - sd * 0.5 * s, topY - 1 * s, pz};
			}
			mountWant[i] = m;
			want[i] = at;
			working[i] = wk;
		}

		// The bridges: average z of their arms' work, clamped inside the zone
		// (zone centre when none have work, park position when idle).
		for (int b = 0; b < bridge.length; b++) {
			double zc = (zone[b][0] + zone[b][1]) / 2;
			// Averaging the arms' work keeps the bridge 0.6 inside its zone edges.
			double zw = cur < 0 ? parkZ(b) : bn[b] > 0 ? clamp(bz[b] / bn[b], zone[b][0] + 0.6, zone[b][1] - 0.6) : zc;
			// Idle bridges move more slowly than working ones.
			bridge[b].step(new double[]{zw}, cur < 0 ? 0.06 : 0.16);
		}
		for (int i = 0; i < arms; i++) {
			double[] m = mountWant[i];
			double bzNow = bridge[bridgeOf[i]].x[0];
			mount[i].step(new double[]{m[0], m[1], bzNow}, cur < 0 ? 0.08 : 0.18);
			// z is locked to the bridge's current position.
			mount[i].x[2] = bzNow;
			mount[i].xo[2] = bridge[bridgeOf[i]].xo[0];
			// Idle arms keep their offset relative to where the mount actually is.
			if (!working[i]) {
				// Shifts the idle target by the mount's lag, so the tip moves with the mount
				// instead of toward where it will be.
				double[] off = RigModel.sub(want[i], m);
				want[i] = new double[]{mount[i].x[0] + off[0], mount[i].x[1] + off[1], mount[i].x[2] + off[2]};
			}
			tip[i].step(want[i], 0.25);
			busyArm[i] = working[i];
			atWork[i] = working[i] && tip[i].dist(want[i]) < 0.3
					&& Math.abs(mount[i].x[0] - m[0]) < 0.4
					&& Math.abs(mount[i].x[1] - m[1]) < 0.4
					&& Math.abs(bzNow - m[2]) < 1.2
					&& swap[i] > 0.95f && tool[i] == toolWant[i];
		}
	}

	/** Idle park z for bridge {@code b}, spread from the bay's near end. */
	double parkZ(int b) {
		return 0.5 - halfL + 1.4 + b * 1.3;
	}

	/** Crane tick — steps the hook, jaw and welder springs toward their targets. */
	public void tickCrane(double[] hook, boolean carrying, double[] weld) {
		crane.step(new double[]{hook[0], hook[1], hook[2]}, 0.3);
		jaw.step(new double[]{carrying ? 1.0 : 0.0}, 0.35);
		welder.step(weld, 0.2);
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Throw sparks from every arm that is at work, and a spark shower
	 * from the welder while it is near its weld point.
	 */
	public void emit(double t, boolean low, double[] weld, RigSparks.Smoke smoke) {
		for (int i = 0; i < arms; i++) {
			if (!atWork[i]) continue;
			double[] p = tip[i].x;
			double[] a = RigModel.approach(p, shoulderOf(i, 1f));
			sparks.emit(tool[i], p, a, s, random, t, i, low, smoke);
		}
		if (weld != null && welder.dist(weld) < 0.3)
			sparks.emit(0, welder.x, new double[]{0, 1, 0}, 1, random, t, 99, low, smoke);
	}

	/** Smoothstep ease. */
	static double ease(double k) {
		return smooth(k);
	}

	/** A double-buffered point follower. */
	public static final class Spring {
		public final double[] x, xo, v;
		private boolean init;

		Spring(int n) {
			x = new double[n];
			xo = new double[n];
			v = new double[n];
		}

		void step(double[] want, double w) {
			System.arraycopy(x, 0, xo, 0, x.length);
			// The first step snaps to the target with no velocity, so a new spring never flies in
			// from the origin.
			if (!init) {
				System.arraycopy(want, 0, x, 0, x.length);
				System.arraycopy(want, 0, xo, 0, x.length);
				init = true;
				return;
			}
			for (int i = 0; i < x.length; i++) {
				// Critically damped for w below 1: pull is w squared and damping 2w, so the spring
				// settles without overshoot.
				v[i] += (want[i] - x[i]) * w * w - 2 * w * v[i];
				x[i] += v[i];
			}
		}

		/** Current state at partial tick {@code pt} between the last two ticks. */
		public double[] at(float pt) {
			double[] o = new double[x.length];
			for (int i = 0; i < x.length; i++) o[i] = xo[i] + (x[i] - xo[i]) * pt;
			return o;
		}

		public double dist(double[] want) {
			double s = 0;
			for (int i = 0; i < x.length; i++) s += (want[i] - x[i]) * (want[i] - x[i]);
			return Math.sqrt(s);
		}
	}
}
