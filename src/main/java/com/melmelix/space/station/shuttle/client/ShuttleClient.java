/*
 * Wires the shuttle into the client. On the mod bus, it registers the shuttle's renderer and model
 * layer definition. On the game bus, the nested Riders class hides any player whose vehicle is the
 * shuttle.
 */
package com.melmelix.space.station.shuttle.client;

import com.melmelix.space.station.shuttle.LaunchShuttleEntity;
import com.melmelix.space.station.shuttle.ShuttleRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShuttleClient {
    private ShuttleClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer constructor bakes LaunchShuttleModel.LAYER, so it relies on the layer
        // definition registered below.
        event.registerEntityRenderer(ShuttleRegistry.SHUTTLE.get(), LaunchShuttleRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // createLayer is passed as a supplier, so the game calls it itself when it builds layer
        // definitions.
        event.registerLayerDefinition(LaunchShuttleModel.LAYER, LaunchShuttleModel::createLayer);
    }

    /** Hides the player model while riding the shuttle. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Riders {
        private Riders() {}

        @SubscribeEvent
        public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
            // getVehicle is only the direct mount, so a player riding something that itself rides
            // the shuttle is still drawn. The check applies to every player this client renders,
            // not just the local one.
            if (event.getEntity().getVehicle() instanceof LaunchShuttleEntity) {
                event.setCanceled(true);
            }
        }
    }
}
