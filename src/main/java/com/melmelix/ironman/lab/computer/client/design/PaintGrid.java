package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Face;
import com.melmelix.ironman.design.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/// The paint pane: one {@linkplain Section section} unfolded at 1 texel = {@code cs} screen
/// pixels, so cells are targets and not the texel grid. It shows the section's side face as seen
/// from the current view, or its top or bottom face.
///
/// Each rect is its own little grid, mirrored for left-hand sections. Cells are addressed by
/// **texture** coordinates.
final class PaintGrid {
    /// Which face of the section the grid shows.
    enum FaceMode { SIDE, TOP, BOTTOM }

    enum Tool {
        PENCIL, ERASER, FILL, EYEDROPPER, BUCKET;

        String key() {
            return "gui.melmelix.designer.tool." + name().toLowerCase(Locale.ROOT);
        }
    }

    /// One texel: a layer index and texture coordinates.
    record Cell(int layer, int tx, int ty) {
    }

    private record Placed(Section.Rect rect, boolean flipped, int x, int y, int cs) {
    }

    Tool tool = Tool.PENCIL;
    FaceMode faceMode = FaceMode.SIDE;
    private final List<Placed> placed = new ArrayList<>();
    private int gx, gy, gw, gh;

    /// The rects of {@code s} shown for {@code face}. The side follows
    /// [SuitGeometry#facing] for the current view.
    static List<Section.Rect> rects(Section s, FaceMode face, SuitGeometry.View view) {
        List<Section.Rect> out = new ArrayList<>();
        Face want = switch (face) {
            case TOP -> Face.TOP;
            case BOTTOM -> Face.BOTTOM;
            // The side face depends on the view and on handedness, because left-hand sections face
            // the mirrored way.
            case SIDE -> SuitGeometry.facing(view, s.left());
        };
        for (Section.Rect r : s.rects()) if (r.face() == want) out.add(r);
        return out;
    }

    void draw(GuiGraphics g, DesignDraft draft, Section section, SuitGeometry.View view,
              int x, int y, int w, int h, int mx, int my) {
        gx = x;
        gy = y;
        gw = w;
        gh = h;
        placed.clear();
        g.fill(x, y, x + w, y + h, 0xFF14181E);
        if (section == null) {
            Gui.textC(g, Gui.tr("gui.melmelix.designer.paint_hint"),
                    x + w / 2, y + h / 2 - 4, w - 8, 0xFF9FB3C8);
            return;
        }

        // Fit: the largest cell size at which every rect, with its label, still fits the pane.
        List<Section.Rect> rects = rects(section, faceMode, view);
        if (rects.isEmpty()) {
            Gui.textC(g, Gui.tr("gui.melmelix.designer.no_face"),
                    x + w / 2, y + h / 2 - 4, w - 8, 0xFF9FB3C8);
            return;
        }
        // Left-hand sections are drawn mirrored, so columns run right to left in texture space.
        boolean flipped = section.left();
        int cs = 14;
        List<int[]> layout = null;
        // Tries from 14 pixels per cell down to 2 and stops at the first size whose layout fits.
        for (; cs >= 2; cs--) {
            layout = pack(rects, cs, w - 4, h - 4);
            if (layout != null) break;
        }
        if (layout == null) {
            // Does not fit even at 2px: lay out unbounded and let the scissor clip.
            cs = 2;
            // An unbounded pane always packs into one row, so the layout is never null here.
            layout = pack(rects, cs, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        g.enableScissor(x, y, x + w, y + h);
        for (int i = 0; i < rects.size(); i++) {
            Section.Rect r = rects.get(i);
            int rx = x + 2 + layout.get(i)[0];
            int ry = y + 2 + layout.get(i)[1];
            String label = Gui.tr("gui.melmelix.designer.box." + r.box())
                    + (r.rows().isEmpty() ? "" : " " + r.rows());
            Gui.text(g, label, rx, ry, Math.max(r.w() * cs, 36), 0xFF9FB3C8);
            // Nine pixels below the label line, matching the 9 reserved for it in pack().
            int py = ry + 9;
            placed.add(new Placed(r, flipped, rx, py, cs));

            int layer = r.layerIndex();
            for (int cy = 0; cy < r.h(); cy++) {
                for (int cx = 0; cx < r.w(); cx++) {
                    // Mirrored column: cell 0 maps to the last texel column of the rect.
                    int tx = flipped ? r.x() + r.w() - 1 - cx : r.x() + cx;
                    int ty = r.y() + cy;
                    int c = draft.pixel(layer, tx, ty);
                    int px = rx + cx * cs;
                    int pyy = py + cy * cs;
                    // Alpha under 25 counts as empty and shows a checkerboard, mirroring the pick
                    // threshold in ModelView.
                    if ((c >>> 24) < 25) {
                        boolean dark = ((cx + cy) & 1) == 0;
                        g.fill(px, pyy, px + cs, pyy + cs, dark ? 0xFF3A3F47 : 0xFF50565E);
                    } else {
                        // Alpha is forced opaque so that faint paint still shows its colour in
                        // full.
                        g.fill(px, pyy, px + cs, pyy + cs, 0xFF000000 | c);
                    }
                    if (cs >= 5) { // cell seams only when they are worth the pixels
                        g.fill(px, pyy, px + cs, pyy + 1, 0x30000000);
                        g.fill(px, pyy, px + 1, pyy + cs, 0x30000000);
                    }
                }
            }
            Gui.frame(g, rx - 1, py - 1, r.w() * cs + 2, r.h() * cs + 2, 0xFF4A5565);

            // On top and bottom faces, mark the front edge below the grid.
            if (faceMode != FaceMode.SIDE && cs >= 4) {
                String note = Gui.tr("gui.melmelix.designer.front_edge");
                Gui.textC(g, note, rx + r.w() * cs / 2, py + r.h() * cs + 1, r.w() * cs + 20, 0xFF6A7683);
            }
        }

        // Hover outline.
        Cell hov = cellAt(mx, my);
        if (hov != null) {
            for (Placed p : placed) {
                // Every placed rect showing the hovered texel gets an outline, not only the rect
                // under the cursor.
                if (p.rect.layerIndex() == hov.layer && p.rect.contains(hov.tx, hov.ty)) {
                    int cx = p.flipped ? p.rect.x() + p.rect.w() - 1 - hov.tx : hov.tx - p.rect.x();
                    int cy = hov.ty - p.rect.y();
                    Gui.frame(g, p.x + cx * p.cs, p.y + cy * p.cs, p.cs, p.cs, 0xFFFFFFFF);
                }
            }
        }
        g.disableScissor();
    }

    /// Greedy flow packing by measured size; null when the rects do not fit.
    private static List<int[]> pack(List<Section.Rect> rects, int cs, int w, int h) {
        List<int[]> out = new ArrayList<>();
        int cx = 0, cy = 0, rowH = 0;
        for (Section.Rect r : rects) {
            // Both the width and the height here must match what draw() uses, or the labels and
            // notes overlap.
            int rw = Math.max(r.w() * cs, 36) + 4; // at least room for the label, plus a gap
            int rh = r.h() * cs + 9 + 10; // + label line + front-edge note
            // Wraps to a new row unless this is already the first rect in the row, so one wide
            // rect cannot loop.
            if (cx > 0 && cx + rw > w) {
                cx = 0;
                cy += rowH;
                rowH = 0;
            }
            if (rw > w || cy + rh > h) return null;
            out.add(new int[]{cx, cy});
            cx += rw;
            rowH = Math.max(rowH, rh);
        }
        return out;
    }

    boolean over(double mx, double my) {
        return Gui.over(mx, my, gx, gy, gw, gh);
    }

    /// The texel under the cursor, or null when there is none.
    Cell cellAt(double mx, double my) {
        for (Placed p : placed) {
            int cx = (int) Math.floor((mx - p.x) / p.cs);
            int cy = (int) Math.floor((my - p.y) / p.cs);
            // Negative offsets are rejected through mx and my rather than cx and cy, since floor
            // already sent them below zero.
            if (mx < p.x || my < p.y || cx >= p.rect.w() || cy >= p.rect.h()) continue;
            // Same mirroring as draw(), so hover and paint address the texel that is shown.
            int tx = p.flipped ? p.rect.x() + p.rect.w() - 1 - cx : p.rect.x() + cx;
            return new Cell(p.rect.layerIndex(), tx, p.rect.y() + cy);
        }
        return null;
    }
}
