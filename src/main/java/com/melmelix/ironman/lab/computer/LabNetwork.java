/*
 * Registers the lab computer's two payload types on the mod event bus under the registrar version
 * "labcomputer1". State snapshots flow from server to client and are handed to the replaceable
 * clientReceive hook. Desktop actions flow from client to server and go to LabDesktop.handle with
 * the sending player. Both handlers defer their work with enqueueWork, so it runs on the main
 * thread rather than the network thread.
 */
package com.melmelix.ironman.lab.computer;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payload registration + routing, registered on the mod bus. The client-side
 * handling goes through {@link #clientReceive}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class LabNetwork {

    /** Invoked on the client with each inbound state snapshot. */
    public static Consumer<LabStatePayload> clientReceive = payload -> {};

    private LabNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("labcomputer1");
        registrar.playToClient(LabStatePayload.TYPE, LabStatePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientReceive.accept(payload)));
        registrar.playToServer(LabActionPayload.TYPE, LabActionPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Actions from a sender that is not a ServerPlayer are dropped silently.
                    if (context.player() instanceof ServerPlayer player) LabDesktop.handle(player, payload);
                }));
    }
}
