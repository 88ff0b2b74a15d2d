/*
 * Lets the user pick a colour, with the wheel and the hex field both editing the shared rgb value.
 * Each wheel change or reset writes rgb back into the field through echo, whose echoing flag keeps
 * the field's responder from treating that write as typed input. Done returns to the parent screen
 * and then passes the chosen colour to the callback, while Cancel or closing only returns. The
 * render method shows the current colour above the initial one.
 */
package com.melmelix.options.client;

import com.melmelix.options.ColorOpt;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** A colour picker: a colour wheel, a hex field that both reads and writes, and a swatch showing
 *  the colour against the one it replaces.
 */
public class ColorPickerScreen extends Screen {

    private static final int TEXT  = 0xFFFFFFFF;
    private static final int GREY  = 0xFF8A8A8A;
    private static final int LINE  = 0xCCFFFFFF;

    private static final int PANEL_W = 96;

    private final Screen parent;
    private final int initialRgb;
    private final int defaultRgb;
    private final IntConsumer onDone;
    private final Component subject;

    private ColorWheelWidget wheel;
    private EditBox hex;
    private int rgb;
    /** Guards the hex field against echoing its own writes back into the wheel. */
    private boolean echoing;

    private int panelX;
    private int panelY;

    public ColorPickerScreen(Screen parent, Component subject, int initialRgb, int defaultRgb, IntConsumer onDone) {
        super(Component.translatable("gui.melmelix.color_picker.title"));
        this.parent = parent;
        this.subject = subject == null ? Component.empty() : subject;
        // Masking drops any alpha, and the preview adds full opacity back with 0xFF000000.
        this.initialRgb = initialRgb & 0xFFFFFF;
        this.defaultRgb = defaultRgb & 0xFFFFFF;
        this.onDone = onDone;
        this.rgb = this.initialRgb;
    }

    @Override
    protected void init() {
        int top = 40;
        int bottomRoom = 40;
        // Cell size is the free height split into 23 steps and clamped to 2..6: a height of 480
        // gives (480 - 80) / 23 = 17, clamped to 6, and 200 gives 120 / 23 = 5.
        int cell = Mth.clamp((height - top - bottomRoom) / 23, 2, 6);
        int ww = ColorWheelWidget.width(cell);
        int wh = ColorWheelWidget.height(cell);

        // The wheel, a 14-pixel gap and the panel are centred together as one row.
        int total = ww + 14 + PANEL_W;
        int x = (width - total) / 2;

        wheel = new ColorWheelWidget(x, top, cell, rgb);
        wheel.setListener(c -> {
            rgb = c;
            echo();
        });
        addRenderableWidget(wheel);

        panelX = x + ww + 14;
        // Centres the 92-pixel-tall panel against the wheel, but never above the wheel's top.
        panelY = top + Math.max(0, (wh - 92) / 2);

        hex = new EditBox(font, panelX + 1, panelY + 58, PANEL_W - 2, 18,
                Component.translatable("gui.melmelix.color_picker.hex"));
        hex.setMaxLength(7);
        // The filter accepts partial input while typing, up to six hex digits after an optional
        // '#', which is why seven characters are allowed.
        hex.setFilter(s -> s.matches("#?[0-9a-fA-F]{0,6}"));
        hex.setResponder(s -> {
            if (echoing) return;
            // Only a full six-digit value is parsed; shorter text turns red and leaves rgb
            // unchanged.
            Integer parsed = s.replace("#", "").length() == 6 ? ColorOpt.parseHex(s) : null;
            hex.setTextColor(parsed != null ? 0xFFFFFF : 0xFF5555);
            if (parsed != null) {
                rgb = parsed;
                wheel.setRgb(parsed);
            }
        });
        addRenderableWidget(hex);
        // The field is still null while the wheel listener is set up, so echo skips until now and
        // this call fills in the starting colour.
        echo();

        int by = height - 28;
        int bw = 90;
        int gap = 6;
        // Centres three 90-wide buttons with two 6-pixel gaps, 282 pixels in all, so bx is width /
        // 2 - 141.
        int bx = width / 2 - (bw * 3 + gap * 2) / 2;

        addRenderableWidget(Button.builder(Component.translatable("gui.melmelix.color_picker.reset"), b -> {
            rgb = defaultRgb;
            wheel.setRgb(rgb);
            echo();
        }).bounds(bx, by, bw, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(bx + bw + gap, by, bw, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> done())
                .bounds(bx + (bw + gap) * 2, by, bw, 20).build());
    }

    private void echo() {
        if (hex == null) return;
        // The finally block clears the flag even if setting the text throws, so later typing is
        // still handled.
        echoing = true;
        try {
            hex.setValue(ColorOpt.hex(rgb));
            hex.setTextColor(0xFFFFFF);
        } finally {
            echoing = false;
        }
    }

    private void done() {
        // The colour is read before the parent screen is restored, and the callback runs only
        // after that.
        int chosen = rgb;
        if (minecraft != null) minecraft.setScreen(parent);
        if (onDone != null) onDone.accept(chosen);
    }

    @Override
    public void onClose() {
        // Cancelling never fires the callback.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF000000);
    }

    /** Draws the title, thin rules above and below the content, the framed new/old colour preview
     *  and the default colour's hex. */
    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, title, width / 2, 10, TEXT);
        g.drawCenteredString(font, subject, width / 2, 22, GREY);

        // The rules are at most 360 wide and keep at least 20 pixels of margin on each side.
        int lw = Math.min(width - 40, 360);
        g.fill((width - lw) / 2, 34, (width + lw) / 2, 35, LINE);
        g.fill((width - lw) / 2, height - 36, (width + lw) / 2, height - 35, LINE);

        int x = panelX;
        int y = panelY;

        g.drawString(font, Component.translatable("gui.melmelix.color_picker.preview"), x, y, GREY);

        int fy = y + 11;
        g.fill(x, fy, x + PANEL_W, fy + 42, TEXT);
        g.fill(x + 1, fy + 1, x + PANEL_W - 1, fy + 41, 0xFF000000);
        // Inside the 1-pixel white frame, the new colour fills 26 rows and the old colour 11 rows,
        // with a black line between them.
        g.fill(x + 2, fy + 2, x + PANEL_W - 2, fy + 28, 0xFF000000 | rgb);
        g.fill(x + 2, fy + 29, x + PANEL_W - 2, fy + 40, 0xFF000000 | initialRgb);
        g.drawString(font, Component.translatable("gui.melmelix.color_picker.old"), x + 4, fy + 31,
                brightness(initialRgb) > 140 ? 0xFF000000 : TEXT, false);

        g.drawString(font,
                Component.translatable("gui.melmelix.color_picker.default", ColorOpt.hex(defaultRgb)),
                x, y + 82, GREY);
    }

    private static int brightness(int rgb) {
        // A 3:6:1 weighted brightness from 0 to 255: pure green gives 255 * 6 / 10 = 153, above
        // 140, so its label is black, while pure red gives 76 and keeps white.
        return ((rgb >> 16 & 0xFF) * 3 + (rgb >> 8 & 0xFF) * 6 + (rgb & 0xFF)) / 10;
    }
}
