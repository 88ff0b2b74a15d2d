package com.melmelix.lostintime;

import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Story pacing: how long a line needs to be read, a timeline stretched so every beat gets that
 * time, and the gate that decides when a player is in place for the show to proceed.
 */
public final class Pacing {
	/** The most a player must stand inside a set's x and z edges, in blocks, before the show proceeds. */
	public static final double INSET = 3.5;

	private Pacing() {
	}

	/** Ticks a {@code chars}-long line needs to be read, clamped to 60..240. */
	public static int readTicks(int chars) {
		// A line of 100 characters gives 24 + 120 = 144; 0 characters gives 24, raised to 60; 180
		// or more hits the 240 cap.
		int ms = Math.round(24.0F + 1.2F * Math.max(0, chars));
		return Math.max(60, Math.min(240, ms));
	}

	/** Reading time of a translation-keyed line in the loaded language. */
	public static int readTicks(String key) {
		String line = Language.getInstance().getOrDefault(key);
		// An untranslated key yields the key text itself, so its length is what gets timed.
		return readTicks(line == null ? 0 : line.length());
	}

	/** Reading time of a component. */
	public static int readTicks(Component line) {
		return readTicks(line == null ? 0 : line.getString().length());
	}

	/**
	 * A beat timeline in story ticks, stretched in real ticks so that each beat lands no earlier
	 * than the previous beat plus its reading time, and mapped back from real ticks to story ticks.
	 */
	public static final class Timeline {
		private final int[] at;
		private final String[] keys;
		private final int end;

		// built lazily and rebuilt when the loaded Language instance changes
		private Language seen;
		private int[] knotA;
		private int[] knotN;
		private int[] realAt;
		private int[] show;

		/** {@code at[i]} and {@code keys[i]} are beat {@code i}'s story tick and translation key. */
		public Timeline(int end, int[] at, String[] keys) {
			this.end = end;
			this.at = at.clone();
			this.keys = keys.clone();
		}

		/**
		 * Rebuilds only when Language.getInstance() returns a different object, so a language
		 * switch retimes every beat.
		 */
		private void build() {
			Language lang = Language.getInstance();
			if (lang == seen && knotA != null) {
				return;
			}
			seen = lang;
			int n = at.length;
			// knots pair story ticks (knotA) with real ticks (knotN); knot 0 is the origin
			knotA = new int[n + 2];
			knotN = new int[n + 2];
			realAt = new int[n];
			show = new int[n];
			int prevA = 0, prevN = 0, lastBeat = -1;
			for (int i = 0; i < n; i++) {
				// Story ticks are forced non-decreasing, so out-of-order beats collapse onto the
				// previous tick.
				int a = Math.max(prevA, at[i]);
				int nn = prevN + (a - prevA);
				if (lastBeat >= 0) {
					// the previous beat's line must have been read before this one lands
					nn = Math.max(nn, realAt[lastBeat] + readTicks(keys[lastBeat]));
				}
				knotA[i + 1] = a;
				knotN[i + 1] = nn;
				realAt[i] = nn;
				lastBeat = i;
				prevA = a;
				prevN = nn;
			}
			// The end knot also waits for the last line to be read. With at {0, 10}, 60-tick lines
			// and end 20, the real knots fall at 0, 60 and 120.
			int a = Math.max(prevA, end);
			int nn = prevN + (a - prevA);
			if (lastBeat >= 0) {
				nn = Math.max(nn, realAt[lastBeat] + readTicks(keys[lastBeat]));
			}
			knotA[n + 1] = a;
			knotN[n + 1] = nn;
			for (int i = 0; i < n; i++) {
				int next = i + 1 < n ? realAt[i + 1] : nn;
				// a beat shows until the next one lands (at least 30 ticks); the last shows its reading time
				show[i] = readTicks(keys[i]);
				if (i + 1 < n) {
					// In the example above, beat 0 shows for 60 ticks; the 30-tick floor only
					// applies when beats are closer than that.
					show[i] = Math.max(30, next - realAt[i]);
				}
			}
		}

		/** The story tick at real tick {@code t}, or -1 when it is the same as the previous real tick's. */
		public int scene(int t) {
			int o = map(t);
			// Returning -1 for a repeated story tick lets a caller fire each story tick at most
			// once, even while the stretch holds it over several real ticks.
			return t > 0 && map(t - 1) == o ? -1 : o;
		}

		/** real tick -> story tick, interpolated between knots */
		private int map(int t) {
			build();
			if (t <= 0) {
				return 0;
			}
			for (int k = 1; k < knotA.length; k++) {
				if (t < knotN[k]) {
					int a0 = knotA[k - 1], n0 = knotN[k - 1];
					int a1 = knotA[k], n1 = knotN[k];
					// Two knots at the same real tick would divide by zero, so jump straight to
					// the later story tick.
					if (n1 <= n0) {
						return a1;
					}
					// In the example, real tick 30 lies between (0, 0) and (10, 60) and maps to 0
					// + 30 * 10 / 60 = 5.
					return a0 + (int) Math.floor((double) (t - n0) * (a1 - a0) / (n1 - n0));
				}
			}
			int last = knotA.length - 1;
			return knotA[last] + (t - knotN[last]); // past the last knot, one to one
		}

		/** Real ticks the beat stamped at story tick {@code sceneTick} stays shown, or 0 if there is none. */
		public int showAt(int sceneTick) {
			build();
			// The first beat stamped at this tick wins if several share it.
			for (int i = 0; i < at.length; i++) {
				if (at[i] == sceneTick) {
					return show[i];
				}
			}
			return 0;
		}

		/** Whether {@code sceneTick} is the last beat's story tick. */
		public boolean isLast(int sceneTick) {
			return at.length > 0 && at[at.length - 1] == sceneTick;
		}

		/** Real ticks the whole timeline takes. */
		public int realEnd() {
			build();
			return knotN[knotN.length - 1];
		}

		/** How much longer the real timeline is than the plan (>= 1). */
		public double stretch() {
			// For an end of 20 with realEnd 120, the stretch is 6.0; it never drops below 1.
			return end <= 0 ? 1.0 : Math.max(1.0, (double) realEnd() / (double) end);
		}
	}

	/**
	 * Is {@code local} inside {@code box} and at least {@link #INSET} blocks (less in small boxes)
	 * from its x and z edges?
	 */
	public static boolean wellInside(SetBox box, Vec3 local) {
		if (!box.contains(local)) {
			return false;
		}
		// Box corners are inclusive block coordinates, so the width is x1 + 1 - x0. A width of 5
		// gives an inset of (5 - 2) / 2 = 1.5, keeping at least a 2-block standing strip.
		double ix = Math.min(INSET, Math.max(0, (box.x1() + 1 - box.x0() - 2) / 2.0));
		double iz = Math.min(INSET, Math.max(0, (box.z1() + 1 - box.z0() - 2) / 2.0));
		return local.x >= box.x0() + ix && local.x <= box.x1() + 1 - ix
				&& local.z >= box.z0() + iz && local.z <= box.z1() + 1 - iz;
	}

	/** When each player first stood well inside their set. */
	private static final Map<UUID, Integer> INSIDE_SINCE = new HashMap<>();

	/** Ticks a player may stand well inside without sight of the speaker before the show proceeds anyway. */
	private static final int SIGHT_GRACE = 160;

	/**
	 * May the show proceed for this player? They must be well inside {@code box}, and either see
	 * the speaker, have no live speaker, or have waited inside for {@link #SIGHT_GRACE} ticks.
	 */
	public static boolean ready(StorySession s, ServerPlayer p, SetBox box, Entity speaker) {
		// Stepping out drops the stamp, so the grace wait restarts on re-entry.
		if (!wellInside(box, s.local(p.position()))) {
			INSIDE_SINCE.remove(p.getUUID());
			return false;
		}
		int now = p.server.getTickCount();
		// a stamp later than now (the tick count went back) restarts the wait
		Integer since = INSIDE_SINCE.get(p.getUUID());
		if (since == null || since > now) {
			INSIDE_SINCE.put(p.getUUID(), now);
			since = now;
		}
		return speaker == null || speaker.isRemoved()
				|| p.hasLineOfSight(speaker)
				|| now - since >= SIGHT_GRACE;
	}

	/** Forgets when every player started waiting. */
	public static void clear() {
		INSIDE_SINCE.clear();
	}
}
