/*
 * Draws a row of up to ten oxygen bubbles above the vanilla air bar, for a player whose game mode
 * can take damage and for whom SpaceOxygen says the meter is shown. The level from SpaceOxygen is
 * scaled so that 300 fills all ten bubbles. The nested Setup registers the layer on the mod bus
 * directly above the vanilla air layer. The layer reads the shared Gui rightHeight to find its row
 * and then raises it, so layers drawn after it stack higher.
 */
package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class OxygenLayer implements LayeredDraw.Layer {
   private static final ResourceLocation BUBBLE = MelmeLixMod.id("hud/oxygen");
   private static final ResourceLocation BURSTING = MelmeLixMod.id("hud/oxygen_bursting");

   @Override
   public void render(GuiGraphics g, DeltaTracker delta) {
      Minecraft mc = Minecraft.getInstance();
      LocalPlayer player = mc.player;
      if(player != null && !mc.options.hideGui && mc.gameMode != null && mc.gameMode.canHurtPlayer() && SpaceOxygen.shown(player)) {
         int level = SpaceOxygen.level(player);
         // Half the screen width plus 91 gives the right edge of the centred 182-pixel hotbar,
         // where the right-hand status rows are aligned.
         int right = g.guiWidth() / 2 + 91;
         int top = g.guiHeight() - mc.gui.rightHeight;
         // Full bubbles are counted from level minus 2, so the last bubble shows as bursting for a
         // short time before it empties. At level 32: full is ceil(30*10/300) = 1, ceil(32*10/300)
         // = 2, so popping is 1. At level 150: full is 5 and popping is 0.
         int full = Mth.ceil((level - 2) * 10.0D / 300.0D);
         int popping = Mth.ceil(level * 10.0D / 300.0D) - full;
         RenderSystem.enableBlend();

         // The row stops at ten sprites, so a level above 300 cannot push bubbles past the row.
         for(int i = 0; i < full + popping && i < 10; ++i) {
            // Index 0 sits at the right edge and each next bubble moves 8 pixels left, so the
            // 9-pixel sprites overlap by one pixel.
            g.blitSprite(i < full?BUBBLE:BURSTING, right - i * 8 - 9, top, 9, 9);
         }

         RenderSystem.disableBlend();
         // This reserves the 10-pixel row only when it was drawn.
         mc.gui.rightHeight += 10;
      }

   }

   @EventBusSubscriber(
      modid = "melmelix",
      bus = EventBusSubscriber.Bus.MOD,
      value = {Dist.CLIENT}
   )
   public static final class Setup {
      private Setup() {
      }

      @SubscribeEvent
      public static void registerGuiLayers(RegisterGuiLayersEvent event) {
         event.registerAbove(VanillaGuiLayers.AIR_LEVEL, MelmeLixMod.id("space_oxygen"), new OxygenLayer());
      }
   }
}
