/*
 * The bar's order screen, opened from a MenuMsg, keeps a count per drink in an array that lines up
 * with BarDrink.values(). The total across all drinks is capped at three. Every position comes
 * from left() and top() on each call, so the widgets from init and the hit tests in the mouse
 * handlers line up with render. Rows scroll by whole indices via the wheel, arrow keys or
 * scrollbar. Buy is enabled only when the count is 1 to 3 and the player has enough emeralds or is
 * in creative. buy then sends an OrderMsg with the counts, marks the screen sent and closes it.
 */
package com.melmelix.knowhere.casino.bar.client;

import com.melmelix.client.DialogueColours;
import com.melmelix.knowhere.casino.bar.BarDrink;
import com.melmelix.knowhere.casino.bar.BarNetwork;
import com.melmelix.knowhere.casino.bar.BarRegistry;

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

import org.lwjgl.glfw.GLFW;

/**
 * The bar's order screen. Each drink row shows its icon, name, blurb and
 * price; pick up to three drinks in total and send the order.
 */
public class BarMenuScreen extends Screen {

    private static final int WIDTH = 320;
    private static final int ROW_H = 24;
    /** Rows on show at once; the rest scroll. */
    private static final int VISIBLE = 6;
    private static final int HEADER = 26;
    private static final int BAR_W = 6;

    private static final int GOLD = 0xFFE8C468;
    private static final int TEXT = 0xFFEDE6DA;
    private static final int GREY = 0xFF9A948C;
    private static final int GREEN = 0xFF7BE07B;
    private static final int RED = 0xFFFF6A5A;

    private final BarNetwork.MenuMsg menu;
    /**
     * counts, the rendered rows and the list sent by buy all share this enum-order index.
     */
    private final BarDrink[] drinks = BarDrink.values();
    /** Amount ordered, parallel to {@link #drinks}. */
    private final int[] counts = new int[drinks.length];
    /**
     * Index of the first visible row, kept between 0 and maxScroll().
     */
    private int scroll;
    private boolean draggingBar;

    private Button buy;

    /**
     * Once true, Buy stays inactive and buy() returns early, so one screen sends at most one
     * order.
     */
    private boolean sent;
    private Component warning;
    /**
     * Compared against ticks, so the warning lasts a fixed number of screen ticks.
     */
    private int warningUntil;
    private int ticks;

    public BarMenuScreen(BarNetwork.MenuMsg menu) {
        super(menu.speaker());
        this.menu = menu;
    }

    public static void open(BarNetwork.MenuMsg msg) {
        Minecraft.getInstance().setScreen(new BarMenuScreen(msg));
    }

    private int panelHeight() {
        // 26 + 6 * 24 + 4 + 20 + 40 = 234 pixels.
        return HEADER + VISIBLE * ROW_H + 4 + 20 + 40;
    }

    private int left() {
        return (width - WIDTH) / 2;
    }

    private int top() {
        // Centres the panel but keeps 40 pixels free below it and at least 4 above. At height 260
        // the centred top is 13 and the bottom limit is -14, so the top is 4.
        return Math.max(4, Math.min((height - panelHeight()) / 2, height - 40 - panelHeight()));
    }

    private int listX() {
        return left() + 8;
    }

    private int listY() {
        return top() + HEADER;
    }

    private int listW() {
        // 320 - 16 - 6 - 4 = 294 pixels, leaving space for the scrollbar on the right.
        return WIDTH - 16 - BAR_W - 4;
    }

    private int maxScroll() {
        // With 10 drinks and 6 visible, scroll can go up to 4; with 6 or fewer it stays 0.
        return Math.max(0, drinks.length - VISIBLE);
    }

    private int total() {
        int n = 0;
        for (int c : counts) n += c;
        return n;
    }

    private int cost() {
        int n = 0;
        for (int i = 0; i < drinks.length; i++) n += counts[i] * drinks[i].price();
        return n;
    }

    private static int have() {
        var mc = Minecraft.getInstance();
        // The player's emeralds across the whole inventory; 0 when there is no player, which keeps
        // Buy off outside creative.
        return mc.player == null ? 0 : mc.player.getInventory().countItem(Items.EMERALD);
    }

    private static boolean creative() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getAbilities().instabuild;
    }

    @Override
    protected void init() {
        int left = left();
        int top = top();
        addRenderableWidget(Button.builder(Component.literal("x"), b -> onClose())
                .bounds(left + WIDTH - 16, top + 4, 12, 12)
                .tooltip(Tooltip.create(Component.translatable("gui.melmelix.close")))
                .build());
        int cx = left + WIDTH / 2;
        // The Buy and Cancel buttons sit 30 pixels above the panel's bottom edge.
        int by = top + panelHeight() - 30;
        buy = addRenderableWidget(Button.builder(Component.translatable("gui.melmelix.bar.buy"),
                        b -> buy()).bounds(cx - 130, by, 120, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.melmelix.forge_menu.cancel"),
                b -> onClose()).bounds(cx + 10, by, 120, 20).build());
        updateBuy();
    }

    private void updateBuy() {
        if (buy == null) return;
        int n = total();
        // Needs 1 to 3 drinks, no order sent yet, and either creative mode or enough emeralds for
        // the current cost.
        buy.active = !sent && n >= 1 && n <= 3
                && (creative() || have() >= cost());
    }

    private void buy() {
        // Also guards the Enter key path and repeated clicks before the screen closes.
        if (sent || total() < 1) return;
        sent = true;
        List<Integer> list = new ArrayList<>();
        // Zero counts are included, so the list has one entry per drink in enum order.
        for (int c : counts) list.add(c);
        PacketDistributor.sendToServer(new BarNetwork.OrderMsg(menu.entityId(), list));
        onClose();
    }

    private void click(float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.2F));
    }

    private void warn() {
        warning = Component.translatable("gui.melmelix.bar.limit", 3);
        // 50 ticks is 2.5 seconds at 20 ticks per second.
        warningUntil = ticks + 50;
        click(0.6F);
    }

    private void add(int i) {
        // Adding beyond three drinks in total only warns and changes nothing.
        if (total() >= 3) {
            warn();
            return;
        }
        counts[i] += 1;
        click(1.5F);
        updateBuy();
    }

    private void remove(int i) {
        if (counts[i] <= 0) return;
        counts[i] -= 1;
        click(1.2F);
        updateBuy();
    }

    @Override
    public void tick() {
        // The screen does not pause the game, so the emerald count can change; Buy is rechecked
        // every tick.
        ticks++;
        updateBuy();
    }

    private int rowAt(double mx, double my) {
        int x = listX();
        int y = listY();
        if (mx < x || mx >= x + listW() || my < y || my >= y + VISIBLE * ROW_H) return -1;
        // Each 24-pixel band is one row; for example a point 50 pixels into the list is row 2,
        // plus scroll.
        int i = scroll + (int) ((my - y) / ROW_H);
        return i < drinks.length ? i : -1;
    }

    /**
     * The minus box is 52 pixels from the list's right edge and the plus box 16 pixels from it;
     * the count is centred in the gap between them.
     */
    private int minusX() {
        return listX() + listW() - 52;
    }

    private int plusX() {
        return listX() + listW() - 16;
    }

    private boolean onBox(double mx, double my, int bx, int ry) {
        // The hit area is 14 pixels wide and 14 tall, starting one pixel left of the 12-pixel box
        // and 5 below the row top.
        return mx >= bx - 1 && mx < bx + 13 && my >= ry + 5 && my < ry + 19;
    }

    private int barX() {
        return left() + WIDTH - 8 - BAR_W;
    }

    private boolean overBar(double mx, double my) {
        return maxScroll() > 0
                && mx >= barX() - 2 && mx < barX() + BAR_W + 2
                && my >= listY() && my < listY() + VISIBLE * ROW_H;
    }

    private void barTo(double my) {
        double f = (my - listY()) / (double) (VISIBLE * ROW_H);
        // The click's fraction of the track is mapped to a drink index, then half a page is taken
        // off so the clicked spot lands mid-view. With 10 drinks a mid-track click gives 5 - 3 =
        // 2.
        scroll = Math.max(0, Math.min(maxScroll(), (int) Math.round(f * drinks.length - VISIBLE / 2D)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && overBar(mx, my)) {
            draggingBar = true;
            barTo(my);
            return true;
        }
        int i = rowAt(mx, my);
        if (button == 0 && i >= 0) {
            // The row's top on screen, from its position inside the visible window.
            int ry = listY() + (i - scroll) * ROW_H;
            if (onBox(mx, my, minusX(), ry)) remove(i);
            else if (onBox(mx, my, plusX(), ry)) add(i);
            else if (counts[i] > 0) {
                // Clicking the row of a drink already on the tab clears it.
                counts[i] = 0;
                click(1.0F);
                updateBuy();
            } else add(i);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingBar && button == 0) {
            barTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a drag, even away from the bar or with another button.
        draggingBar = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (scrollY == 0) return super.mouseScrolled(mx, my, scrollX, scrollY);
        // Each wheel event moves exactly one row, whatever the scroll amount, and scrolling up
        // lowers the index.
        scroll = Math.max(0, Math.min(maxScroll(), scroll + (scrollY > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (key == GLFW.GLFW_KEY_UP ? -1 : 1)));
            return true;
        }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && buy != null && buy.active) {
            buy();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // No dimmed overlay; the panel draws its own background.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int left = left();
        int top = top();
        int h = panelHeight();
        // Returns an RGB trim colour; alpha is ORed in wherever it is used.
        int trim = DialogueColours.trim(0xB8892E);

        g.fill(left, top, left + WIDTH, top + h, 0xD0100C14);
        g.renderOutline(left, top, WIDTH, h, 0xFF000000 | trim);
        g.drawString(font, menu.speaker(), left + 10, top + 8,
                0xFF000000 | DialogueColours.name(0xE8C468));
        // When others are ahead in the queue, that count replaces the title line.
        Component sub = menu.ahead() > 0
                ? Component.translatable("gui.melmelix.bar.ahead", menu.ahead())
                : Component.translatable("gui.melmelix.bar.title", 3);
        g.drawString(font, sub, left + WIDTH - 22 - font.width(sub), top + 8, GREY);

        int lx = listX();
        int ly = listY();
        int lw = listW();
        g.fill(lx, ly, lx + lw, ly + VISIBLE * ROW_H, 0x40000000);
        int hoverRow = rowAt(mouseX, mouseY);
        var emerald = new ItemStack(Items.EMERALD);
        boolean full = total() >= 3;

        // Stops early on the last page when fewer than six drinks remain.
        for (int r = 0; r < VISIBLE && scroll + r < drinks.length; r++) {
            int i = scroll + r;
            BarDrink d = drinks[i];
            int ry = ly + r * ROW_H;
            boolean lit = counts[i] > 0;
            if (lit) {
                // Ordered drinks are highlighted in the trim colour.
                g.fill(lx + 1, ry + 1, lx + lw - 1, ry + ROW_H - 1, 0x40000000 | trim);
                g.renderOutline(lx, ry, lw, ROW_H, 0xFF000000 | trim);
            } else if (i == hoverRow) {
                g.fill(lx + 1, ry + 1, lx + lw - 1, ry + ROW_H - 1, 0x18FFFFFF);
            }

            // The drink's icon on a dark square.
            g.fill(lx + 3, ry + 3, lx + 21, ry + 21, 0x50000000);
            g.renderItem(BarRegistry.drinkStack(d), lx + 4, ry + 4);

            // Where the gutter meets the price, so long names stop short of it
            // instead of sliding under it.
            int nameRoom = minusX() - 46 - (lx + 26);
            g.drawString(font, clip(d.displayName().getString(), nameRoom),
                    lx + 26, ry + 3, lit ? GOLD : TEXT);
            // The blurb is drawn at 0.8 scale, so it gets proportionally more room.
            String blurb = clip(d.blurb().getString(), (int) (nameRoom / 0.8F));
            g.pose().pushPose();
            g.pose().translate(lx + 26, ry + 14, 0);
            g.pose().scale(0.8F, 0.8F, 1F);
            g.drawString(font, blurb, 0, 0, d.strong() ? 0xFFD08A7A : GREY);
            g.pose().popPose();

            String price = Integer.toString(d.price());
            // The price is right-aligned to end at px + 10, and the emerald icon follows at 0.75
            // scale, about 12 pixels wide.
            int px = minusX() - 40;
            g.drawString(font, price, px + 10 - font.width(price), ry + 8, TEXT);
            g.pose().pushPose();
            g.pose().translate(px + 12, ry + 6, 0);
            g.pose().scale(0.75F, 0.75F, 1F);
            g.renderItem(emerald, 0, 0);
            g.pose().popPose();

            arrow(g, minusX(), ry, "-", counts[i] > 0, onBox(mouseX, mouseY, minusX(), ry));
            String n = Integer.toString(counts[i]);
            g.drawCenteredString(font, n, (minusX() + 12 + plusX()) / 2, ry + 8,
                    lit ? GOLD : GREY);
            // Plus is drawn greyed when the order is full, but clicking it still calls add, which
            // shows the limit warning.
            arrow(g, plusX(), ry, "+", !full, onBox(mouseX, mouseY, plusX(), ry));
        }

        // Scrollbar, once there's more menu than fits. Grab it, or click the
        // track to jump there.
        int bx = barX();
        int trackH = VISIBLE * ROW_H;
        g.fill(bx, ly, bx + BAR_W, ly + trackH, 0x60000000);
        if (maxScroll() > 0) {
            // The thumb is sized to the visible share, at least 12 pixels; with 10 drinks it is
            // 144 * 6 / 10 = 86. Its top moves in proportion to scroll / maxScroll.
            int thumbH = Math.max(12, trackH * VISIBLE / drinks.length);
            int ty = ly + Math.round((trackH - thumbH) * (scroll / (float) maxScroll()));
            g.fill(bx, ty, bx + BAR_W, ty + thumbH,
                    draggingBar ? 0xFFFFF0C0 : (0xC0000000 | trim));
        }

        int fy = ly + trackH + 8;
        int n = total();
        int cost = cost();
        int have = have();
        boolean afford = creative() || have >= cost;
        g.drawString(font, Component.translatable("gui.melmelix.bar.total", n,
                3), left + 12, fy + 4, n > 0 ? TEXT : GREY);
        Component costText = Component.translatable("gui.melmelix.bar.cost", cost);
        int cx = left + WIDTH - 12 - 16 - font.width(costText);
        g.drawString(font, costText, cx, fy + 4, n == 0 ? GREY : (afford ? GREEN : RED));
        g.renderItem(emerald, left + WIDTH - 12 - 16, fy);

        // The limit warning briefly replaces the emerald count line until warningUntil passes.
        Component haveText = warning != null && ticks < warningUntil
                ? warning : Component.translatable("gui.melmelix.bar.have", have);
        g.drawCenteredString(font, haveText, left + WIDTH / 2, fy + 16,
                warning != null && ticks < warningUntil ? RED : GREY);

        // Widgets are drawn after the panel fill so the buttons appear on top of it.
        super.render(g, mouseX, mouseY, partial);

        // Why "Buy" won't take is otherwise a mystery.
        if (!afford && n > 0 && buy != null && buy.isHovered()) {
            g.renderTooltip(font, Component.translatable("gui.melmelix.bar.short",
                    cost - have), mouseX, mouseY);
        }
    }

    private void arrow(GuiGraphics g, int x, int ry, String s, boolean on, boolean hover) {
        int y = ry + 5;
        int trim = DialogueColours.trim(0xB8892E);
        // Boxes that can't be used are dark and unoutlined in trim; usable ones darken further on
        // hover.
        g.fill(x, y, x + 12, y + 13, on ? (hover ? 0xC0000000 | trim : 0x70000000 | trim) : 0x30000000);
        g.renderOutline(x, y, 12, 13, on ? 0xFF000000 | trim : 0xFF3A342C);
        g.drawCenteredString(font, s, x + 6, y + 3, on ? TEXT : GREY);
    }

    private String clip(String s, int room) {
        if (font.width(s) <= room) return s;
        // Leaves room for the ".." suffix so the clipped text plus dots fits within the room.
        return font.plainSubstrByWidth(s, Math.max(0, room - font.width(".."))) + "..";
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the world ticking while the menu is open, which is why tick() rechecks emeralds.
        return false;
    }
}
