package com.melmelix.storm.charge;

import net.minecraft.world.entity.player.Player;

/**
 * Charge tiers and the multipliers they unlock.
 *
 * <ul>
 *   <li>{@link #NORMAL} — charge below 100, no God Mode.</li>
 *   <li>{@link #MAX} — charge at 100, no God Mode.</li>
 *   <li>{@link #GOD} — God Mode, at any charge up to 100.</li>
 *   <li>{@link #OVERCHARGE} — charge past 100.</li>
 * </ul>
 */
public enum ThunderTier {

    /** Below 100. */
    NORMAL(1.0f, 1.0f, 1.0f),
    /** At 100 without God Mode. */
    MAX(1.5f, 1.35f, 1.6f),
    /** God Mode: same multipliers as MAX. */
    GOD(1.5f, 1.35f, 1.6f),
    /** Past 100. */
    OVERCHARGE(2.5f, 2.0f, 2.5f);

    /** Damage multiplier. */
    public final float damage;
    /** Radius multiplier. */
    public final float radius;
    /** Duration multiplier. */
    public final float duration;

    ThunderTier(float damage, float radius, float duration) {
        this.damage = damage;
        this.radius = radius;
        this.duration = duration;
    }

    /** True for every tier above NORMAL (MAX, GOD or OVERCHARGE). */
    public boolean full() {
        return this != NORMAL;
    }

    public boolean over() {
        return this == OVERCHARGE;
    }

    /** Map a raw charge plus the God-Mode flag onto a tier. */
    public static ThunderTier of(int charge, boolean godMode) {
        // Overcharge is checked first, so God Mode never hides a charge past 100.
        if (charge > 100) return OVERCHARGE;
        if (godMode) return GOD;
        // A charge of exactly 100 is MAX; 99 or less, including negatives, is NORMAL.
        return charge >= 100 ? MAX : NORMAL;
    }

    /** Map a live player onto a tier (charge + God Mode). */
    public static ThunderTier of(Player p) {
        return of(StormCharge.raw(p), ThunderMoves.godMode(p));
    }

    /** Defensive map for reading a tier out of an ordinal. */
    public static ThunderTier byId(int id) {
        ThunderTier[] v = values();
        // An out-of-range id, including a negative one, falls back to NORMAL instead of throwing.
        return id >= 0 && id < v.length ? v[id] : NORMAL;
    }
}
