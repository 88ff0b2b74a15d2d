package com.melmelix.client;

import com.melmelix.gauntlet.GemType;

/**
 * Recolours effect colours so they follow a stone's shown colour.
 *
 * <p>A recolour is the move from the stone's default {@linkplain GemType#color colour} to its
 * shown colour: how far around the hue ring, how much saturation, how much value. A colour takes
 * the full move near the stone's hue and less of it as its own hue diverges; unsaturated colours
 * take none of it. When no stone is recoloured, colours come back as given.
 */
public final class StoneColours {

    /** Hue distance, in degrees, within which a colour takes the full move. */
    private static final float NEAR = 28f;
    /** Hue distance, in degrees, at which a colour takes none of the move. */
    private static final float FADE = 48f;
    /** Below this saturation a colour takes none of the move. */
    private static final float LOW_S = 0.08f;
    /** Above this saturation a colour takes all of the move. */
    private static final float HIGH_S = 0.26f;
    /** Lowest value ratio a move may apply. */
    private static final float MIN_V_RATIO = 0.25f;

    /** The move and everything fixed about it, recomputed when a stone's shown colour changes. */
    private static final class Move {
        /**
         * The shown colour this move was built for; a mismatch marks the cache as stale.
         */
        final int to;
        final boolean custom;
        final float hue;       // the move's own source hue, degrees
        final float dHue;      // the move itself, signed degrees
        final float sRatio;    // its saturation and value ratios
        final float vRatio;

        Move(GemType type, int to) {
            this.to = to;
            this.custom = to != type.color();
            float[] from = hsv(type.color());
            float[] t = hsv(to);
            this.hue = from[0];
            // The shift is measured from the default hue the short way round; for example 280 to
            // 200 gives dHue -80, and 350 to 10 gives 20.
            this.dHue = t[1] < 0.0001f ? 0f
                    : (((t[0] - from[0]) % 360f) + 540f) % 360f - 180f;   // a gray shade has no hue to give
            // A gray default has no saturation to scale, so the ratio falls back to 1.
            this.sRatio = from[1] > 0.0001f ? t[1] / from[1] : 1f;
            // Clamped so a very dark shown colour cannot cut brightness below a quarter of the
            // original.
            this.vRatio = Math.max(MIN_V_RATIO, from[2] > 0.0001f ? t[2] / from[2] : 1f);
        }
    }

    /**
     * Cache indexed by ordinal; it is not synchronized, so it is meant for the render thread.
     */
    private static final Move[] MOVES = new Move[GemType.COUNT];

    private StoneColours() {}

    private static Move move(GemType type) {
        int to = type.shownColor();
        Move m = MOVES[type.ordinal()];
        if (m == null || m.to != to) {
            m = new Move(type, to);
            MOVES[type.ordinal()] = m;
        }
        return m;
    }

    /** A stone's shown colour as {@code 0xRRGGBB}. */
    public static int rgb(GemType type) {
        return type.shownColor();
    }

    /** {@link #rgb} as three 0-1 floats. */
    public static float[] rgbF(GemType type) {
        return unpack(rgb(type));
    }

    /** Whether the stone's shown colour differs from its default colour. */
    public static boolean custom(GemType type) {
        return type.shownColor() != type.color();
    }

    private static final GemType[] TYPES = GemType.values();

    /** Whether any stone is recoloured right now. */
    public static boolean anyCustom() {
        for (GemType type : TYPES) if (custom(type)) return true;
        return false;
    }

    /** Applies the stone's full move to a colour. */
    public static int shift(GemType type, int shade) {
        Move m = move(type);
        // Inputs are masked to 24 bits, so any alpha byte is dropped from the result.
        return m.custom ? apply(m, shade & 0xFFFFFF, 1f) : shade & 0xFFFFFF;
    }

    /** {@link #shift} as floats; a fourth (alpha) channel is kept. */
    public static float[] shift(GemType type, float[] shade) {
        Move m = move(type);
        // Unrecoloured, the same array instance comes back, so callers must not modify it.
        if (!m.custom) return shade;
        return withAlpha(unpack(apply(m, pack(shade[0], shade[1], shade[2]), 1f)), shade);
    }

    /** Applies the stone's move weighted by how close the colour is to the stone's hue and how
     * saturated it is; colours unlike the stone are kept. */
    public static int tint(GemType type, int rgb) {
        Move m = move(type);
        if (!m.custom) return rgb & 0xFFFFFF;
        float w = weight(m, rgb & 0xFFFFFF);
        return w <= 0f ? (rgb & 0xFFFFFF) : apply(m, rgb & 0xFFFFFF, w);
    }

    /** {@link #tint} as floats; a fourth (alpha) channel is kept. */
    public static float[] tint(GemType type, float[] rgb) {
        Move m = move(type);
        if (!m.custom) return rgb;
        return withAlpha(unpack(tint(type, pack(rgb[0], rgb[1], rgb[2]))), rgb);
    }

    /** Applies the move of whichever recoloured stone in {@code mask} weighs most for this colour. */
    public static int tintAny(int mask, int rgb) {
        rgb &= 0xFFFFFF;
        Move best = null;
        float bestW = 0f;
        for (GemType type : GemType.values()) {
            // The mask bit for a stone is 1 << ordinal, the same layout customMask builds.
            if ((mask & (1 << type.ordinal())) == 0) continue;
            Move m = move(type);
            if (!m.custom) continue;
            float w = weight(m, rgb);
            if (w > bestW) { bestW = w; best = m; }
        }
        // A tie keeps the earlier stone in declaration order, since only a strictly larger weight
        // replaces the best.
        return best == null ? rgb : apply(best, rgb, bestW);
    }

    /** The blast's inner ring colour follows Power's move; any other colour is returned as given. */
    public static int blastRing(int rgb) {
        return (rgb & 0xFFFFFF) == 0xA642FF ? shift(GemType.POWER, rgb) : rgb;
    }

    /** Which stones are recoloured, as the mask {@link #tintAny} reads. */
    public static int customMask() {
        int mask = 0;
        for (GemType type : GemType.values()) {
            if (custom(type)) mask |= 1 << type.ordinal();
        }
        return mask;
    }

    // ------------------------------------------------------------------ the function

    /** How much of {@code m} this colour wears: near the stone's hue and properly coloured gets
     * it all, gray gets none of it, and the spaces between fall off along the hue-ring. */
    private static float weight(Move m, int rgb) {
        float[] c = hsv(rgb);
        float s = clamp((c[1] - LOW_S) / (HIGH_S - LOW_S));
        if (s <= 0f) return 0f;
        // Shortest distance on the hue ring, from 0 to 180; for example 350 against 10 gives 20.
        // The +540 keeps the Java remainder non-negative.
        float d = Math.abs((((c[0] - m.hue) % 360f) + 540f) % 360f - 180f);
        // Full weight up to 28 degrees, falling linearly to 0 at 48; for example a 38-degree gap
        // gives 0.5 before smoothing.
        float h = d <= NEAR ? 1f : clamp(1f - (d - NEAR) / (FADE - NEAR));
        // Smoothstep turns 0.5 into 0.5 and 0.25 into about 0.16, softening both ends of the
        // falloff.
        h = h * h * (3f - 2f * h);     // smoothstep both factors
        s = s * s * (3f - 2f * s);
        return h * s;
    }

    private static int apply(Move m, int rgb, float w) {
        float[] c = hsv(rgb);
        // With w = 1 the ratios apply in full; with w = 0.5 a 2x saturation ratio becomes 1.5x.
        float s = c[1] * (1f + (m.sRatio - 1f) * w);
        float v = c[2] * (1f + (m.vRatio - 1f) * w);
        return hsvToRgb(c[0] + m.dHue * w, s, v);
    }

    // ------------------------------------------------------------------ colour plumbing

    static float[] hsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0f;
        // A gray colour (max equals min) gets hue 0 and saturation 0.
        if (d > 1e-6f) {
            if (max == r) h = 60f * (((g - b) / d) % 6f);
            else if (max == g) h = 60f * ((b - r) / d + 2f);
            else h = 60f * ((r - g) / d + 4f);
        }
        if (h < 0f) h += 360f;
        // Hue is in degrees 0-360, saturation and value are 0-1; black gives saturation 0 rather
        // than dividing by zero.
        return new float[] { h, max <= 0f ? 0f : d / max, max };
    }

    static int hsvToRgb(float h, float s, float v) {
        // Wraps any hue, including negative ones from dHue, into the range 0 to 360.
        h = ((h % 360f) + 360f) % 360f;
        s = clamp(s);
        v = clamp(v);
        float c = v * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = v - c;
        float r, g, b;
        if (h < 60f) { r = c; g = x; b = 0; }
        else if (h < 120f) { r = x; g = c; b = 0; }
        else if (h < 180f) { r = 0; g = c; b = x; }
        else if (h < 240f) { r = 0; g = x; b = c; }
        else if (h < 300f) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        return pack(r + m, g + m, b + m);
    }

    static int pack(float r, float g, float b) {
        // Each channel is clamped before rounding, so out-of-range floats cannot spill into a
        // neighbouring byte.
        return (Math.round(clamp(r) * 255f) << 16)
                | (Math.round(clamp(g) * 255f) << 8)
                | Math.round(clamp(b) * 255f);
    }

    static float[] unpack(int rgb) {
        return new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
    }

    private static float[] withAlpha(float[] rgb, float[] like) {
        // Three-channel input comes back as is; a longer input has its first three values replaced
        // and the rest (alpha) kept.
        if (like.length < 4) return rgb;
        float[] out = like.clone();
        out[0] = rgb[0];
        out[1] = rgb[1];
        out[2] = rgb[2];
        return out;
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : Math.min(f, 1f);
    }
}
