package com.melmelix.ironman.design;

import java.util.Map;

/**
 * Uru plating maths: the suit's Uru share from its section {@link Composition}s and the strength
 * and resistances derived from it.
 */
public final class UruPlating {

    private UruPlating() {}

    /** The Uru share at which the plating reaches full strength. */
    public static final double FULL_SHARE = 0.5;

    /**
     * The suit's Uru share: Uru base units of every section against the suit's total base units,
     * at most 1.
     */
    public static double share(Map<Section, Composition> compositions) {
        double uru = 0;
        for (Map.Entry<Section, Composition> e : compositions.entrySet()) {
            // Each section weighs in by its base units, so large sections count more toward the
            // share.
            uru += e.getKey().baseUnits * e.getValue().uruFraction();
        }
        // Capped at 1 in case the fractions add up to more than the suit's total units.
        return Math.min(1, uru / Section.TOTAL_BASE_UNITS);
    }

    /** Plating strength, 0..1, reaching 1 at {@link #FULL_SHARE}. */
    public static float strength(double share) {
        // Linear to full at FULL_SHARE. Example: share 0.25 gives strength 0.5; any share above
        // 0.5 gives 1.
        return (float) Math.max(0, Math.min(1, share / FULL_SHARE));
    }

    /** Magic resistance at full strength. */
    public static final float MAGIC_RESIST = 0.4f;

    public static final float REPAIR_PER_HARM = 2.0f;

    public static final float CHARGE_PER_HARM = 2.5f;

    /** Magic resistance at a given strength, scaling linearly up to {@link #MAGIC_RESIST}. */
    public static float magicResist(float strength) {
        // Strength is clamped first, so out-of-range input never exceeds 0..0.4.
        return MAGIC_RESIST * Math.max(0, Math.min(1, strength));
    }

    /** The strength clamped to 0..1. */
    public static float conducted(float strength) {
        return Math.max(0, Math.min(1, strength));
    }
}
