package com.melmelix.ultron;

import net.minecraft.util.Mth;

/**
 * Stride cadence driven by ground speed: advances a walk phase by the
 * distance travelled and reports foot plants.
 */
public final class UltronStride
{
    /**
     * Resting at 0.25 keeps phase on a quarter cycle, away from the plant points at 0.10 and 0.60.
     */
    public float phase = 0.25f; // rest phase
    public float weight;        // smoothed 0..1 walking weight
    public float speed;         // smoothed ground speed (distance per tick)
    /**
     * Stride length per cycle in hip lengths, scaled further by walking weight.
     */
    public static final float CYCLE = 1.65f;
    public static final float HIP = 1.287f;
    public static final float STRIKE = 0.10f;

    /**
     * Advance by the distance travelled over {@code dt} ticks. Returns how many
     * foot plants happened during this advance, or 0 while the walking weight
     * is too low.
     */
    public int update(float dist, float dt, boolean on, float hip)
    {
        if (dt <= 0f)
            return 0;
        // Ignore frames that are too long or jump too far.
        if (dt > 4f || dist > 3f)
            return 0;

        float speedSample = dist / dt;
        // Exponential smoothing at 0.3 per tick, capped at 1 so a long frame snaps to the sample
        // instead of overshooting.
        speed += (speedSample - speed) * Math.min(1f, dt * 0.3f);
        // Target weight follows the smoothed speed.
        float want = on ? Mth.clamp((speed - 0.01f) / 0.10f, 0f, 1f) : 0f;
        weight += (want - weight) * Math.min(1f, dt * 0.22f);

        // Full stop snaps phase to rest, so the next walk always begins from the same pose.
        if (want <= 0f && weight < 0.02f && speed < 0.01f)
        {
            phase = 0.25f; // back to the rest phase
            return 0;
        }
        // At full weight the stride is hip × 1.65; at zero weight it halves, so slow starts take
        // shorter steps. Hip under 0.6 is raised to 0.6.
        float len = Math.max(0.6f, hip) * CYCLE * (0.5f + 0.5f * Math.max(want, weight));
        float before = phase;
        // The phase advance is capped per tick.
        phase += Math.min(dist / len, 0.11f * dt);
        // Two plants per cycle, at 0.10 and 0.60; this counts how many half-cycle boundaries the
        // phase crossed, e.g. 0.55 to 0.65 gives 1.
        int strikes = (int) Math.floor((phase - STRIKE) * 2f)
                - (int) Math.floor((before - STRIKE) * 2f);
        // Wrapped after counting, so a crossing past 1.0 is still counted.
        phase %= 1f;
        // Below 0.25 weight, plants are not reported, so shuffling makes no step sound.
        return weight > 0.25f ? Math.max(0, strikes) : 0;
    }

    /** One tick of stride; true when at least one foot plant happened. */
    public boolean step(double dist, boolean on, float scale)
    {
        // HIP, scaled by entity size.
        return update((float) dist, 1f, on, HIP * scale) > 0;
    }
}
