package com.melmelix.cinema.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-only registrations for the cinema look: the letterbox / fade / title
 * overlay, the greyscale layer, and a reload listener that drops the greyscale
 * post chain whenever resources reload.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CinemaClientSetup {

    private CinemaClientSetup() {}

    /**
     * Both layers are registered with ids from the mod's own namespace; the greyscale layer's
     * render does nothing and only holds a place in the layer order.
     */
    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // Drawn just below the chat layer.
        event.registerBelow(VanillaGuiLayers.CHAT,
                MelmeLixMod.id("cinema"), new CinemaOverlay());
        // Placed below every other layer; the greyscale itself is applied in GreyscaleFx.onFrame.
        event.registerBelowAll(MelmeLixMod.id("flashback_grey"), new GreyscaleFx());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Every resource reload drops the greyscale chain and clears its failure flag, so the next
        // frame rebuilds it from the reloaded shader files or tries again after an earlier
        // failure.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> GreyscaleFx.invalidate());
    }
}
