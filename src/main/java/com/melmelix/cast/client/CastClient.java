/*
 * Client-only mod-bus hook that, when entity renderers are registered, binds the cast entity type
 * from CastRegistry to CastRenderer so cast NPCs can be drawn; dedicated servers never load it.
 */
package com.melmelix.cast.client;

import com.melmelix.cast.CastRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CastClient {
    private CastClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CastRegistry.CAST.get(), CastRenderer::new);
    }
}
