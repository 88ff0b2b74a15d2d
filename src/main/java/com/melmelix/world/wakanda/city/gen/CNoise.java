package com.melmelix.world.wakanda.city.gen;

/**
 * Deterministic noise for the city generator: the same answer for the same cell and seed every
 * time. Coordinates come in already divided by the feature size; results lie in [0,1].
 */
public final class CNoise {

    private CNoise() {}

    /** Mixes a seed's bits (SplitMix64 finaliser), for seeds derived from other seeds. */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Hash of a column and seed, in [0,1]. */
    public static double hash(long x, long z, long seed) {
        long h = mix(x * 0x632BE59BD9B4E019L ^ z * 0x9E3779B97F4A7C15L ^ seed * 0x94D049BB133111EBL);
        // Keeps 24 bits; dividing by 0xFFFFFF makes both 0 and 1 reachable.
        return (h >>> 11 & 0xFFFFFFL) / (double) 0xFFFFFF;
    }

    /** Hash of a cell in three dimensions, in [0,1]. */
    public static double hash3(long x, long y, long z, long seed) {
        return hash(x, z ^ y * 0xD6E8FEB86659FD93L, seed);
    }

    /** Smooth value noise at unit cell size, in [0,1]. */
    static double value(double x, double z, long seed) {
        long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
        double tx = x - ix, tz = z - iz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = hash(ix, iz, seed), b = hash(ix + 1, iz, seed);
        double c = hash(ix, iz + 1, seed), d = hash(ix + 1, iz + 1, seed);
        double top = a + tx * (b - a), bottom = c + tx * (d - c);
        return top + tz * (bottom - top);
    }

    /** Fractal value noise: {@code octaves} layers, each twice as fine and half as strong. [0,1]. */
    public static double fbm(double x, double z, long seed, int octaves) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        for (int i = 0; i < octaves; i++) {
            sum += amp * value(x * f, z * f, seed + i * 31L);
            norm += amp;
            amp *= 0.5;
            f *= 2;
        }
        return norm == 0 ? 0 : sum / norm;
    }
}
