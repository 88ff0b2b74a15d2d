package com.melmelix.chambers;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Last known Malekith fight state, written by the entity and read by client
 * rendering to drive the aether overlay and screen flashes.
 */
public final class MalekithClientState {

    private static int stage = -1;
    private static int phaseTicks;
    private static int mode;
    /**
     * Long.MIN_VALUE means never seen; the difference with any game time then overflows, so this
     * relies on abs of a wrapped value staying at or above 40.
     */
    private static long seen = Long.MIN_VALUE;

    private MalekithClientState() {}

    static void seen(MalekithEntity e) {
        stage = e.stage();
        phaseTicks = e.phaseTicks();
        mode = e.mode();
        seen = e.level().getGameTime();
    }

    // State only counts while in the chambers and updated within the last 40 ticks.
    private static boolean fresh(Level level) {
        // Math.abs also accepts a saved time ahead of the current level's clock, such as after
        // switching levels.
        return level != null && MalekithFight.isChambers(level)
                && Math.abs(level.getGameTime() - seen) < 40;
    }

    /** Aether overlay strength 0..1 for the current stage. */
    public static float aether(Level level, float pt) {
        if (!fresh(level)) return 0f;
        float t = phaseTicks + pt;
        return switch (stage) {
            // Ramps from 0 at tick 85 to 1 at tick 125; at tick 105 it is 0.5.
            case 2 -> Mth.clamp((t - 85f) / 40f, 0f, 1f);
            case 3 -> 1f;
            case 4 -> t < 45f ? 1f : 0f;
            default -> 0f;
        };
    }

    /**
     * Screen flash strength 0..1, timed against the ticks elapsed in the
     * current stage.
     */
    public static float flash(Level level, float pt) {
        if (!fresh(level)) return 0f;
        float t = phaseTicks + pt;
        float a = 0f;
        if (stage == 4) {
            float burst = 45f;
            float apex = 185f;
            if (t >= burst - 4f && t < burst + 30f) {
                // Rises linearly over 4 ticks to 0.9 at tick 45, then fades to 0 by tick 75.
                a = t < burst ? 0.9f * (t - burst + 4f) / 4f
                        : 0.9f * (1f - (t - burst) / 30f);
            }
            if (t >= apex && t < apex + 24f) {
                // Max keeps the stronger of the burst and apex flashes where they overlap.
                a = Math.max(a, 0.6f * (1f - (t - apex) / 24f));
            }
        }
        if (stage == 3 && mode == 3) {
            a = t < 2f ? 0.95f : 0.95f * Math.max(0f, 1f - (t - 2f) / 26f);
        }
        if (stage == 2) {
            float s1 = 55f;
            float s2 = 235f;
            if (t >= s1 && t < s1 + 14f) a = 0.35f * (1f - (t - s1) / 14f);
            if (t >= s2 - 6f && t < s2 + 16f) {
                // Peaks at 0.4 on tick 235 after a 6-tick rise, then fades over 16 ticks.
                a = Math.max(a, 0.4f * (t < s2 ? (t - s2 + 6f) / 6f : 1f - (t - s2) / 16f));
            }
        }
        return Math.max(0f, a);
    }

}
