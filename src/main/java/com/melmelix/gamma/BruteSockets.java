package com.melmelix.gamma;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Baked hand positions through the Brute actions, loaded from a gzipped asset, plus the impact beats of each action */
public final class BruteSockets {

	/**
	 * Socket selectors; each frame stores nine floats, three per socket, so RIGHT, LEFT and BOTH
	 * pick offsets 0, 3 and 6 within a frame.
	 */
	public static final int RIGHT = 0;
	public static final int LEFT = 1;
	public static final int BOTH = 2;

	/** Height of the held-item chest above the feet (model px). */
	public static final float HELD_CHEST_ABOVE_FEET = 1.2f;

	// Clip length in ticks and looping flag, indexed by action ordinal.
	public static final float[] TICKS = {0f, 0f, 56f, 50f, 80f, 72f, 40f, 42f, 52f, 72f, 38f, 18f, 24f, 68f, 40f, 20f, 72f, 88f, 36f, 0f, 48f, 64f, 80f, 38f, 92f, 12f, 36f, 40f, 34f, 15f, 12f, 26f, 100f, 48f, 100f, 32f, 20f, 24f, 0f, 0f, 92f, 0f, 80f, 16f, 52f, 40f, 32f, 30f, 21f, 29f};
	/**
	 * TICKS, LOOP and IMPACTS must keep one entry per action ordinal and the same length; all are
	 * indexed by the same ordinal with no bounds check beyond TICKS.length.
	 */
	public static final boolean[] LOOP = {false, true, false, false, true, false, false, false, false, false, false, false, true, false, true, true, false, true, false, true, true, false, false, false, false, false, false, true, false, false, true, false, false, true, false, true, true, false, true, true, true, true, true, false, true, false, true, false, false, false};

	/**
	 * Stride and reach constants for the movement actions; this class itself reads none of them.
	 */
	public static final float CHARGE_STRIDE = 6.5f, CLIMB_WALL_Z = 1.7f, CEILING_GRIP_Y = 6.1f, CLIMB_STRIDE = 2f, CLIMB_SIDE_STRIDE = 1.8f, CEILING_STRIDE = 2.2f;
	public static final float[] CRUSH_TOSS_CHARGE_REACH = {-0.1126f, -0.1514f, -0.6042f};

	// The beats of the actions, in ticks from the action's start.
	public static final float ROAR_PEAK = 12.4f, ENRAGED_ROAR_SLAM = 11.6f, ENRAGED_ROAR_ROAR = 21.0f, LISTEN_FROZEN = 6.0f, SMASH_SPOT_GRIP = 12.4f, SMASH_SPOT_RIP = 17.2f, SMASH_SPOT_FLING = 22.4f, CHECK_EMPTY_SNORT = 22.4f, CHECK_EMPTY_TOSS = 32.0f, GRAB_KILL_SEIZE = 9.0f, GRAB_KILL_LIFT = 19.0f, GRAB_KILL_SLAM_1 = 27.0f, GRAB_KILL_SLAM_2 = 43.0f, GRAB_KILL_RELEASE = 57.0f, WALL_BURST_BREAK = 6.0f, WALL_BURST_STEP = 19.0f, SMASH_OBSTACLE_HIT = 5.6f, STUN_BLAST_FLOOR = 12.4f, STUN_BLAST_UP = 60.0f, COLLAPSE_KNEE = 29.0f, COLLAPSE_IMPACT = 37.0f, JOLT_GRAB_JOLT = 2.4f, JOLT_GRAB_PUSH = 7.2f, JOLT_GRAB_SEIZE = 17.2f, FALL_UNCONSCIOUS_KNEES = 18.0f, FALL_UNCONSCIOUS_IMPACT = 44.0f, DETRANSFORM_CURLED = 60.0f, DOOR_SLAM_IMPACT = 1.6f, DOOR_SLAM_POUND = 21.6f, FIT_POUND_1 = 10.0f, FIT_POUND_2 = 16.0f, FIT_POUND_3 = 21.4f, FIT_POUND_4 = 26.2f, FIT_POUND_5 = 30.6f, FIT_POUND_6 = 34.6f, FIT_POUND_7 = 38.4f, FIT_SLAM_R = 48.4f, FIT_SLAM_L = 57.2f, FIT_ROAR = 70.0f, PROJECTILE_FLINCH_SNAP = 1.4f, THROW_GRAB = 9.0f, THROW_LIFT = 19.0f, THROW_RELEASE = 23.0f, THUNDERCLAP_CLAP = 3.2f, MASS_PUNCH_WINDUP_LAUNCH = 12.0f, MASS_PUNCH_HIT_IMPACT = 1.4f, PUNY_GOD_SEIZE = 7.0f, PUNY_GOD_LIFT = 16.0f, PUNY_GOD_SLAM_1 = 25.0f, PUNY_GOD_SLAM_2 = 37.0f, PUNY_GOD_SLAM_3 = 48.0f, PUNY_GOD_SLAM_4 = 58.0f, PUNY_GOD_SLAM_5 = 68.0f, PUNY_GOD_TOSS = 86.0f, CRUSH_ONE_HAND_SQUEEZE = 18.0f, APEX_TRANSFORM_HUNCH = 12.0f, APEX_TRANSFORM_CRACK = 24.0f, APEX_TRANSFORM_JOLT_2 = 36.0f, APEX_TRANSFORM_ARCH = 52.0f, APEX_TRANSFORM_ROAR = 62.0f, LEAP_LAND_IMPACT = 0.6f, WALL_LEAP_OFF_PUSH = 6.0f, CORD_STRAIN_HEAVE = 18.0f, CORD_STRAIN_HEAVE_2 = 44.0f, HURL_PLAYERS_RELEASE = 21.0f, CRUSH_TOSS_COIL = 2.4f, CRUSH_TOSS_RELEASE = 6.0f, CHAIN_SLAM_IMPACT = 6.8f, CHAIN_SLAM_CHAIN = 10.4f, CHAIN_UPPERCUT_DIG = 4.0f, CHAIN_UPPERCUT_LAUNCH = 8.4f, CHAIN_UPPERCUT_TOP = 11.2f, CHAIN_UPPERCUT_CHAIN = 18.0f;

	// Per action ordinal: (tick, strength) pairs of the impacts.
	public static final float[][] IMPACTS = { new float[] {}, new float[] {}, new float[] {ROAR_PEAK, 0.50f}, new float[] {ENRAGED_ROAR_SLAM, 1.00f, ENRAGED_ROAR_ROAR, 0.45f}, new float[] {}, new float[] {}, new float[] {}, new float[] {SMASH_SPOT_GRIP, 0.25f, SMASH_SPOT_RIP, 0.85f}, new float[] {CHECK_EMPTY_SNORT, 0.15f, CHECK_EMPTY_TOSS, 0.35f}, new float[] {GRAB_KILL_SEIZE, 0.35f, GRAB_KILL_SLAM_1, 1.00f, GRAB_KILL_SLAM_2, 1.00f, GRAB_KILL_RELEASE, 0.40f}, new float[] {WALL_BURST_BREAK, 1.00f, WALL_BURST_STEP, 0.60f}, new float[] {SMASH_OBSTACLE_HIT, 0.60f}, new float[] {}, new float[] {STUN_BLAST_FLOOR, 1.00f}, new float[] {}, new float[] {}, new float[] {COLLAPSE_KNEE, 0.50f, COLLAPSE_IMPACT, 1.00f}, new float[] {}, new float[] {JOLT_GRAB_JOLT, 0.70f, JOLT_GRAB_PUSH, 0.40f, JOLT_GRAB_SEIZE, 0.50f}, new float[] {}, new float[] {}, new float[] {FALL_UNCONSCIOUS_KNEES, 0.60f, FALL_UNCONSCIOUS_IMPACT, 1.00f}, new float[] {}, new float[] {DOOR_SLAM_IMPACT, 1.00f, DOOR_SLAM_POUND, 0.70f}, new float[] {FIT_POUND_1, 0.55f, FIT_POUND_2, 0.625f, FIT_POUND_3, 0.70f, FIT_POUND_4, 0.775f, FIT_POUND_5, 0.85f, FIT_POUND_6, 0.925f, FIT_POUND_7, 1.00f, FIT_SLAM_R, 0.90f, FIT_SLAM_L, 1.00f, FIT_ROAR, 0.45f}, new float[] {}, new float[] {THROW_GRAB, 0.20f, THROW_RELEASE, 0.35f}, new float[] {}, new float[] {THUNDERCLAP_CLAP, 1.00f}, new float[] {}, new float[] {}, new float[] {MASS_PUNCH_HIT_IMPACT, 1.00f}, new float[] {PUNY_GOD_SEIZE, 0.30f, PUNY_GOD_SLAM_1, 1.00f, PUNY_GOD_SLAM_2, 1.00f, PUNY_GOD_SLAM_3, 1.00f, PUNY_GOD_SLAM_4, 1.00f, PUNY_GOD_SLAM_5, 1.00f, PUNY_GOD_TOSS, 0.40f}, new float[] {CRUSH_ONE_HAND_SQUEEZE, 0.60f}, new float[] {APEX_TRANSFORM_CRACK, 0.50f, APEX_TRANSFORM_JOLT_2, 0.40f, APEX_TRANSFORM_ARCH, 0.70f, APEX_TRANSFORM_ROAR, 1.00f}, new float[] {}, new float[] {}, new float[] {LEAP_LAND_IMPACT, 1.00f}, new float[] {}, new float[] {}, new float[] {}, new float[] {}, new float[] {}, new float[] {WALL_LEAP_OFF_PUSH, 0.60f}, new float[] {CORD_STRAIN_HEAVE, 0.40f, CORD_STRAIN_HEAVE_2, 0.30f}, new float[] {HURL_PLAYERS_RELEASE, 0.60f}, new float[] {}, new float[] {CRUSH_TOSS_RELEASE, 0.90f}, new float[] {CHAIN_SLAM_IMPACT, 1.00f}, new float[] {CHAIN_UPPERCUT_DIG, 0.50f, CHAIN_UPPERCUT_LAUNCH, 1.00f} };

	/**
	 * Both arrays are sized from TICKS so any action ordinal in range can index them; entries stay
	 * null for actions with no baked track.
	 */
	private static final float[][] DATA = new float[TICKS.length][];
	private static final float[][] CYCLE = new float[TICKS.length][];

	// Tracks in the asset, in order, mapped to their action ordinals.
	static {
		// The asset's line order fixes the meaning of t[0]..t[13]; adding or reordering lines in
		// the asset shifts every mapping below. Fewer than fourteen lines fails class loading with
		// an index error.
		float[][] t = load();
		DATA[9] = t[0];
		DATA[14] = t[1];
		DATA[15] = t[2];
		DATA[18] = t[3];
		DATA[19] = t[4];
		// Action 19 carries both a tick-driven track and a phase-driven cycle track.
		CYCLE[19] = t[5];
		DATA[26] = t[6];
		DATA[32] = t[7];
		DATA[33] = t[8];
		DATA[45] = t[9];
		DATA[46] = t[10];
		DATA[47] = t[11];
		DATA[48] = t[12];
		DATA[49] = t[13];
	}

	private BruteSockets() {}

	/** Whether a socket track was baked for the action */
	public static boolean has(int action) {
		return action >= 0 && action < DATA.length && DATA[action] != null;
	}

	/** A socket's (x, y, z) position at the given tick; null where there is no track */
	public static float[] socket(int action, float ticks, int which) {
		if (!has(action)) {
			return null;
		}
		float[] d = DATA[action];
		// Frames are nine floats each, so a track of 27 floats has three frames; one frame sample
		// per tick is assumed.
		int frames = d.length / 9;
		float f;
		// A single-frame track is a fixed pose, so time is ignored.
		if (frames == 1) {
			f = 0f;
		} else if (LOOP[action] && TICKS[action] > 0f) {
			float len = TICKS[action];
			// Wraps ticks into [0, len); with len 50 a time of 120 samples frame 20, and negative
			// times wrap forward too. A looping action with a zero TICKS entry is sampled as
			// one-shot instead.
			f = ticks - (float)Math.floor(ticks / len) * len;
		} else {
			// One-shot clips clamp to the first and last frame, so sampling before the start or
			// after the end holds the pose.
			f = Math.max(0f, Math.min(ticks, frames - 1));
		}
		return lerp(d, frames, f, which);
	}

	/** The two-handed grip position; null where there is no track */
	public static float[] grip(int action, float ticks) {
		return socket(action, ticks, BOTH);
	}

	/** Right hand's position; null where there is none */
	public static float[] right(int action, float ticks) {
		return socket(action, ticks, RIGHT);
	}

	/** Left hand's position; null where there is none */
	public static float[] left(int action, float ticks) {
		return socket(action, ticks, LEFT);
	}

	/** A cycle-phased grip pose: 0..1 is the whole cycle. */
	public static float[] cycle(int action, float phase, int which) {
		if (action < 0 || action >= CYCLE.length || CYCLE[action] == null) {
			return null;
		}
		float[] d = CYCLE[action];
		int frames = d.length / 9;
		// Keeps only the fractional phase, so 1.25 and -0.75 both map to 0.25.
		float p = phase - (float)Math.floor(phase);
		// Phase spans the frames end to end, so phase 1 would land exactly on the last frame; the
		// fractional step above means it lands back on frame 0 instead.
		return lerp(d, frames, p * (frames - 1), which);
	}

	/** The peak strength of the recorded impacts falling in (from, to]; zero where none are recorded */
	public static float impact(int action, float fromTicks, float toTicks) {
		// An empty interval or an action without impacts returns zero; the interval excludes
		// fromTicks and includes toTicks, so consecutive (prev, now] calls never count an impact
		// twice.
		if (action < 0 || action >= IMPACTS.length || IMPACTS[action].length == 0 || toTicks <= fromTicks) {
			return 0f;
		}
		float[] ev = IMPACTS[action];
		float len = TICKS[action];
		float best = 0f;
		// A zero-length clip is treated as one-shot here, avoiding a division by zero below.
		boolean loop = LOOP[action] && len > 0f;
		for (int i = 0; i < ev.length; i += 2) {
			float at = ev[i];
			if (loop) {
				// Move the impact to its first occurrence after `fromTicks`
				float k = (float)Math.ceil((fromTicks - at) / len);
				at += Math.max(0f, k) * len;
				if (at <= fromTicks) {
					at += len;
				}
			}
			// Only one occurrence per impact is tested, so an interval longer than a whole loop
			// still reports each beat at most once; the result is the strongest, not a sum.
			if (at > fromTicks && at <= toTicks) {
				best = Math.max(best, ev[i + 1]);
			}
		}
		return best;
	}

	/** A local point to world space: rotated by the body yaw and scaled */
	public static float[] toWorld(float[] local, float bodyYawDegrees, float scale) {
		// Rotation about the vertical axis: x and z turn with the yaw, y is only scaled.
		double yaw = Math.toRadians(bodyYawDegrees);
		double c = Math.cos(yaw), s = Math.sin(yaw);
		return new float[] {(float)((local[0] * c - local[2] * s) * scale),
							local[1] * scale,
							(float)((local[0] * s + local[2] * c) * scale)};
	}

	/**
	 * Linear interpolation between frame i and i+1 for one socket; f is in frames.
	 */
	private static float[] lerp(float[] d, int frames, float f, int which) {
		int i = (int)Math.floor(f);
		// At or past the last frame the pair steps back to the final two frames so u reaches 1 on
		// the last frame instead of indexing beyond the track.
		if (i >= frames - 1) {
			i = Math.max(0, frames - 2);
		}
		float u = frames == 1 ? 0f : f - i;
		// Out-of-range socket selectors are clamped to RIGHT or BOTH rather than failing.
		int w = Math.max(0, Math.min(BOTH, which)) * 3;
		int a = i * 9 + w, b = Math.min(i + 1, frames - 1) * 9 + w;
		return new float[] {d[a] + (d[b] - d[a]) * u,
							d[a + 1] + (d[b + 1] - d[a + 1]) * u,
							d[a + 2] + (d[b + 2] - d[a + 2]) * u};
	}

	private static float[][] load() {
		String res = "/assets/melmelix/anim/brute_sockets.gz";
		// The asset is gzip-compressed ASCII text, one track per line, comma-separated floats.
		try (InputStream raw = BruteSockets.class.getResourceAsStream(res);
				var in = raw == null ? null
						: new BufferedReader(new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.US_ASCII))) {
			if (raw == null) {
				throw new IllegalStateException("missing " + res);
			}
			List<float[]> out = new ArrayList<>();
			for (String line; (line = in.readLine()) != null;) {
				// An empty line still yields a track, of length zero, so track positions stay
				// aligned with the mapping in the static block.
				String[] p = line.isEmpty() ? new String[0] : line.split(",");
				float[] t = new float[p.length];
				for (int i = 0; i < t.length; i++) {
					// A malformed number throws NumberFormatException, which fails class
					// initialisation.
					t[i] = Float.parseFloat(p[i]);
				}
				out.add(t);
			}
			return out.toArray(new float[0][]);
		} catch (IOException e) {
			// Read failures become unchecked so they can escape the static initialiser.
			throw new UncheckedIOException(e);
		}
	}
}
