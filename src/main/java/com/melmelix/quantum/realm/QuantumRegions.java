package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

/** Region weights across the realm, and helpers for picking and blending
 *  regions from them. */
public final class QuantumRegions {

    private QuantumRegions() {}

    private static final int N = QuantumRegion.ALL.length;

    static double smooth(double a, double b, double v) {
        // Requires a != b; equal edges divide by zero.
        double t = (v - a) / (b - a);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // Smoothstep: 0 below a, 1 above b, e.g. v halfway gives 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Raw region weights from the wide layout, adjusted by the outskirts. */
    public static float[] weights(double x, double z) {
        float[] w = new float[N];
        QuantumLayout.wide(x, z, w);
        QuantumOutskirts.apply(x, z, w);
        return w;
    }

    /** The single dominant region. */
    public static QuantumRegion at(double x, double z) {
        float[] w = weights(x, z);
        int best = 0;
        // Ties keep the lower ordinal; all-zero weights give AMBER_TENDRILS.
        for (int i = 1; i < N; i++) if (w[i] > w[best]) best = i;
        return QuantumRegion.ALL[best];
    }

    /** The largest single region weight at a point. */
    public static float dominance(double x, double z) {
        float[] w = weights(x, z);
        float best = 0;
        for (float v : w) best = Math.max(best, v);
        return best;
    }

    /** Normalized powered weights; all-zero input falls back to the gilded
     *  grove. */
    static double[] sharpened(float[] w, double power) {
        double[] s = new double[N];
        double sum = 0;
        for (int i = 0; i < N; i++) {
            s[i] = Math.pow(w[i], power);
            sum += s[i];
        }
        for (int i = 0; i < N; i++) {
            // Every weight becomes 0 after pow, so the sum is 0 and the grove takes everything.
            s[i] = sum > 0 ? s[i] / sum : (i == QuantumRegion.GILDED_GROVE.ordinal() ? 1 : 0);
        }
        return s;
    }

    /** Stochastic pick at a column: each region is chosen with probability
     *  equal to its weight. Deterministic per coordinate. */
    public static QuantumRegion dithered(float[] w, int x, int z) {
        // Uniform hash in 0..1 per column; weights should sum to 1 for the stated probabilities.
        double r = RealmNoise.hash(x, z, 7190L);
        double acc = 0;
        for (int i = 0; i < N; i++) {
            acc += w[i]; // weights are used as given, not renormalized
            if (r < acc) return QuantumRegion.ALL[i];
        }
        // Reached when the weights sum to at most r.
        return QuantumRegion.GILDED_GROVE;
    }
}
