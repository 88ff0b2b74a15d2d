/*
 * Draws two client-side layers each frame from static arrays in SiegeNet: a timed full-screen
 * effect chosen by a state code, and a centered mission HUD strip. fx holds the effect's state
 * code, start time in milliseconds and duration in milliseconds. render turns these into a
 * normalized age from 0 to 1 and clears SiegeNet.fx once the age reaches 1, which ends the effect.
 * hud holds a beat number, a progress count and a total. The strip is drawn only while the beat is
 * positive and the GUI is not hidden.
 */
package com.melmelix.siege.client;

import com.melmelix.siege.SiegeNet;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Client-side Siege presentation: mission HUD strip + per-beat screen treatments. */
public final class SiegeOverlay implements LayeredDraw.Layer {

    private static final String K = "message.melmelix.siege.";

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        long[] fx = SiegeNet.fx;
        if (fx != null) {
            // Age is elapsed time over duration: with a 2000 ms duration and 500 ms elapsed, age
            // is 0.25. Math.max treats a zero or negative duration as 1 ms, so the effect expires
            // almost at once instead of dividing by zero.
            float age = (float) (System.currentTimeMillis() - fx[1]) / Math.max(1L, fx[2]);
            if (age >= 1f) {
                SiegeNet.fx = null;
            } else {
                // Player ticks plus the partial tick give a smooth animation clock for pulses,
                // scanlines and the grid hash.
                light(g, (int) fx[0], age, mc.player.tickCount + delta.getGameTimeDeltaPartialTick(false));
            }
        }

        int[] hud = SiegeNet.hud;
        if (hud != null && hud[0] > 0 && !mc.options.hideGui) {
            mission(g, mc.font, hud);
        }
    }

    // ---- per-beat screen treatments ----------------------------------------

    private static void light(GuiGraphics g, int state, float age, float gt) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The envelope rises to full by age 0.25 and starts falling at age 2/3; at age 0.9,
        // fadeOut is 0.3.
        float fadeIn = Mth.clamp(age * 4f, 0f, 1f);
        float fadeOut = Mth.clamp((1f - age) * 3f, 0f, 1f);
        float env = Math.min(fadeIn, fadeOut);
        switch (state) {
            case 1 -> {
                // Pulsing frame that deepens over time, over a darkening wash.
                int band = (int) (h * (0.15f + 0.35f * age));
                float pulse = 0.6f + 0.4f * Mth.abs(Mth.sin(gt * 0.09f));
                edges(g, w, h, 0x7A3CFF, env * pulse * 0.85f, band);
                g.fill(0, 0, w, h, argb(0x2A1060, env * age * 0.55f));
            }
            case 2 -> {
                g.fill(0, 0, w, h, argb(0x0C1240, env * 0.5f));
                edges(g, w, h, 0xE8E4FF, env * 0.9f, (int) (h * 0.40f * age + 10));
            }
            case 3 -> {
                // Starts at full strength and drains away.
                float drain = 1f - age;
                g.fill(0, 0, w, h, argb(0x6A4AD0, drain * 0.55f));
                edges(g, w, h, 0x2A1060, drain * 0.7f, h / 4);
            }
            case 4 -> {
                g.fill(0, 0, w, h, argb(0xFFF2D0, env * age * 0.7f));
                edges(g, w, h, 0xC8A8FF, env * 0.6f, h / 3);
            }
            case 5 -> veil(g, w, h, age, gt);
            default -> { }
        }
    }

    private static void veil(GuiGraphics g, int w, int h, float age, float gt) {
        // p runs from -0.15 to 1.15, so the front starts off-screen left and leaves past the right
        // edge.
        float p = -0.15f + 1.3f * age; // front sweeps from left to right across the screen
        int sw = (int) (p * w);
        // Stays at 1 until about age 0.55, then falls to 0 at age 1.
        float out = Mth.clamp((1f - age) * 2.2f, 0f, 1f);
        if (sw > 0) {
            // Tint and scanlines behind the front.
            g.fill(0, 0, Math.min(w, sw), h, argb(0x3A6CFF, 0.10f * out));
            // One-pixel lines every 4 pixels; the start row moves with gt, so the lines scroll.
            for (int y = (int) (gt * 2f) % 4; y < h; y += 4) {
                g.fill(0, y, Math.min(w, sw), y + 1, argb(0x9FE8FF, 0.07f * out));
            }
        }
        // The front edge: vertical strips, brightest near the leading side.
        for (int i = 0; i < 10; i++) {
            // Ten strips 6 px wide span sw-40 to sw+20. Alpha peaks at strip 6, near x = sw-4, and
            // is zero at strip 0. Strips 5 to 7 use the lighter color.
            int x = sw - 40 + i * 6;
            float a = (1f - Math.abs(i - 6) / 6f) * 0.35f * out;
            g.fill(Math.max(0, x), 0, Math.max(0, Math.min(w, x + 6)), h, argb(i >= 5 && i <= 7 ? 0xE8F6FF : 0x8A6CFF, a));
        }
        // Staggered grid of cell outlines behind the front, a hashed few at a time.
        int cell = Math.max(12, h / 14);
        for (int y = 0; y < h; y += cell) {
            // Odd rows shift by half a cell to stagger the grid.
            int x0 = ((y / cell) % 2) * cell / 2;
            for (int x = x0; x < sw - 20; x += cell) {
                // Mixes cell position with a time bucket that changes every 3 ticks, so the lit
                // cells reshuffle over time.
                int wash = (x * 73856093 ^ y * 19349663 ^ ((int) gt / 3) * 83492791);
                if ((wash & 31) == 0) { // roughly one cell in 32
                    float a = 0.18f * out;
                    // Four fills draw a 1-pixel outline inset 2 pixels inside the cell.
                    g.fill(x + 2, y + 2, x + cell - 2, y + 3, argb(0xBFF2FF, a));
                    g.fill(x + 2, y + cell - 3, x + cell - 2, y + cell - 2, argb(0xBFF2FF, a));
                    g.fill(x + 2, y + 3, x + 3, y + cell - 3, argb(0xBFF2FF, a));
                    g.fill(x + cell - 3, y + 3, x + cell - 2, y + cell - 3, argb(0xBFF2FF, a));
                }
            }
        }
    }

    /** Inset colored frame: concentric bands fading toward the center. */
    private static void edges(GuiGraphics g, int w, int h, int rgb, float alpha, int depth) {
        int bands = 12;
        for (int i = 0; i < bands; i++) {
            // Alpha falls from 0.22 * alpha on the outer band toward zero on the innermost of the
            // 12 bands. Each band is depth/12 thick.
            float k = alpha * (1f - (float) i / bands) * 0.22f;
            int t = depth * i / bands;
            int t2 = depth * (i + 1) / bands;
            int c = argb(rgb, k);
            g.fill(0, t, w, t2, c);
            g.fill(0, h - t2, w, h - t, c);
            g.fill(t, t2, t2, h - t2, c);
            g.fill(w - t2, t2, w - t, h - t2, c);
        }
    }

    private static int argb(int rgb, float a) {
        // Alpha is clamped to 0 to 255, and any alpha bits in rgb are masked off: a = 0.5 gives
        // 127, or 0x7F.
        return (Mth.clamp((int) (a * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    // ---- mission HUD strip --------------------------------------------------

    private static void mission(GuiGraphics g, Font f, int[] hud) {
        int w = g.guiWidth();
        int y = 26;
        Component title = Component.translatable(K + "hud.title");
        Component status = Component.translatable(K + "hud.beat." + hud[0]);
        g.drawCenteredString(f, title, w / 2, y, 0xC9B6FF);
        g.drawCenteredString(f, status, w / 2, y + 11, 0xFFFFFF);
        if (hud[2] > 0) {
            int bw = 90;
            int bx = w / 2 - bw / 2;
            int by = y + 23;
            // The bar is drawn only when the total is positive, which avoids division by zero. A
            // count of 3 of 8 gives 0.375, which fills 33 of the 90 pixels.
            float frac = Mth.clamp(hud[1] / (float) hud[2], 0f, 1f);
            g.fill(bx - 1, by - 1, bx + bw + 1, by + 4, 0xA0000000);
            g.fill(bx, by, bx + (int) (bw * frac), by + 3, 0xFF9B5CFF);
            Component count = Component.translatable(K + "hud.count", hud[1], hud[2]);
            g.drawCenteredString(f, count, w / 2, by + 6, 0xB0B0C0);
        }
    }
}
