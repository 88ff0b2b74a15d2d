/*
 * Shows the first editor screen, where the player picks a forge; picking one opens
 * RecipeListScreen for it. init asks ForgeEditClient for a fresh table and builds the two forge
 * buttons and Back. tick re-reads edit permission each tick, so the forge buttons enable or
 * disable as permission changes. Closing returns to the screen that opened this one.
 */
package com.melmelix.client.forgeedit;

import com.melmelix.forge.recipes.ForgeRecipe;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** First step of the editor: Asgard or Nidavellir. */
public class ForgePickScreen extends Screen {
    private final Screen parent;
    private Button asgard;
    private Button nidavellir;

    public ForgePickScreen(Screen parent) {
        super(EditorUi.tr("title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The request runs on every init, including a resize, so the recipe list has a current
        // table by the time a forge is chosen.
        ForgeEditClient.request();
        int cx = width / 2;
        // Buttons sit a little above the vertical middle, but never above y 50, which keeps them
        // clear of the title and separator. render recomputes the same y to place the prompt and
        // the warning.
        int y = Math.max(50, height / 2 - 40);
        asgard = addRenderableWidget(Button.builder(EditorUi.forgeName(ForgeRecipe.Forge.ASGARD),
                        b -> open(ForgeRecipe.Forge.ASGARD))
                .bounds(cx - 110, y, 220, 20)
                .tooltip(Tooltip.create(EditorUi.tr("forge.asgard.tooltip")))
                .build());
        nidavellir = addRenderableWidget(Button.builder(EditorUi.forgeName(ForgeRecipe.Forge.NIDAVELLIR),
                        b -> open(ForgeRecipe.Forge.NIDAVELLIR))
                .bounds(cx - 110, y + 28, 220, 20)
                .tooltip(Tooltip.create(EditorUi.tr("forge.nidavellir.tooltip")))
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose())
                .bounds(cx - 100, height - 28, 200, 20)
                .build());
        update();
    }

    private void open(ForgeRecipe.Forge forge) {
        // The permission check repeats here because a click can arrive before the next tick has
        // updated the buttons' active flags.
        if (ForgeEditClient.mayEdit()) {
            minecraft.setScreen(new RecipeListScreen(this, forge));
        }
    }

    private void update() {
        boolean may = ForgeEditClient.mayEdit();
        // The guard covers any call made before init has created the buttons. Both buttons are
        // created together, so checking one is enough.
        if (asgard != null) {
            asgard.active = may;
            nidavellir.active = may;
        }
    }

    @Override
    public void tick() {
        update();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // An opaque black fill replaces the default screen background.
        graphics.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int w = Math.min(width - 40, 360);
        int left = (width - w) / 2;
        graphics.drawCenteredString(font, title, width / 2, 12, EditorUi.TEXT);
        graphics.fill(left, 26, left + w, 27, EditorUi.SECTION_LINE);

        int y = Math.max(50, height / 2 - 40);
        graphics.drawCenteredString(font, EditorUi.tr("pick"), width / 2, y - 16, EditorUi.GREY);
        if (!ForgeEditClient.mayEdit()) {
            graphics.drawCenteredString(font,
                    Component.translatable("option.melmelix.operator_only")
                            .withStyle(ChatFormatting.RED),
                    width / 2, y + 60, EditorUi.RED);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
