/*
 * Draws one of several text panels over a translucent overlay and turns clicks and keys into
 * server messages. The kind and variant fixed at construction pick the colour, the body drawn
 * inside a shared bezel-and-scanline frame, and which inputs respond. Each tick advances an age
 * counter that drives the warm-up, typing, blinking and clock. In the archive, the tick also
 * advances a playback counter for the selected log, marks logs heard and ends the session.
 * Rendering records the last drawn button and skip rectangles, and mouseClicked tests clicks
 * against those or against geometry rebuilt the way render builds it. Results go to the server as
 * FoundryNet.Done messages, sent from the button, from the keypad's OK, or from removed() once
 * every log has been heard.
 */
package com.melmelix.quantum.realm.construct.foundry.client;

import com.melmelix.quantum.realm.construct.foundry.FoundryNet;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** Phosphor terminal screen: archive logs, consoles, the override keypad and paper notes. All canned text. */
public class TerminalScreen extends Screen {

    /** kind: 0 archive, 1 maintenance, 2 override, 3 paper note, 4 core; anything else is a console. */
    private final int kind;
    /** Variant within the kind; for the archive, 1 shows the active screen instead of the logs. */
    private final int arg;

    /**
     * age counts ticks since opening and feeds every animation. sel is the selected log,
     * 0..LOGS-1. playT counts ticks since that log started and resets on each new choice. done
     * holds the age at which the archive finished, or -1 until then. code and digits hold the
     * keypad entry, with digits capped at 4.
     */
    private int age, sel, playT, done = -1, code, digits;
    /**
     * One flag per log, indexed like sel; its length matches LOGS, so allHeard checks exactly the
     * five logs.
     */
    private final boolean[] heard = new boolean[5];
    private boolean sent; // archive Done packet already sent
    /**
     * button() and archive() write these while drawing; bw and skipW stay 0 until a button or skip
     * control has been drawn, so mouseClicked ignores rectangles that were never shown.
     */
    private int bx, by, bw, skipX, skipY, skipW; // hit areas from last frame
    static final int LOGS = 5;

    /**
     * Neither value changes afterwards, so the screen's behaviour is fixed for its lifetime.
     */
    public TerminalScreen(int kind, int arg) {
        super(Component.translatable("screen.melmelix.foundry.terminal"));
        this.kind = kind;
        this.arg = arg;
    }

    /** The world keeps running while the screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Both counters advance for every kind, but only the archive list mode reads playT; all
        // other modes return below.
        age++;
        playT++;
        if (kind != 0 || arg != 0)
            return;
        // A log counts as heard a little after its text has finished.
        int len = text(sel).getString().length();
        // Worked example: a 100-character log prints 2 characters per tick, finishes at playT 50,
        // and is marked heard at playT 65, when 130 >= 130.
        if (playT * 2 >= len + 30)
            heard[sel] = true;
        // Key clicks while the text plays.
        if (playT % 6 == 0 && playT * 2 < len)
            click(FoundryRegistry.TERMINAL_KEY.get(), 0.15f, 1.4f + minecraft.level.random.nextFloat() * 0.3f);
        // The session ends only when the last log is selected and it, along with all the others,
        // has been heard; setting done once keeps the 50-tick countdown from restarting.
        if (allHeard() && sel == LOGS - 1 && heard[LOGS - 1] && done < 0)
            done = age;
        // After the last line and a pause, the archive closes itself.
        if (done >= 0 && age - done > 50)
            onClose();
    }

    private boolean allHeard() {
        for (boolean b : heard)
            if (!b)
                return false;
        return true;
    }

    private void click(SoundEvent e, float vol, float pitch) {
        // forUI takes pitch before volume, hence the swapped argument order.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(e, pitch, vol));
    }

    private Component text(int i) {
        // Logs are numbered from 1 in the translation keys, so index 0 reads log.1.text.
        return Component.translatable("screen.melmelix.foundry.log." + (i + 1) + ".text");
    }

    private int panelWidth() {
        // The panel is at most 380 by 232 and keeps an 8-pixel margin on each side in small
        // windows; panelX and panelY centre it.
        return Math.min(380, width - 16);
    }

    private int panelHeight() {
        return Math.min(232, height - 16);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    /** Tint by what the screen means. */
    int phosphor() {
        if (kind == 0)
            return arg == 1 ? 0xFFFF4030 : 0xFF8CFFB4; // archive green, active screen red
        if (kind == 4)
            return 0xFF8FE4FF; // core: pale blue
        // Maintenance variant 1 and the override keypad share the amber tint; every other console
        // or maintenance variant gets the default.
        return (kind == 1 && arg == 1) || kind == 2 ? 0xFFFFB347 : 0xFFB8F0C8;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xC0000000); // world stays visible (and moving)
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Called first so the panel is drawn over whatever the base screen paints.
        super.render(g, mouseX, mouseY, partial);
        // Paper notes skip the bezel, warm-up and scanlines and draw their own sheet.
        if (kind == 3) {
            note(g);
            return;
        }

        // These four values, inset by 10 and 9 pixels, give the body area that mouseClicked
        // rebuilds for its hit tests.
        int x = panelX(), y = panelY(), w = panelWidth(), h = panelHeight();
        // Bezel.
        g.fill(x - 8, y - 8, x + w + 8, y + h + 8, 0xFF1A1E24);
        g.fill(x - 6, y - 6, x + w + 6, y + h + 6, 0xFF2B313A);
        for (int i = 0; i < 4; i++) { // corner screws
            // Even indices sit on the left and indices below 2 on the top, which covers all four
            // corners.
            int sxp = i % 2 == 0 ? x - 4 : x + w + 1;
            int syp = i < 2 ? y - 4 : y + h + 1;
            g.fill(sxp, syp, sxp + 3, syp + 3, 0xFF59616C);
        }
        for (int i = 0; i < w; i += 8)
            g.fill(x + i, y + h + 3, x + i + 4, y + h + 5, 0xFF6A5418); // status strip

        float t = age + partial;
        // Power-on: the screen warms up from a band in the middle.
        float wake = Mth.clamp(t / 12f, 0f, 1f);
        g.fill(x, y, x + w, y + h, 0xFF050C09);
        // Scissoring keeps the warm-up band, body, scanlines and refresh band inside the screen
        // area.
        g.enableScissor(x, y, x + w, y + h);
        if (wake < 1f) {
            int band = (int) (h * wake);
            g.fill(x, y + h / 2 - band / 2, x + w, y + h / 2 + band / 2, 0xFF0C1A14);
            // Masking the tint to its RGB part and setting a new alpha draws in the panel's own
            // colour at another opacity; the same pattern is used throughout for translucent
            // tints.
            g.fill(x, y + h / 2 - 1, x + w, y + h / 2 + 1, 0xC0000000 | (phosphor() & 0xFFFFFF));
        } else {
            body(g, x + 10, y + 9, w - 20, h - 18, t, mouseX, mouseY);
        }

        // Scanlines, a rolling refresh band and an occasional flicker.
        for (int sy = y; sy < y + h; sy += 2)
            g.fill(x, sy, x + w, sy + 1, 0x22000000);
        // The band travels through h + 30 pixels, starting 15 above the top, and wraps; with h =
        // 232 it repeats every 262 / 1.7, about 154 ticks.
        int roll = y + (int) ((t * 1.7f) % (h + 30)) - 15;
        g.fill(x, roll, x + w, roll + 10, 0x0CFFFFFF); // faint refresh band
        if (age % 47 < 2)
            g.fill(x, y, x + w, y + h, 0x10FFFFFF);
        g.disableScissor();
        g.fill(x, y, x + w, y + 2, 0x60000000); // top rim shade
        g.fill(x, y + h - 2, x + w, y + h, 0x60000000);
    }

    /**
     * Draws the content for the current kind inside the inset area; colour comes from phosphor(),
     * so every branch shares the screen's tint.
     */
    private void body(GuiGraphics g, int x, int y, int w, int h, float t, int mx, int my) {
        int col = phosphor();
        switch (kind) {
            case 0 -> {
                if (arg == 1) {
                    active(g, x, y, w, h, t);
                    return;
                }
                archive(g, x, y, w, h, t, mx, my);
            }
            case 1 -> {
                header(g, x, y, w, "screen.melmelix.foundry.maint.title", col);
                int ty = typed(g, "screen.melmelix.foundry.maint." + arg, x, y + 18, w, t, col);
                // Only maintenance variants 1 and 2 get a button. It sits 10 px below the text but
                // never closer than 22 px to the bottom.
                if (arg == 1 || arg == 2)
                    button(g, x + w / 2 - 90, Math.min(y + h - 22, ty + 10), 180,
                            "screen.melmelix.foundry.maint.button." + arg, col, mx, my);
            }
            case 2 -> {
                header(g, x, y, w, "screen.melmelix.foundry.override.title", col);
                if (arg == 1) { // override already closed
                    typed(g, "screen.melmelix.foundry.override.closed", x, y + 18, w, t, col);
                    return;
                }
                int ty = typed(g, "screen.melmelix.foundry.override.prompt", x, y + 18, w, t, col);
                // code readout
                int cx = x + w / 2 - 50;
                for (int i = 0; i < 4; i++) {
                    // This local bx shadows the field, so drawing the readout leaves the button
                    // hit area untouched.
                    int bx = cx + i * 26;
                    g.fill(bx, ty + 12, bx + 22, ty + 38, col & 0xFFFFFF | 0x30000000);
                    // Digits are read from the right end of the zero-padded code. With code 42 and
                    // digits 2, "0042" yields indices 2 and 3, so "4" and "2" fill the first two
                    // boxes and a blinking underscore marks the third.
                    String d = i < digits
                            ? String.valueOf(String.format("%04d", code).charAt(4 - digits + i))
                            : (i == digits && age % 20 < 10 ? "_" : "");
                    g.drawString(font, d, bx + 11 - font.width(d) / 2, ty + 21, col, false);
                }
                // keypad 1-9 / backspace / 0 / OK
                int px = x + w / 2 - 54;
                int py = ty + 46;
                for (int k = 0; k < 12; k++) {
                    // The column is k % 3 and the row is k / 3, so keys 0-8 show 1-9 and row four
                    // holds backspace, 0 and OK; each 34-by-13 key sits on a 38-by-15 grid.
                    int bx = px + (k % 3) * 38, by = py + (k / 3) * 15;
                    // Keys that would fall below the panel are not drawn; the click test in
                    // mouseClicked uses the same cutoff.
                    if (by + 13 > y + h)
                        break;
                    String lab = k < 9 ? String.valueOf(k + 1) : k == 9 ? "<" : k == 10 ? "0" : "OK";
                    boolean over = mx >= bx && mx < bx + 34 && my >= by && my < by + 13;
                    g.fill(bx, by, bx + 34, by + 13, col & 0xFFFFFF | (over ? 0x60000000 : 0x24000000));
                    g.drawString(font, lab, bx + 17 - font.width(lab) / 2, by + 3, col, false);
                }
            }
            case 4 -> { // core terminal
                header(g, x, y, w, "screen.melmelix.foundry.core.title", col);
                // A turning ring in the top right corner while the text types.
                int rcx = x + w - 46, rcy = y + 52;
                for (int i = 0; i < 36; i++) {
                    // Variant 2 turns the ring five times faster.
                    double a = i * Math.PI * 2 / 36 + t * (arg == 2 ? 0.25 : 0.05);
                    int px = rcx + (int) (Math.cos(a) * 28), py = rcy + (int) (Math.sin(a) * 28);
                    g.fill(px, py, px + 2, py + 2, i % 3 == 0 ? col : (col & 0xFFFFFF | 0x50000000));
                }
                g.fill(rcx - 8, rcy - 8, rcx + 8, rcy + 8, col & 0xFFFFFF | (arg == 2 && age % 6 < 3
                        ? 0xFF000000 : 0x80000000)); // blinks while arg is 2
                // The text wraps 90 px narrower so it does not run under the ring.
                int ty = typed(g, "screen.melmelix.foundry.core." + arg, x, y + 18, w - 90, t, col);
                if (arg == 1) // only this variant has a button
                    button(g, x + 10, Math.min(y + h - 22, ty + 12), 160,
                            "screen.melmelix.foundry.core.button", 0xFFFF6A50, mx, my);
            }
            default -> { // console
                header(g, x, y, w, "screen.melmelix.foundry.console.title", col);
                typed(g, "screen.melmelix.foundry.console." + arg, x, y + 18, w, t, col);
            }
        }
    }

    private void header(GuiGraphics g, int x, int y, int w, String key, int col) {
        g.drawString(font, Component.translatable(key), x, y, col, false);
        // The clock runs on screen age: the left field is age / 1200 and the right is age / 20
        // modulo 60, so age 1500 shows 01:15; it restarts from 00:00 each time the screen opens.
        String clock = String.format("%02d:%02d", (age / 1200) % 24, (age / 20) % 60);
        g.drawString(font, clock, x + w - font.width(clock), y, col & 0xFFFFFF | 0x90000000, false);
        g.fill(x, y + 11, x + w, y + 12, col & 0xFFFFFF | 0x80000000);
    }

    /** Top-aligned typed text; returns the y after the last line. */
    private int typed(GuiGraphics g, String key, int x, int y, int w, float t, int col) {
        String full = Component.translatable(key).getString();
        // Three characters appear per tick after the 12-tick warm-up, so at t 22 the first 30 are
        // shown. Before the warm-up ends, n is negative and is clamped below to an empty string.
        int n = Math.min(full.length(), (int) ((t - 12f) * 3f));
        String shown = full.substring(0, Math.max(0, n));
        // Only the visible part is wrapped, and it is rewrapped every frame, so lines can reflow
        // as words complete.
        List<FormattedCharSequence> lines = font.split(Component.literal(shown), w);
        int ty = y;
        for (FormattedCharSequence l : lines) {
            g.drawString(font, l, x, ty, col, false);
            ty += 10;
        }
        // The cursor blinks only while text remains; it sits after the last line's width, or at
        // the left edge when nothing is shown yet.
        if (n < full.length() && age % 10 < 5)
            g.fill(x + (lines.isEmpty() ? 0 : font.width(lines.get(lines.size() - 1))) + 1,
                    ty - 10, x + (lines.isEmpty() ? 0 : font.width(lines.get(lines.size() - 1))) + 6, ty - 2, col);
        // Lines step 10 px, so the result is y plus 10 per wrapped line; callers place buttons and
        // the keypad from it.
        return ty;
    }

    private void button(GuiGraphics g, int x, int y, int w, String key, int col, int mx, int my) {
        // Storing the rectangle lets mouseClicked hit-test the button as drawn on the latest
        // frame; only one button per screen is remembered.
        bx = x;
        by = y;
        bw = w;
        boolean over = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, col & 0xFFFFFF | (over ? 0x70000000 : 0x30000000));
        g.renderOutline(x, y, w, 14, col);
        Component c = Component.translatable(key);
        g.drawString(font, c, x + w / 2 - font.width(c) / 2, y + 3, col, false);
    }

    /** The listening archive — five recordings, one tape deck. */
    private void archive(GuiGraphics g, int x, int y, int w, int h, float t, int mx, int my) {
        int col = phosphor();
        int dim = col & 0xFFFFFF | 0x80000000;
        header(g, x, y, w, "screen.melmelix.foundry.archive.title", col);

        // The 104-px list width and the 26-px row step are repeated in mouseClicked, so changing
        // one means changing both.
        int lw = 104; // file list
        for (int i = 0; i < LOGS; i++) {
            int ly = y + 18 + i * 26;
            boolean on = i == sel;
            boolean over = mx >= x && mx < x + lw && my >= ly && my < ly + 24;
            if (on || over)
                g.fill(x, ly, x + lw, ly + 24, col & 0xFFFFFF | (on ? 0x38000000 : 0x18000000));
            String num = String.format("LOG %02d", i + 1);
            g.drawString(font, num + (heard[i] ? "  ✓" : ""), x + 4, ly + 3, on ? col : dim, false);
            g.drawString(font, Component.translatable("screen.melmelix.foundry.log." + (i + 1) + ".title"),
                    x + 4, ly + 13, on ? col : dim, false);
        }
        g.fill(x + lw + 6, y + 16, x + lw + 7, y + h, dim); // divider

        // The right pane — the deck.
        int rx = x + lw + 14, rw = w - lw - 14;
        g.drawString(font, Component.translatable("screen.melmelix.foundry.log." + (sel + 1) + ".date"),
                rx, y + 18, dim, false);

        int len = text(sel).getString().length();
        // This uses the same threshold as tick's clicks: the log counts as playing while 2
        // characters per elapsed tick have not yet covered it.
        boolean talking = playT * 2 < len;
        // The level meters.
        for (int i = 0; i < 24; i++) {
            float v = talking ? (float) (0.25 + 0.75 * Math.abs(
                    Math.sin(t * 0.7 + i * 1.3) * Math.sin(t * 0.23 + i * 0.4))) : 0.06f;
            int bh = (int) (v * 12);
            // rx + w - lw - 14 equals x + w, so the 24 bars fill the last 96 px of the pane, each
            // 3 px wide with a 1 px gap.
            g.fill(rx + w - lw - 14 - 24 * 4 + i * 4, y + 28 - bh,
                    rx + w - lw - 14 - 24 * 4 + i * 4 + 3, y + 28, dim);
        }
        g.drawString(font, talking ? "▶ PLAYING" : "■ END OF RECORDING", rx, y + 30,
                talking && age % 20 < 14 ? col : dim, false);

        // The transcript, typed out at tape speed.
        String full = text(sel).getString();
        // The transcript shows 2 characters per tick of playT, the same rate tick() uses to decide
        // when the log is heard.
        String shown = full.substring(0, Math.min(full.length(), playT * 2));
        int ty = y + 44;
        List<FormattedCharSequence> lines = font.split(Component.literal(shown), rw);
        for (FormattedCharSequence l : lines) {
            // Lines that would run past the bottom are dropped, not scrolled.
            if (ty > y + h - 10)
                break;
            g.drawString(font, l, rx, ty, col, false);
            ty += 9;
        }

        if (done >= 0)
            g.drawString(font, Component.translatable("screen.melmelix.foundry.archive.ended"),
                    rx, y + h - 10, age % 10 < 5 ? 0xFFFF5040 : dim, false);

        // Skip control.
        skipW = 0;
        // Shown while the log is playing or not yet heard, and never after the session has ended.
        if (done < 0 && (talking || !heard[sel])) {
            Component sk = Component.translatable("screen.melmelix.foundry.archive.skip");
            skipW = font.width(sk) + 12;
            skipX = x + w - skipW;
            skipY = y + h - 13;
            boolean over = mx >= skipX && mx < skipX + skipW && my >= skipY && my < skipY + 13;
            g.fill(skipX, skipY, skipX + skipW, skipY + 13, col & 0xFFFFFF | (over ? 0x70000000 : 0x30000000));
            g.renderOutline(skipX, skipY, skipW, 13, col);
            g.drawString(font, sk, skipX + 6, skipY + 3, col, false);
        }
    }

    private void skip() {
        int len = text(sel).getString().length();
        // Pushing playT past the heard threshold ends playback: for a 100-character log it becomes
        // at least 66, and max keeps it from moving backwards.
        playT = Math.max(playT, (len + 30) / 2 + 1);
        heard[sel] = true;
        click(SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 1.1f);
        // Unlike tick(), this skips testing heard[LOGS-1] because heard[sel] was just set; tick()
        // then runs the closing countdown.
        if (allHeard() && sel == LOGS - 1 && done < 0)
            done = age;
    }

    /** Blinking banner over the purge text. */
    private void active(GuiGraphics g, int x, int y, int w, int h, float t) {
        int col = phosphor();
        boolean on = age % 24 < 16;
        Component big = Component.translatable("screen.melmelix.foundry.active");
        g.pose().pushPose();
        // Translating to the centre before scaling by 2 puts the -width/2 offset in scaled units,
        // which centres the banner; popPose keeps the scale from reaching later drawing.
        g.pose().translate(x + w / 2f, y + h / 2f - 30, 0);
        g.pose().scale(2f, 2f, 1f);
        if (on)
            g.drawString(font, big, -font.width(big) / 2, 0, col, false);
        g.pose().popPose();
        // A rule under it.
        g.fill(x + 20, y + h / 2 - 8, x + w - 20, y + h / 2 - 7, col);
        typed(g, "screen.melmelix.foundry.purged", x + 10, y + h / 2 + 4, w - 20, t, col & 0xFFFFFF | 0xB0000000);
        if (age % 37 < 3) { // a slow glitch bar
            // While visible for 3 of every 37 ticks, the bar jumps 31 px per tick, wrapping modulo
            // the height.
            int gy = y + (age * 31) % h;
            g.fill(x, gy, x + w, gy + 3, 0x50FF2010);
        }
    }

    // ---- kind 3: paper notes ----

    private void note(GuiGraphics g) {
        // Notes use their own sheet of at most 230 by 200 with a 10-px margin, independent of the
        // terminal panel.
        int w = Math.min(230, width - 20), h = Math.min(200, height - 20);
        int x = (width - w) / 2, y = (height - h) / 2;
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF3A2E22);
        g.fill(x, y, x + w, y + h, 0xFFE2D6B2); // old paper
        // Rules step 10 px and lie 9 px below y + 24 + 10n, so each falls just under a text line
        // drawn at y + 25 + 10n.
        for (int ly = y + 24; ly < y + h - 6; ly += 10)
            g.fill(x + 8, ly + 9, x + w - 8, ly + 10, 0x303A5A90); // ruled lines
        g.fill(x + w - 30, y + 6, x + w - 8, y + 18, 0x40703010); // sticky
        // arg picks the note, and its title and text come from keys sharing this prefix.
        String k = "screen.melmelix.foundry.note." + arg;
        g.drawString(font, Component.translatable(k + ".title"), x + 10, y + 9, 0xFF5A3A1A, false);
        int ty = y + 25;
        for (FormattedCharSequence l : font.split(Component.translatable(k + ".text"), w - 20)) {
            // Text past the sheet is cut, not scrolled.
            if (ty > y + h - 12)
                break;
            g.drawString(font, l, x + 10, ty, 0xFF2A2420, false);
            ty += 10;
        }
    }

    // ---- input ----

    private void choose(int i) {
        // Reselecting the current log does nothing, so playback does not restart; indices from
        // moving past either end are ignored.
        if (i == sel || i < 0 || i >= LOGS)
            return;
        sel = i;
        // Playback restarts from the first character for the new log, while heard flags from
        // earlier plays are kept.
        playT = 0;
        click(FoundryRegistry.TERMINAL_KEY.get(), 0.5f, 1.0f);
    }

    private void press() {
        // Only maintenance variants 1 and 2 and core variant 1 send, always with value 1. These
        // are exactly the variants that draw a button, so Enter elsewhere does nothing.
        if (kind == 1 && (arg == 1 || arg == 2) || kind == 4 && arg == 1) {
            PacketDistributor.sendToServer(
                    new FoundryNet.Done(kind, 1));
            click(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 0.8f);
            onClose();
        }
    }

    private void type(int d) {
        // Only the open override keypad takes input: 0..9 is a digit, -1 is backspace and -2 is
        // OK.
        if (kind != 2 || arg != 0)
            return;
        if (d >= 0 && digits < 4) {
            // Worked example: typing 0, 4, 2 gives code 42 with digits 3, and the readout's
            // padding still shows the leading zero.
            code = code * 10 + d;
            digits++;
            click(FoundryRegistry.TERMINAL_KEY.get(), 0.6f, 1.2f);
        } else if (d == -1 && digits > 0) {
            // Integer division drops the last digit, so 42 becomes 4.
            code /= 10;
            digits--;
            click(FoundryRegistry.TERMINAL_KEY.get(), 0.6f, 0.8f);
        } else if (d == -2 && digits == 4) {
            // OK sends only once all four digits are entered, then closes the screen.
            PacketDistributor.sendToServer(
                    new FoundryNet.Done(kind, code));
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // In the archive list these keys move the selection and Enter or space skips; returning
        // here keeps Enter from also reaching press().
        if (kind == 0 && arg == 0) {
            if (key == 264 || key == 83) { choose(sel + 1); return true; }
            if (key == 265 || key == 87) { choose(sel - 1); return true; }
            if (key == 257 || key == 335 || key == 32) { skip(); return true; }
        }
        // Two runs of ten key codes map to digits 0..9 by subtracting their base; type() ignores
        // them outside the keypad, yet they are still consumed.
        if (key >= 48 && key <= 57) { type(key - 48); return true; }
        if (key >= 320 && key <= 329) { type(key - 320); return true; }
        if (key == 259) { type(-1); return true; }
        if (key == 257 || key == 335) { // enter
            if (kind == 2)
                type(-2);
            else
                press();
            return true;
        }
        // Any other key, including the close key, goes to the default handling.
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Rebuilds the body rectangle that render passes to body(), so hit tests line up with what
        // was drawn.
        int x = panelX() + 10, y = panelY() + 9, w = panelWidth() - 20, h = panelHeight() - 18;
        if (kind == 0 && arg == 0 && skipW > 0 && mx >= skipX && mx < skipX + skipW
                && my >= skipY && my < skipY + 13) {
            skip();
            return true;
        }
        if (kind == 0 && arg == 0) // file list
            for (int i = 0; i < LOGS; i++) {
                int ly = y + 18 + i * 26;
                if (mx >= x && mx < x + 104 && my >= ly && my < ly + 24) {
                    choose(i);
                    return true;
                }
            }
        // Uses the button rectangle from the last frame; press() still checks the kind and variant
        // before sending.
        if (bw > 0 && mx >= bx && mx < bx + bw && my >= by && my < by + 14) {
            press();
            return true;
        }
        if (kind == 2 && arg == 0) { // keypad
            String full = Component.translatable("screen.melmelix.foundry.override.prompt").getString();
            // The keypad's top is found by re-wrapping the typed part of the prompt, as render
            // places it.
            int n = Math.min(full.length(), (int) ((age - 12f) * 3f));
            // Each wrapped line adds 10 px, as in typed(), which gives the readout's top; the
            // keypad starts 46 px below it.
            int ty = y + 18 + font.split(Component.literal(full.substring(0, Math.max(0, n))), w).size() * 10;
            int px = x + w / 2 - 54, py = ty + 46;
            for (int k = 0; k < 12; k++) {
                int kx = px + (k % 3) * 38, ky = py + (k / 3) * 15;
                if (ky + 13 > y + h)
                    break;
                if (mx >= kx && mx < kx + 34 && my >= ky && my < ky + 13) {
                    // Maps the grid index back to type()'s codes: keys 0-8 become digits 1-9, 9
                    // becomes backspace, 10 becomes 0 and 11 becomes OK.
                    type(k < 9 ? k + 1 : k == 9 ? -1 : k == 10 ? 0 : -2);
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void removed() {
        // Runs whenever the screen goes away, whether through the auto-close or the player; sent
        // keeps a repeated call from sending a second report.
        if (kind == 0 && arg == 0 && allHeard() && !sent) {
            sent = true;
            PacketDistributor.sendToServer(
                    new FoundryNet.Done(0, LOGS));
        }
        // The base screen's own teardown still runs after the report.
        super.removed();
    }
}
