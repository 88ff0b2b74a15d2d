package com.melmelix.ability.stone.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Space client wiring: renderers for the mini portal, gravity well and
 * space cage, the pocket screen, and the pocket dimension's sky effects.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpaceClientSetup {

    private SpaceClientSetup() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MINI_PORTAL.get(), MiniPortalRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_WELL.get(), GravityWellRenderer::new);
        event.registerEntityRenderer(ModEntities.SPACE_CAGE.get(), SpaceCageRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Opening a pocket menu on the client creates a PocketScreen for it.
        event.register(ModMenus.POCKET.get(), (menu, inventory, title) -> new PocketScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void skies(RegisterDimensionSpecialEffectsEvent event) {
        // Sky effects for the pocket dimension, keyed by its id.
        event.register(MelmeLixMod.id("pocket"), new PocketSkyEffects());
    }
}
