/*
 * Shows server-held pocket storage as a 9-column grid of one to six rows, anchored to the bottom
 * and drawn above the player's inventory slots. The client never keeps the stored items. Init,
 * search edits, the sort toggle and scrolling each send a PocketQueryPayload carrying the shared
 * search text, the sort mode and a scroll row. onView takes the PocketViewPayload the server sends
 * back, and the grid, scrollbar and tooltips are then drawn from that view alone. Every pocket
 * coordinate comes from rows(), so place() must run again whenever a new view changes the row
 * count.
 */
package com.melmelix.ability.stone.space.client;

import com.melmelix.ability.stone.space.PocketActionPayload;
import com.melmelix.ability.stone.space.PocketMenu;
import com.melmelix.ability.stone.space.PocketQueryPayload;
import com.melmelix.ability.stone.space.PocketViewPayload;
import com.melmelix.client.LowPerf;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pocket menu: a scrollable grid of pocket storage above the normal
 * player inventory.
 *
 * <p>Clicks on the grid are sent to the server as a
 * {@link PocketActionPayload}, and the server answers with a fresh view.
 */
public class PocketScreen extends AbstractContainerScreen<PocketMenu> {

    // Screen palette, tinted for the space gem; the edge stays black.
    private static final int EDGE = 0xFF000000;
    /**
     * These fields are not final because palette() rewrites each one, so they follow StoneColours'
     * current shift and are not constants.
     */
    private static int FACE;
    private static int LIGHT;
    private static int SHADOW;
    private static int WELL;
    private static int WELL_LIGHT;
    private static int WELL_DARK;
    private static int TEXT;
    private static int TEXT_DIM;
    private static int GLOW;
    private static int HOVER;
    private static int THUMB;
    private static int THUMB_LIT;
    private static int THUMB_OFF;
    private static int THUMB_OFF_LIT;
    private static int SEARCH_TEXT;

    // Filled at class load; init and renderBg refresh it again.
    static {
        palette();
    }

    private static void palette() {
        FACE = space(0x07101C);
        LIGHT = space(0x1B4E8E);
        SHADOW = space(0x010206);
        WELL = space(0x03070D);
        WELL_LIGHT = space(0x0D2A4E);
        WELL_DARK = space(0x000103);
        TEXT = space(0x6BA8FF);
        TEXT_DIM = space(0x4876B0);
        // GLOW keeps only the RGB bits so renderBg can OR in a pulsing alpha. HOVER gets a fixed
        // partial alpha of 0x60 instead of the opaque one that space() gives.
        GLOW = space(0x1E6AE0) & 0xFFFFFF;
        HOVER = 0x60000000 | (space(0x3088FF) & 0xFFFFFF);
        THUMB = space(0x2360A3);
        THUMB_LIT = space(0x4890E0);
        THUMB_OFF = space(0x0A1E3A);
        THUMB_OFF_LIT = space(0x0D2A4E);
        SEARCH_TEXT = space(0xE0ECFF);
    }

    /** A space-gem colour with the viewer's shift folded in, opaque. */
    private static int space(int rgb) {
        // ORing with 0xFF000000 sets the top byte, so callers always get a fully opaque ARGB
        // value.
        return 0xFF000000 | StoneColours.shift(GemType.SPACE, rgb);
    }

    /**
     * The scrollbar is 12 pixels wide and sits just right of the 162-pixel grid, which starts at
     * leftPos + 8.
     */
    private static final int SCROLL_X = 174;

    private EditBox searchBox;
    /**
     * This is null until the first view arrives. While it is null, rows() is 1, maxRow() is 0 and
     * nothing is drawn in the grid.
     */
    private PocketViewPayload view;
    private int sortX;
    private int sortY;
    /**
     * This is set by a press on the scrollbar and cleared on any release. While it is set,
     * mouseDragged keeps scrolling even if the pointer leaves the bar.
     */
    private boolean dragging;

    public PocketScreen(PocketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 192;
        this.imageHeight = 222;
        this.inventoryLabelY = 129;
    }

    private int rows() {
        // The row count is clamped to 1..6 so the pocket never has zero rows and never grows past
        // the six that fit in the fixed 222-pixel image height.
        return view == null ? 1 : Mth.clamp(view.rows(), 1, 6);
    }

    /** Top Y of the pocket GUI, bottom-anchored so the hotbar stays put. */
    private int top() {
        // Each missing row moves the top down 18 pixels. For example, 2 rows put the top at topPos
        // + 72, while the inventory slots and labels keep their places relative to topPos.
        return this.topPos + (6 - rows()) * 18;
    }

    private int gridX() {
        return this.leftPos + 8;
    }

    private int gridY() {
        return top() + 18;
    }

    /** Largest valid scroll row; outside a search one extra empty cell is counted. */
    private int maxRow() {
        if (view == null) {
            return 0;
        }
        boolean searching = !PocketClient.search.isBlank();
        // This rounds up to whole rows of 9. For example, 20 entries with no search give
        // (20+1+8)/9 = 3 rows, so with 3 visible rows there is nothing to scroll. 30 entries give
        // 4 rows, which leaves one scroll step.
        int needed = Math.max(1, (view.total() + (searching ? 0 : 1) + 8) / 9);
        return Math.max(0, needed - rows());
    }

    @Override
    protected void init() {
        super.init();

        // Reuse the last received view if it belongs to this menu.
        if (PocketClient.last != null && PocketClient.last.menu() == this.menu.containerId) {
            this.view = PocketClient.last;
        }
        searchBox = new EditBox(this.font, 0, 0, 78, 10, Component.translatable("container.melmelix.pocket.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        // palette() runs before setTextColor so the search text takes the current shift, not the
        // one computed when the class loaded.
        palette();
        searchBox.setTextColor(SEARCH_TEXT);
        // setValue runs before the responder is attached, so restoring the saved text does not
        // fire a query. The only query comes at the end of init.
        searchBox.setValue(PocketClient.search);
        searchBox.setResponder(s -> {
            // The text goes into PocketClient.search, which outlives this screen, and every edit
            // asks again from row 0.
            PocketClient.search = s;
            query(0);
        });
        addRenderableWidget(searchBox);
        // place() needs top(), which depends on view, so it must run after the view is restored.
        place();

        // A restored view's row is requested again so a reopened pocket keeps its scroll position.
        query(view == null ? 0 : view.row());
    }

    private void place() {
        searchBox.setX(this.leftPos + 84);
        searchBox.setY(top() + 6);
        sortX = this.leftPos + 168;
        sortY = top() + 4;
    }

    private void query(int row) {
        // Only the lower bound is enforced here; callers clamp against maxRow() themselves.
        PacketDistributor.sendToServer(new PocketQueryPayload(PocketClient.search, PocketClient.sort, Math.max(0, row)));
    }

    /** A fresh server view arrived: redraw, re-anchor the chrome. */
    void onView(PocketViewPayload payload) {
        this.view = payload;
        // A new view may carry a different row count, which moves top() and with it the search box
        // and sort button.
        place();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);

        PocketViewPayload.Entry hovered = entryAt(mouseX, mouseY);
        // Item tooltips appear only while the cursor stack is empty. The added line shows the
        // stored count with grouping from the default locale, for example 12345 as 12,345.
        if (hovered != null && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(hovered.item()));
            lines.add(Component.translatable("container.melmelix.pocket.stored",
                String.format("%,d", hovered.count())).withColor(TEXT & 0xFFFFFF));
            g.renderTooltip(this.font, lines, hovered.item().getTooltipImage(), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, sortX, sortY, 14, 12)) {
            // The tooltip key ends in the sort index 0, 1 or 2.
            g.renderTooltip(this.font, Component.translatable("container.melmelix.pocket.sort." + PocketClient.sort), mouseX, mouseY);
        } else {
            // With no grid or button hover, the usual slot tooltip for the player inventory is
            // shown.
            this.renderTooltip(g, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        // Refresh the palette so colour shifts apply every frame.
        palette();
        int x = this.leftPos;
        int y = top();
        int w = this.imageWidth;
        // The bottom is fixed at topPos + imageHeight while the top follows top(), so the panel
        // grows upward as rows are added.
        int bottom = this.topPos + this.imageHeight;
        g.fill(x, y, x + w, bottom, EDGE);
        g.fill(x + 1, y + 1, x + w - 1, bottom - 1, FACE);
        g.fill(x + 1, y + 1, x + w - 2, y + 2, LIGHT);
        g.fill(x + 1, y + 1, x + 2, bottom - 2, LIGHT);
        g.fill(x + 2, bottom - 2, x + w - 1, bottom - 1, SHADOW);
        g.fill(x + w - 2, y + 2, x + w - 1, bottom - 1, SHADOW);

        // Search field and sort toggle wells
        sunken(g, this.leftPos + 82, y + 4, 82, 12);
        sunken(g, sortX, sortY, 14, 12);
        // Any sort value other than 1 or 2 shows "Az".
        String glyph = switch (PocketClient.sort) {
            case 1 -> "#";
            case 2 -> "@";
            default -> "Az";
        };
        // The glyph is centred in the 14-pixel-wide sort button.
        g.drawString(this.font, glyph, sortX + 7 - this.font.width(glyph) / 2, sortY + 2, TEXT, false);

        // The grid, with a pulsing glow behind it
        int gx = gridX();
        int gy = gridY();
        int rows = rows();
        // The pulse runs from 0 to 1 along a sine of the millisecond clock, which gives glow alpha
        // between 40 and 100. Taking the clock modulo 100000 keeps the float argument small.
        // Low-performance mode pins the pulse at 0.5, which gives alpha 70.
        float pulse = LowPerf.on() ? 0.5F : 0.5F + 0.5F * Mth.sin(System.currentTimeMillis() % 100000L / 600.0F);
        int glowA = (int) (40 + 60 * pulse);
        g.fill(gx - 2, gy - 2, gx + 162 + 2, gy + rows * 18 + 2, (glowA << 24) | GLOW);

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) {
                well(g, gx + c * 18, gy + r * 18);
            }
        }
        if (view != null) {
            List<PocketViewPayload.Entry> entries = view.entries();
            // Entries are indexed from the top-left cell, and only rows*9 of them are drawn. Entry
            // i goes to column i%9 and row i/9, so i = 10 lands in column 1, row 1.
            for (int i = 0; i < entries.size() && i < rows * 9; i++) {
                PocketViewPayload.Entry e = entries.get(i);
                int ix = gx + (i % 9) * 18 + 1;
                int iy = gy + (i / 9) * 18 + 1;
                g.renderItem(e.item(), ix, iy);
                // Decorate a single copy; the stored count is drawn separately
                g.renderItemDecorations(this.font, e.item().copyWithCount(1), ix, iy, "");
                count(g, e.count(), ix, iy);
            }
        }
        // Integer division truncates toward zero, so a pointer just left of or above the grid
        // would still give 0. The >= checks below exclude that case.
        int hx = (mouseX - gx) / 18;
        int hy = (mouseY - gy) / 18;
        if (mouseX >= gx && mouseY >= gy && hx < 9 && hy < rows) {
            g.fill(gx + hx * 18 + 1, gy + hy * 18 + 1, gx + hx * 18 + 17, gy + hy * 18 + 17, HOVER);
        }

        // Scroller
        int sx = this.leftPos + SCROLL_X;
        int sh = rows * 18;
        sunken(g, sx, gy, 12, sh);
        int max = maxRow();
        // The thumb height is the visible share of all rows, at least 8 pixels. For example, with
        // 3 rows and max 2 the track is 52 pixels, so the thumb is 52*3/5 = 31. At row 1, thumbY
        // is gy + 1 + 21*1/2 = gy + 11.
        int thumbH = max == 0 ? sh - 2 : Math.max(8, (sh - 2) * rows / (rows + max));
        int thumbY = gy + 1 + (max == 0 ? 0 : (sh - 2 - thumbH) * (view == null ? 0 : view.row()) / max);
        // When there is nothing to scroll, the thumb fills the track in the dim colours.
        g.fill(sx + 1, thumbY, sx + 11, thumbY + thumbH, max == 0 ? THUMB_OFF : THUMB);
        g.fill(sx + 1, thumbY, sx + 11, thumbY + 1, max == 0 ? THUMB_OFF_LIT : THUMB_LIT);

        // Player inventory: plain wells
        for (Slot slot : menu.slots) {
            // Slot coordinates mark the item's top-left corner, so the 18-pixel well starts one
            // pixel up and to the left.
            well(g, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Labels are drawn relative to leftPos/topPos, so the title follows top() while the
        // inventory label stays at inventoryLabelY.
        int ty = top() - this.topPos;
        g.drawString(this.font, this.title, this.titleLabelX, ty + 6, TEXT, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT_DIM, false);

        if (view != null) {
            // Used/capacity is right-aligned on the inventory label's line, 8 pixels in from the
            // right edge.
            Component used = Component.translatable("container.melmelix.pocket.used", view.used(), view.capacity());
            g.drawString(this.font, used, this.imageWidth - 8 - this.font.width(used), this.inventoryLabelY, TEXT_DIM, false);
        }
    }

    /**
     * Three layered fills leave a one-pixel dark rim on the top and left and a light rim on the
     * bottom and right.
     */
    private static void sunken(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, WELL_LIGHT);
        g.fill(x, y, x + w - 1, y + h - 1, WELL_DARK);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, WELL);
    }

    private static void well(GuiGraphics g, int x, int y) {
        sunken(g, x, y, 18, 18);
    }

    private void count(GuiGraphics g, int n, int x, int y) {
        if (n <= 1) {
            return;
        }
        // Counts of 1000 or more become thousands with one truncated decimal. For example, 12345
        // gives 123 hundreds and shows as "12.3k"; 999999 shows as "999.9k".
        String s = n < 1000 ? Integer.toString(n) : (n / 100) / 10 + "." + (n / 100) % 10 + "k";
        g.pose().pushPose();
        // A z offset of 200 puts the number above the item just rendered in the same cell.
        g.pose().translate(0, 0, 200);
        // Every "k" form is at least four characters, as in "1.0k", so these are drawn at half
        // scale and right-aligned at the slot's bottom-right corner. Shorter counts are drawn at
        // full size.
        if (s.length() > 3) {
            g.pose().translate(x + 16, y + 16, 0);
            g.pose().scale(0.5F, 0.5F, 1.0F);
            g.drawString(this.font, s, -this.font.width(s), -8, 0xFFFFFFFF, true);
        } else {
            g.drawString(this.font, s, x + 17 - this.font.width(s), y + 9, 0xFFFFFFFF, true);
        }
        g.pose().popPose();
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private boolean onGrid(double mx, double my) {
        return inside(mx, my, gridX(), gridY(), 162, rows() * 18);
    }

    private PocketViewPayload.Entry entryAt(double mx, double my) {
        if (view == null || !onGrid(mx, my)) {
            return null;
        }
        // The index is row times 9 plus column. onGrid keeps both parts in range, and the size
        // check rejects cells past the last entry.
        int i = (int) ((my - gridY()) / 18.0) * 9 + (int) ((mx - gridX()) / 18.0);
        return i >= 0 && i < view.entries().size() ? view.entries().get(i) : null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (inside(mx, my, sortX, sortY, 14, 12)) {
            // A right click adds 2, which steps back one mode modulo 3. Any other button steps
            // forward, as in 0 to 1 to 2 to 0.
            PocketClient.sort = (PocketClient.sort + (button == 1 ? 2 : 1)) % 3;
            query(view == null ? 0 : view.row());
            return true;
        }
        if (onGrid(mx, my) && (button == 0 || button == 1)) {
            PocketViewPayload.Entry e = entryAt(mx, my);
            // An empty cell is sent, with id -1, only while a stack is carried. A grid click with
            // nothing to send is still consumed.
            if (e != null || !menu.getCarried().isEmpty()) {
                PacketDistributor.sendToServer(new PocketActionPayload(
                    e == null ? -1L : e.id(), button == 1, hasShiftDown()));
            }
            return true;
        }
        // A drag starts only when there is something to scroll.
        if (inside(mx, my, this.leftPos + SCROLL_X, gridY(), 12, rows() * 18) && maxRow() > 0) {
            dragging = true;
            scrollTo(my);
            return true;
        }
        // A right click on the search well clears it. The responder then stores the empty text and
        // asks for row 0.
        if (inside(mx, my, this.leftPos + 82, top() + 4, 82, 12) && button == 1) {
            searchBox.setValue("");
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            scrollTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    private void scrollTo(double my) {
        int max = maxRow();
        // The pointer's share of the track height is mapped to a row. For example, with 3 rows (54
        // pixels) and max 4, a pointer 27 pixels down gives f = 0.5 and row 2.
        float f = (float) ((my - gridY()) / (rows() * 18.0));
        int row = Mth.clamp(Math.round(f * max), 0, max);
        // No query is sent while the row is unchanged, so dragging within one row sends nothing.
        if (view == null || row != view.row()) {
            query(row);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = maxRow();
        if (max > 0 && sy != 0 && view != null) {
            // Each wheel event moves one row in the direction of its sign, so positive sy (up)
            // lowers the row. The event is consumed even when clamping leaves the row unchanged.
            int row = Mth.clamp(view.row() - (int) Math.signum(sy), 0, max);
            if (row != view.row()) {
                query(row);
            }
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the box has focus, every key except Escape (256) is consumed here, so keys bound
        // to closing the inventory just type.
        if (searchBox.isFocused() && key != 256) {
            if (!searchBox.keyPressed(key, scan, mods)) {
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int topEdge, int button) {
        // The top boundary uses top(), not topEdge, so clicks in the empty space above a short
        // pocket count as outside.
        return mx < left || my < top() || mx >= left + imageWidth || my >= topEdge + imageHeight;
    }
}
