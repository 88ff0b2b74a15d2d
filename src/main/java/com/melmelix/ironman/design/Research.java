package com.melmelix.ironman.design;

/**
 * Research cost and gate for one tier of one attachment: the XP levels it costs,
 * the mark that must be built first (0 for none), and whether it needs the
 * advanced reactor.
 */
public record Research(int xpLevels, int prerequisiteMark, boolean advancedReactor) {

    /** Cost of tier 1. */
    public static final int T1_LEVELS = 5;
    /** Cost of tier 2. */
    public static final int T2_LEVELS = 15;
    /** Cost of tier 3 and above. */
    public static final int T3_LEVELS = 30;

    /** The level cost of one tier of a category. */
    public static int levels(int tier) {
        // Tier 0 or below also costs the tier 1 price; for example, levels(4) is 30.
        return tier <= 1 ? T1_LEVELS : tier == 2 ? T2_LEVELS : T3_LEVELS;
    }

    public static Research of(int tier, int prerequisiteMark) {
        return new Research(levels(tier), prerequisiteMark, false);
    }

    public static Research advanced(int tier, int prerequisiteMark) {
        return new Research(levels(tier), prerequisiteMark, true);
    }
}
