/*
 * Shows a forging menu built from one payload of offers, with one offer selected at a time and a
 * count of how many times to craft it. The selection index and the requested count are the
 * screen's own state. The arrow buttons, keys, scroll wheel and slider only change that state.
 * Each change then goes through updateForge, which sets the Forge button's label and whether it
 * can be pressed. The button can be pressed only when nothing has been sent yet, the offer is
 * worthy and the player can pay for the count. Pressing Forge sends one request carrying the
 * entity id, the offer id and the clamped count, then closes the screen. The game keeps running
 * while the menu is open, and the world behind it is not dimmed.
 */
package com.melmelix.client;

import com.melmelix.forge.ForgeMenu;
import com.melmelix.network.ForgeMenuPayload;
import com.melmelix.network.ForgeRequestPayload;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.worthy.Worthiness;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The forging menu: a header, one large rotating preview of the selected
 * offer with buttons to cycle through the offers, then its recipe, a quantity
 * slider when it can be crafted more than once, and a Forge button.
 */
public class ForgeMenuScreen extends Screen {

    /**
     * Panel width in pixels; left() centres a panel of this width on the screen.
     */
    private static final int WIDTH = 380;
    private static final int PREVIEW = 64;        // the big rotating render
    private static final int ROW = 18;            // one row of recipe entries

    /**
     * ARGB colours with full alpha, so they can be passed to fill and drawString as they are.
     */
    private static final int GOLD = 0xFFE8C468;
    private static final int TEXT = 0xFFEDE6DA;
    private static final int GREEN = 0xFF7BE07B;
    private static final int RED = 0xFFFF6A5A;

    private static final int SLIDER_ROW = 16;     // strip under the item name
    private static final int SLIDER_W = 180;      // the quantity drag scrub

    /**
     * Fixed for the life of the screen; layout and drawing read its offers list again on every
     * call.
     */
    private final ForgeMenuPayload menu;
    /**
     * Never wrapped on write. offer() wraps it with floorMod, so negative values work: index -1
     * with three offers selects offers.get(2).
     */
    private int index;
    private Button forge;

    /** How many the player wants to craft at once -- see {@link ForgeMenu}. */
    private int crafts = 1;
    /**
     * True from a left click on the slider until the left button is released; it mutes the step
     * click and hides the slider tooltip.
     */
    private boolean dragging;

    /** Set the moment an order is sent, so smashing the button cannot queue it
     *  twice. */
    private boolean sent;

    /**
     * The speaker component becomes the screen title and is also drawn as the panel header.
     */
    public ForgeMenuScreen(ForgeMenuPayload menu) {
        super(menu.speaker());
        this.menu = menu;
    }

    public static void open(ForgeMenuPayload menu) {
        Minecraft.getInstance().setScreen(new ForgeMenuScreen(menu));
    }

    /**
     * Returns null when there are no offers, and every caller checks for that before use.
     */
    private ForgeMenu.Offer offer() {
        List<ForgeMenu.Offer> offers = menu.offers();
        return offers.isEmpty() ? null : offers.get(Math.floorMod(index, offers.size()));
    }

    // --- layout ---------------------------------------------------------

    private static int columns(ForgeMenu.Offer o) {
        // Spread a long list over three columns so it stays short and never runs
        // off the edge of the panel.
        return o.cost().size() <= 4 ? 2 : 3;
    }

    /**
     * Takes the largest row count across all offers, not just the selected one, so the panel keeps
     * its height while cycling. For example, 7 costs use 3 columns and need (7+2)/3 = 3 rows.
     */
    private int rows() {
        int rows = 1;
        for (ForgeMenu.Offer o : menu.offers())
            rows = Math.max(rows, (o.cost().size() + columns(o) - 1) / columns(o));
        return rows;
    }

    /**
     * The final 20 + 10 are the Forge and Cancel row, which init places at panelHeight() - 30.
     */
    private int panelHeight() {
        // Grows with however many rows the longest recipe needs, so a tall
        // recipe shows all of its amounts.
        return 18 + PREVIEW + 3 + 9 + sliderRow() + 14 + rows() * ROW + 8 + 20 + 10;
    }

    /** The quantity strip takes room only when some offer can be crafted more
     *  than once. */
    private int sliderRow() {
        // Scans every offer, so the strip's space is reserved for the whole menu even when the
        // selected offer allows only one craft.
        for (ForgeMenu.Offer o : menu.offers()) {
            if (o.maxCrafts() > 1) return SLIDER_ROW;
        }
        return 0;
    }

    /** The count clamped to the offer's cap, so switching offers cannot leave
     *  a count it does not allow. */
    private int crafts(ForgeMenu.Offer o) {
        // The stored count may be larger than this offer allows. For example, a stored count of 10
        // with maxCrafts 4 gives 4, and maxCrafts 0 still gives 1.
        return o == null ? 1 : Math.max(1, Math.min(o.maxCrafts(), crafts));
    }

    /**
     * The number of items one craft yields, at least 1. The slider label multiplies it by the
     * count: a result stack of 4 with 3 crafts shows 12.
     */
    private static int perCraft(ForgeMenu.Offer o) {
        return Math.max(1, o.result().getCount());
    }

    private void setCrafts(int n) {
        // Bounded on every write.
        ForgeMenu.Offer o = offer();
        // With no offer the cap is 1, so the count falls back to one.
        int max = o == null ? 1 : o.maxCrafts();
        // Kept so the click sound plays only when clamping actually changed the value.
        int was = crafts;
        crafts = Math.max(1, Math.min(max, n));
        // A click per step, except while the slider is being dragged.
        if (crafts != was && !dragging)
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.15f));
        updateForge(); // the button's availability tracks the count
    }

    /**
     * Centred, then moved 14 px left to leave room for the quantity label drawn to the right of
     * the track.
     */
    private int sliderX() { return left() + WIDTH / 2 - SLIDER_W / 2 - 14; }
    /**
     * Below the item name line, which render draws at top + 18 + PREVIEW + 3, plus 13 for that
     * line and a 4 px gap.
     */
    private int sliderY() { return top() + 18 + PREVIEW + 3 + 13 + 4; }

    private boolean overSlider(double mx, double my) {
        int x = sliderX(), y = sliderY();
        // The hit area is padded 4 px on each side and runs from 3 px above the 8 px track to 3 px
        // below it, which makes the thin strip easier to grab.
        return mx >= x - 4 && mx < x + SLIDER_W + 4 && my >= y - 3 && my < y + 11;
    }

    private void slideTo(double mx) {
        ForgeMenu.Offer o = offer();
        if (o == null || o.maxCrafts() <= 1) return;
        // Converts the mouse x into a 0..1 fraction and rounds it to the nearest step. With
        // maxCrafts 5 and the mouse 90 px into the track, f = 0.5 and the count becomes 1 +
        // round(2.0) = 3.
        double f = Math.max(0d, Math.min(1d, (mx - sliderX()) / (double) SLIDER_W));
        setCrafts(1 + (int) Math.round(f * (o.maxCrafts() - 1)));
    }

    private int left() { return (width - WIDTH) / 2; }
    /**
     * Anchors the panel 40 px above the bottom of the screen, but never closer than 4 px to the
     * top.
     */
    private int top() { return Math.max(4, height - 40 - panelHeight()); }

    // --- widgets ---------------------------------------------------------

    @Override
    protected void init() {
        // Widget positions are computed here from the current panel origin, so they are fixed when
        // the widgets are created.
        int left = left(), top = top();

        addRenderableWidget(Button.builder(Component.literal("x"), b -> onClose())
                .bounds(left + WIDTH - 16, top + 4, 12, 12)
                .tooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable("gui.melmelix.close"))).build());
        int cx = left + WIDTH / 2, py = top + 18 + PREVIEW / 2;
        // The arrows are disabled when there is only one offer; the A/D and arrow keys in
        // keyPressed call cycle without this check.
        boolean several = menu.offers().size() > 1;
        Button prev = addRenderableWidget(Button.builder(Component.literal("‹"), b -> cycle(-1))
                .bounds(cx - PREVIEW / 2 - 28, py - 10, 20, 20).build());
        Button next = addRenderableWidget(Button.builder(Component.literal("›"), b -> cycle(1))
                .bounds(cx + PREVIEW / 2 + 8, py - 10, 20, 20).build());
        prev.active = several; next.active = several;

        int by = top + panelHeight() - 30;
        // Kept in a field so updateForge can change its label and active state later.
        forge = addRenderableWidget(Button.builder(
                Component.translatable("gui.melmelix.forge_menu.forge"), b -> forge())
                .bounds(cx - 130, by, 120, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("gui.melmelix.forge_menu.cancel"), b -> onClose())
                .bounds(cx + 10, by, 120, 20).build());
        // Runs after forge is assigned, because updateForge returns early while the field is still
        // null.
        updateForge();
    }

    private void cycle(int by) {
        index += by;
        // Each newly selected offer starts at one.
        crafts = 1;
        // Cancels any drag in progress, so the new offer's count is not dragged on from the old
        // one.
        dragging = false;
        updateForge();
    }

    /**
     * Called from init, tick, cycle and setCrafts, so the button always reflects the latest count,
     * offer and inventory.
     */
    private void updateForge() {
        ForgeMenu.Offer o = offer();
        Minecraft mc = Minecraft.getInstance();
        if (forge == null) return;
        if (o == null || mc.player == null) { forge.active = false; return; }
        // Offers whose result is a CosmiRodItem get the mend label instead of forge.
        forge.setMessage(Component.translatable(mends(o)
                ? "gui.melmelix.forge_menu.mend" : "gui.melmelix.forge_menu.forge"));
        // Creative takes nothing, so it has nothing to run short of.
        boolean creative = mc.player.getAbilities().instabuild;
        // Affordability is checked against the clamped count, so raising the count can disable the
        // button.
        forge.active = !sent && o.worthy()
                && (creative || ForgeMenu.affords(mc.player.getInventory(), o.cost(), crafts(o)));
    }

    private static boolean mends(ForgeMenu.Offer o) {
        return o.result().getItem() instanceof CosmiRodItem;
    }

    private void forge() {
        ForgeMenu.Offer o = offer();
        // One order, however often the button is pressed; the count travels
        // with the choice of offer.
        if (o != null && !sent) {
            // Set before sending, so a second press sends nothing and the button stays disabled.
            sent = true;
            PacketDistributor.sendToServer(new ForgeRequestPayload(menu.entityId(), o.id(), crafts(o)));
        }
        // The screen closes even when nothing was sent, for example when there is no offer.
        onClose();
    }

    // --- input and drawing ------------------------------------------------

    @Override
    public void tick() {
        // Re-evaluating every tick lets the button react to inventory changes while the menu is
        // open.
        updateForge();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) { cycle(-1); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) { cycle(1); return true; }
        ForgeMenu.Offer o = offer();
        if (o != null && o.maxCrafts() > 1 && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            // Holding Shift moves the count by 8, and setCrafts clamps the overshoot: 3 plus 8
            // with a cap of 6 gives 6.
            int step = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? 8 : 1;
            setCrafts(crafts(o) + (key == GLFW.GLFW_KEY_UP ? step : -step));
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        ForgeMenu.Offer o = offer();
        // Scrolling up (positive scrollY) raises the count and scrolling down lowers it.
        if (o != null && o.maxCrafts() > 1 && scrollY != 0) {
            int step = hasShiftDown() ? 8 : 1;
            setCrafts(crafts(o) + (scrollY > 0 ? step : -step));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        ForgeMenu.Offer o = offer();
        // Only a left click that lands on the slider's padded hit area starts a drag.
        if (button == 0 && o != null && o.maxCrafts() > 1 && overSlider(mx, my)) {
            dragging = true;
            slideTo(mx);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // The drag keeps following the mouse outside the hit area, because slideTo clamps the
        // fraction to the track's ends.
        if (dragging && button == 0) { slideTo(mx); return true; }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging && button == 0) { dragging = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No darkening: the world stays visible behind the panel.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Recomputed each frame, so drawing always matches the current screen size.
        int left = left(), top = top(), h = panelHeight();
        g.fill(left, top, left + WIDTH, top + h, 0xD0100C14); // translucent panel
        g.renderOutline(left, top, WIDTH, h, 0xFF000000 | DialogueColours.trim(0xB8892E));
        g.drawString(font, menu.speaker(), left + 10, top + 8, 0xFF000000 | DialogueColours.name(0xE8C468));

        ForgeMenu.Offer o = offer();
        Minecraft mc = Minecraft.getInstance();
        // With no offer or no player, only the header and a notice are drawn, together with the
        // widgets.
        if (o == null || mc.player == null) {
            g.drawCenteredString(font, Component.translatable("gui.melmelix.forge_menu.nothing"),
                    left + WIDTH / 2, top + 18 + PREVIEW / 2, TEXT);
            super.render(g, mouseX, mouseY, partial);
            return;
        }

        int cx = left + WIDTH / 2, py = top + 18 + PREVIEW / 2;
        // The stage: a subtle dark panel behind the preview, never bright.
        g.fill(cx - PREVIEW / 2, top + 18, cx + PREVIEW / 2, top + 18 + PREVIEW, 0x60000000);
        g.renderOutline(cx - PREVIEW / 2, top + 18, PREVIEW, PREVIEW,
                0x80000000 | DialogueColours.trim(0xB8892E));
        // The spin comes from game time plus the partial tick, at 2.5 degrees per tick. With no
        // level loaded the angle stays at 0.
        preview(g, o.result(), cx, py, 44f, (mc.level == null ? 0f : mc.level.getGameTime() + partial) * 2.5f);

        // Worthiness is shown only when it is positive, in red when the player is not worthy; a
        // second red line appears when Worthiness.clientUnlocked() is also false.
        if (o.worthiness() > 0) {
            g.drawString(font, Component.translatable("gui.melmelix.forge_menu.worthiness", o.worthiness()),
                    cx + PREVIEW / 2 + 34, py - 4, o.worthy() ? TEXT : RED);
            if (!o.worthy() && !Worthiness.clientUnlocked())
                g.drawString(font, Component.translatable("gui.melmelix.forge_menu.worthiness_locked"),
                        cx + PREVIEW / 2 + 34, py + 6, RED);
        }

        // Starts at the same base that sliderY() builds on, so the slider lines up under the name.
        int y = top + 18 + PREVIEW + 3;
        g.drawCenteredString(font, o.name(), cx, y, GOLD);
        y += 13;

        // How many this order crafts; the cost below scales with it.
        int n = crafts(o);
        boolean overSlider = false;
        if (o.maxCrafts() > 1) {
            slider(g, o, n);
            overSlider = overSlider(mouseX, mouseY);
        }
        // Advances by the reserved strip even when this offer draws no slider, keeping the rows
        // where panelHeight() expects them.
        y += sliderRow();

        g.drawCenteredString(font, Component.translatable("gui.melmelix.forge_menu.requires"), cx, y, TEXT);
        y += 13;

        // Columns are (380 - 20) / cols wide: 180 px for two columns or 120 px for three.
        int cols = columns(o), colW = (WIDTH - 20) / cols;
        Inventory inv = mc.player.getInventory();
        boolean creative = mc.player.getAbilities().instabuild;
        ItemStack hovered = null; int hoveredHave = 0, hoveredNeed = 0;
        for (int i = 0; i < o.cost().size(); i++) {
            ItemStack c = o.cost().get(i);
            int have = ForgeMenu.count(inv, c);
            int need = c.getCount() * n; // the whole order, not one reward's worth
            // In creative mode every line is drawn green, whatever the player holds.
            boolean enough = creative || have >= need;
            // Entries fill the grid row by row: with 3 columns, entry 4 goes in column 1 of row 1.
            int x = left + 10 + (i % cols) * colW;
            int ry = y + (i / cols) * ROW;

            String amount = "x" + need;
            g.drawString(font, amount, x, ry + 4, enough ? GREEN : RED);
            // Icons start after the widest amount text, the larger of "x64" and the amount at the
            // maximum count, so they do not shift while the count changes.
            int ix = x + Math.max(font.width("x64"),
                    o.maxCrafts() > 1 ? font.width("x" + c.getCount() * o.maxCrafts()) : font.width(amount)) + 4;
            g.renderItem(c.copyWithCount(1), ix, ry);
            // Clip long names to their column so two entries never run together.
            String name = c.getHoverName().getString();
            int room = colW - (ix - x) - 22;
            // The cut keeps room for the two dots added after it.
            if (font.width(name) > room) name = font.plainSubstrByWidth(name, room - font.width("..")) + "..";
            g.drawString(font, name, ix + 19, ry + 4, enough ? TEXT : RED);

            // The hover box stops 4 px short of the next column and is 16 px tall, the height of
            // an item icon.
            if (mouseX >= x && mouseX < x + colW - 4 && mouseY >= ry && mouseY < ry + 16) {
                hovered = c; hoveredHave = have; hoveredNeed = need;
            }
        }

        super.render(g, mouseX, mouseY, partial); // buttons over the content

        // An ingredient tooltip takes priority; the slider hint shows only when no ingredient is
        // hovered and no drag is in progress.
        if (hovered != null) {
            g.renderComponentTooltip(font, List.of(hovered.getHoverName(),
                    Component.translatable("gui.melmelix.forge_menu.have", hoveredHave, hoveredNeed)
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (overSlider && !dragging) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("gui.melmelix.forge_menu.quantity_hint"));
            if (n > 1)
                tip.add(Component.translatable("gui.melmelix.forge_menu.quantity_time", n)
                        .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /** The quantity strip: a track gilded to where the count stands, a grip
     *  on it, and the total. */
    private void slider(GuiGraphics g, ForgeMenu.Offer o, int n) {
        int x = sliderX(), y = sliderY(), h = 8;
        // For example, with n = 3 of 5 the fraction is 0.5, so the grip sits 90 px into the 180 px
        // track.
        float f = o.maxCrafts() <= 1 ? 0f : (n - 1f) / (o.maxCrafts() - 1f);
        int hx = x + Math.round(f * SLIDER_W);

        g.fill(x, y, x + SLIDER_W, y + h, 0x80000000);
        int trim = DialogueColours.trim(0xB8892E);
        // Max keeps the gilded fill from having negative width when the grip is at the left end.
        g.fill(x + 1, y + 1, Math.max(x + 1, hx), y + h - 1, 0xA0000000 | trim);
        g.renderOutline(x, y, SLIDER_W, h, 0xFF000000 | trim);
        // The grip is 5 px wide and stands 2 px beyond the track on every side; it turns lighter
        // while being dragged.
        g.fill(hx - 2, y - 2, hx + 3, y + h + 2, dragging ? 0xFFFFF0C0 : GOLD);
        g.renderOutline(hx - 2, y - 2, 5, h + 4, 0xFF4A3410);

        g.drawString(font, Component.translatable("gui.melmelix.forge_menu.quantity", n * perCraft(o)),
                x + SLIDER_W + 8, y, TEXT);
    }

    /** The big render: a real item, turned slowly. */
    private static void preview(GuiGraphics g, ItemStack stack, int x, int y, float size, float spin) {
        // An empty stack draws nothing and leaves the pose and lighting untouched.
        if (stack.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = g.pose();
        pose.pushPose();
        // The z offset of 150 lifts the model above the flat panel fills drawn before it.
        pose.translate(x, y, 150);
        // The negative y scale flips the model, because GUI y grows downward while model y grows
        // upward.
        pose.scale(size, -size, size);
        pose.mulPose(Axis.XP.rotationDegrees(-12f));
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        // Entity-inventory lighting applies only to this render; setupFor3DItems afterwards puts
        // the usual GUI item lighting back.
        Lighting.setupForEntityInInventory();
        // Drawn through the showcase pass of ItemIcons.
        ItemIcons.showcase(() -> {
            mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    pose, g.bufferSource(), mc.level, 0);
            // Flushing inside the callback draws the buffered geometry while the showcase pass is
            // active, not in a later batch.
            g.flush();
        });
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running, including in single player, while the menu is
        // open.
        return false;
    }
}
