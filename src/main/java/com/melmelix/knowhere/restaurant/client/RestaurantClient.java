/*
 * Binds PlateRenderer to the PLATE entity type on the client's mod event bus, so plate entities
 * are drawn; the class holds no state.
 */
package com.melmelix.knowhere.restaurant.client;

import com.melmelix.knowhere.restaurant.JemiahRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only entity renderer registration for the restaurant, kept out of
 *  the common `JemiahRegistry`. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RestaurantClient {

    private RestaurantClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // PlateRenderer::new is only a factory, and the game builds the renderer later from its
        // context.
        event.registerEntityRenderer(JemiahRegistry.PLATE.get(), PlateRenderer::new);
    }
}
