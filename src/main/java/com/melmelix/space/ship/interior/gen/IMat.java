/*
 * Lists the block kinds used for interior generation and sorts them with three tests: structural,
 * capability bay and solid. isBay and bay depend on the seven BAY_ constants staying last and
 * contiguous in declaration order. Inserting a constant among them, or moving one, changes which
 * kinds count as bays and shifts their indices.
 */
package com.melmelix.space.ship.interior.gen;

/** Block kinds used by interior generation. */
public enum IMat {
    NONE, AIR,
    PANEL, PANEL_B, STRIPE, RIB, DECK, GRATE, CEILING, LIGHT,
    VIEWPORT, HAZARD, HELM, CONSOLE, CORE, CORE_FRAME, HATCH, SEAT,
    SOFA, STAIRS, TABLE, COUNTER, BARS, CHAIN_Y, CHAIN_X, CHAIN_Z,
    LADDER, BUNK_FRAME, BED, CHEST, TRAPPED_CHEST, BARREL,
    SMOKER, FURNACE, BLAST_FURNACE, CAULDRON, CRAFTING, SMITHING, ANVIL, GRINDSTONE,
    BREWING, BOOKSHELF, LECTERN, JUKEBOX, PLANT, CARPET, CARPET_B,
    LANTERN, COPPER, TANK, RED_LIGHT, STONECUTTER, LOOM, TURRET_STATION,
    // capability bays
    BAY_REACTOR, BAY_ENGINE, BAY_SHIELD, BAY_WEAPONS, BAY_CARGO, BAY_JUMP, BAY_HULL;

    /** Structural kinds. */
    public boolean structural() {
        // Every bay kind is included here, so isBay implies structural.
        return switch (this) {
            case PANEL, PANEL_B, STRIPE, RIB, DECK, GRATE, CEILING, LIGHT,
                    VIEWPORT, HAZARD, HELM, CONSOLE, CORE, CORE_FRAME, HATCH, TURRET_STATION,
                    BAY_REACTOR, BAY_ENGINE, BAY_SHIELD, BAY_WEAPONS, BAY_CARGO, BAY_JUMP, BAY_HULL -> true;
            default -> false;
        };
    }

    /** A capability bay block. */
    public boolean isBay() {
        // Uses an ordinal range, so it is correct only while the bay constants are declared next
        // to each other.
        return ordinal() >= BAY_REACTOR.ordinal() && ordinal() <= BAY_HULL.ordinal();
    }

    /** Small index 0..6 for bays, -1 otherwise. */
    public int bay() {
        // For example, BAY_SHIELD is the third bay and gives 2, while BAY_HULL gives 6.
        return isBay() ? ordinal() - BAY_REACTOR.ordinal() : -1;
    }

    /** true when this kind occupies a full grid cell */
    public boolean solid() {
        // Everything not excluded here counts as solid, including furniture such as TABLE, SEAT
        // and BED, and all bay kinds.
        return this != NONE && this != AIR && this != HATCH && this != CARPET && this != CARPET_B
                && this != CHAIN_Y && this != CHAIN_X && this != CHAIN_Z && this != LADDER
                && this != LANTERN && this != PLANT;
    }
}
