package com.melmelix.quantum.realm.construct.foundry;

import java.util.function.BiConsumer;

/**
 * Server-side, mutable foundry state.
 */
public final class FoundryState {
    private FoundryState() {}

    /** Progress phase; 0 after reset. */
    public static volatile int phase = 0;
    /** Power level; 100 after reset. */
    public static volatile int power = 100;
    /** Whether the alarm is on. */
    public static volatile boolean alarm = false;

    /** Callback taking (kind, arg); does nothing by default. */
    public static volatile BiConsumer<Integer, Integer> open = (kind, arg) -> {};
    /**
     * Restores the same values the fields start with, so a reset matches a fresh server start.
     */
    public static void reset() { phase = 0; power = 100; alarm = false; }
}
