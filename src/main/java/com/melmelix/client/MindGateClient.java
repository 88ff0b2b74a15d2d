/*
 * Registers, on the client side only and on the mod event bus, the renderer for the Mind Gate
 * portal block entity.
 */
package com.melmelix.client;

import com.melmelix.westview.MindGateRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only setup for the Mind Gate: the portal renderer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MindGateClient {

    /**
     * The private constructor blocks instances, since the class holds only the static event
     * handler.
     */
    private MindGateClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MindGateRegistry.PORTAL_BE, MindGatePortalRenderer::new);
    }
}
