package com.melmelix.cast;

import com.melmelix.lostintime.Pacing;
import com.melmelix.lostintime.StoryHold;
import com.melmelix.npc.Dialogue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side scene choreography for cast NPCs.
 *
 * <p>A scene is a line list the server walks one {@link Dialogue} plate at a
 * time, one player at a time, cancelled when the player dies, leaves the
 * level or walks out of reach.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CastTalk {
    private CastTalk() {}

    /** One line of a scene and how long it stays up. */
    public record Line(Component text, int ticks) {
        public static Line of(Component text) {
            return new Line(text, readTicks(text));
        }

        public static Line key(String key, Object... args) {
            return of(Component.translatable(key, args));
        }
    }

    /** How long players get to read a line. */
    public static int readTicks(Component text) {
        return Pacing.readTicks(text);
    }

    /** A scripted scene or an interactive beat — same machine, two endings. */
    private static final class Talk {
        final CastEntity who;
        final List<Line> lines;
        final Runnable done;
        /** Non-null = interactive: lines, then a question + options plate. */
        final Component question;
        final List<Component> options;
        final double reach;
        int index;
        int nextAt;
        Talk(CastEntity who, List<Line> lines, Runnable done,
             Component question, List<Component> options, double reach) {
            this.who = who; this.lines = lines; this.done = done;
            this.question = question; this.options = options; this.reach = reach;
        }
    }

    private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();

    /**
     * Walk a scripted scene one plate at a time, then run {@code done}.
     * Walking away cancels — and cancels {@code done} too: the scene cannot
     * finish for a player who left.
     */
    public static void play(ServerPlayer p, CastEntity who, List<Line> lines, Runnable done) {
        start(p, new Talk(who, List.copyOf(lines), done, null, List.of(), 12.0));
    }

    /**
     * A short interactive beat: the same line walk, then a question and its
     * options shown as one plate from the same speaker.
     */
    public static void ask(ServerPlayer p, CastEntity who, List<Line> lines,
                           Component question, List<Component> options) {
        start(p, new Talk(who, List.copyOf(lines), null, question, List.copyOf(options), 12.0));
    }

    private static void start(ServerPlayer p, Talk t) {
        if (p == null || t.who == null || p.server == null) return;
        // Starting a new scene replaces any scene already running for this player, without running
        // its done and without releasing its hold.
        TALKS.put(p.getUUID(), t);
        // Setting nextAt to now and stepping at once shows the first line on the same tick the
        // scene starts.
        t.nextAt = p.server.getTickCount();
        step(p, t, p.server.getTickCount());
    }

    public static boolean talking(ServerPlayer p) {
        return p != null && TALKS.containsKey(p.getUUID());
    }

    /** True only for the scene that owns this presentation. */
    public static boolean talkingTo(ServerPlayer p, CastEntity who) {
        Talk t = p == null ? null : TALKS.get(p.getUUID());
        return t != null && t.who == who;
    }

    /** Cancel early. Does not run {@code done}. */
    public static void stop(ServerPlayer p) {
        if (p == null) return;
        Talk t = TALKS.remove(p.getUUID());
        if (t != null && story(t.who)) StoryHold.release(p);
    }

    /** Roles whose scene lines hold the player through {@link StoryHold}. */
    private static final Set<CastRole> STORY = EnumSet.of(
        CastRole.DIRECTOR, CastRole.RECRUITER, CastRole.PILOT, CastRole.SHOPKEEPER,
        CastRole.ESCORT, CastRole.ENGINEER, CastRole.OFFICIAL, CastRole.SCIENTIST_1943,
        CastRole.NURSE, CastRole.SOLDIER_1943, CastRole.GENERAL, CastRole.DRIVER,
        CastRole.CIVILIAN_1943, CastRole.PRISONER, CastRole.RED_SKULL, CastRole.SUPER_SOLDIER);

    static boolean story(CastEntity who) {
        return who != null && STORY.contains(who.role());
    }

    /** Bring the next line forward to the next tick. */
    static void skip(ServerPlayer p, CastEntity who) {
        Talk t = TALKS.get(p.getUUID());
        if (t == null || t.who != who || p.server == null) return;
        // min keeps an already-earlier due time; the next line appears on the next server tick at
        // the latest.
        t.nextAt = Math.min(t.nextAt, p.server.getTickCount() + 1);
    }

    /** @return false when the scene just ended. */
    private static boolean step(ServerPlayer p, Talk t, int now) {
        // Returning early keeps a line on screen until its time runs out; skip only lowers nextAt,
        // it never delays it.
        if (now < t.nextAt) return true;
        if (t.index < t.lines.size()) {
            Line l = t.lines.get(t.index++);
            Dialogue.say(p, t.who, l.text(), l.ticks());
            if (story(t.who)) StoryHold.line(p, l.ticks());
            // The next line is due once this one's read time has passed, so lines never overlap.
            t.nextAt = now + l.ticks();
            /* Keep the NPC attending the player a second past the line. */
            t.who.attend(p, l.ticks() + 20);
            return true;
        }
        // Script exhausted: show the question if there is one, otherwise run done.
        if (TALKS.get(p.getUUID()) == t) TALKS.remove(p.getUUID());
        if (story(t.who)) StoryHold.release(p);
        if (t.question != null) {
            Dialogue.show(p, t.who, t.question, t.options);
            t.who.attend(p, 200); /* the plate is just opened — buy room to pick */
        } else if (t.done != null) {
            t.done.run();
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TALKS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Iterates a copy of the keys because step and the cancel branch remove entries while the
        // loop runs.
        List<UUID> ids = new ArrayList<>(TALKS.keySet());
        for (UUID id : ids) {
            Talk t = TALKS.get(id);
            if (t == null) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Cancels on logout, death, NPC removal, a different level, or distance beyond reach;
            // with reach 12, a squared distance over 144 ends the scene.
            if (p == null || !p.isAlive() || t.who.isRemoved()
                    || p.level() != t.who.level()
                    || p.distanceToSqr(t.who) > t.reach * t.reach) {
                TALKS.remove(id);
                /* Ended without finishing: release any hold the scene started. */
                if (p != null && story(t.who)) StoryHold.release(p);
                continue;
            }
            step(p, t, now);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TALKS.remove(event.getEntity().getUUID());
        // Dialogue state is dropped alongside the scene so a returning player starts fresh.
        CastDialogues.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        TALKS.clear();
    }

    /** A cast NPC despawning must not orphan its player's pending scene. */
    public static void forget(CastEntity who) {
        // Removes without releasing StoryHold or running done, so a story scene ended this way
        // leaves its hold to other code.
        Iterator<Talk> it = TALKS.values().iterator();
        while (it.hasNext()) if (it.next().who == who) it.remove();
    }
}
