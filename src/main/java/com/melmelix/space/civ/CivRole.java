package com.melmelix.space.civ;

import java.util.Locale;

/** The folk roles. */
public enum CivRole {
    FOLK, GUARD, MERCHANT, BOARD, FARMER;

    private static final CivRole[] ALL = CivRole.values();

    /**
     * Wraps any id, including negatives, into range: with five roles, 7 maps to BOARD and -1 to
     * FARMER.
     */
    public static CivRole of(int id) { return ALL[Math.floorMod(id, ALL.length)]; }

    public String id() { return name().toLowerCase(Locale.ROOT); }

    // --- species and role packed into one int ---

    /** Packs as {@code species * 8 + role}. */
    public static int data(CivSpecies s, CivRole r) { return s.ordinal() * 8 + r.ordinal(); }

    /**
     * Example: OOMRA (2) as MERCHANT (2) packs to 18; 18 / 8 gives species 2 back.
     */
    public static CivSpecies species(int data) { return CivSpecies.of(data / 8); }
    /**
     * The remainder stays below 8, and CivRole.of wraps it into the five roles.
     */
    public static CivRole role(int data) { return of(data % 8); }
}
