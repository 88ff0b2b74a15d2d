package com.melmelix.rider.moves.kit3;

import com.melmelix.rider.judgement.client.StareClient;

/**
 * Client-side setup for Kit 3: sets up the Stare.
 */
public final class Kit3Client {

    private Kit3Client() {
    }

    /**
     * Client-only entry point; it only delegates to the Stare's client setup.
     */
    public static void setup() {
        StareClient.setup();
    }
}
