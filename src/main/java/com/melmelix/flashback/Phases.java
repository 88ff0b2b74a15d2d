package com.melmelix.flashback;

import java.util.EnumMap;
import java.util.Map;

/**
 * The phase table: which phase runs at each step. Registering a step again replaces its phase.
 */
public final class Phases {

    private Phases() {}

    private static final Map<SessionStep, Phase> PHASES = new EnumMap<>(SessionStep.class);

    /**
     * Synchronized because registration and lookup may happen on different threads.
     */
    public static synchronized void register(SessionStep step, Phase phase) {
        PHASES.put(step, phase);
    }

    /** null means no phase is registered for the step. */
    public static synchronized Phase of(SessionStep step) {
        return PHASES.get(step);
    }
}
