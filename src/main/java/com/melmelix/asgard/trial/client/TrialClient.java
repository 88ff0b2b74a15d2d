/*
 * Registers, on the client side only, a renderer factory for each trial entity type and the layer
 * definitions that the two boss models bake. The layer handler matters because the pegasus and
 * Cerberus renderers call bakeLayer with these layer keys in their constructors.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.asgard.trial.TrialRegistry;
import com.melmelix.asgard.trial.fx.client.CometRenderer;
import com.melmelix.asgard.trial.fx.client.TornadoRenderer;
import com.melmelix.pointbreak.jotun.client.FrostHoundRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the trial: entity renderers and model layer definitions.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TrialClient {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private TrialClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is called with the renderer context when renderers are built, not at
        // registration time.
        event.registerEntityRenderer(TrialRegistry.PEGASUS.get(), SpiritPegasusRenderer::new);
        event.registerEntityRenderer(TrialRegistry.CERBERUS.get(), CerberusRenderer::new);
        event.registerEntityRenderer(TrialRegistry.WARRIOR.get(), TrialRenderers.Warrior::new);
        event.registerEntityRenderer(TrialRegistry.SPECTATOR.get(), TrialRenderers.Spectator::new);
        event.registerEntityRenderer(TrialRegistry.FROST_HOUND.get(), FrostHoundRenderer::new);
        event.registerEntityRenderer(TrialRegistry.TORNADO.get(), TornadoRenderer::new);
        event.registerEntityRenderer(TrialRegistry.COMET.get(), CometRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Without this definition, SpiritPegasusRenderer's bakeLayer call would find no model for
        // its layer.
        event.registerLayerDefinition(SpiritPegasusModel.LAYER, SpiritPegasusModel::createLayer);
        event.registerLayerDefinition(CerberusModel.LAYER, CerberusModel::createLayer);
    }
}
