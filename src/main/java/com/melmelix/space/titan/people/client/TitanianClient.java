/*
 * Hooks the Titanian's client rendering into the mod event bus on the client only: one handler
 * binds the entity type to its renderer, the other supplies the model layer that renderer bakes.
 */
package com.melmelix.space.titan.people.client;

import com.melmelix.space.titan.people.TitanPeopleRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TitanianClient {

    private TitanianClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TitanPeopleRegistry.TITANIAN.get(), TitanianRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The renderer bakes this layer in its constructor, so it needs this definition
        // registered.
        event.registerLayerDefinition(TitanianModel.LAYER, TitanianModel::createLayer);
    }
}
