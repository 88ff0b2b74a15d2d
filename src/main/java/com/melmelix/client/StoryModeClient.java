package com.melmelix.client;

import com.melmelix.network.StoryModePayload;
import com.melmelix.quest.StoryMode;

/** Client-side copy of the server's story mode flag. */
public final class StoryModeClient {
    private StoryModeClient() {}

    public static void receive(StoryModePayload payload) {
        // Overwrites the flag with the server's value on every receive.
        StoryMode.clientOff = payload.off();
    }

    /** Reset the flag on logout. */
    public static void logout() {
        // Cleared so a later session starts with story mode on until the server says otherwise.
        StoryMode.clientOff = false;
    }
}
