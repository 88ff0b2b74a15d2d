package com.melmelix.storm.mastery;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A point on one weapon's mastery ladder and the power it grants. The threshold is a fraction of mastery ({@code 0..1}),
 * so retuning {@link WeaponMastery#MAX} needs no change here.
 * <p>
 * A null {@code ability} marks the Stormbreaker's Meteor Slice capstone, which has no {@link GemAbility} of its own. */
public enum WeaponUnlock {
    // --- MJOLNIR
    M_BIFROST(Weapon.MJOLNIR, 0.05f, GemAbility.ASGARD_BIFROST),
    /**
     * Thresholds must rise within each weapon, in table order, for next to return the lowest
     * unreached unlock.
     */
    M_LIGHTNING_FIST(Weapon.MJOLNIR, 0.20f, GemAbility.LIGHTNING_FIST),
    M_SLAM(Weapon.MJOLNIR, 0.40f, GemAbility.MJOLNIR_SLAM),
    M_STRIKE(Weapon.MJOLNIR, 0.60f, GemAbility.LIGHTNING_STRIKE),
    M_GOD_OF_THUNDER(Weapon.MJOLNIR, 0.85f, GemAbility.GOD_OF_THUNDER),

    // --- STORMBREAKER
    S_THUNDER_CLEAVE(Weapon.STORMBREAKER, 0.10f, GemAbility.THUNDER_CLEAVE),
    S_AXE_ORBIT(Weapon.STORMBREAKER, 0.30f, GemAbility.AXE_ORBIT),
    S_GOD_SLAM(Weapon.STORMBREAKER, 0.50f, GemAbility.GOD_SLAM),
    /**
     * BRANCH_RECALL is also excluded from per-use XP in onUsed.
     */
    S_BRANCH_RECALL(Weapon.STORMBREAKER, 0.70f, GemAbility.BRANCH_RECALL),
    S_GOD_OF_THUNDER(Weapon.STORMBREAKER, 0.85f, GemAbility.STORMBREAKER_GOD),
    /** Meteor Slice — the capstone, with no ability of its own. */
    S_METEOR_SLICE(Weapon.STORMBREAKER, 1.0f, null);

    public final Weapon weapon;
    /** Fraction of mastery needed, {@code 0..1}. */
    public final float threshold;
    /** The power this grants, or {@code null} for Meteor Slice. */
    public final GemAbility ability;

    WeaponUnlock(Weapon weapon, float threshold, GemAbility ability) {
        this.weapon = weapon;
        this.threshold = threshold;
        this.ability = ability;
    }

    /** The level as a whole percentage. */
    public int percent() {
        return Math.round(threshold * 100f);
    }

    /** True for a passive ability, or for an unlock with no ability at all. */
    public boolean passive() {
        // With no ability, Meteor Slice counts as passive, so it is announced with the passive
        // message.
        return ability == null || ability.isPassive();
    }

    /** What this level unlocks. A real ability names itself; Meteor Slice uses its own translation key. */
    public Component displayName() {
        return ability != null ? ability.displayName() : Component.translatable("weapon_mastery.melmelix.meteor_slice");
    }

    /**
     * A null ability here matches Meteor Slice, so locks with a null ability checks the full-bar
     * capstone.
     */
    public static WeaponUnlock of(Weapon weapon, GemAbility ability) {
        for (WeaponUnlock u : values())
            if (u.weapon == weapon && u.ability == ability) return u;
        return null;
    }

    /**
     * The lowest not-yet-reached unlock for {@code weapon}, given a {@code level} fraction (0..1), or {@code null} once
     * every unlock has been reached.
     */
    public static WeaponUnlock next(Weapon weapon, float level) {
        for (WeaponUnlock u : values())
            if (u.weapon == weapon && level + 1e-4f < u.threshold) return u;
        return null;
    }

    /** Everything this weapon unlocks, in table order. */
    public static List<WeaponUnlock> of(Weapon weapon) {
        List<WeaponUnlock> out = new ArrayList<>();
        for (WeaponUnlock u : values()) if (u.weapon == weapon) out.add(u);
        return out;
    }
}
