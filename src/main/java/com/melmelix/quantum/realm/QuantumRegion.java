/*
 * Lists every region of the Quantum Realm in a fixed order. ALL caches that order, and region
 * weight arrays are indexed by each constant's ordinal.
 */
package com.melmelix.quantum.realm;

import java.util.Locale;

public enum QuantumRegion {
    AMBER_TENDRILS,
    VIOLET_CANYON,
    PRISMATIC_PLAIN,
    LATTICE_VOID,
    STILL_HOUR,
    PROBABILITY_SEA,
    SHARDWOOD,
    SPORE_MEADOW,
    DRIFT_ISLES,
    QUICKSTEP_FLATS,
    GRAVEWELL,
    GALE_REACH,
    SCARLET_WASTES,
    SHATTERED_REACH,
    ASH_WASTES,
    BLOOD_CANYON,
    BURNING_BADLANDS,
    INFERNAL_DEPTHS,
    GILDED_GROVE,
    FLOATING_MESAS,
    TIDAL_EXPANSE,
    AMBER_HOLLOWS,
    CHRONOPOLIS,
    FUNGAL_CATHEDRAL,
    OSSUARY_SANDS,
    ORB_SHOALS,
    PILLAR_VOID,
    NANITE_REEF;
    /** Cached values() — avoids an array copy per call. */
    public static final QuantumRegion[] ALL = values();
    /**
     * Lowercase constant name with a "quantum_" prefix; Locale.ROOT keeps it the same under any
     * default locale.
     */
    private final String id = "quantum_" + name().toLowerCase(Locale.ROOT);

    public String id() { return id; }
}
