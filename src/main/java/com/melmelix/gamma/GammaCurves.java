package com.melmelix.gamma;

/** Pure timing curves for the transformation — no client/server dependencies. */
public final class GammaCurves {

    /**
     * Phase ids shared by bodyScale, showsBrute and locked; NONE or any unknown value falls to the
     * default branches (scale 1, no overlay, unlocked).
     */
    public static final int NONE = 0, TRANSFORMING = 1, ACTIVE = 2, REVERTING = 3;

    public static final float FORM_SCALE = 2.4f;
    /** Transformation duration, in ticks. */
    public static final int TRANSFORM_TICKS = 80;
    /**
     * Ticks into the transform: body swap at 24, growth runs 24 to 56, roar at 58, lock lifts at
     * 62, all inside TRANSFORM_TICKS.
     */
    public static final int SWAP = 24, GROW_END = 56, ROAR = 58, LOCK_END = 62;
    /**
     * REVERT_SWAP bounds the shrink in bodyScale, but showsBrute uses SWAP for reverting; both are
     * 24, so changing one alone splits overlay from scale.
     */
    public static final int REVERT_TICKS = 40, REVERT_SWAP = 24;

    public static final int APEX_NONE = 0, APEX_GROWING = 1, APEX_ACTIVE = 2, APEX_SHRINKING = 3;
    public static final float APEX_SCALE = 2.0f;
    public static final int APEX_GROW = 50, APEX_SHRINK = 40;

    private GammaCurves() {}

    /** Body-scale multiplier for a transformation phase at tick t. */
    public static float bodyScale(int phase, float t) {
        return switch (phase) {
            case TRANSFORMING -> {
                if (t <= SWAP) yield 1f;
                if (t >= GROW_END) yield FORM_SCALE;
                // Progress over the 32-tick growth window, e.g. t=40 gives k=0.5.
                float k = (t - SWAP) / (float) (GROW_END - SWAP);
                // easeOutBack passes 1 before the end, so the scale briefly exceeds FORM_SCALE
                // before it clamps at GROW_END.
                yield 1f + (FORM_SCALE - 1f) * easeOutBack(k);
            }
            case ACTIVE -> FORM_SCALE;
            case REVERTING -> {
                if (t >= REVERT_SWAP) yield 1f;
                // Negative t clamps to 0 so reverting starts from full FORM_SCALE.
                float k = Math.max(0, t) / (float) REVERT_SWAP;
                yield FORM_SCALE + (1f - FORM_SCALE) * easeInOutCubic(k);
            }
            default -> 1f;
        };
    }

    /** Apex-build scale multiplier (1x → 2x grow → hold → 2x→1x shrink). */
    public static float apexMul(int apex, float t) {
        return switch (apex) {
            // t is clamped to 0..1 of APEX_GROW, so times past 50 hold the curve's end value of
            // APEX_SCALE.
            case APEX_GROWING -> 1f + (APEX_SCALE - 1f)
                    * easeOutBack(Math.max(0, Math.min(1, t / (float) APEX_GROW)));
            case APEX_ACTIVE -> APEX_SCALE;
            case APEX_SHRINKING -> APEX_SCALE + (1f - APEX_SCALE)
                    * easeInOutCubic(Math.max(0, Math.min(1, t / (float) APEX_SHRINK)));
            default -> 1f;
        };
    }

    /** 0→1→0 build factor. */
    public static float apexK(int apex, float t) {
        // Maps apexMul back onto 0..1 against the 1x..2x span; easeOutBack's overshoot can push it
        // slightly above 1 while growing.
        return (apexMul(apex, t) - 1f) / (APEX_SCALE - 1f);
    }

    /** Drive the brute head/body overlay across swap → revert. */
    public static boolean showsBrute(int phase, float t) {
        return phase == ACTIVE
                || (phase == TRANSFORMING && t >= SWAP)
                || (phase == REVERTING && t < SWAP);
    }

    /** True during the locked parts of a transform or revert. */
    public static boolean locked(int phase, float t) {
        // Reverting stays locked for all 40 ticks, well past the shrink at 24.
        return (phase == TRANSFORMING && t < LOCK_END)
                || (phase == REVERTING && t < REVERT_TICKS);
    }

    /** easeOutBack — overshoot then settle (the growing body pops past 2.4× and settles). */
    static float easeOutBack(float x) {
        // With x=0 this gives 0 and with x=1 gives 1; between them it overshoots 1, by about 10%
        // at its peak.
        final float overshoot = 1.20158f, overshootPlusOne = overshoot + 1f;
        float k = x - 1f;
        return 1f + overshootPlusOne * k * k * k + overshoot * k * k;
    }

    static float easeInOutCubic(float x) {
        // Symmetric cubic ease; both halves meet at 0.5 at x=0.5.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }
}
