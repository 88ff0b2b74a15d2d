package com.melmelix.serum.rally.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.serum.rally.Rally;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * "Icon + shrinking timer" HUD for an active Serum Rally window, docked
 * beside the hotbar. Client half of {@link Rally}: each pushed update is kept
 * in a static slot the layer renders until it has expired.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RallyHud implements LayeredDraw.Layer {
    private static final ResourceLocation ICON =
        MelmeLixMod.id("textures/gui/ability/serum_rally.png");

    /** Absolute client game-tick at which the local rally ends; -1 when none. */
    private static long endsAt = -1;
    /** Selects the timer text tint. */
    private static boolean ally;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Installs the receiver on client setup; a non-positive tick count clears the slot instead
        // of storing a past end tick.
        Rally.client = p -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            // Stored as an absolute game tick so the countdown needs no per-tick update; e.g.
            // ticks 600 at game time 1000 gives endsAt 1600.
            endsAt = p.ticks() <= 0 ? -1 : mc.level.getGameTime() + p.ticks();
            ally = p.ally();
        };
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("serum_rally"), new RallyHud());
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || endsAt < 0 || mc.options.hideGui
            || player.isSpectator()) {
            return;
        }
        long left = endsAt - mc.level.getGameTime();
        // Nothing is drawn when expired, when the player is dead, or when the
        // remaining time exceeds the longest real window (3340 ticks). Only
        // the expired and dead cases clear the stored end tick.
        if (left <= 0 || left > 3340L || !player.isAlive()) {
            // Keeps the stored end tick when the only reason to hide is an over-long remainder, so
            // it can show once it falls into range.
            endsAt = left > 0 && player.isAlive() ? endsAt : -1;
            return;
        }

        // Dock just past the hotbar, on whichever side the arm sits.
        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        // Rounds up so the timer reads 0:01 until the last tick; e.g. 21 ticks left gives 2
        // seconds, 1201 ticks gives 61, shown "1:01".
        int secs = (int) ((left + 19) / 20);
        String text = secs / 60 + ":" + String.format("%02d", secs % 60);
        int w = 19 + mc.font.width(text);
        // 91 is half the 182-pixel hotbar, 8 is a gap; w covers the 16-pixel icon, 3 pixels of
        // spacing and the text.
        int x = leftHanded ? g.guiWidth() / 2 - 91 - 8 - w : g.guiWidth() / 2 + 91 + 8;
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
            x += leftHanded ? -22 : 22; // clear the vanilla attack-recharge indicator
        }
        // Icon top sits 18 pixels above a point 25 pixels up from the bottom of the screen.
        int y = g.guiHeight() - 20 - 1 - 4 - 18;

        // Pulse the icon and text through the final seconds.
        float time = player.tickCount + delta.getGameTimeDeltaPartialTick(false);
        // Under 200 ticks (10 s) the alpha swings between 0.6 and 1.0; otherwise the icon is fully
        // opaque.
        float pulse = left < 200 ? 0.6F + 0.4F * (0.5F + 0.5F * Mth.sin(time * 0.6F)) : 1F;
        int alpha = ((int) (pulse * 255F)) << 24;
        int colour = alpha | (ally ? 0xF2E2B0 : 0xFFD54A);

        g.fill(x - 2, y - 1, x + w + 2, y + 17, 0x55000000);
        RenderSystem.enableBlend();
        // The icon's alpha is applied through the shader colour; it is reset to white right after
        // so later layers draw unaffected.
        RenderSystem.setShaderColor(1F, 1F, 1F, pulse);
        g.blit(ICON, x, y, 0F, 0F, 16, 16, 16, 16);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
        g.drawString(mc.font, text, x + 19, y + 4, colour, true);
    }
}
