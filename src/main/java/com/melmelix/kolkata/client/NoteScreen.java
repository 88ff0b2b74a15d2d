/*
 * Shows a note as a wooden board with a clip and lined paper. Its title, sender, body and close
 * hint come from translation keys built from the numeric id. `init` wraps the body to the paper
 * width, and `render` sizes the paper from the wrapped line count and draws everything with plain
 * fills and text. Any mouse click closes the note, and the game does not pause.
 */
package com.melmelix.kolkata.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A handwritten note on lined paper. Title, sender and text come from the
 * language files; a click closes it.
 */
public class NoteScreen extends Screen {
    private final int id;
    /**
     * Starts empty and is refilled by `init`, which the screen system calls on open and again on
     * resize.
     */
    private List<FormattedCharSequence> lines = List.of();

    /**
     * Text is wrapped to W − 28 = 204 pixels, leaving the 14-pixel margins that match the x + 14
     * text position.
     */
    private static final int W = 232;

    public NoteScreen(final int id) {
        super(Component.translatable("note.melmelix.og." + id + ".title"));
        this.id = id;
    }

    @Override
    protected void init() {
        lines = font.split(Component.translatable("note.melmelix.og." + id + ".text"), W - 28);
    }

    @Override
    public void renderBackground(final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {
        // Plain dim backdrop instead of the blur.
        g.fill(0, 0, width, height, 0xB0000000);
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {
        // Draws the dim backdrop through `renderBackground` before the note, so the note sits on
        // top of it.
        super.render(g, mouseX, mouseY, partial);
        // The height is a 54-pixel header, plus 10 per wrapped line, plus 18 at the bottom.
        // Example: five lines give 122.
        final int h = 54 + lines.size() * 10 + 18;
        final int x = (width - W) / 2;
        // The top is clamped 8 pixels below the screen edge, so a note taller than the screen runs
        // off the bottom instead.
        final int y = Math.max(8, (height - h) / 2);

        // Board frame and backing.
        g.fill(x - 8, y - 14, x + W + 8, y + h + 8, 0xFF6A4A2A);
        g.fill(x - 6, y - 12, x + W + 6, y + h + 6, 0xFF8A6238);

        // Clip at the top edge.
        g.fill(x + W / 2 - 22, y - 18, x + W / 2 + 22, y - 6, 0xFF9AA0A8);
        g.fill(x + W / 2 - 20, y - 16, x + W / 2 + 20, y - 8, 0xFFC4CAD0);

        // Paper with shaded right and bottom edges.
        g.fill(x, y, x + W, y + h, 0xFFEDE6D2);
        g.fill(x + W - 2, y + 2, x + W, y + h, 0xFFCFC6AE);
        g.fill(x + 2, y + h - 2, x + W, y + h, 0xFFCFC6AE);
        // Coffee ring stain...
        ringStain(g, x + W - 40, y + h - 30, 13, 0x40704A20);
        // ...and a small smudge.
        g.fill(x + 14, y + h - 12, x + 46, y + h - 9, 0x30601010);

        // Each ruled line sits under a text row: rows start at y + 50 every 10 pixels, matching
        // the text loop below, and stop 10 pixels before the paper's bottom.
        for (int ly = y + 50; ly < y + h - 10; ly += 10) {
            g.fill(x + 10, ly + 9, x + W - 10, ly + 10, 0x2A4060A0);
        }

        // Header block: title and sender.
        g.drawString(font, title, x + 14, y + 12, 0xFF2A2420, false);
        g.drawString(font, Component.translatable("note.melmelix.og." + id + ".from"),
                x + 14, y + 26, 0xFF6A5A48, false);
        g.fill(x + 12, y + 40, x + W - 12, y + 41, 0x60403020);

        int ty = y + 50;
        for (final FormattedCharSequence l : lines) {
            g.drawString(font, l, x + 14, ty, 0xFF262220, false);
            ty += 10;
        }

        final var dismiss = Component.translatable("note.melmelix.og.close");
        // The close hint is right-aligned 14 pixels inside the paper width and drawn just below
        // the frame.
        g.drawString(font, dismiss, x + W - 14 - font.width(dismiss), y + h + 10, 0xFFB0A890, false);
    }

    /** Draws a faint ring out of 64 small dabs. */
    private static void ringStain(final GuiGraphics g, final int cx, final int cy, final int r, final int c) {
        // Dabs are spaced 2π/64 apart, about 1.3 pixels at radius 13, so the 2-pixel-wide dabs
        // overlap into a ring.
        for (int i = 0; i < 64; i++) {
            final double a = i * Math.PI * 2.0 / 64.0;
            final int px = cx + (int) Math.round(Math.cos(a) * r);
            final int py = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 2, py + 1, c);
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // A click with any button anywhere closes the note; returning true marks the click as
        // handled.
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the note is open.
        return false;
    }
}
