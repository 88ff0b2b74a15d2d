/*
 * Hooks the workshop arm into client rendering: it registers the block entity renderer. At setup
 * it installs the arm's effect tick and points the bench GUI's carrier lookup at ArmAnimator.
 */
package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.ironman.bench.client.BenchDraw;
import com.melmelix.ironman.workshop.arms.ArmRegistry;
import com.melmelix.ironman.workshop.arms.WorkshopArmBlockEntity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only wiring for the workshop arm.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArmClient {

    private ArmClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ArmRegistry.ARM_BE.get(), WorkshopArmRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The block entity's effect hook is set only on the client, at setup.
        WorkshopArmBlockEntity.fx = ArmFx::tick;
        // The bench GUI draws carried items at the point the arms report.
        BenchDraw.autoCarrier = ArmAnimator::carrier;
    }
}
