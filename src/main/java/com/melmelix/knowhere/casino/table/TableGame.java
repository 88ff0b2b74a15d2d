package com.melmelix.knowhere.casino.table;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * One game implementation per {@link GameKind}, driven by its
 * {@link TableSession}.
 */
public interface TableGame {

    /** Starts the game. */
    void start(ServerLevel level, TableSession session);

    /** Per-tick update. */
    boolean tick(ServerLevel level, TableSession session);

    /** A seat left. */
    void left(ServerLevel level, TableSession session, int seatIndex);

    /** Tears the game down. */
    void abort(ServerLevel level, TableSession session);

    /** Reopens the game's menu for a player. */
    void reopen(ServerPlayer who, TableSession session);
}
