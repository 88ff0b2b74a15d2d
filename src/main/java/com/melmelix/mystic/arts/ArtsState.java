package com.melmelix.mystic.arts;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Per-player, in-memory mystic-arts state. An entry is dropped with {@link #forget} and
 * recreated on demand by {@link #of}.
 */
public final class ArtsState {

    // ---- Sword -------------------------------------------------------------
    public long swordUntil = -1L;
    public long swordSince;
    public long lastSwing;
    public int swings;

    // ---- Shield ------------------------------------------------------------
    public long shieldSince = -1L;
    public float shieldHp;

    // ---- Whip --------------------------------------------------------------
    public float whipDur = -1;
    public float whipMax = 1;
    public long whipUntil = -1;
    public long lastLash;
    public int whipHits;

    // ---- Registry ----------------------------------------------------------
    private static final Map<UUID, ArtsState> STATES = new ConcurrentHashMap<>();

    public static ArtsState of(Player p) {
        // Creates an entry on first access, so this never returns null.
        return STATES.computeIfAbsent(p.getUUID(), k -> new ArtsState());
    }

    /** The state if it exists, else null. */
    public static ArtsState peek(Player p) {
        // Unlike of, this never creates an entry, so checking for an art does not leave an empty
        // entry behind.
        return STATES.get(p.getUUID());
    }

    static void forget(Player p) {
        STATES.remove(p.getUUID());
    }

    /** Every live entry. */
    static Map<UUID, ArtsState> all() {
        // This is the live map, not a copy; removing from it drops that player's state.
        return STATES;
    }
}
