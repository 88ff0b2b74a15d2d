package com.melmelix.space.combat;

import java.util.Locale;

/**
 * The sides that fly hostile craft and hold sectors.
 */
public enum Faction {
    /**
     * Colours are ARGB with the alpha byte fully opaque; the first is the craft tint, the second
     * the bolt colour.
     */
    PIRATE(0xFFFF9A3C, 0xFFFFB060),
    KREE(0xFF4CE6C0, 0xFF7CFFE0),
    CHITAURI(0xFFB07CFF, 0xFFD0A8FF);

    /** ARGB tint of the faction's craft. */
    public final int tint;
    /** ARGB colour of the faction's bolts. */
    public final int bolt;

    Faction(int tint, int bolt) {
        this.tint = tint;
        this.bolt = bolt;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "melmelix.faction." + id();
    }

    /**
     * Cached once, since values() builds a new array on every call.
     */
    private static final Faction[] ALL = values();

    /**
     * Out-of-range ordinals clamp to the first or last faction instead of throwing, e.g. -1 gives
     * PIRATE and 9 gives CHITAURI.
     */
    public static Faction byOrdinal(int i) {
        return ALL[Math.max(0, Math.min(ALL.length - 1, i))];
    }

    /**
     * Matches the lowercase id exactly, so "Kree" finds nothing; returns null when no faction
     * matches.
     */
    public static Faction byId(String id) {
        for (Faction f : ALL) {
            if (f.id().equals(id)) return f;
        }
        return null;
    }
}
