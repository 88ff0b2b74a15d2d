package com.melmelix.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * An entity that players can hold a dialogue with.
 */
public interface Talker {

    /** The name shown for this speaker. */
    Component speakerName();

    /** Applies the dialogue option the player chose. */
    void choose(ServerPlayer player, int option);

    /**
     * Called when the player skips the dialogue; does nothing by default.
     */
    default void skipDialogue(ServerPlayer player) {
    }

}
