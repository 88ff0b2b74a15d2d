package com.melmelix.rider.cycle;

import java.util.function.ToDoubleFunction;

/**
 * Client-side hand-off point for the cycle's jump charge, kept free of client imports so common code can
 * read it. Defaults to no charge until the client replaces it.
 */
public final class CycleClientHooks {
    /**
     * Read from common code, so it must stay a plain function; until the client assigns it, every
     * cycle reports zero charge.
     */
    public static ToDoubleFunction<HellCycleEntity> jumpCharge = cycle -> 0.0;

    private CycleClientHooks() {
    }
}
