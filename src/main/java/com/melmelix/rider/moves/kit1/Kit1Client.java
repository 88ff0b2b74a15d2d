/*
 * Client setup for both moves: setup() calls TorrentClient.setup() and then SpiritClient.setup(),
 * in that order.
 */
package com.melmelix.rider.moves.kit1;

import com.melmelix.rider.moves.kit1.client.SpiritClient;
import com.melmelix.rider.moves.kit1.client.TorrentClient;

/**
 * Client setup for Kit 1's moves.
 */
public final class Kit1Client {
    private Kit1Client() {}

    public static void setup() {
        TorrentClient.setup();
        SpiritClient.setup();
    }
}
