package com.melmelix.space.titan.people;

import java.util.Locale;

/** What a Titanian does: guards hold the guard posts, merchants the market stalls, scholars the halls, the rest the plazas. */
public enum TitanianRole {
    WORKER, MERCHANT, SCHOLAR, GUARD, ELDER, CHILD;

    /**
     * Lower-cased with the root locale so the id does not change with the system language.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * floorMod wraps any int, negatives included, onto a role: -1 gives CHILD, 6 gives WORKER.
     */
    public static TitanianRole of(int ordinal) {
        var all = values();
        return all[Math.floorMod(ordinal, all.length)];
    }
}
