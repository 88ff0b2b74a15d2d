package com.melmelix.siege;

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
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Timed talk between a siege actor and a player: lines are said one at a
 * time, each held for its reading time, and an optional question closes the
 * talk. Walking out of reach, leaving the level or the actor dying ends it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SiegeTalk
{
    private SiegeTalk() {}

    /** One spoken line: the words and the pose they are said in ({@code -1}
     *  keeps the current pose). */
    public record Line(Component text, int pose)
    {
        public static Line key(String key, int pose, Object... args)
        {
            return new Line(Component.translatable(key, args), pose);
        }
    }

    /**
     * Talk state is touched from event handlers on the server thread; the map is concurrent but a
     * Talk's fields are not guarded.
     */
    private static final class Talk
    {
        SiegeActorEntity who;
        List<Line> lines;
        Runnable done;
        Component question;
        List<Component> options;
        IntConsumer chosen;
        double reach = 14.0D;
        int index;
        int nextAt;
        int restPose;
        boolean asked;
    }

    /**
     * Keyed by player, so a new talk for a player replaces any running one without restoring that
     * talk's actor pose.
     */
    private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();

    /** Lines {@code prefix.1} to {@code prefix.n}; the last pose given repeats. */
    public static List<Line> lines(String prefix, int n, int... poses)
    {
        var out = new ArrayList<Line>(n);
        for (var i = 1; i <= n; i++)
            out.add(Line.key(prefix + "." + i, poses.length == 0 ? -1 : poses[Math.min(i - 1, poses.length - 1)]));
        return out;
    }

    /** Speaks every line in order, then runs {@code done}. */
    public static void play(ServerPlayer p, SiegeActorEntity who, List<Line> lines, double reach, Runnable done)
    {
        var t = new Talk();
        t.who = who;
        t.lines = List.copyOf(lines);
        t.done = done;
        t.reach = reach;
        start(p, t);
    }

    /** Speaks every line, then shows the question; {@code chosen} gets the
     *  picked option. A talk that ends early never calls it. */
    public static void ask(ServerPlayer p, SiegeActorEntity who, List<Line> lines,
                           Component question, List<Component> options, double reach, IntConsumer chosen)
    {
        var t = new Talk();
        t.who = who;
        t.lines = List.copyOf(lines);
        t.question = question;
        t.options = List.copyOf(options);
        t.chosen = chosen;
        t.reach = reach;
        start(p, t);
    }

    private static void start(ServerPlayer p, Talk t)
    {
        // The pose at the start is restored whenever the talk ends, however it ends.
        t.restPose = t.who.pose();
        // Starting at -1 with nextAt now makes the next tick advance to the first line at once.
        t.index = -1;
        t.nextAt = p.server.getTickCount();
        TALKS.put(p.getUUID(), t);
        t.who.lookAt(p.getEyePosition());
    }

    public static boolean talking(ServerPlayer p)
    {
        return p != null && TALKS.containsKey(p.getUUID());
    }

    /** Whether the player is in a talk with this actor. */
    public static boolean talkingTo(ServerPlayer p, SiegeActorEntity who)
    {
        var t = p == null ? null : TALKS.get(p.getUUID());
        return t != null && t.who == who;
    }

    /** Ends the player's talk and puts the actor back in its resting pose. */
    public static void stop(ServerPlayer p)
    {
        var t = p == null ? null : TALKS.remove(p.getUUID());
        if (t != null && t.who.isAlive()) t.who.pose(t.restPose);
    }

    /** Answers the open question. */
    static void chose(ServerPlayer p, SiegeActorEntity who, int option)
    {
        var t = TALKS.get(p.getUUID());
        // Only the open question of a talk with this actor is answered; stale or repeated answers
        // do nothing.
        if (t == null || t.who != who || !t.asked || t.chosen == null) return;
        if (option < 0 || option >= t.options.size()) return;
        // Removed before the callback so the callback may start a new talk for the same player.
        TALKS.remove(p.getUUID());
        who.pose(t.restPose);
        t.chosen.accept(option);
    }

    /** Brings the next line forward to at most two ticks away. */
    static void skipped(ServerPlayer p, SiegeActorEntity who)
    {
        var t = TALKS.get(p.getUUID());
        if (t == null || t.who != who || t.asked) return;
        // Min keeps a skip from ever delaying a line already due sooner.
        t.nextAt = Math.min(t.nextAt, p.server.getTickCount() + 2);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event)
    {
        if (TALKS.isEmpty()) return;
        var server = event.getServer();
        var now = server.getTickCount();
        // A snapshot, since entries are removed and callbacks may add talks during the loop.
        for (var e : List.copyOf(TALKS.entrySet()))
        {
            var t = e.getValue();
            var p = server.getPlayerList().getPlayer(e.getKey());
            // Out of reach, gone or in another level: the talk ends.
            if (p == null || !t.who.isAlive() || p.level() != t.who.level()
                    || p.distanceToSqr(t.who) > t.reach * t.reach)
            {
                TALKS.remove(e.getKey());
                if (t.who.isAlive()) t.who.pose(t.restPose);
                continue;
            }
            // Once the question is shown the talk waits only for chose or for the player to leave.
            if (t.asked || now < t.nextAt) continue;
            t.index++;
            if (t.index < t.lines.size())
            {
                var l = t.lines.get(t.index);
                var read = CastTalk.readTicks(l.text());
                if (l.pose() >= 0) t.who.pose(l.pose());
                t.who.lookAt(p.getEyePosition());
                // The line stays on screen 10 ticks past its reading time so it overlaps the next
                // line's arrival.
                Dialogue.say(p, t.who, l.text(), read + 10);
                t.nextAt = now + read;
                continue;
            }
            if (t.question != null)
            {
                t.asked = true;
                Dialogue.show(p, t.who, t.question, t.options);
            }
            else
            {
                TALKS.remove(e.getKey());
                t.who.pose(t.restPose);
                if (t.done != null)
                {
                    // A failing callback is logged so it cannot stop the remaining talks from
                    // ticking this tick.
                    try { t.done.run(); }
                    catch (RuntimeException ex) { LogUtils.getLogger().error("Infinity Bound: a siege talk's end failed", ex); }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Logout drops the talk and puts the actor back in its resting pose.
        var t = TALKS.remove(event.getEntity().getUUID());
        if (t != null && t.who.isAlive()) t.who.pose(t.restPose);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event)
    {
        // Talks hold entity references, so they are cleared rather than carried into a later
        // server.
        TALKS.clear();
    }
}
