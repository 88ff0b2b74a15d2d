/*
 * Registers the sentry entity's renderer and its model layer on the client's mod event bus. The
 * layer must be registered under SentryModel.LAYER, because the renderer's constructor bakes
 * exactly that location.
 */
package com.melmelix.space.adventure.client;

import com.melmelix.space.adventure.AdRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AdClient {

    private AdClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(AdRegistry.SENTRY.get(), SentryRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SentryModel.LAYER, SentryModel::layer);
    }
}
