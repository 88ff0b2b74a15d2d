package com.melmelix.mystic.spell;

/**
 * The three gestures that make up every combination. Kept as ints in the per-spell {@code combo} arrays.
 */
public final class Gesture {

    /** Left-click motion ("swing"). */
    public static final int LMB = 0;
    /** Right-click motion ("use"). */
    public static final int RMB = 1;
    /** Both clicked together — a chorded gesture. */
    public static final int BOTH = 2;

    /** Largest valid gesture value. */
    public static final int MAX = BOTH;

    /** No combination may exceed this many gestures. */
    public static final int MAX_LEN = 6;

    private Gesture() {}

    /**
     * Relies on LMB, RMB and BOTH being the contiguous run 0..2; a new gesture must extend that
     * run or this check drops it.
     */
    public static boolean valid(int g) {
        return g >= LMB && g <= BOTH;
    }

    /** Short label for a single gesture. */
    public static String label(int g) {
        // Unknown values render as "?" rather than throwing, so a malformed combo still prints.
        return switch (g) {
            case LMB  -> "LMB";
            case RMB  -> "RMB";
            case BOTH -> "BOTH";
            default   -> "?";
        };
    }

    /** {@code "LMB → RMB → …"} for a full combination. */
    public static String sequence(int[] combo) {
        // An empty combo yields an empty string; the arrow goes only between gestures, never
        // before the first.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < combo.length; i++) {
            if (i > 0) {
                s.append(" \u2192 ");
            }
            s.append(label(combo[i]));
        }
        return s.toString();
    }
}
