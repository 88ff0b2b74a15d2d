/*
 * Container screen for BeltMenu, drawn entirely with flat colour fills instead of a texture.
 * renderBg draws the frame, the two disc bays, the regulator switch and a 36-cell inventory grid,
 * and renderLabels adds captions and a status line. The SW_* rectangle is shared by over, render,
 * renderBg and mouseClicked, so the switch's hit area and drawing move together. A left click on
 * the switch sends button id 0 to the server through gameMode, and only while the regulator is
 * unlocked. The lever and lamp are drawn from QuantumBelt's state for menu.player() on every
 * frame.
 */
package com.melmelix.quantum.belt.client;

import com.melmelix.quantum.belt.BeltMenu;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.belt.BeltState;
import com.melmelix.quantum.belt.QuantumBelt;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The belt's screen: a shrink disc bay, a grow disc bay, and the regulator lever
 * between them. The lever is locked until the regulator is unlocked; clicking it
 * then toggles the regulator.
 */
public class BeltScreen extends AbstractContainerScreen<BeltMenu> {

    // Panel palette.
    private static final int TI_DARK = 0xFF3A3D44;
    private static final int TI = 0xFF7A7F88;
    private static final int TI_LIGHT = 0xFFB8BCC4;
    private static final int TI_MID = 0xFF5C6068;
    private static final int PANEL = 0xFF2A2C31;
    private static final int RED = 0xFFC8302E;
    private static final int BLUE = 0xFF2F6FD8;
    private static final int AMBER = 0xFFF0A030;
    private static final int TEXT = 0xFFE4E7EC;
    private static final int MUTED = 0xFF9AA0AA;

    /**
     * The switch rectangle relative to leftPos and topPos covers x 74 to 101 and y 34 to 57, with
     * the ends exclusive at 102 and 58.
     */
    private static final int SW_X = 74;
    private static final int SW_Y = 34;
    private static final int SW_W = 28;
    private static final int SW_H = 24;

    public BeltScreen(BeltMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The panel is 176 by 178. The inventory label at y 85 sits above the grid, which starts
        // at y 95.
        this.imageWidth = 176;
        this.imageHeight = 178;
        this.inventoryLabelY = 85;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        // Over the switch, the regulator tooltip replaces the normal slot tooltip. Elsewhere the
        // usual item tooltip is drawn.
        if (over(mx, my)) {
            // The regulator tooltip depends on whether it is unlocked.
            boolean unlocked = QuantumBelt.regulatorUnlocked(menu.player());
            g.renderTooltip(this.font,
                    Component.translatable(unlocked
                            ? "gui.melmelix.quantum_belt.regulator.tip"
                            : "gui.melmelix.quantum_belt.regulator.locked"), mx, my);
        } else {
            renderTooltip(g, mx, my);
        }
    }

    private boolean over(double mx, double my) {
        // Converts screen coordinates to panel coordinates. The bounds are half-open, so relative
        // x 102 is already outside.
        double x = mx - leftPos;
        double y = my - topPos;
        return x >= SW_X && x < SW_X + SW_W && y >= SW_Y && y < SW_Y + SW_H;
    }

    /**
     * Fills the rectangle, then draws one-pixel top and left edges in light and bottom and right
     * edges in dark. x1 and y1 are exclusive. Passing a dark colour as light and a light colour as
     * dark gives the inset look used for the panel, switch and slots.
     */
    private static void bevel(GuiGraphics g, int x0, int y0, int x1, int y1,
                              int fill, int light, int dark) {
        g.fill(x0, y0, x1, y1, fill);
        g.fill(x0, y0, x1, y0 + 1, light);
        g.fill(x0, y0, x0 + 1, y1, light);
        g.fill(x0, y1 - 1, x1, y1, dark);
        g.fill(x1 - 1, y0, x1, y1, dark);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        bevel(g, x, y, x + imageWidth, y + imageHeight, TI, TI_LIGHT, TI_DARK);
        g.fill(x + 4, y + 16, x + imageWidth - 4, y + 17, RED);
        bevel(g, x + 6, y + 20, x + imageWidth - 6, y + 80, PANEL, TI_DARK, TI_MID);

        // Slot indices 0 and 1 are the menu slots whose emptiness decides whether the ghost disc
        // is drawn. The bay x positions 44 and 116 line up with the caption centres 52 and 124.
        bay(g, x + 44, y + 38, RED, new ItemStack(BeltRegistry.SHRINK_DISC.get()), 0);
        bay(g, x + 116, y + 38, BLUE, new ItemStack(BeltRegistry.GROW_DISC.get()), 1);

        // The regulator lever: padlock while locked, green lamp when regulated,
        // pulsing amber lamp when unregulated.
        BeltState state = QuantumBelt.state(menu.player());
        boolean unlocked = QuantumBelt.regulatorUnlocked(menu.player());
        // The regulator counts as off only when it is also unlocked, so a locked regulator always
        // shows the lever on the left.
        boolean off = state.regulatorOff() && unlocked;
        int sx = x + SW_X;
        int sy = y + SW_Y;
        bevel(g, sx, sy, sx + SW_W, sy + SW_H, unlocked ? TI_MID : 0xFF44464C, TI_DARK, TI_LIGHT);
        // The 10-pixel-wide knob sits at sx+2 normally and at sx+16 (28 minus 12) when off.
        int lever = off ? sx + SW_W - 12 : sx + 2;
        bevel(g, lever, sy + 2, lever + 10, sy + SW_H - 2,
                unlocked ? TI_LIGHT : TI, 0xffffffff, TI_DARK);
        int lamp = !unlocked ? 0xFF55585E
                : off ? AMBER
                : 0xFF46C85A;
        if (off) {
            // The pulse swings between 0.2 and 1.0 with a period of about 15.7 ticks. At 1.0 the
            // lamp gets red 240, green 160 and blue 0x30, and at 0.2 it dims to 48 and 32. This
            // colour overwrites the AMBER chosen above.
            float pulse = 0.6f + 0.4f * Mth.sin((menu.player().tickCount + partial) * 0.4f);
            lamp = 0xFF000000 | ((int) (240 * pulse) << 16) | ((int) (160 * pulse) << 8) | 0x30;
        }
        if (unlocked) {
            // The lamp is a 6 by 3 bar centred under the switch, 3 pixels below it.
            g.fill(sx + SW_W / 2 - 3, sy + SW_H + 3, sx + SW_W / 2 + 3, sy + SW_H + 6, lamp);
        }
        if (!unlocked) {
            // A padlock icon while the regulator is locked.
            int lx = sx + SW_W / 2 - 3;
            int ly = sy + SW_H + 3;
            g.fill(lx + 1, ly, lx + 5, ly + 1, MUTED);
            g.fill(lx + 1, ly, lx + 2, ly + 3, MUTED);
            g.fill(lx + 4, ly, lx + 5, ly + 3, MUTED);
            g.fill(lx, ly + 3, lx + 6, ly + 7, MUTED);
        }

        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 9; c++) {
                int px = x + 7 + c * 18;
                // Rows 0 to 2 sit at y 95, 113 and 131. Row 3, the hotbar, sits lower at
                // 95+58=153, leaving a gap. Each cell is 18 pixels.
                int py = y + 96 - 1 + (r == 3 ? 58 : r * 18);
                bevel(g, px, py, px + 18, py + 18, 0xFF8B8F97, TI_DARK, TI_LIGHT);
            }
        }
    }

    /**
     * Draws a 26 by 26 frame around the 16 by 16 item spot at (sx, sy), with a 1-pixel strip of
     * the bay colour below it. An empty slot shows the ghost item dimmed by a translucent overlay
     * with alpha 0xB0.
     */
    private void bay(GuiGraphics g, int sx, int sy, int color, ItemStack ghost, int slot) {
        bevel(g, sx - 5, sy - 5, sx + 21, sy + 21, TI_DARK, 0xFF202226, TI);
        g.fill(sx - 5, sy + 21, sx + 21, sy + 22, color);
        g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF17181B);
        if (!menu.getSlot(slot).hasItem()) {
            g.renderFakeItem(ghost, sx, sy);
            g.fill(sx, sy, sx + 16, sy + 16, 0xB017181B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                PANEL, false);
        Component red = Component.translatable("gui.melmelix.quantum_belt.shrink");
        Component blue = Component.translatable("gui.melmelix.quantum_belt.grow");
        // Captions are centred at x 52 and 124, the centres of the two bays (44+8 and 116+8). The
        // regulator caption is centred at 88, which is both the panel's middle and the switch's
        // centre (74+14).
        g.drawString(this.font, red, 52 - this.font.width(red) / 2, 24, 0xFFE06058, false);
        g.drawString(this.font, blue, 124 - this.font.width(blue) / 2, 24, 0xFF6C9CF0, false);
        Component reg = Component.translatable("gui.melmelix.quantum_belt.regulator");
        g.drawString(this.font, reg, 88 - this.font.width(reg) / 2, 24, MUTED, false);

        // The status line reads QuantumBelt.regulatorOff directly. Unlike the lever in renderBg,
        // it isn't combined with the unlocked flag.
        boolean off = QuantumBelt.regulatorOff(menu.player());
        Component status = Component.translatable(off
                ? "gui.melmelix.quantum_belt.status.unregulated"
                : "gui.melmelix.quantum_belt.status.suited");
        g.drawString(this.font, status, imageWidth / 2 - this.font.width(status) / 2, 70,
                off ? AMBER : 0xFF7FD48A, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button counts, and it needs a game mode to send the click. Returning true
        // consumes the click so the superclass doesn't handle it.
        if (button == 0 && over(mx, my) && QuantumBelt.regulatorUnlocked(menu.player())
                && minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }
}
