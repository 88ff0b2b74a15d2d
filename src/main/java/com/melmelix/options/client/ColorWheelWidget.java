package com.melmelix.options.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The HSV colour picker behind the colour buttons: a hue/saturation disc with a value strip beside it, both drawn from a planar block
 * grid. Self-initialising from a packed {@code 0xRRGGBB} int; {@link #getRgb()} is the live value.
 */
public class ColorWheelWidget extends AbstractWidget
{
    /** Fixed cell count of the hue/saturation disc (always square). */
    public static final int CELLS = 21;

    /** Gap between the disc and the value strip, in pixels. */
    private static final int GAP = 8;

    /** Width of the value strip, in cells. */
    private static final int SLIDER_CELLS = 2;

    private static final int OUTLINE = 0xFF5E5E5E;
    private static final int MARK_OUT = 0xFFFFFFFF;
    private static final int MARK_IN = 0xFF000000;

    private final int cell;

    /** Current colour as hue / saturation / value, each 0..1. */
    private float hue;
    private float sat;
    private float val = 1.0f;

    private IntConsumer listener = rgb -> {};

    /** 0 = not dragging, 1 = disc, 2 = value strip. */
    private int dragging;

    /**
     * @param cell the pixel size of one grid cell.
     * @param rgb  the initial {@code 0xRRGGBB}.
     */
    public ColorWheelWidget(int x, int y, int cell, int rgb)
    {
        super(x, y, width(cell), height(cell), Component.translatable("gui.melmelix.color_picker.wheel"));
        this.cell = cell;

        this.setRgb(rgb);
    }

    /** The picker width for a given cell size; disc and strip each carry a one-cell outline on both sides. */
    public static int width(int cell)
    {
        // The disc and strip each get CELLS plus two outline cells, joined by GAP; with cell 4
        // that is 23*4 + 8 + 4*4 = 116 pixels.
        return (CELLS + 2) * cell + GAP + (SLIDER_CELLS + 2) * cell;
    }

    /** The picker height for a given cell size, including the outline. */
    public static int height(int cell)
    {
        return (CELLS + 2) * cell;
    }

    /** Registers the colour-change callback; it only fires on real change. */
    public void setListener(IntConsumer listener)
    {
        this.listener = listener != null ? listener : rgb -> {};
    }

    /** The current colour as {@code 0xRRGGBB}. */
    public int getRgb()
    {
        return hsvToRgb(this.hue, this.sat, this.val);
    }

    /** Sets the colour from a packed {@code 0xRRGGBB}, deriving HSV so the marks match. */
    public void setRgb(int rgb)
    {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));

        this.val = max / 255.0F;

        // Pure black has no defined saturation or hue, so both keep their previous values and the
        // marks stay where they were.
        if (max == 0)
        {
            return;
        }

        // Saturation is the spread over the brightest channel; 0x804020 gives (128-32)/128 = 0.75.
        float s = (max - min) / (float) max;
        this.sat = s;

        // A grey has no hue, so the previous hue is kept rather than snapping to red.
        if (max == min)
        {
            return;
        }

        float delta = max - min;
        float h;

        if (max == r)
        {
            // With red brightest, g below b makes this negative; the modulo keeps it within one
            // sector and the wrap below brings the hue into 0..1.
            h = ((g - b) / delta) % 6.0F;
        }
        else if (max == g)
        {
            h = ((b - r) / delta) + 2.0F;
        }
        else
        {
            h = ((r - g) / delta) + 4.0F;
        }

        h /= 6.0F;
        this.hue = h < 0.0F ? h + 1.0F : h;
    }

    /** HSV (each 0..1) to a packed {@code 0xRRGGBB}. */
    public static int hsvToRgb(float h, float s, float v)
    {
        // Wraps any hue, including negatives from atan2, into 0..1; -0.25 becomes 0.75.
        h = ((h % 1.0F) + 1.0F) % 1.0F;

        float c = v * s;
        float hp = h * 6.0F;
        // x is the second-largest channel, rising and falling across each 60-degree sector.
        float x = c * (1.0F - Math.abs((hp % 2.0F) - 1.0F));
        float m = v - c;

        float r;
        float g;
        float b;

        if (hp < 1.0F)
        {
            r = c; g = x; b = 0.0F;
        }
        else if (hp < 2.0F)
        {
            r = x; g = c; b = 0.0F;
        }
        else if (hp < 3.0F)
        {
            r = 0.0F; g = c; b = x;
        }
        else if (hp < 4.0F)
        {
            r = 0.0F; g = x; b = c;
        }
        else if (hp < 5.0F)
        {
            r = x; g = 0.0F; b = c;
        }
        else
        {
            r = c; g = 0.0F; b = x;
        }

        // Rounding can push a channel to 256 when float error lifts it past 1, so each is clamped
        // to a byte.
        int ri = Mth.clamp(Math.round((r + m) * 255.0F), 0, 255);
        int gi = Mth.clamp(Math.round((g + m) * 255.0F), 0, 255);
        int bi = Mth.clamp(Math.round((b + m) * 255.0F), 0, 255);

        return (ri << 16) | (gi << 8) | bi;
    }

    private int wheelX()
    {
        return this.getX() + this.cell;
    }

    private int wheelY()
    {
        return this.getY() + this.cell;
    }

    private int sliderX()
    {
        return this.getX() + (CELLS + 2) * this.cell + GAP + this.cell;
    }

    private static float centre()
    {
        // The disc centre in cell units; with 21 cells it is 10.0, the middle cell's index.
        return (CELLS - 1) / 2.0F;
    }

    private static boolean inside(float dx, float dy)
    {
        // The extra 0.4 cell lets edge cells whose centres sit just past the radius still count as
        // inside, rounding out the disc.
        float r = centre() + 0.4F;

        return dx * dx + dy * dy <= r * r;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        int wx = this.wheelX();
        int wy = this.wheelY();
        float c = centre();

        /* outline */
        for (int j = -1; j <= CELLS; j++)
        {
            for (int i = -1; i <= CELLS; i++)
            {
                float dx = i - c;
                float dy = j - c;

                // Outline cells are those outside the disc that touch it, including diagonally, so
                // the outline hugs the disc edge one cell thick.
                if (inside(dx, dy) || !neighbourInside(i, j))
                {
                    continue;
                }

                graphics.fill(wx + i * this.cell, wy + j * this.cell, wx + (i + 1) * this.cell, wy + (j + 1) * this.cell, OUTLINE);
            }
        }

        /* colour wheel */
        for (int j = 0; j < CELLS; j++)
        {
            for (int i = 0; i < CELLS; i++)
            {
                float dx = i - c;
                float dy = j - c;

                if (!inside(dx, dy))
                {
                    continue;
                }

                // Saturation grows with distance from the centre and is capped at 1, since
                // inside() accepts cells slightly beyond radius c.
                float s = Math.min(1.0F, (float) Math.sqrt(dx * dx + dy * dy) / c);
                float h = (float) (Math.atan2(dy, dx) / (Math.PI * 2.0));
                // An inactive widget draws at 0.4 value so it reads as greyed out.
                int rgb = hsvToRgb(h, s, this.active ? 1.0F : 0.4F);

                graphics.fill(wx + i * this.cell, wy + j * this.cell, wx + (i + 1) * this.cell, wy + (j + 1) * this.cell, 0xFF000000 | rgb);
            }
        }

        /* current-hue+saturation mark */
        double angle = this.hue * Math.PI * 2.0;
        // The mark is snapped to the nearest grid cell and clamped so a full-saturation mark never
        // leaves the grid.
        int mi = Mth.clamp(Math.round(c + (float) Math.cos(angle) * this.sat * c), 0, CELLS - 1);
        int mj = Mth.clamp(Math.round(c + (float) Math.sin(angle) * this.sat * c), 0, CELLS - 1);

        mark(graphics, wx + mi * this.cell, wy + mj * this.cell, this.cell, this.cell);

        /* value strip, top bright to bottom black at the current hue and saturation */
        int sx = this.sliderX();
        int sw = SLIDER_CELLS * this.cell;

        // One fill of the outline colour spans the strip plus a cell on each side; the strip cells
        // drawn after cover its middle.
        graphics.fill(sx - this.cell, wy - this.cell, sx + sw + this.cell, wy + CELLS * this.cell + this.cell, OUTLINE);

        for (int j = 0; j < CELLS; j++)
        {
            // Row 0 is value 1 and the last row value 0; with 21 cells each row drops by 0.05.
            float v = 1.0F - j / (float) (CELLS - 1);
            int rgb = hsvToRgb(this.hue, this.sat, this.active ? v : v * 0.4F);

            graphics.fill(sx, wy + j * this.cell, sx + sw, wy + (j + 1) * this.cell, 0xFF000000 | rgb);
        }

        // The inverse of the row mapping above, so value 0.5 lands on row 10.
        int vj = Mth.clamp(Math.round((1.0F - this.val) * (CELLS - 1)), 0, CELLS - 1);

        mark(graphics, sx, wy + vj * this.cell, sw, this.cell);
    }

    /** Whether any of the 8 neighbour cells lies inside the disc (used to draw the outline). */
    private static boolean neighbourInside(int i, int j)
    {
        float c = centre();

        for (int dj = -1; dj <= 1; dj++)
        {
            for (int di = -1; di <= 1; di++)
            {
                if ((di != 0 || dj != 0) && inside(i + di - c, j + dj - c))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /** Draws a two-tone selection box around an x/y/w/h rectangle. */
    private static void mark(GuiGraphics graphics, int x, int y, int w, int h)
    {
        // The white frame sits two pixels outside the rectangle and the black frame one pixel
        // outside, so the mark shows on both light and dark cells.
        graphics.fill(x - 2, y - 2, x + w + 2, y - 1, MARK_OUT);
        graphics.fill(x - 2, y + h + 1, x + w + 2, y + h + 2, MARK_OUT);
        graphics.fill(x - 2, y - 1, x - 1, y + h + 1, MARK_OUT);
        graphics.fill(x + w + 1, y - 1, x + w + 2, y + h + 1, MARK_OUT);

        graphics.fill(x - 1, y - 1, x + w + 1, y, MARK_IN);
        graphics.fill(x - 1, y + h, x + w + 1, y + h + 1, MARK_IN);
        graphics.fill(x - 1, y, x, y + h, MARK_IN);
        graphics.fill(x + w, y, x + w + 1, y + h, MARK_IN);
    }

    @Override
    public void onClick(double mouseX, double mouseY)
    {
        // Everything from the strip's left outline rightwards counts as the strip, so the gap
        // belongs to the disc.
        this.dragging = mouseX >= this.sliderX() - this.cell ? 2 : 1;
        this.pick(mouseX, mouseY);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
    {
        if (this.dragging != 0)
        {
            this.pick(mouseX, mouseY);
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY)
    {
        this.dragging = 0;
    }

    /** Updates the colour from a click or drag on whichever part was grabbed, firing {@link #listener} on real change. */
    private void pick(double mouseX, double mouseY)
    {
        int before = this.getRgb();

        if (this.dragging == 2)
        {
            // The strip's top maps to value 1 and its bottom to 0; clicks beyond either end clamp.
            double t = (mouseY - this.wheelY()) / (CELLS * (double) this.cell);

            this.val = (float) Mth.clamp(1.0 - t, 0.0, 1.0);
        }
        else
        {
            float c = centre();
            // The 0.5 moves from a cell's corner to its centre, matching how cells are placed
            // around centre() when drawn.
            double dx = (mouseX - this.wheelX()) / (double) this.cell - 0.5 - c;
            double dy = (mouseY - this.wheelY()) / (double) this.cell - 0.5 - c;
            double dist = Math.sqrt(dx * dx + dy * dy);

            this.sat = (float) Mth.clamp(dist / c, 0.0, 1.0);

            // At the exact centre atan2 gives no meaningful angle, so the hue is kept.
            if (dist > 0.0001)
            {
                float h = (float) (Math.atan2(dy, dx) / (Math.PI * 2.0));

                this.hue = h < 0.0F ? h + 1.0F : h;
            }

            /* picking on the disc at near-zero value would stay black, so the value snaps back to full */
            if (this.val < 0.05F)
            {
                this.val = 1.0F;
            }
        }

        int after = this.getRgb();

        // Listeners fire only when the packed colour changes, so a drag that moves within one
        // rounded colour stays silent.
        if (after != before)
        {
            this.listener.accept(after);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        this.defaultButtonNarrationText(output);
    }
}
