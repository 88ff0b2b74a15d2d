package com.melmelix.client.anim;

/** Interpolation curves between two keyframes. */
public enum Ease {
    LINEAR,
    IN_OUT,
    IN,
    OUT,
    STEP,
    SINE,
    BACK,
    SNAP;

    /** Map a [0,1] interpolation factor through this curve. */
    public float apply(float t) {
        return switch (this) {
            case LINEAR -> t;
            // All curves map 0 to 0 and 1 to 1 except SNAP, which is just below 1 near the end and
            // forced to 1 at t = 1.
            case IN_OUT -> t * t * (3f - 2f * t);			// smoothstep: eases both ends
            case IN -> t * t;								// slow start, snaps to the end key
            case OUT -> 1f - (1f - t) * (1f - t);			// fast start, settles into the end key
            case STEP -> t < 1f ? 0f : 1f;					// no blend — the key value is held until it arrives
            case SINE -> 0.5f - 0.5f * (float) Math.cos(Math.PI * t);
            case BACK -> {									// overshoots past the end key before settling
                float c = 1.70158f;
                float u = t - 1f;
                // With c = 1.70158 the curve rises above 1 before settling, overshooting about 10
                // percent.
                yield 1f + (c + 1f) * u * u * u + c * u * u;
            }
            // At t = 0.5 this gives about 0.97, so almost all motion happens early.
            case SNAP -> t >= 1f ? 1f : 1f - (float) Math.pow(2d, -10d * t);	// fires fast, lands hard
        };
    }
}
