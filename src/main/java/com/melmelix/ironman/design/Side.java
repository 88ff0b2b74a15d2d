package com.melmelix.ironman.design;

import java.util.Locale;

/**
 * Which side of a sided part: left, right, or both.
 */
public enum Side {
    LEFT, RIGHT, BOTH;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public String nameKey() { return "suit.melmelix.side." + id(); }

    /** Does this side cover {@code need}? */
    public boolean has(Side need) { return this == BOTH || this == need; }

    /** How much is here, in whole limbs. */
    public int count() { return this == BOTH ? 2 : 1; }

    /** What two sides of the same part add up to. */
    public static Side plus(Side have, Side more) {
        // A null side means nothing yet, so adding a side gives that side.
        if (have == null) return more;
        if (more == null || have == more) return have;
        return BOTH;
    }

    /** What of {@code have} survives losing {@code lost} — null when nothing does. */
    public static Side minus(Side have, Side lost) {
        if (have == null || lost == BOTH || have == lost) return null;
        // Losing one side of BOTH leaves the other side.
        if (have == BOTH) return lost == LEFT ? RIGHT : LEFT;
        return have;
    }

    /** The opposite side; BOTH stays BOTH. */
    public Side other() {
        return this == LEFT ? RIGHT : this == RIGHT ? LEFT : BOTH;
    }

    public static Side byId(String id) {
        for (Side s : values()) if (s.id().equals(id)) return s;
        return null;
    }
}
