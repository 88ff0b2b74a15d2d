package com.melmelix.space.shipyard;

import java.util.Locale;

/**
 * The kinds a {@link ShipModule} weapon slot mounts. {@link #byOrdinal} decodes
 * by position, so the order of the constants matters.
 */
public enum WeaponKind {
    LASER,
    CANNON,
    MISSILE,
    TURRET,
    MINING;

    /**
     * A single copy of values(), so the decoders below do not allocate a new array on every call.
     */
    private static final WeaponKind[] ALL = values();

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Translation key for the kind's display name. */
    public String langKey() { return "gui.melmelix.shipyard.weapon." + id(); }

    /** The mount this kind needs on a frame. */
    public ShipFrames.Mount mount() {
        return switch (this) {
            case MISSILE -> ShipFrames.Mount.POD;
            case TURRET -> ShipFrames.Mount.TURRET;
            default -> ShipFrames.Mount.GUN; // laser/cannon/mining alike
        };
    }

    public static WeaponKind byOrdinal(int i) {
        // An out-of-range ordinal falls back to LASER instead of throwing, so a bad value decodes
        // as a laser.
        return i >= 0 && i < ALL.length ? ALL[i] : LASER;
    }

    public static WeaponKind byId(String id) {
        for (WeaponKind k : ALL) if (k.id().equals(id)) return k;
        // Returns null for an unknown id, so callers must check the result.
        return null;
    }
}
