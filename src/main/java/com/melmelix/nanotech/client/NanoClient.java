package com.melmelix.nanotech.client;

import com.melmelix.nanotech.NanoRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client glue for nanotech: renderers, and the handler that opens the microscope screen. */
public final class NanoClient {

    private NanoClient() {}

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(NanoRegistry.NANITE_SWARM.get(), NaniteSwarmRenderer::new);
            // Entity and block entity renderers must be registered in this event; doing it
            // elsewhere leaves them without a renderer.
            event.registerBlockEntityRenderer(NanoRegistry.MICROSCOPE_BE.get(), MicroscopeRenderer::new);
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // When the server asks, open the microscope screen for the sent position and known set.
            com.melmelix.nanotech.NanoNetwork.clientScope = data ->
                    net.minecraft.client.Minecraft.getInstance().setScreen(
                            new MicroscopeScreen(data.pos(), data.known()));
        }
    }
}
