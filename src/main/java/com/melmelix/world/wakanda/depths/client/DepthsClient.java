/*
 * Registers VisionBodyRenderer for the depths' vision body entity type when the client mod bus
 * fires renderer registration, and holds no state of its own.
 */
package com.melmelix.world.wakanda.depths.client;

import com.melmelix.world.wakanda.depths.DepthsRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only registration of the depths' entity renderers.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DepthsClient {

    private DepthsClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is stored as the provider, so the game builds each renderer
        // later from its renderer context.
        event.registerEntityRenderer(DepthsRegistry.VISION_BODY.get(), VisionBodyRenderer::new);
    }
}
