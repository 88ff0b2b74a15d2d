package com.melmelix.space.mars.people;

import java.util.Locale;

/**
 * The roles a Martian resident can have.
 */
public enum MartianRole {
    WORKER, MERCHANT, TENDER, SENTINEL, ELDER, CHILD;

    /** The lowercase name. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static MartianRole of(int ordinal) {
        MartianRole[] all = values();
        // floorMod wraps any int, negatives included, into a valid role; -1 gives CHILD.
        return all[Math.floorMod(ordinal, all.length)];
    }
}
