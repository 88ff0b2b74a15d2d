package com.melmelix.cinema;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server senders for title beats. {@link #show} types the title out;
 * {@link #card} is a title card, shown whole and faded in and out (sent
 * with negative ticks, see {@link CinemaNetwork.TitleMsg}).
 */
public final class TitleCard {

    private TitleCard() {}

    /** A typed title with its subtitle, held for {@code ticks}. */
    public static void show(ServerPlayer p, Component title, Component subtitle, int ticks) {
        CinemaNetwork.send(p, new CinemaNetwork.TitleMsg(title, subtitle, Math.max(1, ticks)));
    }

    /** A title card with its subtitle, held for {@code ticks}. */
    public static void card(ServerPlayer p, Component title, Component subtitle, int ticks) {
        CinemaNetwork.send(p, new CinemaNetwork.TitleMsg(title, subtitle, -Math.max(1, ticks)));
    }
}
