package com.melmelix.kolkata.client;

import com.melmelix.kolkata.LabNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The banner's log (client-only screen). Entries come from the lang keys
 * book.melmelix.banner_log.N.title/.date/.text. Reaching the final page tells the server
 * the logs were read, once per screen.
 *
 * Layout: an index of entries on the left, the current entry typing itself out on the right,
 * a title ribbon on top and a pager at the bottom.
 */
public class BannerLogScreen extends Screen {
    private static final int GREEN = 0xFF6AFF8A, DIM = 0xFF2E8A48, DARK = 0xFF07120A, FRAME = 0xFF1C2A20;
    private static final String K = "book.melmelix.banner_log.";
    private final int entries;
    private int index, ticks, shownAt;
    private boolean sent;

    public BannerLogScreen(int entries) {
        super(Component.translatable("gui.melmelix.banner_log"));
        // At least one entry, so the entries - 1 clamps and the key numbering always have a valid
        // page.
        this.entries = Math.max(1, entries);
    }

    private int pw() { return Math.min(width - 24, 400); }
    private int ph() { return Math.min(height - 24, 250); }
    private int x0() { return (width - pw()) / 2; }
    private int y0() { return (height - ph()) / 2; }
    private static final int LIST_W = 92, HEAD = 18, FOOT = 18;

    @Override
    protected void init() {
        super.init();
        // index already starts at 0, so show(0) would not change the page; it is called only to
        // send the read notice for a single-entry log.
        if (entries == 1) show(0); // a one-page log is already on its last page
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() { ticks++; }

    private void show(int i) {
        // Clamps to 0..entries-1, so pager clicks and keys past either end simply stay put.
        int n = Math.max(0, Math.min(entries - 1, i));
        // shownAt is reset only on a real page change, so clicking the current page does not
        // restart the typing.
        if (n != index) { index = n; shownAt = ticks; } // re-typing only when the page CHANGES
        // The read notice is sent at most once per screen, the first time the last page is shown.
        if (index == entries - 1 && !sent) {
            sent = true;
            LabNetwork.sendLogsRead(entries);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xB0000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        int x = x0(), y = y0(), w = pw(), h = ph();
        g.fill(x - 6, y - 6, x + w + 6, y + h + 6, 0xFF2A2824); // the outer border
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, FRAME);
        g.fill(x, y, x + w, y + h, DARK);

        // the title ribbon across the spread
        g.fill(x, y, x + w, y + HEAD, 0xFF0E2414);
        g.drawString(font, Component.translatable("gui.melmelix.banner_log.head"), x + 6, y + 5, GREEN, false);
        Component pos = Component.literal((index + 1) + "/" + entries);
        g.drawString(font, pos, x + w - 6 - font.width(pos), y + 5, DIM, false);

        // the footer bar with the pager
        g.fill(x, y + h - FOOT, x + w, y + h, 0xFF0E2414);

        boolean prevHover = in(mouseX, mouseY, x + LIST_W + 6, y + h - FOOT + 3, 60, 12);
        boolean nextHover = in(mouseX, mouseY, x + w - 66, y + h - FOOT + 3, 60, 12);
        g.drawString(font, Component.translatable("gui.melmelix.banner_log.prev"), x + LIST_W + 8, y + h - FOOT + 5,
                index > 0 ? (prevHover ? 0xFFFFFFFF : GREEN) : DIM, false);
        Component next = Component.translatable("gui.melmelix.banner_log.next");
        g.drawString(font, next, x + w - 8 - font.width(next), y + h - FOOT + 5,
                index < entries - 1 ? (nextHover ? 0xFFFFFFFF : GREEN) : DIM, false);

        // the index: title + date per entry, highlighted when selected or under the cursor
        g.fill(x + LIST_W, y + HEAD, x + LIST_W + 1, y + h - FOOT, DIM);
        for (int i = 0; i < entries; i++) {
            int ly = y + HEAD + 6 + i * 22;
            // Entries that would run past the footer are not drawn, and the click loop skips their
            // rows too.
            if (ly + 20 > y + h - FOOT) break;
            boolean sel = i == index, hover = in(mouseX, mouseY, x + 2, ly - 2, LIST_W - 4, 20);
            if (sel) g.fill(x + 2, ly - 2, x + LIST_W - 2, ly + 18, 0xFF184A26);
            else if (hover) g.fill(x + 2, ly - 2, x + LIST_W - 2, ly + 18, 0xFF10301A);
            g.drawString(font, Component.translatable(K + (i + 1) + ".title"), x + 6, ly, sel ? 0xFFFFFFFF : GREEN, false);
            g.drawString(font, Component.translatable(K + (i + 1) + ".date"), x + 6, ly + 9, DIM, false);
        }

        // the page: title, date, and the entry typing itself out
        int tx = x + LIST_W + 8, ty = y + HEAD + 6, tw = w - LIST_W - 16;
        g.drawString(font, Component.translatable(K + (index + 1) + ".title"), tx, ty, 0xFFFFFFFF, false);
        g.drawString(font, Component.translatable(K + (index + 1) + ".date"), tx + tw - font.width(Component.translatable(K + (index + 1) + ".date")), ty, DIM, false);

        String text = Component.translatable(K + (index + 1) + ".text").getString();
        // Six characters per tick, interpolated within the tick by partial; e.g. 10 ticks in and
        // half a tick gives 60 + 3 = 63 characters.
        int shown = Math.min(text.length(), (ticks - shownAt) * 6 + (int) (partial * 6));
        List<FormattedCharSequence> lines = font.split(Component.literal(text.substring(0, shown)), tw);
        int ly = ty + 14;
        for (FormattedCharSequence l : lines) {
            if (ly + 9 > y + h - FOOT - 2) break; // stay on the page
            g.drawString(font, l, tx, ly, GREEN, false);
            ly += 10;
        }
        // While text is still appearing the caret stays on; afterwards it shows 8 ticks on and 8
        // off.
        if (shown < text.length() || (ticks / 8) % 2 == 0) // the caret types, then blinks
            g.fill(tx + (lines.isEmpty() ? 0 : font.width(lines.get(lines.size() - 1))) + 1, ly - 10,
                    tx + (lines.isEmpty() ? 0 : font.width(lines.get(lines.size() - 1))) + 6, ly - 2, GREEN);

        // faint scanlines and an occasional flicker
        for (int sy = y; sy < y + h; sy += 2) g.fill(x, sy, x + w, sy + 1, 0x22000000);
        // A faint flash on 2 of every 53 ticks.
        if (ticks % 53 < 2) g.fill(x, y, x + w, y + h, 0x106AFF8A);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = x0(), y = y0(), w = pw(), h = ph();
            for (int i = 0; i < entries; i++) {
                int ly = y + HEAD + 6 + i * 22;
                if (ly + 20 > y + h - FOOT) break;
                // An entry row is checked before the pager, matching the rows drawn in render.
                if (in(mouseX, mouseY, x + 2, ly - 2, LIST_W - 4, 20)) { show(i); return true; }
            }
            if (in(mouseX, mouseY, x + LIST_W + 6, y + h - FOOT + 3, 60, 12)) { show(index - 1); return true; }
            if (in(mouseX, mouseY, x + w - 66, y + h - FOOT + 3, 60, 12)) { show(index + 1); return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Forward and back keys both go through show, which clamps and sends the read notice.
        if (keyCode == InputConstants.KEY_RIGHT || keyCode == InputConstants.KEY_DOWN || keyCode == InputConstants.KEY_D
                || keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            show(index + 1); return true;
        }
        if (keyCode == InputConstants.KEY_LEFT || keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_A) {
            show(index - 1); return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
