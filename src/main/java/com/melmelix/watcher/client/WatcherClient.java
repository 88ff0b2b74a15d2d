/*
 * Hooks the Watcher content into client rendering at mod-bus startup: each of three Watcher entity
 * types gets its renderer, and one overlay is added to the in-game GUI.
 */
package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.watcher.WatcherRegistry;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WatcherClient {

    private WatcherClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each get() resolves a registered entity type, so the registry entries must exist before
        // this event fires.
        e.registerEntityRenderer(WatcherRegistry.WATCHER.get(), WatcherRenderer::new);
        e.registerEntityRenderer(WatcherRegistry.RIFT.get(), WatcherRiftRenderer::new);
        e.registerEntityRenderer(WatcherRegistry.POD.get(), VisionPodRenderer::new);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent e) {
        // Registered above all other layers, so the overlay draws on top of the whole HUD.
        e.registerAboveAll(MelmeLixMod.id("watcher_overlay"), new WatcherOverlay());
    }
}
