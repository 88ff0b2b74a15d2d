package com.melmelix.ability;

import net.minecraft.server.level.ServerPlayer;

/**
 * Handles the inputs of one ability for the acting player.
 */
public interface AbilityHandler {

    // Codes passed to action()
    int SCROLL_UP = 1;
    int SCROLL_DOWN = 2;
    int ATTACK = 3;

    /**
     * Abilities that do nothing on press inherit this false result.
     */
    default boolean press(ServerPlayer player) {
        return false;
    }

    default void hold(ServerPlayer player, boolean started) {
    }

    default void release(ServerPlayer player) {
    }

    /**
     * The code is one of SCROLL_UP, SCROLL_DOWN or ATTACK.
     */
    default void action(ServerPlayer player, int code) {
    }

    /**
     * Handlers that keep no per-player state report 0.
     */
    default int state(ServerPlayer player) {
        return 0;
    }
}
