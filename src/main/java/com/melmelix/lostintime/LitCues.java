/*
 * Sends numbered music cues to player clients as a Music packet, for one player, a collection of
 * players, or the players present in a story session; the collection and session forms both end in
 * the single-player form.
 */
package com.melmelix.lostintime;

import com.melmelix.flashback.StorySession;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Music cue ids sent to the client through the {@code Music} packet.
 */
public final class LitCues {

    private LitCues() {}

    /**
     * Only the int value travels in the packet, so changing a constant here changes which cue
     * every caller sends.
     */
    public static final int OFF = 0;
    public static final int ALPS = 1;
    public static final int TRAIN = 2;
    public static final int BOMBER = 3;

    public static final int REBIRTH = 10;
    public static final int AMBUSH = 11;
    public static final int CAPTURED = 12;
    public static final int PHASE = 13;
    public static final int FAREWELL = 14;
    public static final int WAKE = 15;

    /**
     * Skips a null player or one whose connection is null, so callers can pass players who are
     * gone or not yet connected without a check.
     */
    public static void cue(ServerPlayer p, int cue) {
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new LostInTimeNetwork.Music(cue));
    }

    public static void cue(Collection<ServerPlayer> players, int cue) {
        for (ServerPlayer p : players) cue(p, cue);
    }

    public static void cue(StorySession s, int cue) {
        cue(s.present(), cue);
    }
}
