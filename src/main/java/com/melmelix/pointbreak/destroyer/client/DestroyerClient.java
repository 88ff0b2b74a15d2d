/*
 * Registers client rendering for the Destroyer on the mod event bus: it binds the Destroyer and
 * prop entity types to their renderer constructors, then adds one ThorEyesLayer to the renderer of
 * each player skin.
 */
package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.pointbreak.destroyer.DestroyerRegistry;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client registrar: the Destroyer's entity renderers and the Thor eyes layer on every
 * player renderer.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DestroyerClient {

    private DestroyerClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DestroyerRegistry.DESTROYER.get(), DestroyerRenderer::new);
        event.registerEntityRenderer(DestroyerRegistry.PROP.get(), PropRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            // The pattern match skips any skin renderer that is not a PlayerRenderer, so the layer
            // is only added where the cast holds.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new ThorEyesLayer(renderer));
            }
        }
    }
}
