package com.melmelix.latveria;

public final class DoomstadtLight {
    private DoomstadtLight() {}
    /** Sky-light tint ramp: stops of {level, r, g, b}. */
    private static final float[][] SKY = {
            {0.00f, 0.26f, 0.86f, 0.56f},
            {0.30f, 0.34f, 0.94f, 0.54f},
            {0.60f, 0.74f, 1.00f, 0.50f},
            {0.86f, 1.00f, 0.99f, 0.74f},
            {0.94f, 1.00f, 0.99f, 0.84f},
            {1.00f, 1.00f, 1.00f, 1.00f}};
    /** Block-light tint ramp, same layout as the sky ramp. */
    private static final float[][] BLOCK = {
            {0.00f, 0.30f, 0.92f, 0.62f},
            {0.30f, 0.42f, 1.00f, 0.62f},
            {0.52f, 0.86f, 1.00f, 0.60f},
            {0.74f, 1.00f, 0.94f, 0.74f},
            {1.00f, 1.00f, 0.97f, 0.86f}};
    /** Lowest value each channel may drop to after tinting. */
    private static final float[] FLOOR = {0.020f, 0.034f, 0.032f};

    /**
     * Finds the segment containing t and interpolates linearly; t past the last stop clamps to the
     * final colour and t below the first clamps to the first.
     */
    private static void ramp(float[][] stops, float t, float[] out) {
        int i = 0;
        for (; i + 1 < stops.length; i++) if (t <= stops[i + 1][0] || i + 2 == stops.length) break;
        float k = Math.max(0f, Math.min(1f,
                (t - stops[i][0]) / (stops[i + 1][0] - stops[i][0])));
        for (int c = 0; c < 3; c++) out[c] = stops[i][c + 1] + (stops[i + 1][c + 1] - stops[i][c + 1]) * k;
    }

    /** Vanilla's brightness curve. */
    public static float brightness(int level) {
        float t = level / 15f;
        // Level 0 gives 0, level 15 gives 1, level 7.5 gives 0.5 / 2.5 = 0.2.
        return t / (4.0f - 3.0f * t);
    }

    /** Multiplies {@code rgb} by the blend of the sky and block tints; full sky light
     *  leaves the color unchanged apart from the channel floor. */
    public static void tint(int block, int sky, float[] rgb) {
        float bs = brightness(sky);
        float bb = brightness(block) * 1.5f;
        float[] tb = new float[3], tk = new float[3];
        ramp(SKY, sky / 15f, tb);
        ramp(BLOCK, block / 15f, tk);
        // Weight of the block tint; the small term avoids dividing by zero when both levels are 0.
        float kw = bb / (bs + bb + 1e-4f);
        // Full sky light forces the factor to 1 so the colour is unchanged.
        float whitelit = sky >= 15 ? 1f : 0f;
        for (int c = 0; c < 3; c++) {
            float t = tb[c] + (tk[c] - tb[c]) * kw;
            t = t + (1f - t) * whitelit;
            // Channels never drop below FLOOR, even when the input is zero.
            rgb[c] = Math.max(rgb[c] * t, FLOOR[c]);
        }
    }

    /** The full light pipeline for the dev preview: base light, tint, gamma curve,
     *  then a small pull toward 0.75. */
    public static float[] preview(int block, int sky) {
        float bs = brightness(sky);
        float bb = brightness(block) * 1.5f;
        // Block light is warmed: green and blue rise more slowly than red at low levels.
        float[] v = {bb, bb * ((bb * 0.6f + 0.4f) * 0.6f + 0.4f), bb * (bb * bb * 0.6f + 0.4f)};
        for (int c = 0; c < 3; c++) {
            v[c] += bs;                       // sky contribution
            v[c] += (0.75f - v[c]) * 0.04f;   // pull toward 0.75
        }
        // tint changes v in place.
        tint(block, sky, v);
        // Gamma curve, blended in at half strength.
        float gamma = 0.5f;
        for (int c = 0; c < 3; c++) {
            float x = Math.max(0f, Math.min(1f, v[c]));
            float inv = 1f - x;
            // An ease-out curve; x = 0.5 maps to 1 - 0.0625 = 0.9375 before the half-strength
            // blend.
            float curve = 1f - inv * inv * inv * inv;
            x = x + (curve - x) * gamma;
            x += (0.75f - x) * 0.04f;
            v[c] = Math.max(0f, Math.min(1f, x));
        }
        return v;
    }
}
