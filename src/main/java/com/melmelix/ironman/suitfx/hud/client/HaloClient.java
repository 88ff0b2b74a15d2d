/*
 * Hooks the Halo's client pieces into the mod event bus, on the client only: client setup wires
 * the lock, key registration adds the scan binding, and GUI layer registration places the Halo
 * overlay below the vanilla hotbar.
 */
package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.MelmeLixMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-side setup for the Halo: lock wiring, the scan key and the HUD layer. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HaloClient {
    private HaloClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        HaloLock.wire();
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(HaloKeys.SCAN);
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Registered below the hotbar, the same slot the battery layer uses; that layer returns
        // early while HaloHud.active is true for the player.
        event.registerBelow(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("halo_hud"), new HaloOverlay());
    }
}
