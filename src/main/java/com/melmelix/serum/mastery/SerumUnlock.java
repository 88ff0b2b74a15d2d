package com.melmelix.serum.mastery;

import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;

/**
 * Serum mastery level ladder. Each serum ability is tied to a mastery threshold:
 * 3% unlocks Shield Slam, 8% Disarm, 25% wall-running, 50% Vault Execute, up to 100% unlocking
 * Rally. Pure data + pure queries.
 *
 * {@code COMBAT_MODE} sits at 0, so it is available from the start.
 */
public enum SerumUnlock {

    /**
     * Declaration order is load-bearing. next() scans in this order and expects ascending
     * thresholds, and the client reads the synced unlock as an index into values().
     */
    COMBAT_MODE(0.00f, GemAbility.SERUM_COMBAT),

    SHIELD_SLAM(0.03f, GemAbility.SERUM_SLAM),
    DISARM(0.08f, GemAbility.SERUM_DISARM),
    SHIELD_SLIDE(0.12f, GemAbility.SERUM_SHIELD_SLIDE),

    SHIELD_CHARGE(0.18f, GemAbility.SERUM_SHIELD_CHARGE),
    WALL_RUN(0.25f, GemAbility.SERUM_WALL_RUN),
    TACTICAL_FOCUS(0.35f, GemAbility.SERUM_TACTICAL_FOCUS),

    VAULT_EXECUTE(0.50f, GemAbility.SERUM_VAULT_EXECUTE),
    KINETIC_SLAM(0.65f, GemAbility.SERUM_KINETIC_SLAM),

    RALLY(1.00f, GemAbility.SERUM_RALLY);

    /** Mastery fraction (0..1) at which this unlocks. */
    public final float threshold;
    /** The ability this unlocks. */
    public final GemAbility ability;

    SerumUnlock(float threshold, GemAbility ability) {
        this.threshold = threshold;
        this.ability = ability;
    }

    /** Threshold as a whole percent. */
    public int percent() {
        // Rounding absorbs float error: 0.03f * 100 is slightly under 3, and Math.round still
        // gives 3.
        return Math.round(threshold * 100f);
    }

    public boolean passive() {
        return ability.isPassive();
    }

    public Component displayName() {
        return ability.displayName();
    }

    public static SerumUnlock of(GemAbility ability) {
        // Returns null when no constant carries the given ability.
        for (SerumUnlock u : values()) if (u.ability == ability) return u;
        return null;
    }

    /** The next unlock above {@code level}, or null once everything is unlocked. */
    public static SerumUnlock next(float level) {
        // The small tolerance lets a level a hair below a threshold (0.0299999 vs 0.03) count as
        // reached. At level 1.0, nothing is above, so the result is null.
        for (SerumUnlock u : values()) if (level + 0.0001f < u.threshold) return u;
        return null;
    }
}
