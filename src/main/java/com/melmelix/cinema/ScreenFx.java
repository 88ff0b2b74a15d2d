package com.melmelix.cinema;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server senders for one player's screen effects: shake, a colour flash and
 * the greyscale toggle. All go over {@link CinemaNetwork}.
 */
public final class ScreenFx {

    private ScreenFx() {}

    /** Shake the player's view for {@code ticks}; the client clamps strength to [0, 4]. */
    public static void shake(ServerPlayer p, int ticks, float strength) {
        CinemaNetwork.send(p, new CinemaNetwork.ShakeMsg(ticks, strength));
    }

    /**
     * Flash the screen {@code rgb}: fully covered at once, then clearing over
     * {@code ticks}. Rides the fade veil with no fade-out and no hold.
     */
    public static void flash(ServerPlayer p, int rgb, int ticks) {
        CinemaNetwork.send(p, new CinemaNetwork.FadeMsg(0, 0, Math.max(1, ticks), rgb));
    }

    /** Desaturate the player's view (true) or restore colour (false). */
    public static void greyscale(ServerPlayer p, boolean on) {
        CinemaNetwork.send(p, new CinemaNetwork.GreyMsg(on));
    }
}
