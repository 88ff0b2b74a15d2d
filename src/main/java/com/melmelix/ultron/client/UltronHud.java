/*
 * Draws the Ultron HUD layer each frame from UltronState. It shows the integration bar, typed
 * system lines, a speaker subtitle, and either the live clash prompt or the fading clash result.
 * The layer only reads that state; UltronClient's tick does all aging and removal. Fades use age
 * plus partial tick and are timed to end as the tick removes each entry.
 */
package com.melmelix.ultron.client;

import com.melmelix.ultron.UltronState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The integration bar, system lines, subtitles and clash prompt. */
public final class UltronHud implements LayeredDraw.Layer {

    /**
     * Nothing is drawn with the GUI hidden or no player. System lines stack 18 pixels apart from
     * 26% of the screen height.
     */
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) {
            return;
        }
        float partial = delta.getGameTimeDeltaPartialTick(false);
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        float time = mc.player.tickCount + partial;

        if (UltronState.showIndicator) {
            indicator(g, font, w, time);
        }

        // system lines, top centre, terminal-style
        int y = (int) (h * 0.26F);
        for (UltronState.Line l : UltronState.LINES) {
            sys(g, font, w, y, l, partial);
            y += 18;
        }

        // cinematic subtitle, bottom centre
        if (UltronState.subtitle != null) {
            subtitle(g, font, w, h, UltronState.subtitle, partial);
        }

        // active clash prompt, otherwise the fading result
        if (UltronState.clashKind != 0) {
            clash(g, font, mc, w, h, time);
        } else if (UltronState.clashResult >= 0) {
            result(g, font, w, h, partial);
        }
    }

    /**
     * Turns an opacity from 0 to 1 into the alpha byte of an ARGB color, to be ORed with RGB. For
     * example, 0.5 gives 127, or 0x7F000000.
     */
    private static int alpha(float a) {
        return Mth.clamp((int) (a * 255.0F), 0, 255) << 24;
    }

    private static void indicator(GuiGraphics g, Font font, int w, float time) {
        float pct = net.minecraft.util.Mth.clamp(UltronState.shownPercent, 0, 100);
        int bw = 150;
        int x = w - bw - 10;
        int y = 8;
        Component title = Component.translatable("hud.melmelix.ultron.integration");
        // The bar counts as done from 99.5, so it turns gold exactly when the rounded label reads
        // 100%.
        boolean done = pct >= 99.5F;
        // The accent is gold when done, orange above 80% and cyan otherwise.
        int accent = done ? 0xFFD35A
                : pct > 80 ? 0xFFB347 : 0x7FE0FF;

        // dark backing plate with an accent edge
        g.fill(x - 4, y - 3, x + bw + 4, y + 25, 0xA0060A10);
        g.fill(x - 4, y - 3, x - 3, y + 25, 0xFF000000 | accent);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.drawString(font, title, 0, 0, 0xFFB8C8D8, false);
        g.pose().popPose();

        int by = y + 11;
        int segs = 20;
        float segW = (float) bw / segs;
        for (int i = 0; i < segs; i++) {
            // into is how far the fill reaches into segment i. At 37%, the fill spans 7.4 of 20
            // segments: segments 0 to 6 are full, segment 7 is 0.4 full, and the rest are empty.
            float into = pct / 100.0F * segs - i;
            float fill = net.minecraft.util.Mth.clamp(into, 0.0F, 1.0F);
            int sx = x + (int) (i * segW);
            // Subtracting one pixel leaves a gap between segments.
            int ex = x + (int) ((i + 1) * segW) - 1;
            g.fill(sx, by, ex, by + 6, 0xFF1A2430);
            if (fill > 0) {
                // Only the segment at the fill front pulses. At exactly 35% that segment has zero
                // fill and is skipped, so every drawn segment stays solid.
                float pulse = fill < 1.0F || i == (int) (pct / 100.0F * segs)
                        ? 0.6F + 0.4F * net.minecraft.util.Mth.sin(time * 0.3F)
                        : 1.0F;
                // A one-pixel minimum keeps a barely started segment visible.
                g.fill(sx, by, sx + Math.max(1, (int) ((ex - sx) * fill)), by + 6,
                        alpha(pulse) | accent);
            }
        }
        String p = Math.round(pct) + "%";
        g.pose().pushPose();
        // Subtracting the label's scaled width right-aligns it to the bar's end.
        g.pose().translate(x + bw - font.width(p) * 0.75F, y, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.drawString(font, p, 0, 0, 0xFF000000 | accent, false);
        g.pose().popPose();
    }

    private static void sys(GuiGraphics g, Font font, int w, int y, UltronState.Line l, float partial) {
        float age = l.age + partial;
        // fade in, hold, fade out
        float a = net.minecraft.util.Mth.clamp(age / 5.0F, 0.0F, 1.0F)
                * net.minecraft.util.Mth.clamp(((l.ticks + 12) - age) / 12.0F, 0.0F, 1.0F);
        if (a <= 0.02F) {
            return;
        }
        String full = Component.translatable(l.key).getString();
        // Text appears at 2.2 characters per tick.
        int shown = Math.min(full.length(), (int) (age * 2.2F)); // typing
        String txt = full.substring(0, shown);
        // The box is sized and centred from the full text, so it does not shift while characters
        // appear.
        int tw = font.width(full);
        int x = (w - tw) / 2;
        int col = l.color & 0xFFFFFF;
        g.fill(x - 8, y - 3, x + tw + 8, y + 11, alpha(a * 0.55F));
        g.fill(x - 8, y - 3, x - 6, y + 11, alpha(a) | col);
        g.fill(x + tw + 6, y - 3, x + tw + 8, y + 11, alpha(a) | col);
        g.drawString(font, txt, x, y, alpha(a) | col, false);
        // cursor while typing
        if (shown < full.length() && ((int) (age * 0.5F) & 1) == 0) {
            g.fill(x + font.width(txt) + 1, y, x + font.width(txt) + 5, y + 8, alpha(a) | col);
        }
    }

    private static void subtitle(GuiGraphics g, Font font, int w, int h, UltronState.Line l, float partial) {
        float age = l.age + partial;
        // The subtitle fades in over 4 ticks and out over the last 8.
        float a = net.minecraft.util.Mth.clamp(age / 4.0F, 0.0F, 1.0F)
                * net.minecraft.util.Mth.clamp(((l.ticks + 8) - age) / 8.0F, 0.0F, 1.0F);
        if (a <= 0.02F) {
            return;
        }
        Component line = Component.translatable(l.key);
        // The speaker label is always the Prime's name, drawn smaller above the centred line.
        Component who = Component.translatable("entity.melmelix.ultron_prime");
        int y = h - 64;
        int tw = font.width(line);
        g.fill((w - tw) / 2 - 6, y - 13, (w + tw) / 2 + 6, y + 11, alpha(a * 0.50F));
        g.pose().pushPose();
        g.pose().translate((w - font.width(who) * 0.75F) / 2.0F, y - 11, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.drawString(font, who, 0, 0, alpha(a) | 0xFF4A2E, false);
        g.pose().popPose();
        g.drawString(font, line, (w - tw) / 2, y, alpha(a) | (l.color & 0xFFFFFF), false);
    }

    // ===================================================================
    //  The clash prompt
    // ===================================================================

    private static final int MASH = 1;
    private static final int DEFLECT = 2;
    private static final int COLLIDE = 3;
    private static final int DODGE = 4;
    private static final int COUNTER = 5;
    private static final int ESCAPE = 6;
    private static final int CAGE = 7;

    private static net.minecraft.network.chat.Component keyName(net.minecraft.client.KeyMapping k) {
        return k.getTranslatedKeyMessage();
    }

    private static void clash(GuiGraphics g, Font font, Minecraft mc, int w, int h, float time) {
        int kind = UltronState.clashKind;
        int cx = w / 2;
        int cy = (int) (h * 0.62F);

        // which input with which verb
        Component key;
        String how;
        // The default covers DODGE and any unlisted kind, prompting the sneak key.
        switch (kind) {
            case MASH -> {
                key = keyName(mc.options.keyAttack);
                how = "mash";
            }
            case DEFLECT -> {
                key = keyName(mc.options.keyUse);
                how = "deflect";
            }
            case COLLIDE -> {
                key = keyName(mc.options.keyJump);
                how = "collide";
            }
            case COUNTER -> {
                key = keyName(mc.options.keyAttack);
                how = "counter";
            }
            case ESCAPE -> {
                key = keyName(mc.options.keyJump);
                how = "escape";
            }
            case CAGE -> {
                key = keyName(mc.options.keyAttack);
                how = "cage";
            }
            case 8 -> {
                key = keyName(mc.options.keyAttack);
                how = "struggle";
            }
            default -> {
                key = keyName(mc.options.keyShift);
                how = "dodge";
            }
        }
        Component title = Component.translatable("hud.melmelix.ultron.clash." + how);
        // The hint's translation receives the bound key's name as its argument.
        Component hint = Component.translatable("hud.melmelix.ultron.clash." + how + ".hint", key);

        float pulse = 0.75F + 0.25F * net.minecraft.util.Mth.sin(time * 0.8F);

        // key cap showing the bound key
        String k = key.getString();
        // The key cap is at least 18 pixels wide, even for a short key name.
        int kw = Math.max(18, font.width(k) + 10);
        g.fill(cx - kw / 2 - 1, cy - 31, cx + kw / 2 + 1, cy - 13, alpha(pulse) | 0xFF3A26);
        g.fill(cx - kw / 2, cy - 30, cx + kw / 2, cy - 14, 0xE0101418);
        g.drawCenteredString(font, k, cx, cy - 26, 0xFFFFFFFF);

        g.pose().pushPose();
        g.pose().translate(cx, cy - 6, 0);
        g.pose().scale(1.25F, 1.25F, 1.0F);
        g.drawCenteredString(font, title, 0, 0, alpha(1.0F) | 0xFFE2D8);
        g.pose().popPose();
        g.drawCenteredString(font, hint, cx, cy + 22, 0xFFB8C0C8);

        // bar frame and background
        int bw = 140;
        int bx = cx - bw / 2;
        int by = cy + 9;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 7, 0xFF000000);
        g.fill(bx, by, bx + bw, by + 6, 0xFF20262E);
        // Meter kinds show a fill level with a deadline strip. The other kinds show a timing
        // window with a moving time marker.
        if (kind == MASH || kind == ESCAPE || kind == CAGE || kind == 8) {
            // meter gauge
            float m = net.minecraft.util.Mth.clamp(UltronState.clashMeter, 0.0F, 1.0F);
            int col = kind == CAGE ? 0x7FE0FF
                    : kind == ESCAPE ? 0xFFD35A
                    : kind == 8 ? 0xFFC8A0 : 0x8FD0FF;
            g.fill(bx, by, bx + (int) (bw * m), by + 6, 0xFF000000 | col);
            // For these tug-of-war kinds, the red remainder and the white mark at the bar's middle
            // show the opposing side.
            if (kind == MASH || kind == 8) {
                // opposing remainder and centre marker
                g.fill(bx + (int) (bw * m), by, bx + bw, by + 6, 0xFFB02A1A);
                g.fill(cx - 1, by - 3, cx + 1, by + 9, 0xFFFFFFFF);
            }
            // the deadline, counting down
            int left = Math.max(0, UltronState.clashTotal - UltronState.clashTicks);
            g.fill(bx, by + 7, bx + (int) ((float) (bw * left) / Math.max(1, UltronState.clashTotal)), by + 8,
                    0x90FFFFFF);
        } else {
            // timing window
            int total = Math.max(1, Math.max(UltronState.clashClose + 4, UltronState.clashTotal));
            int x0 = bx + bw * UltronState.clashOpen / total;
            int x1 = bx + bw * UltronState.clashClose / total;
            // The window is drawn at least 2 pixels wide, even when it is very short.
            g.fill(x0, by, Math.max(x0 + 2, x1), by + 6, alpha(0.6F + 0.4F * pulse) | 0x5EE07A);
            // current time marker
            int cur = bx + (int) (bw * Math.min(1.0F, (float) UltronState.clashTicks / total));
            g.fill(cur - 1, by - 3, cur + 1, by + 9, 0xFFFFFFFF);
        }
    }

    private static void result(GuiGraphics g, Font font, int w, int h, float partial) {
        float age = UltronState.clashResultAge + partial;
        // The result is fully opaque until age 20, then fades to nothing at 30, when the tick
        // clears it.
        float a = net.minecraft.util.Mth.clamp((30 - age) / 10.0F, 0.0F, 1.0F);
        if (a <= 0.02F) {
            return;
        }
        int r = UltronState.clashResult;
        // Result 1 is a win, 2 is partial, and any other value is shown as a fail.
        String key = r == 1 ? "win"
                : r == 2 ? "partial" : "fail";
        int col = r == 1 ? 0xFFD35A
                : r == 2 ? 0xC8D0D8 : 0xFF4A2E;
        // The text starts at scale 1.9 and settles to 1.6 over the first 6 ticks.
        float s = 1.6F + 0.3F * net.minecraft.util.Mth.clamp(1.0F - age / 6.0F, 0.0F, 1.0F);
        g.pose().pushPose();
        g.pose().translate(w / 2.0F, h * 0.60F, 0);
        g.pose().scale(s, s, 1.0F);
        g.drawCenteredString(font, Component.translatable("hud.melmelix.ultron.clash.result." + key),
                0, 0, alpha(a) | col);
        g.pose().popPose();
    }
}
