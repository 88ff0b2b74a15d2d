package com.melmelix.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Keeps the final field of view sane, and offers a soft widening for
 * multiplicative FOV boosts.
 *
 * <p>{@link #widen} treats 120 degrees as a soft knee: the multiply applies in
 * full up to the knee, then everything above it compresses, approaching 170
 * along an exponential curve instead of clamping hard.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FovGuard {

    /** The highest field of view allowed, in degrees. */
    public static final double MAX = 170.0;

    /** The compression knee: above it, the multiply's return is compressed
     *  rather than taken at face value. */
    private static final double SOFT = 120.0;

    private FovGuard() {}

    /**
     * @param fov    current field of view in degrees
     * @param factor multiplicative FOV factor (1 = no change)
     * @return       the FOV, in degrees, after applying the factor with the
     *               compression described on {@link FovGuard}
     */
    public static double widen(double fov, double factor) {
        double want = fov * factor;
        // Narrowing factors, and widening that stays at or under 120, pass through unchanged.
        if (factor <= 1 || want <= SOFT) return want; // zoom in / not yet knee zone
        if (fov >= MAX) return fov;                   // already at the cap; no growth
        // Above the knee already, compression starts from the current FOV, so widening never
        // lowers it.
        double knee = Math.max(fov, SOFT);            // compress relative to where we are
        double room = MAX - knee;
        double over = want - knee;
        // Eases toward MAX: from fov 100 with factor 1.5, want = 150, knee 120, room 50, over 30,
        // giving 120 + 50 × (1 − e^-0.6) ≈ 142.6. Small overshoots stay nearly linear.
        return knee + room * (1 - Math.exp(-over / room));
    }

    /**
     * {@link EventPriority#LOWEST}, so every other change to this event has run
     * by the time this sees the value: caps the FOV at {@link #MAX}, lifts
     * anything below 1 to 1, and replaces a NaN with 70.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov event) {
        double fov = event.getFOV();
        if (fov > MAX) event.setFOV(MAX);
        else if (!(fov >= 1.0)) event.setFOV(Math.max(1.0, Double.isNaN(fov) ? 70.0 : fov));
    }
}
