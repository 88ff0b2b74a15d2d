package com.melmelix.rider.zarathos;

/** The Zarathos colour curve: a luminance-keyed ramp from near-black through violet
 *  and blue to a near-white core, plus the per-colour remaps used to bake texture
 *  twins. {@link #remapBase} blends each pixel toward the ramp by a glow mask and,
 *  optionally, by how flame-like the pixel's own colour is. */
public final class ZarathosRamp {

    private ZarathosRamp() {
    }

    /**
     * STOP and RGB must stay the same length and STOP must be ascending from 0 to 1; ramp indexes
     * them in pairs.
     */
    private static final float[] STOP = {0.00f, 0.16f, 0.32f, 0.48f, 0.64f, 0.80f, 0.92f, 1.00f};
    private static final int[] RGB = {
            0x04020A, 0x120830, 0x2C1470, 0x5226C8, // near-black → violet
            0x4A5CFF, 0x52B4FF, 0xB4ECFF, 0xF2FCFF}; // blue → near-white core

    /** Packed {@code 0xRRGGBB} of the ramp colour at {@code heat} 0..1, linearly
     *  interpolated between the stops. */
    public static int ramp(float heat) {
        // Out-of-range and negative heat clamp to 0..1; NaN also lands on 0 because NaN < 0 is
        // false and Math.min returns NaN, then every comparison fails, so index 0 is used.
        float t = heat < 0f ? 0f : Math.min(heat, 1f);
        int i = 0;
        while (i < STOP.length - 2 && t > STOP[i + 1]) i++;
        // Example: heat 0.24 lies in segment 1 (0.16..0.32), so k = 0.5.
        float k = (t - STOP[i]) / (STOP[i + 1] - STOP[i]);
        int a = RGB[i], b = RGB[i + 1];
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Weighted brightness of a colour (values 0..1), capped at 1. */
    public static float heat(float r, float g, float b) {
        // The weights sum to 1.04, so pure white exceeds 1 and needs the cap.
        return Math.min(1f, 0.52f * r + 0.38f * g + 0.14f * b);
    }

    /** Flame weight of one colour, 0..1: zero unless R ≥ G ≥ B (with a small
     *  tolerance on blue) and the brightest channel is above 0.06; then a smoothstep
     *  on saturation (0 at 0.50, 1 at 0.72) times a smoothstep on brightness
     *  (0 at 0.44, 1 at 0.60). */
    public static float fire(float r, float g, float b) {
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        // The brightness floor also keeps the division by mx below away from zero.
        if (mx <= 0.06f || r < g || g < b - 0.02f) return 0f;
        float k = (mx - mn) / mx;
        float c = (k - 0.5f) / 0.22f;
        c = c < 0f ? 0f : Math.min(c, 1f);
        float f = (mx - 0.44f) / 0.16f;
        f = f < 0f ? 0f : Math.min(f, 1f);
        // Both factors use the smoothstep 3c²−2c³. Example: saturation 0.61 gives c=0.5,
        // contributing 0.5.
        return c * c * (3f - 2f * c) * f * f * (3f - 2f * f);
    }

    /** Remap of one colour: warm, saturated colours move toward the ramp colour at
     *  their brightness; everything else becomes a slightly cool grey of its own
     *  luminance. Near-black colours are returned unchanged. */
    public static float[] remap(float r, float g, float b) {
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        // The near-black cutoff guards the saturation division against zero.
        if (mx <= 0.004f) return new float[]{r, g, b};
        float sat = (mx - mn) / mx;
        // How much of the ramp colour to take: strong for R≥G≥B colours, weak otherwise.
        float keep = (r >= g && g >= b - 0.02f) ? Math.min(1f, sat * 2.6f) : Math.min(1f, sat * 0.6f);
        if (b > r + 0.04f) keep = 0f;   // blue-dominant → grey only
        int ramp = ramp(heat(r, g, b));
        float rr = ((ramp >> 16) & 0xFF) / 255f, rg = ((ramp >> 8) & 0xFF) / 255f, rb = (ramp & 0xFF) / 255f;
        // Luminance-based grey, tinted slightly toward blue.
        float v = 0.30f * r + 0.50f * g + 0.20f * b;
        float cr = v * 0.90f;
        float cg = v * 0.96f;
        // The small offset keeps dark greys visibly cool; the cap keeps blue at or below 1.
        float cb = Math.min(1f, v * 1.08f + 0.010f);
        return new float[]{cr + (rr - cr) * keep, cg + (rg - cg) * keep, cb + (rb - cb) * keep};
    }

    /** Base-texture remap: the colour moves toward its target by the larger of the
     *  clamped {@code mask} and, when {@code tofire} is set, its own {@link #fire}
     *  weight. Low-saturation, non-blue colours target the ramp colour (at least 75%
     *  of it over {@link #remap}); other colours target {@link #remap}. */
    public static float[] remapBase(float r, float g, float b, float mask, boolean tofire) {
        // A mask outside 0..1 is clamped; a zero weight returns the colour untouched.
        float k = Math.max(mask < 0f ? 0f : Math.min(mask, 1f), tofire ? fire(r, g, b) : 0f);
        if (k <= 0f) return new float[]{r, g, b};
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float[] band;
        // 0.385 splits the two paths by saturation. Saturated, blue-dominant or near-black pixels
        // all go through plain remap.
        if (mx <= 0.004f || ((mx - mn) / mx) >= 0.385f || b > r + 0.04f) {
            band = remap(r, g, b);
        } else {
            int c = ramp(heat(r, g, b));
            band = new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
            float fire = fire(r, g, b);
            float[] id = remap(r, g, b);
            // At least 75% of the ramp colour is taken even for pixels with no flame weight.
            float ik = Math.max(fire, 0.75f);
            band[0] = id[0] + (band[0] - id[0]) * ik;
            band[1] = id[1] + (band[1] - id[1]) * ik;
            band[2] = id[2] + (band[2] - id[2]) * ik;
        }
        return new float[]{
                r + (band[0] - r) * k,
                g + (band[1] - g) * k,
                b + (band[2] - b) * k};
    }

    /** {@link #remapBase(float,float,float,float,boolean)} with the colour's own flame weight applied. */
    public static float[] remapBase(float r, float g, float b, float mask) {
        return remapBase(r, g, b, mask, true);
    }
}
