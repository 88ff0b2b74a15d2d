package com.melmelix.ironman.workshop.client;

import com.melmelix.ironman.story.JournalPagePayload;
import com.melmelix.ironman.story.JournalPages;
import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The captive technician's journal drawn as an open notebook: two pages per spread, text pages
 * and workbench recipes ({@link JournalPages}), turned with the arrow keys, A/D or a click on
 * either half of the screen. Each turn is reported to the server, which keeps the spread on the
 * journal.
 */
public class CaptiveJournalScreen extends Screen {

    static final int W = 150, H = 196; // size of a single page

    private int spread;

    public CaptiveJournalScreen(int spread) {
        super(Component.translatable("item.melmelix.captive_journal"));
        this.spread = Math.max(0, Math.min(JournalPages.spreads() - 1, spread));
    }

    /** Opens the journal at {@code spread}. */
    public static void open(int spread) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new CaptiveJournalScreen(spread));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xB0000000); // keep the world visible, dimmed
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int bw = W * 2;
        int x = width / 2 - W, y = Math.max(6, (height - H) / 2);

        // A worn leather cover.
        g.fill(x - 8, y - 7, x + bw + 8, y + H + 7, 0xFF2E2418);
        g.fill(x - 6, y - 5, x + bw + 6, y + H + 5, 0xFF4A3A26);

        for (int side = 0; side < 2; side++) {
            int px = x + side * W;
            g.fill(px, y, px + W, y + H, 0xFFDCCDA6); // page
            g.fill(px + (side == 0 ? W - 3 : 0), y, px + (side == 0 ? W : 3), y + H, 0xFFBFAE84); // the spine edge
            int p = spread * 2 + side;
            if (p < JournalPages.PAGES.size()) page(g, px, y, p);
        }

        int spreads = JournalPages.spreads();
        String nav = (spread + 1) + " / " + spreads;
        g.drawString(font, nav, width / 2 - font.width(nav) / 2, y + H + 10, 0xFFD8C8A0, false);
        if (spread > 0) g.drawString(font, "<", x + 6, y + H - 12, 0xFF5A4A30, false);
        if (spread < spreads - 1) g.drawString(font, ">", x + bw - 12, y + H - 12, 0xFF5A4A30, false);
    }

    private void page(GuiGraphics g, int px, int y, int p) {
        ResourceLocation recipe = JournalPages.recipe(p);
        if (recipe != null) {
            recipe(g, px, y, recipe);
            return;
        }
        List<FormattedCharSequence> lines = font.split(Component.translatable(JournalPages.PAGES.get(p)), W - 20);
        int ty = y + 12;
        for (FormattedCharSequence line : lines) {
            // Text that doesn't fit on the page is cut off above the arrows.
            if (ty > y + H - 20) break;
            g.drawString(font, line, px + 10, ty, 0xFF2A2420, false);
            ty += 10;
        }
    }

    /** A workbench recipe sketched on the page: its name, the 3×3 grid and the result. */
    private void recipe(GuiGraphics g, int px, int y, ResourceLocation id) {
        AdvancedWorkbenchBlock.RecipeGrid grid;
        try {
            grid = AdvancedWorkbenchBlock.recipeGrid(minecraft.level, id);
        } catch (RuntimeException e) {
            // A world without the recipe leaves the page blank.
            return;
        }
        Component name = grid.result().getHoverName();
        g.drawString(font, name, px + W / 2 - font.width(name) / 2, y + 12, 0xFF4A1A10, false);
        int gx = px + 20, gy = y + 40;
        for (int i = 0; i < 9; i++) {
            int cx = gx + (i % 3) * 20, cy = gy + (i / 3) * 20;
            g.fill(cx - 1, cy - 1, cx + 17, cy + 17, 0x403A2A1A);
            ItemStack cell = grid.cells().get(i);
            if (!cell.isEmpty()) g.renderItem(cell, cx, cy);
        }
        g.drawString(font, "\u2192", gx + 66, gy + 24, 0xFF4A3A26, false);
        g.fill(gx + 83, gy + 19, gx + 101, gy + 37, 0x403A2A1A);
        g.renderItem(grid.result(), gx + 84, gy + 20);
    }

    private void turn(int d) {
        int to = Math.max(0, Math.min(JournalPages.spreads() - 1, spread + d));
        if (to != spread) {
            spread = to;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
            // The server keeps the spread on the journal and grants what the pages show.
            PacketDistributor.sendToServer(new JournalPagePayload(spread));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 263 || key == 65) { turn(-1); return true; } // KEY_LEFT, A
        if (key == 262 || key == 68) { turn(1); return true; } // KEY_RIGHT, D
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        turn(mx > width / 2.0 ? 1 : -1); // right half turns forward, left half back
        return true;
    }
}
