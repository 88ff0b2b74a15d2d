package com.melmelix.space.shipyard;

import java.util.Locale;

/**
 * Ship module types with their id and tier range.
 */
public enum ModuleType {
    /**
     * Ids are used in set ids, catalog groups and translation keys; changing one orphans those
     * keys.
     */
    ENGINE("engine", 1, 6),
    REACTOR("reactor", 1, 6),
    PLATING("hull_plating", 1, 6),
    SHIELD("shield", 1, 6),
    WEAPON("weapon", 1, 5),
    CARGO("cargo_pod", 1, 5),
    // Jump drives start at tier 4.
    JUMP_DRIVE("jump_drive", 4, 6);

    /** The highest module tier. */
    public static final int TOP = 6;

    /**
     * Declaration order fixes the ordinals stored by ModuleSets.ctx, so only append new constants.
     */
    private final String id;
    private final int minTier;
    private final int maxTier;
    private static final ModuleType[] ALL = values();

    ModuleType(String id, int minTier, int maxTier) {
        this.id = id;
        this.minTier = minTier;
        this.maxTier = maxTier;
    }

    public String id() {
        return id;
    }

    /** The lowest tier of this type. */
    public int minTier() {
        return minTier;
    }

    /** The highest tier of this type. */
    public int maxTier() {
        return maxTier;
    }

    /** Whether {@code tier} lies within this type's tier range. */
    public boolean hasTier(int tier) {
        return tier >= minTier && tier <= maxTier;
    }

    /** Translation key for this type's name. */
    public String langKey() {
        return "gui.melmelix.shipyard.module." + id;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ModuleType byOrdinal(int i) {
        // Out-of-range ordinals map to ENGINE instead of throwing, so a corrupt tag yields an
        // engine.
        return i >= 0 && i < ALL.length ? ALL[i] : ENGINE;
    }

    /** Finds a type by its id or lower-case name, or null if none matches. */
    public static ModuleType byId(String id) {
        for (ModuleType t : ALL) {
            // Accepts either form, e.g. both "cargo_pod" and "cargo" find CARGO.
            if (t.id.equals(id) || t.lower().equals(id)) {
                return t;
            }
        }
        return null;
    }
}
