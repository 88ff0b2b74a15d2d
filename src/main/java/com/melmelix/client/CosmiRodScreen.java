package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.ronan.CosmiRodMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Cosmi-Rod workbench. A framed "space" window shows the rod head drawn around
 * the gem socket, tinted and pulsing with the socketed gem's colour. When the
 * rod is broken, a darkened, cracked head is drawn instead.
 */
public class CosmiRodScreen extends AbstractContainerScreen<CosmiRodMenu> {

    private static final ResourceLocation SPACE =
            MelmeLixMod.id("textures/gui/socket_space.png");

    /**
     * Window rectangle relative to the GUI origin; the space texture is blitted at exactly this
     * size, so changing WIN_W or WIN_H also changes its scale.
     */
    private static final int WIN_X = 7, WIN_Y = 16, WIN_W = 162, WIN_H = 96;

    public CosmiRodScreen(CosmiRodMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Taller than the vanilla 166 so the space window fits above the player inventory;
        // inventoryLabelY must sit below WIN_Y + WIN_H (16 + 96 = 112).
        imageWidth = 176;
        imageHeight = 210;
        titleLabelY = 5;
        inventoryLabelY = 117;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after super.render so it lands on top of slots and items.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // Animation clock: frozen under low-performance mode.
        float time = LowPerf.on() ? 0f : (System.currentTimeMillis() % 1_000_000L) / 1000f;

        // Frame.
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF000000);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + imageWidth - 2, y + 2, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 2, y + imageHeight - 2, 0xFFFFFFFF);
        g.fill(x + 2, y + imageHeight - 2, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);
        g.fill(x + imageWidth - 2, y + 2, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);

        // Deep "space" window.
        int wx = x + WIN_X, wy = y + WIN_Y;
        g.fill(wx - 1, wy - 1, wx + WIN_W + 1, wy + WIN_H + 1, 0xFF373737);
        // Starts one pixel further in than the dark border and overlaps it, leaving dark on the
        // top and left edges and white on the bottom and right, like a vanilla slot bevel.
        g.fill(wx, wy, wx + WIN_W + 1, wy + WIN_H + 1, 0xFFFFFFFF);
        g.blit(SPACE, wx, wy, 0, 0, WIN_W, WIN_H, WIN_W, WIN_H);

        // Slot 0 is taken to be the gem socket; every other slot is drawn as a plain inventory
        // slot.
        Slot socket = menu.slots.get(0);

        // The rod was destroyed: draw the whole head as broken fragments instead.
        if (menu.broken()) {
            // Slot coordinates point at the item's corner; minus one gives the 18x18 frame, and
            // plus nine gives its centre.
            int bsx = x + socket.x - 1, bsy = y + socket.y - 1;
            brokenHead(g, wx, wy, bsx + 9, bsy + 9);
            inventorySlots(g, x, y, socket);
            // Returning early skips the gem tint, the seams and the socket frame, so a broken rod
            // never shows a gem colour.
            return;
        }

        // Socketed gem's colour tints the head; -1 when the socket is empty.
        int rgb = -1;
        // Only a GemItem tints the head; any other item leaves rgb at -1 and the untinted colours
        // are used.
        if (socket.getItem().getItem() instanceof GemItem gem) rgb = gem.type().shownColor();

        int sx = x + socket.x - 1, sy = y + socket.y - 1;
        int cx = sx + 9;       // socket centre, screen space
        int cy = sy + 9;

        // --- The rod head around the socket ----------------------------------
        int hx0 = wx + 14, hx1 = wx + WIN_W - 14;      // head width
        // The head is placed relative to the socket centre, so moving the slot in the menu moves
        // the whole drawing with it.
        int hy0 = cy - 16, hy1 = cy + 4;               // top + waist line
        int stem = cx - 10, stemR = hx1 - 6;

        g.fill(hx0, hy0, hx1, hy1, 0xFF3C414B);              // upper block
        g.fill(hx0, hy0, hx1, hy0 + 2, 0xFF5A606C);          //  highlight top edge
        g.fill(stem, hy1, stemR, cy + 24, 0xFF3C414B);       // lower block
        g.fill(stemR, hy0 + 2, hx1, cy + 24, 0xFF59606B);    //  right face
        g.fill(hx0 - 4, hy0 + 2, hx0, hy1 - 2, 0xFF59606B);  // left face
        g.fill(cx - 2, cy + 24, cx + 2, y + WIN_Y + WIN_H, 0xFF4A505C); // shaft

        // Seam lines across the waist and down the core, pulsing with the gem colour.
        RenderSystem.enableBlend();
        // Ranges from 0.5 to 1.0, about one pulse every 2.1 seconds (2π / 3).
        double breathe = 0.75 + 0.25 * Math.sin(time * 3.0);
        // The colour is pushed towards white by 10% to 20%; for example, red 0xFF0000 at breathe 1
        // becomes 0xFF3333.
        int emberC = rgb < 0 ? 0xFF1C1E24 : (0xFF000000 | lerp(rgb, 0xFFFFFF, 0.20 * breathe));
        g.fill(hx0, cy - 1, hx1, cy + 1, emberC);            // across the waist
        g.fill(cx - 1, hy0 + 2, cx + 1, cy + 24, emberC);    // and down the core

        // Translucent gem-coloured glow along the seams when a gem is socketed.
        if (rgb >= 0) {
            // The alpha byte is 0x3C scaled by breathe, so 0x1E to 0x3C; rgb is 24-bit here, so
            // OR-ing it in leaves the alpha intact.
            g.fill(hx0, cy - 2, hx1, cy + 2, ((int) (0x3C * breathe) << 24) | rgb);
            g.fill(cx - 2, hy0 + 2, cx + 2, cy + 24, ((int) (0x3C * breathe) << 24) | rgb);
        }

        // --- The socket ------------------------------------------------------
        int rimC = rgb < 0 ? 0x6E7480 : lerp(rgb, 0xFFFFFF, 0.15 + 0.15 * Math.sin(time * 3.0));
        // Draws discs from the outside in, so each smaller disc covers the last and only the
        // 14-pixel edge stays dark; each disc is built one row at a time from the circle's
        // half-width.
        for (int r = 14; r >= 11; r--) {                     // filled socket ring
            int col = r == 14 ? 0xFF2A2D33 : 0xFF6A707C;
            for (int dy = -r; dy <= r; dy++) {
                int half = (int) Math.sqrt(r * r - dy * dy);
                g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, col);
            }
        }
        if (rgb >= 0) {                                      // gem-coloured halo
            // 0x40 alpha; a square halo three pixels wider than the slot frame on each side.
            g.fill(sx - 3, sy - 3, sx + 21, sy + 21, 0x40000000 | rgb);
        }
        // The slot itself in flat quads: a darkened rim, a frame in the rim
        // colour, and a near-black well where the gem sits.
        int well = 0xFF120F24;
        // The rim colour darkened 45% towards black gives the outer edge of the slot.
        g.fill(sx - 1, sy - 1, sx + 19, sy + 19, 0xFF000000 | lerp(rimC, 0x000000, 0.45));
        g.fill(sx, sy, sx + 18, sy + 18, 0xFF000000 | rimC);
        g.fill(sx + 1, sy + 1, sx + 17, sy + 17, well);

        // Blend must be turned off before the opaque inventory slots are drawn.
        RenderSystem.disableBlend();

        // Inventory slots drawn by hand.
        inventorySlots(g, x, y, socket);
    }

    /** Flat slots for the player's inventory (the socket is drawn separately). */
    private void inventorySlots(GuiGraphics g, int x, int y, Slot socket) {
        for (Slot slot : menu.slots) {
            // Identity check: skips the socket, which was drawn separately above.
            if (slot == socket) continue;
            int px = x + slot.x - 1, py = y + slot.y - 1;
            g.fill(px, py, px + 18, py + 18, 0xFF373737);
            g.fill(px + 1, py + 1, px + 18, py + 18, 0xFFFFFFFF);
            g.fill(px + 1, py + 1, px + 17, py + 17, 0xFF8B8B8B);
        }
    }

    /** The broken rod: a darkened head with a crack running across it. */
    private static void brokenHead(GuiGraphics g, int wx, int wy, int cx, int cy) {
        int hx0 = wx + 14, hx1 = wx + WIN_W - 14;
        int hy0 = cy - 16, hy1 = cy + 4;
        int stem = cx - 10, stemR = hx1 - 6;
        g.fill(hx0, hy0, hx1, hy1, 0xFF2E3138);              // upper block
        g.fill(hx0, hy0, hx1, hy0 + 2, 0xFF44484F);          //  top edge
        g.fill(stem, hy1, stemR, cy + 24, 0xFF2E3138);       // lower block
        g.fill(stemR, hy0 + 2, hx1, cy + 24, 0xFF464B53);    //  right face
        g.fill(hx0 - 4, hy0 + 2, hx0, hy1 - 2, 0xFF464B53);  // left face
        g.fill(cx - 2, cy + 24, cx + 2, wy + WIN_H, 0xFF3A3F47); // shaft
        for (int r = 14; r >= 11; r--) {
            int col = r == 14 ? 0xFF1E2024 : 0xFF4E535C;
            for (int dy = -r; dy <= r; dy++) {
                int half = (int) Math.sqrt(r * r - dy * dy);
                g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, col);
            }
        }
        // Dark, empty socket well.
        g.fill(cx - 8, cy - 8, cx + 8, cy + 8, 0xFF0A0A0D);
        // Zig-zag crack drawn as a polyline through these offsets from the centre.
        int[][] crack = {{-30, -15}, {-22, -9}, {-15, -10}, {-8, -3}, {-3, -5},
                {2, 2}, {7, 0}, {12, 8}, {20, 6}, {27, 13}, {33, 11}, {40, 18}};
        for (int i = 0; i + 1 < crack.length; i++) {
            int x0 = cx + crack[i][0], y0 = cy + crack[i][1];
            int x1 = cx + crack[i + 1][0], y1 = cy + crack[i + 1][1];
            // One step per pixel along the longer axis, so steep and shallow segments both come
            // out without gaps.
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int k = 0; k <= steps; k++) {
                // Math.max(1, steps) avoids dividing by zero if two crack points are the same.
                int px = x0 + (x1 - x0) * k / Math.max(1, steps);
                int py = y0 + (y1 - y0) * k / Math.max(1, steps);
                g.fill(px, py, px + 2, py + 1, 0xFF050506);   // dark crack line
                g.fill(px, py + 1, px + 2, py + 2, 0xFF5E2A1E); // reddish edge under it
            }
        }
    }

    /**
     * Mixes each RGB channel separately and drops alpha; t = 0 returns from and t = 1 returns to.
     */
    private static int lerp(int from, int to, double t) {
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int gg = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (r << 16) | (gg << 8) | b;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        if (menu.broken()) {
            Component a = Component.translatable("gui.melmelix.cosmi_rod.broken");
            Component b = Component.translatable("gui.melmelix.cosmi_rod.broken_hint");
            // The message lines are placed at y 90 and 100, over the lower part of the space
            // window.
            int y0 = 90;
            g.drawString(font, a, (imageWidth - font.width(a)) / 2, y0, 0xFFFF6A50, true);
            g.drawString(font, b, (imageWidth - font.width(b)) / 2, y0 + 10, 0xFFC8C8C8, true);
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Shows the socket hint only when the socket is empty and the cursor carries nothing;
        // otherwise the normal item tooltip is used.
        if (menu.getCarried().isEmpty() && hoveredSlot == menu.slots.get(0)
                && !hoveredSlot.hasItem()) {
            g.renderComponentTooltip(font,
                    List.of(
                            Component.translatable("tooltip.melmelix.cosmi_rod.socket"),
                            Component.translatable("tooltip.melmelix.cosmi_rod.socket_hint")
                                    .withStyle(ChatFormatting.GRAY)),
                    mouseX, mouseY);
            return;
        }
        super.renderTooltip(g, mouseX, mouseY);
    }
}
