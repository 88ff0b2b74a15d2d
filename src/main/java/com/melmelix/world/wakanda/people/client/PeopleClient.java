/*
 * Client-side only, on the mod event bus: when the game asks for entity renderers and model
 * layers, binds each inhabitant entity type to its renderer and registers the two garb model
 * layers.
 */
package com.melmelix.world.wakanda.people.client;

import com.melmelix.world.wakanda.people.PeopleRegistry;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Entity renderers for the inhabitants, registered on the MOD bus. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PeopleClient {
    private PeopleClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The three humanoid inhabitant types share one renderer.
        event.registerEntityRenderer(PeopleRegistry.CITIZEN.get(), CitizenRenderer::new);
        event.registerEntityRenderer(PeopleRegistry.ROYAL_GUARD.get(), CitizenRenderer::new);
        event.registerEntityRenderer(PeopleRegistry.TRIBE_SOLDIER.get(), CitizenRenderer::new);
        // The spear entity gets its own renderer, which draws the spear item instead of a humanoid
        // model.
        event.registerEntityRenderer(PeopleRegistry.SPEAR.get(), ThrownSpearRenderer::new);
    }

    /** Wide and slim garb layer definitions. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer is built from a supplier, and the boolean passed to GarbModel.create picks
        // the slim model for SLIM and the wide one for WIDE.
        event.registerLayerDefinition(GarbModel.WIDE, () -> GarbModel.create(false));
        event.registerLayerDefinition(GarbModel.SLIM, () -> GarbModel.create(true));
    }
}
