package com.melmelix.soulstone;

import java.util.Arrays;

/**
 * Server-side cap on incoming damage. Two rules, tracked over the last
 * 20 ticks:
 *
 * <ul>
 *   <li>a <b>per-second total</b>: everything allowed through inside the
 *       window shares one budget, so spreading damage over several calls
 *       buys nothing.</li>
 *   <li>a <b>per-event cap</b> on top of that, bounding any single call.</li>
 * </ul>
 *
 * <p>Both are multiplied by the same {@code scale} passed to
 * {@link #limit}.</p>
 */
public final class HarmBudget {

    /** Ticks the totals count over. One second. */
    private static final int WINDOW = 20;

    private final float hitCap;
    private final float perSecond;

    /**
     * Damage allowed through per slot, indexed by tick modulo WINDOW.
     */
    private final float[] took = new float[WINDOW];
    /**
     * The tick each slot in took belongs to.
     */
    private final long[] at = new long[WINDOW];

    /**
     * @param hitCap    Most one event may cost, before scaling.
     * @param perSecond Most damage allowed across any one window, before
     *                  scaling.
     */
    public HarmBudget(float hitCap, float perSecond) {
        this.hitCap = hitCap;
        this.perSecond = perSecond;
        // Far enough in the past to never count, without overflowing tick - at.
        Arrays.fill(at, Long.MIN_VALUE / 2);
    }

    /**
     * Raise {@code health} so {@code now - result} stays within
     * {@code hitCap * scale} and the window total within {@code perSecond *
     * scale}. Healing, and losses of 1e8 or more, pass through unchanged.
     */
    public float limit(long tick, float now, float health, float scale) {
        float harm = now - health;
        // Healing, no change and losses of 1e8 or more return here and are never recorded in the
        // window.
        if (harm <= 0.0F || harm >= 1.0e8F) {
            return health;
        }

        float window = 0.0F;
        for (int k = 0; k < WINDOW; k++) {
            // Slot k counts only if stamped within the last 19 ticks and not in the future; a
            // stamp of 30 against tick 40 is skipped, and so is a stamp ahead of tick.
            if (tick - at[k] < WINDOW && tick >= at[k]) {
                window += took[k];
            }
        }
        // The smallest of three amounts: the loss itself, the per-event cap and what is left of
        // the window budget, which never goes below zero. Scale 2, hitCap 10, perSecond 30 and 25
        // already taken allows at most 5.
        float allowed = Math.min(harm,
                Math.min(hitCap * scale, Math.max(0.0F, perSecond * scale - window)));

        // floorMod keeps the slot between 0 and 19 even when tick is negative.
        int slot = (int) Math.floorMod(tick, (long) WINDOW);
        // A slot holding an older tick is reset before it is added to, so one slot only ever
        // totals a single tick.
        if (at[slot] != tick) {
            at[slot] = tick;
            took[slot] = 0.0F;
        }
        took[slot] += allowed;

        return now - allowed;
    }
}
