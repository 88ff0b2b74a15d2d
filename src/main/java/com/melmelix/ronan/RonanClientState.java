package com.melmelix.ronan;

import net.minecraft.world.level.Level;

/** Client-side record of the last Ronan seen — his stage and phase ticks, and when he was seen — used to
 *  compute the screen flash. */
public final class RonanClientState {
	private static int stage = -1;
	private static int phaseTicks;
	/** Game time of the last sighting — the flash stops once it is 40 ticks old. */
	private static long seen = Long.MIN_VALUE;

	private RonanClientState() {}

	static void seen(RonanEntity r) {
		stage = r.stage();
		phaseTicks = r.phaseTicks();
		seen = r.level().getGameTime();
	}

	/** Alpha of the screen flash during stage 2: a strong flash from tick 39 to 70 and a weaker one from 80
	 *  to 96 of the phase; 0 otherwise. */
	public static float flash(Level level, float partial) {
		// Long.MIN_VALUE as the start keeps the flash off before any sighting; the difference
		// overflows to a large value whose absolute value exceeds 40.
		if (level == null || Math.abs(level.getGameTime() - seen) >= 40 || stage != 2) return 0;
		float f = phaseTicks + partial;
		float a = 0;
		if (f >= 39 && f < 70)
			a = 0.8F * Math.min(1, (f - 40 + 1) / 2) * (1 - (f - 40) / 30);
		if (f >= 80 && f < 96)
			a = Math.max(a, 0.45F * (1 - (f - 80) / 16));
		return Math.max(0, a);
	}
}
