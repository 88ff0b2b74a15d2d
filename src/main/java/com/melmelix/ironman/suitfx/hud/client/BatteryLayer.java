package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ClientCinematic;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.client.SuitUpClient;
import com.melmelix.ironman.suitfx.hud.HaloHud;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The battery bar as its own HUD layer, drawn near the bottom-left of the
 * screen while the Halo HUD itself is not active.
 */
public class BatteryLayer implements LayeredDraw.Layer {
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Hidden while the GUI is off, during cinematics and the suit-up sequence,
        // for spectators, and whenever the full Halo HUD is showing.
        if (p == null || mc.options.hideGui || ClientCinematic.active() || SuitUpClient.playing()
                || p.isSpectator() || HaloHud.active(p)) return;
        // No bar unless a worn suit reports itself powered; an empty worn() result also returns
        // here.
        if (SuitRuntime.worn(p).filter(SuitRuntime.WornSuit::powered).isEmpty()) return;
        // Also hidden when nothing on the ability bar costs energy, so the row never shows for a
        // free loadout.
        if (!HaloBattery.shown(p)) return;
        // Anchored a fixed distance above the bottom edge of the screen.
        int x = 11;
        // The bar's top sits HEIGHT pixels plus a 13-pixel margin above the bottom edge; on a
        // 240-high GUI that gives y = 240 - 13 - 12 = 215.
        int y = g.guiHeight() - 7 - 6 - HaloBattery.HEIGHT;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Blend is switched on only around the draw so the translucent fills mix with the world,
        // then turned off again for the layers that follow.
        RenderSystem.enableBlend();
        HaloBattery.draw(g, mc.font, p, x, y, partial);
        RenderSystem.disableBlend();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Registered below the vanilla hotbar, so the hotbar paints over this layer wherever
            // the two overlap.
            event.registerBelow(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("suit_battery"), new BatteryLayer());
        }
    }
}
