package com.melmelix.quantum.realm.fauna;

import net.minecraft.world.level.Level;

/**
 * The realm's day cycle, read from the game time. The day runs bright, then
 * dusk, then dim, then dawn, and wraps every {@link #PERIOD} ticks.
 */
public final class RealmClock {

    private RealmClock() {
    }

    public static final int PERIOD = 24000;
    /** Where the bright part ends and dusk begins. */
    public static final float DUSK = 0.55f;
    /** Where dusk ends and the dim part begins. */
    public static final float DIM = 0.62f;
    /** Where the dim part ends and dawn begins. */
    public static final float DAWN = 0.93f;

    /** The current point in the day, [0,1). */
    public static float phase(Level level) {
        // Game time is non-negative, so the phase stays in [0,1): tick 13200 gives 0.55, the start
        // of dusk.
        return (level.getGameTime() % PERIOD) / (float) PERIOD;
    }

    public static boolean bright(float p) {
        return p < DUSK;
    }

    public static boolean dim(float p) {
        // Dusk (0.55 to 0.62) counts as neither bright nor dim; turning() covers it.
        return p >= DIM && p < DAWN;
    }

    /** Whether the day is in one of its transitions: dusk or dawn. */
    public static boolean turning(float p) {
        // Dawn runs from 0.93 up to the wrap at 1.0.
        return (p >= DUSK && p < DIM) || p >= DAWN;
    }

    /** 0 in the bright part, 1 in the dim part, ramping through dusk and back down through dawn. */
    public static float dimness(float p) {
        if (p < DUSK) {
            return 0f;
        }
        if (p < DIM) {
            return (p - DUSK) / (DIM - DUSK);
        }
        if (p < DAWN) {
            return 1f;
        }
        // Dawn is 0.07 long, the same as dusk, so it reuses dusk's width: p 0.965 gives 1 -
        // 0.035/0.07 = 0.5, and it reaches 0 at the wrap.
        return 1f - (p - DAWN) / (DIM - DUSK);
    }

    /** The part of the day, in words. */
    public static String name(float p) {
        return p < DUSK ? "bright" : p < DIM ? "dusk" : p < DAWN ? "dim" : "dawn";
    }

    /** Whether a being with this cycle is about at this point in the day. */
    public static boolean awake(char activity, float p) {
        return switch (activity) {
            // A diurnal being stays up through dusk, until 0.62.
            case 'D' -> p < DIM;                                 // diurnal: up until full dim
            case 'N' -> p >= DUSK;                               // nocturnal: up from dusk on
            // Crepuscular windows: 0.45 to 0.72 spans dusk, and 0.85 to 0.1 spans dawn across the
            // wrap.
            case 'C' -> p < 0.1f || (p >= 0.45000002f && p < 0.72f) || p >= 0.85f; // crepuscular: around the transitions
            // Covers 'A', the fallback, and any unknown cycle code.
            default -> true;                                     // about all the time
        };
    }

    /** Convenience for reading the cycle off a level. */
    public static boolean awake(char activity, Level level) {
        return awake(activity, phase(level));
    }
}
