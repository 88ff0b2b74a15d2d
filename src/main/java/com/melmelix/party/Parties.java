package com.melmelix.party;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The party relationship check. On the client it reads the synced
 * {@link #CLIENT} snapshot; on the server it reads {@link PartyData}.
 */
public final class Parties {

    /** client-side party info per player; index 0 is the party id */
    public static final Map<UUID, int[]> CLIENT = new HashMap<>();

    private Parties() { }

    /**
     * Whether two players are in the same party. A player is never their
     * own ally, and two partyless players are not allies.
     */
    public static boolean allies(Player a, Player b) {
        // A player is never their own ally, even through a second instance that has the same UUID.
        if (a == null || b == null || a == b || a.getUUID().equals(b.getUUID())) return false;
        if (a.level().isClientSide) {
            int[] pa = CLIENT.get(a.getUUID());
            int[] pb = CLIENT.get(b.getUUID());
            // A player with no client snapshot counts as partyless. Only the party id in index 0
            // is compared.
            return pa != null && pb != null && pa[0] == pb[0];
        }
        // A server-side Player that is not a ServerPlayer gets false.
        if (a instanceof ServerPlayer sa) {
            return PartyData.get(sa.server).sameParty(a.getUUID(), b.getUUID());
        }
        return false;
    }
}
