package com.melmelix.lostintime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the client a hold for the line being barked, and its release.
 */
public final class StoryHold {

    /** Ticks held past the line's own time. */
    public static final int AFTER = 4;

    private StoryHold() {}

    /** Hold for {@code ticks} (at least 1) plus {@link #AFTER}; spectators are skipped. */
    public static void line(ServerPlayer p, int ticks) {
        if (p == null || p.connection == null || p.isSpectator()) return;
        // ticks is clamped to at least 1, so a zero or negative line still holds for 1 + AFTER = 5
        // ticks. A value of 0 is reserved for release.
        PacketDistributor.sendToPlayer(p, new LostInTimeNetwork.Hold(Math.max(1, ticks) + AFTER));
    }

    /** Release the hold now. */
    public static void release(ServerPlayer p) {
        if (p == null || p.connection == null) return;
        // Sent even to spectators, so a hold started before a player switched to spectator can
        // still be cleared.
        PacketDistributor.sendToPlayer(p, new LostInTimeNetwork.Hold(0));
    }
}
