/*
 * Holds the string ids of the mod's materials as constants and maps each one to a tier from 1 to
 * 5. tierOf looks up an id's tier and all() lists every id that has one. Because Map.ofEntries
 * rejects duplicate keys, listing the same id twice in TIER would make class initialisation fail.
 */
package com.melmelix.space.adventure;

import java.util.Map;
import java.util.Set;

/**
 * Material item ids and their tiers.
 */
public final class AdMaterials {

    private AdMaterials() {}

    // ---------------------------------------------------------- found in space

    // Derelict and wreck salvage: tiers 1 and 2.
    public static final String SALVAGED_PLATING    = "melmelix:salvaged_hull_plate";
    public static final String SALVAGED_CIRCUITRY  = "melmelix:salvaged_circuitry";
    public static final String SALVAGED_WIRING     = "melmelix:salvaged_wiring";
    public static final String SALVAGED_POWER_CELL = "melmelix:derelict_power_cell";
    public static final String THRUSTER_COIL       = "melmelix:thruster_coil";

    // Kree materials: tier 3.
    public static final String KREE_COMPOSITE    = "melmelix:kree_composite";
    public static final String TARGETING_MATRIX  = "melmelix:targeting_matrix";

    // Iridium: tier 3.
    public static final String RAW_IRIDIUM  = "melmelix:raw_iridium";
    public static final String IRIDIUM_INGOT = "melmelix:iridium_ingot";

    // Chitauri salvage: tier 4.
    public static final String CHITAURI_ALLOY      = "melmelix:chitauri_alloy";
    public static final String CHITAURI_POWER_CORE = "melmelix:chitauri_power_core";
    public static final String CHITAURI_DATA_SHARD = "melmelix:chitauri_data_shard";

    // Tier 5.
    public static final String QUANTUM_COMPONENT = "melmelix:quantum_component";

    // -------------------------------------------------------- harvested by laser

    public static final String COMETARY_ICE = "melmelix:cometary_ice";
    /**
     * GRAVITON_CRYSTAL and QUANTUM_FILAMENT are grouped here as laser harvest, but
     * AdLinks.registerLoot also registers them as Kree and Chitauri wreck loot.
     */
    public static final String GRAVITON_CRYSTAL = "melmelix:graviton_crystal";
    public static final String QUANTUM_FILAMENT = "melmelix:quantum_filament";

    public static final String NEUTRONIUM_SHARD = "melmelix:neutronium_shard";

    /** Tier of each material, 1 to 5. */
    private static final Map<String, Integer> TIER = Map.ofEntries(
            Map.entry(SALVAGED_PLATING, 1),
            Map.entry(SALVAGED_CIRCUITRY, 1),
            Map.entry(SALVAGED_WIRING, 1),
            Map.entry(SALVAGED_POWER_CELL, 2),
            Map.entry(THRUSTER_COIL, 2),
            Map.entry(COMETARY_ICE, 1),
            Map.entry(KREE_COMPOSITE, 3),
            Map.entry(TARGETING_MATRIX, 3),
            Map.entry(RAW_IRIDIUM, 3),
            Map.entry(IRIDIUM_INGOT, 3),
            Map.entry(CHITAURI_ALLOY, 4),
            Map.entry(CHITAURI_POWER_CORE, 4),
            Map.entry(CHITAURI_DATA_SHARD, 4),
            Map.entry(QUANTUM_FILAMENT, 5),
            Map.entry(QUANTUM_COMPONENT, 5),
            Map.entry(GRAVITON_CRYSTAL, 5),
            Map.entry(NEUTRONIUM_SHARD, 5));

    /**
     * Any id missing from TIER yields 0, which falls outside the 1 to 5 range, so callers can read
     * 0 as "not a tiered material". For example, tierOf(THRUSTER_COIL) is 2, and tierOf of an
     * unlisted id is 0.
     */
    public static int tierOf(String id) { return TIER.getOrDefault(id, 0); }

    /**
     * Returns the key set of the immutable TIER map, so callers cannot modify it, and its
     * iteration order is not fixed.
     */
    public static Set<String> all() { return TIER.keySet(); }
}
