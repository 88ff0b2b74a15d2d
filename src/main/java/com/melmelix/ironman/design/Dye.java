package com.melmelix.ironman.design;

import java.util.Locale;

/** The sixteen vanilla dyes with their colours, and nearest-dye matching for any colour. */
public enum Dye {

    WHITE(0xF9FFFE),
    ORANGE(0xF9801D),
    MAGENTA(0xC74EBD),
    LIGHT_BLUE(0x3AB3DA),
    YELLOW(0xFED83D),
    LIME(0x80C71F),
    PINK(0xF38BAA),
    GRAY(0x474F52),
    LIGHT_GRAY(0x9D9D97),
    CYAN(0x169C9C),
    PURPLE(0x8932B8),
    BLUE(0x3C44AA),
    BROWN(0x835432),
    GREEN(0x5E7C16),
    RED(0xB02E26),
    BLACK(0x1D1D21);

    /**
     * This constant is not used within this enum.
     */
    public static final int PIXELS_PER_DYE = 64;

    public final int rgb;

    /** This dye's colour in HSL (hue in degrees). */
    private final float hue, sat, light;

    Dye(int rgb) {
        this.rgb = rgb;
        float[] hsl = hsl(rgb);
        this.hue = hsl[0];
        this.sat = hsl[1];
        this.light = hsl[2];
    }

    /** The lowercase id of this dye. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** The vanilla item id of this dye. */
    public String itemId() { return "minecraft:" + id() + "_dye"; }

    /** True for the achromatic dyes, which are told apart by lightness alone. */
    public boolean grey() {
        return this == WHITE || this == LIGHT_GRAY || this == GRAY || this == BLACK;
    }

    /** The dye nearest to the colour {@code argb} (alpha ignored). */
    public static Dye nearest(int argb) {
        float[] hsl = hsl(argb & 0xFFFFFF);
        float h = hsl[0], s = hsl[1], l = hsl[2];

        // Near-grey, very dark or very light colours are matched to a grey dye by lightness.
        if (s < 0.18f || l < 0.09f || l > 0.95f) {
            if (l > 0.8f) return WHITE;
            if (l > 0.5f) return LIGHT_GRAY;
            return l > 0.2f ? GRAY : BLACK;
        }

        // RED is only a starting value; any chromatic dye beats Float.MAX_VALUE.
        Dye best = RED;
        float bestD = Float.MAX_VALUE;
        for (Dye d : values()) {
            // Only chromatic dyes compete here.
            if (d.grey()) continue;
            float dh = Math.abs(h - d.hue);
            // The hue difference wraps around the circle and is scaled so that 60° equals 1. For
            // example, hues 350 and 10 give 20/60 ≈ 0.33.
            dh = Math.min(dh, 360 - dh) / 60f;
            // Weighted distance: lightness counts double, saturation half.
            float dl = (l - d.light) * 2f;
            float ds = (s - d.sat) * 0.5f;
            float dist = dh * dh + dl * dl + ds * ds;
            if (dist < bestD) { bestD = dist; best = d; }
        }
        return best;
    }

    /** HSL of a colour, hue in degrees. */
    static float[] hsl(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, d = max - min;
        if (d < 1e-4f) return new float[] { 0, 0, l };
        // The standard HSL saturation formula; d > 0 means the denominator is not 0 here.
        float s = d / (1f - Math.abs(2f * l - 1f));
        float h;
        // Java's % keeps the sign, so a negative hue is shifted into 0–360 below.
        if (max == r) h = ((g - b) / d) % 6f;
        else if (max == g) h = (b - r) / d + 2f;
        else h = (r - g) / d + 4f;
        h *= 60f;
        if (h < 0) h += 360f;
        // The min() caps the rounding overshoot that can push s just above 1.
        return new float[] { h, Math.min(1f, s), l };
    }
}
