/*
 * Attaches a ThrusterJetLayer to the client's player renderers while entity renderer layers are
 * being registered on the mod bus. It does this once for each player model type that the event
 * reports.
 */
package com.melmelix.ironman.suitfx.flight.client;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Subscribes client assets on the mod bus: every rendered player gets the jet layer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlightClientSetup {

    private FlightClientSetup() {}

    @SubscribeEvent
    public static void addLayers(final EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // getSkin can return something other than a PlayerRenderer, or null. The pattern match
            // is false in both cases, so those entries get no layer.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new ThrusterJetLayer(renderer));
            }
        }
    }
}
