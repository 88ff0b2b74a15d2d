package com.melmelix.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/// screen overlay for the Journey through Time: a dark vignette,
/// inward rays while the hole pulls, full-screen flashes, and the name
/// of each era while its world is shown
public class TimeJourneyOverlay implements LayeredDraw.Layer {

    public static final ResourceLocation ID = MelmeLixMod.id("time_journey");

    private static final String[] ERAS = {"end", "nuclear", "cretaceous", "black_hole"};

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        if (!TimeJourneyClient.active()) return;
        float t = TimeJourneyClient.time(delta.getGameTimeDeltaPartialTick(false));
        int w = g.guiWidth(), h = g.guiHeight();
        int piece = TimeJourneyClient.piece(t);
        float lt = t - TimeJourneyClient.start(piece);

        /// vignette: dark bands on all four edges, fading inward;
        /// coarser bands in low performance mode
        boolean low = LowPerf.on();
        // The band is a sixth of the shorter side but never under 8 pixels.
        int band = Math.max(8, Math.min(w, h) / 6);
        int step = low ? 6 : 2;
        for (int y = 0; y < band; y += step) {
            // Alpha falls off with the square of depth: 110 at the edge, about 27 halfway in.
            int a = (int) (110 * (1 - (float) y / band) * (1 - (float) y / band)) << 24;
            g.fill(0, y, w, y + step, a);
            g.fill(0, h - y - step, w, h - y, a);
            g.fill(y, 0, y + step, h, a);
            g.fill(w - y - step, 0, w - y, h, a);
        }

        /// the pull of the hole: short rays streaming toward the
        /// centre, each on its own staggered phase
        float pull = TimeJourneyRenderer.hole(t);
        if (pull > 0.02f) {
            int rays = low ? 16 : 48;
            float cx = w / 2f, cy = h / 2f, reach = Math.max(w, h) * 0.75f;
            for (int i = 0; i < rays; i++) {
                float ang = i * (float) (Math.PI * 2) / rays + Mth.sin(i * 12.9898f) * 0.2f;
                // The golden-ratio offset spreads phases so rays don't all advance together; fill
                // cycles from 0 to 1 about every 33 ticks.
                float fill = (t * 0.03f + i * 0.618f) % 1f;
                float r0 = reach * (1 - fill);
                // r1 lies inside r0, so each ray points inward, and it grows longer as the pull
                // strengthens.
                float r1 = r0 * (0.80f - 0.20f * pull);
                int a = (int) (60 * pull * fill);
                line(g, cx + Mth.cos(ang) * r0, cy + Mth.sin(ang) * r0,
                        cx + Mth.cos(ang) * r1, cy + Mth.sin(ang) * r1,
                        (a << 24) | 0xCFE0FF);
            }
        }

        /// full-screen flash in the renderer's colour and strength
        float[] flash = TimeJourneyRenderer.flash(t);
        if (flash[3] > 0.01f) {
            /// capped lower in low performance mode
            int flashAlpha = Math.min(low ? 170 : 255, (int) (flash[3] * 255));
            int rgb = ((int) (flash[0] * 255) << 16) | ((int) (flash[1] * 255) << 8) | (int) (flash[2] * 255);
            g.fill(0, 0, w, h, (flashAlpha << 24) | rgb);
        }

        if (!TimeJourneyClient.tunnel(piece)) {
            /// the name of the era being visited, soft and centered
            float fadeIn = Mth.clamp((lt - 8) / 10, 0, 1);
            float fadeOut = Mth.clamp((80 - lt) / 12, 0, 1);
            float fade = Math.min(fadeIn, fadeOut);
            if (fade > 0.05f) {
                Component name = Component.translatable("timejourney.melmelix."
                        + ERAS[TimeJourneyClient.era(piece)]);
                // Alpha is kept at least 5, which keeps the text's alpha byte from collapsing to
                // near zero.
                int a = Math.max(5, (int) (fade * 255));
                Font font = Minecraft.getInstance().font;
                g.pose().pushPose();
                g.pose().translate(w / 2f, h * 0.74f, 0);
                g.pose().scale(1.5f, 1.5f, 1);
                g.drawString(font, name, -font.width(name) / 2, 0, (a << 24) | 0xC8FFD2, true);
                g.pose().popPose();
            }
        }
    }

    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int rgb) {
        float dist = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // One 2-pixel dot per 3 pixels of length, with at least one step so u never divides by
        // zero.
        int steps = Math.max(1, (int) (dist / 3));
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            g.fill((int) (x0 + (x1 - x0) * u), (int) (y0 + (y1 - y0) * u), (int) (x0 + (x1 - x0) * u) + 2, (int) (y0 + (y1 - y0) * u) + 2, rgb);
        }
    }
}
