/*
 * A whole-number option held to an inclusive range fixed at construction; the constructor rejects
 * a backwards range or an outside default, and parsing returns null for out-of-range text.
 */
package com.melmelix.options;

/** A bounded whole number. Values outside the range are rejected. */
public final class IntOpt extends Opt<Integer> {
    public final int min, max;

    IntOpt(String id, OptionScope scope, OptionSection section, int defaultValue, int min, int max) {
        super(id, scope, section, defaultValue);
        // min equal to max is allowed and leaves one legal value.
        if (min > max || defaultValue < min || defaultValue > max)
            throw new IllegalArgumentException("Option " + id + ": default " + defaultValue
                    + " outside [" + min + ", " + max + "]");
        this.min = min;
        this.max = max;
    }

    @Override public boolean valid(Integer v) { return v != null && v >= min && v <= max; }
    @Override public String toText(Integer v) { return String.valueOf(v); }

    @Override public Integer fromText(String t) {
        if (t == null) return null;
        try {
            // Trimmed, so " 42 " parses; with min 0 and max 10, "11" gives null.
            int v = Integer.parseInt(t.trim());
            return v < min || v > max ? null : v;
        } catch (NumberFormatException notAnInt) {
            return null;
        }
    }
}
