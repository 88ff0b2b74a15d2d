/*
 * Links the mod's entities to their renderers when the mod bus fires renderer events: three entity
 * types each get a renderer factory, and the one model layer gets its definition.
 */
package com.melmelix.mischief.chitauri.client;

import com.melmelix.mischief.chitauri.ChitauriRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
* Client-only wiring — loads only on the physical client, so the dedicated
* server never touches a renderer or a layer definition.
*/
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChitauriClient {

   /**
    * The class holds only static event handlers, which the subscriber annotation registers without
    * an instance.
    */
   private ChitauriClient() {
   }

   @SubscribeEvent
   public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
      event.registerEntityRenderer(ChitauriRegistry.CHITAURI.get(), ChitauriRenderer::new);

      event.registerEntityRenderer(ChitauriRegistry.LEVIATHAN.get(), LeviathanRenderer::new);

      event.registerEntityRenderer(ChitauriRegistry.SHOT.get(), ChitauriShotRenderer::new);
   }

   @SubscribeEvent
   public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
      // Passing a method reference means the layer is built when the event asks for it.
      event.registerLayerDefinition(ChitauriModel.LAYER, ChitauriModel::createLayer);
   }
}
