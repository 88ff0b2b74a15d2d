package com.melmelix.quantum.story.trail.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Pym log drawn as an open notebook: two pages per spread, turned with the
 * arrow keys, A/D or a click on either half of the screen.
 */
public class PymLogScreen extends Screen {

    /**
     * Eight pages make four two-page spreads; page index p runs 0..7 and spread p / 2 holds it.
     */
    static final int PAGES = 8;
    private int spread = 0;

    public PymLogScreen() {
        super(Component.translatable("item.melmelix.pym_log"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static final int W = 150, H = 196; // size of a single page

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xB0000000); // keep the world visible, dimmed
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int bw = W * 2;
        // The book is centred on the screen; the top is clamped to 6 so a short window still keeps
        // the cover's top edge on screen.
        int x = width / 2 - W, y = Math.max(6, (height - H) / 2);

        // cover and the corner of the pages underneath
        g.fill(x - 8, y - 7, x + bw + 8, y + H + 7, 0xFF3A2A1E); // outer cover edge
        g.fill(x - 6, y - 5, x + bw + 6, y + H + 5, 0xFF5A4030); // cover
        // These two fills overlap the lower right corner of the cover to show the page block
        // beneath it.
        g.fill(x + bw - 18, y + H - 4, x + bw + 8, y + H + 7, 0xFF1A1410);
        g.fill(x + bw - 8, y + H - 12, x + bw + 8, y + H - 4, 0xFF241A12);

        for (int side = 0; side < 2; side++) {
            int px = x + side * W;
            g.fill(px, y, px + W, y + H, 0xFFE6D9B4); // page
            // Left page (side 0) gets the strip on its right edge, right page on its left, so both
            // strips meet at the middle.
            g.fill(px + (side == 0 ? W - 3 : 0), y, px + (side == 0 ? W : 3), y + H, 0xFFC9B98E); // the spine edge
            for (int ly = y + 26; ly < y + H - 12; ly += 10) // faint ruling
                g.fill(px + 8, ly + 9, px + W - 8, ly + 10, 0x303A5A90);
            // Spread 1 shows pages 2 and 3; indexes past PAGES leave a blank ruled page.
            int p = spread * 2 + side;
            if (p < PAGES) page(g, px, y, p);
        }

        // faint ring drawn on the right-hand page
        ring(g, x + W + 112, y + W, 14, 0x307A4A1A);

        // Kept in step with PAGES / 2 by hand, as is the same constant in turn(); changing PAGES
        // alone leaves the counter and arrows on four spreads.
        int spreads = 4;
        String nav = (spread + 1) + " / " + spreads;
        g.drawString(font, nav, width / 2 - font.width(nav) / 2, y + H + 10, 0xFFD8C8A0, false);
        if (spread > 0) g.drawString(font, "<", x + 6, y + H - 12, 0xFF5A4A30, false);
        if (spread < spreads - 1) g.drawString(font, ">", x + bw - 12, y + H - 12, 0xFF5A4A30, false);
    }

    private void page(GuiGraphics g, int px, int y, int p) {
        String k = "log.melmelix.pym." + p;
        g.drawString(font, Component.translatable(k + ".date"), px + 10, y + 10, 0xFF6A4A2A, false);
        List<FormattedCharSequence> lines = font.split(Component.translatable(k + ".text"), W - 20);
        int ty = y + 27;
        for (FormattedCharSequence line : lines) {
            // Each line is 10 pixels high and stops 20 pixels above the page bottom, which leaves
            // room for the navigation arrows.
            if (ty > y + H - 20) break; // text that doesn't fit on the page is cut off
            // the last entry is written in a different ink
            g.drawString(font, line, px + 10, ty, p == 7 ? 0xFF4A1A10 : 0xFF2A2420, false);
            ty += 10;
        }
        // ty is already one line below the last drawn text here, so the rule sits just under it.
        if (p == 7) {
            // a line under the last entry
            g.fill(px + 10, ty + 1, px + W - 10, ty + 2, 0xC08A2010);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // 90 steps of 4 degrees each; every point is a 2x1 fill, so at radius 14 the gaps close
        // into a ring.
        for (int i = 0; i < 90; i++) {
            double a = i * Math.PI * 2 / 90;
            int px = cx + (int) Math.round(Math.cos(a) * r), py = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 2, py + 1, col);
        }
    }

    private void turn(int d) {
        int spreads = 4;
        // Clamped to 0..3, so turning past either end changes nothing and plays no sound.
        int to = Math.max(0, Math.min(spreads - 1, spread + d));
        if (to != spread) {
            spread = to;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Raw GLFW key codes; anything else falls through so Escape still closes the screen.
        if (key == 263 || key == 65) { turn(-1); return true; } // KEY_LEFT, A
        if (key == 262 || key == 68) { turn(1); return true; } // KEY_RIGHT, D
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every click turns a page, whatever the mouse button.
        turn(mx > width / 2.0 ? 1 : -1); // right half turns forward, left half back
        return true;
    }
}
