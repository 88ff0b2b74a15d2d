/*
 * Lists one forge's recipes from ForgeEditClient's synced table and lets the operator select one
 * through a checkbox column. From here the operator can open RecipeEditScreen for a new or
 * existing recipe, or delete the selection or reset the whole forge after a ConfirmScreen. rows is
 * a local copy that refresh reloads only when ForgeEditClient.version() differs from seen. update
 * then sets button states from permission, receipt of the table and the selection. Edits are sent
 * with ForgeEditClient.send and show up here only as a new table version with a status.
 */
package com.melmelix.client.forgeedit;

import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.network.ForgeRecipeEditPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A scrollable list of one forge's recipes. Clicking a row edits it; the
 * checkbox column selects it for deletion.
 */
public class RecipeListScreen extends Screen {
    /**
     * Row height in pixels, shared by drawing, hit testing and scroll bounds. For example, row 3
     * starts 78 pixels into the list content.
     */
    private static final int ROW_H = 26;
    private static final int BOX = 9;

    private final Screen parent;
    private final ForgeRecipe.Forge forge;
    private final List<ForgeRecipe> rows = new ArrayList<>();
    /**
     * -1 differs from any version the client counts up from zero, so the next refresh reloads
     * rows.
     */
    private int seen = -1;
    /**
     * Id of the selected recipe, or null. refresh clears it once the recipe is no longer in the
     * table.
     */
    private String selected;

    private int left;
    private int contentW;
    private int listTop;
    private int listBottom;
    /**
     * Pixel offset into the list content, kept between 0 and maxScroll by clampScroll.
     */
    private double scroll;
    private boolean draggingBar;

    private Button add;
    private Button delete;
    private Button reset;

    public RecipeListScreen(Screen parent, ForgeRecipe.Forge forge) {
        super(EditorUi.tr("list.title", EditorUi.forgeName(forge)));
        this.parent = parent;
        this.forge = forge;
    }

    /** Selects a row and scrolls it into view. */
    void focus(String id) {
        // selected must be set before refresh, because refresh drops a selection whose id is
        // absent from the reloaded rows.
        selected = id;
        refresh();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(id)) {
                // The scroll moves as little as possible. A row above the view becomes the top
                // row, and a row below it becomes the bottom row. For example, with a view of 200
                // and a row top of 260 at scroll 0, scroll becomes 260 + 26 - 200 = 86.
                double top = i * (double) ROW_H;
                double view = listBottom - listTop;
                if (top < scroll) {
                    scroll = top;
                } else if (top + ROW_H > scroll + view) {
                    scroll = top + ROW_H - view;
                }
            }
        }
        clampScroll();
    }

    @Override
    protected void init() {
        contentW = Math.min(width - 40, 420);
        left = (width - contentW) / 2;
        listTop = 46;
        // listBottom stays at least one row below listTop, so a very short window still shows one
        // row. With a height of 300, listBottom is 254.
        listBottom = Math.max(listTop + ROW_H, height - 46);

        // Action buttons sit above the list; the bottom bar holds Back only.
        int by = 21;
        add = addRenderableWidget(Button.builder(EditorUi.tr("list.add"), b -> addRecipe())
                .bounds(left, by, 70, 20)
                .tooltip(Tooltip.create(EditorUi.tr("list.add.tooltip")))
                .build());
        delete = addRenderableWidget(Button.builder(EditorUi.tr("list.delete"), b -> deleteSelected())
                .bounds(left + 74, by, 70, 20)
                .build());
        reset = addRenderableWidget(Button.builder(EditorUi.tr("list.reset_all"), b -> resetForge())
                .bounds(left + contentW - 90, by, 90, 20)
                .tooltip(Tooltip.create(EditorUi.tr("list.reset_all.tooltip",
                        EditorUi.forgeName(forge))))
                .build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20)
                .build());
        // Resetting seen makes refresh reload rows after a resize, even when the table version has
        // not changed.
        seen = -1;
        refresh();
    }

    /** Re-reads the synced table whenever it has changed under us. */
    private void refresh() {
        if (seen == ForgeEditClient.version()) {
            return;
        }
        seen = ForgeEditClient.version();
        rows.clear();
        rows.addAll(ForgeEditClient.of(forge));
        // The selection is dropped when its recipe is gone from the new table, for example after
        // the server confirms a delete.
        if (selected != null && rows.stream().noneMatch(r -> r.id().equals(selected))) {
            selected = null;
        }
        clampScroll();
    }

    private ForgeRecipe selectedRecipe() {
        for (ForgeRecipe recipe : rows) {
            if (recipe.id().equals(selected)) {
                return recipe;
            }
        }
        return null;
    }

    private void update() {
        // Editing needs both operator permission and a table received on a live connection.
        boolean may = ForgeEditClient.mayEdit() && ForgeEditClient.received();
        if (add == null) {
            return;
        }
        // Adding is refused once this forge has 64 recipes.
        add.active = may && rows.size() < 64;
        delete.active = may && selectedRecipe() != null;
        reset.active = may;
        ForgeRecipe sel = selectedRecipe();
        delete.setTooltip(Tooltip.create(sel == null
                ? EditorUi.tr("list.delete.none")
                : EditorUi.tr("list.delete.tooltip", name(sel))));
    }

    @Override
    public void tick() {
        refresh();
        update();
        // Closes once permission is gone and there is no connection, as after leaving a server.
        if (!ForgeEditClient.mayEdit() && minecraft != null && minecraft.getConnection() == null) {
            onClose();
        }
    }

    private void addRecipe() {
        if (ForgeEditClient.mayEdit()) {
            // A null recipe tells RecipeEditScreen to create a new one.
            minecraft.setScreen(new RecipeEditScreen(this, forge, null));
        }
    }

    private void edit(ForgeRecipe recipe) {
        if (ForgeEditClient.mayEdit()) {
            minecraft.setScreen(new RecipeEditScreen(this, forge, recipe));
        }
    }

    private void deleteSelected() {
        ForgeRecipe recipe = selectedRecipe();
        if (recipe == null || !ForgeEditClient.mayEdit()) {
            return;
        }
        // ConfirmScreen replaces this screen. Capturing this lets the callback return to the same
        // instance, with its scroll and selection, whatever the answer.
        Screen back = this;
        Component message = ForgeRecipes.builtin(recipe.id())
                ? EditorUi.tr("confirm.delete.builtin")
                : EditorUi.tr("confirm.delete.custom");
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // Only the recipe id and the forge ordinal are sent, with no recipe body. The list
                // changes when the server's new table arrives, not here.
                ForgeEditClient.send(new ForgeRecipeEditPayload(
                        2, recipe.id(), forge.ordinal(), null));
                selected = null;
            }
            minecraft.setScreen(back);
        }, EditorUi.tr("confirm.delete.title", name(recipe))
                .copy().withStyle(ChatFormatting.GOLD), message));
    }

    private void resetForge() {
        if (!ForgeEditClient.mayEdit()) {
            return;
        }
        Screen back = this;
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // The empty id means the edit targets the whole forge rather than one recipe.
                ForgeEditClient.send(new ForgeRecipeEditPayload(
                        3, "", forge.ordinal(), null));
                selected = null;
                // After a reset the scroll returns to the top, because the row count may change
                // entirely.
                scroll = 0;
            }
            minecraft.setScreen(back);
        }, EditorUi.tr("confirm.reset_all.title", EditorUi.forgeName(forge))
                .copy().withStyle(ChatFormatting.GOLD), EditorUi.tr("confirm.reset_all.message")));
    }

    /** The output's name, or the raw id for recipes that no longer resolve. */
    private static Component name(ForgeRecipe recipe) {
        Item item = ForgeRecipe.item(recipe.output());
        if (item == null) {
            // An unresolved output shows its raw output id, or the recipe id when the output
            // string is empty.
            return Component.literal(recipe.output().isEmpty() ? recipe.id() : recipe.output());
        }
        // The Cosmi Rod is listed under its forge menu name.
        if ("cosmi_rod".equals(recipe.id())) {
            return Component.translatable("gui.melmelix.forge_menu.mend_cosmi_rod");
        }
        return new ItemStack(item).getHoverName();
    }

    private int maxScroll() {
        // Total content height minus the visible height, floored at zero. For example, 10 rows
        // (260 px) in a 200 px view give 60.
        return Math.max(0, rows.size() * ROW_H - (listBottom - listTop));
    }

    private void clampScroll() {
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /** The row under a point. */
    private int rowAt(double mx, double my) {
        if (mx < left || mx >= left + contentW || my < listTop || my >= listBottom) {
            return -1;
        }
        // The row index comes from the offset into the content. With the pointer 40 px below
        // listTop and a scroll of 30, (40 + 30) / 26 gives row 2.
        int i = (int) ((my - listTop + scroll) / ROW_H);
        return i >= 0 && i < rows.size() ? i : -1;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        refresh();
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, title, width / 2, 7, EditorUi.TEXT);
        graphics.fill(left, listTop - 3, left + contentW, listTop - 2, EditorUi.SECTION_LINE);
        graphics.fill(left, listBottom + 1, left + contentW, listBottom + 2, EditorUi.SECTION_LINE);

        int hovered = rowAt(mouseX, mouseY);
        // The scissor clips rows that are only partly scrolled into view to the list area.
        graphics.enableScissor(0, listTop, width, listBottom);
        for (int i = 0; i < rows.size(); i++) {
            int top = listTop + i * ROW_H - (int) scroll;
            // Rows wholly outside the view are skipped, not drawn and clipped.
            if (top + ROW_H <= listTop || top >= listBottom) {
                continue;
            }
            renderRow(graphics, rows.get(i), top, i == hovered, mouseX);
        }
        if (rows.isEmpty()) {
            // An empty list shows "waiting" until a table has been received, and "empty" only
            // after that.
            graphics.drawCenteredString(font,
                    ForgeEditClient.received() ? EditorUi.tr("list.empty")
                            : EditorUi.tr("waiting"),
                    width / 2, listTop + 12, EditorUi.GREY);
        }
        graphics.disableScissor();
        renderScrollbar(graphics);

        String status = ForgeEditClient.status();
        // A server answer stays visible for 6000 ms. It is treated as a translation key and shown
        // in green when the key ends in saved, deleted or reset, otherwise in red.
        if (!status.isEmpty() && ForgeEditClient.statusAge() < 6000) {
            boolean ok = status.endsWith(".saved") || status.endsWith(".deleted")
                    || status.endsWith(".reset");
            graphics.drawCenteredString(font, Component.translatable(status),
                    width / 2, listBottom + 6, ok ? EditorUi.GREEN : EditorUi.RED);
        } else {
            graphics.drawCenteredString(font, EditorUi.tr("list.hint"),
                    width / 2, listBottom + 6, EditorUi.DARK);
        }

        if (hovered >= 0) {
            ForgeRecipe recipe = rows.get(hovered);
            List<Component> tip = new ArrayList<>();
            tip.add(name(recipe));
            for (ForgeRecipe.Cost cost : recipe.costs()) {
                Item item = ForgeRecipe.item(cost.item());
                tip.add(Component.literal(cost.count() + "× ")
                        .append(item == null ? Component.literal(cost.item()).withStyle(ChatFormatting.RED)
                                : new ItemStack(item).getHoverName())
                        .withStyle(ChatFormatting.GRAY));
            }
            // The tooltip's last line depends on whether the pointer is in the 18-pixel checkbox
            // column, the same boundary mouseClicked uses.
            tip.add(EditorUi.tr(mouseX < left + 18 ? "list.tip.select" : "list.tip.edit")
                    .copy().withStyle(ChatFormatting.DARK_GRAY));
            graphics.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    private void renderRow(GuiGraphics graphics, ForgeRecipe recipe, int top, boolean hovered,
                           int mouseX) {
        boolean sel = recipe.id().equals(selected);
        if (sel) {
            graphics.fill(left, top, left + contentW, top + ROW_H - 1, EditorUi.SELECTED);
        } else if (hovered) {
            graphics.fill(left, top, left + contentW, top + ROW_H - 1, EditorUi.HOVER);
        }

        // Checkbox: selects the recipe for deletion
        int bx = left + 4;
        // The checkbox is centred vertically: (26 - 9) / 2 puts it 8 px below the row top.
        int by = top + (ROW_H - BOX) / 2;
        graphics.renderOutline(bx, by, BOX, BOX, hovered && mouseX < left + 18 ? EditorUi.TEXT : EditorUi.GREY);
        if (sel) {
            graphics.fill(bx + 2, by + 2, bx + BOX - 2, by + BOX - 2, EditorUi.TEXT);
        }

        Item item = ForgeRecipe.item(recipe.output());
        // resolvable alone decides the red colouring and the "unknown" cost line. The icon depends
        // only on whether the output item resolves.
        boolean known = recipe.resolvable();
        if (item != null) {
            graphics.renderItem(new ItemStack(item), left + 18, top + 5);
        }

        int textX = left + 38;
        // Tags and counters land on the right; text gets what is left of them.
        String tag = EditorUi.tr(ForgeRecipes.builtin(recipe.id()) ? "list.builtin"
                : "list.custom").getString();
        int tagW = font.width(tag);
        graphics.drawString(font, tag, left + contentW - tagW - 4, top + 4, EditorUi.GREY);
        if (recipe.needsWorthiness()) {
            String worth = EditorUi.tr("list.worthiness", recipe.worthiness()).getString();
            graphics.drawString(font, worth,
                    left + contentW - font.width(worth) - 4, top + 15, EditorUi.GREY);
        }
        // Text width left after the 38 px text offset, a right column the width of the tag or at
        // least 60 px, and 10 px of padding. For example, contentW 420 with a 40 px tag leaves 420
        // - 38 - 60 - 10 = 312.
        int room = contentW - (textX - left) - Math.max(tagW, 60) - 10;

        String name = name(recipe).getString();
        // The count prefix appears only for outputs of more than one item.
        if (recipe.count() > 1) {
            name = recipe.count() + "× " + name;
        }
        graphics.drawString(font, EditorUi.fit(font, name, room), textX, top + 4,
                known ? EditorUi.TEXT : EditorUi.RED);
        String cost = known ? EditorUi.summary(recipe) : EditorUi.tr("list.unknown").getString();
        graphics.drawString(font, EditorUi.fit(font, cost, room), textX, top + 15,
                known ? EditorUi.GREY : EditorUi.RED);

        graphics.fill(left, top + ROW_H - 1, left + contentW, top + ROW_H, EditorUi.LINE);
    }

    private int barX() {
        return left + contentW + 6;
    }

    private int thumbH() {
        int view = listBottom - listTop;
        // The thumb is sized by the ratio of view to content and clamped to between 16 px and the
        // full view. For example, view 200 and content 520 give 40000 / 520 = 76.
        return Mth.clamp(view * view / Math.max(1, rows.size() * ROW_H), 16, view);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        int x = barX();
        int view = listBottom - listTop;
        int th = thumbH();
        // Maps scroll from 0 to max linearly onto thumb positions from listTop to listBottom minus
        // the thumb height.
        int ty = listTop + (int) ((view - th) * (scroll / max));
        graphics.fill(x, listTop, x + 3, listBottom, 0x33FFFFFF);
        graphics.fill(x, ty, x + 3, ty + th, draggingBar ? 0xFFFFFFFF : 0xFFC6C6C6);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so the buttons above the list take priority.
        if (super.mouseClicked(mx, my, button)) {
            return true;
        }
        // The scrollbar's hit area extends 2 px past each side of the 3 px bar, which makes it
        // easier to grab.
        if (button == 0 && maxScroll() > 0 && mx >= barX() - 2 && mx < barX() + 5
                && my >= listTop && my < listBottom) {
            draggingBar = true;
            return true;
        }
        int i = rowAt(mx, my);
        if (i >= 0 && button == 0) {
            ForgeRecipe recipe = rows.get(i);
            playClick();
            if (mx < left + 18) {
                // checkbox column: toggles only, never opens the editor
                selected = recipe.id().equals(selected) ? null : recipe.id();
                update();
            } else {
                // A click elsewhere selects the row and opens the editor, so the row is still
                // selected when the operator returns.
                selected = recipe.id();
                edit(recipe);
            }
            return true;
        }
        return false;
    }

    private void playClick() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            int room = listBottom - listTop - thumbH();
            if (room > 0) {
                // Converts thumb movement to content movement by the ratio of maxScroll to thumb
                // travel. For example, with max 60 and travel 124, dragging 1 px scrolls about
                // 0.48 px.
                scroll += dy * maxScroll() / room;
                clampScroll();
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (maxScroll() > 0) {
            // Each wheel notch moves 18 px. A positive scrollY (wheel up) lowers the offset,
            // moving toward the top.
            scroll -= scrollY * 18.0;
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
