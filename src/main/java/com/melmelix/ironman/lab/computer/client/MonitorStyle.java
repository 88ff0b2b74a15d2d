package com.melmelix.ironman.lab.computer.client;

import com.melmelix.ironman.lab.computer.LabScreenColour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The shared draw primitives for the lab monitor's UI. Centralising them keeps
 * every surface the same instrument: one font, one square-edged stroke, one
 * button language.
 *
 * <p>The palette is the player's scanner colour ({@link LabScreenColour}). Structure
 * and chrome stay neutral; only status and genuine accents ride the colour.
 */
public final class MonitorStyle {
    // Fixed colours that do not track the theme.
    public static final int TEXT = 0xFFE2EAF2;
    /**
     * These are full ARGB values for text, while the FACE_ colours below are plain RGB that
     * button() mixes.
     */
    public static final int BRIGHT = 0xFFFFFFFF;
    public static final int DIM = 0xFF8E9DAD;
    public static final int FAINT = 0xFF5C6A7A;
    public static final int GOOD = 0xFF7FE08A;
    public static final int BAD = 0xFFFF8A78;
    public static final int GOLD = 0xFFFFD27A;
    public static final int WARN = 0xFFF0B050;

    /** The inset of the bright screen area from the bezel's outer edge, in px. */
    public static final int BEZEL = 5;

    /** Fixed button face colours. */
    public static final int FACE_GOOD = 0x2E9E4F;
    public static final int FACE_BAD = 0xB83A34;
    public static final int FACE_NEUTRAL = 0x5A6472;

    private MonitorStyle() {
    }

    /** The player's scanner colour, packed {@code 0xRRGGBB}. */
    public static int accent() {
        return LabScreenColour.colour() & 0xFFFFFF;
    }

    /** Mix a toward b by t (0 = a, 1 = b), per channel. */
    public static int mix(int a, int b, float t) {
        a &= 0xFFFFFF;
        b &= 0xFFFFFF;
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Full-opacity border colour: a slate base mixed toward {@code accent}. */
    public static int border(int accent) {
        // 62% toward the accent, so a black accent still leaves a visible slate border.
        return 0xFF000000 | mix(0x2A3440, accent, 0.62f);
    }

    /** A single-pixel outline. */
    public static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y0 + 1, argb);
        g.fill(x0, y1 - 1, x1, y1, argb);
        // The side strips skip the top and bottom rows that are already filled, so translucent
        // colours do not double up at the corners.
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, argb);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, argb);
    }

    /** A filled, bordered panel. */
    public static void box(GuiGraphics g, int x0, int y0, int x1, int y1, int fill, int border) {
        // The fill is inset one pixel so it does not overlap the translucent outline.
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, fill);
        outline(g, x0, y0, x1, y1, border);
    }

    /** A dark, nearly opaque bordered panel faintly washed with the accent. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, int accent) {
        int fill = 0xEC000000 | mix(0x0C1117, accent, 0.06f);
        box(g, x0, y0, x1, y1, fill, border(accent));
    }

    // —— the monitor, drawn as the world model's hardware ——————————————————————

    /**
     * The bezel shell: a neutral grey chassis with light top-left and shadow bottom-
     * right edges, recessed about the screen.
     */
    public static void monitor(GuiGraphics g, int x0, int y0, int x1, int y1, int accent, float alpha) {
        int grey = 0xFF000000 | 0x0B0D10;
        g.fill(x0, y0, x1, y1, grey);
        // a faint top-left light catch
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF000000 | 0x22262C);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0xFF000000 | 0x3A4048);
        g.fill(x0 + 1, y0 + 2, x0 + 2, y1 - 1, 0xFF000000 | 0x30353C);
        // shadow along the bottom and right
        g.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0xFF000000 | 0x15181C);
        g.fill(x1 - 2, y0 + 2, x1 - 1, y1 - 2, 0xFF000000 | 0x181B20);

        // The dark outline sits one pixel outside the screen area, framing the display as a
        // recessed pane.
        int bx0 = x0 + BEZEL - 1;
        int by0 = y0 + BEZEL - 1;
        int bx1 = x1 - BEZEL + 1;
        int by1 = y1 - BEZEL + 1;
        outline(g, bx0, by0, bx1, by1, 0xFF000000 | 0x050608);

        // a faint power LED, lower-right of the bezel
        if (y1 - y0 > 40 && x1 - x0 > 40) {
            // Skipped on small monitors, where the LED would overlap the bezel edge or the screen.
            int c = 0xFF000000 | mix(accent, 0xFFFFFF, 0.30f);
            g.fill(x1 - BEZEL - 6, y1 - 3, x1 - BEZEL - 2, y1 - 2, c);
        }

        display(g, x0 + BEZEL, y0 + BEZEL, x1 - BEZEL, y1 - BEZEL, accent, alpha);
    }

    /**
     * The screen fill the surface elements are drawn on: a top-to-bottom gradient
     * of the pane colour, faded by {@code alpha}, with scanlines and a vignette.
     */
    public static void display(GuiGraphics g, int x0, int y0, int x1, int y1, int accent, float alpha) {
        // Only the gradient is faded by alpha; the bezel drawn by monitor() stays opaque.
        int a = Math.round(255f * clamp(alpha)) << 24;
        int top = a | mix(0x09121A, accent, 0.10f);
        int bottom = a | mix(0x03070B, accent, 0.05f);
        g.fillGradient(x0, y0, x1, y1, top, bottom);
        scan(g, x0, y0, x1, y1, alpha);
    }

    /** Threads the screen with faint scanlines and darkens the rim — a CRT face. */
    public static void scan(GuiGraphics g, int x0, int y0, int x1, int y1, float alpha) {
        // scanlines
        int line = Math.round(28f * clamp(alpha)) << 24;
        // Every second row from y0+1 gets a darkening line of about 11% opacity at full alpha.
        for (int y = y0 + 1; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, line);
        }
        // vignette — horizontal rim band (top/bottom) + vertical rim band (left/right),
        // combined as a frame that darkens toward the edge.
        int v = Math.round(96f * clamp(alpha));
        // The band is a sixth of the height, clamped to 2..20 px; e.g. a 90 px screen gets 15.
        int vh = Math.max(2, Math.min((y1 - y0) / 6, 20));
        int vw = Math.max(2, Math.min((x1 - x0) / 8, 24));
        g.fillGradient(x0, y0, x1, y0 + vh, v << 24, 0);   // top
        g.fillGradient(x0, y1 - vh, x1, y1, 0, v << 24);   // bottom
        // left/right strips fading inward; the corners pick up both bands
        int strips = Math.max(1, vw / 2);
        // Two-pixel strips step linearly from full vignette alpha down to near zero, because the
        // edges are drawn with fill() rather than a horizontal gradient.
        for (int i = 0; i < strips; i++) {
            int al = Math.round(v * (1f - i / (float) strips)) << 24;
            g.fill(x0 + i * 2, y0, x0 + i * 2 + 2, y1, al);
            g.fill(x1 - i * 2 - 2, y0, x1 - i * 2, y1, al);
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** The coloured header bar at the top of a window. */
    public static void titleBar(GuiGraphics g, int x0, int y0, int x1, int h, String label, int accent) {
        g.fill(x0, y0, x1, y0 + h, 0xF0000000 | mix(0x0E141B, accent, 0.22f));
        g.fill(x0, y0 + h - 1, x1, y0 + h, border(accent));
        // Eight is the font's glyph height, used to centre the label vertically; the label gets 4
        // px padding on each side.
        text(g, label, x0 + 4, y0 + (h - 8) / 2, x1 - x0 - 8, 0xFF000000 | mix(accent, 0xFFFFFF, 0.45f));
    }

    /**
     * A dark button with a white/grey label. {@code face} is the action's colour: it
     * tints the border and gives the fill a wash, so each button reads as its purpose
     * at a glance.
     */
    public static void button(GuiGraphics g, int x, int y, int w, int h, String label,
                              boolean enabled, boolean hover, int face) {
        face &= 0xFFFFFF;
        // Disabled buttons ignore face and hover and use fixed greys.
        int border = !enabled ? 0xFF3A4048
                : 0xFF000000 | (hover ? mix(face, 0xFFFFFF, 0.50f) : mix(0x30363E, face, 0.90f));
        int fill = !enabled ? 0xFF1A1E24
                : 0xFF000000 | mix(0x0D1218, face, hover ? 0.55f : 0.36f);
        box(g, x, y, x + w, y + h, fill, border);
        if (w > 4 && h > 4) {
            g.fill(x + 1, y + 1, x + w - 1, y + 2, enabled ? 0x22FFFFFF : 0x0CFFFFFF);   // top inner highlight
        }
        textC(g, label, x + w / 2, y + (h - 8) / 2, w - 4,
                !enabled ? 0xFF6E7884 : (hover ? 0xFFFFFFFF : 0xFFE2EAF2));
    }

    /**
     * One tab, drawn as a button. The selected tab is filled with {@code face} and
     * underlined; the others use the neutral face.
     */
    public static void tab(GuiGraphics g, int x, int y, int w, int h, String label,
                           boolean selected, boolean enabled, boolean hover, int face) {
        // Selection is drawn as a permanent hover, so the selected tab uses the brighter border
        // and fill.
        button(g, x, y, w, h, label, enabled, hover || selected, selected ? face : 0x5A6472);
        if (selected) {
            // a bright accent line at the foot, so the open tab reads even if the fill is mild
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF000000 | mix(face, 0xFFFFFF, 0.35f));
        }
    }

    /**
     * A dropdown header — a flat accent panel with a collapse arrow, so a node reads
     * plainly as a container. {@code depth} 0 is a top-level group (bright label,
     * stronger wash); deeper levels are fainter. {@code count} is a small trailing
     * badge (or null).
     */
    public static void dropdown(GuiGraphics g, int x, int y, int w, int h, String label, String count,
                                boolean open, boolean hover, boolean selected, int depth, int accent) {
        int fill = depth == 0
                ? 0xF0000000 | mix(0x0E141B, accent, hover ? 0.30f : 0.20f)
                : 0xF0000000 | mix(0x0E141B, accent, hover ? 0.22f : 0.11f);
        // Selected or hovered rows get a brighter border.
        int border = selected || hover ? 0xFF000000 | mix(accent, 0xFFFFFF, 0.25f) : border(accent);
        box(g, x, y, x + w, y + h, fill, border);

        int ty = y + (h - 8) / 2;
        arrow(g, x + 4, y + h / 2, open, 0xFF000000 | mix(accent, 0xFFFFFF, 0.40f));

        // The badge width plus a 4 px gap is removed from the label's room, so the two never
        // overlap.
        int cw = count == null ? 0 : font().width(count) + 4;
        text(g, label, x + 12, ty, w - 16 - cw, depth == 0 ? 0xFFFFFFFF : 0xFFE2EAF2);
        if (count != null) {
            g.drawString(font(), count, x + w - 3 - font().width(count), ty, 0xFF8E9DAD, false);
        }
    }

    /**
     * A small collapse chevron with its left edge at {@code x}, centred vertically on
     * {@code cy} — points right when {@code open} is false, down when true, drawn
     * flat in {@code argb}.
     */
    public static void arrow(GuiGraphics g, int x, int cy, boolean open, int argb) {
        if (open) {
            for (int i = 0; i < 3; i++) {
                g.fill(x + i, cy - 1 + i, x + 5 - i, cy + i, argb);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                g.fill(x + i, cy - 2 + i, x + i + 1, cy + 3 - i, argb);
            }
        }
    }

    /** A tiny padlock glyph (7×8 px). */
    public static void padlock(GuiGraphics g, int x, int y, int argb) {
        g.fill(x + 1, y, x + 6, y + 1, argb);        // top of shackle
        g.fill(x + 1, y, x + 2, y + 4, argb);        // shackle left
        g.fill(x + 5, y, x + 6, y + 4, argb);        // shackle right
        g.fill(x, y + 3, x + 7, y + 8, argb);        // body
        g.fill(x + 3, y + 5, x + 4, y + 7, 0xFF0B0F14); // keyhole
    }

    /** The client font, so every surface renders text through the same face. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Draw text shrunk (down to half size) to fit {@code maxW} px, truncated with
     * "..." if it still does not fit, so a long string never spills into a neighbour.
     */
    public static void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        Font font = font();
        int w = font.width(s);
        if (w > maxW && maxW > 0) {
            // Shrinks to no less than half size; if even half size is too wide, the text is also
            // truncated.
            float k = Math.max(0.5f, (float) maxW / w);
            if (w * k > maxW) {
                // The cut is made in unscaled width, maxW/k, because the string is drawn scaled by
                // k; the ellipsis width is reserved first.
                s = font.plainSubstrByWidth(s, (int) (maxW / k) - font.width("...")) + "...";
            }
            g.pose().pushPose();
            // The scaled text is shifted down by half the lost line height so it stays vertically
            // centred on y.
            g.pose().translate(x, y + font.lineHeight * (1f - k) / 2f, 0);
            g.pose().scale(k, k, 1f);
            g.drawString(font, s, 0, 0, colour, false);
            g.pose().popPose();
            return;
        }
        g.drawString(font, s, x, y, colour, false);
    }

    /** Draw text centred on {@code cx}, shrunk to fit {@code maxW}. */
    public static void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        // The width is capped at maxW so an over-long label is centred on the width it will shrink
        // to.
        int w = Math.min(maxW, font().width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

}
