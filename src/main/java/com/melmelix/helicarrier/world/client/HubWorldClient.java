/*
 * Registers the client-only parts of the hub world on the mod event bus: a sky effects object
 * under the helicarrier id, and the renderer for the rotor block entity type.
 */
package com.melmelix.helicarrier.world.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.helicarrier.world.HubWorldRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** Client halves of the hub world: sky and block entity renderer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HubWorldClient {

    private HubWorldClient() {}

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent e) {
        e.register(MelmeLixMod.id("helicarrier"), new HelicarrierSky());
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference acts as the provider, so the game builds a HubRotorRenderer
        // from the context it hands over.
        e.registerBlockEntityRenderer(HubWorldRegistry.ROTOR_BE.get(), HubRotorRenderer::new);
    }
}
