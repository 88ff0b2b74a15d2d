package com.melmelix.quantum.realm.fauna.client;

import com.melmelix.quantum.realm.fauna.FaunaRegistry;
import com.melmelix.quantum.realm.fauna.FaunaSpecies;
import com.melmelix.quantum.realm.fauna.FaunaTable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers every beast's renderer and model layer on the client. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FaunaClient {

    private FaunaClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each species gets its own renderer, and the lambda captures that species so the renderer
        // is built with it.
        for (FaunaSpecies s : FaunaTable.ALL) {
            event.registerEntityRenderer(FaunaRegistry.TYPES.get(s.id()).get(),
                    context -> new FaunaRenderer(context, s));
        }
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Layer locations here must match the ones FaunaRenderer bakes through FaunaModel.layer,
        // or baking that species fails at renderer construction.
        for (FaunaSpecies s : FaunaTable.ALL) {
            event.registerLayerDefinition(FaunaModel.layer(s), () -> FaunaModel.createLayer(s));
        }
    }
}
