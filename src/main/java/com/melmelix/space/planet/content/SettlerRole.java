package com.melmelix.space.planet.content;

import java.util.Locale;

/**
 * A settler's role. The quartermaster and trader hold a post in their town and are put back at
 * it; plain settlers wander; a surveyor follows the player it escorts.
 */
public enum SettlerRole {
    QUARTERMASTER, TRADER, SETTLER, SURVEYOR;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Wraps any int into range with floorMod, so a bad saved or synced value still yields a role.
     */
    public static SettlerRole of(int ordinal) {
        SettlerRole[] all = values();
        return all[Math.floorMod(ordinal, all.length)];
    }
}
