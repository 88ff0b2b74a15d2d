package com.melmelix.world.asgard.gen;

/**
 * Deterministic noise for the generators: the same answer for the same cell and seed every time,
 * so chunks generated apart still join up. Coordinates come in already divided by the feature
 * size; every result lies in [0,1] except {@link #angular}.
 */
public final class Noise {

    private Noise() {}

    /** Mixes a seed's bits (SplitMix64 finaliser), for seeds derived from coordinates. */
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

    /** The same hash for a cell in three dimensions, in [0,1]. */
    public static double hash3(long x, long y, long z, long seed) {
        return hash(x, z ^ y * 0xD6E8FEB86659FD93L, seed);
    }

    /** Smooth value noise at unit cell size, in [0,1]. */
    public static double value(double x, double z, long seed) {
        long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
        double tx = x - ix, tz = z - iz;
        // Smoothstep weights have zero slope at the cell edges, so cells join without creases.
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
            // Each layer has its own seed, so the layers are not aligned copies.
            sum += amp * value(x * f, z * f, seed + i * 31L);
            norm += amp;
            amp *= 0.5;
            f *= 2;
        }
        return norm == 0 ? 0 : sum / norm;
    }

    /** Ridged fractal noise: sharp crests where the noise crosses its middle. [0,1]. */
    public static double ridged(double x, double z, long seed, int octaves) {
        return 1 - Math.abs(2 * fbm(x, z, seed, octaves) - 1);
    }

    /**
     * Smooth noise around a circle, in [-1,1]: {@code theta} in radians, {@code features} bumps
     * per turn (rounded to a whole number, at least one); a full turn comes back to the same value.
     */
    public static double angular(double theta, long seed, double features) {
        int n = Math.max(1, (int) Math.round(features));
        double t = theta / (2 * Math.PI) * n;
        long i = (long) Math.floor(t);
        double f = t - i;
        f = f * f * (3 - 2 * f);
        // The lattice wraps after n points, so the noise is periodic in theta.
        double a = hash(Math.floorMod(i, n), 0, seed), b = hash(Math.floorMod(i + 1, n), 0, seed);
        return 2 * (a + f * (b - a)) - 1;
    }

    /** 0 below {@code a}, 1 above {@code b}, a smooth S between. */
    public static double smoothstep(double a, double b, double x) {
        if (b == a) return x < a ? 0 : 1;
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
