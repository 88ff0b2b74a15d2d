package com.melmelix.knowhere.arcade;

/**
 * One arcade cabinet type: its id, the game it runs (null when it runs none) and its
 * machine light level.
 */
public record CabinetType(String id, String game, int light) {

    /** Does this machine run a game? */
    public boolean playable() {
        // Machines with a null game are decorative.
        return game != null;
    }

    /** Only the Doom Quest machine shows an out-of-order note. */
    public boolean outOfOrderNote() {
        // Keyed on the id, not the game.
        return "doom_quest".equals(id);
    }

    /** Registry path: {@code arcade_<id>}. */
    public String blockId() {
        // Changing this string changes every registered block id.
        return "arcade_" + id;
    }
}
