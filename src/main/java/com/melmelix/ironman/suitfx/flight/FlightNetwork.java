/*
 * Registers the three suit flight payload types when the mod bus fires payload registration, and
 * hands each received packet to its receiver on the main game thread. The two client-bound
 * payloads go to the replaceable static consumers, whose defaults silently drop packets until the
 * client side installs its own; the server-bound action goes straight to SuitFlight.action.
 */
package com.melmelix.ironman.suitfx.flight;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the suit flight payloads and routes them to their receivers.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class FlightNetwork {

    /** Client flight-state receiver, replaced by the client side. */
    public static Consumer<FlightPayloads.FlightState> clientReceive = p -> { };
    /** Client nose-dive receiver, replaced by the client side. */
    public static Consumer<FlightPayloads.NoseDiveState> noseReceive = p -> { };

    private FlightNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar reg = event.registrar("suitflight1");
        reg.playToClient(FlightPayloads.FlightState.TYPE, FlightPayloads.FlightState.CODEC,
                (p, c) -> c.enqueueWork(() -> clientReceive.accept(p)));
        reg.playToClient(FlightPayloads.NoseDiveState.TYPE, FlightPayloads.NoseDiveState.CODEC,
                (p, c) -> c.enqueueWork(() -> noseReceive.accept(p)));
        reg.playToServer(FlightPayloads.FlightAction.TYPE, FlightPayloads.FlightAction.CODEC,
                (FlightPayloads.FlightAction p, IPayloadContext c) -> c.enqueueWork(() -> {
                    Player who = c.player();
                    // Only a server player can act here; any other player the context reports is
                    // ignored without a reply.
                    if (who instanceof ServerPlayer sp) SuitFlight.action(sp, p.action(), p.value());
                }));
    }
}
