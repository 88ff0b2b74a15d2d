package com.melmelix.space.station.client;

import com.melmelix.space.station.StationNetwork;
import com.melmelix.space.station.StationRegistry;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only wiring: tab registration, the terminal renderer and the state-packet router. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class StationClient {
    private StationClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration and the packet hook run on the main thread via enqueueWork, since client
        // setup events fire in parallel with other mods.
        event.enqueueWork(() -> {
            StationTabs.register();
            // Until this runs, state packets have no client handler; only after setup can a
            // terminal be opened or refreshed.
            StationNetwork.clientState = StationClient::onState;
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StationRegistry.COMPUTER_BE.get(),
                StationComputerRenderer::new);
    }

    /**
     * Source 0 goes to the station app; otherwise refresh the open terminal
     * for that position in place, or open a new one if asked to.
     */
    private static void onState(StationNetwork.State state) {
        Minecraft mc = Minecraft.getInstance();
        // Source 0 is routed to the station app and never touches the terminal screen, even if one
        // is open.
        if (state.source() == 0) {
            SpaceStationApp.receive(state);
            return;
        }
        // Refresh in place only when the open terminal is for the same block; a state for another
        // position falls through and opens only if it asks to.
        if (mc.screen instanceof StationComputerScreen screen
                && screen.pos().equals(state.pos())) {
            screen.update(state);
        } else if (state.open()) {
            // Replaces whatever screen is open, including a terminal for a different position.
            mc.setScreen(new StationComputerScreen(state));
        }
    }
}
