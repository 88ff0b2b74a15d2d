/*
 * Registers, on the client mod event bus, the renderers for the two deploy entity types: region
 * pods get HbRegionPodRenderer and drop pods get HbDropPodRenderer, each built from the renderer
 * context.
 */
package com.melmelix.ironman.hulkbuster.deploy.client;

import com.melmelix.ironman.hulkbuster.deploy.HbDeployRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HbDeployClient {

    private HbDeployClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HbDeployRegistry.REGION_POD.get(), HbRegionPodRenderer::new);
        event.registerEntityRenderer(HbDeployRegistry.DROP_POD.get(), HbDropPodRenderer::new);
    }
}
