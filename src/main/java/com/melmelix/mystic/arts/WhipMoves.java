package com.melmelix.mystic.arts;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Whip strike moves as pure functions of time in ticks since the move began.
 * Directions are relative to the look: {@code x} across it, {@code y} up from
 * it, {@code z} along it.
 */
public final class WhipMoves {
    /** Move indices. */
    public static final int SWEEP = 0;
    public static final int OVERHEAD = 1;
    public static final int BACKHAND = 2;
    public static final int FINISHER = 3;
    public static final int COUNT = 4;

    /** Animation length in ticks per move. */
    private static final float[] TICKS = {10f, 11f, 10f, 15f};
    /** Tick at which the windup ends and the strike begins. */
    private static final float[] WIND = {2.5f, 3f, 2.5f, 6f};
    /** Tick at which the strike ends. */
    private static final float[] STRIKE = {6.5f, 7f, 6.5f, 9.5f};
    /** Chain point in ticks per move. */
    private static final float[] CHAIN = {8f, 9f, 8f, 15f};
    /** Multiplier on the reach per move. */
    private static final float[] LENGTH = {1f, 1.1f, 1f, 1.25f};

    private WhipMoves() {
    }

    private static int m(int move) {
        // floorMod wraps any index, including negatives, into 0 to COUNT - 1, so out-of-range
        // moves reuse a move instead of throwing.
        return Math.floorMod(move, COUNT);
    }

    public static float ticks(int move) {
        return TICKS[m(move)];
    }

    public static float windup(int move) {
        return WIND[m(move)];
    }

    public static float strikeEnd(int move) {
        return STRIKE[m(move)];
    }

    public static float chainPoint(int move) {
        return CHAIN[m(move)];
    }

    public static float length(int move) {
        return LENGTH[m(move)];
    }

    /** Whether {@code t} lies inside the strike window. */
    public static boolean live(int move, float t) {
        return t >= WIND[m(move)] && t <= STRIKE[m(move)];
    }

    /** Smoothstep timing. */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Progress through the strike: 0 at the end of the windup, 1 at the end
     *  of the strike. */
    public static float stroke(int move, float t) {
        int i = m(move);
        return Mth.clamp((t - WIND[i]) / (STRIKE[i] - WIND[i]), 0f, 1f);
    }

    /** Outward extension, 0-1: half out over the windup, fully out during the
     *  strike, then back in by the end of the move. */
    public static float out(int move, float t) {
        int i = m(move);
        if (t <= 0f || t >= TICKS[i]) {
            return 0f;
        }
        if (t < WIND[i]) {
            return 0.5f * smooth(t / WIND[i]);
        } else if (t <= STRIKE[i]) {
            // The 1.6 factor reaches full extension about 62% of the way through the strike, then
            // it holds at 1.
            return 0.5f + 0.5f * smooth((t - WIND[i]) / (STRIKE[i] - WIND[i]) * 1.6f);
        }
        // The retraction spans from the strike's end to the move's end; each TICKS value must
        // exceed its STRIKE value or this divides by zero.
        return 1f - smooth((t - STRIKE[i]) / (TICKS[i] - STRIKE[i]));
    }

    /**
     * Unit direction of the tip relative to the look, as {@code {x, y, z}},
     * built from an azimuth and an elevation that each move animates over its
     * strike.
     */
    public static double[] dir(int move, float t) {
        int i = m(move);
        float s = smooth(stroke(i, t)); // eased, so the whip accelerates into the crack
        float az;
        float el;
        switch (i) {
            case OVERHEAD -> {
                // From high above down to just below the look.
                az = 0.12f * (1f - s);
                el = Mth.lerp(s, 2.0f, -0.28f);
            }
            case BACKHAND -> {
                // Across from one side to the other, rising slightly.
                az = Mth.lerp(s, -1.35f, 1.20f);
                el = Mth.lerp(s, -0.30f, 0.35f);
            }
            case FINISHER -> {
                // One full turn over the windup, then settles forward and
                // level over the strike.
                float q = Mth.clamp(t / WIND[i], 0f, 1f);
                // k eases out: at s = 0.5 it is already 0.75.
                float k = 1f - (1f - s) * (1f - s); // out fast, settle round
                // q reaches 1 at the end of the windup, so the spin term is zero by the strike; (1
                // - k) then fades any remainder.
                az = (1f - q) * Mth.TWO_PI * (1f - k);
                el = 1.05f * (1f - k);
            }
            default -> {
                // Sweep: across the other way, with a slight rise mid-stroke.
                az = Mth.lerp(s, 1.35f, -1.20f);
                el = 0.10f * Mth.sin(s * Mth.PI) - 0.05f;
            }
        }
        double ce = Math.cos(el);
        // Azimuth 0 with elevation 0 gives (0, 0, 1), straight along the look; cos(el) keeps the
        // result unit length.
        return new double[]{Math.sin(az) * ce, Math.sin(el), Math.cos(az) * ce};
    }

    /** Maps a look-relative direction to world space; falls back to the x axis
     *  as the side vector when looking straight up or down. */
    public static Vec3 world(Vec3 look, double[] d) {
        // The side vector comes from look × up, so look must be nonzero; straight up or down it is
        // zero and x is used.
        Vec3 r = look.cross(new Vec3(0, 1, 0));
        r = r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 u = r.cross(look).normalize();
        return r.scale(d[0]).add(u.scale(d[1])).add(look.scale(d[2]));
    }

    /** Where the tip sits: fraction {@code out} of the move's reach along its direction. */
    public static Vec3 tip(int move, float t, Vec3 origin, Vec3 look, double reach) {
        return origin.add(world(look, dir(move, t)).scale(reach * length(move) * out(move, t)));
    }
}
