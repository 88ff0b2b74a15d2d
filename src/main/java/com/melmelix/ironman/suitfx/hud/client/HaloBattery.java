package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.client.LowPerf;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.SuitFxHooks;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The shared painter of the suit's energy readout: a label, a segmented bar
 * and a percentage.
 *
 * <p>Visuals: a hairline frame; the recharge highlight is a translucent band
 * traveling THROUGH the fill; the low state flashes the fill at a steady beat
 * (held steady in low-performance mode); a gold OVERCHARGE overlay is drawn
 * over the bar while overcharge is present.
 */
public final class HaloBattery {
    public static final int HEIGHT = 12;
    public static final int BAR_W = 64;
    public static final int SEGMENTS = 10;

    private static final float SMALL = 0.75f;
    private static final float LOW = 0.20f;
    private static final int OVER_GOLD = 0xFFE27A;
    private static final int OVER_WHITE = 0xFFFFFF;

    private HaloBattery() {
    }

    /** True when any ability on the player's bar costs energy. (Gates the row.) */
    public static boolean shown(Player p) {
        for (GemAbility a : SuitFxHooks.bar(p))
            if (AbilityBattery.cost(p, a) > 0f) return true;
        return false;
    }

    /**
     * Paints the battery label at (x, y) scaled 0.75, then the bar directly
     * after it, then the percentage.
     */
    public static void draw(GuiGraphics g, Font font, Player p, int x, int y, float partial) {
        int rgb = SuitEnergy.glow(p);
        float max = AbilityBattery.clientMax(p);
        float level = AbilityBattery.clientLevel(p, partial);
        // A zero or negative max counts as empty instead of dividing by zero.
        float k = max <= 0f ? 0f : Mth.clamp(level / max, 0f, 1f);
        float t = p.tickCount + partial;
        boolean low = k < LOW;
        // In low-performance mode the low colour stays on; otherwise it alternates every 4 ticks.
        boolean flashOn = low && (LowPerf.on() || ((int) (t / 4f) % 2 == 0));
        int body = flashOn ? 0xFF3B3B : rgb;
        int text = argb(.9f, body);
        int dim = argb(.55f, rgb);

        g.pose().pushPose();
        g.pose().translate(x, y + 2, 0);
        g.pose().scale(SMALL, SMALL, 1f);
        Component label = Component.translatable("hud.melmelix.halo.battery");
        g.drawString(font, label, 0, 0, dim, false);
        g.pose().popPose();

        int bx = x + Math.round(font.width(label) * SMALL) + 5;
        int by = y + 1;
        int bh = 7;
        frame(g, bx - 1, by - 1, bx + BAR_W + 1, by + bh + 1, dim);

        // Segments: SEGMENTS cells with a one-pixel gap, filling the bar width.
        int segGap = 1;
        // With BAR_W 64 and 10 cells: (64 - 9) / 10 = 5 pixels per cell, so cells plus gaps cover
        // 59 of the 64 pixels.
        int seg = (BAR_W - segGap * (SEGMENTS - 1)) / SEGMENTS;
        int filledPx = 0;
        for (int i = 0; i < SEGMENTS; i++) {
            int sx = bx + i * (seg + segGap);
            float from = i / (float) SEGMENTS;
            float to = (i + 1) / (float) SEGMENTS;
            g.fill(sx, by, sx + seg, by + bh, argb(.14f, rgb));
            if (k > from) {
                float part = Mth.clamp((k - from) / (to - from), 0f, 1f);
                // Any cell the level has entered shows at least one pixel, so a tiny level stays
                // visible.
                int w = Math.max(1, Math.round(seg * part));
                g.fill(sx, by, sx + w, by + bh, argb(low ? 0.95f : 0.8f, body));
                g.fill(sx, by, sx + w, by + 1, argb(.9f, SuitEnergy.core(body))); // bright lip
                // Records the right edge of the last filled cell relative to bx; the shine band is
                // limited to this width.
                filledPx = sx + w - bx;
            }
        }
        // The regen shine: a short band crossing the fill — reads as "charging",
        // never a number ticking up.
        if (AbilityBattery.recharging(p) && k < 1f && filledPx > 2 && !LowPerf.on()) {
            int band = 6;
            int span = filledPx + band;
            // The band moves 2.2 pixels per tick and wraps over filledPx + band, starting a band
            // width left of bx so it slides in from the edge; x0 and x1 clip it to the fill.
            int pos = (int) ((t * 2.2f) % span) - band;
            int x0 = bx + Math.max(0, pos);
            int x1 = bx + Math.min(filledPx, pos + band);
            if (x1 > x0) g.fill(x0, by, x1, by + bh, argb(.45f, SuitEnergy.core(rgb)));
        }

        // Overcharge: gold cells drawn over the bar, with a white top lip and a
        // flickering brightness.
        float over = AbilityBattery.clientOver(p, partial);
        boolean overOn = over > 0.01f && max > 0f;
        if (overOn) {
            // Overcharge equal to the capacity fills a third of the gold bar; three times the
            // capacity fills it all.
            float ok = Mth.clamp(over / (max * 3f), 0f, 1f); // the gold bar is full at three times the capacity
            float flick = LowPerf.on() ? 1f : 0.75f + 0.25f * Mth.sin(t * 1.9f) * Mth.sin(t * 0.7f + 1.3f);
            for (int i = 0; i < SEGMENTS; i++) {
                int sx = bx + i * (seg + segGap);
                float from = i / (float) SEGMENTS;
                float to = (i + 1) / (float) SEGMENTS;
                if (ok <= from) continue;
                float part = Mth.clamp((ok - from) / (to - from), 0f, 1f);
                int w = Math.max(1, Math.round(seg * part));
                g.fill(sx, by + 1, sx + w, by + bh - 1, argb(0.85f * flick, OVER_GOLD));
                g.fill(sx, by, sx + w, by + 1, argb(.95f, OVER_WHITE));
            }
            // gold frame
            frame(g, bx - 1, by - 1, bx + BAR_W + 1, by + bh + 1, argb(0.6f + 0.3f * flick, OVER_GOLD));
        }

        // The percent, after the bar; overcharge adds on top of the base level.
        String pct = Math.round((k + (overOn ? over / max : 0f)) * 100f) + "%";
        g.pose().pushPose();
        g.pose().translate(bx + BAR_W + 5, y + 2, 0);
        g.pose().scale(SMALL, SMALL, 1f);
        g.drawString(font, pct, 0, 0, overOn ? argb(.95f, OVER_GOLD) : text, false);
        g.pose().popPose();
    }

    /**
     * The cast-denied overlay for a hotbar slot: when the ability costs energy
     * and the current level plus overcharge can't cover it, darken the slot and
     * show the cost.
     */
    public static void slot(GuiGraphics g, Font font, Player p, GemAbility a, int x, int y, int size) {
        float cost = AbilityBattery.cost(p, a);
        if (cost <= 0f) return;
        float fuel = AbilityBattery.clientLevel(p, 0f) + AbilityBattery.clientOver(p, 0f);
        // The small tolerance keeps a level that only just equals the cost from being marked as
        // denied by rounding.
        if (fuel + 1e-3f >= cost) return;
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xAA202428);
        // Costs under 1 show one decimal place; larger costs round up, so 2.1 shows as 3.
        String text = cost < 1f ? String.format("%.1f", cost) : String.valueOf(Mth.ceil(cost));
        g.pose().pushPose();
        // The raised z puts the cost text in front of the item drawn in the slot.
        g.pose().translate(x + 2, y + size - 8, 200);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, 0, 0, 0xFF9AA4AE, true);
        g.pose().popPose();
    }

    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1, c);
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255 and any high bits of rgb are dropped before the alpha byte is
        // added.
        return (Mth.clamp((int) (alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
