/*
 * Registers the chrono turret's entity renderer during client-side mod-bus setup, pairing the
 * registered entity type with a TurretRenderer factory; the class holds only this static handler.
 */
package com.melmelix.quantum.turret.client;

import com.melmelix.quantum.turret.TurretRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side wiring for the chrono turret: registers its entity renderer.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TurretClient {

    private TurretClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The registry entry is resolved here, inside the event, because the entity type must
        // already be registered by the time renderers are registered.
        e.registerEntityRenderer(TurretRegistry.CHRONO_TURRET.get(), TurretRenderer::new);
    }
}
