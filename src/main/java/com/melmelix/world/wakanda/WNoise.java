package com.melmelix.world.wakanda;

/** Seeded 2D gradient noise and ridged fbm, with no dependency on the vanilla noise router. */
public final class WNoise
{
    /**
     * The permutation is stored twice over so lookups like perm[X + 1] + Z + 1 stay in range
     * without wrapping.
     */
    private final short[] perm = new short[512];
    private static final double[] GX = new double[16], GZ = new double[16];

    static
    {
        for (int i = 0; i < 16; ++i)
        {
            double a = (Math.PI * 2.0) * i / 16.0;
            // Gradients are turned slightly off the axes.
            GX[i] = Math.cos(a + 0.10);
            GZ[i] = Math.sin(a + 0.10);
        }
    }

    public WNoise(long seed)
    {
        short[] p = new short[256];
        for (short i = 0; i < 256; ++i) p[i] = i;
        // A seeded Fisher–Yates shuffle driven by a linear congruential generator.
        long s = seed * 6364136223846793005L + 1442695040888963407L;
        for (int i = 255; i > 0; --i)
        {
            s = s * 6364136223846793005L + 1442695040888963407L;
            // The high bits of the state are used, as the low bits of a power-of-two LCG have
            // short periods.
            int j = (int)((s >>> 33) % (i + 1));
            short t = p[i]; p[i] = p[j]; p[j] = t;
        }
        // Same seed always gives the same table, so terrain is reproducible.
        for (int i = 0; i < 512; ++i) perm[i] = p[i & 255];
    }

    /**
     * Quintic fade 6t^5 - 15t^4 + 10t^3, whose first and second derivatives are zero at 0 and 1.
     */
    private static double fade(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }

    /** Classic 2D gradient noise, roughly in [-1, 1]. */
    public double noise(double x, double z)
    {
        int xi = (int)Math.floor(x), zi = (int)Math.floor(z);
        double xf = x - xi, zf = z - zi;
        // Lattice coordinates wrap every 256 cells, so the pattern repeats at that period.
        int X = xi & 255, Z = zi & 255;
        int aa = perm[perm[X] + Z] & 15, ab = perm[perm[X] + Z + 1] & 15;
        int ba = perm[perm[X + 1] + Z] & 15, bb = perm[perm[X + 1] + Z + 1] & 15;
        double n00 = GX[aa] * xf + GZ[aa] * zf;
        double n10 = GX[ba] * (xf - 1) + GZ[ba] * zf;
        double n01 = GX[ab] * xf + GZ[ab] * (zf - 1);
        double n11 = GX[bb] * (xf - 1) + GZ[bb] * (zf - 1);
        double u = fade(xf), v = fade(zf);
        // The 1.41 factor scales output toward [-1, 1].
        return (n00 + u * (n10 - n00) + v * ((n01 + u * (n11 - n01)) - (n00 + u * (n10 - n00)))) * 1.41;
    }

    /** Fractional Brownian motion, normalized to about [-1, 1]. {@code scale} is the wavelength of
     *  the lowest octave in blocks. */
    public double fbm(double x, double z, double scale, int oct)
    {
        double f = 1.0 / scale, amp = 1.0, sum = 0, norm = 0;
        for (int i = 0; i < oct; ++i)
        {
            // Per-octave offsets keep octaves from lining up at the origin.
            sum += amp * noise(x * f + i * 31.7, z * f - i * 17.3);
            // Each octave has half the amplitude and about twice the frequency; 2.03 rather than 2
            // avoids aligned lattices.
            norm += amp; amp *= 0.5; f *= 2.03;
        }
        return sum / norm;
    }

    /** Ridged multifractal, roughly in [0, 1]. */
    public double ridged(double x, double z, double scale, int oct)
    {
        double f = 1.0 / scale, amp = 1.0, sum = 0, norm = 0, w = 1.0;
        for (int i = 0; i < oct; ++i)
        {
            double n = 1.0 - Math.abs(noise(x * f + i * 11.1, z * f + i * 23.9));
            // Each octave is weighted by the previous one, so detail gathers on ridges.
            n *= n; n *= w; w = Math.min(1.0, n * 1.6);
            sum += amp * n;
            norm += amp; amp *= 0.5; f *= 2.07;
        }
        return sum / norm;
    }

    /** A stable hash in [0, 1) for one cell, without an RNG stream. */
    public static double hash(long seed, int x, int z)
    {
        // Odd 64-bit multipliers spread x and z across all bits before mixing.
        long h = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29; h *= -7723592293110705685L; h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
