/*
 * Client-side Kit 2 bootstrap that only forwards setup to Kit2ClientEvents.
 */
package com.melmelix.rider.moves.kit2;

import com.melmelix.rider.moves.kit2.client.Kit2ClientEvents;

/** Explicit client-only Kit 2 bootstrap. */
public final class Kit2Client {
    private Kit2Client() {}

    public static void setup() {
        Kit2ClientEvents.setup();
    }
}
