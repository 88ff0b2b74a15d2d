/*
 * Hooks the war sets into the client through the mod event bus, on the client side only. The
 * renderer event binds the chamber block entity type to its renderer and registers the vehicle
 * art, and client setup installs the chamber effect tick into a static hook on the block entity.
 */
package com.melmelix.flashback.sets.war.client;

import com.melmelix.flashback.sets.war.VitaRayChamberBlockEntity;
import com.melmelix.flashback.sets.war.WarSetsRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client wiring for the war sets: the chamber renderer, vehicle art and chamber effects. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WarSetsClient {
    private WarSetsClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(WarSetsRegistry.CHAMBER_BE.get(),
                VitaRayChamberRenderer::new);
        WarVehicleArt.registerAll();
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        VitaRayChamberBlockEntity.clientFx = ChamberFx::tick;
    }
}
