package com.melmelix.bureau.interior.client;

import com.melmelix.bureau.interior.HqLifts;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The lift control panel: a readout showing the hovered or current stop and its
 * zone, and one round button per stop laid out in columns.
 *
 * <p>Clicking a button sends the chosen stop index to the server and closes the
 * screen.
 */
public class HqLiftScreen extends Screen {

    private static final int BTN = 20;        // button size
    private static final int GAP = 4;
    private static final int PAD = 12;
    private static final int HEAD = 34;       // the readout band
    private static final int FOOT = 10;

    private final int cabin;
    private final int here;
    private final List<String> labels;
    private final List<String> zones;

    private int cols, rows;   // button grid
    private int w, h;         // panel size
    private int ticks;        // drives the blink of the current stop

    public HqLiftScreen(HqLifts.OpenPanel panel) {
        super(Component.translatable("gui.melmelix.hq_lift"));
        this.cabin = panel.cabin();
        this.here = panel.here();
        this.labels = panel.labels();
        this.zones = panel.zones();
    }

    @Override
    protected void init() {
        // Counting at least one stop keeps the grid maths from producing zero rows.
        int n = Math.max(1, labels.size());
        // Fit as many buttons per column as the screen height allows (at least 3),
        // then derive the column count and panel size from that.
        int perCol = Math.max(3, (height - 40 - HEAD - FOOT - 24) / (BTN + GAP));
        // There are always at least two columns, even when all stops would fit in one.
        cols = Math.max(2, (n + perCol - 1) / perCol);
        rows = (n + cols - 1) / cols;
        w = PAD * 2 + cols * BTN + (cols - 1) * GAP;
        w = Math.max(w, 120);     // leave room for the readout
        h = HEAD + PAD * 2 + rows * BTN + (rows - 1) * GAP + FOOT;
    }

    private int x0() { return (width - w) / 2; }
    private int y0() { return (height - h) / 2; }

    /**
     * Top-left corner of button {@code i}. Stops are placed in reverse order,
     * filling each column top to bottom, so the last stop comes first.
     */
    private int[] at(int i) {
        // The index is reversed and placed column-major. With 7 stops and 4 rows, stop 6 sits at
        // the top left and stop 0 at the bottom of column 1.
        int idx = labels.size() - 1 - i;
        int col = idx / rows;
        int row = idx % rows;
        // The grid is centred horizontally, which matters once the panel width is held at 120.
        int gx = x0() + (w - (cols * BTN + (cols - 1) * GAP)) / 2;
        return new int[] {gx + col * (BTN + GAP), y0() + HEAD + PAD + row * (BTN + GAP)};
    }

    private int hover(int mx, int my) {
        for (int i = 0; i < labels.size(); i++) {
            int[] b = at(i);
            // The hit circle is one pixel wider than the drawn rim, so the edge pixels still
            // count.
            int cx = b[0] + BTN / 2, cy = b[1] + BTN / 2, r = BTN / 2 + 1;
            int dx = mx - cx, dy = my - cy;
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    @Override
    public void tick() { ticks++; }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Light translucent dim over the world.
        g.fill(0, 0, width, height, 0x70000000);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);

        int x = x0(), y = y0();
        // Outer frame, border, and a fill with horizontal banding.
        g.fill(x - 5, y - 5, x + w + 5, y + h + 5, 0xFF2A180D);
        g.fill(x - 5, y - 5, x + w + 5, y - 4, 0xFF7C5232);
        g.fill(x - 5, y - 5, x - 4, y + h + 5, 0xFF6B4529);
        g.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xFF4C2F1C);
        for (int j = 0; j < h; j++) {
            int band = (j % 4 == 0) ? 0xFFDAB868 : (j % 4 == 2) ? 0xFFB08E3C : 0xFFC9A253;
            g.fill(x, y + j, x + w, y + j + 1, band);
        }
        // Highlight along the upper edge and left flank.
        g.fill(x, y, x + w, y + 1, 0xFFFBEDBE);
        g.fill(x, y, x + 1, y + h, 0xFFEDD48E);
        // Shadow along the right and bottom edges.
        g.fill(x, y + h - 1, x + w, y + h, 0xFF735320);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF735320);
        // Rivets at the four corners.
        for (int[] c : new int[][] {{4, 4}, {w - 7, 4}, {4, h - 7}, {w - 7, h - 7}}) {
            g.fill(x + c[0], y + c[1], x + c[0] + 3, y + c[1] + 3, 0xFF735320);
            g.fill(x + c[0], y + c[1], x + c[0] + 2, y + c[1] + 2, 0xFFFBEDBE);
        }

        // The readout: the hovered stop, or the current one, with its zone on the right.
        int hv = hover(mouseX, mouseY);
        // Both the hover result and here are stop indices into labels and zones.
        int show = hv >= 0 ? hv : here;
        int rx = x + PAD, ry = y + 8, rw = w - PAD * 2, rh = HEAD - 14;
        g.fill(rx - 1, ry - 1, rx + rw + 1, ry + rh + 1, 0xFF4E3812);
        g.fill(rx, ry, rx + rw, ry + rh, 0xFF1A1208);
        String lbl = labels.isEmpty() ? "" : labels.get(show);
        Component zone = (!zones.isEmpty() && !zones.get(show).isEmpty())
                ? Component.translatable(zones.get(show)) : Component.empty();
        int amber = 0xFFFFB347;
        g.drawString(font, lbl, rx + 6, ry + 6, amber, false);
        // The zone is right-aligned; if it doesn't fit beside the label it is clipped.
        int zw = font.width(zone);
        // The 18 is the 6 px padding on each side of the readout plus a 6 px gap after the label.
        int room = rw - 18 - font.width(lbl);
        if (zw <= room) {
            g.drawString(font, zone, rx + rw - 6 - zw, ry + 6, 0xFFC88A3A, false);
        } else {
            // When clipped, the zone starts 8 px after the label rather than right-aligned.
            String clip = font.plainSubstrByWidth(zone.getString(), room);
            g.drawString(font, clip, rx + 14 + font.width(lbl), ry + 6, 0xFFC88A3A, false);
        }

        // The stop buttons: rim, bezel, and a face that blinks for the current stop.
        for (int i = 0; i < labels.size(); i++) {
            int[] b = at(i);
            int cx = b[0] + BTN / 2;
            int cy = b[1] + BTN / 2;
            boolean lit = (i == here);
            boolean hot = (i == hv);

            // Rim and bezel; the bezel brightens under the mouse.
            disc(g, cx, cy, BTN / 2, 0xFF735320);
            disc(g, cx, cy, BTN / 2 - 1, hot ? 0xFFEDD48E : 0xFFB08E3C);
            // Face colour: blinking for the current stop, lighter when hovered.
            int halo;
            if (lit) {
                // Toggles every 10 ticks, one full blink per 20 ticks.
                halo = ((ticks / 10) % 2 == 0) ? 0xFFFFC86A : 0xFFF0A040;
            } else if (hot) {
                halo = 0xFFFFF4DC;
            } else {
                halo = 0xFFE8DCC4;
            }
            // The darker ring is drawn first. The face is then offset one pixel up-left, leaving a
            // shadow on the lower right.
            disc(g, cx, cy, BTN / 2 - 3, lit ? 0xFFB06418 : 0xFFA89A80);
            disc(g, cx - 1, cy - 1, BTN / 2 - 4, halo);
            // The stop's label, centred on the button.
            String s = labels.get(i);
            g.drawString(font, s, b[0] + (BTN - font.width(s)) / 2, b[1] + 6 + 1,
                    lit ? 0xFF4A2A08 : 0xFF3A2A1E, false);
        }
    }

    /** A filled circle, drawn as horizontal rows. */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 rounds the row edge outward. With r = 10 and dy = 6, sqrt(64.5) gives a
            // span of 8.
            int span = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int i = hover((int) mx, (int) my);
        // Only the left button picks a stop. Other buttons fall through to the base screen.
        if (button == 0 && i >= 0) {
            // Send the choice and close.
            PacketDistributor.sendToServer(new HqLifts.Choose(cabin, i));
            this.onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }
}
