/*
 * Keeps one colour as hue in degrees plus saturation and value in 0..1, and draws a picker from it
 * each frame: a hue/saturation disc from a lazily built shared texture, a brightness strip, a
 * swatch with hex text and nearest dye, a dye grid and a recent-colours row. draw stores the disc
 * and strip rectangles, and mouseDown, drag and release map pointer positions back into HSV
 * through them, so they need at least one draw first. Dye and recent swatches register click
 * actions that call set, which converts argb back to HSV.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.Dye;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The designer's colour-picking widget: a hue/sat disc,
 * a value strip, the chosen colour, its nearest dye name, the dye grid
 * (exact colours) and a recently-used row. HSV state with argb get/set;
 * {@link #used} records a colour in the recent row.
 */
final class ColourWheel {

    private static final int TEX = 96;
    private static final ResourceLocation WHEEL = MelmeLixMod.id("designer/colour_wheel");
    /**
     * Static, so one texture serves every wheel; set at the start of ensureTexture so every later
     * call returns at once.
     */
    private static boolean made;

    /**
     * Starts as pure red (hue 0, full saturation) at 85% brightness.
     */
    float hue, sat = 1f, val = 0.85f;
    /**
     * Most recent first; only the first recentCount entries are valid, and all are stored opaque.
     */
    private final int[] recent = new int[8];
    private int recentCount;

    /**
     * Disc origin and diameter, and strip origin and size, as laid out by the last draw; the mouse
     * methods hit-test and map against these.
     */
    private int wx, wy, wd, sx, sy, sw, sh;
    private int dragging; // 1 = wheel, 2 = value

    private static void ensureTexture() {
        if (made) return;
        made = true;
        NativeImage img = new NativeImage(TEX, TEX, true);
        // Centre and radius are both 47.5, so the disc touches all four texture edges.
        float c = (TEX - 1) / 2f, r = (TEX - 1) / 2f;
        for (int y = 0; y < TEX; y++)
            for (int x = 0; x < TEX; x++) {
                float dx = x - c, dy = y - c;
                float d = Mth.sqrt(dx * dx + dy * dy);
                if (d > r) { img.setPixelRGBA(x, y, 0); continue; }
                // The pixel's angle around the centre becomes the hue and its distance over the
                // radius the saturation; value is fixed at 1 because the strip supplies
                // brightness.
                float h = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
                if (h < 0) h += 360f;
                int rgb = Mth.hsvToRgb(h / 360f, Math.min(1f, d / r), 1f);
                // The outermost one-pixel ring fades with distance to the rim to smooth the edge,
                // e.g. d = 47 gives alpha 255 × 0.5 = 127.
                int a = d > r - 1 ? (int) (255f * (r - d)) : 255;
                // The pixel int takes red in the low byte and blue in bits 16–23, so the red and
                // blue bytes of hsvToRgb's 0xRRGGBB are swapped here.
                img.setPixelRGBA(x, y, (a << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        Minecraft.getInstance().getTextureManager().register(WHEEL, new DynamicTexture(img));
    }

    /** The chosen colour as argb. */
    int colour() { return 0xFF000000 | Mth.hsvToRgb(hue / 360f, sat, val); }

    /** Adopt an argb (e.g. a dye pick). */
    void set(int argb) {
        // Value is the largest channel and saturation is the channel range over it.
        float r = (argb >> 16 & 0xFF) / 255f, g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        val = max;
        sat = max <= 0f ? 0f : d / max;
        // Equal channels have no hue, so the previous hue is kept and a later saturation drag
        // resumes from it.
        if (d < 0.0001f) return; // grey: hue unchanged
        float h;
        if (max == r) h = ((g - b) / d) % 6f;
        else if (max == g) h = (b - r) / d + 2f;
        else h = (r - g) / d + 4f;
        h *= 60f;
        hue = h < 0 ? h + 360f : h;
    }

    /** Remember a committed colour. */
    void used(int argb) {
        // Forced opaque so a repeat with a different alpha still matches a stored entry.
        argb |= 0xFF000000;
        // A repeat moves to the front: the entries before it shift one place right, and the count
        // does not grow.
        for (int i = 0; i < recentCount; i++) if (recent[i] == argb) {
            System.arraycopy(recent, 0, recent, 1, i);
            recent[0] = argb; return;
        }
        // A new colour shifts every entry right, dropping the eighth, and the count stops at 8.
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = argb;
        recentCount = Math.min(recent.length, recentCount + 1);
    }

    /** Full widget height: wheel, dyes (two rows), recent. */
    static int height(int w, int maxD) {
        // Mirrors draw's layout: the disc leaves 14 px for the gap, 8 px strip and the marker
        // overhang, then a 3 px gap, two dye rows, 2 px and a 9 px recent row. For w = 100 and
        // maxD = 60: 60 + 3 + 18 + 2 + 9 = 92.
        int d = Math.min(w - 14, maxD);
        return d + 3 + 2 * Math.min(9, (w - 2) / 8) + 2 + 9;
    }

    void draw(GuiGraphics g, Gui.Clicks clicks, int x, int y, int w, int maxD, int mx, int my) {
        ensureTexture();
        int d = Math.min(w - 14, maxD);
        // wheel
        wx = x; wy = y; wd = d;
        g.blit(WHEEL, wx, wy, d, d, 0, 0, TEX, TEX, TEX, TEX);
        {
            // The marker sits at angle hue and radius sat × (d/2 − 1) from the disc centre, the
            // same mapping drag inverts.
            float ang = (float) Math.toRadians(hue);
            int mxp = (int) (wx + d / 2f + Mth.cos(ang) * sat * (d / 2f - 1));
            int myp = (int) (wy + d / 2f + Mth.sin(ang) * sat * (d / 2f - 1));
            Gui.frame(g, mxp - 2, myp - 2, 5, 5, 0xFF000000);
            Gui.frame(g, mxp - 1, myp - 1, 3, 3, 0xFFFFFFFF);
        }
        // value strip
        sx = x + d + 4; sy = y; sw = 8; sh = d;
        {
            int top = 0xFF000000 | Mth.hsvToRgb(hue / 360f, sat, 1f);
            g.fillGradient(sx, sy, sx + sw, sy + sh, top, 0xFF000000);
            Gui.frame(g, sx - 1, sy - 1, sw + 2, sh + 2, 0xFF11151A);
            // val 1 puts the bar on the strip's top row and val 0 on its bottom row.
            int vy = (int) (sy + (1f - val) * (sh - 1));
            g.fill(sx - 2, vy - 1, sx + sw + 2, vy + 2, 0xFF000000);
            g.fill(sx - 1, vy, sx + sw + 1, vy + 1, 0xFFFFFFFF);
        }
        // the colour + its dye name
        int cx = sx + sw + 4, cw = Math.max(4, x + w - cx);
        g.fill(cx, y, cx + cw, y + 14, 0xFF11151A);
        g.fill(cx + 1, y + 1, cx + cw - 1, y + 13, colour());
        Gui.text(g, String.format(Locale.ROOT, "#%06X", colour() & 0xFFFFFF),
            cx, y + 16, cw, 0xFF9FB3C8);
        Dye dye = Dye.nearest(colour());
        Gui.text(g, Gui.tr("gui.melmelix.designer.dye_of",
            Gui.tr("item.minecraft." + dye.id() + "_dye")), cx, y + 26, cw, 0xFF9FB3C8);
        // drag rects: wheel sets hue+sat, value sets brightness
        clicks.add(wx, wy, d, d, true, () -> {});
        clicks.add(sx - 2, sy, sw + 4, sh, true, () -> {});

        // dye grid, eight per row, exact
        int ry = y + d + 3, cell = Math.min(9, (w - 2) / 8);
        Dye[] dyes = Dye.values();
        for (int i = 0; i < dyes.length; i++) {
            int bx = x + (i % 8) * cell, by = ry + (i / 8) * cell;
            int c = 0xFF000000 | dyes[i].rgb;
            boolean hov = Gui.over(mx, my, bx, by, cell - 1, cell - 1);
            g.fill(bx, by, bx + cell - 1, by + cell - 1, hov ? 0xFFFFFFFF : 0xFF11151A);
            g.fill(bx + 1, by + 1, bx + cell - 2, by + cell - 2, c);
            // c is fixed per iteration, so each swatch sets its own colour.
            clicks.add(bx, by, cell - 1, cell - 1, true, () -> set(c));
        }
        // recently used
        int ny = ry + 2 * cell + 2;
        Gui.text(g, Gui.tr("gui.melmelix.designer.recent"), x, ny, 40, 0xFF9FB3C8);
        int rx = x + 40;
        for (int i = 0; i < recentCount; i++) {
            int bx = rx + i * cell;
            // Recent swatches that would pass the widget's right edge are not drawn, though they
            // stay stored.
            if (bx + cell > x + w) break;
            int c = recent[i];
            g.fill(bx, ny - 1, bx + cell - 1, ny + cell - 2, 0xFF11151A);
            g.fill(bx + 1, ny, bx + cell - 2, ny + cell - 3, c);
            clicks.add(bx, ny - 1, cell - 1, cell - 1, true, () -> set(c));
        }
    }

    /** A press may start a drag; returns true if the widget took it. */
    boolean mouseDown(double mx, double my) {
        // The hit test uses the disc's bounding square; a press in a corner still starts a drag
        // and gets saturation clamped to 1.
        if (Gui.over(mx, my, wx, wy, wd, wd)) { dragging = 1; drag(mx, my); return true; }
        if (Gui.over(mx, my, sx - 2, sy, sw + 4, sh)) { dragging = 2; drag(mx, my); return true; }
        return false;
    }

    /** Dragging tracks while held. */
    void drag(double mx, double my) {
        if (dragging == 1) {
            float dx = (float) (mx - (wx + wd / 2.0));
            float dy = (float) (my - (wy + wd / 2.0));
            // The same radius the marker uses, so the marker follows the pointer exactly inside
            // the disc.
            float r = wd / 2f - 1;
            float h = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);
            hue = h < 0 ? h + 360f : h;
            sat = Mth.clamp(Mth.sqrt(dx * dx + dy * dy) / r, 0f, 1f);
        } else if (dragging == 2) {
            // sy maps to val 1 and sy + sh − 1 to 0; positions beyond the strip are clamped.
            val = Mth.clamp(1f - (float) ((my - sy) / (sh - 1)), 0f, 1f);
        }
    }

    boolean dragging() { return dragging != 0; }

    /**
     * After this, drag changes nothing until the next mouseDown hit.
     */
    void release() { dragging = 0; }
}
