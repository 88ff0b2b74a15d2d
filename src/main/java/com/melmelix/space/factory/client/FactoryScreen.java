/*
 * Shows a factory panel full-screen while the player stays near the terminal block it was opened
 * from, and gives that panel its drawing calls through the Ui callbacks. Each frame clears the
 * button list, draws a bordered frame with a title and an in-game clock, then lets the panel draw
 * inside it. Every button the panel draws is recorded as a hit box, and the next left click is
 * tested against those boxes. Each tick forwards to the panel and closes the screen when there is
 * no player or the player is more than 9 blocks from the terminal.
 */
package com.melmelix.space.factory.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A full-screen {@link FactoryPanel} opened from a terminal block. It closes
 * once the player walks out of reach of that block.
 *
 * The same panel also appears as a tab on the space station's computer
 * ({@link FactoryTab}) - here we just give it the whole screen.
 */
public class FactoryScreen extends Screen implements FactoryPanel.Ui {
    /**
     * Size of the framed area in GUI pixels; render centres it in the window.
     */
    private static final int W = 360;
    private static final int H = 224;

    private final int station;
    private final BlockPos pos;
    private final FactoryPanel panel;

    /** Buttons laid out this frame, for hit-testing the click that follows. */
    private final List<Btn> buttons = new ArrayList<>();

    /**
     * Hit box of one button drawn this frame; over uses half-open ranges, so x=10, w=20 covers 10
     * up to but not including 30.
     */
    private record Btn(int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public FactoryScreen(int stationId, BlockPos terminal) {
        super(Component.translatable("gui.melmelix.factory.title"));
        this.station = stationId;
        this.pos = terminal;
        this.panel = new FactoryPanel(stationId, terminal);
    }

    public int station() {
        return station;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        panel.tick();

        var player = Minecraft.getInstance().player;
        double reach = 9d;
        // Compares squared distances so no square root is needed: 9 blocks becomes 81.
        if (player == null || player.distanceToSqr(pos.getCenter()) > reach * reach) {
            onClose();
        }
    }

    // --- Render ---------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        // Cleared before the panel draws, so clicks are tested only against the buttons laid out
        // in this frame.
        buttons.clear();

        int x0 = (width - W) / 2;
        int y0 = (height - H) / 2;

        // Border and backdrop.
        g.fill(x0 - 3, y0 - 3, x0 + W + 3, y0 + H + 3, 0xFF2A3A4E);
        // The outer fill is 3px wider on each side and the inner one 2px, leaving a 1px border
        // around a dark backdrop.
        g.fill(x0 - 2, y0 - 2, x0 + W + 2, y0 + H + 2, 0xFF07101A);

        // Header.
        g.fill(x0, y0, x0 + W, y0 + 14, 0xFF10263E);
        text(g, title.getString(), x0 + 6, y0 + 3, 280, 0xFF9FD8FF);
        // The clock sits 32px in from the right edge and is squeezed to 30px if wider.
        text(g, time(), x0 + W - 32, y0 + 3, 30, 0xFF7F93A8);

        // The panel area starts 4px below the 14px header, and H - 22 leaves a 4px margin at the
        // bottom: 18 + 202 = 220 of 224.
        panel.render(g, this, x0 + 4, y0 + 18, W - 8, H - 22, mx, my, partial);
        // Drawn after the panel so tooltips sit on top of it.
        panel.tooltips(g);
    }

    private String time() {
        var level = minecraft == null ? null : minecraft.level;
        // Day time wraps at 24000 ticks, and tick 0 is shown as 06:00: t=1500 gives hour
        // (1+6)%24=7 and minutes 500*60/1000=30, so "07:30"; with no level it shows "06:00".
        long t = level == null ? 0 : level.getDayTime() % 24000;
        int hours = (int) ((t / 1000 + 6) % 24);
        int minutes = (int) ((t % 1000) * 60 / 1000);
        return String.format("%02d:%02d", hours, minutes);
    }

    // --- Input ----------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled, and the first enabled button in draw order that
        // contains the cursor takes the click; anything else goes to the default handling.
        if (button == 0) {
            for (Btn b : buttons) {
                if (b.enabled() && b.over(mx, my)) {
                    Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    b.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // --- FactoryPanel.Ui ------------------------------------------------------------------

    @Override
    public void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
                       int face, int mx, int my, Runnable action) {
        Btn b = new Btn(x, y, w, h, enabled, action);
        buttons.add(b);
        boolean hover = enabled && b.over(mx, my);
        // Disabled buttons are grey, and hovered ones are lightened 20% toward white.
        int fill = !enabled ? 0xFF3A424C : hover ? mix(face, 0xFFFFFF, 0.2f) : face;

        // The outer rectangle is the face darkened to 55% and the inner one is inset 1px, which
        // gives a dark edge; mix returns RGB only, so the alpha byte is ORed back in.
        g.fill(x, y, x + w, y + h, 0xFF000000 | mix(0x000000, fill, 0.55f));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | fill);

        // Centres the label vertically on the assumption that glyphs are 8px tall.
        textCentred(g, label, x + w / 2, y + (h - 8) / 2, w - 4, enabled ? 0xFFFFFFFF : 0xFF8A949E);
    }

    @Override
    public void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        // Text that fits is drawn as is; wider text is scaled down uniformly to exactly maxW and
        // shifted down to stay centred on its line: width 60 with maxW 30 gives scale 0.5 and an
        // offset of a quarter line height.
        int w = font.width(s);
        if (w <= maxW) {
            g.drawString(font, s, x, y, colour, false);
            return;
        }
        float scale = (float) maxW / w;
        g.pose().pushPose();
        g.pose().translate(x, y + font.lineHeight * (1 - scale) / 2f, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    @Override
    public void textCentred(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        // The width is clamped to maxW because text wider than that is drawn scaled to maxW, so
        // the centring must use the drawn width.
        int w = Math.min(maxW, font.width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    /**
     * Blends each 8-bit channel linearly from a (t=0) to b (t=1), truncating and dropping alpha:
     * mix(0x000000, 0xFFFFFF, 0.5) gives 0x7F7F7F.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gg = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gg << 8) | bl;
    }
}
