/*
 * Registers the planet content's client-side pieces on the mod event bus, on the client
 * distribution only: a renderer for each of the three entity types, a sky effect under one
 * dimension-effects id, and the two model layers the guardian renderer bakes. The layers must be
 * registered under the same ModelLayerLocation keys that GuardianRenderer passes to bakeLayer.
 */
package com.melmelix.space.planet.content.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.planet.content.ContentRegistry;
import com.melmelix.space.planet.content.astral.client.AstralSky;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ContentClient {
    private ContentClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ContentRegistry.SETTLER.get(), SettlerRenderer::new);
        // Sentry and warden share one renderer class; the boolean picks the warden's larger model,
        // textures, shadow and scale.
        event.registerEntityRenderer(ContentRegistry.SENTRY.get(), c -> new GuardianRenderer(c, false));
        event.registerEntityRenderer(ContentRegistry.WARDEN.get(), c -> new GuardianRenderer(c, true));
    }

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        event.register(MelmeLixMod.id("astral"), new AstralSky());
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(GuardianModel.SENTRY, GuardianModel::createSentry);
        event.registerLayerDefinition(GuardianModel.WARDEN, GuardianModel::createWarden);
    }
}
