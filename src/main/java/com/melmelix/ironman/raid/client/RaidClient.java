package com.melmelix.ironman.raid.client;

import com.melmelix.MelmeLixMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-only raid hooks, registered on the mod bus. {@link RaidWaypointLayer} renders
 * only while the local player holds an active waypoint.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RaidClient {
    private RaidClient() {}

    /**
     * Mod-bus registration runs once at client start; the layer checks its own conditions each
     * frame.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Below the hotbar; the layer gates itself on HaloHud.active.
        event.registerBelow(VanillaGuiLayers.HOTBAR,
                MelmeLixMod.id("raid_waypoint"), new RaidWaypointLayer());
    }
}
