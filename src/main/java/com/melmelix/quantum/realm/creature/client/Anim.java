package com.melmelix.quantum.realm.creature.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Small helpers shared by the procedural model animation: eased ramps, bumps, and plain pose sets.
 */
final class Anim {

    private Anim() {}

    /** Smoothstep easing: a soft 0 to 1 S-curve. t is clamped to the 0 to 1 range. */
    static float ease(float t) {
        // Clamping first keeps the curve flat outside 0 to 1; for example ease(0.5) = 0.25 * 2 =
        // 0.5 and ease(1.5) = 1.
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * A single symmetric bump over t in [0, span]: 0 at t = 0, a peak in the middle, 0 at t = span,
     * and 0 outside that range.
     */
    static float bump(float t, float span) {
        if (t < 0 || t > span) {
            return 0;
        }
        // Half a sine period over the span, so t = span / 2 gives sin(pi / 2) = 1.
        return Mth.sin((float) Math.PI * t / span);
    }

    /**
     * Anticipate, hold, recover: ramps 0 to 1 over in ticks, holds at 1 for hold ticks, then eases
     * back to 0 over out ticks.
     */
    static float hold(float t, float in, float hold, float out) {
        if (t < 0) {
            return 0;
        }
        // A zero in makes t / in undefined; callers need a positive in for the ramp to start.
        if (t < in) {
            return ease(t / in);
        }
        if (t < in + hold) {
            return 1;
        }
        // With a zero out the division gives infinity or NaN at the start of recovery, and ease is
        // only well defined once clamped, so out should be positive.
        return 1 - ease((t - in - hold) / out);
    }

    /** Resets every part under the root to its initial pose. */
    static void reset(ModelPart root) {
        // Runs first in every setupAnim so the additive offsets below start from the baked pose
        // and do not pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    /** Uniformly scales a part. */
    static void setScale(ModelPart p, float s) {
        p.xScale = s;
        p.yScale = s;
        p.zScale = s;
    }
}
