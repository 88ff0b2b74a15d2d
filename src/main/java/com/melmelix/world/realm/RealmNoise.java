package com.melmelix.world.realm;

/** Deterministic smooth 2-D noise -- same answer for the same column every time. */
public final class RealmNoise {

    private RealmNoise() {}

    /** SplitMix-style hash of a column and seed: well-mixed bits, cheap, no state. */
    public static double hash(long x, long z, long seed) {
        // Each axis is multiplied by its own odd constant before the XOR, so swapping x and z
        // gives a different hash.
        long h = x * 0x632BE59BD9B4E019L ^ z * 0x9E3779B97F4A7C15L ^ seed * 0x94D049BB133111EBL;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        // Keeps 24 bits. Dividing by 0xFFFFFF makes both 0 and 1 reachable.
        return (h >>> 11 & 0xFFFFFFL) / (double) 0xFFFFFF;  // [0,1]
    }

    /** Bilinear value noise at a world position with feature size {@code scale}. */
    public static double value(double x, double z, double scale, long seed) {
        double fx = x / scale, fz = z / scale;
        long ix = (long) Math.floor(fx), iz = (long) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        // Smoothstep has zero slope at cell edges, so neighbouring cells join without visible
        // creases.
        tx = tx * tx * (3 - 2 * tx); tz = tz * tz * (3 - 2 * tz); // smoothstep -> no creases
        double a = hash(ix, iz, seed), b = hash(ix + 1, iz, seed);
        double c = hash(ix, iz + 1, seed), d = hash(ix + 1, iz + 1, seed);
        // Bilinear interpolation: lerp along x on both rows, then lerp between the rows along z.
        return a + tx * (b - a) + tz * (c + tx * (d - c) - (a + tx * (b - a)));
    }

    /** Fractal value noise: {@code octaves} summed, each half the scale and amplitude. [0,1]. */
    public static double fbm(double x, double z, double scale, int octaves, long seed) {
        double sum = 0, amp = 1, norm = 0;
        for (int i = 0; i < octaves; i++) {
            // Each octave gets a different seed so the layers are not aligned copies of one
            // another.
            sum += amp * value(x, z, scale, seed + i * 31L);
            norm += amp; amp *= 0.5; scale *= 0.5;
        }
        // Dividing by the summed amplitudes keeps the result in [0,1]. With octaves = 0 this is
        // 0/0, which gives NaN.
        return sum / norm;
    }

    /** Ridged noise -> sharp crests: mountains, canyon walls. */
    public static double ridge(double x, double z, double scale, long seed) {
        // Folds the noise around 0.5, so the midpoint becomes the peak of 1, and 0 and 1 both map
        // to 0.
        return 1 - Math.abs(2 * value(x, z, scale, seed) - 1);
    }
}
