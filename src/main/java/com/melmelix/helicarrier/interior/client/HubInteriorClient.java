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
    /**
     * Holds only the static event handler; never instantiated.
     */
    private HubInteriorClient() {}

    /**
     * Runs once, on the client, during renderer registration. The block-entity types must already
     * be registered when this event fires, since each one is read with get().
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw BlockEntityType cast lets these registrations compile without checking each
        // renderer's type parameters against its registered entry.
        event.registerBlockEntityRenderer((BlockEntityType) HubInteriorRegistry.DISPLAY_BE.get(), HubDisplayRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) HubInteriorRegistry.HOLOTABLE_BE.get(), HolotableRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) HubInteriorRegistry.CRYO_BE.get(), CryoChamberRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) HubInteriorRegistry.PEDESTAL_BE.get(), VaultPedestalRenderer::new);
    }
}
