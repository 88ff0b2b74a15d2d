/*
 * Draws the attachments tab of the suit designer: a column of mounts on each side of a turnable
 * hologram model, a leader line from each mount row to its anchor on the model, and a scrollable
 * detail list for the selected mount. Each frame, draw works out the layout, draws the header,
 * model and columns, then draws the leaders collected from the columns and finally the detail
 * panel. Every clickable area is registered with the shared Gui.Clicks as it is drawn, so what can
 * be clicked follows what was last drawn. Placing, retiering and removing a fitting all edit the
 * DesignDraft's actives and passives lists, and fitOf reads them back by id, so each view shows
 * the draft's current state. Tooltip text gathers in hover while drawing and goes to the Hint
 * once, at the end of draw.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.Limb;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.Research;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.design.client.ClientDesigns;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.melmelix.ironman.suitfx.weapons.HipFlares;
import com.melmelix.ironman.suitfx.weapons.MiniJericho;
import com.melmelix.ironman.suitfx.weapons.ShoulderMissiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

/** The attachments browser: the mounting diagram, click-to-place, and the tier ladder. */
final class AttachmentsTab {
    /**
     * Height of the header strip in pixels; the columns and model start one pixel lower, below the
     * divider line.
     */
    private static final int HEADER = 13;
    /**
     * Height of a collapsed detail-list entry, which entry returns for every fitting that is not
     * focused.
     */
    private static final int ROW = 20;

    /** Shows a tooltip for whatever is under the cursor. */
    interface Hint {
        /**
         * Receives text already passed through Gui.tr, at most once per frame, from the end of
         * draw.
         */
        void show(String key);
    }

    private final DesignDraft draft;
    private final Gui.Clicks clicks;
    private final Hint hint;
    private final HoloView holo;

    /**
     * The mount whose fittings fill the detail panel; its column cell gets brackets and its marker
     * gets a frame.
     */
    private AttachmentMount mount = AttachmentMount.SHOULDER_R;
    /**
     * Id of the one fitting whose card is expanded in the detail list; set by select and by
     * clicking an entry row.
     */
    private String focus;
    /**
     * Tier shown on each fitting's card, keyed by fitting id; filled the first time a card opens
     * and changed by tier chips, and it is not reset when the mount changes.
     */
    private final Map<String, Integer> viewTier = new HashMap<>();
    /**
     * Pixel offset into the detail list; the wheel changes it by 12 per step and detail clamps it
     * every frame.
     */
    private int scroll;
    /**
     * Bounds of the detail list as last set by detail; scroll, clip, chip and visible read them,
     * so they are zero until the first draw.
     */
    private int listY;
    private int listH;
    private int listX;
    private int listW;
    /**
     * Content height of the detail list measured in the previous frame, since the real height is
     * known only after the entries draw.
     */
    private int lastTotal;

    /**
     * Tooltip for the element under the cursor; a later assignment in the same frame replaces an
     * earlier one.
     */
    private String hover;

    AttachmentsTab(DesignDraft draft, Gui.Clicks clicks, Hint hint) {
        this.draft = draft;
        this.clicks = clicks;
        this.hint = hint;
        // The hologram reads the same draft, so edits made here show on the model.
        this.holo = new HoloView(draft);
        // Sets the starting mount and picks its focused fitting, which needs draft to be assigned
        // first.
        select(AttachmentMount.SHOULDER_R);
    }

    /** Width of the detail panel on the right. */
    static int detailWidth(int w) {
        // For example, w = 600 gives 180, while w = 400 gives 120, which is raised to 150.
        return Mth.clamp(Math.round(w * 0.30F), 150, 230);
    }

    static int columnWidth(int lw) {
        // Each side column takes 22% of the list width, clamped to 74..120; lw = 416 gives 91.52,
        // rounded to 92.
        return Mth.clamp(Math.round(lw * 0.22F), 74, 120);
    }

    void draw(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my, float age) {
        // Layout: the detail panel takes dw on the right with a 4 px gap, and the remaining lw
        // splits into two mount columns of cw around a model area of mw; w = 600 gives dw 180, lw
        // 416, cw 92 and mw 232.
        int dw = detailWidth(w);
        int lw = w - dw - 4;
        int cw = columnWidth(lw);
        int mw = lw - 2 * cw;
        int by = y + HEADER + 1;
        int bh = h - HEADER - 1;

        PlayerResearch research = ClientDesigns.research();
        HoloView.field(g, x, y, lw, h);
        header(g, x, y, lw, c, mx, my);
        holo.draw(g, x + cw, by, mw, bh, age);

        Gui.textC(g, Gui.tr("gui.melmelix.designer.drag_hint"), x + cw + mw / 2,
                y + h - 10, mw - 8, EnergyTheme.argb(EnergyTheme.muted(), 0.85F));

        // Each entry holds the row start x and y, the anchor's three projected values, the mount's
        // ordinal and 1 for the left column, which is the layout leader reads back.
        List<float[]> lines = new ArrayList<>();
        column(g, x, by, cw, bh, true, c, mx, my, lines);
        column(g, x + cw + mw, by, cw, bh, false, c, mx, my, lines);

        // The leaders draw above the model.
        g.pose().pushPose();
        // The push and pop keep this depth offset from reaching the detail panel drawn next.
        g.pose().translate(0, 0, 400);
        for (float[] l : lines) {
            leader(g, l, x + cw, x + cw + mw, mx, my);
        }
        g.pose().popPose();

        // Drawn last, so a detail tooltip replaces one set by the header or a leader earlier in
        // the frame.
        detail(g, x + w - dw, y, dw, h, c, mx, my, research);
        // Shown once and then cleared, so a tooltip is dropped as soon as no element sets it in a
        // frame.
        if (hover != null) {
            hint.show(hover);
            hover = null;
        }
    }

    /** Header strip: the active and passive slot counts and the view toggles. */
    private void header(GuiGraphics g, int x, int y, int w, int c, int mx, int my) {
        g.fill(x, y, x + w, y + HEADER, 0xC0000000 | EnergyTheme.panel());
        g.fill(x, y + HEADER, x + w, y + HEADER + 1, EnergyTheme.argb(c, 0.6F));

        int bw = 30;
        int gap = 2;
        int buttons = 2 * bw + gap;
        // Two 30 px toggles with a 2 px gap sit in the centre, and each count gets half of what is
        // left less a 12 px margin; w = 416 gives 62 px of buttons and halves of 171.
        int half = (w - buttons - 12) / 2;

        // The last numeric argument is how many pips to draw: 10 for actives and 6 for passives,
        // whatever the current limits are.
        counts(g, x + 3, y + 2, half, Gui.tr("gui.melmelix.designer.actives"),
                draft.actives.size(), draft.activeLimit(), 10, true);
        counts(g, x + w - 3 - half, y + 2, half, Gui.tr("gui.melmelix.designer.passives"),
                draft.passives.size(), draft.passiveLimit(), 6, false);

        // Hologram and front-view toggles.
        int bx = x + (w - buttons) / 2;
        // The hologram flag is a static field on HoloView, so flipping it affects every HoloView,
        // not just this tab's.
        Gui.toggle(g, clicks, bx, y + 1, bw, 11, Gui.tr("gui.melmelix.designer.holo"),
                HoloView.hologram, true, c, mx, my, () -> HoloView.hologram = !HoloView.hologram);
        if (Gui.over(mx, my, bx, y + 1, bw, 11)) {
            hover = Gui.tr("gui.melmelix.designer.holo_tip");
        }
        // This toggle's state comes from whether the model's yaw is nonzero rather than from a
        // stored flag.
        Gui.toggle(g, clicks, bx + bw + gap, y + 1, bw, 11, Gui.tr("gui.melmelix.designer.front"),
                false, holo.yaw() != 0, c, mx, my, holo::front);
    }

    /** Draws {@code used/limit} and a row of pips, one per possible slot. */
    private void counts(GuiGraphics g, int x, int y, int w, String title,
                        int used, int limit, int cap, boolean leftAligned) {
        // More than five pips use 3 px squares on a 4 px step, otherwise 5 px on a 6 px step; cap
        // 10 needs 40 px and cap 6 needs 36 px.
        int step = cap > 5 ? 4 : 6;
        int size = cap > 5 ? 3 : 5;
        int pips = cap * step;
        String s = title + " " + used + "/" + limit;
        // The label is cut short so that label and pips together fit inside w.
        int tw = Math.min(Gui.font().width(s), w - pips - 4);
        // The label turns red when more slots are used than the limit allows.
        int colour = used > limit ? 0xFFC8423A : 0xFF000000 | EnergyTheme.bright();
        int px;
        if (leftAligned) {
            Gui.text(g, s, x, y + 1, tw, colour);
            px = x + tw + 4;
        } else {
            Gui.text(g, s, x + w - tw, y + 1, tw, colour);
            px = x + w - tw - 4 - pips;
        }
        int accent = EnergyTheme.accent();
        // With used 3, limit 2 and cap 6: pips 0 and 1 fill in accent, pip 2 fills red as over the
        // limit, and pips 3 to 5 show as one-pixel dashes because they lie past the limit.
        for (int i = 0; i < cap; i++) {
            int bx = px + i * step;
            boolean open = i < limit;
            boolean full = i < used;
            if (full) {
                g.fill(bx, y + 2, bx + size, y + 2 + size, 0xFF000000 | (i < limit ? accent : 0xFFC8423A));
            } else if (open) {
                Gui.frame(g, bx, y + 2, size, size, EnergyTheme.argb(accent, 0.7F));
            } else {
                // The dash sits at mid-height of the pip box; size 3 puts it at y + 3.
                g.fill(bx, y + 1 + (size + 1) / 2, bx + size, y + 2 + (size + 1) / 2, 0xFF3A414B);
            }
        }
    }

    /** One column of mounts, each given an equal share of the height, adding a leader
     * line per mount to {@code lines}. */
    private void column(GuiGraphics g, int x, int y, int w, int h, boolean left,
                        int c, int mx, int my, List<float[]> lines) {
        List<AttachmentMount> mounts = AttachmentMount.column(left);
        // Integer division, so any leftover pixels stay unused at the bottom of the column.
        int gh = h / mounts.size();
        int wash = EnergyTheme.panel();

        // Soft edge toward the model, then the column's wash.
        for (int i = 0; i < 4; i++) {
            int bx0 = left ? x + w - 4 + i : x + 3 - i;
            g.fill(bx0, y, bx0 + 1, y + h, EnergyTheme.argb(wash, 0.55F - i * 0.12F));
        }
        g.fill(left ? x : x + 4, y, left ? x + w - 4 : x + w, y + h,
                EnergyTheme.argb(wash, 0.62F));

        for (int i = 0; i < mounts.size(); i++) {
            AttachmentMount m = mounts.get(i);
            int gy = y + i * gh;
            boolean sel = m == mount;
            boolean over = Gui.over(mx, my, x, gy, w, gh);
            // Tile size is the cell height less 24, clamped to 12..18; gh = 60 gives ts 18, a
            // two-line layout and content 39, so the block starts 10 px down; gh = 30 gives ts 12
            // and one line.
            int ts = Mth.clamp(gh - 24, 12, 18);
            boolean two = gh >= ts + 22; // room for the fitted summary beneath the name
            int content = (two ? 21 : 11) + ts;
            int top = gy + Math.max(0, (gh - content) / 2);
            int inner = left ? x + w - 3 : x + 3;

            int nameColour = 0xFF000000 | (sel ? EnergyTheme.bright()
                    : over ? EnergyTheme.text() : EnergyTheme.mix(EnergyTheme.text(), 0x808890, 0.25F));
            String name = Gui.tr(m.nameKey());
            List<Fitting> fitted = fittedAt(m);
            String summary = fitted.isEmpty() ? Gui.tr("gui.melmelix.designer.empty")
                    : summary(m, fitted, w - 6);
            if (left) {
                Gui.textR(g, name, inner, top, w - 6, nameColour);
                if (two) {
                    Gui.textR(g, summary, inner, top + 10, w - 6, 0xFF000000 | EnergyTheme.muted());
                }
            } else {
                Gui.text(g, name, inner, top, w - 6, nameColour);
                if (two) {
                    Gui.text(g, summary, inner, top + 10, w - 6, 0xFF000000 | EnergyTheme.muted());
                }
            }

            // Tiles of the fitted items, or a single empty tile.
            int ty = top + (two ? 21 : 11) - 1;
            // How many tiles fit across; w = 92 and ts = 18 give (92 - 4) / 20 = 4.
            int max = Math.max(1, (w - 6 + 2) / (ts + 2));
            List<Fitting> tiles = fitted.isEmpty() ? null : fitted;
            int n = tiles == null ? 1 : Math.min(tiles.size(), max);
            // Tiles in the left column align right, toward the model.
            int rowW = n * ts + (n - 1) * 2;
            int tx = left ? inner - rowW : inner;
            for (int k = 0; k < n; k++) {
                int bx = tx + k * (ts + 2);
                tile(g, tiles == null ? null : tiles.get(k), bx, ty, ts, sel || over);
                // The last tile carries the overflow count; 6 fitted with room for 4 shows "+2".
                if (tiles != null && k == n - 1 && tiles.size() > n) {
                    Gui.text(g, "+" + (tiles.size() - n), bx + ts - 6, ty + ts - 8, 8, 0xFFFFFFFF);
                }
            }
            if (sel) {
                brackets(g, x + 1, gy + 1, w - 2, gh - 2, 0xFF000000 | EnergyTheme.accent());
            }

            AttachmentMount pick = m;
            // The whole cell selects its mount; the mount is copied to a local for the lambda.
            clicks.add(x, gy, w, gh, true, () -> select(pick));

            float[] a = holo.anchor(m.part, m.ax, m.ay, m.az);
            // The leader starts one pixel past the row's model-side edge, level with the middle of
            // the tile row.
            lines.add(new float[] {left ? inner + 1 : inner - 1, ty + ts / 2.0F,
                    a[0], a[1], a[2], m.ordinal(), left ? 1 : 0});
        }
    }

    /** One fitting's tile; an empty tile shows a plus mark. */
    private void tile(GuiGraphics g, Fitting f, int x, int y, int s, boolean lit) {
        int accent = EnergyTheme.accent();
        g.fill(x, y, x + s, y + s, 0xE0000000 | EnergyTheme.mix(EnergyTheme.field(), 0x000000, 0.3F));
        // An empty tile that is not highlighted gets a dim frame; a filled tile gets a fully
        // opaque accent frame.
        Gui.frame(g, x, y, s, s, EnergyTheme.argb(f == null && !lit ? EnergyTheme.dim() : accent,
                f != null ? 1 : 0.8F));
        if (f == null) {
            int cx = x + s / 2;
            int cy = y + s / 2;
            int col = EnergyTheme.argb(accent, lit ? 0.9F : 0.55F);
            // Two 6 px strokes form the plus in the middle of an empty tile, brighter while the
            // cell is hovered or selected.
            g.fill(cx - 3, cy, cx + 3, cy + 1, col);
            g.fill(cx, cy - 3, cx + 1, cy + 3, col);
        } else {
            icon(g, f, x + 1, y + 1, s - 2);
        }
    }


    /** Corner brackets around a rectangle. */
    private static void brackets(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Arm length is a third of the shorter side, capped at 5; a 60x30 box gets 5 px arms, a
        // 12x9 box 3 px.
        int k = Math.min(5, Math.min(w, h) / 3);
        g.fill(x, y, x + k, y + 1, colour);
        g.fill(x, y, x + 1, y + k, colour);
        g.fill(x + w - k, y, x + w, y + 1, colour);
        g.fill(x + w - 1, y, x + w, y + k, colour);
        g.fill(x, y + h - 1, x + k, y + h, colour);
        g.fill(x, y + h - k, x + 1, y + h, colour);
        g.fill(x + w - k, y + h - 1, x + w, y + h, colour);
        g.fill(x + w - 1, y + h - k, x + w, y + h, colour);
    }

    /** A leader from a mount's row to its anchor on the model: out along the row, then
     * to the anchor, with a marker there. Hovering the marker names the mount. */
    private void leader(GuiGraphics g, float[] l, int modelLeft, int modelRight, int mx, int my) {
        // The mount comes back from the ordinal stored as a float, so the entry order must match
        // AttachmentMount.values().
        AttachmentMount m = AttachmentMount.values()[(int) l[5]];
        boolean sel = m == mount;
        boolean left = l[6] > 0.5F;
        boolean behind = l[4] > 0.6F; // anchor on the far side of the model
        int sx = Math.round(l[0]);
        int sy = Math.round(l[1]);
        int ax = Math.round(l[2]);
        int ay = Math.round(l[3]);
        // The elbow sits 6 px inside the model area on the row's side: a level run from the row to
        // the elbow, then a straight run to the anchor.
        int kx = left ? modelLeft + 6 : modelRight - 6;
        // Lines to the far side are dotted and drawn at 0.45 alpha, even when their mount is
        // selected.
        int colour = EnergyTheme.argb(sel ? EnergyTheme.bright() : EnergyTheme.accent(),
                behind ? 0.45F : sel ? 1 : 0.7F);

        line(g, sx, sy, kx, sy, colour, behind);
        line(g, kx, sy, ax, ay, colour, behind);

        int r = sel ? 2 : 1;
        if (!fittedAt(m).isEmpty()) {
            // Fitted mounts get a plus-shaped marker, empty ones a square.
            g.fill(ax - r - 1, ay - r, ax + r + 2, ay + r + 1, colour);
            g.fill(ax - r, ay - r - 1, ax + r + 1, ay + r + 2, colour);
        } else {
            g.fill(ax - r, ay - r, ax + r + 1, ay + r + 1, colour);
        }
        if (sel) {
            Gui.frame(g, ax - 4, ay - 4, 9, 9, EnergyTheme.argb(EnergyTheme.bright(), 0.8F));
        }

        AttachmentMount pick = m;
        // A 9x9 area around the marker selects the mount, the same as clicking its row.
        clicks.add(ax - 4, ay - 4, 9, 9, true, () -> select(pick));
        if (Gui.over(mx, my, ax - 4, ay - 4, 9, 9)) {
            hover = Gui.tr(m.nameKey());
        }
    }

    /** One-pixel line between two points; dotted lines skip every other pair of pixels. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int c, boolean dotted) {
        // A solid level line is drawn as a single fill.
        if (y0 == y1 && !dotted) {
            g.fill(Math.min(x0, x1), y0, Math.max(x0, x1) + 1, y0 + 1, c);
            return;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Steps one pixel along the longer axis and rounds the other; when the ends coincide,
        // nothing is drawn.
        int n = Math.max(Math.abs(dx), Math.abs(dy));
        if (n == 0) {
            return;
        }
        for (int i = 0; i <= n; i++) {
            // Skips steps whose second bit is set, i = 2, 3, 6, 7 and so on, giving two pixels on
            // and two off.
            if (dotted && (i & 2) != 0) {
                continue;
            }
            int px = x0 + Math.round((float) dx * i / n);
            int py = y0 + Math.round((float) dy * i / n);
            g.fill(px, py, px + 1, py + 1, c);
        }
    }

    private void detail(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my,
                        PlayerResearch research) {
        g.fill(x, y, x + w, y + h, 0xFF000000 | EnergyTheme.panel());
        g.fill(x, y, x + 1, y + h, EnergyTheme.argb(c, 0.8F));
        brackets(g, x, y, w, h, EnergyTheme.argb(EnergyTheme.bright(), 0.7F));

        Gui.text(g, Gui.tr(mount.nameKey()), x + 5, y + 4, w - 10, 0xFF000000 | EnergyTheme.bright());
        Gui.text(g, Gui.tr(kindKey(mount)), x + 5, y + 14, w - 10, 0xFF000000 | EnergyTheme.muted());
        g.fill(x + 4, y + 24, x + w - 4, y + 25, EnergyTheme.argb(c, 0.5F));

        // Stored for the wheel, click clipping and visibility tests that run outside this method.
        listX = x + 3;
        listW = w - 6;
        listY = y + 27;
        listH = h - 29;
        // Keep the scroll within the content height measured last frame.
        scroll = Mth.clamp(scroll, 0, Math.max(0, lastTotal - listH));
        // Entries are drawn at ry and clipped to the list; each advances ry by its returned height
        // plus a 3 px gap.
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        int ry = listY - scroll;
        for (Fitting f : mount.fittings) {
            ry += entry(g, f, listX, ry, listW - 3, c, mx, my, research) + 3;
        }
        g.disableScissor();
        // Total content height including gaps; three collapsed entries give 3 × 23 = 69.
        lastTotal = ry + scroll - listY;

        if (lastTotal > listH) { // scroll bar
            // Thumb size and position are proportional, with at least 8 px; listH 100, lastTotal
            // 200 and scroll 50 give a 50 px thumb at listY + 25.
            int thumbH = Math.max(8, listH * listH / lastTotal);
            int thumbY = listY + (listH - thumbH) * scroll / Math.max(1, lastTotal - listH);
            g.fill(x + w - 3, listY, x + w - 2, listY + listH,
                    EnergyTheme.argb(EnergyTheme.dim(), 0.8F));
            g.fill(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0xFF000000 | c);
        }
    }

    private boolean visible(int y, int h) {
        // True only when the whole span lies inside the list; the Remove button uses it to stay
        // disabled while partly scrolled out.
        return y >= listY && y + h <= listY + listH;
    }

    private int entry(GuiGraphics g, Fitting f, int x, int y, int w, int c, int mx, int my,
                      PlayerResearch research) {
        AttachmentFit cur = fitOf(f.id());
        int researched = research.tier(f);
        boolean open = f.id().equals(focus);
        // Fitted here means fitted on this mount's side, or fitted at all when the mount has no
        // side.
        boolean here = cur != null && (mount.side == null || cur.has(mount.side));
        // Hover also needs the cursor inside the list bounds, so rows hidden by the scissor do not
        // light up.
        boolean over = Gui.over(mx, my, x, y, w, ROW) && my >= listY && my < listY + listH;

        int fill = open ? EnergyTheme.mix(EnergyTheme.panel(), c, 0.22F)
                : over ? EnergyTheme.mix(EnergyTheme.panel(), c, 0.12F)
                : EnergyTheme.mix(EnergyTheme.panel(), 0x2C323C, 0.6F);
        g.fill(x, y, x + w, y + ROW, 0xFF000000 | fill);
        if (here) {
            // A 2 px bar in the theme colour marks fittings fitted on this mount.
            g.fill(x, y, x + 2, y + ROW, 0xFF000000 | c);
        }

        icon(g, f, x + 4, y + 2, 16);
        String status;
        int statusColour;
        if (cur != null) {
            status = where(f, cur);
            // A fitting fitted on the other side of a per-side mount shows its status in the muted
            // colour.
            statusColour = 0xFF000000 | (!here && mount.perSide() ? EnergyTheme.muted() : EnergyTheme.bright());
        } else if (researched == 0) {
            status = Gui.tr("gui.melmelix.designer.locked_short");
            statusColour = 0xFFC8423A;
        } else {
            status = Gui.tr("gui.melmelix.designer.researched", researched);
            statusColour = 0xFF000000 | EnergyTheme.muted();
        }
        Gui.text(g, Gui.tr(f.nameKey()), x + 23, y + 2, w - 27,
                researched > 0 ? 0xFFFFFFFF : 0xFF9AA0A8);
        Gui.text(g, status, x + 23, y + 11, w - 27, statusColour);

        String id = f.id();
        // The row's click is clipped to its visible part; the card's chips below register their
        // own clicks separately.
        clip(x, y, w, ROW, true, () -> focus = id);

        if (!open) {
            return ROW;
        }

        // Expanded card: tier chips, placement, cost and energy.
        int view = viewTier.computeIfAbsent(f.id(),
                k -> cur != null ? cur.tier() : Math.max(1, Math.min(researched, f.maxTier())));
        view = f.clamp(view);

        int cx = x + 4;
        int cw = w - 8;
        int cy = y + ROW + 3;

        // The label's width follows its translation, capped at 30.
        String tierLabel = Gui.tr("gui.melmelix.designer.tier");
        // A label 40 px wide is capped to 30.
        int lw = Math.min(Gui.font().width(tierLabel) + 4, 30);
        Gui.text(g, tierLabel, cx, cy + 2, lw - 2, 0xFF000000 | EnergyTheme.muted());
        int n = f.maxTier();
        // The chips share the width after the label, at most 24 px each; cw 160, lw 30 and three
        // tiers give (130 - 4) / 3 = 42, so 24. Chips narrower than 16 px show only the digit.
        int bw = Math.min(24, (cw - lw - (n - 1) * 2) / n);
        for (int t = 1; t <= n; t++) {
            int bx = cx + lw + (t - 1) * (bw + 2);
            boolean known = researched >= t;
            boolean lit = cur != null && cur.tier() == t;
            int tier = t;
            chip(g, bx, cy, bw, 11, bw >= 16 ? "T" + t : String.valueOf(t),
                    lit, view == t, !known, c, mx, my, true, () -> {
                viewTier.put(id, tier);
                AttachmentFit now = fitOf(id);
                // The fit is read again at click time, and the draft's tier changes only when that
                // tier is researched and the fitting is fitted on this mount.
                if (now != null && known && (mount.side == null || now.has(mount.side))) {
                    draft.fit(now.withTier(tier), f.active());
                }
            });
            if (f.advanced(t)) {
                // An amber mark in the chip's corner flags a tier for which advanced(t) is true.
                g.fill(bx + bw - 3, cy + 1, bx + bw - 1, cy + 3, 0xFFE0A030);
            }
            if (Gui.over(mx, my, bx, cy, bw, 11)) {
                hover = known ? Gui.tr("gui.melmelix.designer.view_tier", t) : requirement(f, t);
            }
        }
        cy += 14;

        boolean known = researched >= view;
        // Slot limit and list follow the fitting's kind, active or passive.
        int limit = f.active() ? draft.activeLimit() : draft.passiveLimit();
        List<AttachmentFit> pool = f.active() ? draft.actives : draft.passives;

        // Placement: on a per-side mount a sided fitting goes on that side, elsewhere it
        // is fitted shared. A fitting that is already fitted needs no free slot.
        if (mount.perSide() && f.sided()) {
            Side s = mount.side;
            // An occupant this would remove from the draft entirely frees its slot.
            boolean room = cur != null || pool.size() - freed(f, s) < limit;
            boolean can = known && room;
            int tier = view;
            chip(g, cx, cy, cw, 12,
                    Gui.tr(s == Side.LEFT ? "gui.melmelix.designer.fit_left"
                            : "gui.melmelix.designer.fit_right"),
                    here, false, !can, c, mx, my, can, () -> fitHere(f, tier));
            if (Gui.over(mx, my, cx, cy, cw, 12)) {
                hover = !known ? requirement(f, view)
                        : !can ? noSlot(f, pool.size(), limit)
                        : Gui.tr("gui.melmelix.designer.fit_side_tip",
                                Gui.tr(s.nameKey()));
            }
            cy += 15;
        } else {
            boolean room = cur != null || pool.size() < limit;
            boolean can = known && room;
            // Only these two fittings get the "fit both" label on the shared button.
            boolean both = f == Attachment.REPULSORS || f == Attachment.ARC_THRUSTERS;
            // Limbed fittings split the row between the fit button and the palms chip.
            int fw = f.limbed() ? (cw - 2) / 2 : cw;
            int tier = view;
            chip(g, cx, cy, fw, 12,
                    Gui.tr(both ? "gui.melmelix.designer.fit_both"
                            : "gui.melmelix.designer.fit"),
                    cur != null && cur.side() == Side.BOTH, false, !can, c, mx, my, can,
                    () -> fitShared(f, tier));
            // Unlike the side chip, this button only shows a tooltip while it is disabled.
            if (Gui.over(mx, my, cx, cy, fw, 12) && !can) {
                hover = !known ? requirement(f, view) : noSlot(f, pool.size(), limit);
            }

            if (f.limbed()) {
                boolean palms = cur != null && Limb.ARM_L.in(cur.limbs())
                        && Limb.ARM_R.in(cur.limbs());
                chip(g, cx + fw + 2, cy, cw - fw - 2,
                        12, Gui.tr("gui.melmelix.designer.palms"),
                        palms, false, cur == null, c, mx, my, cur != null, () -> {
                    AttachmentFit now = fitOf(id);
                    if (now != null) {
                        boolean on = Limb.ARM_L.in(now.limbs()) && Limb.ARM_R.in(now.limbs());
                        draft.fit(now.withLimbs(on ? Limb.LEGS : Limb.ALL), f.active());
                    }
                });
                if (Gui.over(mx, my, cx + fw + 2, cy, cw - fw - 2, 12)) {
                    hover = Gui.tr("gui.melmelix.designer.palms_tip");
                }
            }
            cy += 15;
        }

        if (cur != null) {
            // The Remove button is at most 54 px wide or a third of the card.
            int rw = Math.min(54, cw / 3);
            Gui.text(g, where(f, cur), cx, cy + 2, cw - rw - 4, 0xFF000000 | EnergyTheme.text());
            // Removable from the side it is fitted on, or from any mount that is not per-side.
            boolean shed = here || !mount.perSide();
            Gui.button(g, clicks, cx + cw - rw, cy, rw, 11,
                    Gui.tr("gui.melmelix.designer.remove"),
                    visible(cy, 11) && shed, 0xB83A34, mx, my, () -> removeHere(f));
            cy += 14;

            // Fitted on the other side too: both sides share one tier.
            if (mount.perSide() && f.sided() && cur.has(mount.side.other())) {
                // A fitting fitted on this side gets the plain shared note; from the other side, a
                // researched view tier that differs from the fitted one names that tier.
                String shared = here ? Gui.tr("gui.melmelix.designer.tier_shared")
                        : view != cur.tier() && known
                        ? Gui.tr("gui.melmelix.designer.tier_shared_fit", view)
                        : Gui.tr("gui.melmelix.designer.tier_shared");
                cy = wrap(g, shared, cx, cy, cw, 0xFFE0A030, 2);
            }
        }
        if (!known) {
            cy = wrap(g, requirement(f, view), cx, cy, cw, 0xFFC8423A, 2);
        } else if (cur == null && pool.size() >= limit && (!mount.perSide() || !f.sided()
                || freed(f, mount.side) <= 0)) {
            cy = wrap(g, noSlot(f, pool.size(), limit), cx, cy, cw, 0xFFC8423A, 2);
        }

        if (f.advanced(view)) {
            cy = wrap(g, Gui.tr("gui.melmelix.designer.advanced"), cx, cy, cw, 0xFFE0A030, 1);
        }
        // The cost label is chosen by whether the fitting is limbed, sided, or neither.
        String costKey = f.limbed() ? "gui.melmelix.designer.cost_limb"
                : f.sided() ? "gui.melmelix.designer.cost_side"
                : "gui.melmelix.designer.cost";
        Gui.text(g, Gui.tr(costKey, view), cx, cy, cw, 0xFF000000 | EnergyTheme.muted());
        cy += 10;
        int ix = cx;
        for (ItemCost cost : f.cost(view)) {
            Item item = cost.item();
            if (item == null) {
                continue;
            }
            // Each item needs 9 px, plus the width of its count, plus 3 px; an item that would
            // overflow the card starts a new 10 px line, and items with a null item are skipped.
            int iw = 9 + Gui.font().width(Integer.toString(cost.count())) + 3;
            if (ix + iw > cx + cw) {
                ix = cx;
                cy += 10;
            }
            Gui.itemHalf(g, item, cost.count(), ix, cy, 0xFF000000 | EnergyTheme.text());
            ix += iw;
        }
        cy += 11;
        cy = wrap(g, energy(f, view), cx, cy, cw, 0xFF000000 | EnergyTheme.bright(), 2);
        // An optional note per fitting and tier, drawn only when that translation key exists.
        String note = "gui.melmelix.lab.research.tier." + f.id() + "." + view;
        if (I18n.exists(note)) {
            cy = wrap(g, Gui.tr(note), cx, cy, cw, 0xFF000000 | EnergyTheme.muted(), 2);
        }

        // Accent rule down the expanded card.
        int end = cy + 2;
        g.fill(x, y + ROW, x + 1, end, EnergyTheme.argb(c, 0.5F));
        // Returns the card's full height so detail can place the next entry below it.
        return end - y;
    }

    /** Draws {@code s} in at most {@code maxLines}, joining any overflow onto the last
     * line. */
    private static int wrap(GuiGraphics g, String s, int x, int y, int w, int colour, int maxLines) {
        List<FormattedCharSequence> lines =
                Gui.font().split(Component.literal(s), w);
        // Lines that fit are drawn 10 px apart; the returned y is just below the last line drawn.
        if (lines.size() <= maxLines) {
            for (FormattedCharSequence l : lines) {
                g.drawString(Gui.font(), l, x, y, colour, false);
                y += 10;
            }
        } else {
            for (int i = 0; i < maxLines - 1; i++) {
                g.drawString(Gui.font(), lines.get(i), x, y, colour, false);
                y += 10;
            }
            StringBuilder rest = new StringBuilder();
            for (int i = maxLines - 1; i < lines.size(); i++) {
                StringBuilder b = new StringBuilder();
                lines.get(i).accept((index, style, cp) -> {
                    b.appendCodePoint(cp);
                    return true;
                });
                rest.append(i > maxLines - 1 ? " " : "").append(b.toString().trim());
            }
            Gui.text(g, rest.toString(), x, y, w, colour);
            y += 10;
        }
        return y;
    }

    /** Registers a click, clipped to the visible part of the list. */
    private void clip(int x, int y, int w, int h, boolean enabled, Runnable action) {
        // The area is cut to the list's vertical range; one fully scrolled out registers nothing
        // and so cannot be clicked.
        int y0 = Math.max(y, listY);
        int y1 = Math.min(y + h, listY + listH);
        if (y1 > y0) {
            clicks.add(x, y0, w, y1 - y0, enabled, action);
        }
    }

    /** A small labelled button inside the list, clipped like the other list clicks. */
    private void chip(GuiGraphics g, int x, int y, int w, int h, String label,
                      boolean lit, boolean outlined, boolean dimmed, int accent,
                      int mx, int my, boolean clickable, Runnable action) {
        // Like entry rows, a chip counts as hovered only inside the list bounds and only when it
        // can be clicked.
        boolean hov = clickable && Gui.over(mx, my, x, y, w, h) && my >= listY && my < listY + listH;
        int fill = lit ? accent
                : hov ? EnergyTheme.mix(0x2C323C, accent, 0.25F)
                : EnergyTheme.mix(0x1E232A, accent, 0.08F);
        g.fill(x, y, x + w, y + h, 0xFF000000 | fill);
        Gui.frame(g, x, y, w, h, outlined ? 0xFF000000 | EnergyTheme.bright()
                : EnergyTheme.argb(lit ? EnergyTheme.mix(accent, 0x000000, 0.3F) : EnergyTheme.dim(), 1));
        // Text on a lit chip uses the contrast colour for the accent; a dimmed chip uses grey.
        int text = lit ? EnergyTheme.onAccent(accent) : dimmed ? 0xFF7A808A : 0xFF000000 | EnergyTheme.text();
        Gui.textC(g, label, x + w / 2, y + (h - 8) / 2, w - 4, text);
        clip(x, y, w, h, clickable, action);
    }

    private String where(Fitting f, AttachmentFit cur) {
        // On a per-side mount the status says whether the fitting is on the other side, on both,
        // or on this side; other sided fittings name their own side; limbed ones give their limb
        // count.
        if (f.sided() && mount.perSide()) {
            if (!cur.has(mount.side)) {
                return Gui.tr("gui.melmelix.designer.other_side", cur.tier());
            }
            return cur.side() == Side.BOTH
                    ? Gui.tr("gui.melmelix.designer.fitted_both", cur.tier())
                    : Gui.tr("gui.melmelix.designer.fitted_side",
                            Gui.tr(mount.side.nameKey()), cur.tier());
        }
        if (f.sided()) {
            return Gui.tr("gui.melmelix.designer.fitted_side", Gui.tr(cur.side().nameKey()), cur.tier());
        }
        return f.limbed()
                ? Gui.tr("gui.melmelix.designer.fitted_limbs", Limb.count(cur.limbs()), cur.tier())
                : Gui.tr("gui.melmelix.designer.fitted", cur.tier());
    }

    private static String kindKey(AttachmentMount m) {
        // SYSTEMS is checked first; per-side mounts are named by side, HANDS and BOOTS are shared,
        // and every other mount is part of the suit.
        if (m == AttachmentMount.SYSTEMS) {
            return "gui.melmelix.designer.kind.systems";
        }
        if (m.perSide()) {
            return m.side == Side.LEFT ? "gui.melmelix.designer.kind.left_side"
                    : "gui.melmelix.designer.kind.right_side";
        }
        return m == AttachmentMount.HANDS || m == AttachmentMount.BOOTS
                ? "gui.melmelix.designer.kind.shared"
                : "gui.melmelix.designer.kind.suit";
    }

    private static String requirement(Fitting f, int tier) {
        Research r = f.research(tier);
        // When the research has a prerequisite mark above 0, the message names that mark as well
        // as the XP levels; otherwise it gives only the XP.
        return r.prerequisiteMark() > 0
                ? Gui.tr("gui.melmelix.designer.need_research",
                        tier, r.prerequisiteMark(), r.xpLevels())
                : Gui.tr("gui.melmelix.designer.need_research_xp", tier, r.xpLevels());
    }

    private static String noSlot(Fitting f, int used, int limit) {
        return Gui.tr(f.active() ? "gui.melmelix.designer.no_active_slot"
                : "gui.melmelix.designer.no_passive_slot", used, limit);
    }

    /** The energy or cooldown line of a fitting at a tier. */
    static String energy(Fitting f, int tier) {
        // Any fitting that is not an Attachment gets the passive line.
        if (f instanceof Attachment a) {
            // Base figures are scaled by the tier's cooldown scale; repulsors show 8 × k to one
            // decimal.
            float k = Attachment.cooldownScale(tier);
            return switch (a) {
                case REPULSORS -> Gui.tr("gui.melmelix.designer.energy.blast", Gui.fmt(8 * k, 1));
                case UNIBEAM -> Gui.tr("gui.melmelix.designer.energy.charge",
                        Gui.fmt(20 * k, 1), Gui.fmt(16 * k, 1));
                case MINI_TURRETS -> Gui.tr("gui.melmelix.designer.energy.shot", Gui.fmt(0.6F * k, 2));
                case SHOULDER_LASERS -> Gui.tr("gui.melmelix.designer.energy.second", Gui.fmt(20 * k, 1));
                case WRIST_LASERS -> Gui.tr("gui.melmelix.designer.energy.second", Gui.fmt(14 * k, 1));
                // These cooldowns are in ticks and divided by 20 for seconds, so 100 ticks show as
                // 5.0.
                case MINI_JERICHO -> Gui.tr("gui.melmelix.designer.energy.cooldown",
                        Gui.fmt(MiniJericho.cooldown(tier) / 20F, 1));
                case ARC_THRUSTERS, BACK_THRUSTERS -> Gui.tr("gui.melmelix.designer.energy.flight");
                case HIP_FLARES -> Gui.tr("gui.melmelix.designer.energy.cooldown",
                        Gui.fmt(HipFlares.cooldown(tier) / 20F, 1));
                case SHOULDER_MISSILES -> Gui.tr("gui.melmelix.designer.energy.cooldown",
                        Gui.fmt(ShoulderMissiles.cooldown(tier) / 20F, 1));
                case WRIST_FLECHETTES -> Gui.tr("gui.melmelix.designer.energy.volley", Gui.fmt(26 * k, 1));
                // Attachments not listed here get an empty line.
                default -> "";
            };
        }
        return Gui.tr("gui.melmelix.designer.energy.passive");
    }

    /** The mount's fitted set in one line; when it does not fit, a single fitting's tier
     * or the number fitted. */
    private String summary(AttachmentMount m, List<Fitting> fitted, int maxW) {
        String full = fullSummary(fitted);
        // The full text is measured at three quarters of the font width, so 120 px of text counts
        // as fitting in 90.
        if (Gui.font().width(full) * 0.75F <= maxW) {
            return full;
        }
        if (fitted.size() == 1) {
            AttachmentFit fit = fitOf(fitted.get(0).id());
            // A single fitting falls back to just its tier, such as "T2".
            return fit == null ? "" : "T" + fit.tier();
        }
        return Gui.tr("gui.melmelix.designer.n_fitted", fitted.size());
    }

    private String fullSummary(List<Fitting> fitted) {
        StringBuilder b = new StringBuilder();
        for (Fitting f : fitted) {
            AttachmentFit fit = fitOf(f.id());
            if (b.length() > 0) {
                b.append(", ");
            }
            // Builds text such as "Name T2, Name T1", in mount order.
            b.append(Gui.tr(f.nameKey())).append(' ').append(fit == null ? "" : "T" + fit.tier());
        }
        return b.toString();
    }

    /**
     * Whether each fitting's icon texture exists, cached by id in a static map, so the resource
     * manager is asked once per fitting for as long as the class is loaded.
     */
    private static final Map<String, Boolean> ICONS = new HashMap<>();

    /** Draws the fitting's research icon, or its initial when the texture is missing. */
    private static void icon(GuiGraphics g, Fitting f, int x, int y, int s) {
        ResourceLocation rl = MelmeLixMod.id("textures/gui/research/" + f.id() + ".png");
        boolean has = ICONS.computeIfAbsent(f.id(), k -> Minecraft.getInstance()
                .getResourceManager().getResource(rl).isPresent());
        if (has) {
            // Draws the whole 16x16 texture scaled to an s by s square.
            g.blit(rl, x, y, s, s, 0.0F, 0.0F, 16, 16, 16, 16);
        } else {
            g.fill(x, y, x + s, y + s, 0xFF000000 | EnergyTheme.dim());
            // The fallback shows the first character of the translated name on a dim square.
            String letter = Gui.tr(f.nameKey()).substring(0, 1);
            Gui.textC(g, letter, x + s / 2 + 1, y + (s - 8) / 2, s, 0xFFFFFFFF);
        }
    }

    private List<Fitting> fittedAt(AttachmentMount m) {
        List<Fitting> out = new ArrayList<>();
        // Kept in mount order; a mount with no side counts any fitted fitting as its own.
        for (Fitting f : m.fittings) {
            AttachmentFit fit = fitOf(f.id());
            if (fit != null && (m.side == null || fit.has(m.side))) {
                out.add(f);
            }
        }
        return out;
    }

    private void select(AttachmentMount m) {
        if (mount != m) {
            // Scroll resets only when the mount changes; selecting the same mount again keeps the
            // scroll but picks the focus again.
            scroll = 0;
        }
        mount = m;
        // Focus the first fitted item, or else the mount's first fitting.
        List<Fitting> here = fittedAt(m);
        // Needs every mount to list at least one fitting.
        focus = (here.isEmpty() ? m.fittings.get(0) : here.get(0)).id();
    }

    /** The fitting that putting {@code f} on side {@code s} would push out of a full
     * mount, or null. */
    private Fitting displaced(Fitting f, Side s) {
        AttachmentFit cur = fitOf(f.id());
        // Already on that side, so nothing moves.
        if (cur != null && cur.has(s)) {
            return null;
        }
        List<Fitting> others = new ArrayList<>();
        for (Fitting o : mount.fittings) {
            // The fitting being placed is skipped, so it never displaces itself.
            AttachmentFit of = o == f ? null : fitOf(o.id());
            if (of != null && of.has(s)) {
                others.add(o);
            }
        }
        // Below capacity nothing is displaced; at capacity the first occupant is.
        return others.size() >= mount.capacity() ? others.get(0) : null;
    }

    /** 1 when putting {@code f} on {@code s} removes an occupant of the same kind
     * (active or passive) from the draft entirely, else 0. */
    private int freed(Fitting f, Side s) {
        Fitting d = displaced(f, s);
        AttachmentFit of = d == null ? null : fitOf(d.id());
        // A null from Side.minus means no side is left, which fitHere and removeHere also treat as
        // removing the fitting from the draft.
        return of != null && d.active() == f.active() && Side.minus(of.side(), s) == null ? 1 : 0;
    }

    /** Fits {@code f} on this mount's side at {@code tier}, taking that side from any
     * displaced occupant. */
    private void fitHere(Fitting f, int tier) {
        Side want = mount.side;
        Fitting o = displaced(f, want);
        AttachmentFit of = o == null ? null : fitOf(o.id());
        if (of != null) {
            // The side the occupant keeps; none left removes it, and if nothing changed the draft
            // is left as it is.
            Side left = Side.minus(of.side(), want);
            if (left == null) {
                draft.unfit(o.id());
            } else if (left != of.side()) {
                draft.fit(of.withSide(left), o.active());
            }
        }
        AttachmentFit cur = fitOf(f.id());
        // An existing fit takes the new tier with this side added; a new fit starts on this side
        // only.
        draft.fit(cur != null ? cur.withTier(tier).withSide(Side.plus(cur.side(), want))
                        : AttachmentFit.of(f, tier, want),
                f.active());
    }

    /** Fits {@code f} on both sides at {@code tier}. */
    private void fitShared(Fitting f, int tier) {
        AttachmentFit cur = fitOf(f.id());
        // Sets BOTH even when the fitting was fitted on one side only.
        draft.fit(cur != null ? cur.withTier(tier).withSide(Side.BOTH)
                        : AttachmentFit.of(f, tier),
                f.active());
    }

    private void removeHere(Fitting f) {
        AttachmentFit cur = fitOf(f.id());
        if (cur == null) {
            return;
        }
        // On a per-side mount a sided fitting loses only this side and keeps the rest; anywhere
        // else it is removed from the draft entirely.
        Side left = mount.perSide() && f.sided() ? Side.minus(cur.side(), mount.side) : null;
        if (left == null) {
            draft.unfit(f.id());
        } else {
            draft.fit(cur.withSide(left), f.active());
        }
    }

    private AttachmentFit fitOf(String id) {
        // A straight search, actives first; the first fit with a matching id wins, or null when
        // none matches.
        for (AttachmentFit f : draft.actives) {
            if (f.id().equals(id)) {
                return f;
            }
        }
        for (AttachmentFit f : draft.passives) {
            if (f.id().equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** Scrolls the detail list when the wheel is over it. */
    boolean scroll(double mx, double my, int step) {
        if (Gui.over(mx, my, listX, listY, listW, listH)) {
            // Not clamped here; detail clamps the value against the last content height on the
            // next frame. Returning true marks the wheel event as used.
            scroll += step * 12;
            return true;
        }
        return false;
    }

    /** Starts turning the model when pressed over it. */
    boolean mouseDown(double mx, double my) {
        if (holo.over(mx, my)) {
            // The drag starts only when the press is over the model.
            holo.startDrag(mx);
            return true;
        }
        return false;
    }

    /** Motion past the holo's edge still turns it — a drag from the model is not lost
     * by leaving it. */
    boolean drag(double mx) {
        // Always returns true, so the event counts as used wherever the cursor is.
        holo.drag(mx);
        return true;
    }

    void release() {
        // Ends the model drag.
        holo.release();
    }

    /** Closes the model view. */
    void close() {
        holo.close();
    }
}
