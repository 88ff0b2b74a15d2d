/*
 * Client-only mod-bus listener that hands the game the martian renderer and the model layer that
 * renderer needs.
 */
package com.melmelix.space.mars.people.client;

import com.melmelix.space.mars.people.MarsPeopleRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MartianClient {

    private MartianClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MarsPeopleRegistry.MARTIAN.get(), MartianRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The constructor of MartianRenderer bakes MartianModel.LAYER. Without this definition,
        // the model cannot be built when the renderer is created.
        event.registerLayerDefinition(MartianModel.LAYER, MartianModel::createLayer);
    }
}
