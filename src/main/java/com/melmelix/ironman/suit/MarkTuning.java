package com.melmelix.ironman.suit;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.SuitStats;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Per-mark tuning applied on top of a design's base {@link SuitStats}. Marks below 3 are left as they
 * are; from Mark 3 on, armour, toughness, durability, flight speed, projectile and blast resistance get
 * the per-mark bonuses from the tables below.
 */
public final class MarkTuning {
    private MarkTuning() {}

    // Indexed by builtin mark 0..7.
    static final int[] ARMOUR = { 0, 0, 0, 1, 2, 1, 2, 3 };
    static final float[] TOUGH = { 0f, 0f, 0f, 0.75f, 0.7f, 0.45f, 0.55f, 0.36f };
    static final float[] BLAST = { 0f, 0f, 0f, 0.05f, 0.05f, 0.05f, 0.06f, 0.07f };
    static final float[] PROJECTILE = { 0f, 0f, 0f, 0.03f, 0.05f, 0.04f, 0.06f, 0.08f };
    static final float[] FLIGHT = { 1.0f, 1.0f, 1.0f, 1.03f, 1.05f, 1.05f, 1.06f, 1.08f };
    /** Per-mark weapon multiplier relative to Mark I. */
    static final float[] WEAPON = { 1.0f, 1.0f, 1.0f, 1.1f, 1.2f, 1.15f, 1.3f, 1.45f };

    static int idx(final int builtinMark) {
        // Out-of-range marks map to 0, which tune() leaves untouched.
        return (builtinMark < 0 || builtinMark > 7) ? 0 : builtinMark;
    }

    private static final int ARMOUR_CAP = 30;
    private static final float TOUGH_CAP_PIECE = 5.0f;

    /** Overlays the mark's bonuses onto the base stats; other axes pass through.
     *  Extra armour is split round-robin across the four pieces. */
    public static SuitStats tune(final SuitStats s, final int builtinMark) {
        final int m = idx(builtinMark);
        if (m < 3) return s; // marks below 3 stay untouched
        // Armour is capped at 30. Example: base 20 with Mark 7 gives 23.
        final int total = Math.min(ARMOUR_CAP, s.armour() + ARMOUR[m]);
        final Map<ArmourPiece, Integer> split = new EnumMap<>(ArmourPiece.class);
        split.putAll(s.armourByPiece());
        // Round-robin only the added armour over CHEST/LEGS/HELMET/BOOTS; the base split is kept.
        final ArmourPiece[] order = { ArmourPiece.CHEST, ArmourPiece.LEGS, ArmourPiece.HELMET, ArmourPiece.BOOTS };
        // Only the added points are spread. With 3 extra points, chest, legs and helmet each get
        // +1. When base armour already reaches the cap, the loop adds nothing.
        for (int i = 0; i < total - s.armour(); i++) split.merge(order[i % order.length], 1, Integer::sum);
        // The toughness bonus never lifts toughness past 5 (or past the base, if that is already higher).
        final float tough = Math.min(Math.max(s.toughness(), TOUGH_CAP_PIECE), s.toughness() + TOUGH[m]);
        return new SuitStats(s.tier(), total, Collections.unmodifiableMap(split), tough,
            (int) Math.round(s.durabilityMultiplier() * DURABILITY[m]), s.attackBonus(), s.knockbackResistance(),
            s.flightSpeed() * FLIGHT[m],
            Math.min(0.4f, s.projectileResistance() + PROJECTILE[m]), s.fallResistance(),
            Math.min(0.7f, s.blastResistance() + BLAST[m]));
    }

    /** Per-mark multiplier on the design's durability multiplier. */
    static final double[] DURABILITY = { 1.0, 1.0, 1.0, 1.2, 1.2, 1.2, 1.25, 1.3 };
}
