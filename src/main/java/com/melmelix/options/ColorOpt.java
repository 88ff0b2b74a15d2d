package com.melmelix.options;

import java.util.Locale;

/** A colour, stored as a 24-bit RGB int, shown and typed as {@code #RRGGBB}. */
public final class ColorOpt extends Opt<Integer> {
    ColorOpt(String id, OptionScope scope, OptionSection section, int defaultRgb) {
        // The mask drops any alpha or higher bits, e.g. 0xFF4080FF becomes 0x4080FF.
        super(id, scope, section, defaultRgb & 0xFFFFFF);
    }

    /**
     * Null, negative ints and anything above 0xFFFFFF are rejected, so a valid value always fits
     * in 24 bits.
     */
    @Override public boolean valid(Integer v) { return v != null && v >= 0 && v <= 0xFFFFFF; }
    @Override public String toText(Integer v) { return hex(v); }
    @Override public Integer fromText(String t) { return parseHex(t); }

    /** {@code 0x3AA0D8} to {@code "#3AA0D8"}. */
    public static String hex(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF); }

    /** A {@code #RRGGBB} (or {@code RRGGBB}) string to the RGB int, or {@code null} if it isn't one. */
    public static Integer parseHex(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("#")) t = t.substring(1);
        // Exactly six hex digits are required; "#FFF" shorthand and an "0x" prefix are rejected.
        if (t.length() != 6) return null;
        // With six digits the result is at most 0xFFFFFF; a sign such as "-12345" still parses to
        // a negative int, which valid() rejects.
        try { return Integer.parseInt(t, 16); }
        catch (NumberFormatException e) { return null; }
    }
}
