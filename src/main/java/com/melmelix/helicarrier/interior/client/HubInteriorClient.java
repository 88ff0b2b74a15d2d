/*
 * Registers on the client-side mod event bus and answers the RegisterRenderers event by binding
 * four block-entity types from HubInteriorRegistry to their renderer constructors. Nothing here
 * runs on a dedicated server.
 */
package com.melmelix.helicarrier.interior.client;

import com.melmelix.helicarrier.interior.HubInteriorRegistry;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the hub interior block-entity renderers: HubDisplayRenderer,
 * HolotableRenderer, CryoChamberRenderer and VaultPedestalRenderer.
 * Registered on the mod bus via the EventBusSubscriber annotation.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HubInteriorClient {
    private HubInteriorClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each registry holder is resolved with get() inside the event. Each constructor reference
        // acts as the factory that receives the renderer provider context.
        event.registerBlockEntityRenderer(HubInteriorRegistry.DISPLAY_BE.get(), HubDisplayRenderer::new);
        event.registerBlockEntityRenderer(HubInteriorRegistry.HOLOTABLE_BE.get(), HolotableRenderer::new);
        event.registerBlockEntityRenderer(HubInteriorRegistry.CRYO_BE.get(), CryoChamberRenderer::new);
        event.registerBlockEntityRenderer(HubInteriorRegistry.PEDESTAL_BE.get(), VaultPedestalRenderer::new);
    }
}
