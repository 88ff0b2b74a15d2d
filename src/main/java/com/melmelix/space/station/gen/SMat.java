/*
 * Lists every block material the station can place, and maps a stored integer back to its material
 * by declaration order. solid() decides which materials a player can't walk through;
 * HullClip.blocks keeps its own, shorter list of non-blocking materials.
 */
package com.melmelix.space.station.gen;

/** The station's block palette. */
public enum SMat {
    /**
     * NONE is what of() returns for an index out of range, and solid() treats it as empty.
     */
    NONE,
    AIR,           // carved interior
    // hull
    DEEPSLATE_TILES, POLISHED_DEEPSLATE, DEEPSLATE_BRICKS, CHISELED_DEEPSLATE,
    IRON_BLOCK, TITANIUM, WHITE_PANEL, GREY_PANEL, BLUE_PANEL,
    GLASS, LIGHT, IRON_BARS, CHAIN_X, CHAIN_Y,
    STRIPE_YELLOW, STRIPE_BLACK, FIELD, SOLAR, RADIATOR,
    // copper architecture
    COPPER, COPPER_DARK, PAD_BLACK, PAD_YELLOW, BELT,
    GREEN_LIGHT, RED_LIGHT,
    // interiors
    GREY_FLOOR, SMOOTH_STONE, CRAFTING_TABLE, FURNACE, BLAST_FURNACE, SMOKER,
    CHEST, BARREL, ANVIL, SMITHING_TABLE, CARTOGRAPHY_TABLE,
    BREWING_STAND, BOOKSHELF, LECTERN, CAULDRON, MOSS, AZALEA,
    FLOWERING_AZALEA, FERN_POT, BUNK, BUNK_CARPET, BLUE_CARPET, LADDER, TRAPDOOR, IRON_DOOR,
    BUTTON, SEAT,
    DESK,
    DESK_SLAB,
    BEACON, END_ROD, LIGHTNING_ROD, TANK_GLASS,
    STATION_COMPUTER,
    LANTERN,
    ENCHANTING_TABLE,
    JUKEBOX,
    FLOOR_LAMP,
    BED,
    WINDOW,
    LIFT,              // the hub elevator shaft
    SOLAR_BLUE,
    CHAIN_Z,
    BARRIER,
    // exterior palette
    HULL_WHITE, HULL_GREY, HULL_DARK, DECK, HULL_WINDOW, PANEL_LIGHT,
    HAZARD,
    HULL_BLUE,
    HULL_SCORCHED,
    CORE_GLOW,
    // lattice
    TRUSS,
    GLOW_STRIP,
    GRATE,
    WATER,
    LOG, LEAVES,
    GRASS_BLOCK,
    DARK_WINDOW,
    /**
     * of() looks constants up by position, so adding one mid-list shifts the material every later
     * index maps to.
     */
    ;

    /**
     * values() builds a new array on each call, so it is copied once here for lookups.
     */
    private static final SMat[] ALL = values();
    /**
     * An index outside 0..ALL.length-1, such as -1, gives NONE rather than throwing.
     */
    public static SMat of(int i) { return i >= 0 && i < ALL.length ? ALL[i] : NONE; }

    /** Collision: the cells a player can't walk through (ladders, trapdoors,
     *  buttons are climbable/usable, not walls). */
    public boolean solid() {
        // Any material not excluded here counts as solid, including GLASS, WINDOW, LIFT and
        // BARRIER.
        return this != NONE && this != AIR && this != FIELD && this != LADDER && this != TRAPDOOR
                && this != BUTTON && this != CHAIN_X && this != CHAIN_Y && this != CHAIN_Z
                && this != END_ROD && this != LIGHTNING_ROD
                && this != BUNK_CARPET && this != BLUE_CARPET
                && this != LANTERN && this != FERN_POT
                && this != WATER;   // swimmable
    }
}
