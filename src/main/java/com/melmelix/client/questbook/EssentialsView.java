package com.melmelix.client.questbook;

import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Essentials section of the ability book: an icon grid on the right page and, for an opened entry, a
 * rotatable cut-away of its structure (or its workbench recipe) on the left, with layer sliders and a counted
 * list of every block it needs.
 */
final class EssentialsView {

    private static final int CELL = 26;                  // right-page grid cell (4 columns)
    private static final int COLS = 4;
    private static final float SMALL = 0.75f;            // scale of the small text

    // ---- left (spread) page ----
    private static final int BOX_X0 = 14, BOX_X1 = 140;
    private static final int BOX_Y0 = 26, BOX_Y1 = 104;        // the structure stage
    private static final int SL_Y0 = 107;                      // the two slider rows
    private static final int SL_PITCH = 10;
    private static final int SL_LABEL = 30, SL_VALUE = 18;     // track start / end-label width
    private static final int LIST_Y0 = 128, LIST_Y1 = 177;     // the block list + counts

    // The recipe takes the place of the stage/slider column:
    private static final int ROW = 9;                               //   a block row in the track list
    private static final int ING_LABEL_Y = 107, ING_Y0 = 115;      //   the ingredients note and the list below it
    private static final int SLOT = 18, ARROW_W = 20, RESULT = 24, GAP = 6;

    private static final float TAB_Z = 380.0f;                       //   the Structure/Finished tabs, over item & block

    private Essentials.Entry open;
    private StructureView view;
    /** Per-entry caches — icons, structures and finished looks. */
    private final Map<String, StructureView> views = new HashMap<>();
    private final Map<String, ItemStack> icons = new HashMap<>();
    private final Map<String, Optional<Essentials.Finished>> finishedLooks = new HashMap<>();
    private final Map<String, FinishedView> finishedViews = new HashMap<>();
    private FinishedView finishedView;
    private boolean showFinished;                                  //   which look the stage renders
    private AdvancedWorkbenchBlock.RecipeGrid recipe;            //   non-null = render the workbench recipe instead
    /** Drag mode: 0 none, 1 rotate, 2 top-steps slider, 3 shell-steps slider. */
    private int dragging;
    private int listScroll;
    private List<StructureView.Need> needs;

    boolean isOpen() { return this.open != null; }

    private ItemStack icon(Essentials.Entry e) {
        // Icons are cached per entry id; a supplier that throws gives a book icon and is never
        // called again for that id.
        return this.icons.computeIfAbsent(e.id(), k -> {
            try { return e.icon().get(); } catch (RuntimeException ex) { return new ItemStack(Items.BOOK); }
        });
    }

    /** The finished look, or {@code null} for a Finished-less entry. */
    private Essentials.Finished finishedOf(Essentials.Entry e) {
        if (e.finished() == null) return null;
        // The Optional keeps an empty result cached too, so a failed or null supplier is not asked
        // again each frame.
        return this.finishedLooks.computeIfAbsent(e.id(), k -> {
            try { return Optional.ofNullable(e.finished().get()); } catch (RuntimeException ex) { return Optional.empty(); }
        }).orElse(null);
    }

    private StructureView viewOf(Essentials.Entry e) {
        return this.views.computeIfAbsent(e.id(), k -> {
            // A failing parts supplier gives an empty structure, which the right page shows with
            // no size line.
            List<Essentials.Part> parts; try { parts = e.parts().get(); } catch (RuntimeException ex) { parts = List.of(); }
            return new StructureView(parts);
        });
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void sound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    private static void header(GuiGraphics g, Font font, Component text, int x0, int x1, int y) {
        g.drawString(font, text, (x0 + x1) / 2 - font.width(text) / 2, y, 0x3B2A1A, false);
        g.fill(x0 + 6, y + 11, x1 - 6, y + 12, 0x807A6650);
    }

    /** Wrap {@code text} into a block that is bottom-anchored at {@code bottom}; returns the block's top. */
    private static int smallUp(GuiGraphics g, Font font, Component text, int x, int w, int bottom, int color) {
        // Wrapping at w / SMALL is needed because the text is scaled down afterwards, e.g. 108 px
        // wraps at 144 font units.
        List<FormattedCharSequence> lines = font.split(text, (int) (w / SMALL));
        int lh = (int) Math.ceil(9 * SMALL);
        // Bottom-anchored: the more lines there are, the higher the top, while the last line
        // always ends at bottom.
        int top = bottom - lines.size() * lh;                          // grow upward; bottom is fixed
        int y = top;
        for (FormattedCharSequence s : lines) {
            g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(SMALL, SMALL, 1f);
            g.drawString(font, s, 0, 0, color, false); g.pose().popPose();
            y += lh;
        }
        return top;
    }

    /** Wrap {@code text} to {@code w} and paint it in SMALL — returns the y after the last line (clipped at {@code foot}). */
    private static int small(GuiGraphics g, Font font, Component text, int x, int y, int w, int foot, int color) {
        // 9 * 0.75 = 6.75; the stepping below uses ceil, so lines are 7 px apart.
        float lh = 9 * SMALL;                                            // 6.75px line pitch
        for (FormattedCharSequence s : font.split(text, (int) (w / SMALL))) {
            // A line is drawn only if it fits above foot, so the return value never goes past the
            // last line that fit.
            if (y + lh > foot) break;
            g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(SMALL, SMALL, 1f);
            g.drawString(font, s, 0, 0, color, false); g.pose().popPose();
            y += Math.ceil(lh);
        }
        return y;
    }

    private int cellX(int x0, int i) { return x0 + 156 + 2 + (i % COLS) * CELL; }
    /**
     * The grid starts 32 px below y0 to clear the header, and rows are 28 px apart, two more than
     * a cell.
     */
    private int cellY(int y0, int i) { return y0 + 12 + 20 + (i / COLS) * (CELL + 2); }

    // ----------------------------------------------------------------- right page — the grid
    List<Component> renderGrid(GuiGraphics g, Font font, int x0, int y0, int mx, int my) {
        List<Component> tip = null;
        header(g, font, Component.translatable("essentials.melmelix.title"),
                x0 + 156, x0 + 264, y0 + 12);
        List<Essentials.Entry> all = Essentials.shown();
        for (int i = 0; i < all.size(); i++) {
            int cx = cellX(x0, i), cy = cellY(y0, i);
            // Cells are 25 px square, so adjacent cells never share a hover pixel.
            boolean hover = in(mx, my, cx, cy, CELL - 1, CELL - 1);
            if (!QuestBookClient.essentialKnown(all.get(i))) {
                lockedCell(g, font, cx, cy);   // a locked tile instead of the icon
                if (hover) tip = List.of(
                        Component.literal("???").withStyle(ChatFormatting.GRAY),
                        Component.translatable("essentials.melmelix.locked")
                                .withStyle(ChatFormatting.DARK_GRAY));
                continue;
            }
            g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0xFF000000 | (hover ? 0xB07A08 : 0x8C6A3A));
            g.fill(cx + 1, cy + 1, cx + CELL - 2, cy + CELL - 2, 0xFFE8D9AE);
            Essentials.Finished look = finishedOf(all.get(i));
            if (look != null) {
                FinishedView.icon(g, look, cx + 1, cy + 1, CELL - 3);   // the finished look as the icon
            } else {
                g.renderItem(icon(all.get(i)), cx + (CELL - 18) / 2, cy + (CELL - 18) / 2);
            }
            if (hover) {
                tip = List.of(
                        Component.translatable(all.get(i).nameKey()).withStyle(ChatFormatting.GOLD),
                        Component.translatable("essentials.melmelix.open").withStyle(ChatFormatting.GRAY));
            }
        }
        // Intro line below the grid.
        int rows = (all.size() + COLS - 1) / COLS;
        small(g, font, Component.translatable("essentials.melmelix.intro"),
                x0 + 156, cellY(y0, 0) + rows * (CELL + 2) + 4,
                108, y0 + 176 - 12, 0x7A6650);
        return tip;
    }

    /** An undiscovered Essential — a dark framed tile with a "?". */
    private static void lockedCell(GuiGraphics g, Font font, int cx, int cy) {
        g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0xFF5A4A38);       // frame
        g.fill(cx + 1, cy + 1, cx + CELL - 2, cy + CELL - 2, 0xFF8C7A5C); // inset
        g.fill(cx + 2, cy + 2, cx + CELL - 3, cy + CELL - 3, 0xFF1E1812);
        g.fill(cx + 2, cy + 2, cx + CELL - 3, cy + 3, 0xFF0C0906);        // top shadow gives depth
        String q = "?";
        g.drawString(font, q, cx + (CELL - 1 - font.width(q)) / 2 + 1, cy + 9,
                0xFFB89A6A, false);
    }

    /** @return true if a grid cell was clicked. */
    boolean clickGrid(int x0, int y0, double mx, double my) {
        List<Essentials.Entry> all = Essentials.shown();
        for (int i = 0; i < all.size(); i++) {
            if (in(mx, my, cellX(x0, i), cellY(y0, i), CELL - 1, CELL - 1)) {
                // A locked tile still reports the click as handled so it goes no further.
                if (!QuestBookClient.essentialKnown(all.get(i))) return true;  // locked — the click is just absorbed
                this.open = all.get(i);
                this.view = viewOf(this.open);
                // Cached views are reset on every open, so a reopened entry starts at the default
                // angle, zoom and layers.
                this.view.reset();
                Essentials.Finished look = finishedOf(this.open);
                this.finishedView = look == null ? null
                        : this.finishedViews.computeIfAbsent(this.open.id(), k -> new FinishedView(look));
                if (this.finishedView != null) this.finishedView.reset();
                // The finished view comes from the cache too, under the same id, and is reset in
                // the same way.
                this.showFinished = false;                          // a fresh open lands on the structure
                this.recipe = null;
                if (this.open.recipe()) {
                    try {
                        // The workbench's own recipe id reads its default grid; any other id is looked up by id.
                        // A failure leaves no recipe.
                        this.recipe = AdvancedWorkbenchBlock.RECIPE_ID.equals(this.open.recipeId())
                                ? AdvancedWorkbenchBlock.recipeGrid(Minecraft.getInstance().level)
                                : AdvancedWorkbenchBlock.recipeGrid(Minecraft.getInstance().level, this.open.recipeId());
                    }
                    catch (RuntimeException ex) { this.recipe = null; }
                }
                // needs is cleared so the list is rebuilt from the new recipe or structure.
                this.needs = null;
                // The scroll and drag state from the previous entry must not carry over.
                this.listScroll = 0;
                this.dragging = 0;
                sound();
                return true;
            }
        }
        return false;
    }

    /** Drop the open entry. */
    void close() {
        this.open = null;
        this.view = null;
        this.finishedView = null;
        this.showFinished = false;
        this.recipe = null;
        this.needs = null;
        // listScroll is left as is; clickGrid sets it to 0 on the next open.
        this.dragging = 0;
    }

    // ------------------------------------------------------------ left page — the structure stage
    /** @return the tooltip for whatever is hovered, or {@code null}. */
    List<Component> renderSpread(GuiGraphics g, Font font, int x0, int y0, int mx, int my) {
        List<Component> tip = null;

        // Back chevron.
        boolean backHover = in(mx, my, x0 + 14, y0 + 12, 12, 10);
        g.drawString(font, "‹", x0 + 14 + 2, y0 + 12,
                backHover ? 0xB07A08 : 0x7A6650, false);
        if (backHover) {
            tip = List.of(Component.translatable("abilitybook.melmelix.back")
                    .withStyle(ChatFormatting.GRAY));
        }

        Component name = Component.translatable(this.open.nameKey());
        header(g, font, name, x0 + BOX_X0 + 8, x0 + BOX_X1 - 8, y0 + 12);

        int bx = x0 + BOX_X0, by = y0 + BOX_Y0, bw = BOX_X1 - BOX_X0, bh = BOX_Y1 - BOX_Y0;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF8C6A3A);   // frame
        g.fill(bx, by, bx + bw, by + bh, 0xFFDCCDA6);                    // the stage
        boolean crafted = this.recipe != null;
        // A recipe overrides the finished look, and the finished look needs a FinishedView as well
        // as the tab.
        boolean finished = !crafted && this.showFinished && this.finishedView != null;
        Essentials.Part hovered = null;
        ItemStack slotHover = ItemStack.EMPTY;
        if (crafted) {
            List<Component> t = recipePanel(g, font, bx, by, bw, bh, mx, my, rowItem(x0, y0, mx, my));
            // The slot item is read only when the panel gives a tooltip, which covers every
            // hovered slot that holds an item.
            if (t != null) { tip = t; slotHover = hoveredSlotItem(bx, by, bw, bh, mx, my); }
        } else {
            g.fill(bx, by + bh - 10, bx + bw, by + bh, 0x18000000);      // the ground the structure stands on
            if (finished) {
                this.finishedView.render(g, bx, by, bw, bh);             // the finished look
            } else {
                // No block pick while dragging or over a tab — those clicks are swallowed.
                boolean overTabs = this.finishedView != null && tabAt(font, x0, y0, mx, my) >= 0;
                // No pick is made while dragging or over a tab, so a rotate drag or a tab click
                // never shows a block tooltip.
                hovered = (this.dragging == 0 && !overTabs) ? this.view.pick(bx, by, bw, bh, mx, my) : null;
                this.view.render(g, bx, by, bw, bh);
            }
            if (this.finishedView != null) {        // Structure / Finished on the stage's top edge — over item AND block
                List<Component> t = tabs(g, font, x0, y0, mx, my);
                if (t != null) tip = t;
            }
        }

        if (!crafted) {
            // Reset — a small ↺ in the top-right corner.
            int[] rb = resetBox(x0, y0);
            boolean resetHover = in(mx, my, rb[0], rb[1], rb[2], rb[3]);
            g.drawString(font, "↺", rb[0] + 1, rb[1] + 1, resetHover ? 0xB07A08 : 0x7A6650, false);
            if (resetHover) tip = List.of(Component.translatable("essentials.melmelix.reset")
                    .withStyle(ChatFormatting.GRAY));
            else if (hovered != null && tip == null) {
                tip = List.of(hovered.state().getBlock().getName().copy()
                        .withStyle(ChatFormatting.WHITE));
            }
        }

        // Under the stage: an ingredients label for a recipe, a note for the finished look, else the two layer sliders.
        if (crafted) {
            g.pose().pushPose();
            g.pose().translate(x0 + BOX_X0, y0 + ING_LABEL_Y, 0);
            g.pose().scale(SMALL, SMALL, 1f);
            g.drawString(font, Component.translatable("essentials.melmelix.ingredients"), 0, 0, 0x3B2A1A, false);
            g.pose().popPose();
        } else if (finished) {
            small(g, font, Component.translatable("essentials.melmelix.finished_note"),
                   x0 + BOX_X0, y0 + SL_Y0 + 1, BOX_X1 - BOX_X0, y0 + LIST_Y0 - 1, 0x7A6650);
        } else {
            // The slider shows steps minus the stored value, the reverse of slide(); with topSteps
            // 4 and top 1 the handle is at 3 and reads "4/5".
            slider(g, font, x0, y0, 0, Component.translatable("essentials.melmelix.layers"),
                    this.view.topSteps() - this.view.top(), this.view.topSteps(), mx, my);
            slider(g, font, x0, y0, 1, Component.translatable("essentials.melmelix.rings"),
                    this.view.shellSteps() - this.view.shell(), this.view.shellSteps(), mx, my);
        }

        // The full block list + what it costs; long lists split into two columns and scroll.
        List<StructureView.Need> needs = needs();
        int listY0 = listY0();
        // The recipe list starts higher, so it shows more rows: (177 - 115) / 9 = 6 rows against
        // (177 - 128) / 9 = 5 for a structure.
        int rowsShown = (LIST_Y1 - listY0) / ROW;
        // Two columns halve the row count, e.g. 14 needs with 5 visible rows give 7 rows, leaving
        // a scroll range of 2.
        int cols = needs.size() > rowsShown ? 2 : 1;        // switch to columns exactly when a single one would scroll
        int rows = (needs.size() + cols - 1) / cols;
        // The clamp runs each frame because scroll() only floors listScroll at 0; a wheel turn
        // past the end is pulled back here.
        this.listScroll = Mth.clamp(this.listScroll, 0, Math.max(0, rows - rowsShown));
        int colW = (BOX_X1 - BOX_X0) / cols;
        // Only rows from listScroll onward are drawn: in two columns entry i sits in row i/2, so
        // with listScroll 2 drawing starts at entry 4 in row 0.
        for (int i = this.listScroll * cols; i < needs.size(); i++) {
            int r = i / cols - this.listScroll;
            if (r >= rowsShown) break;
            StructureView.Need n = needs.get(i);
            int rx = x0 + BOX_X0 + (i % cols) * colW, ry = y0 + listY0 + r * ROW;
            boolean rowHover = in(mx, my, rx, ry, colW, ROW);
            // A block (or slot) hover tints its row too.
            boolean lit = rowHover || (hovered != null && hovered.state().getBlock() == n.block())
                    || (!slotHover.isEmpty() && ItemStack.isSameItem(slotHover, n.stack()));
            if (lit) g.fill(rx, ry, rx + colW - 1, ry + ROW - 1, 0x303B2A1A);
            // Half-scale item, then the label, shortened with an ellipsis when it would not fit.
            ItemStack stack = n.stack();
            g.pose().pushPose(); g.pose().translate(rx, ry, 0); g.pose().scale(0.5f, 0.5f, 1f);
            g.renderItem(stack, 0, 0); g.pose().popPose();
            Component label = Component.literal(n.count() + "× ").append(n.stack().getHoverName());
            // Space is measured in unscaled font units: (colW - 12) / 0.75, e.g. a 126-px single
            // column gives 152.
            String fitted = fit(font, label.getString(), (int) ((colW - 12) / SMALL));
            g.pose().pushPose(); g.pose().translate(rx + 10, ry + 1.5f, 0); g.pose().scale(SMALL, SMALL, 1f);
            g.drawString(font, fitted, 0, 0, lit ? 0xB07A08 : 0x3B2A1A, false); g.pose().popPose();
            if (rowHover) {
                tip = List.of(n.stack().getHoverName().copy().withStyle(ChatFormatting.WHITE),
                        Component.translatable("essentials.melmelix.count", n.count())
                                .withStyle(ChatFormatting.GRAY));
            }
        }
        if (rows > rowsShown) {
            if (this.listScroll > 0) g.drawString(font, "▲", x0 + BOX_X1 - 6, y0 + listY0 - 1, 0xA8957A, false);
            if (this.listScroll < rows - rowsShown) g.drawString(font, "▼", x0 + BOX_X1 - 6, y0 + LIST_Y1 - 8, 0xA8957A, false);
        }

        // The right page: the title again, the size line, the description, and a hint anchored at the foot.
        int rx0 = x0 + 156;
        int rw = 108;
        header(g, font, name, rx0, x0 + 264, y0 + 12);
        // The hint is laid out first so the size line and description can stop above its top.
        int hintTop = smallUp(g, font,
                Component.translatable(crafted ? "essentials.melmelix.hint_recipe"
                        : "essentials.melmelix.hint"),
                rx0, rw, y0 + 176 + 1, 0xA8957A);
        // An entry with no parts skips the size line and starts the description at that line's
        // position.
        int y = this.view.parts().isEmpty()
                ? y0 + 12 + 16
                : small(g, font, Component.translatable("essentials.melmelix.size",
                this.view.width(), this.view.depth(), this.view.height(), this.view.parts().size()),
                rx0, y0 + 12 + 16, rw, hintTop - 3, 0x7A6650) + 3;
        small(g, font, Component.translatable(this.open.descKey()), rx0, y, rw, hintTop - 3, 0x3B2A1A);
        return tip;
    }

    private int listY0() { return this.recipe != null ? ING_Y0 : LIST_Y0; }

    /** The track-list block under the cursor, or empty — so a hovered row highlights its ingredient slots. */
    private ItemStack rowItem(int x0, int y0, int mx, int my) {
        // needs is built during the first render, so before that no row can be hovered.
        if (this.needs == null) return ItemStack.EMPTY;
        int listY0 = listY0();
        int rowsShown = (LIST_Y1 - listY0) / ROW;
        // This repeats the column and row rule in renderSpread so the row under the cursor matches
        // the row that was painted; change both together.
        int cols = this.needs.size() > rowsShown ? 2 : 1;
        int colW = (BOX_X1 - BOX_X0) / cols;
        for (int i = this.listScroll * cols; i < this.needs.size(); i++) {
            int r = i / cols - this.listScroll;
            if (r >= rowsShown) break;
            if (in(mx, my, x0 + BOX_X0 + (i % cols) * colW, y0 + listY0 + r * ROW, colW, ROW))
                return this.needs.get(i).stack();
        }
        return ItemStack.EMPTY;
    }

    /** Layout of the recipe panel: grid origin, arrow x, result origin. */
    private static int[] recipeLayout(int bx, int by, int bw, int bh) {
        int w = SLOT * 3 + GAP + ARROW_W + GAP + RESULT;
        // The grid is centred in the stage below the 12-px caption; with SLOT 18 the content is
        // 54+6+20+6+24 = 110 px wide.
        int gx = bx + (bw - w) / 2, gy = by + 12 + (bh - 12 - SLOT * 3) / 2;
        // The result slot is vertically centred on the 54-px grid: (54 - 24) / 2 = 15 px down.
        int ax = gx + SLOT * 3 + GAP, rx = ax + ARROW_W + GAP, ry = gy + (SLOT * 3 - RESULT) / 2;
        return new int[] { gx, gy, ax, rx, ry };
    }

    private ItemStack hoveredSlotItem(int bx, int by, int bw, int bh, int mx, int my) {
        int[] l = recipeLayout(bx, by, bw, bh);
        for (int i = 0; i < 9; i++) {
            // cells() is read as nine entries in row-major order, matching the painter's i % 3 and
            // i / 3.
            if (in(mx, my, l[0] + (i % 3) * SLOT, l[1] + (i / 3) * SLOT, SLOT, SLOT)) return this.recipe.cells().get(i);
        }
        return in(mx, my, l[3], l[4], RESULT, RESULT) ? this.recipe.result() : ItemStack.EMPTY;
    }

    private static void slotFrame(GuiGraphics g, int x, int y, int size, boolean lit, int edge) {
        g.fill(x, y, x + size, y + size, 0xFF000000 | edge);
        g.fill(x + 1, y + 1, x + size, y + size, 0xFFF4EACB);            // low relief
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000 | (lit ? 0xE9D79F : 0xC9B68A));
    }

    /** Paint the workbench recipe — where it is made, the shaped 3×3 grid, the result — into the framed area. */
    private List<Component> recipePanel(GuiGraphics g, Font font,
                                        int bx, int by, int bw, int bh, int mx, int my, ItemStack rowItem) {
        List<Component> tip = null;
        Component where = Component.translatable("essentials.melmelix.recipe_where");
        g.pose().pushPose();
        g.pose().translate(bx + bw / 2.0f - font.width(where) * SMALL / 2, by + 4, 0);
        g.pose().scale(SMALL, SMALL, 1f);
        g.drawString(font, where, 0, 0, 0x7A6650, false);
        g.pose().popPose();

        int[] l = recipeLayout(bx, by, bw, bh);
        g.fill(l[0] - 2, l[1] - 2, l[0] + SLOT * 3 + 2, l[1] + SLOT * 3 + 2, 0x303B2A1A);  // the recipe's own footprint
        // A hovered track row highlights every ingredient slot of that block.
        for (int i = 0; i < 9; i++) {
            int sx = l[0] + (i % 3) * SLOT, sy = l[1] + (i / 3) * SLOT;
            ItemStack cell = this.recipe.cells().get(i);
            boolean hover = in(mx, my, sx, sy, SLOT, SLOT);
            boolean lit = hover || (!cell.isEmpty() && !rowItem.isEmpty() && ItemStack.isSameItem(cell, rowItem));
            // A slot lights only if it holds an item, so empty slots never take the highlight.
            slotFrame(g, sx, sy, SLOT, lit && !cell.isEmpty(), 0x8C6A3A);
            if (!cell.isEmpty()) {
                g.renderItem(cell, sx + 1, sy + 1);
                g.renderItemDecorations(font, cell, sx + 1, sy + 1);     // stack counts
                if (hover) tip = List.of(cell.getHoverName().copy().withStyle(ChatFormatting.WHITE));
            }
        }
        // The arrow: a short shaft and a tapering head.
        int ax = l[2], ay = l[1] + SLOT * 3 / 2;
        g.fill(ax + 1, ay - 2, ax + ARROW_W - 7, ay + 2, 0xFF7A6650);
        for (int k = 0; k < 7; k++) {
            // Each column is one pixel shorter each way, from 12 px tall down to 2, forming the
            // head.
            int half = 6 - k;                                            // the head tapers to a point
            g.fill(ax + ARROW_W - 8 + k, ay - half, ax + ARROW_W - 7 + k, ay + half, 0xFF7A6650);
        }
        ItemStack result = this.recipe.result();
        boolean rHover = in(mx, my, l[3], l[4], RESULT, RESULT);
        slotFrame(g, l[3], l[4], RESULT, rHover, 0xB07A08);
        g.renderItem(result, l[3] + 4, l[4] + 4);
        g.renderItemDecorations(font, result, l[3] + 4, l[4] + 4);
        if (rHover) tip = List.of(result.getHoverName().copy().withStyle(ChatFormatting.GOLD),
                Component.translatable("essentials.melmelix.recipe_result", result.getCount())
                        .withStyle(ChatFormatting.GRAY));
        return tip;
    }

    /** The two tab buttons along the stage's top edge. Returns their boxes as {x, y, width}. */
    private static int[][] tabBoxes(Font font, int x0, int y0) {
        int x = x0 + BOX_X0 + 2, y = y0 + BOX_Y0 + 2;
        int w0 = (int) Math.ceil(font.width(Component.translatable("essentials.melmelix.structure")) * SMALL) + 6;
        int w1 = (int) Math.ceil(font.width(Component.translatable("essentials.melmelix.finished")) * SMALL) + 6;
        return new int[][] { { x, y, w0 }, { x + w0 + 1, y, w1 } };
    }

    /** Which tab (0 = Structure, 1 = Finished) sits under the cursor — computed from the same boxes the painter uses. */
    private int tabAt(Font font, int x0, int y0, double mx, double my) {
        int[][] t = tabBoxes(font, x0, y0);
        // Tabs are 9 px tall, the same height tabs() paints, so hit testing and drawing agree.
        for (int i = 0; i < 2; i++) if (in(mx, my, t[i][0], t[i][1], t[i][2], 9)) return i;
        return -1;
    }

    /** @return the tooltip, if a tab was hovered. */
    private List<Component> tabs(GuiGraphics g, Font font, int x0, int y0, int mx, int my) {
        List<Component> tip = null;
        int[][] t = tabBoxes(font, x0, y0);
        // While dragging, the tabs show no hover and no tooltip.
        int hover = this.dragging == 0 ? tabAt(font, x0, y0, mx, my) : -1;   // a held drag keeps the tabs quiet
        g.pose().pushPose();                                 // lifted above the rendered look
        // The z lift keeps the tabs drawn above item and block renders in the stage.
        g.pose().translate(0.0F, 0.0F, TAB_Z);
        for (int i = 0; i < 2; i++) {
            // Tab 1 is on when the finished look is shown and tab 0 otherwise; == groups left to
            // right.
            boolean on = i == 1 == this.showFinished;
            int x = t[i][0], y = t[i][1], w = t[i][2];
            g.fill(x, y, x + w, y + 9, 0xFF000000 | (on ? 0x6B5236 : 0x8C6A3A));
            g.fill(x + 1, y + 1, x + w - 1, y + 9 - 1, on ? 0xFF7E6242 : 0xE6E8D9AE);
            Component label = Component.translatable(i == 0 ? "essentials.melmelix.structure"
                    : "essentials.melmelix.finished");
            g.pose().pushPose(); g.pose().translate(x + 3, y + 2, 0); g.pose().scale(SMALL, SMALL, 1f);
            g.drawString(font, label, 0, 0, on ? 0xF2E6C4 : hover == i ? 0xB07A08 : 0x7A6650, false);
            g.pose().popPose();
            if (hover == i) tip = List.of(Component.translatable(i == 0
                    ? "essentials.melmelix.structure.tip" : "essentials.melmelix.finished.tip")
                    .withStyle(ChatFormatting.GRAY));
        }
        g.pose().popPose();
        return tip;
    }

    private static int[] resetBox(int x0, int y0) {
        return new int[] { x0 + BOX_X1 - 10, y0 + 12 - 1, 10, 10 };
    }

    /**
     * Built once per opened entry and kept until clickGrid or close clears it; a recipe's
     * ingredients take priority over the structure's block list.
     */
    private List<StructureView.Need> needs() {
        if (this.needs == null) {
            if (this.recipe != null) {
                // For a recipe, the list is the recipe's own ingredients, merged per item.
                Map<Item, Integer> by = new LinkedHashMap<>();
                Map<Item, ItemStack> first = new HashMap<>();
                for (ItemStack cell : this.recipe.cells()) {
                    if (cell.isEmpty()) continue;
                    by.merge(cell.getItem(), cell.getCount(), Integer::sum);
                    // The first cell of each item supplies the list icon, copied at count 1 so the
                    // icon carries no stack number; totals come from summing every cell's count.
                    first.putIfAbsent(cell.getItem(), cell);
                }
                List<StructureView.Need> out = new ArrayList<>();
                by.forEach((item, n) -> out.add(new StructureView.Need(first.get(item).copyWithCount(1), n,
                        item instanceof BlockItem bi ? bi.getBlock() : null)));
                out.sort((a, b) -> Integer.compare(b.count(), a.count()));
                this.needs = out;
            }
        }
        if (this.needs == null) {
            List<ItemStack> given = null;
            if (this.open.required() != null) {
                // A required supplier that throws is treated like one that is absent.
                try { given = this.open.required().get(); } catch (RuntimeException ex) { given = null; }
            }
            this.needs = this.view.required(given);
        }
        return this.needs;
    }

    private static String fit(Font font, String s, int w) {
        if (font.width(s) <= w) return s;
        // Room for the ellipsis is taken first, then trailing spaces are trimmed so it sits
        // against the text.
        return font.plainSubstrByWidth(s, w - font.width("…")).stripTrailing() + "…";
    }

    // ---------------------------------------------------------------------- sliders
    private static int[] track(int x0, int y0, int which) {
        int x = x0 + BOX_X0 + SL_LABEL;
        int y = y0 + SL_Y0 + which * SL_PITCH + 3;
        return new int[] { x, y, BOX_X1 - BOX_X0 - SL_LABEL - SL_VALUE };
    }

    private void slider(GuiGraphics g, Font font, int x0, int y0, int which,
                        Component label, int at, int steps, int mx, int my) {
        int ly = y0 + SL_Y0 + which * SL_PITCH;
        g.pose().pushPose(); g.pose().translate(x0 + BOX_X0, ly + 1, 0); g.pose().scale(SMALL, SMALL, 1f);
        g.drawString(font, label, 0, 0, 0x3B2A1A, false); g.pose().popPose();
        int[] t = track(x0, y0, which);
        // With no steps the handle sits at the track's right end instead of dividing by zero.
        float f = steps <= 0 ? 1.0f : (float) at / steps;
        int hx = t[0] + Math.round(f * (t[2] - 1));
        boolean hover = this.dragging == 2 + which || in(mx, my, t[0] - 2, t[1] - 3, t[2] + 4, 8);
        g.fill(t[0], t[1], t[0] + t[2], t[1] + 2, 0xFFA8957A);
        g.fill(t[0], t[1], hx + 1, t[1] + 2, 0xFF000000 | (hover ? 0xB07A08 : 0x6B5236));
        // Notch marks at each step (when there are at most 24).
        for (int s = 0; s <= steps && steps <= 24; s++) {
            // The (t[2] - 1) span matches the handle formula, so the last notch lines up with the
            // handle at full value.
            int tx = t[0] + Math.round((float) s / Math.max(1, steps) * (t[2] - 1));
            g.fill(tx, t[1] + 2, tx + 1, t[1] + 3, 0x807A6650);
        }
        g.fill(hx - 1, t[1] - 2, hx + 2, t[1] + 4, 0xFF000000 | (hover ? 0xB07A08 : 0x3B2A1A));
        // The label counts from 1, so 0 to steps shows as 1/(steps+1).
        String v = (at + 1) + "/" + (steps + 1);
        g.pose().pushPose(); g.pose().translate(t[0] + t[2] + 3, ly + 1, 0); g.pose().scale(SMALL, SMALL, 1f);
        g.drawString(font, v, 0, 0, 0x7A6650, false); g.pose().popPose();
    }

    private void slide(int x0, int y0, int which, double mx) {
        int[] t = track(x0, y0, which);
        int steps = which == 0 ? this.view.topSteps() : this.view.shellSteps();
        // The divisor is kept at least 1 for a degenerate track, and the clamp keeps drags past
        // either end on the end step.
        float f = Mth.clamp((float) ((mx - t[0]) / Math.max(1, t[2] - 1)), 0.0f, 1.0f);
        // The handle fraction maps to a step from the left; the view stores the complement, so the
        // far right (at = steps) gives top or shell 0.
        int at = Math.round(f * steps);
        if (which == 0) this.view.setTop(steps - at); else this.view.setShell(steps - at);
    }

    // ------------------------------------------------------------------ interaction
    boolean click(int x0, int y0, double mx, double my) {
        if (in(mx, my, x0 + 14, y0 + 12, 12, 10)) {
            close(); sound();
            return true;
        }
        int bx = x0 + BOX_X0, by = y0 + BOX_Y0, bw = BOX_X1 - BOX_X0, bh = BOX_Y1 - BOX_Y0;
        // On a recipe page, clicks inside the stage are taken and nothing can be dragged; outside
        // it they fall through.
        if (this.recipe != null) return in(mx, my, bx, by, bw, bh);   // a recipe page has no sliders or tabs to find here
        int[] rb = resetBox(x0, y0);
        if (in(mx, my, rb[0], rb[1], rb[2], rb[3])) {
            this.view.reset();
            if (this.finishedView != null) this.finishedView.reset();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            return true;
        }
        // Tabs are checked before the stage-wide rotate test because they sit inside the stage box
        // and would otherwise start a drag.
        if (this.finishedView != null) {             // the tabs win their own boxes before the rotate-drag
            int tab = tabAt(Minecraft.getInstance().font, x0, y0, mx, my);
            if (tab >= 0) {
                if (this.showFinished != (tab == 1)) {
                    this.showFinished = tab == 1;
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                }
                return true;
            }
        }
        if (in(mx, my, bx, by, bw, bh)) { this.dragging = 1; return true; }   // drag to rotate the view
        // This comes after the stage test, so on the finished look the stage still rotates while
        // the hidden slider rows take no clicks.
        if (this.showFinished && this.finishedView != null) return false;     // the layer sliders are hidden here
        for (int which = 0; which < 2; which++) {
            int[] t = track(x0, y0, which);
            // The hit box is wider than the drawn track so the end steps are easy to grab.
            if (in(mx, my, t[0] - 3, t[1] - 4, t[2] + 6, 10)) {
                this.dragging = 2 + which; slide(x0, y0, which, mx); return true;
            }
        }
        return false;
    }

    boolean drag(int x0, int y0, double mx, double my, double dx, double dy) {
        if (this.dragging == 1) {
            // Rotation goes to whichever look is on screen; the structure keeps its own angle.
            if (this.showFinished && this.finishedView != null) this.finishedView.turn(dx, dy);
            else this.view.turn(dx, dy);
            return true;
        }
        if (this.dragging >= 2) { slide(x0, y0, this.dragging - 2, mx); return true; }
        return false;
    }

    boolean release() {
        // Reports whether a drag was running, so only releases that ended a drag count as handled.
        boolean was = this.dragging != 0; this.dragging = 0; return was;
    }

    boolean scroll(int x0, int y0, double dy, double mx, double my) {
        if (dy == 0.0) return false;
        if (this.recipe != null) {
            // On a recipe page the wheel scrolls the list only over the list area; elsewhere it is
            // still taken so nothing behind it scrolls.
            if (in(mx, my, x0 + BOX_X0, y0 + ING_Y0, BOX_X1 - BOX_X0, LIST_Y1 - ING_Y0))
                this.listScroll = Math.max(0, this.listScroll + (dy > 0.0 ? -1 : 1));
            return true;                                              // a recipe page captures its wheel
        }
        boolean finished = this.showFinished && this.finishedView != null;
        if (in(mx, my, x0 + BOX_X0, y0 + BOX_Y0, BOX_X1 - BOX_X0, BOX_Y1 - BOX_Y0)) {
            if (finished) this.finishedView.zoom(dy);
            else this.view.zoom(dy);
            return true;
        }
        // When the finished look is shown the sliders are hidden, so their rows do not react to
        // the wheel.
        for (int which = 0; which < 2 && !finished; which++) {
            if (in(mx, my, x0 + BOX_X0, y0 + SL_Y0 + which * SL_PITCH, BOX_X1 - BOX_X0, SL_PITCH)) {
                // Wheel up lowers the stored value, which moves the slider handle right.
                if (which == 0) this.view.setTop(this.view.top() + (dy > 0.0 ? -1 : 1));
                else this.view.setShell(this.view.shell() + (dy > 0.0 ? -1 : 1));
                return true;
            }
        }
        if (in(mx, my, x0 + BOX_X0, y0 + LIST_Y0, BOX_X1 - BOX_X0, LIST_Y1 - LIST_Y0)) {
            this.listScroll = Math.max(0, this.listScroll + (dy > 0.0 ? -1 : 1));
            return true;
        }
        // Always true, so a wheel turn anywhere on the page never reaches the screen behind it.
        return true;                                 // the page captures everything it covers
    }
}
