package com.melmelix.quantum.resize.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.Resize;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The drain gauge above the hotbar. One channel runs between the two charges
 * with a marker in the middle: red fills and drains to the left, blue to the
 * right. Each end carries its disc icon and count; the selected grow direction
 * is framed.
 */
public class DrainHud implements LayeredDraw.Layer {

    private static final ResourceLocation RED_ICON =
            MelmeLixMod.id("hud/quantum_disc_red_small");
    private static final ResourceLocation BLUE_ICON =
            MelmeLixMod.id("hud/quantum_disc_blue_small");

    // Red channel: rim (bright) -> mid -> deep. Blue: sky -> bright -> deep.
    // AARRGGBB.
    static final int[] RED = {0xFFFF8E7C, 0xFFE8402F, 0xFFA82414};
    static final int[] BLUE = {0xFF9CD8FF, 0xFF3D9BF0, 0xFF1F64C0};
    // The empty channel under the fills.
    static final int[] EMPTY = {0xFF3E3E3E, 0xFF2F2F2F, 0xFF262626};

    public static final int W = 130;     // bar width
    public static final int HALF = 65;
    public static final int ICON = 7;    // the disc icon's on-screen size

    // How long the gauge stays up after a disc is spent or the grow direction
    // flips, even when not resizing.
    private static final long LINGER = 3_000L;

    private float shownRed = -1, shownBlue = -1;
    private long refillRed, refillBlue;   // refill seen at: brief flash
    private long lingerUntil;             // gauge stays up until this
    private int lastRed = -1, lastBlue = -1;
    private boolean lastGrow;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()
                || !QuantumBelt.suited(player)) {
            // lastRed of -1 means no previous frame to compare against, so the first visible frame
            // after suiting up never counts as a drop.
            lastRed = -1;       // next suit-up starts without a linger
            return;
        }

        // Hold the gauge open for LINGER after any drop in loadout or a
        // change of grow direction.
        long now = Util.getMillis();
        int redDiscs = QuantumBelt.discs(player, true);
        int blueDiscs = QuantumBelt.discs(player, false);
        boolean grow = QuantumBelt.shotGrow(player);
        // Only a fall in either disc count or a flip of the grow direction restarts the linger;
        // gaining discs does not hold the gauge open.
        if (lastRed >= 0 && (redDiscs < lastRed || blueDiscs < lastBlue || grow != lastGrow)) {
            lingerUntil = now + LINGER;
        }
        lastRed = redDiscs;
        lastBlue = blueDiscs;
        lastGrow = grow;

        float s = Resize.scale(player);
        boolean on = QuantumBelt.resizing(player);
        // Log of the scale is symmetric around 1, so a scale of 0.99 and one of about 1.01 both
        // count as unchanged; the same threshold applies to shrinking and growing.
        boolean resized = Math.abs(Math.log(s)) > 0.01;   // any scale other than 1
        if (!on && !resized && now > lingerUntil) {
            shownBlue = shownRed = -1;      // a fresh suit-up sweeps in from empty
            return;
        }

        float r = Resize.charge(player, true);
        float b = Resize.charge(player, false);
        // A negative shown value means the gauge was hidden; it snaps straight to the real charge,
        // and the refill time of 0 keeps the flash from firing on reappearance.
        if (shownRed < 0 || r > shownRed + 0.3f) {
            // A generous jump up is a spent disc swapped for a fresh one: flash.
            refillRed = shownRed < 0 ? 0 : now;
            shownRed = r;
        }
        if (shownBlue < 0 || b > shownBlue + 0.3f) {
            refillBlue = shownBlue < 0 ? 0 : now;
            shownBlue = b;
        }
        // Each frame closes 30% of the remaining gap, so a drop from 1.0 to 0.5 shows 0.85, then
        // 0.745, and so on; the speed follows the frame rate.
        shownRed += (r - shownRed) * 0.3f;     // eased drain
        shownBlue += (b - shownBlue) * 0.3f;

        // The bar sits on the higher of the two vanilla row stacks so it clears hearts and hunger
        // on both sides.
        int top = g.guiHeight() - Math.max(mc.gui.leftHeight, mc.gui.rightHeight);
        int x0 = g.guiWidth() / 2 - HALF;
        RenderSystem.enableBlend();
        draw(g, mc.font, x0, top, shownRed, shownBlue, s, redDiscs, blueDiscs,
                QuantumBelt.regulatorOff(player), grow, now, refillRed, refillBlue);
        RenderSystem.disableBlend();
        // Claim the rows so the other HUD rows stack above the bar.
        int used = resized ? 20 : 10;
        mc.gui.leftHeight = mc.gui.rightHeight = Math.max(mc.gui.leftHeight, mc.gui.rightHeight) + used;
    }

    static void draw(GuiGraphics g, Font font, int x0, int top,
                        float red, float blue, float s, int redDiscs, int blueDiscs,
                        boolean unregulated, boolean growSelected,
                        long now, long refillRed, long refillBlue) {
        int by = top + 4;                   // the bar row
        int cx = x0 + HALF;
        // The 0.005 dead band around 1 keeps both channels from shimmering when the scale hovers
        // at 1.
        boolean drainRed = s < 0.995f;      // red drains this zone
        boolean drainBlue = s > 1.005f;
        // The pulse swings from 0 to 1 and back with a period of about one second (2π × 160 ms).
        float pulse = 0.5f + 0.5f * Mth.sin(now / 160f);

        // Channel: dark box, then the empty trough.
        g.fill(x0, by, x0 + W, by + 5, 0xFF000000);
        for (int row = 0; row < 3; row++) {
            g.fill(x0 + 1, by + 1 + row, x0 + W - 1, by + 2 + row, EMPTY[row]);
        }

        // Each half is HALF - 1 = 64 pixels wide at full charge, so a charge of 0.5 fills 32
        // pixels out from the middle marker.
        int rw = Math.round((HALF - 1) * Mth.clamp(red, 0, 1));
        int bw = Math.round((HALF - 1) * Mth.clamp(blue, 0, 1));
        // Out of discs mid-zone: the last stretch flashes so the empty bar
        // reads as starvation rather than idling.
        boolean lowRed = redDiscs == 0 && red < 0.25f && red > 0;
        boolean lowBlue = blueDiscs == 0 && blue < 0.25f && blue > 0;
        // The starvation flash toggles every 150 ms.
        fillHalf(g, cx - rw, cx, by, RED, drainRed, pulse, lowRed && now / 150 % 2 == 0, now - refillRed);
        fillHalf(g, cx, cx + bw, by, BLUE, drainBlue, pulse, lowBlue && now / 150 % 2 == 0, now - refillBlue);

        // Fifths across each half, counted out from the middle.
        for (int k = HALF / 5; k < HALF; k += HALF / 5) {
            tick(g, cx - k, by, cx - k >= cx - rw);
            // The blue tick is shifted one pixel left so it mirrors the red tick across the
            // two-pixel marker.
            tick(g, cx + k - 1, by, cx + k - 1 < cx + bw);
        }

        // The middle marker: light grey while regulated, pulsing toward white
        // when the regulator is off.
        int mid = unregulated ? lerp(0xFFB98CFF, 0xFFFFFFFF, pulse) : 0xFFF2F2F2;
        g.fill(cx - 1, by - 1, cx + 1, by + 6, 0xFF000000);
        g.fill(cx - 1, by, cx, by + 5, mid);
        g.fill(cx, by, cx + 1, by + 5, darker(mid));

        // Disc icons at each end of the bar, the selected grow direction
        // framed, with outlined counts beside them.
        int iy = by - 1;
        // The red icon sits 2 pixels clear of the bar's left edge, and the blue icon sits 2 pixels
        // clear of the right edge.
        int lx = x0 - 2 - ICON;             // red: left of the bar
        int rx = x0 + W + 2;
        // Grow off selects the red (shrink) disc, and grow on selects the blue disc.
        if (!growSelected) {
            selected(g, lx, iy, 0xFFFF9C8C);
        } else {
            selected(g, rx, iy, 0xFFA8E0FF);
        }
        g.blitSprite(RED_ICON, lx, iy, ICON, ICON);
        g.blitSprite(BLUE_ICON, rx, iy, ICON, ICON);
        String rc = Integer.toString(redDiscs), bc = Integer.toString(blueDiscs);
        outlined(g, font, rc, lx - 3 - font.width(rc), by - 2,
                redDiscs > 0 ? 0xFFFF6A58 : 0xFF8A8A8A);
        outlined(g, font, bc, rx + ICON + 3, by - 2,
                blueDiscs > 0 ? 0xFF5AB4FF : 0xFF8A8A8A);

        // Scale readout above the middle; hidden within 0.005 of 1.
        if (Math.abs(s - 1f) > 0.005f) {
            // At 10× and above, one decimal place keeps the readout from widening.
            String sz = (s >= 10f ? String.format("%.1f", s) : String.format("%.2f", s)) + "\u00d7";
            // The 0.099 threshold rather than 0.1 keeps float rounding at the floor from showing
            // the warning.
            boolean beyond = s < 0.099f;    // past the regulator's floor
            String text = beyond ? sz + "  UNREGULATED" : sz;
            int col = beyond ? lerp(0xFFB98CFF, 0xFFFFFFFF, pulse)
                    : s < 1f ? 0xFFFF9C8C : 0xFFA8E0FF;
            g.drawString(font, text, cx - font.width(text) / 2, top - 9, col, true);
        }
    }

    // A chosen-disc marker: coloured frame, dark backing, small pointer above.
    private static void selected(GuiGraphics g, int x, int y, int col) {
        g.fill(x - 1, y - 1, x + ICON + 1, y + ICON + 1, col);
        g.fill(x, y, x + ICON, y + ICON, 0xFF101010);
        int c = x + ICON / 2;
        // Pointer of the same colour above the icon.
        g.fill(c - 1, y - 3, c + 2, y - 2, col);
        g.fill(c, y - 2, c + 1, y - 1, col);
    }

    // Outline: four dark offsets, then the fill.
    private static void outlined(GuiGraphics g, Font f, String s, int x, int y, int col) {
        g.drawString(f, s, x + 1, y, 0xFF000000, false);
        g.drawString(f, s, x - 1, y, 0xFF000000, false);
        g.drawString(f, s, x, y + 1, 0xFF000000, false);
        g.drawString(f, s, x, y - 1, 0xFF000000, false);
        g.drawString(f, s, x, y, col, false);
    }

    private static void tick(GuiGraphics g, int x, int by, boolean overFill) {
        g.fill(x, by + 1, x + 1, by + 4, overFill ? 0x50000000 : 0xFF4A4A4A);
    }

    /** One direction's fill, xa..xb, with the refill
     *  flash: the moment a disc lands, the surface washes bright white. */
    private static void fillHalf(GuiGraphics g, int xa, int xb, int by, int[] ramp,
                                    boolean draining, float pulse, boolean flash, long sinceRefill) {
        // A zero or reversed span draws nothing, including the refill wash.
        if (xb <= xa) return;
        for (int row = 0; row < 3; row++) {
            int c = ramp[row];
            // Only the top rim row pulses, and only on the side whose zone is draining.
            if (row == 0 && draining) c = lerp(c, 0xFFFFFFFF, 0.45f * pulse);
            if (flash) c = lerp(c, 0xFFFFFFFF, row < 2 ? 0.6f : 0.3f);
            g.fill(xa, by + 1 + row, xb, by + 2 + row, c);
        }
        // fresh disc in, visible for 400ms
        if (sinceRefill >= 0 && sinceRefill < 400) {
            // Alpha fades linearly from 200 to 0 over 400 ms, for example 100 at 200 ms.
            int a = (int) (200f * (1f - sinceRefill / 400f));
            g.fill(xa, by + 1, xb, by + 4, (a << 24) | 0xFFFFFF);
        }
    }

    // Blend between two argb colors.
    static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        int r = 0;
        // Each of the four 8-bit channels, alpha included, is interpolated separately; the & 0xFF
        // keeps a rounded byte from spilling into the next channel.
        for (int sh = 0; sh <= 24; sh += 8) {
            int ca = (a >>> sh) & 0xFF, cb = (b >>> sh) & 0xFF;
            r |= (Math.round(ca + (cb - ca) * t) & 0xFF) << sh;
        }
        return r;
    }

    private static int darker(int c) {
        // Alpha is kept and each colour channel is cut to three quarters, for example 0xF2
        // becoming 0xB5.
        return c & 0xFF000000 | ((c >> 16 & 255) * 3 / 4) << 16
                | ((c >> 8 & 255) * 3 / 4) << 8 | ((c & 255) * 3 / 4);
    }
}
