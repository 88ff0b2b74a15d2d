// Stand-in for the host's EventPriority: only the members this mod calls.
package net.neoforged.bus.api;

/** Listeners run from HIGHEST to LOWEST (declaration order). */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
