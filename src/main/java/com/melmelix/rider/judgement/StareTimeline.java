/*
 * Pure curves that give each part of a stare an intensity for the progress u, all built from the
 * smoothstep helper and the shared phase marks, so the parts switch on and off at the same points.
 * Most curves branch on RELEASE: before it they ramp in, after it they fade out or burst. No state
 * is kept, so every curve can be sampled with the same u in any order.
 */
package com.melmelix.rider.judgement;

/**
 * Timing curves for a stare, each taking the normalised progress {@code u} in [0, 1].
 */
public final class StareTimeline
{
    /**
     * Phase marks on the u scale; RELEASE at 0.80 is the split that most curves branch on.
     */
    public static final float CONTACT = 0.10f, PULL = 0.12f, IGNITE = 0.34f, PULSE = 0.56f, RELEASE = 0.80f;
    public static final float CAM_IN = 0.48f, CAM_OUT = 0.86f;

    public static float clamp01(final float x) { return x < 0f ? 0f : x > 1f ? 1f : x; }

    /**
     * Hermite smoothstep: 0 at or below a, 1 at or above b, 3t² − 2t³ between. For example,
     * smooth(0, 0.1, 0.05) gives t = 0.5 and a result of 0.5. Callers keep a below b.
     */
    public static float smooth(final float a, final float b, final float x)
    {
        final float t = clamp01((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    public static float reach(final float u)
    {
        // After the release the value stays at 1 until u = 0.84, then falls to 0 by u = 0.97.
        if (u >= RELEASE) return 1f - smooth(0.84000003f, 0.97f, u);
        return smooth(0.0f, CONTACT, u);
    }

    public static float pull(final float u)
    {
        return u >= RELEASE ? 1f : smooth(PULL, 0.3f, u);
    }

    /** Ramps up after contact and eases off slightly towards the release. */
    public static float dim(final float u)
    {
        // Before the release the ramp is scaled down by up to 35% over 0.61 to RELEASE. At u =
        // 0.79 the inner smooth is about 0.99, giving a factor of about 0.65.
        if (u >= RELEASE) return 0f;
        return smooth(0.14f, 0.36f, u)
            * (1f - smooth(0.61f, RELEASE, u) * 0.35f);
    }

    public static float eyes(final float u)
    {
        if (u >= RELEASE) return 1f - smooth(0.85f, 1.0f, u);
        return smooth(IGNITE, 0.44f, u);
    }

    /** A bright burst at the release that decays towards the end. */
    public static float flare(final float u)
    {
        if (u < RELEASE) return 0f;
        final float k = (u - RELEASE) / (1f - RELEASE);
        // k runs from 0 at the release to 1 at u = 1, so exp(-5k) decays to about 0.007. The
        // smooth factor fades the burst in over the first 0.015 of u.
        return (float) Math.exp(-k * 5f) * smooth(RELEASE, 0.815f, u);
    }

    public static float souls(final float u)
    {
        return smooth(0.54f, 0.64f, u) * (1f - smooth(RELEASE, 0.90000004f, u));
    }

    public static float pulse(final float u, final boolean longForm)
    {
        final int firings = longForm ? 3 : 1;
        // One firing takes 0.24 of u in the short form, or 0.08 in the long form.
        final float span = (RELEASE - PULSE) / firings;
        if (u < PULSE || u >= RELEASE) return 0f;
        // Phase within the current firing, in [0, 1). For the long form at u = 0.60: 0.04 % 0.08
        // gives 0.5, so the result is exp(-2.5), about 0.08.
        final float local = ((u - PULSE) % span) / span;
        return (float) Math.exp(-local * 5f) * smooth(0f, 0.05f, local);
    }

    public static float pulseRing(final float u, final boolean longForm)
    {
        final int firings = longForm ? 3 : 1;
        final float span = (RELEASE - PULSE) / firings;
        // -1 tells the caller that no ring is active.
        if (u < PULSE || u >= RELEASE) return -1f;
        return ((u - PULSE) % span) / span;
    }

    /** Camera move in from CAM_IN, back out from CAM_OUT. */
    public static float camera(final float u)
    {
        return smooth(CAM_IN, 0.59999996f, u)
            * (1f - smooth(CAM_OUT, 0.98f, u));
    }

    /** Rises after contact, settles once the pulses start and stops at the release. */
    public static float struggle(final float u)
    {
        return smooth(CONTACT, 0.16f, u)
            * (1f - smooth(PULSE, 0.66f, u) * 0.75f)
            * (u >= RELEASE ? 0f : 1f);
    }

    public static float flash(final float u, final float lengthTicks)
    {
        // Ticks elapsed since the release. With lengthTicks 100 and u 0.85, dt is 5 and the flash
        // is exp(-5/3.5), about 0.24.
        final float dt = (u - RELEASE) * lengthTicks;
        return dt < 0f ? 0f : (float) Math.exp(-dt / 3.5f);
    }

    public static int tickOf(final float beat, final int length)
    {
        return Math.round(beat * length);
    }

    private StareTimeline() {}
}
