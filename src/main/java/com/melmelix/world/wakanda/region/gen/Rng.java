/*
 * Gives a seeded, repeatable stream of random values: the constructor scrambles the seed through
 * mix, each nextLong advances the state by a fixed step and mixes it, and the other draws build on
 * nextLong; hash and unit need no instance state.
 */
package com.melmelix.world.wakanda.region.gen;

/**
 * Splitmix64-style generator, fully determined by the seed, plus a stateless
 * hash for per-column decisions.
 */
public final class Rng {
    private long s;

    public Rng(long seed) { this.s = mix(seed ^ 0x9E3779B97F4A7C15L); }

    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Stateless hash of (seed, coordinates) for per-column decisions. */
    public static long hash(long seed, long a, long b) {
        return mix(seed * 7146057691288625177L + a * -7046029254386353131L + b * 0xC2B2AE3D27D4EB4FL);
    }

    public static double unit(long seed, long a, long b) {
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (hash(seed, a, b) >>> 11) * 0x1.0p-53;
    }

    public long nextLong() { s += 0x9E3779B97F4A7C15L; return mix(s); }

    /**
     * floorMod keeps the result in [0, n) for negative longs; n of zero throws
     * ArithmeticException.
     */
    public int nextInt(int n) { return (int) Math.floorMod(nextLong(), (long) n); }

    /**
     * Both ends are inclusive, so range(6, 8) returns 6, 7 or 8.
     */
    public int range(int lo, int hi) { return lo + nextInt(hi - lo + 1); }

    public double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }

    public boolean chance(double p) { return nextDouble() < p; }

    public <T> T pick(T[] a) { return a[nextInt(a.length)]; }
}
