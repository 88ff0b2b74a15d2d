/*
 * Lists the Wakanda regions, each pairing a biome path string with a packed 0xRRGGBB map colour.
 * byOrdinal maps a stored index back to its region.
 */
package com.melmelix.world.wakanda;

/**
 * The Wakanda regions, each with its biome path and map colour.
 */
public enum Region {
    ROYAL_VALLEY("wakanda_royal_valley", 0x8DBB5A),
    GOLDEN_CITY("wakanda_golden_city", 0xD9B45A),
    JUNGLE("wakanda_jungle", 0x2F7A2F),
    JABARI_HIGHLANDS("wakanda_jabari_highlands", 0xB8C4C8),
    RIVER_WETLANDS("wakanda_river_wetlands", 0x3FA0A8),
    SAVANNA("wakanda_savanna", 0xC2B060),
    BORDERLANDS("wakanda_borderlands", 0x7E8F5A),
    GREAT_MOUND("wakanda_great_mound", 0x7A6A58),
    OUTER_MOUNTAINS("wakanda_outer_mountains", 0x6A6A70),
    NORTHERN_PEAKS("wakanda_northern_peaks", 0xDCE4EA),
    MINING_COUNTRY("wakanda_mining_country", 0xB06A3E),
    GRASSLANDS("wakanda_grasslands", 0xA9C25C);

    private final String biome;
    public final int rgb;
    /**
     * Cached because values() returns a new array on every call.
     */
    private static final Region[] ALL = values();
    Region(String biome, int rgb) { this.biome = biome; this.rgb = rgb; }

    public String biomePath() { return biome; }

    /**
     * Ordinals follow the declaration order above, so reordering the constants changes what stored
     * indices map to. An index outside 0..11 throws.
     */
    public static Region byOrdinal(int i) { return ALL[i]; }
}
