package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;
import com.melmelix.quest.NpcBook;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Quest Book's NPCs page: a grid of character portraits. Met characters are framed in gold; unmet ones show
 * as dark silhouettes. A met portrait can be clicked to open its detail page: portrait, name, location and
 * description.
 */
final class NpcSection {

    /**
     * Each cell is CELL pixels wide. Borders and hit areas cover CELL-1, leaving a one-pixel gap
     * between neighbours.
     */
    private static final int CELL = 26;
    private static final int COLS = 4; // portraits per row

    /**
     * One slot per NPC, refilled on every render with the cell's top-left corner. A slot is null
     * when the mouse was outside the page, so hit() finds nothing.
     */
    private final int[][] cells = new int[NpcBook.Npc.values().length][];

    /** The face texture for an NPC portrait. */
    static ResourceLocation head(NpcBook.Npc npc) {
        return MelmeLixMod.id("textures/gui/quest_book/npc/" + npc.id() + ".png");
    }

    /** The character's display name. */
    static Component name(NpcBook.Npc npc) {
        return Component.translatable("questbook.melmelix.npc." + npc.id());
    }

    int render(GuiGraphics g, Font font, int x0, int x1, int y, int mx, int my, boolean mouseIn, List<Component>[] tip) {
        int top = y;
        Component head = Component.translatable("questbook.melmelix.npcs");
        g.drawString(font, head, (x0 + x1) / 2 - font.width(head) / 2, y, 0x3B2A1A, false);
        g.fill(x0 + 6, y + 11, x1 - 6, y + 12, 0x807A6650);
        y += 20;
        // Centres the grid. For example, a page 150 wide leaves (150-104)/2 = 23 pixels each side.
        int gx = x0 + (x1 - x0 - COLS * CELL) / 2;

        NpcBook.Npc[] all = NpcBook.Npc.shown();
        for (int i = 0; i < all.length; i++) {
            NpcBook.Npc npc = all[i];
            int cx = gx + (i % COLS) * CELL;
            // Rows are CELL+2 apart, two pixels more than columns.
            int cy = y + (i / COLS) * (CELL + 2);
            cells[i] = mouseIn ? new int[] {cx, cy} : null;
            boolean met = QuestBookClient.npcMet(npc);
            boolean hover = mouseIn && mx >= cx && mx < cx + CELL - 1 && my >= cy && my < cy + CELL - 1;
            // Border + parchment backing (gold if met, faint if not; brighter on hover).
            g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0xFF000000 | (met ? (hover ? 0xB07A08 : 0x8C6A3A) : 0x5A4A38));
            g.fill(cx + 1, cy + 1, cx + CELL - 2, cy + CELL - 2, 0xFF000000 | (met ? 0xE8D9AE : 0xC9B892));
            RenderSystem.enableBlend();
            // The shader colour stays set until the reset below; without that reset, every later
            // draw would be darkened too.
            if (!met) RenderSystem.setShaderColor(0.10F, 0.07F, 0.05F, 1.0F); // dark silhouette for the unmet
            g.blit(head(npc), cx + 1, cy + 1, 0.0F, 0.0F, 24, 24, 24, 24);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            // tip[0] is the caller's tooltip slot. Unmet NPCs show "???" so the name stays hidden.
            if (hover) tip[0] = met
                ? List.of(name(npc).copy().withStyle(net.minecraft.ChatFormatting.GOLD),
                          Component.translatable("abilitybook.melmelix.open").withStyle(net.minecraft.ChatFormatting.GRAY))
                : List.of(
                   Component.literal("???").withStyle(net.minecraft.ChatFormatting.GRAY),
                   Component.translatable("questbook.melmelix.npc.unmet").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        // Ceiling division, so 9 NPCs take 3 rows. The return is the height used: 20 + rows·28.
        int rows = (all.length + COLS - 1) / COLS;
        return y + rows * (CELL + 2) - top;
    }

    /** The NPC portrait under (mx,my), only ones already met — the silhouettes aren't clickable. */
    NpcBook.Npc hit(int mx, int my) {
        NpcBook.Npc[] all = NpcBook.Npc.shown();
        for (int i = 0; i < all.length; i++) {
            int[] c = cells[i];
            // Met-ness is checked again, so a recorded silhouette cell still never counts as a
            // hit.
            if (c != null && mx >= c[0] && mx < c[0] + CELL - 1 && my >= c[1] && my < c[1] + CELL - 1 && QuestBookClient.npcMet(all[i])) return all[i];
        }
        return null;
    }

    /**
     * The NPC view page: back chevron, the big head, name, location, and description — rendered inside the
     * ledger's inner area ({@code x0..x1}, {@code y0..y1}). {@code backHit} is the chevron's bounds.
     */
    void renderDetail(GuiGraphics g, Font font, NpcBook.Npc npc, int x0, int x1, int y0, int y1, int mx, int my) {
        // Uses the same bounds as the click test, so the hover highlight and the click always
        // agree.
        boolean back = backHit(x0, y0, mx, my);
        g.drawString(font, "‹", x0 + 2, y0, back ? 0xB07A08 : 0x7A6650, false);
        Component head = name(npc);
        g.drawString(font, head, (x0 + x1) / 2 - font.width(head) / 2, y0, 0x3B2A1A, false);
        g.fill(x0 + 6, y0 + 11, x1 - 6, y0 + 12, 0x807A6650);

        // Big portrait, centred, framed.
        int cx = (x0 + x1) / 2;
        int y = y0 + 16;
        g.fill(cx - 25, y, cx + 25, y + 50, 0xFF8C6A3A);
        g.fill(cx - 24, y + 1, cx + 24, y + 49, 0xFFE8D9AE);
        RenderSystem.enableBlend();
        g.blit(head(npc), cx - 24, y + 1, 0.0F, 0.0F, 48, 48, 48, 48);
        RenderSystem.disableBlend();
        y += 56;

        // Location (bold label), then the description.
        y = text(g, font, Component.translatable("questbook.melmelix.npc.location").withStyle(ChatFormatting.BOLD)
            .append(Component.literal(" ").withStyle(ChatFormatting.RESET))
            .append(Component.translatable("questbook.melmelix.npc." + npc.id() + ".location").withStyle(ChatFormatting.RESET)),
            x0, x1, y, y1, 0x3B2A1A);
        // The description starts two pixels below the location and shares the same page foot.
        text(g, font, Component.translatable("questbook.melmelix.npc." + npc.id() + ".desc"), x0, x1, y + 2, y1, 0x7A6650);
    }

    /** Whether (mx,my) is on the view page's back chevron, for the {@code x0,y0} the page was laid out at. */
    boolean backHit(int x0, int y0, int mx, int my) {
        return mx >= x0 && mx < x0 + 12 && my >= y0 && my < y0 + 10;
    }

    /**
     * Word-wrapped text, drawn smaller, from {@code y} down to the page foot {@code foot} — it stops at the first
     * row that would run past it so it never spills off the page. Returns the Y below it.
     */
    private static int text(GuiGraphics g, Font font, Component text, int x0, int x1, int y, int foot, int color) {
        float k = 0.75F;
        // The width is divided by k so the scaled lines fill x0..x1. For example, 120 pixels wraps
        // at 160.
        List<FormattedCharSequence> lines = font.split(text, (int) ((x1 - x0) / k));
        g.pose().pushPose();
        g.pose().translate(x0, y, 0.0F);
        g.pose().scale(k, k, 1.0F);
        int n = 0;
        for (FormattedCharSequence line : lines) {
            // Compared in page coordinates, where each scaled row is 9·0.75 = 6.75 pixels.
            if (y + (n + 1) * 9 * k > foot) break; // would overflow the page
            g.drawString(font, line, 0, n * 9, color, false);
            n++;
        }
        g.pose().popPose();
        // Rounded up so text below never overlaps: 3 rows give 20.25, which becomes 21.
        return y + (int) Math.ceil(n * 9 * k);
    }
}
