/*
 * Wires Kit 3 (Judgement) into the mod. `register` passes the mod event bus and container to
 * `JudgementRegistry`, and `moves` adds one `JudgementStare` instance to `RiderMoves`.
 */
package com.melmelix.rider.moves.kit3;

import com.melmelix.rider.judgement.JudgementRegistry;
import com.melmelix.rider.judgement.JudgementStare;
import com.melmelix.rider.moves.RiderMoves;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

/**
 * Kit 3: Judgement.
 */
public final class Kit3 {

    private Kit3() {
    }

    public static void register(IEventBus modBus, ModContainer container) {
        JudgementRegistry.register(modBus, container);
    }

    public static void moves() {
        RiderMoves.register(new JudgementStare());
    }
}
