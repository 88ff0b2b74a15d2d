package com.melmelix.client;

import com.melmelix.network.WorldRulesPayload;
import com.melmelix.worthy.Worthiness;

/** Applies a server's {@link com.melmelix.network.WorldRulesPayload} to the client — and forgets it on logout. */
public final class WorldRulesClient {
    private WorldRulesClient() {
    }

    public static void receive(WorldRulesPayload payload) {
        // Only the privileged flag is taken from the payload.
        Worthiness.clientPrivileged = payload.privileged();
    }

    public static void logout() {
        // Reset on logout so a privilege from one server doesn't carry into the next.
        Worthiness.clientPrivileged = false;
    }
}
