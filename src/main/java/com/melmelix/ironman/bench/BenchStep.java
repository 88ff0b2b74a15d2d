package com.melmelix.ironman.bench;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One build step of a bench set: a type, a name and its work points, as pure data and
 * geometry. Authoring methods take block-model pixels, and every one chains and returns
 * the step.
 */
public final class BenchStep {
	/**
	 * Sentinel in xrays and lifts meaning every earlier place step; real step indices are never
	 * negative.
	 */
	public static final int ALL_EARLIER = -1;
	/** Most targets one step may carry. */
	public static final int MAX_BEATS = 60;

	public final StepType type;
	public final String name;

	public static final class Target {
		/** Position, bench frame (pixels / 16, z negated). */
		public float x;
		public float z;
		/** Second point: the from spot, the path end, or the link end. */
		public float x2;
		public float z2;
		/** Facing, radians about up. */
		public float rot;
		/** Radius, bench frame. */
		public float r;
		public int colour = 0xC8693A;
		/** Copies of the piece, at least one. */
		public int count = 1;
		public boolean optional;
		/** The item the marker shows. */
		public ItemStack icon = ItemStack.EMPTY;
		/** Piece model shown at this target, without the "piece:" prefix. */
		public String piece;
		/** Items any one of which pays for this target. */
		public List<Item> pays = List.of();
		/** Polyline of x,z pairs, or null. */
		public float[] path;
		/** Whether x2/z2 were authored as a from point. */
		public boolean hasFrom;
		/** Height the piece rests above its point. */
		public float lift;
		/** Joins to earlier steps, as {step, x, y, z, rot}. */
		public final List<float[]> joins = new ArrayList<>();
	}

	/** One stock input: the variant it answers with, the item shown and its colour. */
	public record Source(int variant, ItemStack shown, int colour) {}

	/** Half footprint (x, z) of the piece at index i, in blocks. */
	@FunctionalInterface
	public interface Footprints {
		float[] half(BenchStep step, int index);
	}

	public final List<Target> targets = new ArrayList<>();
	/** Stock inputs, laid out in the tray after the targets. */
	public final List<Source> sources = new ArrayList<>();

	/** Tool height above the work point. */
	public float height;

	/** The tool, ticks per automatic beat and hits per action. Tool and auto ticks
	 *  default from the type; the fluent methods tune. */
	public Tool tool;
	public int autoTicks;
	public int hits = 2;

	/** Ticks between beats. */
	public int rhythm = 16;
	/** Travel speed, blocks per second. */
	public float speed = 5f / 16f;

	/** Turns of a wrap; a wrap's beats. */
	public int turns = 3;
	/** Timing window in strike phase. */
	public float bandLo = 0.85f;
	public float bandHi = 1.0f;

	/** Pour capacity, in cups. */
	public float capacity = 1.2f;
	public float flowStart = 35f; // degrees
	public float flowFull = 80f; // degrees (full flow above this)
	public float flowRate = 0.55f; // cups per second at full flow

	/** WRAP: the item the turns pay with. */
	public Item wrapPays;
	/** Place steps whose pieces this step consumes. */
	public final List<Integer> consumes = new ArrayList<>();
	public boolean noTrace;

	/** Place steps shown see-through during this step; ALL_EARLIER for all of them. */
	public final List<Integer> xrays = new ArrayList<>();

	/** Place steps lifted off during this step; ALL_EARLIER for all of them. */
	public final List<Integer> lifts = new ArrayList<>();
	/** How far lifted pieces rise, in blocks. */
	public float liftBy;

	/** Whether this step opens up the assembly. */
	public boolean opens;
	/** Set by optional() before any target: every target added after is optional. */
	private boolean allOptional;

	/**
	 * Tool and autoTicks start from the type's defaults; tool() and auto() override them later.
	 */
	private BenchStep(final StepType type, final String name) {
		this.type = type;
		this.name = name;
		tool = type.tool;
		autoTicks = type.autoTicks;
	}

	public static BenchStep place(final String name) {
		return new BenchStep(StepType.PLACE, name);
	}

	public static BenchStep hammer(final String name) {
		return new BenchStep(StepType.HAMMER, name);
	}

	public static BenchStep solder(final String name) {
		return new BenchStep(StepType.SOLDER, name);
	}

	public static BenchStep weld(final String name) {
		return new BenchStep(StepType.WELD, name);
	}

	public static BenchStep screw(final String name) {
		return new BenchStep(StepType.SCREW, name);
	}

	public static BenchStep wire(final String name) {
		return new BenchStep(StepType.WIRE, name);
	}

	public static BenchStep wrap(final String name) {
		final BenchStep s = new BenchStep(StepType.WRAP, name);
		// A wrap starts at six turns instead of the field default of three.
		s.turns = 6;
		return s;
	}

	public static BenchStep pour(final String name) {
		return new BenchStep(StepType.POUR, name);
	}

	public static BenchStep insert(final String name) {
		return new BenchStep(StepType.INSERT, name);
	}

	// --- authoring pixels -> bench frame: /16, z negated ---
	private static float bx(final double px) {
		return (float) (px / 16.0);
	}

	private static float bz(final double pz) {
		return (float) (-pz / 16.0);
	}

	// --- authoring: positions in block-model PIXELS (authoring coords) ---

	private Target add(final double x, final double z) {
		// The limit stops at MAX_BEATS so the beat masks fit in a long.
		if (targets.size() >= MAX_BEATS) {
			throw new IllegalStateException("too many targets in step " + name);
		}
		final Target t = new Target();
		t.x = bx(x);
		t.z = bz(z);
		// Targets take the step-wide optional flag, so optional() only affects targets added after
		// it when called first.
		t.optional = allOptional;
		targets.add(t);
		return t;
	}

	private Target last() {
		if (targets.isEmpty()) {
			throw new IllegalStateException("no target yet in step " + name);
		}
		return targets.get(targets.size() - 1);
	}

	/** Adds a target whose marker shows `shown`; rotation in radians about up. */
	public BenchStep slot(final double x, final double z, final double rot, final ItemStack shown) {
		final Target t = add(x, z);
		t.rot = (float) rot;
		t.icon = shown == null ? ItemStack.EMPTY : shown;
		return this;
	}

	/** Adds a target showing a piece model; a "piece:" prefix is dropped. */
	public BenchStep slot(final double x, final double z, final double rot, final String piece) {
		final Target t = add(x, z);
		t.rot = (float) rot;
		t.piece = piece.startsWith("piece:") ? piece.substring(6) : piece;
		return this;
	}

	/** Sets where the last target's piece comes from. */
	public BenchStep from(final double x, final double z) {
		final Target t = last();
		t.x2 = bx(x);
		t.z2 = bz(z);
		t.hasFrom = true;
		return this;
	}

	/** Marks the last target optional, or every target to come if there is none yet. */
	public BenchStep optional() {
		if (targets.isEmpty()) {
			allOptional = true;
		} else {
			last().optional = true;
		}
		return this;
	}

	/** Items any one of which pays for the last target; a wrap takes the first one. */
	public BenchStep pays(final Item... anyOf) {
		// A wrap needs no target; it keeps only the first item, and an empty list clears wrapPays.
		if (type == StepType.WRAP) {
			wrapPays = anyOf.length > 0 ? anyOf[0] : null;
		} else {
			last().pays = List.of(anyOf);
		}
		return this;
	}

	/** Raises the last target's piece by `px` pixels. */
	public BenchStep lift(final double px) {
		last().lift = (float) (px / 16.0);
		return this;
	}

	/** Joins the last target to a point of an earlier step. */
	public BenchStep join(final int stepIndex, final double x, final double z, final double yPx, final double rot) {
		// Stored as {step, x, y, z, rot}; the step index goes into a float, and y is only scaled,
		// not negated.
		last().joins.add(new float[] {stepIndex, bx(x), (float) (yPx / 16.0), bz(z), (float) rot});
		return this;
	}

	/** How many of the last target's piece, at least one. */
	public BenchStep count(final int n) {
		last().count = Math.max(1, n);
		return this;
	}

	/** A plain extra target. */
	public BenchStep mark(final double x, final double z) {
		add(x, z);
		return this;
	}

	/** A target at a point. */
	public BenchStep at(final double x, final double z) {
		add(x, z);
		return this;
	}

	/** A target along a polyline of x,z pairs; needs two points or more. */
	public BenchStep path(final double... xz) {
		// Needs an even count of at least four numbers, meaning two x,z pairs.
		if (xz.length < 4 || xz.length % 2 != 0) {
			throw new IllegalArgumentException("a path needs two points or more: " + name);
		}
		final Target t = add(xz[0], xz[1]);
		t.path = new float[xz.length];
		for (int i = 0; i < xz.length; i += 2) {
			t.path[i] = bx(xz[i]);
			t.path[i + 1] = bz(xz[i + 1]);
		}
		// The path end is also stored as the second point, so beatPath for WIRE-like uses and tray
		// code can read it.
		t.x2 = t.path[xz.length - 2];
		t.z2 = t.path[xz.length - 1];
		return this;
	}

	/** A closed ring path of radius r around the centre. */
	public BenchStep circle(final double x, final double z, final double r) {
		final int n = 16;
		// Has 17 points, not 16: the last repeats the first to close the ring.
		final double[] xz = new double[(n + 1) * 2];
		for (int i = 0; i <= n; i++) {
			// Starts at angle pi/2, the top of the circle; z is subtracted because bz() negates z
			// later.
			final double a = 2 * Math.PI * i / n + Math.PI / 2; // creep from the north pole
			xz[i * 2] = x + Math.cos(a) * r;
			xz[i * 2 + 1] = z - Math.sin(a) * r;
		}
		path(xz);
		last().r = bx(r);
		return this;
	}

	/** A target running from one point to another, in a colour. */
	public BenchStep link(final double x0, final double z0, final double x1, final double z1, final int rgb) {
		final Target t = add(x0, z0);
		t.x2 = bx(x1);
		t.z2 = bz(z1);
		t.colour = rgb & 0xFFFFFF;
		return this;
	}

	/** Recolours the last target. */
	public BenchStep tint(final int rgb) {
		last().colour = rgb & 0xFFFFFF;
		return this;
	}

	/** Centres the last target (or a new one if there is none) with radius r. */
	public BenchStep around(final double x, final double z, final double r) {
		// Moves and resizes the last target instead of adding one, unless there are no targets
		// yet.
		final Target t = targets.isEmpty() ? add(x, z) : last();
		t.x = bx(x);
		t.z = bz(z);
		t.r = bx(r);
		return this;
	}

	/** A target to pour into, no smaller than MIN_CUP. */
	public BenchStep into(final double x, final double z, final double r) {
		final Target t = add(x, z);
		// Example: r = 0.5 px gives 0.03125 blocks, raised to 0.04375 (0.7 px).
		t.r = Math.max(0.04375f, bx(r));
		t.colour = 0x7FD4FF;
		return this;
	}

	/** Adds a stock input. */
	public BenchStep source(final int variant, final ItemStack shown, final int rgb) {
		sources.add(new Source(variant, shown == null ? ItemStack.EMPTY : shown, rgb & 0xFFFFFF));
		return this;
	}

	/** A target whose piece moves from one point to its seat, showing `shown`. */
	public BenchStep seat(final double fromX, final double fromZ, final double toX, final double toZ, final ItemStack shown) {
		final Target t = add(toX, toZ);
		t.x2 = bx(fromX);
		t.z2 = bz(fromZ);
		t.hasFrom = true;
		t.icon = shown == null ? ItemStack.EMPTY : shown;
		return this;
	}

	/** As {@link #seat}, showing a piece model; a "piece:" prefix is dropped. */
	public BenchStep seat(final double fromX, final double fromZ, final double toX, final double toZ, final String piece) {
		final Target t = add(toX, toZ);
		t.x2 = bx(fromX);
		t.z2 = bz(fromZ);
		t.hasFrom = true;
		t.piece = piece.startsWith("piece:") ? piece.substring(6) : piece;
		return this;
	}

	/** Place steps whose pieces this step consumes. */
	public BenchStep consumes(final int... placeSteps) {
		for (final int s : placeSteps) {
			consumes.add(s);
		}
		return this;
	}

	/** Shows the given place steps see-through (none = every earlier one) and opens the step. */
	public BenchStep xray(final int... placeSteps) {
		if (placeSteps.length == 0) {
			xrays.add(ALL_EARLIER);
		}
		for (final int s : placeSteps) {
			xrays.add(s);
		}
		opens = true;
		return this;
	}

	/** Lifts the given place steps (none = every earlier one) by `px` pixels and opens the step. */
	public BenchStep liftOff(final double px, final int... placeSteps) {
		// A negative px becomes zero.
		liftBy = (float) (Math.max(0, px) / 16.0);
		if (placeSteps.length == 0) {
			lifts.add(ALL_EARLIER);
		}
		for (final int s : placeSteps) {
			lifts.add(s);
		}
		opens = true;
		return this;
	}

	/** Marks this step as opening the assembly. */
	public BenchStep open() {
		opens = true;
		return this;
	}

	public boolean reveals(final boolean xray, final int placeStep) {
		final List<Integer> l = xray ? xrays : lifts;
		return l.contains(placeStep) || l.contains(ALL_EARLIER);
	}

	/** Turns off tracing for this step. */
	public BenchStep noTrace() {
		noTrace = true;
		return this;
	}

	/** Tool height above the work point, in pixels. */
	public BenchStep height(final double px) {
		height = (float) (px / 16.0);
		return this;
	}

	public BenchStep tool(final Tool t) {
		tool = t;
		return this;
	}

	public BenchStep auto(final int ticksPerBeat) {
		autoTicks = Math.max(4, ticksPerBeat);
		return this;
	}

	public BenchStep hits(final int n) {
		// Kept within 1 to 8.
		hits = Math.max(1, Math.min(8, n));
		return this;
	}

	public BenchStep rhythm(final int ticks) {
		rhythm = Math.max(8, ticks);
		return this;
	}

	public BenchStep speed(final double pxPerSecond) {
		speed = (float) Math.max(0.05, pxPerSecond / 16.0);
		return this;
	}

	public BenchStep turns(final int n) {
		// Kept within 1 to MAX_BEATS, so a wrap stays inside it.
		turns = Math.max(1, Math.min(MAX_BEATS, n));
		return this;
	}
	/** The timing window; hi stays at least 0.02 above lo. */
	public BenchStep band(final double lo, final double hi) {
		bandLo = (float) lo;
		// Only hi is adjusted; example lo 0.9, hi 0.8 gives a window of 0.9 to 0.92.
		bandHi = (float) Math.max(lo + 0.02, hi);
		return this;
	}

	/** Pour capacity in cups, at least 0.2. */
	public BenchStep capacity(final double cups) {
		capacity = (float) Math.max(0.2, cups);
		return this;
	}

	/** Pour curve: flow starts at startDeg and is full from fullDeg. */
	public BenchStep flow(final double startDeg, final double fullDeg, final double cupsPerSecond) {
		flowStart = (float) startDeg;
		// Full flow is at least five degrees past the start, so the ramp never has zero width.
		flowFull = (float) Math.max(startDeg + 5, fullDeg);
		flowRate = (float) Math.max(0.05, cupsPerSecond);
		return this;
	}

	/** How many beats this step takes: a wrap's turns, else its targets. */
	public int beats() {
		return type == StepType.WRAP ? turns : targets.size();
	}

	/** The target of a beat, clamped; a wrap always uses the first. Null with no targets. */
	public Target target(final int beat) {
		if (targets.isEmpty()) {
			return null;
		}
		// Beats past the end use the last target and negative beats the first; a wrap uses target
		// 0 for every turn.
		return type == StepType.WRAP ? targets.get(0) : targets.get(Math.max(0, Math.min(targets.size() - 1, beat)));
	}
	public boolean optional(final int beat) {
		final Target t = target(beat);
		return t != null && t.optional;
	}

	/** Bit mask of the beats that must be done. */
	public long requiredMask() {
		long m = 0;
		for (int i = 0; i < beats(); i++) {
			if (!optional(i)) {
				m |= 1L << i;
			}
		}
		return m;
	}

	/** Bit mask of every beat. */
	public long allMask() {
		final int n = beats();
		// At 63 or more beats the shift would reach the sign bit or wrap around, so every bit is
		// set instead.
		return n >= 63 ? -1L : (1L << n) - 1;
	}
	/** Whether any beat is optional. */
	public boolean hasOptional() {
		return requiredMask() != allMask();
	}

	/** Wrap turns go in order. */
	public boolean ordered() {
		return type == StepType.WRAP;
	}

	// --- derived layout ---

	/**
	 * Where the piece of beat `slot` waits, bench frame: its from point if it has one,
	 * else a tray spot on an advanced bench, else a spot around the rim.
	 */
	public float[] waitAt(final int slot, final int benchKind) {
		final Target t = target(slot);
		if (t != null && t.hasFrom) {
			return new float[] {t.x2, t.z2};
		}
		if ((benchKind & BenchSet.ADVANCED) != 0) {
			final float[] tray = tray();
			// Wraps slot onto the tray spots; floorMod keeps negative slots in range.
			final int i = Math.floorMod(slot, tray.length / 2);
			return new float[] {tray[i * 2], tray[i * 2 + 1]};
		}
		final float[][] rim = {
				{-6f, -6f},
				{-3f, -6.3f},
				{0f, -6.3f},
				{3f, -6.3f},
				{6f, -6f},
				{6.4f, -3f},
				{6.4f, 0f},
				{6.4f, 3f},
				{-6.4f, -3f},
				{-6.4f, 0f},
				{-6.4f, 3f},
				{-6f, 6f},
				{-3f, 6.3f},
				{0f, 6.3f},
				{3f, 6.3f},
				{6f, 6f},
			};
		// Indexed with %, so a negative slot would give a negative index and throw.
		final float[] p = rim[slot % rim.length];
		return new float[] {bx(p[0]), bz(p[1])};
	}

	/** The path a beat's tool or piece follows, as x,z pairs. */
	public float[] beatPath(final int beat, final int benchKind) {
		final Target t = target(beat);
		if (t == null) {
			// With no targets the path is a single point at the origin.
			return new float[] {0, 0};
		}
		switch (type) {
			case PLACE: {
				final float[] w = waitAt(beat, benchKind);
				return new float[] {w[0], w[1], t.x, t.z};
			}
			case INSERT:
				return new float[] {t.x2, t.z2, t.x, t.z};
			case SOLDER:
			case WELD:
				// Cloned so callers can change the result without altering the target's stored
				// path.
				return t.path != null ? t.path.clone() : new float[] {t.x, t.z};
			case WIRE:
				return new float[] {t.x, t.z, t.x2, t.z2};
			case WRAP: {
				final int n = 12;
				final float[] out = new float[(n + 1) * 2];
				for (int i = 0; i <= n; i++) {
					final double a = 2 * Math.PI * i / n;
					// The ring is 0.03 blocks outside the target radius.
					out[i * 2] = t.x + (float) Math.cos(a) * (t.r + 0.03f);
					out[i * 2 + 1] = t.z + (float) Math.sin(a) * (t.r + 0.03f);
				}
				return out;
			}
			default:
				return new float[] {t.x, t.z};
		}
	}
	/** Length of a polyline of x,z pairs, bench frame. */
	public static float length(final float[] path) {
		float len = 0;
		for (int i = 2; i + 1 < path.length; i += 2) {
			len += (float) Math.hypot(path[i] - path[i - 2], path[i + 1] - path[i - 1]);
		}
		return len;
	}

	/** x, z and heading at fraction f [0,1] along a polyline, by arc length. */
	public static float[] along(final float[] path, final float f) {
		if (path.length < 4) {
			return new float[] {path[0], path[1], 0};
		}
		// Example: f = 0.5 on a path of length 2 seeks 1 block from the start.
		float want = Math.max(0, Math.min(1, f)) * length(path);
		for (int i = 2; i + 1 < path.length; i += 2) {
			final float dx = path[i] - path[i - 2];
			final float dz = path[i + 1] - path[i - 1];
			final float seg = (float) Math.hypot(dx, dz);
			// The last segment takes any leftover, so rounding never runs past the end.
			if (want <= seg || i + 3 >= path.length) {
				// Zero-length segments return their start point, avoiding a division by near zero.
				final float k = seg < 1e-5f ? 0 : Math.min(1, want / seg);
				return new float[] {path[i - 2] + dx * k, path[i - 1] + dz * k, (float) Math.atan2(dz, dx)};
			}
			want -= seg;
		}
		return new float[] {path[path.length - 2], path[path.length - 1], 0};
	}
	private transient float[] trayCache;
	private transient Footprints trayFor;
	/** Packs waiting pieces into rows by footprint; cached until the footprints change. */
	private float[] tray() {
		final Footprints fp = footprints;
		float[] c = trayCache;
		// Reused only while the resolver is the same object; target or source changes after the
		// first call do not refresh it.
		if (c != null && trayFor == fp) {
			return c;
		}
		// Sources follow targets in the tray; at least one spot exists so the modulo in waitAt
		// never divides by zero.
		final int n = Math.max(1, targets.size() + sources.size()); // sources sit in the tray too
		final float[] out = new float[n * 2];
		final float left = 1.3f;
		final float back = 5.4f;
		final float wide = 11f;
		final float narrow = 8.5f;
		final float boxBack = -2.6f;
		final float front = -7.8f;
		final float gap = 0.4f;
		float x = left, zTop = back, depth = 0;
		for (int i = 0; i < n; i++) {
			final float[] h = fp == null ? null : fp.half(this, i);
			// Measured in pixels; with no resolver or a null result, a half size of 0.082 blocks
			// is used.
			final float hx = (h == null ? 0.082f : h[0]) * 16, hz = (h == null ? 0.082f : h[1]) * 16;
			// Targets with a from point keep it and take no room in the rows.
			if (i < targets.size() && targets.get(i).hasFrom) {
				out[i * 2] = targets.get(i).x2;
				out[i * 2 + 1] = targets.get(i).z2;
			} else {
				// Rows behind boxBack have the wide limit; rows lower down are narrower.
				final float limit = (zTop - hz * 2) >= boxBack ? wide : narrow;
				// A piece too wide for the row starts a new one, unless it is the first in the
				// row, so one oversize piece still gets placed.
				if (x > left && x + hx * 2 > limit) {
					zTop -= depth + gap;
					x = left;
					depth = 0;
					// When the rows run out, packing starts again from a raised, offset corner,
					// which can overlap earlier spots.
					if (zTop - hz * 2 < front) { // rows exhausted: start over, offset
						zTop = 4.6f;
						x = left + 0.8f;
					}
				}
				out[i * 2] = bx(x + hx);
				out[i * 2 + 1] = bz(zTop - hz);
				x += hx * 2 + gap;
				depth = Math.max(depth, hz * 2);
			}
		}
		trayCache = out;
		trayFor = fp;
		return out;
	}

	/**
	 * The same value is written inline in into(); both must change together.
	 */
	public static final float MIN_CUP = 0.04375f; // smallest pour radius: 0.7 px

	/** Footprint resolver used by the tray layout; may be null. */
	public static volatile Footprints footprints;
}
