package com.melmelix.client;

import net.minecraft.util.Mth;

/**
 * Colour arithmetic for the recolourable looks: packing, HSV, and moving a colour the same way
 * a chosen base colour moved from its default ({@link #follow}). Colours are 0xRRGGBB ints;
 * hue is in degrees, saturation and value in 0..1.
 */
public final class ColourShift {

    private ColourShift() {}

    /** Packs 0..1 channels into 0xRRGGBB; values outside 0..1 are clamped. */
    public static int pack(float r, float g, float b) {
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float f) {
        return Math.round(Mth.clamp(f, 0f, 1f) * 255f);
    }

    /** The colour as {r, g, b, a} in 0..1; any alpha byte in rgb is ignored. */
    public static float[] rgba(int rgb, float a) {
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a};
    }

    /** {hue, saturation, value}; an achromatic colour has hue 0. */
    public static float[] hsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        if (d < 1e-6f) h = 0f;
        else if (max == r) h = 60f * (((g - b) / d) % 6f);
        else if (max == g) h = 60f * ((b - r) / d + 2f);
        else h = 60f * ((r - g) / d + 4f);
        if (h < 0f) h += 360f;
        return new float[]{h, max <= 0f ? 0f : d / max, max};
    }

    /** The colour of a hue, saturation and value; the hue wraps round, the others are clamped. */
    public static int rgb(float h, float s, float v) {
        h = ((h % 360f) + 360f) % 360f;
        s = Mth.clamp(s, 0f, 1f);
        v = Mth.clamp(v, 0f, 1f);
        float c = v * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = v - c;
        float r, g, b;
        switch ((int) (h / 60f)) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        return pack(r + m, g + m, b + m);
    }

    /**
     * The colour moved the way base moved from reference: its hue turned by the same angle, its
     * saturation and value scaled by the same ratios.
     */
    public static int follow(int base, int reference, int colour) {
        return follow(base, reference, colour, 0f);
    }

    /** {@link #follow(int, int, int)}, with the result's value kept at least minValue. */
    public static int follow(int base, int reference, int colour, float minValue) {
        float[] b = hsv(base), r = hsv(reference), c = hsv(colour);
        // An achromatic base has no hue to follow: the hue is left where it was.
        float dh = b[1] < 1e-4f ? 0f : b[0] - r[0];
        float ks = r[1] > 1e-4f ? b[1] / r[1] : 1f;
        float kv = r[2] > 1e-4f ? b[2] / r[2] : 1f;
        return rgb(c[0] + dh, c[1] * ks, Math.max(minValue, c[2] * kv));
    }

    /** The contrast ratio of two colours by their relative luminance: 1 (none) to 21. */
    public static float contrast(int a, int b) {
        float la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05f) / (Math.min(la, lb) + 0.05f);
    }

    private static float luminance(int rgb) {
        return 0.2126f * linear((rgb >> 16) & 0xFF) + 0.7152f * linear((rgb >> 8) & 0xFF) + 0.0722f * linear(rgb & 0xFF);
    }

    private static float linear(int c) {
        float f = c / 255f;
        return f <= 0.03928f ? f / 12.92f : (float) Math.pow((f + 0.055f) / 1.055f, 2.4f);
    }
}
