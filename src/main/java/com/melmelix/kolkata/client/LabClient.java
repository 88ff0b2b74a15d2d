package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-only registration and entry points for the lab. Nothing here
 * runs on the server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LabClient {
    private LabClient() {
    }

    @SubscribeEvent
    public static void layers(final RegisterGuiLayersEvent event) {
        // Drawn under the chat so chat stays readable over the feed.
        event.registerBelow(VanillaGuiLayers.CHAT, MelmeLixMod.id("kolkata_feed"), new FeedOverlay());
    }

    /** Opens the banner log screen. */
    public static void openLogs(final int entries) {
        Minecraft.getInstance().setScreen(new BannerLogScreen(entries));
    }

    /** @see FeedOverlay#set */
    public static void feed(final int mode, final String caption) {
        FeedOverlay.set(mode, caption);
    }
}
