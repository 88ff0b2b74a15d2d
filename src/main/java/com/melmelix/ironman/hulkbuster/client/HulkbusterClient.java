package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client wiring: hand each client router its handler (the server never loads this class, so none of
 *  the rendering or input code can ever be reachable there). */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HulkbusterClient {
    private HulkbusterClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The handlers are installed at client setup. A packet arriving before then finds these
        // fields as HulkbusterNet left them.
        HulkbusterNet.pilot = HulkbusterPilotClient::receivePilot;
        HulkbusterNet.action = HulkbusterPilotClient::receiveAction;
        HulkbusterNet.fx = HulkbusterFx::receive;
        HulkbusterNet.appState = HulkbusterApp::receive;
        HulkbusterNet.hold = HbHoldClient::receive;

        // Lets shared code ask whether the local player is piloting.
        HulkbusterPilot.clientPiloting = HulkbusterPilotClient::piloting;
        // Client-side hand effects, wired after the packet handlers.
        HbHandFx.wire();
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both registry entries must already be registered when this event fires, since get() is
        // called here.
        event.registerEntityRenderer(HulkbusterRegistry.HULKBUSTER.get(), HulkbusterRenderer::new);
        event.registerBlockEntityRenderer(HulkbusterRegistry.GANTRY_BE.get(), HulkbusterGantryRenderer::new);
    }
}
