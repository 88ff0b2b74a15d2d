/*
 * Listens on the mod bus and is only registered in the client distribution, so the renderer
 * reference stays off a dedicated server; the renderer event binds the survivor type to a factory
 * that builds a ChitauriRenderer from the context.
 */
package com.melmelix.mischief.wreck.client;

import com.melmelix.mischief.chitauri.client.ChitauriRenderer;
import com.melmelix.mischief.wreck.WreckRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side wiring for the Chitauri wreck: renders the survivor with the
 * Chitauri renderer.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WreckClient {

    private WreckClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WreckRegistry.SURVIVOR.get(), ChitauriRenderer::new);
    }
}
