package com.melmelix.gamma.chamber;

/**
 * The timeline of a chamber run, as curves of one number — <b>t</b>, the ticks since the run started.
 *
 * <p>Every animated property is a piecewise-eased function of t over the phase boundaries
 * below, so every caller asking "how far along?" gets the same answer.</p>
 */
public final class ChamberCurves {

    private ChamberCurves() {}

    // phase boundaries, in run-relative ticks
    public static final int VALVES   = 16;
    public static final int GAS_FULL = 170;
    public static final int PEAK     = 290;  // strain stops rising here
    public static final int DRAIN_END = 300; // tanks dry
    public static final int ABSORB   = 300;  // absorb ramp starts
    public static final int FILLED   = 362;  // absorb ramp complete
    public static final int OPEN     = 384;
    public static final int END      = 400;

    
    /**
     * Ramps 0→1 from VALVES to GAS_FULL, holds until DRAIN_END, then eases back to 0 over 60 ticks
     * (fully gone at t = 360).
     */
    public static float gas(float t) {
        if (t < VALVES) return 0;
        if (t < GAS_FULL) return smooth((t - VALVES) / (GAS_FULL - VALVES)); // ramp
        if (t < DRAIN_END) return 1;
        return 1 - smooth(clamp((t - DRAIN_END) / 60f));
    }

    
    public static float strain(float t) {
        if (t < VALVES) return 0;
        // Power curve starts at 0.06 and reaches 1 only at PEAK; e.g. halfway, t = 153 gives 0.06
        // + 0.94·0.5^1.7 ≈ 0.35.
        if (t < PEAK) return 0.06f + 0.94f * (float) Math.pow((t - VALVES) / (PEAK - VALVES), 1.7);
        if (t < FILLED - 4) return 1;
        // Falls linearly from 1 at FILLED-4 (t = 358) to 0 at t = 376.
        return Math.max(0, 1 - (t - FILLED + 4) / 18f);
    }

    
    public static float arcs(float t) {
        if (t < 60 || t >= FILLED) return 0f;
        // Quadratic rise from 0.05 at t = 60 toward 0.65 just before PEAK, then jumps to 0.9.
        if (t < PEAK) return 0.05f + 0.6f * ((t - 60) / (PEAK - 60)) * ((t - 60) / (PEAK - 60)); // accelerating
        if (t < ABSORB + 12) return 0.9f;
        // Drops 0.45 over 50 ticks from t = 312, reaching about 0.45 at t = 362, where the first
        // check returns 0.
        return 0.9f - 0.45f * (t - ABSORB - 12) / 50f;
    }

    
    public static float absorb(float t) {
        return clamp((t - ABSORB) / (float) (FILLED - ABSORB));
    }

    
    public static float hunch(float t) {
        if (t < 24) return 0;
        // Min caps the blend at 1, since both parts can approach their maxima together.
        if (t < FILLED) return Math.min(1f, smooth(clamp((t - 24) / 120f)) * 0.55f + 0.45f * strain(t));
        return 1 - smooth(clamp((t - FILLED) / 22f));
    }

    // the tanks' fill level (4 = full), stepping down until the drain ends
    public static int fill(int t) {
        if (t < VALVES) return 4;
        // Drops one level every 71 ticks: t = 87 gives 3, and t ≥ DRAIN_END gives 0.
        return Math.max(0, 4 - (int) ((t - VALVES) * 4f / (DRAIN_END - VALVES)));
    }

    // helpers

    public static float clamp(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    /**
     * Smoothstep: 0 and 1 map to themselves with zero slope at both ends; 0.5 stays 0.5.
     */
    public static float smooth(float k) {
        k = clamp(k);
        return k * k * (3 - 2 * k);
    }
}
