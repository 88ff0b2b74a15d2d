package com.melmelix.rider.lucifer.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.lucifer.Lucifer;
import com.melmelix.rider.lucifer.LuciferEntity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only Lucifer plumbing: entity renderer registration and the
 * perf-gate hookup for {@link LuciferEntity}.
 *
 * <p>{@code value = CLIENT} keeps this class out of dedicated-server loading.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LuciferClient {
    private LuciferClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The provider runs once per renderer rebuild, so each reload bakes a fresh model layer.
        event.registerEntityRenderer(Lucifer.LUCIFER.get(), LuciferRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The client performance settings gate the entity's particle work.
        LuciferEntity.particleBudget = LowPerf::particles;
        // Suppliers rather than values, so the entity reads the current setting each time instead
        // of a snapshot.
        LuciferEntity.lowPerf = LowPerf::on;
    }
}
