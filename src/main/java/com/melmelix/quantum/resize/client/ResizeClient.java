package com.melmelix.quantum.resize.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.ResizeNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of resize: shift-scroll sent to the server, the drain HUD, and
 * the hook that routes crossing packets to {@link CrossingFx}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ResizeClient {

    private ResizeClient() {}

    /**
     * The HIGH priority lets this run and cancel before normal-priority listeners see the scroll.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Open screens and zero vertical deltas pass through untouched, so menus and horizontal
        // scrolling keep working.
        if (player == null || mc.screen != null || event.getScrollDeltaY() == 0) return;

        // This check comes before the shift and resizing check, so during the effect every scroll
        // is blocked, even a plain hotbar scroll.
        if (CrossingFx.active()) {
            // Swallow scrolling while the crossing effect runs.
            event.setCanceled(true);
            return;
        }

        if (!player.isShiftKeyDown() || !QuantumBelt.resizing(player)) return;
        event.setCanceled(true);            // no hotbar scroll while resizing
        // Only the direction is sent as +1 or -1; the scroll magnitude is dropped, so one server
        // step is taken per event.
        PacketDistributor.sendToServer(new ResizeNet.ScrollPayload(
                event.getScrollDeltaY() > 0 ? 1 : -1));
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Route crossing packets to the client effect.
            ResizeNet.crossing = CrossingFx::receive;
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Drawn beneath the selected item name layer.
            event.registerBelow(VanillaGuiLayers.SELECTED_ITEM_NAME,
                    MelmeLixMod.id("quantum_drain"), new DrainHud());
        }
    }
}
