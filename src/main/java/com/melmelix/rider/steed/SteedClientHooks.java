package com.melmelix.rider.steed;

import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

/**
 * Client-side hooks the steed reads. The defaults stand in where no client
 * has replaced them.
 */
public final class SteedClientHooks {
    /**
     * Not instantiable; the hooks are static fields that client code assigns.
     */
    private SteedClientHooks() {}

    /** True when the client runs in low performance mode. */
    public static BooleanSupplier lowPerf = () -> false;

    /** The steed's current jump charge (0 while uncharged). */
    public static ToDoubleFunction<HellfireSteedEntity> jumpCharge = e -> 0;
}
