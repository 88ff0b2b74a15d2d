/*
 * Holds the latest dialogue line in two static fields: show() writes them, and showing() and the
 * per-frame render read them, so a new line replaces the old one and restarts its clock. Age is
 * counted in 50 ms ticks of wall-clock time. A line lives max(20, ticks) ticks plus a 12-tick
 * fade-out, after which render clears it. Setup registers one instance as a GUI layer above all
 * others.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.network.DialogueLinePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * A spoken dialogue line, drawn as a box near the bottom of the screen with the speaker's name and
 * the text typed out over time.
 */
public final class DialogueLineHud implements LayeredDraw.Layer {

    /**
     * Cap on box width; on narrow screens the box is the GUI width minus 24 instead.
     */
    private static final int MAX_W = 300;
    private static final int FADE_IN = 4;
    private static final int FADE_OUT = 12;

    /**
     * Each reader copies this into a local first, so one call works on a single payload.
     */
    private static DialogueLinePayload current;
    private static long shownAt;

    public static void show(DialogueLinePayload payload) {
        current = payload;
        shownAt = Util.getMillis();
    }

    /** Whether a line is currently on screen, including its fade-out. */
    public static boolean showing() {
        DialogueLinePayload d = current;
        return d != null && (Util.getMillis() - shownAt) / 50f
                <= Math.max(20, d.ticks()) + FADE_OUT;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        DialogueLinePayload d = current;
        Minecraft mc = Minecraft.getInstance();
        if (d == null || mc.player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        float age = (Util.getMillis() - shownAt) / 50f;
        int life = Math.max(20, d.ticks());
        if (age > life + FADE_OUT) {
            current = null;
            return;
        }
        // Alpha is the lesser of the fade-in and fade-out ramps, capped at 1. With ticks 40, life
        // is 40, so age 2 gives 0.5 and age 46 gives (52 - 46) / 12 = 0.5.
        float a = Math.min(1f, Math.min(age / FADE_IN, (life + FADE_OUT - age) / (float) FADE_OUT));
        if (a <= 0.02f) {
            return;
        }

        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        int boxW = Math.min(MAX_W, w - 24);

        List<String> lines = strings(font.split(d.line(), boxW - 20));
        // At most six wrapped lines are drawn. Height is a 22 header, 10 per line and 8 padding,
        // so three lines give 60.
        int textH = Math.min(lines.size(), 6) * 10;
        int boxH = 22 + textH + 8;
        int x0 = (w - boxW) / 2;
        int y0 = h - 62 - boxH;

        int trim = DialogueColours.trim(0xB8892E);
        g.fill(x0, y0, x0 + boxW, y0 + boxH, alpha(0xD0, a) | 0x100C14);
        g.renderOutline(x0, y0, boxW, boxH, alpha(0xFF, a) | trim);

        if (!d.speaker().getString().isEmpty()) {
            g.drawString(font, d.speaker(), x0 + 10, y0 + 8, alpha(0xFF, a) | DialogueColours.name(0xE8C468));
        }

        // Typed out at three characters per tick, across lines.
        int budget = (int) (age * 3);
        int spent = 0;
        int y = y0 + 22;
        int fg = alpha(0xFF, a) | DialogueColours.text(0xEDE6DA);
        for (int i = 0; i < lines.size() && i < 6; i++) {
            String s = lines.get(i);
            // Each line gets the budget left after the earlier lines, so it starts only once they
            // are fully typed. At age 10 the budget is 30, and after a 25-character first line the
            // second shows 5.
            int shown = Math.max(0, Math.min(s.length(), budget - spent));
            spent += s.length();
            if (shown > 0) {
                g.drawString(font, s.substring(0, shown), x0 + 10, y, fg);
            }
            y += 10;
        }
    }

    /**
     * The floor of 0x04 keeps the alpha byte nonzero at the ends of a fade.
     */
    private static int alpha(int max, float a) {
        return Math.max(0x04, Math.round(max * Math.min(1f, a))) << 24;
    }

    /**
     * Each line is flattened to plain code points, dropping styling, so substring can cut it for
     * typing.
     */
    private static List<String> strings(List<FormattedCharSequence> lines) {
        List<String> out = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            StringBuilder sb = new StringBuilder();
            line.accept((i, s, c) -> {
                sb.appendCodePoint(c);
                return true;
            });
            out.add(sb.toString());
        }
        return out;
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MelmeLixMod.id("dialogue_line"), new DialogueLineHud());
        }
    }
}
