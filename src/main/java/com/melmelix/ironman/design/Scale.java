package com.melmelix.ironman.design;

import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;

import java.util.Map;

/**
 * User-controlled suit size, from {@code MIN} to {@code MAX}. Larger costs more
 * materials, flies slower and inflates every part by the same number of pixels.
 */
public final class Scale {
    public static final float MIN = 1.00f;
    public static final float MAX = 1.35f;
    /** Inflation per unit of scale above {@code MIN}. */
    public static final float PX_PER_UNIT = 2.72f;

    private Scale() {}

    public static float clamp(float scale) {
        // NaN would slip through Math.max and Math.min, so it falls back to MIN.
        if (Float.isNaN(scale)) return MIN;
        return Math.max(MIN, Math.min(MAX, scale));
    }

    /** A scale within range, with a small tolerance. */
    public static boolean valid(float scale) {
        // The tolerance lets float rounding near the ends pass, such as 1.34999 or 1.35001.
        return !Float.isNaN(scale) && scale >= 0.9999f && scale <= 1.3501f;
    }

    /** Quadratic in the scale. */
    public static double costMultiplier(float scale) {
        double s = clamp(scale);
        // For example, at 1.35 the cost is about 1.82 times the base.
        return s * s;
    }

    /**
     * Flight speed: 1.0x at base scale, 0.6x at 1.35, linear in between.
     */
    public static float flightSpeed(float scale) {
        // For example, at 1.175, halfway, the speed is 1 - 0.4 * 0.5 = 0.8.
        return 1f - 0.4f * (clamp(scale) - MIN) / (MAX - MIN);
    }

    /**
     * How much every part is inflated at this scale, so
     * {@code extraInflation(MIN) == 0} and the base fit is untouched.
     */
    public static float extraInflation(float scale) {
        // At MAX this is 0.35 * 2.72, about 0.95 pixels.
        return (clamp(scale) - MIN) * PX_PER_UNIT;
    }

    /** The base fit with every part inflated for this scale. */
    public static SuitParams inflate(SuitParams base, float scale) {
        float g = extraInflation(scale);
        // At MIN the same base object is returned rather than a copy.
        if (g <= 0f) return base;
        SuitParams.Builder b = SuitParams.builder(
                base.head() + g, base.body() + g, base.arms() + g, base.legs() + g,
                base.waist() + g, base.thighs() + g);
        for (Map.Entry<SuitBaseModel.Part, Float> e : base.parts().entrySet()) b.part(e.getKey(), e.getValue() + g);
        return b.build();
    }
}
