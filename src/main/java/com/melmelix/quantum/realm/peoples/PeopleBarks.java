package com.melmelix.quantum.realm.peoples;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * People barks: a line from a tribe member shown on the action bar.
 * Directed to one player when one is named; undirected barks are heard by
 * every player inside earshot whose gap since their last bark has passed.
 * Runs on the server side only.
 */
public final class PeopleBarks {
    private PeopleBarks() {
    }

    /** Bark range (blocks). */
    public static final double EARSHOT = 10.0;

    /** Ticks between undirected barks, per listener (5s). */
    public static final int GAP = 100;

    /**
     * Weak keys let entries for players who leave be dropped with the player object, without
     * explicit cleanup.
     */
    private static final Map<Player, Long> LAST = new WeakHashMap<>();

    /** Speak. Directed when {@code to} is a player: bypasses earshot and gap.
     * A mood without lines falls back to the idle pool only for directed barks. */
    public static void say(TribefolkEntity who, String mood, Player to) {
        if (who.level().isClientSide()) return;
        String people = who.tribe().id;
        int n = PeopleData.lines(people, mood);
        // When the mood has no lines, the code switches to idle. An undirected bark with an empty
        // mood is dropped silently.
        if (n == 0 && !"idle".equals(mood)) { // fall back to idle lines
            mood = "idle";
            n = PeopleData.lines(people, mood);
            // Returns only after n is reassigned, so directed barks continue with the idle count.
            if (to == null) return; // undirected barks don't fall back
        }
        // Guards nextInt(n), which throws when n is 0.
        if (n == 0) return;
        Component line = Component.translatable("bark.melmelix.say",
                who.getDisplayName(),
                Component.translatable("bark.melmelix." + people + "." + mood + "."
                        + who.getRandom().nextInt(n)));
        long now = who.level().getGameTime();
        if (to != null) {
            // A directed bark also resets the gap, muting undirected barks to that player for 100
            // ticks.
            LAST.put(to, now);
            to.displayClientMessage(line, true);
            return;
        }
        for (Player p : who.level().players()) {
            // Squared distances avoid a square root. The test is strict, so a player exactly 10
            // blocks away is not reached.
            if (p.distanceToSqr(who) >= EARSHOT * EARSHOT) continue;
            Long last = LAST.get(p);
            // The now >= last check lets a bark through if game time has gone backwards, for
            // example after the level changes.
            if (last != null && now - last < GAP && now >= last) continue;
            LAST.put(p, now);
            p.displayClientMessage(line, true);
        }
    }
}
