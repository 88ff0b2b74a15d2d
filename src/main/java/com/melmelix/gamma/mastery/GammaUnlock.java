package com.melmelix.gamma.mastery;

import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;

/**
 * Gamma powers unlock from the Gamma mastery bar. Threshold is the fractional
 * mastery at/above which the power may be used. Display names come from
 * {@link GemAbility#displayName()}.
 *
 * <p>Declared in ascending threshold order, starting with the ones available
 * from 0%.
 */
public enum GammaUnlock {
    // Unlocked from 0%.
    TRANSFORM(0f, GemAbility.GAMMA_TRANSFORM),
    /**
     * Zero thresholds are always met, and set never announces them.
     */
    LEAP(0f, GemAbility.GAMMA_LEAP),
    CLIMB(0f, GemAbility.GAMMA_CLIMB),
    // Earned through mastery.
    SUPER_SPRINT(0.04f, GemAbility.GAMMA_SPRINT),
    MASS_PUNCH(0.15f, GemAbility.GAMMA_MASS_PUNCH),
    PUNY_GOD(0.30f, GemAbility.GAMMA_PUNY_GOD),
    CRUSH(0.48f, GemAbility.GAMMA_CRUSH),
    RIP(0.58f, GemAbility.GAMMA_RIP),
    THUNDERCLAP(0.68f, GemAbility.GAMMA_THUNDERCLAP),
    /**
     * APEX at 1.00 needs the full 9000 XP, within the 1e-4 slack.
     */
    APEX(1.00f, GemAbility.GAMMA_APEX);

    public final float threshold;
    public final GemAbility ability;

    GammaUnlock(float threshold, GemAbility ability) {
        this.threshold = threshold;
        this.ability = ability;
    }

    /** Whole-number percent for display. */
    public int percent() { return Math.round(threshold * 100f); }

    /** Whether the unlocked ability is passive. */
    public boolean passive() { return ability.isPassive(); }

    /** The ability's localized name. */
    public Component displayName() { return ability.displayName(); }

    /** The unlock that gates {@code ab}, or null if {@code ab} isn't a Gamma
     *  page at all. */
    public static GammaUnlock of(GemAbility ab) {
        // Returns the first match, so each ability should appear only once.
        for (GammaUnlock u : values()) if (u.ability == ab) return u;
        return null;
    }

    /** The first unlock whose threshold is strictly above {@code level}, or
     *  null if none is left. */
    public static GammaUnlock next(float level) {
        for (GammaUnlock u : values()) {
            // This relies on ascending declaration order. With the slack, a level within 1e-4 of a
            // threshold counts as having reached it.
            if (level + 1e-4f < u.threshold) return u;
        }
        return null;
    }
}
