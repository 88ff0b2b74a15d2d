/*
 * Adds one HellfireTorrent and one SpiritUnleashed to RiderMoves each time moves() runs.
 */
package com.melmelix.rider.moves.kit1;

import com.melmelix.rider.moves.RiderMoves;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

/**
 * Kit 1 server entry: registers Hellfire Torrent and Spirit Unleashed.
 */
public final class Kit1 {
    private Kit1() {}

    /**
     * Takes the mod bus and container but registers nothing on them.
     */
    public static void register(IEventBus modBus, ModContainer container) {}

    public static void moves() {
        RiderMoves.register(new HellfireTorrent());
        RiderMoves.register(new SpiritUnleashed());
    }
}
