/*
 * Registers client rendering on the mod bus: the dealer entity gets its renderer and the jotunheim
 * id gets its sky effects. A nested class listens on the game bus instead and hands each fog and
 * fog-colour event to JotunheimEffects.
 */
package com.melmelix.space.galaxy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.galaxy.GalaxyRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-only event wiring: the dealer renderer, the Jotunheim sky effects and fog.
 *
 * @see JotunheimEffects
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GalaxyClient {
    private GalaxyClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // DealerRenderer::new fits the renderer provider shape, taking the context that supplies
        // the baked player model layer.
        event.registerEntityRenderer(GalaxyRegistry.DEALER.get(), DealerRenderer::new);
    }

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        // A dimension whose special effects point at this id uses this JotunheimEffects instance
        // for its sky.
        event.register(MelmeLixMod.id("jotunheim"), new JotunheimEffects());
    }

    /** Fog events fire on the game bus, not the mod bus. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Fog {
        private Fog() {}

        @SubscribeEvent
        public static void onFog(ViewportEvent.RenderFog event) { JotunheimEffects.fog(event); }

        @SubscribeEvent
        public static void onFogColour(ViewportEvent.ComputeFogColor event) { JotunheimEffects.fogColour(event); }
    }
}
