package com.melmelix.rider.judgement;

/**
 * Timeline of the penance stare cutscene.
 *
 * Beats are fractions of the stare's length, so a configured cutscene length
 * stretches the timeline instead of breaking it. The curves below map a
 * progress value u in [0, 1] to effect weights.
 */
public final class PenanceTimeline {
    private PenanceTimeline() {}

    // --- beats -----------------------------------------------------------
    public static final float CONTACT  = 0.055f;
    /** End of the seize. */
    public static final float SEIZE    = 0.070f;
    public static final float LINE     = 0.080f;
    public static final float EYES     = 0.200f;
    public static final float IGNITE   = 0.220f;
    public static final float PLUNGE   = 0.320f;
    public static final float VISIONS  = 0.360f;
    public static final float BURN     = 0.620f;
    public static final float SKULL    = 0.720f;
    public static final float DEAD     = 0.800f;
    /** The verdict is delivered. */
    public static final float DEATH    = 0.880f;
    public static final float ASH      = 0.900f;

    /** Default length in ticks. */
    public static final int LENGTH = 230;
    public static final float HOME = 0.972f;

    // --- shapes ----------------------------------------------------------

    /** Clamps to [0, 1]. */
    public static float clamp01(float x) { return x < 0 ? 0 : x > 1 ? 1 : x; }
    /** Hermite ease: 0 before edge0, 1 after edge1. */
    public static float smooth(float edge0, float edge1, float x) {
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }

    public static float reach(float u) {
        // Rises over the contact beat and falls near the end; the odd float literals are the
        // nearest representable values of 0.91 and 0.06.
        return smooth(0f, CONTACT, u) * (1f - smooth(0.90999997f, 0.985f, u));
    }

    /** Progress of hauling the victim in. */
    public static float haul(float u) {
        return smooth(0.060000002f, 0.15f, u);
    }

    /** The victim's struggle: wild at the grip, then a fading shudder. */
    public static float struggle(float u) {
        float wild = smooth(CONTACT, 0.1f, u) * (1f - smooth(IGNITE, PLUNGE, u));
        // The shudder is capped at 0.35 of the wild struggle and fades out between SKULL and DEAD.
        float shudder = 0.35f * smooth(PLUNGE, VISIONS, u) * (1f - smooth(SKULL, DEAD, u));
        return Math.max(wild, shudder);
    }

    public static float eyes(float u) {
        return smooth(IGNITE, 0.27f, u) * (1f - smooth(0.90f, 1.00f, u));
    }

    public static float hush(float u) {
        return smooth(SEIZE, EYES, u) * (1f - smooth(0.29f, VISIONS, u));
    }

    public static float flare(float u) {
        float rise = smooth(0.29999998f, 0.34f, u)
                * (1f - smooth(VISIONS, BURN, u) * 0.6f)
                * (1f - smooth(DEAD, DEATH, u));
        // Exponentially decaying burst from the verdict onward.
        float burst = u >= DEATH ? (float) Math.exp(-(u - DEATH) / 0.120000005f * 4f) : 0f;
        return Math.max(rise, burst);
    }

    public static float veil(float u) {
        return smooth(0.308f, 0.34500003f, u) * (1f - smooth(0.83500004f, 0.87f, u));
    }

    public static float blink(float u) {
        return smooth(0.945f, 0.968f, u) * (1f - smooth(0.978f, 1.00f, u));
    }

    /** Letterbox bars. */
    public static float bars(float u) {
        return smooth(0.010f, 0.070f, u) * (1f - smooth(HOME, 1.00f, u));
    }

    /** FOV factor: narrows toward the face, then widens back after DEAD. */
    public static float fov(float u) {
        if (u < DEAD) {
            return 1f - 0.70f * smooth(0.23f, 0.308f, u);
        }
        return 0.30f + 0.70f * smooth(0.82f, 0.940f, u);
    }

    public static float ash(float u) {
        return smooth(ASH, 0.995f, u);
    }

    public static float charred(float u) {
        return smooth(0.36f, DEATH, u);
    }

    /** Tick of hit i out of n, spread evenly between the first and last hit beats. */
    public static int hitTick(int i, int n, int length) {
        float first = 0.37f, last = 0.77000004f;
        // With one hit it lands midway at 0.57; otherwise hits span 0.37 to 0.77 evenly, e.g. five
        // hits at 230 ticks fall at 85, 108, 131, 154 and 177.
        float u = n <= 1 ? (first + last) * 0.5f : first + (last - first) * i / (n - 1);
        return Math.round(u * length);
    }

    /**
     * Rounding means two close beats can share a tick on short lengths; equality checks against
     * this fire only on that exact tick.
     */
    public static int tickOf(float beat, int length) {
        return Math.round(beat * length);
    }
}
