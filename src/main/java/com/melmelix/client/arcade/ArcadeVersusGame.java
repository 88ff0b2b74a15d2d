package com.melmelix.client.arcade;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Optional interface for an arcade game that supports multiplayer Versus play.
 */
public interface ArcadeVersusGame {

    // ---- host side ----
    /**
     * Start a round as the Versus host.
     */
    void startVersus(ArcadeContext ctx);

    // ---- guest side ----
    /**
     * Start a round as the Versus guest.
     */
    void guestStart(ArcadeContext ctx);

    // ---- state sync ----
    void writeState(DataOutputStream out) throws IOException;

    /**
     * The byte layout must match writeState field for field; the host writes, the guest reads.
     */
    void readState(ArcadeContext ctx, DataInputStream in) throws IOException;

    /**
     * Advance one tick on the guest side.
     */
    void guestTick(ArcadeContext ctx);

    // ---- result ----
    int winner();
}
