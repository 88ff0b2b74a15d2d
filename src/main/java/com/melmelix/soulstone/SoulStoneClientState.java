package com.melmelix.soulstone;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side snapshot of the Soul Stone's quake, position and phase, used
 * for camera shake and screen flash. It holds no authority of its own: the
 * values come from the stone entity as the client sees it.
 */
public final class SoulStoneClientState {

    private static float quake;
    private static Vec3 at = Vec3.ZERO;

    /** Phase state, for the screen flash. */
    private static int stage = -1;
    private static int phaseT;

    /** Game time of the last update. */
    private static long seen = Long.MIN_VALUE;

    private SoulStoneClientState() {
    }

    static void seen(SoulStoneEntity e) {
        quake = e.quake();
        at = e.position();
        stage = e.stage();
        phaseT = e.phaseTicks();
        seen = e.level().getGameTime();
    }

    /** The boss left or died — updates that stopped arriving are over. */
    static void clear() {
        seen = Long.MIN_VALUE;
        stage = -1;
    }

    /** Only while a stone is actually being heard from. */
    private static boolean fresh(Level level) {
        // Counts as fresh only within 20 ticks of the last update, in either direction, so a stale
        // stone stops shaking the screen and a time jump backward does not freeze it on.
        return level != null && Math.abs(level.getGameTime() - seen) < 20;
    }

    /**
     * Shake amplitude: the stone's quake, attenuated by the viewer's
     * distance from the stone, down to a floor of 40%.
     */
    public static float shake(Level level, Vec3 viewer) {
        if (!fresh(level) || quake < 0.01F) return 0.0F;
        double d = viewer.distanceTo(at);
        // The shake falls off linearly to 40% at 180 blocks and stays there: at 90 blocks it is
        // 70%.
        return quake * (float) Math.max(0.4, 1.0 - d / 300.0);
    }

    /**
     * Screen flash strength for the current stage and ticks into it.
     */
    public static float flash(Level level, float partial) {
        if (!fresh(level)) return 0.0F;
        float t = phaseT + partial;

        if (stage == 8) {
            // Ramps up from tick 12 over 18 ticks.
            float k = Mth.clamp((t - 12.0F) / 18.0F, 0.0F, 1.0F);
            // Reaches 1 at tick 30 and stays there for the rest of the stage.
            return k * k;
        }
        // Full at first, smoothly fading out between ticks 4 and 30.
        if (stage == 6 && t < 30.0F) {
            float k = Mth.clamp((t - 4.0F) / 26.0F, 0.0F, 1.0F);
            // Smoothstep from tick 4 to 30: full at the start, 0.5 at tick 17, zero by tick 30.
            return 1.0F - k * k * (3.0F - 2.0F * k);
        }
        if (stage == 7) {
            // Quick rise over 3 ticks.
            if (t < 3.0F) return 0.95F * t / 3.0F;
            // Then a 45-tick fade.
            return Math.max(0.0F, 0.95F * (1.0F - (t - 3.0F) / 45.0F));
        }
        if (stage == 3) {
            // A short pulse around tick 106.
            float f = t - 104.0F;
            // A triangle peaking at 0.45 at tick 106 and lasting from tick 100 to 120. It is 0 at
            // tick 120.
            return f > -4.0F && f < 16.0F ? 0.45F * (f < 2.0F ? (f + 4.0F) / 6.0F : 1.0F - (f - 2.0F) / 14.0F) : 0.0F;
        }
        // Fades out over the first 12 ticks.
        if (stage == 1) {
            return t < 12.0F ? 0.35F * (1.0F - t / 12.0F) : 0.0F;
        }
        return 0.0F;
    }

    /** Pale gold for stages 8 and 6, orange for the rest. */
    public static int flashColour() {
        return stage == 8 || stage == 6 ? 0xFFC88A : 0xFF9A30;
    }
}
