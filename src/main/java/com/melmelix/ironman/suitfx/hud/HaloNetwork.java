package com.melmelix.ironman.suitfx.hud;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Registers the halo's payloads. Client-bound payloads are handed to {@link #clientReceive} and
 * {@link #clientLockBroken}, which the client side sets.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HaloNetwork {

    private HaloNetwork() {
    }

    /**
     * Set by the client to handle scan replies; does nothing by default.
     */
    public static Consumer<HaloPayloads.ScanReply> clientReceive = reply -> {
    };

    /**
     * Set by the client to clear its lock when the server breaks it; does nothing by default.
     */
    public static Runnable clientLockBroken = () -> {
    };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same channel name; payloads under a different name are not
        // exchanged.
        final var registrar = event.registrar("halohud1");

        registrar.playToServer(HaloPayloads.ScanRequest.TYPE, HaloPayloads.ScanRequest.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // A non-ServerPlayer sender is ignored rather than processed.
                    if (context.player() instanceof ServerPlayer player) {
                        HaloScan.handle(player, payload);
                    }
                }));

        registrar.playToServer(HaloPayloads.Lock.TYPE, HaloPayloads.Lock.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        HaloTargeting.handle(player, payload);
                    }
                }));

        registrar.playToClient(HaloPayloads.LockBroken.TYPE, HaloPayloads.LockBroken.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Calls the field at run time, so a handler set by the client after
                    // registration is still used.
                    clientLockBroken.run();
                }));

        registrar.playToClient(HaloPayloads.ScanReply.TYPE, HaloPayloads.ScanReply.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Without a client handler set, replies are dropped by the default no-op.
                    clientReceive.accept(payload);
                }));
    }
}
