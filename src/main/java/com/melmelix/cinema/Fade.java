package com.melmelix.cinema;

import com.melmelix.bossfight.Cutscenes;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Server-side fade choreography. Two jobs here:
 *
 * <ol>
 *   <li><b>Timed server actions</b> behind the veil. {@link #fade} holds
 *       the players for the whole fade, sends a
 *       {@link CinemaNetwork.FadeMsg FadeMsg}, and schedules the action
 *       for when the screen is fully black at the end of the {@code out}
 *       beat.</li>
 *   <li>A tiny server-tick task queue that runs those actions.</li>
 * </ol>
 *
 * @see Cutscenes#hold
 */
@EventBusSubscriber(modid = "melmelix")
public final class Fade {

    private Fade() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    // ---- fade presets (rgb is the veil color) ----

    /** Pure black: the portal veil. */
    public static final int BLACK = 0x000000;
    /** Pale ice blue. */
    public static final int ICE = 0xCFEFFF;

    /**
     * Play a fade on every given player, run {@code atBlack} on the
     * server thread as soon as the screen is fully black ({@code out}
     * ticks from now), and hold the players through
     * {@code out + hold + in} ticks. If {@code out} is 0 or no connected
     * player was given, {@code atBlack} runs immediately.
     *
     * @param out fade-out duration in ticks (to opaque)
     * @param hold ticks held fully opaque
     * @param in fade-in duration in ticks (back to clear)
     * @param rgb veil color ({@link #BLACK}, {@link #ICE}, ...)
     * @param atBlack run at peak opacity, may be null for a fade-only beat
     */
    public static void fade(Collection<ServerPlayer> players, int out, int hold,
            int in, int rgb, Runnable atBlack) {
        out = Math.max(0, out);
        hold = Math.max(0, hold);
        in = Math.max(0, in);
        MinecraftServer server = null;
        for (ServerPlayer p : players) {
            if (p == null || p.hasDisconnected()) continue;
            server = p.server;              // any one is on the one server
            CinemaNetwork.send(p, new CinemaNetwork.FadeMsg(out, hold, in, rgb));
            Cutscenes.hold(p, out + hold + in);
        }
        if (atBlack == null) return;
        if (out == 0 || server == null) { run(atBlack); return; }
        TASKS.add(new Task(server.getTickCount() + out, atBlack));
    }

    /** The portal fade: 1s out, 1s black, 1.25s in, pure black. */
    public static void black(Collection<ServerPlayer> players, Runnable atBlack) {
        fade(players, 20, 20, 25, BLACK, atBlack);
    }

    /**
     * Hold the given players for {@code ticks} without any fade.
     */
    public static void holdThrough(Collection<ServerPlayer> players, int ticks) {
        for (ServerPlayer p : players) {
            if (p == null || p.hasDisconnected()) continue;
            Cutscenes.hold(p, ticks);
        }
    }

    /** Faults never propagate: a throwing action must not wedge the drain or the tick handler. */
    private static void run(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOGGER.error("Infinity Bound: a story transition failed at black", e);
        }
    }

    // ---- tiny server-tick task queue ----
    //
    // Enqueue time is now() + delay; due entries run in enqueue order the
    // tick the clock reaches them and never repeat. Server-stop clears the
    // queue so nothing scheduled in one world fires into the next.

    private record Task(int at, Runnable run) {}

    private static final List<Task> TASKS = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) return;
        int now = event.getServer().getTickCount();
        List<Task> due = null;
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            Task t = TASKS.get(i);
            if (now >= t.at()) {
                if (due == null) due = new ArrayList<>(2);
                due.add(0, t);                   // keep enqueue order among siblings
                TASKS.remove(i);
            }
        }
        if (due != null) {
            for (Task t : due) run(t.run());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
    }
}
