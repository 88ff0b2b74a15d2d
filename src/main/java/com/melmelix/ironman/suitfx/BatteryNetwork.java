/*
 * Registers the battery Sync payload as server-to-client, so each packet reaches
 * AbilityBattery.receive on the client's main thread with the current game time as its prediction
 * anchor.
 */
package com.melmelix.ironman.suitfx;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payload registration for the battery HUD sync. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class BatteryNetwork {
    private BatteryNetwork() { }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("suitbattery2");
        // With no client player yet, the sync is anchored at game time 0 instead.
        r.playToClient(AbilityBattery.Sync.TYPE, AbilityBattery.Sync.CODEC, (pl, ctx) -> ctx.enqueueWork(() -> AbilityBattery.receive(pl, ctx.player() == null ? 0L : ctx.player().level().getGameTime())));
    }
}
