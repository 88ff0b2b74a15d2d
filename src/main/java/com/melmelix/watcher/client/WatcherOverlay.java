/*
 * Draws full-screen effects over the in-game HUD and a pulsing status tag at the top of the
 * screen. Each frame, render reads the shared WatcherNet.fx array (kind, start time in
 * milliseconds, duration in milliseconds), turns the elapsed time into a 0..1 progress and a tick
 * count, and sends it to one of three painters. transit draws a warp tunnel, credits plays a timed
 * cutscene built from layered panel textures, and light covers the remaining kinds with edge glows
 * and washes. Once the progress reaches 1, render clears WatcherNet.fx, which ends the effect and
 * lets the tag show again.
 */
package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.watcher.WatcherNet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;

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
 * A layer drawn each frame; all timing comes from wall-clock milliseconds rather than game ticks,
 * so effects keep running while the game is paused.
 */
public final class WatcherOverlay implements LayeredDraw.Layer {
    /**
     * Prefix for the translation keys of the HUD tag and the closing credits line.
     */
    private static final String K = "message.melmelix.watcher.";

    private static final ResourceLocation NEBULA_A =
            MelmeLixMod.id("textures/environment/watcher/nebula_a.png");
    private static final ResourceLocation NEBULA_B =
            MelmeLixMod.id("textures/environment/watcher/nebula_b.png");

    // The credits cutscene art: one 384×216 panel per layer; the blade and arm frames are animated below.
    static final ResourceLocation ROOM        = MelmeLixMod.id("textures/gui/watcher/credits_room.png");
    static final ResourceLocation VAULT       = MelmeLixMod.id("textures/gui/watcher/credits_vault.png");
    static final ResourceLocation BLADE       = MelmeLixMod.id("textures/gui/watcher/credits_blade.png");
    static final ResourceLocation GAUNTLET    = MelmeLixMod.id("textures/gui/watcher/credits_gauntlet.png");
    static final ResourceLocation ARM_REACH   = MelmeLixMod.id("textures/gui/watcher/credits_arm_reach.png");
    static final ResourceLocation ARM_FORE    = MelmeLixMod.id("textures/gui/watcher/credits_arm_fore.png");
    static final ResourceLocation HAND_GRIP   = MelmeLixMod.id("textures/gui/watcher/credits_hand_grip.png");
    static final ResourceLocation CLOSE_BG    = MelmeLixMod.id("textures/gui/watcher/credits_close_bg.png");
    static final ResourceLocation CLOSE_GLOVE = MelmeLixMod.id("textures/gui/watcher/credits_close_glove.png");
    static final ResourceLocation CLOSE_ARM   = MelmeLixMod.id("textures/gui/watcher/credits_close_arm.png");
    static final ResourceLocation CLOSE_HOLDER = MelmeLixMod.id("textures/gui/watcher/credits_close_holder.png");
    static final ResourceLocation FIST        = MelmeLixMod.id("textures/gui/watcher/credits_fist.png");

    static final int PW = 384, PH = 216;                 // credits screen panel
    static final int AX = 192, AY = 100, AR = 80;        // vault centre (panel px) + radius
    static final int BW = 96,  BH = 96;                  // blade frame box
    static final int AW = 80,  AH = 160;                 // forearm + hand + grip composite
    static final int ARM_X = 152;                        // x of the arm composite

    // Credits stage timings (ticks).
    static final int CB = 150;                           // room push-in begins
    static final int CREDITS = 560;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The array is read once into a local, so the tag check below still sees the effect on the
        // frame that clears it, and the tag only reappears on the next frame.
        long[] fx = WatcherNet.fx;
        if (fx != null) {
            float ms = System.currentTimeMillis() - fx[1];
            // Progress k runs 0..1 over the duration; the max(1) guard keeps a zero duration from
            // dividing by zero and ends that effect at once.
            float k = ms / Math.max(1L, fx[2]);
            if (k >= 1f) {
                WatcherNet.fx = null;
            } else {
                // Fifty milliseconds per tick, so 2 seconds gives ticks = 40.
                float ticks = ms / 50f;
                switch ((int) fx[0]) {
                    case 5 -> transit(g, ticks);
                    case 7 -> credits(g, mc.font, ticks);
                    default -> light(g, (int) fx[0], k, ticks);
                }
            }
        }

        // Pulsing "blessed" tag, hidden while an effect plays.
        if ((WatcherNet.flags & 2) != 0 && !mc.options.hideGui && fx == null) {
            Component tag = Component.translatable(K + "hud.blessed");
            int w = mc.font.width(tag);
            // The sine swings pulse between 0.5 and 1.0, so alpha moves between 100 and 200.
            float pulse = 0.75f + 0.25f * Mth.sin((mc.player.tickCount + delta.getGameTimeDeltaPartialTick(false)) * 0.08f);
            int a = (int) (pulse * 200) << 24;
            g.drawString(mc.font, tag, g.guiWidth() / 2 - w / 2, 4, a | 0xB8D4FF, true);
        }
    }

    /**
     * Packs a clamped 0..1 alpha into the top byte; for example argb(0xFF0000, 0.5f) gives
     * 0x7FFF0000.
     */
    static int argb(int rgb, float a) { return ((int) (Mth.clamp(a, 0f, 1f) * 255) << 24) | (rgb & 0xFFFFFF); }

    /**
     * Builds a vignette from eight overlapping translucent bands whose stacking makes the rim the
     * most opaque; top and bottom bands are a third of d thick and side bands half of d.
     */
    private static void edges(GuiGraphics g, int w, int h, int rgb, float a, int depth) {
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            float f = 1f - (float) i / steps;
            // With depth 80, the last pass has d = 80, so its top band is 27 px and its side bands
            // 41 px, at alpha a × 0.125 × 0.35.
            int d = depth * (i + 1) / steps;
            int c = argb(rgb, a * f * 0.35f);
            g.fill(0, 0, w, d / 3 + 1, c);
            g.fill(0, h - d / 3 - 1, w, h, c);
            g.fill(0, 0, d / 2 + 1, h, c);
            g.fill(w - d / 2 - 1, 0, w, h, c);
        }
    }

    /**
     * k is the 0..1 progress and t the elapsed ticks; a kind with no case draws nothing.
     */
    private static void light(GuiGraphics g, int kind, float k, float t) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        // quick attack, slower release
        float in = Mth.clamp(k * 5f, 0f, 1f);
        float out = Mth.clamp((1f - k) * 3f, 0f, 1f);
        float env = Math.min(in, out);
        switch (kind) {
            case 1 -> {
                // inward-closing frames plus a soft edge glow
                for (int i = 0; i < 4; i++) {
                    // The four frames are a quarter cycle apart and each loops every ~28.6 ticks;
                    // as f grows, d grows and the frame shrinks toward the centre while fading.
                    float f = (t * 0.035f + i * 0.25f) % 1f;
                    int d = (int) (Math.min(w, h) * 0.5f * f);
                    int c = argb(0xD8E8FF, env * (1f - f) * 0.22f);
                    g.fill(d, d, w - d, d + 1, c);
                    g.fill(d, h - d - 1, w - d, h - d, c);
                    g.fill(d, d, d + 1, h - d, c);
                    g.fill(w - d - 1, d, w - d, h - d, c);
                }
                edges(g, w, h, 0x6A50D8, env * 0.7f, (int) (h * 0.3f));
            }
            case 2 -> {
                // streaks rushing toward the centre, washing out to white
                int cx = w / 2, cy = h / 2;
                for (int i = 0; i < 48; i++) {
                    // Stepping by about 137.5 degrees (the golden angle) spreads the 48 rays
                    // evenly without visible spokes.
                    float ang = i * 2.399f;
                    float f = (t * 0.08f + i * 0.618f) % 1f;
                    // The outer end's radius shrinks as f grows, so each streak travels inward; r1
                    // shrinks with k, so streaks lengthen as the effect goes on.
                    float r0 = (1f - f) * Math.max(w, h) * 0.7f;
                    float r1 = r0 * (0.75f - 0.25f * k);
                    int x0 = cx + (int) (Mth.cos(ang) * r0);
                    int y0 = cy + (int) (Mth.sin(ang) * r0);
                    int x1 = cx + (int) (Mth.cos(ang) * r1);
                    int y1 = cy + (int) (Mth.sin(ang) * r1);
                    line(g, x0, y0, x1, y1, argb(0xE8F0FF, 0.6f * in));
                }
                // The white wash grows as k², reaching full white at the end.
                g.fill(0, 0, w, h, argb(0xFFFFFF, k * k));
            }
            case 3 -> {
                // fading pale flash with violet edges
                g.fill(0, 0, w, h, argb(0xF4F0FF, (1f - k) * (1f - k)));
                edges(g, w, h, 0x7A5AE8, (1f - k) * 0.8f, (int) (h * 0.35f));
            }
            case 4 -> {
                // Band depth peaks at 0.45 of the height at k = 0.5, while the pale wash is gone
                // after k ≈ 0.17.
                int bh = (int) (h * (0.25f + 0.2f * Mth.sin(k * Mth.PI)));
                edges(g, w, h, 0xA8C8FF, env, bh);
                g.fill(0, 0, w, h, argb(0xEAF2FF, Math.max(0f, 0.5f - k * 3f)));
            }
            case 6 -> {
                // warm edges growing inward over a brightening wash
                edges(g, w, h, 0xFFE8C0, env, (int) (h * 0.5f * k + 10f));
                g.fill(0, 0, w, h, argb(0xFFF6E8, k * 0.8f));
            }
            case 8 -> {
                g.fill(0, 0, w, h, argb(0xFFFFFF, (1f - k) * 0.6f));
                edges(g, w, h, 0xC02030, 1f - k, (int) (h * 0.3f));
            }
            default -> { }
        }
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        // The step count is capped at 400 so very long lines cost bounded fills; the max(1, n)
        // divisors keep a zero-length line from dividing by zero, which then draws one dash at the
        // start point.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        n = Math.min(n, 400);
        for (int i = 0; i <= n; i += 2) {
            int x = x0 + (x1 - x0) * i / Math.max(1, n);
            int y = y0 + (y1 - y0) * i / Math.max(1, n);
            g.fill(x, y, x + 2, y + 1, c); // 2px dash
        }
    }

    /**
     * Callers below use the result as a fraction that scales angles, phases and colour choices per
     * index.
     */
    private static float hash(int a, int b) { return WatcherRiftRenderer.hash(a, b); }

    private static void transit(GuiGraphics g, float t) {
        int w = g.guiWidth(), h = g.guiHeight();
        int cx = w / 2, cy = h / 2;
        // envelope: the cut opens, holds, and releases
        float in = Mth.clamp(t / 10f, 0f, 1f);
        float out = 1f - Mth.clamp((t - 170f) / 20f, 0f, 1f);
        float cover = Math.min(in, out);

        // 1) dark backdrop
        g.fill(0, 0, w, h, argb(0x05040E, cover));
        g.fill(0, 0, w, h, argb(0x1A0E3A, cover * 0.55f));

        // At t = 60 speed is 1.6; it stays at 2.8 from t = 120 on.
        float speed = 0.4f + Mth.clamp(t / 120f, 0f, 1f) * 2.4f; // ramps up over the first 120 ticks
        // 2) nebula tunnel — the two nebula textures drifting outward
        for (int i = 0; i < 4; i++) {
            float f = (t * 0.006f * speed + i * 0.25f) % 1f;
            // Size grows quadratically with f, from 40 px to 40 plus 2.2 times the larger screen
            // side.
            float size = 40f + f * f * Math.max(w, h) * 2.2f;
            float ang = i * 1.9f + 0.4f;
            float ox = Mth.cos(ang) * f * w * 0.4f;
            float oy = Mth.sin(ang) * f * h * 0.4f;
            // The sin(fπ) alpha is zero when f wraps from 1 back to 0, which hides each sprite's
            // jump back to the centre.
            float a = Mth.sin(f * Mth.PI) * 0.55f * cover;
            ResourceLocation tex = (i & 1) == 0 ? NEBULA_A : NEBULA_B;
            g.setColor(1f, 1f, 1f, a);
            RenderSystem.enableBlend();
            g.blit(tex, (int) (cx + ox - size / 2), (int) (cy + oy - size / 2),
                    (int) size, (int) size, 0, 0, 256, 256, 256, 256);
            // The tint is reset after each blit so later fills and blits are not drawn at this
            // sprite's alpha.
            g.setColor(1f, 1f, 1f, 1f);
        }

        // 3) star streaks — lines from the centre flying outward (warp)
        int stars = 160;
        for (int i = 0; i < stars; i++) {
            float ang = hash(i, 1) * Mth.TWO_PI;
            float f = (t * 0.012f * speed + hash(i, 2)) % 1f;   // outward along this ray
            // Squaring f makes stars speed up as they leave the centre; the tail end r1 is longer
            // at higher speed and farther out.
            float r = f * f * Math.max(w, h) * 0.9f;
            float r1 = r * (1f + 0.08f * speed + 0.25f * f);
            int x0 = cx + (int) (Mth.cos(ang) * r);
            int y0 = cy + (int) (Mth.sin(ang) * r);
            int x1 = cx + (int) (Mth.cos(ang) * r1);
            int y1 = cy + (int) (Mth.sin(ang) * r1);
            // A hash below 0.2 gives violet, below 0.35 cyan, and otherwise near-white.
            int col = hash(i, 3) < 0.2f ? 0xC8B0FF : hash(i, 3) < 0.35f ? 0xA8E0FF : 0xF0F4FF;
            line(g, x0, y0, x1, y1, argb(col, (0.25f + 0.75f * f) * cover));
        }

        // 4) cross-shaped sparks flying outward
        for (int i = 0; i < 10; i++) {
            float f = (t * 0.01f * speed + hash(i, 9)) % 1f;
            float ang = hash(i, 10) * Mth.TWO_PI;
            // The cubic radius keeps sparks near the centre longer before they shoot out; the arm
            // length s grows from 2 to 42 px.
            float r = f * f * f * Math.max(w, h) * 1.1f;
            int x = cx + (int) (Mth.cos(ang) * r);
            int y = cy + (int) (Mth.sin(ang) * r);
            int s = (int) (2 + f * f * 40);
            // The integer alpha (0..110) is shifted into the top byte; the vertical bar uses half
            // of it.
            int a = (int) (cover * 110 * Mth.sin(f * Mth.PI));
            g.fill(x - s / 2, y - s / 6, x + s / 2, y + s / 6, (a << 24) | 0xD8E4FF);
            g.fill(x - s / 6, y - s / 2, x + s / 6, y + s / 2, ((a / 2) << 24) | 0xFFFFFF);
        }

        // 5) a pale glow pulsing and growing at the centre
        int core = (int) (14 + 10 * Mth.sin(t * 0.2f) + t * 0.15f);
        // Three nested rectangles, each half as tall as wide, drawn largest first at 0.1 alpha
        // each, so the centre stacks to the brightest.
        for (int i = 3; i >= 1; i--) {
            int r = core * i;
            g.fill(cx - r, cy - r / 2, cx + r, cy + r / 2, argb(0xE0D8FF, cover * 0.10f));
        }

        // 6) white flash before the release
        float white = Mth.clamp((t - 150f) / 20f, 0f, 1f) * out;
        if (white > 0f) g.fill(0, 0, w, h, argb(0xFFFFFF, white));
    }

    // Hermite smoothstep, clamped.
    private static float smooth(float t) { t = Mth.clamp(t, 0f, 1f); return t * t * (3f - 2f * t); }

    // The ending: the room with the vault opening and the arm taking the gauntlet, then the close-up
    // of the glove closing into a fist, fading to black with the closing line over it.
    private static void credits(GuiGraphics g, Font font, float t) {
        int w = g.guiWidth(), h = g.guiHeight();
        g.fill(0, 0, w, h, 0xFF000000);

        // Uses the larger ratio so the panel covers the screen and crops the other axis; a 640×270
        // GUI gives s ≈ 1.667, so the panel is 640×360 with the top and bottom cut off.
        float s = Math.max(w / (float) PW, h / (float) PH);   // cover scale
        RenderSystem.enableBlend();

        if (t < 360f) {
            // ---- the room: push-in, blades open, arm comes in, gauntlet lifts away ----
            float push = 1f + 0.14f * smooth((t - CB) / 160f);     // slow approach
            float fx = AX, fy = Mth.lerp(smooth((t - CB) / 160f), AY + 8f, AY + 28f);
            float sc = s * push;
            float ox = w / 2f - fx * sc, oy = h / 2f - fy * sc;

            g.pose().pushPose();
            g.pose().translate(ox, oy, 0);
            g.pose().scale(sc, sc, 1f);

            float open = smooth((t - 40f) / 100f);                  // blades opening
            float come = smooth((t - 200f) / 90f);                  // arm comes in
            float lift = smooth((t - 300f) / 50f);                  // lifts away
            int gy = Math.round(-lift * 150f);
            // The arm starts 150 px above the panel, rests at y = 6 once come reaches 1 at tick
            // 290, then rises with lift back to −144 by tick 350.
            int ay = Math.round(-150f + 156f * come - lift * 150f);  // arm composite y

            g.blit(ROOM, 0, 0, PW, PH, 0, 0, PW, PH, PW, PH);
            // The reaching frame switches to the forearm frame at tick 288, when the grip overlay
            // also starts.
            if (t >= 200f) g.blit(t >= 288f ? ARM_FORE : ARM_REACH, ARM_X, ay, AW, AH, 0, 0, AW, AH, AW, AH);
            if (t >= 300f) {
                // From tick 300 the gauntlet and grip are drawn before the blades and vault, so
                // they sit behind those layers as they rise.
                g.blit(GAUNTLET, 0, gy, PW, PH, 0, 0, PW, PH, PW, PH);
                g.blit(HAND_GRIP, ARM_X, ay, AW, AH, 0, 0, AW, AH, AW, AH);
            }

            // the blade — 8 copies rotated about the vault centre, moving outward as they open
            for (int i = 0; i < 8; i++) {
                g.pose().pushPose();
                g.pose().translate(AX, AY, 0);
                g.pose().mulPose(Axis.ZP.rotationDegrees(i * 45f + open * 38f));
                // Moves each blade by open × 96 px along a direction 28 degrees from vertical in
                // its own rotated frame; the two factors are that angle's sine and cosine.
                g.pose().translate(open * BW * 0.4695f, -open * BW * 0.8829f, 0); // 28° from vertical
                g.blit(BLADE, -6, -90, BW, BH, 0, 0, BW, BH, BW, BH);
                g.pose().popPose();
            }
            g.blit(VAULT, 0, 0, PW, PH, 0, 0, PW, PH, PW, PH);

            // Before tick 300 the gauntlet goes on top of the vault layer so it reads as resting
            // inside it.
            if (t < 300f) {                                          // gauntlet still resting in the vault
                g.blit(GAUNTLET, 0, 0, PW, PH, 0, 0, PW, PH, PW, PH);
                if (t >= 288f) g.blit(HAND_GRIP, ARM_X, ay, AW, AH, 0, 0, AW, AH, AW, AH);
            }
            g.pose().popPose();

            // brief warm bloom while the blades open
            float bloom = Mth.clamp((t - 60f) / 30f, 0f, 1f) * (1f - Mth.clamp((t - 120f) / 60f, 0f, 1f));
            if (bloom > 0f) g.fill(0, 0, w, h, argb(0xFFF8EE, bloom * 0.55f));
        } else if (t < 520f) {
            // ---- the close-up: arm dips, glove settles, holder slides away, fist strikes ----
            float k = (t - 360f) / 160f;
            float sc = s * (1f + 0.06f * k);                          // ~6% zoom over the beat
            boolean fist = t >= 420f;
            int shake = fist && t < 427f ? Math.round(Mth.sin(t * 3.1f) * 2f) : 0;   // impact shake

            g.pose().pushPose();
            // Centres the panel midpoint (192, 108) on the screen under the slowly growing zoom.
            g.pose().translate(w / 2f - 192f * sc, h / 2f - 108f * sc, 0);
            g.pose().scale(sc, sc, 1f);
            if (!fist) {
                g.blit(CLOSE_BG, 0, 0, PW, PH, 0, 0, PW, PH, PW, PH);
                // dy falls from 66 to 0 between ticks 366 and 400.
                int dy = Math.round((1f - smooth((t - 366f) / 34f)) * 66f);   // arm slides down into place
                int top = 151;
                // Draws only the strip below y = 151, sampling from 151 − dy, so the arm image is
                // offset by dy and clipped at that line.
                g.blit(CLOSE_ARM, 0, top, PW, PH - top, 0, top - dy, PW, PH - top, PW, PH);
                // A 2 px dip that rises from tick 400 to 404 and returns by 410; the holder below
                // uses the same offset.
                int settle = Math.round(2f * smooth((t - 400f) / 4f) * (1f - smooth((t - 404f) / 6f)));   // glove settles
                g.blit(CLOSE_GLOVE, 0, settle, PW, PH, 0, 0, PW, PH, PW, PH);
                // The holder moves 140 px to the right between ticks 402 and 416.
                int away = Math.round(smooth((t - 402f) / 14f) * 140f);       // holder slides away
                g.blit(CLOSE_HOLDER, away, settle, PW, PH, 0, 0, PW, PH, PW, PH);
            } else {
                g.blit(FIST, shake, 0, PW, PH, 0, 0, PW, PH, PW, PH);
            }
            g.pose().popPose();

            if (t >= 420f && t < 428f) {                              // screen-wide impact flash
                g.fill(0, 0, w, h, argb(0xFFF4D2, 0.35f * (1f - (t - 420f) / 8f)));
            }
            // Covers the switch from the room scene with black that clears over 6 ticks.
            float cut = 1f - Mth.clamp((t - 360f) / 6f, 0f, 1f);      // short cut-in from black
            if (cut > 0f) g.fill(0, 0, w, h, argb(0x000000, cut));
        }

        // black letterbox
        int bar = Math.max(8, (int) (h * 0.10f));
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);

        // fade in from black at the start, fade out to black at the end
        float black = Math.max(1f - Mth.clamp(t / 40f, 0f, 1f), Mth.clamp((t - 520f) / 10f, 0f, 1f));
        if (black > 0f) g.fill(0, 0, w, h, argb(0x000000, black));

        // the closing line — centred, italic
        if (t >= 440f && t < 530f) {
            // Fades in over 15 ticks from 440 and out from 515 to 525; frames with alpha of 8 or
            // less are skipped.
            float a = Mth.clamp((t - 440f) / 15f, 0f, 1f) * (1f - Mth.clamp((t - 515f) / 10f, 0f, 1f));
            int al = (int) (a * 255);
            if (al > 8) {
                Component line = Component.translatable(K + "credits.line").withStyle(ChatFormatting.ITALIC);
                // The wrap width is the screen width minus 60, capped at 360 and never below 120,
                // so a 300 px screen wraps at 240.
                List<FormattedCharSequence> lines = font.split(line, Math.max(120, Math.min(w - 60, 360)));
                // Places the block so its last line ends 14 px above the bottom bar, at 11 px per
                // line.
                int y = h - bar - 14 - lines.size() * 11;
                for (FormattedCharSequence l : lines) {
                    g.drawString(font, l, w / 2 - font.width(l) / 2, y, (al << 24) | 0xE6E0F0, true);
                    y += 11;
                }
            }
        }
    }
}
