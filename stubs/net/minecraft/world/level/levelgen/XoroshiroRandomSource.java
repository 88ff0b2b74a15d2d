// Stand-in for the host's XoroshiroRandomSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A seeded xoroshiro128++ generator. */
public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;
    private double nextGaussian;
    private boolean haveNextGaussian;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    @Override
    public void setSeed(long seed) {
        long s = seed ^ 0x6A09E667F3BCC909L;
        this.lo = mix(s);
        this.hi = mix(s + 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0L) {
            lo = 0x9E3779B97F4A7C15L;
            hi = 0x6A09E667F3BCC909L;
        }
        haveNextGaussian = false;
    }

    @Override
    public long nextLong() {
        long l = lo;
        long h = hi;
        long out = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        hi = Long.rotateLeft(h, 28);
        return out;
    }

    private long bits(int n) {
        return nextLong() >>> 64 - n;
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        // The host rejects and redraws the rare low products that bias this result; this stub
        // keeps every draw, so some bounds can give other values.
        long r = (nextLong() & 0xFFFFFFFFL) * bound;
        return (int) (r >>> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return bits(24) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return bits(53) * 0x1.0p-53;
    }

    @Override
    public double nextGaussian() {
        if (haveNextGaussian) {
            haveNextGaussian = false;
            return nextGaussian;
        }
        double v1, v2, s;
        do {
            v1 = 2.0 * nextDouble() - 1.0;
            v2 = 2.0 * nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double m = Math.sqrt(-2.0 * Math.log(s) / s);
        nextGaussian = v2 * m;
        haveNextGaussian = true;
        return v1 * m;
    }
}
