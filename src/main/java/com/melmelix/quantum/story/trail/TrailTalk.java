/*
 * Keeps at most one open conversation per player with a trail NPC and moves it along as options
 * are picked. open drops any pending talk and routes by the NPC's role to a scripted reply that
 * says one line, starts a chain through tell, or sets a prompt through ask. choose then reads the
 * stored Talk and either hands the pick to its callback or shows the chain's next line. Replies
 * depend on quest steps in QuantumQuest and call TrailStory to finish a step once a chain's last
 * line is said.
 */
package com.melmelix.quantum.story.trail;

import com.melmelix.cast.CastTalk;
import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.story.QuantumQuest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Conversations with the trail's folk: single lines, chains of lines read one at a time,
 * and prompts whose picked option is handed to a callback.
 */
public final class TrailTalk {
    static final String DIALOGUE_PREFIX = "dialogue.melmelix.trail.";

    private TrailTalk() {}

    static final int CITIZEN_LINES = 8;

    /** what a player's open conversation waits on: an option pick, or the next line of a chain */
    private record Talk(int npc, IntConsumer pick, String[] chain, int at, Runnable end) {
    }

    /**
     * Keyed by player UUID, so each new prompt or chain step replaces the one before it.
     */
    private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();

    static void open(ServerPlayer p, TrailFolkEntity npc) {
        // Clearing first means clicking an NPC again restarts its script rather than resuming a
        // half-read chain.
        TALKS.remove(p.getUUID());
        switch (npc.role()) {
            case 1 -> warden(p, npc);
            case 2 -> archivist(p, npc);
            case 3 -> lorekeeper(p, npc);
            case 4 -> captive(p, npc);
            // Roles outside 1-4 get a citizen line that changes every 40 ticks; floorMod keeps the
            // index in 0-7 even for a negative lineSeed, e.g. seed 5 at tick 130 gives (5 + 3) mod
            // 8 = 0, key "citizen.0".
            default -> Dialogue.say(p, npc, Component.translatable(DIALOGUE_PREFIX + "citizen."
                    + Math.floorMod(npc.lineSeed + p.tickCount / 40, CITIZEN_LINES)), 100);
        }
    }

    static void choose(ServerPlayer p, TrailFolkEntity npc, int option) {
        Talk t = TALKS.get(p.getUUID());
        // A pick sent to a different NPC than the one the talk was opened with is ignored.
        if (t == null || t.npc != npc.getId()) return;
        if (t.pick != null) {
            // Removed before the callback runs, so a callback that calls ask again, as the
            // lorekeeper's test does, keeps its new prompt stored.
            TALKS.remove(p.getUUID());
            t.pick.accept(option);
            return;
        }
        // In a chain the only option shown is "more", so any option index just advances to the
        // next line.
        chain(p, npc, t.chain, t.at + 1, t.end);
    }

    /** Show a line plus options and remember what to do with the pick. */
    static void ask(ServerPlayer p, TrailFolkEntity npc, String line, IntConsumer then, String... options) {
        List<Component> o = new ArrayList<>();
        for (String k : options) {
            o.add(Component.translatable(DIALOGUE_PREFIX + k));
        }
        TALKS.put(p.getUUID(), new Talk(npc.getId(), then, null, 0, null));
        Dialogue.show(p, npc, Component.translatable(DIALOGUE_PREFIX + line), o);
    }

    /** Tell lines one at a time; "end" runs after the last one is said. */
    static void tell(ServerPlayer p, TrailFolkEntity npc, Runnable end, String... lines) {
        chain(p, npc, lines, 0, end);
    }

    private static void chain(ServerPlayer p, TrailFolkEntity npc, String[] lines, int at, Runnable end) {
        // An empty line list ends here without running end.
        if (at >= lines.length) {
            TALKS.remove(p.getUUID());
            return;
        }
        Component line = Component.translatable(DIALOGUE_PREFIX + lines[at]);
        // The last line is said rather than shown with options, so no Talk stays open; it lasts 40
        // ticks plus its read time, and end runs right after it is sent.
        if (at == lines.length - 1) {
            TALKS.remove(p.getUUID());
            Dialogue.say(p, npc, line, 40 + CastTalk.readTicks(line));
            if (end != null) end.run();
            return;
        }
        // Stores the index of the line now shown, so choose resumes at at + 1.
        TALKS.put(p.getUUID(), new Talk(npc.getId(), null, lines, at, end));
        Dialogue.show(p, npc, line, List.of(Component.translatable(DIALOGUE_PREFIX + "more")));
    }

    static void say(ServerPlayer p, TrailFolkEntity npc, String key) {
        Component line = Component.translatable(DIALOGUE_PREFIX + key);
        // 30 ticks plus the read time, 10 fewer than a chain's final line.
        Dialogue.say(p, npc, line, 30 + CastTalk.readTicks(line));
    }


    /** true while the quest step is neither done nor current */
    static boolean early(ServerPlayer p, String step) {
        return !QuantumQuest.has(p, step) && !QuantumQuest.current(p, step);
    }

    static void warden(ServerPlayer p, TrailFolkEntity npc) {
        if (QuantumQuest.has(p, "qm.lanternrest")) {
            say(p, npc, "warden.after");
        } else if (early(p, "qm.lanternrest")) {
            say(p, npc, "warden.idle");
        } else {
            // Only option 0 starts the chain; "bye" does nothing, and choose has already removed
            // the talk.
            ask(p, npc, "warden.greet", o -> {
                if (o == 0) tell(p, npc, () -> TrailStory.finish(p, "qm.lanternrest"),
                        "warden.1", "warden.2", "warden.3");
            }, "warden.ask", "bye");
        }
    }

    static void archivist(ServerPlayer p, TrailFolkEntity npc) {
        if (QuantumQuest.has(p, "qm.glowmere")) {
            say(p, npc, "archivist.after");
        } else if (early(p, "qm.glowmere")) {
            say(p, npc, "archivist.idle");
        } else if (!QuantumQuest.has(p, "qt.glow_raid")) {
            // While the glowmere step is current, talking starts the raid; the chain is offered
            // only once qt.glow_raid is done.
            TrailStory.startRaid(p);
            say(p, npc, "archivist.raid");
        } else {
            ask(p, npc, "archivist.greet", o -> {
                if (o == 0) tell(p, npc, () -> TrailStory.finish(p, "qm.glowmere"),
                        "archivist.1", "archivist.2", "archivist.3");
            }, "archivist.ask", "bye");
        }
    }

    static void lorekeeper(ServerPlayer p, TrailFolkEntity npc) {
        if (QuantumQuest.has(p, "qm.facetspire")) {
            say(p, npc, "lorekeeper.after");
        } else if (early(p, "qm.facetspire")) {
            say(p, npc, "lorekeeper.idle");
        } else if (TrailStory.duelOn(p)) {
            say(p, npc, "lorekeeper.fight");
        } else if (!QuantumQuest.has(p, "qt.facet_duel")) {
            ask(p, npc, "lorekeeper.greet", o -> {
                if (o == 0) ask(p, npc, "lorekeeper.test", o2 -> {
                    if (o2 == 0) {
                        say(p, npc, "lorekeeper.begin");
                        TrailStory.startDuel(p);
                    } else {
                        say(p, npc, "lorekeeper.later");
                    }
                }, "lorekeeper.accept", "lorekeeper.decline");
            }, "lorekeeper.ask", "bye");
        } else {
            ask(p, npc, "lorekeeper.won", o -> {
                if (o == 0) tell(p, npc, () -> TrailStory.finish(p, "qm.facetspire"),
                        "lorekeeper.1", "lorekeeper.2", "lorekeeper.3");
            }, "lorekeeper.ask2", "bye");
        }
    }

    static void captive(ServerPlayer p, TrailFolkEntity npc) {
        if (QuantumQuest.has(p, "qm.cinderhook")) {
            say(p, npc, "captive.after");
        } else if (!early(p, "qm.cinderhook") && QuantumQuest.has(p, "qt.cinder_chief")) {
            ask(p, npc, "captive.greet", o -> {
                if (o == 0) tell(p, npc, () -> TrailStory.finish(p, "qm.cinderhook"),
                        "captive.1", "captive.2", "captive.3");
            }, "captive.ask", "bye");
        } else {
            say(p, npc, "captive.hush");
        }
    }

    /**
     * Drops a player's pending talk, so a later choose finds nothing and returns.
     */
    static void forget(UUID id) {
        TALKS.remove(id);
    }
}
