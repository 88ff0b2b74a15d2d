/*
 * Client screen where the player builds an order of up to MAX_ITEMS food and drink items and sends
 * it to the server. Counts live in two arrays, one slot per Dish or BarDrink in values() order.
 * The tab field decides which array, list length and scroll offset count, setCount, rows and rowAt
 * use. Mouse and key handlers change counts or the per-tab scroll, then call updateButtons, which
 * also runs every tick to gate the order button on item count, balance and the sent flag. send
 * copies both arrays into lists, sends an OrderMsg echoing menu.place(), and closes the screen.
 */
package com.melmelix.knowhere.restaurant.client;

import com.melmelix.client.DialogueColours;
import com.melmelix.knowhere.casino.bar.BarDrink;
import com.melmelix.knowhere.casino.bar.BarRegistry;
import com.melmelix.knowhere.restaurant.Dish;
import com.melmelix.knowhere.restaurant.RestaurantNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Jemiah menu: food and drink tabs, each row showing an icon, name, short
 * blurb, emerald price and a {@code -} / {@code +} pair around the count. The
 * order is capped at {@link #MAX_ITEMS} items; going past it shows a brief
 * warning in place of the balance line. Closing without ordering sends nothing.
 */
public class RestaurantMenuScreen extends Screen {

    /**
     * Panel width in pixels; left(), listW(), barX() and every button position are derived from
     * it.
     */
    private static final int WIDTH = 340;
    private static final int ROW_H = 24;
    /**
     * Rows shown at once, so the list well and scroll track are VISIBLE * ROW_H = 144 pixels tall.
     */
    private static final int VISIBLE = 6;

    /**
     * Gap between panel top and list top, leaving room for the title line and the tab buttons at
     * top + 20 (18 tall).
     */
    private static final int HEADER = 44;
    private static final int BAR_W = 6;

    /**
     * Cap on items summed across both tabs, enforced in add, updateButtons and the plus-box
     * styling in render.
     */
    private static final int MAX_ITEMS = 5;

    private static final int GOLD = 0xFFE8C468;
    private static final int TEXT = 0xFFEDE6DA;
    private static final int GREY = 0xFF9A948C;
    private static final int GREEN = 0xFF7BE07B;
    private static final int RED = 0xFFFF6A5A;

    private final RestaurantNetwork.MenuMsg menu;
    private final Dish[] dishes = Dish.values();
    private final BarDrink[] drinks = BarDrink.values();
    /**
     * food[i] and drink[i] count orders of dishes[i] and drinks[i]; both arrays survive tab
     * switches, so an order can mix tabs.
     */
    private final int[] food = new int[dishes.length];
    private final int[] drink = new int[drinks.length];
    /**
     * 0 selects the food tab, 1 the drinks tab; it also indexes scrolls.
     */
    private int tab;
    /**
     * First visible row per tab, so each list keeps its own position when the player switches
     * tabs.
     */
    private final int[] scrolls = new int[2];
    private boolean draggingBar;
    private Button order;
    private Button tabFood;
    private Button tabDrinks;
    /**
     * Set by send so a second Enter press or click cannot post the order twice.
     */
    private boolean sent;
    private Component warning;
    /**
     * Tick value at which the limit warning stops showing; compared against ticks in render.
     */
    private int warningUntil;
    private int ticks;

    public RestaurantMenuScreen(RestaurantNetwork.MenuMsg m) {
        // The speaker component is both the screen title and the header drawn in render.
        super(m.speaker());
        this.menu = m;
    }

    public static void open(RestaurantNetwork.MenuMsg m) {
        Minecraft.getInstance().setScreen(new RestaurantMenuScreen(m));
    }

    private int panelHeight() {
        return 252;
    }

    private int left() {
        return (this.width - WIDTH) / 2;
    }

    private int top() {
        // Centres the panel but keeps at least 40 pixels below it and 4 above it. With height 300:
        // (300 - 252) / 2 = 24 and 300 - 40 - 252 = 8, so top is 8; with height 240 both are
        // negative and the floor of 4 wins.
        return Math.max(4, Math.min((this.height - this.panelHeight()) / 2, this.height - 40 - this.panelHeight()));
    }

    private int listX() {
        return this.left() + 8;
    }

    private int listY() {
        return this.top() + HEADER;
    }

    private int listW() {
        // 340 - 16 - 6 - 4 = 314 pixels: both side margins, the bar width, and a 4-pixel gap
        // before the bar.
        return WIDTH - 8 * 2 - BAR_W - 4;
    }

    private int rows() {
        return this.tab == 0 ? this.dishes.length : this.drinks.length;
    }

    private int maxScroll() {
        // First row index that still fills the view; 9 rows gives 3, while 6 or fewer gives 0,
        // which hides the thumb and disables bar clicks.
        return Math.max(0, this.rows() - VISIBLE);
    }

    /**
     * Reads from the active tab's array, so i must be a row index for that tab.
     */
    private int count(int i) {
        return this.tab == 0 ? this.food[i] : this.drink[i];
    }

    private void setCount(int i, int n) {
        if (this.tab == 0) this.food[i] = n;
        else this.drink[i] = n;
    }

    private int total() {
        int n = 0;
        for (int c : this.food) n += c;
        for (int c : this.drink) n += c;
        return n;
    }

    /**
     * Sum of count times price over every entry in both tabs, not just the visible one.
     */
    private int cost() {
        int n = 0;
        for (int i = 0; i < this.dishes.length; i++) n += this.food[i] * this.dishes[i].price();
        for (int i = 0; i < this.drinks.length; i++) n += this.drink[i] * this.drinks[i].price();
        return n;
    }

    private static int have() {
        Minecraft mc = Minecraft.getInstance();
        // Emeralds in the player's inventory, or 0 when there is no player.
        return mc.player == null ? 0 : mc.player.getInventory().countItem(Items.EMERALD);
    }

    private static boolean creative() {
        Minecraft mc = Minecraft.getInstance();
        // The instabuild ability flag lets the order go through regardless of emerald balance.
        return mc.player != null && mc.player.getAbilities().instabuild;
    }

    @Override
    protected void init() {
        int left = this.left(), top = this.top();
        // Small close button in the panel's top-right corner.
        this.addRenderableWidget(Button.builder(Component.literal("x"), b -> this.onClose())
                .bounds(left + WIDTH - 16, top + 4, 12, 12)
                .tooltip(Tooltip.create(Component.translatable("gui.melmelix.close"))).build());
        this.tabFood = this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.melmelix.jemiah.tab_food"), b -> this.setTab(0))
                .bounds(left + 8, top + 20, 110, 18).build());
        this.tabDrinks = this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.melmelix.jemiah.tab_drinks"), b -> this.setTab(1))
                .bounds(left + 8 + 110 + 4, top + 20, 110, 18).build());
        // cx is the panel's centre column; by puts the order and cancel buttons 30 pixels above
        // the panel bottom.
        int cx = left + WIDTH / 2, by = top + this.panelHeight() - 30;
        this.order = this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.melmelix.jemiah.order"), b -> this.send())
                .bounds(cx - 130, by, 120, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.melmelix.forge_menu.cancel"),
                        b -> this.onClose())
                .bounds(cx + 10, by, 120, 20).build());
        // Runs after the widgets exist so the order and tab buttons start with the right active
        // state.
        this.updateButtons();
    }

    private void setTab(int t) {
        // The click sound plays only on a real change, but buttons are refreshed either way.
        if (this.tab != t) {
            this.tab = t;
            this.click(1.3F);
        }
        this.updateButtons();
    }

    private void updateButtons() {
        // Null checks cover calls made before init has created the buttons.
        if (this.order != null) {
            int n = this.total();
            // Ordering needs an unsent order of 1 to MAX_ITEMS items, and enough emeralds unless
            // in creative.
            this.order.active = !this.sent && n >= 1 && n <= MAX_ITEMS && (creative() || have() >= this.cost());
        }
        if (this.tabFood != null) {
            // The current tab's button is disabled so it reads as the selected one.
            this.tabFood.active = this.tab != 0;
            this.tabDrinks.active = this.tab != 1;
        }
    }

    private void send() {
        // Guards direct calls (the Enter key path) as well as the button, which is already gated
        // by updateButtons.
        if (this.sent || this.total() < 1) return;

        this.sent = true;

        // Every slot is copied, zeros included, so list position i matches dishes[i] or drinks[i].
        List<Integer> f = new ArrayList<>();
        List<Integer> d = new ArrayList<>();
        for (int c : this.food) f.add(c);
        for (int c : this.drink) d.add(c);

        PacketDistributor.sendToServer(new RestaurantNetwork.OrderMsg(this.menu.place(), f, d));
        this.onClose();
    }

    /** Button click sound, pitched per action (add/remove/toggle/retab). */
    private void click(float pitch) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.2F));
    }

    private void warn() {
        // The cap is passed as the translation argument; the text shows for 50 ticks, about 2.5
        // seconds.
        this.warning = Component.translatable("gui.melmelix.jemiah.limit", MAX_ITEMS);
        this.warningUntil = this.ticks + 50;
        this.click(0.6F);
    }

    private void add(int i) {
        // The cap counts both tabs: with 3 dishes and 2 drinks already chosen, no row on either
        // tab can be increased.
        if (this.total() >= MAX_ITEMS) {
            this.warn();
            return;
        }

        this.setCount(i, this.count(i) + 1);
        this.click(1.5F);
        this.updateButtons();
    }

    private void remove(int i) {
        // Rows at zero are ignored, so counts never go negative.
        if (this.count(i) <= 0) return;
        this.setCount(i, this.count(i) - 1);
        this.click(1.2F);
        this.updateButtons();
    }

    @Override
    public void tick() {
        // Refreshing each tick lets the order button follow balance changes, such as emeralds
        // gained or spent while the screen is open.
        this.ticks++;
        this.updateButtons();
    }

    /** The menu row under the cursor, or {@code -1}. */
    private int rowAt(double mx, double my) {
        int x = this.listX(), y = this.listY();
        // Anything outside the list well, including the scroll bar column, is not a row.
        if (mx < x || mx >= x + this.listW() || my < y || my >= y + VISIBLE * ROW_H) return -1;
        // Screen row plus scroll offset; with scroll 2 and the cursor 50 pixels into the list, 50
        // / 24 = 2, so row 4.
        int i = this.scrolls[this.tab] + (int) ((my - y) / ROW_H);
        // Empty space below a short list returns -1.
        return i < this.rows() ? i : -1;
    }

    /** Column offsets shared by drawing and hit tests. */
    private int minusX() {
        // The minus box sits 52 pixels in from the list's right edge and the plus box 16, leaving
        // a gap for the count between them.
        return this.listX() + this.listW() - 52;
    }

    private int plusX() {
        return this.listX() + this.listW() - 16;
    }

    private boolean onBox(double mx, double my, int bx, int ry) {
        // The hit area is 14 by 14 pixels, one wider on the left and one taller than the 12 by 13
        // box arrow() draws.
        return mx >= bx - 1 && mx < bx + 13 && my >= ry + 5 && my < ry + 19;
    }

    // Scroll bar, pinned to the panel's right edge.

    private int barX() {
        return this.left() + WIDTH - 8 - BAR_W;
    }

    private boolean overBar(double mx, double my) {
        // Only active when the list can scroll, with 2 pixels of slack on each side of the bar.
        return this.maxScroll() > 0
                && mx >= this.barX() - 2 && mx < this.barX() + BAR_W + 2
                && my >= this.listY() && my < this.listY() + VISIBLE * ROW_H;
    }

    /** Drag/jump the bar, centring the thumb on the cursor. */
    private void barTo(double my) {
        // Example: 9 rows and a click 72 pixels into the track gives f = 0.5, then 0.5 * 9 - 3 =
        // 1.5, rounded to 2 and kept within 0 to maxScroll() = 3.
        double f = (my - this.listY()) / (VISIBLE * ROW_H);
        this.scrolls[this.tab] = Math.max(0, Math.min(this.maxScroll(),
                (int) Math.round(f * this.rows() - VISIBLE / 2.0)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The scroll bar takes the click first.
        if (button == 0 && this.overBar(mx, my)) {
            // Later drag events keep moving the bar until the button is released.
            this.draggingBar = true;
            this.barTo(my);
            return true;
        }

        int i = this.rowAt(mx, my);
        if (button == 0 && i >= 0) {
            // Top pixel of the clicked row, needed to place the minus and plus hit boxes.
            int ry = this.listY() + (i - this.scrolls[this.tab]) * ROW_H;
            if (this.onBox(mx, my, this.minusX(), ry)) {
                this.remove(i);
            } else if (this.onBox(mx, my, this.plusX(), ry)) {
                this.add(i);
            } else if (this.count(i) > 0) {
                this.setCount(i, 0);
                this.click(1.0F);
                this.updateButtons();
            } else {
                // A click on an unchosen row adds one, still subject to the cap.
                this.add(i);
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (this.draggingBar && button == 0) {
            this.barTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a bar drag, whichever button it is.
        this.draggingBar = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Wheel up scrolls up one row, wheel down scrolls down one, clamped to 0 through
            // maxScroll().
            this.scrolls[this.tab] = Math.max(0, Math.min(this.maxScroll(),
                    this.scrolls[this.tab] + (scrollY > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 265 || key == 264) { // up / down scroll
            this.scrolls[this.tab] = Math.max(0, Math.min(this.maxScroll(),
                    this.scrolls[this.tab] + (key == 265 ? -1 : 1)));
            return true;
        }
        if (key == 263 || key == 262 || key == 258) { // left / right / Tab switch tabs
            // Left picks food, right picks drinks, and Tab toggles between them.
            this.setTab(key == 263 ? 0 : key == 262 ? 1 : 1 - this.tab);
            return true;
        }
        // Checking order.active makes Enter follow the same rules as clicking the button.
        if ((key == 257 || key == 335) && this.order != null && this.order.active) { // Enter orders
            this.send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Left empty so no default backdrop is drawn behind the panel; render fills its own.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int left = this.left(), top = this.top(), h = this.panelHeight();
        // Trim colour shared by the outline, chosen rows, thumb and active arrow boxes.
        int trim = DialogueColours.trim(0xB8892E);
        g.fill(left, top, left + WIDTH, top + h, 0xD0100C14);
        g.renderOutline(left, top, WIDTH, h, 0xFF000000 | trim);
        g.drawString(this.font, this.menu.speaker(), left + 10, top + 7,
                0xFF000000 | DialogueColours.name(0xE8C468));

        Component sub = Component.translatable("gui.melmelix.jemiah.subtitle", MAX_ITEMS);
        g.drawString(this.font, sub, left + WIDTH - 22 - this.font.width(sub), top + 7, GREY);

        // Order tallies ride each tab as (n); hidden at zero.
        int nf = 0, nd = 0;
        for (int c : this.food) nf += c;
        for (int c : this.drink) nd += c;
        // The drink tally is drawn just right of the drinks tab, whose right edge is at left +
        // 232.
        if (nd > 0) g.drawString(this.font, "(" + nd + ")", left + 8 + 110 + 4 + 110 + 4 - 2, top + 25, GOLD);

        // Recessed list well so rows read as one.
        int lx = this.listX(), ly = this.listY(), lw = this.listW();
        g.fill(lx, ly, lx + lw, ly + VISIBLE * ROW_H, 0x40000000);

        int hoverRow = this.rowAt(mouseX, mouseY);
        ItemStack emerald = new ItemStack(Items.EMERALD);
        // When the cap is reached, every plus box is drawn inactive.
        boolean full = this.total() >= MAX_ITEMS;
        int scroll = this.scrolls[this.tab];

        // Stops at the end of the list, so a short list draws fewer than VISIBLE rows.
        for (int r = 0; r < VISIBLE && scroll + r < this.rows(); r++) {
            int i = scroll + r;
            ItemStack icon;

            // Per-tab name, blurb, price and plate, boiled to one shape.
            Component name, blurb;
            int price;
            boolean strong = false;
            // Drinks keep plate 1, so only dishes ever draw a stack count.
            int plate = 1;

            if (this.tab == 0) {
                Dish d = this.dishes[i];
                icon = d.stack();
                name = d.displayName();
                blurb = d.blurb();
                price = d.price();
                plate = d.count();
            } else {
                BarDrink d = this.drinks[i];
                icon = BarRegistry.drinkStack(d);
                name = d.displayName();
                blurb = d.blurb();
                price = d.price();
                strong = d.strong();
            }

            int ry = ly + r * ROW_H;
            // Any row with a count above zero is highlighted in gold trim, overriding the hover
            // tint.
            boolean lit = this.count(i) > 0;

            // Tinted fill plus a trim outline on a chosen row.
            if (lit) {
                g.fill(lx + 1, ry + 1, lx + lw - 1, ry + ROW_H - 1, 0x40000000 | trim);
                g.renderOutline(lx, ry, lw, ROW_H, 0xFF000000 | trim);
            } else if (i == hoverRow) {
                g.fill(lx + 1, ry + 1, lx + lw - 1, ry + ROW_H - 1, 0x18FFFFFF);
            }

            // Recessed icon well; a multi-item dish shows its count.
            g.fill(lx + 3, ry + 3, lx + 21, ry + 21, 0x50000000);
            g.renderItem(icon, lx + 4, ry + 4);
            // Stack decorations draw the item count for dishes served as more than one item.
            if (plate > 1) g.renderItemDecorations(this.font, icon, lx + 4, ry + 4);

            // Width between the icon column and the price column: minusX is lx + 262, so 262 - 46
            // - 26 = 190 pixels.
            int nameRoom = this.minusX() - 46 - (lx + 26);
            g.drawString(this.font, clip(name.getString(), nameRoom), lx + 26, ry + 3, lit ? GOLD : TEXT);

            // The blurb is drawn at 0.8 scale, so it may use 190 / 0.8, about 237 unscaled pixels,
            // to fill the same screen width.
            String b = clip(blurb.getString(), (int) (nameRoom / 0.8F));
            g.pose().pushPose();
            g.pose().translate(lx + 26, ry + 14, 0.0F);
            g.pose().scale(0.8F, 0.8F, 1.0F);
            g.drawString(this.font, b, 0, 0, strong ? 0xFFD08A7A : GREY);
            g.pose().popPose();

            String ps = Integer.toString(price);
            // Price digits are right-aligned to px + 10, with a 0.75-scale emerald icon just after
            // at px + 12.
            int px = this.minusX() - 40;
            g.drawString(this.font, ps, px + 10 - this.font.width(ps), ry + 8, TEXT);
            g.pose().pushPose();
            g.pose().translate(px + 12, ry + 6, 0.0F);
            g.pose().scale(0.75F, 0.75F, 1.0F);
            g.renderItem(emerald, 0, 0);
            g.pose().popPose();

            this.arrow(g, this.minusX(), ry, "-", this.count(i) > 0,
                    this.onBox(mouseX, mouseY, this.minusX(), ry));
            String n = Integer.toString(this.count(i));
            g.drawCenteredString(this.font, n, (this.minusX() + 12 + this.plusX()) / 2, ry + 8,
                    lit ? GOLD : GREY);
            // Minus is active only when the row has items; plus is active until the cap is
            // reached.
            this.arrow(g, this.plusX(), ry, "+", !full, this.onBox(mouseX, mouseY, this.plusX(), ry));
        }

        // Scroll bar track and thumb.
        int bx = this.barX();
        int trackH = VISIBLE * ROW_H;
        g.fill(bx, ly, bx + BAR_W, ly + trackH, 0x60000000);
        if (this.maxScroll() > 0) {
            // Thumb height is proportional to the visible share, e.g. 144 * 6 / 9 = 96 for 9 rows,
            // never under 12.
            int thumbH = Math.max(12, trackH * VISIBLE / this.rows());
            // Thumb offset follows the scroll fraction; with scroll 2 of 3 and a 96-pixel thumb,
            // (144 - 96) * 2 / 3 = 32.
            int ty = ly + Math.round((trackH - thumbH) * ((float) scroll / this.maxScroll()));
            g.fill(bx, ty, bx + BAR_W, ty + thumbH,
                    this.draggingBar ? 0xFFFFF0C0 : (0xC0000000 | trim));
        }

        // Footer: item count, cost and balance.
        int fy = ly + trackH + 8;
        int n = this.total();
        int cost = this.cost(), have = have();
        // Creative players count as able to afford any order.
        boolean afford = creative() || have >= cost;

        g.drawString(this.font, Component.translatable("gui.melmelix.jemiah.total", n, MAX_ITEMS),
                left + 12, fy + 4, n > 0 ? TEXT : GREY);

        Component price = Component.translatable("gui.melmelix.bar.cost", cost);
        g.drawString(this.font, price, left + WIDTH - 12 - 16 - this.font.width(price),
                fy + 4, n == 0 ? GREY : (afford ? GREEN : RED));
        g.renderItem(emerald, left + WIDTH - 12 - 16, fy);

        // Limit warning while it shows, else balance; red while the warning is up.
        Component hint = this.warning != null && this.ticks < this.warningUntil
                ? this.warning : Component.translatable("gui.melmelix.bar.have", have);
        g.drawCenteredString(this.font, hint, left + WIDTH / 2, fy + 16,
                this.warning != null && this.ticks < this.warningUntil ? RED : GREY);

        // Widgets are drawn after the panel so the buttons sit on top of it.
        super.render(g, mouseX, mouseY, partial);

        // The food tally is drawn over the food tab, right-aligned 4 pixels inside its right edge.
        if (nf > 0) g.drawString(this.font, "(" + nf + ")",
                left + 8 + 110 - 4 - this.font.width("(" + nf + ")"), top + 25, GOLD);

        // Shortfall tooltip surfaces past the greyed order.
        if (!afford && n > 0 && this.order != null && this.order.isHovered()) {
            // Shows how many more emeralds are needed, cost minus balance.
            g.renderTooltip(this.font,
                    Component.translatable("gui.melmelix.bar.short", cost - have), mouseX, mouseY);
        }
    }

    /** A [ - ] / [ + ] box, trimmed when active and brighter on hover. */
    private void arrow(GuiGraphics g, int x, int ry, String s, boolean on, boolean hover) {
        // The box starts 5 pixels below the row top, matching the hit area in onBox.
        int y = ry + 5;
        int trim = DialogueColours.trim(0xB8892E);
        g.fill(x, y, x + 12, y + 13, on ? (hover ? 0xC0000000 | trim : 0x70000000 | trim) : 0x30000000);
        g.renderOutline(x, y, 12, 13, on ? 0xFF000000 | trim : 0xFF3A342C);

        g.drawCenteredString(this.font, s, x + 6, y + 3, on ? TEXT : GREY);
    }

    private String clip(String s, int room) {
        // Text that fits is returned unchanged; otherwise it is cut to room minus the width of
        // ".." (at least 0) and ".." is appended.
        if (this.font.width(s) <= room) return s;
        return this.font.plainSubstrByWidth(s, Math.max(0, room - this.font.width("..")))
                + "..";
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the menu is open.
        return false;
    }
}
