package com.melmelix.ironman.bench;

/**
 * The tool a step type is associated with.
 */
public enum Tool {
    HAND,
    HAMMER,
    SOLDER_IRON,
    WELD_TORCH,
    DRIVER,
    PLIERS,
    SPOOL,
    FLASK,
    PRESS,
    /**
     * Not used by any StepType.
     */
    SPRAY
}
