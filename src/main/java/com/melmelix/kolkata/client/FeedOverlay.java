package com.melmelix.kolkata.client;

import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * the camera feed overlay: connecting snow while the feed warms up, a blinking lost-signal
 * screen, and otherwise a CCTV picture with scanlines, grain, a vignette, corner stamps and
 * a short-lived caption.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FeedOverlay implements LayeredDraw.Layer {
    // 0 off, 1 feed (connecting snow, then picture), 2 lost signal
    private static int mode = 0;
    /**
     * Never null; set() turns a null caption into an empty string.
     */
    private static String caption = "";
    private static int clock;
    /**
     * Only reset when the mode changes to 1, so repeated set(1, ...) calls do not restart the
     * snow.
     */
    private static int onAt;          // tick the connecting snow started
    private static int captionAt;     // tick the current caption appeared
    /**
     * One shared generator, reseeded from the clock before each use, so noise changes per tick,
     * not per frame.
     */
    private static final Random NOISE = new Random();

    static void set(int m, String c) {
        if (m == 1 && mode != 1) onAt = clock;
        // A repeated identical caption keeps its timer, so resending it does not extend its life.
        if (c != null && !c.equals(caption)) captionAt = clock;
        mode = m;
        caption = c == null ? "" : c;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
    }

    // the feed is session-scoped — a reconnect must not open the next session still showing it
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // onAt and captionAt are left as they are; the next entry into mode 1 resets onAt.
        mode = 0; caption = "";
    }

    // ticks of snow before the picture cuts in
    private static final int WARM = 25;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mode == 0 || mc.player == null) return;
        int w = g.guiWidth(), h = g.guiHeight();
        // Ticks since the feed began; mode 1 shows snow until this reaches WARM.
        int t = clock - onAt;

        if (mode == 2 || t < WARM) {
            snow(g, w, h, 255);
            Font font = mc.font;
            Component txt = Component
                    .translatable(mode == 2 ? "feed.melmelix.lost"
                                            : "feed.melmelix.connecting");
            // Ten ticks on, ten off for the lost-signal label; the connecting label stays lit.
            if (mode != 2 || (clock / 10) % 2 == 0) {   // the lost-signal label blinks
                int tw = font.width(txt);
                g.fill(w / 2 - tw / 2 - 6, h / 2 - 8, w / 2 + tw / 2 + 6, h / 2 + 8, 0xC0000000);
                g.drawString(font, txt, w / 2 - tw / 2, h / 2 - 4, 0xFFE8E8E8, false);
            }
            return;
        }
        picture(g, mc.font, w, h, t);
    }

    /** signal noise — black/grey chunky static, fully deterministic off clock. */
    private static void snow(GuiGraphics g, int w, int h, int a) {
        NOISE.setSeed(clock * 7919L);
        // Base colour plus the alpha argument shifted into the top byte of ARGB.
        g.fill(0, 0, w, h, (a << 24) | 0x1A1A1A);
        int s = 3;
        for (int y = 0; y < h; y += s) {
            for (int x = 0; x < w; x += s) {
                // Only values above 70 draw a cell, so about 65% of cells are grey specks over the
                // dark base.
                int v = NOISE.nextInt(200);
                if (v > 70) g.fill(x, y, x + s, y + s, (a << 24) | (v << 16) | (v << 8) | v);
            }
        }
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x30000000);   // crt scan rows
    }

    /** the live picture — VHS texture, vignette, reticle, stamps and caption. */
    private static void picture(GuiGraphics g, Font font, int w, int h, int t) {
        NOISE.setSeed(clock * 31L + 7);
        for (int y = 0; y < h; y += 2) g.fill(0, y, w, y + 1, 0x2A000000);          // scanlines
        // Grain count scales with area; a 480x270 GUI gets 1440 dots per frame.
        for (int i = 0; i < (w * h) / 90; i++) {                                     // grain
            int x = NOISE.nextInt(w), y = NOISE.nextInt(h);
            int v = NOISE.nextInt(256);
            g.fill(x, y, x + 1, y + 1, 0x38000000 | (v << 16) | (v << 8) | v);
        }
        // Bar sweeps two rows per tick, starting 30 rows above the top and ending 30 below the
        // bottom before wrapping.
        int bar = ((clock * 2) % (h + 60)) - 30;                                    // tracking bar
        g.fill(0, bar, w, bar + 22, 0x14FFFFFF);
        if (NOISE.nextInt(40) == 0) {                                               // dropout
            int y = NOISE.nextInt(h);
            g.fill(0, y, w, y + 1 + NOISE.nextInt(3), 0x50D8D8D8);
        }

        // vignette — the glass eating the corners
        for (int i = 0; i < 12; i++) {
            int a = 0x0E000000;
            // Bands step by at least 2 pixels, and their translucent fills stack toward the edges
            // to darken the corners.
            int m = i * Math.max(2, Math.min(w, h) / 60);
            g.fill(0, 0, w, m, a);      // top
            g.fill(0, h - m, w, h, a);  // bottom
            g.fill(0, 0, m, h, a);      // left
            g.fill(w - m, 0, w, h, a);  // right
        }

        // bracket reticle
        int c = 0xC8E8E8E8;
        int k = 18, p = 10;
        g.fill(p, p, p + k, p + 1, c);             g.fill(p, p, p + 1, p + k, c);
        g.fill(w - p - k, p, w - p, p + 1, c);     g.fill(w - p - 1, p, w - p, p + k, c);
        g.fill(p, h - p - 1, p + k, h - p, c);     g.fill(p, h - p - k, p + 1, h - p, c);
        g.fill(w - p - k, h - p - 1, w - p, h - p, c); g.fill(w - p - 1, h - p - k, w - p, h - p, c);

        // corner stamps
        g.drawString(font, Component.translatable("feed.melmelix.camera"),
                p + 8, p + 6, 0xFFE8E8E8, true);
        Component rec = Component
                .translatable("feed.melmelix.rec");
        int rw = font.width(rec);
        if ((clock / 12) % 2 == 0) g.fill(w - p - 8 - rw - 9, p + 7, w - p - 8 - rw - 3, p + 13, 0xFFE02020);
        g.drawString(font, rec, w - p - 8 - rw, p + 6, 0xFFE8E8E8, true);
        // Clock starts at 1063 seconds when the picture appears and advances once per 20 ticks.
        int secs = 1063 + (t - WARM) / 20;   // timestamp counting up once the picture is in
        String stamp = String.format("03-14  02:%02d:%02d", secs / 60, secs % 60);
        g.drawString(font, stamp, p + 8, h - p - 14, 0xFFE8E8E8, true);
        Component lvl = Component
                .translatable("feed.melmelix.level");
        g.drawString(font, lvl, w - p - 8 - font.width(lvl), h - p - 14, 0xFFE8E8E8, true);

        // the caption — short-lived, wrapped and centred above the bottom stamps
        if (!caption.isEmpty() && clock - captionAt < 120) {
            Component cap = Component
                    .translatable(caption);
            int maxW = Math.min(w - 80, 340);
            List<FormattedCharSequence> lines =
                    font.split(cap, maxW);
            // The first line is raised by 10 per extra line, so the block grows upward and its
            // last line stays above the stamps.
            int y = h - p - 36 - (lines.size() - 1) * 10;
            for (var line : lines) {
                int lw = font.width(line);
                g.fill(w / 2 - lw / 2 - 3, y - 2, w / 2 + lw / 2 + 3, y + 9, 0x90000000);
                g.drawString(font, line, w / 2 - lw / 2, y, 0xFFF0F0F0, false);
                y += 10;
            }
        }
    }
}
