package com.melmelix.rider.moves.kit1.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderStatus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Timer bar drawn over a gauntlet slot while a timed move runs
 * (Spirit Unleashed or Flame On). The bar shrinks as time runs out.
 */
public final class SpiritTimer {
    private SpiritTimer() {}

    private static final int FILL = 0x66D76B18; // bar body
    private static final int EDGE = 0xFFFFB12E; // top edge
    private static final int HOT = 0xFFFFE27A;  // flicker / last-seconds flash
    private static final int TEXT = 0xFFFF8A2A;

    /** ticks left on the Spirit status, or 0. */
    private static float left(Player p, float partial) {
        int t = RiderStatus.ticks(p, 1);
        // Subtracts the partial tick for a smooth bar, floored at 0 so the bar never goes
        // negative.
        return t <= 0 ? 0 : Math.max(0, t - partial);
    }

    /** The configured length, or what is left if that is more. */
    private static float total(float left) {
        // Total never falls below left, so left / total stays within 0..1 even if the status
        // outlasts the config.
        return Math.max(left, RiderMovesConfig.get(RiderMovesConfig.SPIRIT_TICKS));
    }

    /**
     * Draws the timer bar in the slot if the ability is a running timed move.
     * Returns whether anything was drawn.
     */
    public static boolean barSlot(GuiGraphics g, Minecraft mc, GemAbility ability, int x, int y, int size, float partial) {
        Player p = mc.player;
        if (p == null) return false;

        float left, total;
        if (ability == GemAbility.SPIRIT_UNLEASHED) {
            left = left(p, partial);
            total = total(left);
        } else if (ability == GemAbility.FLAME_ON) {
            left = com.melmelix.rider.Rider.flameLeft(p, partial);
            total = Math.max(left, com.melmelix.rider.Rider.flameTotal());
        } else {
            return false;
        }
        // Nothing drawn once time has run out, even for a matching ability.
        if (left <= 0) return false;

        float k = Mth.clamp(left / total, 0f, 1f);
        int inner = size - 2;
        // At least one pixel high while any time remains; a 16 slot with k = 0.5 gives h = 7 of
        // 14.
        int h = Math.max(1, Math.round(inner * k));
        int x0 = x + 1, x1 = x + size - 1;
        int y1 = y + size - 1, y0 = y1 - h;

        g.fill(x0, y0, x1, y1, FILL);

        // The top edge flickers between hot and normal.
        float time = p.tickCount + partial;
        // Edge is hot one step in three, stepping about every 1.4 ticks.
        boolean flick = ((int) (time * 0.7f)) % 3 == 0;
        g.fill(x0, y0, x1, Math.min(y1, y0 + 1), flick ? HOT : EDGE);

        // The count, scaled down: seconds, or minutes from 100 seconds up.
        int secs = Mth.ceil(left / 20f);
        // 100 seconds or more shows rounded-up minutes, e.g. 130 s shows "3m".
        String label = secs >= 100 ? Mth.ceil(secs / 60f) + "m" : String.valueOf(secs);
        // Under 60 ticks (3 seconds) the count flashes, toggling every 4 ticks.
        boolean last = left < 60f;
        boolean flash = last && ((int) (time / 4f)) % 2 == 0;
        g.pose().pushPose();
        // z 200 lifts the text above the slot item rendering.
        g.pose().translate(x + 2, y + size - 8, 200f);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(mc.font, label, 0, 0, flash ? HOT : TEXT, true);
        g.pose().popPose();
        return true;
    }
}
