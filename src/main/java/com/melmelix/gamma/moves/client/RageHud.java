package com.melmelix.gamma.moves.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.mastery.GammaUnlock;
import com.melmelix.gamma.moves.MovesFx;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * The rage meter painted into the held-ability bar stack: fill level, threshold colour,
 * the full-pool beat and the apex drain. The painter returns the width it takes.
 */
public final class RageHud {
    private RageHud() {}

    private static final int WIDTH = 2;
    private static final int LOW = 0x2E6B12;   // dark green
    private static final int HIGH = 0x9CFF2E;  // acid green
    private static final int APEX = 0xE2FFC8;  // pale green

    /** The drawn fill, eased toward the real level. */
    private static float shown;
    /**
     * Wall-clock milliseconds of the last rise in the fill, used for the flare at the fill head.
     */
    private static long roseAt;

    /**
     * Returns 0 when nothing is drawn, so the bar takes no width.
     */
    static int paint(GuiGraphics g, Player player, HeldAbilities.Bar bar, int x, int top, int height) {
        if (bar.kind() != HeldAbilities.Kind.GAMMA || !GammaForm.active(player)) return 0;
        long now = System.currentTimeMillis();
        boolean apex = MovesFx.apexLeft > 0 && MovesFx.apexTotal > 0;
        // Without a running apex drain the meter shows only once apex is unlocked.
        if (!apex && !GammaMastery.unlocked(player, GammaUnlock.APEX)) return 0;
        float real;
        if (apex) {
            // Game ticks elapsed are estimated as milliseconds / 50. Example: apexLeft 400 and
            // 1000 ms since rageAt gives 380/400 = 0.95.
            real = Mth.clamp(MovesFx.apexLeft - (now - MovesFx.rageAt) / 50f, 0f, MovesFx.apexTotal)
                    / MovesFx.apexTotal;
        } else {
            real = Mth.clamp(MovesFx.rage, 0f, 1f);
        }
        // Only rises in the rage pool start the flare; a draining apex never does.
        if (real > shown + 0.001f && !apex) roseAt = now;
        shown += (real - shown) * 0.2f;               // ease-out, per painted frame
        // Snaps to the target so the easing does not creep forever.
        if (Math.abs(real - shown) < 0.002f) shown = real;

        g.fill(x, top, x + WIDTH, top + height, 0xAA000000);
        int fillPx = Math.round(height * shown);
        int color;
        if (apex) {
            // Apex drain pulses between acid and pale, and flickers in its last ten seconds.
            float leftSec = MovesFx.apexTotal * shown / 20f;
            boolean almost = leftSec < 10f;
            // Switches every 120 ms between the plain acid colour and the pulse.
            boolean off = almost && now / 120 % 2 == 0;
            color = off ? HIGH : mix(HIGH, APEX, 0.5f + 0.5f * Mth.sin(now / 160f));
        } else if (real >= 1f) {
            // Full pool: a short white beat every 900 ms.
            float t = (now % 900) / 900f;
            // Ramps up over the first 12% (108 ms), fades out by 30% (270 ms), then stays dark for
            // the rest of the beat.
            float pulse = t < 0.12f ? t / 0.12f : t < 0.3f ? 1f - (t - 0.12f) / 0.18f : 0f;
            color = mix(HIGH, 0xFFFFFF, 0.6f * pulse);
        } else {
            color = mix(LOW, HIGH, shown);
        }
        g.fill(x, top + height - fillPx, x + WIDTH, top + height, 0xFF000000 | color);
        // Quarter ticks.
        for (int q = 1; q < 4; q++) {
            // Computed in float before rounding; height * q / 4 in ints would lose the quarter
            // step.
            int y = top + height - Math.round(height * q / 4f);
            g.fill(x, y, x + WIDTH, y + 1, 0xC0000000);
        }
        // Brief flare at the fill head after the level rises.
        float seal = 1f - Mth.clamp((now - roseAt) / 250f, 0f, 1f);
        if (seal > 0 && fillPx > 0) {
            int head = top + height - fillPx;
            int a = Math.round(255 * seal);
            g.fill(x - 1, head - 1, x + WIDTH + 1, head + 2, (a << 24) | 0x9CFF2E);
        }
        if (real >= 1f && !apex) {
            // Full pool: random spill pixels on the left edge.
            RandomSource r = RandomSource.create(now / 80);
            for (int i = 0; i < 2; i++) {
                // Math.max keeps the bound positive, since nextInt needs a bound above zero on
                // very short bars.
                int y = top + r.nextInt(Math.max(1, height - 2));
                g.fill(x - 1 - r.nextInt(2), y, x - r.nextInt(2), y + 1, 0xFF9CFF2E);
            }
        }
        return WIDTH;
    }

    private static int mix(int a, int b, float t) {
        // Clamped because the sine pulse and the shown level are both fed in unchecked.
        t = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int gC = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bC = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        return (r << 16) | (gC << 8) | bC;
    }
}
