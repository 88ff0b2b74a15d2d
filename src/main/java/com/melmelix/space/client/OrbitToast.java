/*
 * Shows a two-line HUD banner when the orbited body or belt presence changes. show() writes the
 * shared static text and start time and plays a sound; render(), added as a GUI layer by Setup,
 * reads them each frame and fades the banner by its age, so a new show() restarts the fade.
 */
package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * "Entering orbit of …" / "Leaving orbit of …" (and belt arrival and departure) toasts for the
 * space dimension. Fades in, holds, fades out, with a soft sound cue when shown.
 */
public final class OrbitToast implements LayeredDraw.Layer {

    /**
     * Colour is RGB only; render ORs the alpha into the top byte.
     */
    private static final int COL = 0x9cf5b4;
    /**
     * Phase lengths in milliseconds; the banner lasts IN + HOLD + OUT = 4450 ms in all.
     */
    private static final long IN = 350L;
    private static final long HOLD = 3200L;
    private static final long OUT = 900L;

    private static Component line1;
    private static Component line2;
    /**
     * Before the first show() line1 is null, so render draws nothing whatever this holds.
     */
    private static long shownAt = Long.MIN_VALUE;

    /** Shows the toast for a change of the orbited body or of belt presence; no change, no toast. */
    public static void show(
            SpaceSystem.Body from, boolean fromRider, SpaceSystem.Body to, boolean toRider) {
        final boolean entering;
        // Moving from a body to its own parent is not an entry: it falls through to the leave
        // branch and names the body left.
        if (to != null && (from == null || from.parent != to)) {
            line1 = Component.translatable("hud.melmelix.space.orbit.enter");
            line2 = Component.translatable(to.langKey());
            entering = true;
        } else if (from != null) {
            line1 = Component.translatable("hud.melmelix.space.orbit.leave");
            line2 = Component.translatable(from.langKey());
            entering = false;
        } else if (toRider) {
            line1 = Component.translatable("hud.melmelix.space.belt.enter");
            line2 = Component.translatable("hud.melmelix.space.belt");
            entering = true;
        } else if (fromRider) {
            line1 = Component.translatable("hud.melmelix.space.belt.leave");
            line2 = Component.translatable("hud.melmelix.space.belt");
            entering = false;
        } else {
            return;
        }
        // Wall-clock time, so the fade keeps running while the game is paused.
        shownAt = Util.getMillis();
        Minecraft.getInstance()
                .getSoundManager()
                .play(
                        SimpleSoundInstance.forUI(
                                SoundEvents.BEACON_POWER_SELECT, entering ? 1.7f : 1.25f, 0.22f));
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (line1 == null || mc.options.hideGui || mc.player == null) {
            return;
        }
        long age = Util.getMillis() - shownAt;
        if (age < 0 || age > IN + HOLD + OUT) {
            return;
        }
        // f rises 0 to 1 over IN, stays 1 through HOLD, then falls to 0 over OUT; at age 175 ms, f
        // = 0.5 and a = 117.
        float f = age < IN ? age / (float) IN : age > IN + HOLD ? 1f - (age - IN - HOLD) / (float) OUT : 1f;
        int a = (int) (Math.max(0f, Math.min(1f, f)) * 235f);
        // Nothing is drawn once alpha drops below 6.
        if (a < 6) {
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth();
        int cx = w / 2;
        int y = 30;
        String top = line1.getString().toUpperCase(Locale.ROOT);
        String name = line2.getString();
        int main = (a << 24) | COL;
        // Secondary alpha is three fifths of the main one, e.g. 235 gives 141.
        int dim = ((a * 3 / 5) << 24) | COL;
        g.pose().pushPose();
        // The title is scaled about the screen centre, so its x offset is centred in scaled units.
        g.pose().translate(cx, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, top, -font.width(top) / 2, 0, dim, true);
        g.pose().popPose();
        g.drawString(font, name, cx - font.width(name) / 2, y + 10, main, true);
        int half = font.width(name) / 2 + 8;
        // Side rules sit 8 px beyond the name and grow to 40 px, reaching full length once f
        // reaches about 0.71.
        int fade = (int) (40f * Math.min(1f, f * 1.4f));
        g.fill(cx - half - fade, y + 14, cx - half, y + 15, dim);
        g.fill(cx + half, y + 14, cx + half + fade, y + 15, dim);
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerBelowAll(MelmeLixMod.id("space_orbit_toast"), new OrbitToast());
        }
    }
}
