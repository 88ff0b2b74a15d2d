package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.MischiefClientState;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * HUD layer for the mischief sequence: the battle title with its step progress, the video feeds
 * (snow, vault CCTV, drone camera and the cosmic finale) with their captions, and the comms line
 * at the bottom. Everything is driven by {@link MischiefClientState}.
 */
public final class MischiefHud implements LayeredDraw.Layer {

    /**
     * Ticks counted by tick(), not by frames; every fade, blink and expiry below is measured
     * against it.
     */
    static int clock;
    // serial -> the clock tick it first showed at, so feeds & captions animate and expire
    static int feedAt = -100, captionAt = -100, commsAt = -100;
    /**
     * The last serial values seen. Their starting value is 0, so a serial that is still 0 never
     * stamps a start tick.
     */
    private static int seenFeed, seenCaption, seenComms;

    /** Advances the clock and stamps the moment a feed, caption or comms serial changes. */
    static void tick() {
        clock++;
        // Only a change of serial restarts an animation. Setting the same feed again without
        // bumping its serial keeps the old start tick.
        if (seenFeed != MischiefClientState.feedSerial) { seenFeed = MischiefClientState.feedSerial; feedAt = clock; }
        if (seenCaption != MischiefClientState.captionSerial) { seenCaption = MischiefClientState.captionSerial; captionAt = clock; }
        if (seenComms != MischiefClientState.commsSerial) { seenComms = MischiefClientState.commsSerial; commsAt = clock; }
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int w = g.guiWidth(), h = g.guiHeight();
        Font font = mc.font;
        int mode = MischiefClientState.feedMode;
        // Mode 4 returns before the comms line and battle title are drawn. Modes 1–3 skip them
        // too, but still draw the caption.
        if (mode == 4) {
            // the finale is full-screen — it suppresses the rest of the HUD while it plays
            cosmic(g, font, w, h, clock - feedAt + delta.getGameTimeDeltaPartialTick(false));
            return;
        }
        if (mode != 0) {
            int age = clock - feedAt;
            // mode 3 is a lost feed: snow for as long as it lasts
            if (mode == 3 || age < SNOW_TICKS) {
                // 255 - age*8 fades the snow over SNOW_TICKS. At age 17 the alpha is 119, and from
                // age 18 the feed's own view takes over.
                int alpha = mode == 3 ? 255 : 255 - age * 8;
                snow(g, w, h, alpha);
                // Blinks the "lost" label on and off every 10 ticks.
                if (mode == 3 && (clock / 10) % 2 == 0) {
                    Component lost = Component.translatable("feed.melmelix.mischief.lost");
                    int lw = font.width(lost);
                    g.fill(w / 2 - lw / 2 - 6, h / 2 - 8, w / 2 + lw / 2 + 6, h / 2 + 8, 0xC0000000);
                    g.drawString(font, lost, w / 2 - lw / 2, h / 2 - 4, 0xFFE8E8E8, false);
                }
            } else if (mode == 1) {
                vault(g, font, w, h, age);
            } else {
                drone(g, font, w, h, age);
            }
            caption(g, font, w, h);
            return;
        }
        battleLine(g, font, w, h);
        comms(g, font, w, h);
    }

    // ----- video feeds --------------------------------------------------------------------

    private static final Random NOISE = new Random();

    /** VHS snow over a dark wash, fading out over the first ticks of a feed. */
    private static final int SNOW_TICKS = 18;

    private static void snow(GuiGraphics g, int w, int h, int alpha) {
        alpha = Mth.clamp(alpha, 0, 255);
        // Reseeding with the clock keeps the snow pattern the same for every frame within a tick.
        // It changes only when the tick advances, so high frame rates do not make it flicker
        // faster.
        NOISE.setSeed(clock * 7919L);
        g.fill(0, 0, w, h, (alpha << 24) | 0x161A20);
        final int cell = 3;
        for (int y = 0; y < h; y += cell) {
            for (int x = 0; x < w; x += cell) {
                // Values 0–70 draw nothing, which leaves about a third of the cells dark. The rest
                // give grey levels 71–199 with a slight blue lift.
                int v = NOISE.nextInt(200);
                if (v > 70) g.fill(x, y, x + cell, y + cell, (alpha << 24) | (v << 16) | (v << 8) | Math.min(255, v + 12));
            }
        }
    }

    /** Scanline + noise + vignette wash shared by both camera feeds, {@code tint} applied under it. */
    private static void scan(GuiGraphics g, int w, int h, int tint) {
        g.fill(0, 0, w, h, tint);
        for (int y = 0; y < h; y += 2) g.fill(0, y, w, y + 1, 0x26000000);
        // Uses a different seed formula from snow() and the channel tear, so the grain does not
        // line up with the other noise patterns.
        NOISE.setSeed(clock * 31L + 7);
        // Draws one speck per 110 pixels of screen area. At 480×270 that is 1178 specks.
        for (int i = 0, n = (w * h) / 110; i < n; i++) {
            int x = NOISE.nextInt(w), y = NOISE.nextInt(h), v = NOISE.nextInt(256);
            g.fill(x, y, x + 1, y + 1, 0x30000000 | (v << 16) | (v << 8) | v);
        }
        for (int i = 0; i < 10; i++) {
            // Ten nested borders, each one step wider. Each adds 0x10 of black alpha, so the edges
            // darken up to tenfold toward the corners. The step is at least 2 pixels.
            int m = i * Math.max(2, Math.min(w, h) / 60), shade = 0x10000000;
            g.fill(0, 0, w, m, shade); g.fill(0, h - m, w, h, shade);
            g.fill(0, 0, m, h, shade); g.fill(w - m, 0, w, h, shade);
        }
    }

    private static void brackets(GuiGraphics g, int w, int h, int c) {
        int len = 18, m = 10;
        g.fill(m, m, m + len, m + 1, c); g.fill(m, m, m + 1, m + len, c);
        g.fill(w - m - len, m, w - m, m + 1, c); g.fill(w - m - 1, m, w - m, m + len, c);
        g.fill(m, h - m - 1, m + len, h - m, c); g.fill(m, h - m - len, m + 1, h - m, c);
        g.fill(w - m - len, h - m - 1, w - m, h - m, c); g.fill(w - m - 1, h - m - len, w - m, h - m, c);
    }

    private static void vault(GuiGraphics g, Font font, int w, int h, int age) {
        scan(g, w, h, 0x1A102030);     // washed blue
        // slow scan bar
        int y = (clock * 2 % (h + 60)) - 30;
        g.fill(0, y, w, y + 20, 0x12FFFFFF);
        // channel tear
        NOISE.setSeed(clock * 13L);
        // Happens on about one tick in 36. The seed is fixed per tick, so the tear holds steady
        // across that tick's frames.
        if (NOISE.nextInt(36) == 0) { int ty = NOISE.nextInt(h); g.fill(0, ty, w, ty + 1 + NOISE.nextInt(3), 0x50D8D8D8); }
        brackets(g, w, h, 0xC8E8E8E8);
        int m = 10;
        g.drawString(font, Component.translatable("feed.melmelix.mischief.vault_cam"), m + 8, m + 6, 0xFFE8E8E8, true);
        Component rec = Component.translatable("feed.melmelix.rec");
        int rw = font.width(rec);
        if ((clock / 12) % 2 == 0) g.fill(w - m - 8 - rw - 9, m + 7, w - m - 8 - rw - 3, m + 13, 0xFFE02020);
        g.drawString(font, rec, w - m - 8 - rw, m + 6, 0xFFE8E8E8, true);
        // 0x2D05 is 11525 seconds, which is 03:12:05. The clock holds still during the snow and
        // then advances one second every 20 ticks.
        int sec = 0x2D05 + Math.max(0, age - SNOW_TICKS) / 20;     // the CCTV clock starts at 03:12:05 and counts up
        g.drawString(font, String.format("05-04  %02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60),
                m + 8, h - m - 14, 0xFFE8E8E8, true);
        Component loc = Component.translatable("feed.melmelix.mischief.vault_level");
        g.drawString(font, loc, w - m - 8 - font.width(loc), h - m - 14, 0xFFE8E8E8, true);
    }

    private static void drone(GuiGraphics g, Font font, int w, int h, int age) {
        scan(g, w, h, 0x14203828);     // washed green
        int white = 0xD8C8F0D8, green = 0x90C8F0D8;
        brackets(g, w, h, white);
        // sight reticle
        int cx = w / 2, cy = h / 2;
        g.fill(cx - 22, cy, cx - 6, cy + 1, white); g.fill(cx + 6, cy, cx + 22, cy + 1, white);
        g.fill(cx, cy - 22, cx + 1, cy - 6, white); g.fill(cx, cy + 6, cx + 1, cy + 22, white);
        g.fill(cx - 30, cy - 30, cx - 24, cy - 29, green); g.fill(cx - 30, cy - 30, cx - 29, cy - 24, green);
        g.fill(cx + 24, cy + 29, cx + 30, cy + 30, green); g.fill(cx + 29, cy + 24, cx + 30, cy + 30, green);
        // compass tape keyed to the real camera yaw
        Minecraft mc = Minecraft.getInstance();
        float yaw = mc.gameRenderer.getMainCamera().getYRot();
        // The tape is at most 220 pixels wide and covers ±60°. On a very narrow screen (w < 120)
        // the width goes negative.
        int tapeW = Math.min(220, w - 120), tz = cx - tapeW / 2, ty = 26;
        g.fill(tz, ty + 8, tz + tapeW, ty + 9, green);
        for (int d = -60; d <= 60; d += 5) {
            // Snaps each probe angle down to a multiple of 5°. Neighbouring probes can land on the
            // same tick mark, which is then drawn twice.
            float wd = (float)(Math.floor((yaw + d) / 5.0) * 5.0);
            float off = Mth.wrapDegrees(wd - yaw);
            if (Math.abs(off) > 60) continue;
            int tx = cx + (int)(off * tapeW / 120f);
            // Every third mark, at multiples of 15°, is drawn taller.
            boolean major = Math.floorMod(Math.round(wd), 15) == 0;
            g.fill(tx, ty + (major ? 3 : 5), tx + 1, ty + 8, white);
        }
        g.fill(cx, ty + 9, cx + 1, ty + 13, white);     // the lubber line
        // readouts
        int m = 10;
        g.drawString(font, Component.translatable("feed.melmelix.mischief.drone_cam"), m + 8, m + 6, white, true);
        Component live = Component.translatable("feed.melmelix.mischief.live");
        int lw = font.width(live);
        if ((clock / 12) % 2 == 0) g.fill(w - m - 8 - lw - 9, m + 7, w - m - 8 - lw - 3, m + 13, 0xFF40E060);
        g.drawString(font, live, w - m - 8 - lw, m + 6, white, true);
        int alt = (int) mc.gameRenderer.getMainCamera().getPosition().y;
        g.drawString(font, "ALT " + alt + " m", m + 8, h - m - 14, white, true);
        // Adds 180 to Minecraft yaw and wraps into 0–359 for the heading readout.
        String hdg = String.format("HDG %03d", Math.floorMod(Math.round(yaw + 180), 360));
        g.drawString(font, hdg, w - m - 8 - font.width(hdg), h - m - 14, white, true);
    }

    private static void caption(GuiGraphics g, Font font, int w, int h) {
        String key = MischiefClientState.feedCaption;
        // The caption stays on screen for 140 ticks after its serial last changed.
        if (key.isEmpty() || clock - captionAt > 140) return;
        List<FormattedCharSequence> lines = font.split(Component.translatable(key), Math.max(80, Math.min(w - 80, 340)));
        // Anchors the caption block by its last line, so extra wrapped lines grow upward.
        int y = h - 46 - (lines.size() - 1) * 10;
        for (FormattedCharSequence l : lines) {
            int lw = font.width(l);
            g.fill(w / 2 - lw / 2 - 3, y - 2, w / 2 + lw / 2 + 3, y + 9, 0x90000000);
            g.drawString(font, l, w / 2 - lw / 2, y, 0xFFF0F0F0, false);
            y += 10;
        }
    }

    /**
     * The finale: a letterboxed view of the cosmic image that slowly zooms and drifts over
     * {@code COSMIC_LEN} ticks, with a few twinkling stars, fading in from and out to black,
     * and the caption lines drawn over it.
     */
    private static final ResourceLocation COSMIC =
            MelmeLixMod.id("textures/gui/mischief/cosmic.png");
    private static final int CW = 384, CH = 216, COSMIC_LEN = 520;
    /** A handful of placed stars to catch the light — not a starfield. */
    private static final int[][] TWINKLE = {
            {48, 22}, {212, 30}, {102, 120}, {358, 20}, {18, 96}, {262, 12}, {150, 40}, {300, 30}
    };

    private static void cosmic(GuiGraphics g, Font font, int w, int h, float t) {
        g.fill(0, 0, w, h, 0xFF000000);
        float ease = Mth.clamp(t / (float) COSMIC_LEN, 0f, 1f);
        // Smoothstep eases the motion: at t=260 the linear value is 0.5 and the eased value is
        // also 0.5, while at t=130 the eased value is about 0.156.
        ease = ease * ease * (3f - 2f * ease);   // smoothstep — one long quiet push, no wobble
        // Cover-scale, then drift: the image zooms in slightly while its focus point moves.
        float scale = Math.max(w / (float) CW, h / (float) CH) * (1f + 0.12f * ease);
        // The focus point moves from the image centre (192,108) to (292,104).
        float fx = Mth.lerp(ease, CW * 0.5f, 292f), fy = Mth.lerp(ease, CH * 0.5f, 104f);
        // Clamped between w - CW*scale and 0 so the image never pulls away from a screen edge and
        // shows black.
        float x0 = Mth.clamp(w / 2f - fx * scale, w - CW * scale, 0f);
        float y0 = Mth.clamp(h / 2f - fy * scale, h - CH * scale, 0f);
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0f);
        g.pose().scale(scale, scale, 1f);
        g.blit(COSMIC, 0, 0, CW, CH, 0, 0, CW, CH, CW, CH);
        // stars catching the light: a slow bright pulse, phased so they never blink in unison
        for (int i = 0; i < TWINKLE.length; i++) {
            // Each star is offset by 1.7 radians of phase. It lights only when sin > 0.6, reaching
            // alpha 200 at the peak.
            float tw = (float) Math.sin(t * 0.09f + i * 1.7f);
            if (tw > 0.6f) {
                int a = (int)((tw - 0.6f) / 0.4f * 200f);
                int sx = TWINKLE[i][0], sy = TWINKLE[i][1];
                // Drawn in image space inside the pushed pose, so the stars scale and drift along
                // with the picture.
                g.fill(sx - 1, sy, sx + 2, sy + 1, (a << 24) | 0xE8EEFF);
                g.fill(sx, sy - 1, sx + 1, sy + 2, (a << 24) | 0xE8EEFF);
            }
        }
        g.pose().popPose();
        // letterbox bands
        int band = Math.max(8, (int)(h * 0.09f));
        g.fill(0, 0, w, band, 0xFF000000);
        g.fill(0, h - band, w, h, 0xFF000000);
        // fade in from black over the first 40 ticks, fade out to black over the last 30
        float open = Mth.clamp(t / 40f, 0f, 1f);
        // The fade-out starts at tick 490, so it reaches full black exactly at COSMIC_LEN (520).
        float close = Mth.clamp((t - 490f) / 30f, 0f, 1f);
        float dark = Math.max(1f - open, close);
        if (dark > 0f) g.fill(0, 0, w, h, ((int)(dark * 255f) << 24));

        String key = MischiefClientState.feedCaption;
        if (key.isEmpty()) return;
        // The caption fades in over 20 ticks from its own start and is also dimmed by the screen
        // fade.
        float alpha = Mth.clamp((clock - captionAt) / 20f, 0f, 1f) * (1f - dark);
        int a = (int)(alpha * 255f);
        // Skips drawing below alpha 8. Very low alpha values can be drawn as fully opaque text.
        if (a < 8) return;
        // the third line runs italic
        var raw = Component.translatable(key);
        // Matches caption keys that end in ".3".
        Component line = key.endsWith(".3") ? raw.copy().withStyle(ChatFormatting.ITALIC) : raw;
        List<FormattedCharSequence> lines = font.split(line, Math.max(120, Math.min(w - 60, 360)));
        int y = h - band - 12 - lines.size() * 11;
        for (FormattedCharSequence l : lines) {
            g.drawString(font, l, w / 2 - font.width(l) / 2, y, (a << 24) | 0xE6E2EE, true);
            y += 11;
        }
    }

    // ----- the battle title ---------------------------------------------------------------

    private static void battleLine(GuiGraphics g, Font font, int w, int h) {
        String step = MischiefClientState.hudStep;
        if (step.isEmpty() || Minecraft.getInstance().options.hideGui) return;
        // Steps whose key starts with "trail" use the arrival title.
        Component title = Component.translatable(step.startsWith("trail")
                ? "hud.melmelix.mischief.title_arrival" : "hud.melmelix.mischief.title");
        Component line = Component.translatable("hud.melmelix.mischief." + step);
        // The filled count is capped at the total, so the pips never overflow.
        int of = MischiefClientState.hudOf, n = Math.min(of, MischiefClientState.hudCount);
        // Wrap the step line to a narrow column under the title instead of clipping it at the
        // screen edge.
        int maxW = Math.max(90, Math.min(170, w / 3));
        List<FormattedCharSequence> lines = font.split(line, maxW);
        int textW = Math.min(maxW, Math.max(font.width(title), widest(font, lines)));
        int panelW = textW + 10;
        // Widens the panel to fit the pips plus the "n/of" label. For example, of=4 gives 44 + 10
        // + label width + 6.
        if (of > 0) panelW = Math.max(panelW, pipsWidth(of) + 10 + font.width(n + "/" + of) + 6);
        int panelH = 14 + lines.size() * 10 + (of > 0 ? 10 : 0) + 3;
        int x = w - panelW - 6, y = 30;
        g.fill(x, y, x + panelW, y + panelH, 0x80101418);
        g.fill(x, y, x + 2, y + panelH, 0xFFE0A030);
        g.drawString(font, title, x + 6, y + 3, 0xFFE0A030, false);
        int ly = y + 14;
        for (FormattedCharSequence l : lines) { g.drawString(font, l, x + 6, ly, 0xFFEFEFEF, false); ly += 10; }
        if (of > 0) {
            int px = x + 6, py = ly + 1;
            for (int i = 0; i < of; i++) {
                // More than five steps use narrower pips. This must stay in step with pipsWidth().
                int segW = of > 5 ? 5 : 9;
                g.fill(px, py, px + segW, py + 5, i < n ? 0xFFE0A030 : 0xFF3A3F46);
                px += segW + 2;
            }
            g.drawString(font, n + "/" + of, px + 4, py - 1, 0xFFBFC6CC, false);
        }
    }

    /** The width of the step-progress pips, with their inter-pip spacing. */
    private static int pipsWidth(int of) {
        return of * ((of > 5 ? 5 : 9) + 2);
    }

    private static int widest(Font f, List<FormattedCharSequence> lines) {
        int m = 0;
        for (FormattedCharSequence l : lines) m = Math.max(m, f.width(l));
        return m;
    }

    // ----- the transceiver ----------------------------------------------------------------

    /**
     * The comms overlay: a captioned radio line near the bottom, speaker name over boxed text,
     * fading in and out over its lifetime.
     */
    private static void comms(GuiGraphics g, Font font, int w, int h) {
        String key = MischiefClientState.commsLine;
        // Every line is shown for at least 40 ticks, however short commsTicks is.
        int age = clock - commsAt, life = Math.max(40, MischiefClientState.commsTicks);
        if (key.isEmpty() || age > life) return;
        // Fades in over 6 ticks and out over the last 12.
        float fade = Math.min(1f, Math.min(age / 6f, (life - age) / 12f));
        int a = (int)(fade * 255) << 24;
        // a is the fade shifted into the alpha byte. It is zero only when fade is below 1/255.
        if (a == 0) return;
        Component who = Component.translatable(MischiefClientState.commsWho);
        List<FormattedCharSequence> lines = font.split(Component.translatable(key), Math.max(100, Math.min(w - 60, 320)));
        int y = h - 72 - lines.size() * 10;
        int boxW = Math.max(font.width(who) + 14, widest(font, lines)) + 12;
        int bx = w / 2 - boxW / 2;
        int bh = lines.size() * 10 + 3;
        // The box alpha follows the fade, peaking at 0x90 rather than fully opaque.
        g.fill(bx, y - 13, bx + boxW, y + bh, ((int)(fade * 0x90) << 24) | 0x0C1218);
        int bright = 0x60D0FF, dim = 0x2E6A88;
        g.fill(bx + 5, y - 9, bx + 9, y - 5, a | (((clock / 8) % 2 == 0) ? bright : dim));   // channel lamp
        g.drawString(font, who, bx + 13, y - 11, a | 0x7FD3FF, false);
        for (FormattedCharSequence l : lines) {
            g.drawString(font, l, w / 2 - font.width(l) / 2, y, a | 0xEAEAEA, false);
            y += 10;
        }
    }
}
