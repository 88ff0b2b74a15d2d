package com.melmelix.watcher;

import com.melmelix.cast.CastTalk;
import com.melmelix.npc.Dialogue;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Timed delivery of the Watcher's lines one at a time, with an optional choice at the end.
 *
 * <p>A talk is a sequence of lines, each held on the reading clock (how long it
 * takes to read, per {@link CastTalk#readTicks}), the Watcher holding a pose
 * while it speaks and settling back afterward. The talk ends either by running
 * a task, or by putting a choice in front of the player and waiting for the answer.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WatcherTalk {

    private WatcherTalk() {
    }

    /** One line, and the pose the Watcher holds while it says it (-1 keeps it). */
    public record Line(Component text, int pose) {
        public static Line key(String key, int pose) {
            return new Line(Component.translatable(key), pose);
        }
    }

    private static final class Talk {
        WatcherEntity who;
        List<Line> lines;
        Runnable done;
        Component question;
        List<Component> options;
        IntConsumer chosen;
        double reach = 20.0;
        int index;
        int nextAt;
        int restPose;
        boolean asked;
    }

    /**
     * Keyed by player, so a new talk for the same player replaces the old one without restoring
     * its pose.
     */
    private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();

    /** The numbered lines of one stretch of dialogue, {@code <prefix>.1} upward. */
    public static List<Line> lines(String prefix, int n, int... poses) {
        List<Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            out.add(Line.key(prefix + "." + i,
                    poses.length == 0 ? -1 : poses[Math.min(i - 1, poses.length - 1)]));
        }
        return out;
    }

    /** Deliver {@code lines} to {@code p}, then run {@code done}. */
    public static void play(ServerPlayer p, WatcherEntity who, List<Line> lines, double reach, Runnable done) {
        Talk t = new Talk();
        t.who = who;
        t.lines = List.copyOf(lines);
        t.done = done;
        t.reach = reach;
        start(p, t);
    }

    /** Deliver {@code lines} to {@code p}, then put {@code question} up with its
     *  options and run {@code chosen} with the index picked. */
    public static void ask(ServerPlayer p, WatcherEntity who, List<Line> lines,
                           Component question, List<Component> options, double reach, IntConsumer chosen) {
        Talk t = new Talk();
        t.who = who;
        t.lines = List.copyOf(lines);
        t.question = question;
        t.options = List.copyOf(options);
        t.chosen = chosen;
        t.reach = reach;
        start(p, t);
    }

    private static void start(ServerPlayer p, Talk t) {
        // The pose to return to is taken at start, so an interrupted or replaced talk settles back
        // to it.
        t.restPose = t.who.pose();
        // index -1 with nextAt now makes the first line go out on the next server tick.
        t.index = -1;
        t.nextAt = p.server.getTickCount();
        TALKS.put(p.getUUID(), t);
        t.who.face(p.getEyePosition());
    }

    public static boolean talking(ServerPlayer p) {
        return p != null && TALKS.containsKey(p.getUUID());
    }

    /** Stop delivering to this player (restores the pose). Idempotent. */
    public static void stop(ServerPlayer p) {
        Talk t = p == null ? null : TALKS.remove(p.getUUID());
        if (t != null && t.who.isAlive()) t.who.pose(t.restPose);
    }

    /** The player's answer to the question. */
    static void chose(ServerPlayer p, WatcherEntity who, int option) {
        Talk t = TALKS.get(p.getUUID());
        // Answers are ignored unless they come from the same Watcher, after the question is shown
        // and with a choice handler present.
        if (t == null || t.who != who || !t.asked || t.chosen == null) return;
        if (option < 0 || option >= t.options.size()) return;
        // Removed before the callback so the callback can start a new talk for this player.
        TALKS.remove(p.getUUID());
        who.pose(t.restPose);
        t.chosen.accept(option);
    }

    /** The player skipped: the current line ends early and the next follows a
     *  couple of ticks later. */
    static void skipped(ServerPlayer p, WatcherEntity who) {
        Talk t = TALKS.get(p.getUUID());
        if (t == null || t.who != who || t.asked) return;
        // min keeps an earlier pending time; skipping never delays a line.
        t.nextAt = Math.min(t.nextAt, p.server.getTickCount() + 2);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TALKS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Iterates a snapshot because entries are removed here and done or chosen callbacks may
        // add new talks.
        for (var e : List.copyOf(TALKS.entrySet())) {
            Talk t = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // The player left, the Watcher is gone, or they walked out of reach:
            // drop the talk quietly.
            if (p == null || !t.who.isAlive() || p.level() != t.who.level()
                    || p.distanceToSqr(t.who) > t.reach * t.reach) {
                TALKS.remove(e.getKey());
                if (t.who.isAlive()) t.who.pose(t.restPose);
                continue;
            }
            // Once asked, the talk waits here until chose() removes it or the player leaves reach.
            if (t.asked || now < t.nextAt) continue;

            t.index++;
            if (t.index < t.lines.size()) {
                Line l = t.lines.get(t.index);
                int ticks = CastTalk.readTicks(l.text());
                if (l.pose() >= 0) t.who.pose(l.pose());
                t.who.face(p.getEyePosition());
                // The bubble stays 10 ticks longer than the line's slot, so it overlaps briefly
                // with the next line.
                Dialogue.say(p, t.who, l.text(), ticks + 10);
                t.nextAt = now + ticks;
            } else if (t.question != null) {
                t.asked = true;
                Dialogue.show(p, t.who, t.question, t.options);
            } else {
                // Removed before done runs so done can start another talk; its exceptions are
                // logged so the remaining talks still tick.
                TALKS.remove(e.getKey());
                t.who.pose(t.restPose);
                if (t.done != null) {
                    try {
                        t.done.run();
                    } catch (RuntimeException ex) {
                        LogUtils.getLogger().error("Infinity Bound: a Watcher talk's end failed", ex);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Talk t = TALKS.remove(event.getEntity().getUUID());
        if (t != null && t.who.isAlive()) t.who.pose(t.restPose);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        TALKS.clear();
    }
}
