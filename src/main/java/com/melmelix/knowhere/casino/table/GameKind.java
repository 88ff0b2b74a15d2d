package com.melmelix.knowhere.casino.table;

/**
 * The two table games the casino deals, with their id and the allowed
 * number of opponents.
 */
public enum GameKind {
    /**
     * Poker gets 1 to 3 opponents, so 4 seats. Roulette allows 0 to 7, so up to 8 seats.
     */
    POKER("poker", 1, 3),
    ROULETTE("roulette", 0, 7);

    private final String id;
    private final int minOpponents;
    private final int maxOpponents;

    GameKind(String id, int minOpponents, int maxOpponents) {
        this.id = id;
        this.minOpponents = minOpponents;
        this.maxOpponents = maxOpponents;
    }

    public String id() { return id; }

    /** Fewest and most opponents the game allows, player not included. */
    public int minOpponents() { return minOpponents; }
    public int maxOpponents() { return maxOpponents; }

    /** Total seat count: the most opponents plus the player. */
    public int seats() { return maxOpponents + 1; }

    /** Game for an ordinal, wrapped into range. */
    public static GameKind byOrdinal(int ordinal) {
        GameKind[] v = values();
        // floorMod wraps negatives too. For example, -1 gives ROULETTE and 2 gives POKER.
        return v[Math.floorMod(ordinal, v.length)];
    }
}
