/*
 * Draws the gauntlet's container screen: a bevelled grey panel, a clipped window holding a
 * spinning core with glowing streams between neighbouring ring gems, custom sockets for gem slots
 * and recessed squares for other slots. renderBg takes one time value per frame and passes it to
 * drawSpinning, drawStream and drawSocket, so every animation shares a clock. When LowPerf is on,
 * that time is zero and the animations stay still. gemPresent reads menu.slots at each type's
 * ordinal, so the menu must place each gem slot at that index.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GauntletMenu;
import com.melmelix.gauntlet.GemSlot;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class GauntletScreen extends AbstractContainerScreen<GauntletMenu> {

    private static final ResourceLocation SPACE =
            MelmeLixMod.id("textures/gui/socket_space.png");
    private static final ResourceLocation RIFT =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");

    /**
     * Offsets from leftPos/topPos, in pixels. Width and height are also the texture size in the
     * SPACE blit, so the background is drawn unscaled.
     */
    private static final int WIN_X = 7;   // portal window box origin
    private static final int WIN_Y = 16;
    private static final int WIN_W = 162;
    private static final int WIN_H = 96;

    public GauntletScreen(GauntletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 176 by 210 pixels. The inventory label at y 117 sits just below the window,
        // which ends at 16 + 96 = 112.
        this.imageWidth = 176;
        this.imageHeight = 210;
        this.titleLabelY = 5;
        this.inventoryLabelY = 117;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tooltip is drawn after the rest of the screen, so it appears on top of the slots and
        // labels.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        // Time is in seconds, wrapped every 1000 s to keep float precision. For example, a clock
        // ending in 123456 ms gives 123.456.
        float time = LowPerf.on() ? 0f : (System.currentTimeMillis() % 1_000_000L) / 1000f;

        // --- Panel shell: black outline, grey body, bevelled edges ---
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF000000);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + imageWidth - 2, y + 2, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 2, y + imageHeight - 2, 0xFFFFFFFF);
        g.fill(x + 2, y + imageHeight - 2, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);
        g.fill(x + imageWidth - 2, y + 2, x + imageWidth - 1, y + imageHeight - 1, 0xFF555555);

        // --- The PORTAL WINDOW screen ---
        int wx = x + WIN_X;
        int wy = y + WIN_Y;
        // window bezel and deep space behind it
        g.fill(wx - 1, wy - 1, wx + WIN_W + 1, wy + WIN_H + 1, 0xFF373737);
        // Shifting the white fill one pixel right and down leaves the dark bezel showing only on
        // the top and left, which gives a sunken edge. The texture then covers the interior.
        g.fill(wx, wy, wx + WIN_W + 1, wy + WIN_H + 1, 0xFFFFFFFF);
        g.blit(SPACE, wx, wy, 0, 0, WIN_W, WIN_H, WIN_W, WIN_H);

        int cx = x + imageWidth / 2;
        // Window middle: WIN_Y + WIN_H / 2 = 16 + 48 = 64.
        int cy = y + 64; // the CORE — mid-window
        // The scissor keeps the core and streams inside the window. Blend is on so the shader
        // alpha and the fill alpha take effect.
        g.enableScissor(wx, wy, wx + WIN_W, wy + WIN_H);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Core: the rift texture and two swirl layers spinning at
        // different scales, rates and opacities.
        drawSpinning(g, RIFT, cx, cy, 52, time * 12f, 1.0f);
        // The core turns at 12°/s, this layer at 40°/s the other way, and the outer layer at 25°/s
        // from a 40° offset.
        drawSpinning(g, SWIRL, cx, cy, 60, -time * 40f, 0.9f);
        drawSpinning(g, SWIRL, cx, cy, 68, time * 25f + 40f, 0.55f);
        // Resets the shader colour so the last layer's 0.55 alpha does not carry into later draws.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // --- Streams: twisting strands arcing between each pair of
        // neighbouring ring gems; lit when both ends are filled ---
        List<GemType> ring = GauntletMenu.RING_ORDER;
        for (int i = 0; i < ring.size(); i++) {
            // The modulo pairs the last gem with the first, which closes the ring.
            drawStream(g, cx, cy, i, ring.get(i), ring.get((i + 1) % ring.size()), time);
        }
        g.disableScissor();
        RenderSystem.disableBlend();

        // --- Gem sockets: coloured rune frames, breathing when filled ---
        for (Slot slot : menu.slots) {
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            if (slot instanceof GemSlot gemSlot) {
                drawSocket(g, sx, sy, gemSlot.type(), gemSlot.hasItem(), time);
            } else {
                // player inventory: classic recessed slot
                g.fill(sx, sy, sx + 18, sy + 18, 0xFF373737);
                g.fill(sx + 1, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
                g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
            }
        }
    }

    private static void drawSpinning(GuiGraphics g, ResourceLocation tex,
                                     int cx, int cy, int size, float degrees, float alpha) {
        // Push and pop confine the translate and rotate to this one blit.
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(degrees));
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Drawing from -size/2 centres the square on the origin, so it spins about (cx, cy). With
        // size 52 it spans -26 to 26.
        g.blit(tex, -size / 2, -size / 2, 0, 0, size, size, size, size);
        g.pose().popPose();
    }

    /**
     * A twisting ribbon of 2 gem-coloured strands arcing from one ring gem
     * to the next, with a bright wave flowing along it; faint when neither
     * end is filled, dimmer when only one is, full luminance when the pair
     * is lit.
     */
    private void drawStream(GuiGraphics g, int cx, int cy, int i,
                            GemType from, GemType to, float time) {
        boolean fromFull = gemPresent(from);
        boolean toFull = gemPresent(to);
        boolean lit = fromFull && toFull;

        double a0 = GauntletMenu.ringAngle(i);
        double a1 = GauntletMenu.ringAngle(i + 1);
        int steps = 26;
        for (int s = 0; s <= steps; s++) {
            // t runs from 0.24 to 0.76 over 27 samples, so the ribbon covers the middle 52% of the
            // arc between the two gems.
            double t = 0.24 + 0.52 * s / steps; // start/end short of both gems
            double a = a0 + (a1 - a0) * t;
            int rgb = lerp(from.shownColor(), to.shownColor(), t);
            // Flow wave runs from one gem toward the next
            double flow = 0.5 + 0.5 * Math.sin(t * 18 - time * 5);
            for (int strand = 0; strand < 2; strand++) {
                // Spiral: radius ripples + the strand phase-offset twists
                double twist = Math.sin(t * Math.PI * 4 + time * 2 + strand * Math.PI) * 2.2;
                double r = 36 + twist;
                int px = (int) Math.round(cx + Math.sin(a) * r);
                // Angle 0 points straight up and increases clockwise, because screen y grows
                // downward.
                int py = (int) Math.round(cy - Math.cos(a) * r);
                // Alpha is 150–255 when lit, 60–100 when one end is filled and 38 otherwise. For
                // example, lit with flow 1 gives 255, which still fits in one byte.
                int alpha = lit ? (int) (150 + 105 * flow)
                        : (fromFull || toFull ? (int) (60 + 40 * flow) : 38);
                // When lit, the second strand is tinted up to 35% toward white at the wave crest.
                // Otherwise t is 0 and it keeps the base colour.
                int col = strand == 0 ? rgb : lerp(rgb, 0xFFFFFF, lit ? 0.35 * flow : 0);
                // Each sample is a 2×2 dot. lerp returns bare RGB, so the alpha is ORed into the
                // top byte here.
                g.fill(px - 1, py - 1, px + 1, py + 1, (alpha << 24) | col);
            }
        }
    }

    private static void drawSocket(GuiGraphics g, int sx, int sy, GemType type,
                                   boolean filled, float time) {
        int c = type.shownColor();
        // A filled rim pulses between 0% and 30% toward white. An empty rim is pulled 55% toward a
        // dark violet.
        int rim = filled
                ? lerp(c, 0xFFFFFF, 0.15 + 0.15 * Math.sin(time * 3))
                : lerp(c, 0x1A1630, 0.55);
        if (filled) {
            // Soft halo
            g.fill(sx - 3, sy - 3, sx + 21, sy + 21, 0x30000000 | c);
            g.fill(sx - 2, sy - 2, sx + 20, sy + 20, 0x40000000 | c);
        }
        // The outer border is the rim darkened 45% toward black. The dark interior and a
        // 60%-darkened top lip are drawn over it.
        g.fill(sx - 1, sy - 1, sx + 19, sy + 19, 0xFF000000 | lerp(rim, 0, 0.45));
        g.fill(sx, sy, sx + 18, sy + 18, 0xFF000000 | rim);
        g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF120F24);
        g.fill(sx + 1, sy + 1, sx + 17, sy + 2, 0xFF000000 | lerp(rim, 0, 0.6)); // shadow lip
    }

    private boolean gemPresent(GemType type) {
        return menu.slots.get(type.ordinal()).hasItem();
    }

    /**
     * Mixes each channel linearly and truncates, ignoring the top byte and returning 24-bit RGB.
     * For example, lerp(0xFF0000, 0, 0.45) gives red 255 × 0.55 = 140.25, which becomes 140, so
     * the result is 0x8C0000.
     */
    private static int lerp(int a, int b, double t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gg = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gg << 8) | bl;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Applies only when the cursor is empty and the hovered gem slot is empty. It shows the
        // gem name in its colour above a grey hint. Returning skips the default item tooltip.
        if (menu.getCarried().isEmpty() && hoveredSlot instanceof GemSlot gemSlot && !gemSlot.hasItem()) {
            List<Component> tip = List.of(
                    gemSlot.type().displayName().copy()
                            .withColor(gemSlot.type().shownColor()),
                    Component.translatable("tooltip.melmelix.socket_empty")
                            .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
            return;
        }
        super.renderTooltip(g, mouseX, mouseY);
    }
}
