/*
 * Registers, on the client mod event bus only, the renderer factories for the folk and Puffnut
 * entity types and the layer definitions their models are built from. The definitions registered
 * in layers supply the geometry that the renderer constructors later fetch with context.bakeLayer.
 */
package com.melmelix.space.civ.client;

import com.melmelix.space.civ.CivRegistry;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client entity renderers + baked layer definitions. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class CivClient {

    private CivClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is called once per renderer reload.
        event.registerEntityRenderer(CivRegistry.FOLK.get(), CivFolkRenderer::new);
        event.registerEntityRenderer(CivRegistry.PUFFNUT.get(), PuffnutRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each LAYER is paired with the static factory that builds its mesh, and every location
        // that CivFolkRenderer or PuffnutRenderer bakes appears in this list.
        event.registerLayerDefinition(VellumiModel.LAYER, VellumiModel::createLayer);
        event.registerLayerDefinition(MurrowModel.LAYER, MurrowModel::createLayer);
        event.registerLayerDefinition(OomraModel.LAYER, OomraModel::createLayer);
        event.registerLayerDefinition(QuillickModel.LAYER, QuillickModel::createLayer);
        event.registerLayerDefinition(PuffnutModel.LAYER, PuffnutModel::createLayer);
    }
}
