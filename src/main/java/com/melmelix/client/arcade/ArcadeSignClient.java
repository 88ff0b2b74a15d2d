/*
 * Registers the client renderer for the arcade sign block entity on the mod event bus, only on the
 * client side.
 */
package com.melmelix.client.arcade;

import com.melmelix.knowhere.arcade.ArcadeSign;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client registration for the arcade sign's renderer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ArcadeSignClient {

    private ArcadeSignClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // SIGN_BE is read through get(), so this must run after the block entity type is
        // registered.
        event.registerBlockEntityRenderer(ArcadeSign.SIGN_BE.get(), ArcadeSignRenderer::new);
    }
}
