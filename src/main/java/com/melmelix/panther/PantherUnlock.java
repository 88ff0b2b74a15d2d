package com.melmelix.panther;

import com.melmelix.gauntlet.GemAbility;

import net.minecraft.network.chat.Component;

/**
 * The Black Panther unlock ladder — each entry's {@link GemAbility Panther ability} is earned once the
 * wielder's mastery reaches its threshold.
 */
public enum PantherUnlock {
    /**
     * Entries with a 0.00 threshold are held from the start. Declaration order is not threshold
     * order, so next() scans every entry instead of relying on position.
     */
    SUIT(0.00f, GemAbility.PANTHER_SUIT),
    POUNCE(0.00f, GemAbility.PANTHER_POUNCE),
    SENSES(0.00f, GemAbility.PANTHER_SENSES),
    COUNTER(0.10f, GemAbility.PANTHER_COUNTER),
    KINETIC_BURST(0.00f, GemAbility.PANTHER_KINETIC_BURST),
    KINETIC_LANCE(0.40f, GemAbility.PANTHER_KINETIC_LANCE),
    CLAWS(0.00f, GemAbility.PANTHER_CLAWS),
    AGILITY(0.00f, GemAbility.PANTHER_AGILITY),
    DODGE(0.00f, GemAbility.PANTHER_DODGE),
    KINETIC(0.00f, GemAbility.PANTHER_KINETIC),
    WALL_RUN(0.05f, GemAbility.PANTHER_WALL_RUN),
    KINETIC_CLAWS(0.25f, GemAbility.PANTHER_KINETIC_CLAWS),
    KING(1.00f, GemAbility.PANTHER_KING);

    /** Mastery threshold (0.00–1.00) at which this is earned. */
    public final float threshold;
    public final GemAbility ability;

    PantherUnlock(float threshold, GemAbility ability) {
        this.threshold = threshold;
        this.ability = ability;
    }

    /** Whole-number percentage for display ("10%"). */
    public int percent() {
        // A threshold of 0.05 shows as 5 and 0.25 shows as 25.
        return Math.round(threshold * 100);
    }

    public boolean passive() {
        return ability.isPassive();
    }

    public Component displayName() {
        return ability.displayName();
    }

    /** The ladder entry for an ability, or null if it has none. */
    public static PantherUnlock of(GemAbility ability) {
        // The first match in declaration order wins if two entries share an ability.
        for (PantherUnlock u : values()) if (u.ability == ability) return u;
        return null;
    }

    /** The next locked unlock by threshold, or null once all are unlocked. */
    public static PantherUnlock next(float level) {
        // When thresholds tie, the entry declared first is kept, because the comparison is
        // strictly less-than.
        PantherUnlock best = null;
        for (PantherUnlock u : values())
            if (level + 0.0001f < u.threshold && (best == null || u.threshold < best.threshold)) best = u;
        return best;
    }
}
