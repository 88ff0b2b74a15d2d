/*
 * Registers BeamNpcRenderer for the BEAM_NPC entity type during the client-only mod-bus renderer
 * event, so the entity gets a renderer only on the client.
 */
package com.melmelix.npc.beam.client;

import com.melmelix.npc.beam.BeamNpcs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client wiring: the player-shaped renderer for the beam dummy. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeamNpcClient {

    private BeamNpcClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // BEAM_NPC.get() is resolved at this point, when the event fires, and not when the class
        // loads.
        event.registerEntityRenderer(BeamNpcs.BEAM_NPC.get(), BeamNpcRenderer::new);
    }
}
