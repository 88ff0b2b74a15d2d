package com.melmelix.flashback.hellfire.finale.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Keyframe math for the finale models. */
final class FAnim {

    private FAnim() {
    }

    /** Smoothstep over [0, 1], clamped outside it. */
    static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Eased 0..1 across [a, b]; a must differ from b, or the division gives infinity or NaN.
     */
    static float ramp(float t, float a, float b) {
        return ease((t - a) / (b - a));
    }

    /** Bell curve 0->1->0 across [0, span]. */
    static float bump(float t, float span) {
        // Zero outside the span, so a caller whose t passes span gets rest, not a negative swing.
        if (t < 0 || t > span) return 0f;
        return Mth.sin(Mth.PI * t / span);
    }

    /** Sudden-motion curve: cubic crawl up to 1.0 at time {@code hit}, then
     *  eases back down to 0.75 over {@code settle}. */
    static float snap(float t, float hit, float settle) {
        if (t < 0) return 0f;
        if (t < hit) {
            float k = t / hit;
            // e.g. halfway to hit gives 0.125, so most of the motion lands in the last moments.
            return k * k * k;
        }
        return 1f - 0.25f * ease((t - hit) / settle);
    }

    static void reset(ModelPart root) {
        // Must run first each frame; setupAnim assigns only some parts, so old rotations would
        // otherwise linger.
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    static float lerp(float k, float a, float b) {
        return a + (b - a) * k;
    }
}
