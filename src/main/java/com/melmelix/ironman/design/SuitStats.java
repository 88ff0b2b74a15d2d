package com.melmelix.ironman.design;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * What a design is worth, in game terms, derived from its tier, scale and plating grade.
 *
 * @param tier                  the progression measure this came from
 * @param armour                total armour points
 * @param armourByPiece         how that total sits per slot
 * @param toughness             armour toughness
 * @param durabilityMultiplier  multiplied by each piece's durability factor
 * @param attackBonus           extra attack damage
 * @param knockbackResistance   knockback resistance fraction
 * @param flightSpeed           flight speed factor from the suit's scale
 * @param projectileResistance  fraction of projectile damage turned aside
 * @param fallResistance        fraction of fall damage turned aside
 * @param blastResistance       fraction of explosion damage turned aside
 */
public record SuitStats(double tier, int armour, Map<ArmourPiece, Integer> armourByPiece, float toughness,
                        int durabilityMultiplier, float attackBonus, float knockbackResistance, float flightSpeed,
                        float projectileResistance, float fallResistance, float blastResistance) {
    /** Fraction deflected per point of tier. */
    public static final float PROJECTILE_PER_TIER = 0.05f;

    /** Durability factor for suitcase suits. */
    public static final double SUITCASE_DURABILITY = 0.8;

    /** Deflection ceiling. */
    public static final float PROJECTILE_MAX = 0.4f;

    /** The exosuit frame's fixed armour and durability. */
    public static final int[] EXO_ARMOUR = {1, 3, 2, 1};
    public static final int EXO_DURABILITY = 15;

    /**
     * Fall resistance: a base, plus a share per tier, plus a share per plating grade above the
     * first, capped at 100%.
     */
    public static final float FALL_BASE = 0.15f;
    public static final float FALL_PER_TIER = 0.05f;
    public static final float FALL_PER_GRADE = 0.17f;

    /**
     * Blast resistance: a base, plus a share per tier, plus a share per plating grade above the
     * first, capped at {@link #BLAST_MAX}.
     */
    public static final float BLAST_BASE = 0.04f;
    public static final float BLAST_PER_TIER = 0.06f;
    public static final float BLAST_PER_GRADE = 0.065f;
    public static final float BLAST_MAX = 0.7f;

    /**
     * Toughness: grows per tier above 2 and per plating grade above the first, never below zero.
     */
    public static final float TOUGH_PER_TIER = 1.2f;
    public static final float TOUGH_PER_GRADE = 0.2f;

    /** The exosuit frame's fixed armour for one piece. */
    public static int exoArmour(ArmourPiece piece) { return EXO_ARMOUR[piece.ordinal()]; }

    public static float fallResistance(double tier, int plateGrade) {
        double r = FALL_BASE + FALL_PER_TIER * Math.max(0, tier)
                + FALL_PER_GRADE * (PlateGrade.clamp(plateGrade) - 1);
        return (float) Math.max(0, Math.min(1.0, r));
    }

    public static float blastResistance(double tier, int plateGrade) {
        double r = BLAST_BASE + BLAST_PER_TIER * Math.max(0, tier)
                + BLAST_PER_GRADE * (PlateGrade.clamp(plateGrade) - 1);
        return (float) Math.max(0, Math.min(BLAST_MAX, r));
    }

    public static float toughness(double tier, int plateGrade) {
        return (float) Math.max(0, TOUGH_PER_TIER * (tier - 2) + TOUGH_PER_GRADE * (PlateGrade.clamp(plateGrade) - 1));
    }

    public static SuitStats of(double tier, float scale) { return of(tier, scale, 0); }

    /** With plating grade 1. */
    public static SuitStats of(double tier, float scale, int suitcaseTier) {
        return of(tier, scale, suitcaseTier, 1);
    }

    /**
     * Every number is a pure function of the arguments: armour is split over the pieces by
     * their share, leftover points going to the largest remainders.
     */
    public static SuitStats of(double tier, float scale, int suitcaseTier, int plateGrade) {
        double t = Math.max(0, tier);
        int total = (int) Math.round(12 + 2.2 * t);

        Map<ArmourPiece, Integer> split = new EnumMap<>(ArmourPiece.class);
        int given = 0;
        ArmourPiece[] pieces = ArmourPiece.values();
        double[] rem = new double[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            double exact = total * pieces[i].share;
            int n = (int) Math.floor(exact);
            rem[i] = exact - n;
            split.put(pieces[i], n);
            given += n;
        }
        for (; given < total; given++) {
            int best = 0;
            for (int i = 1; i < pieces.length; i++) if (rem[i] > rem[best]) best = i;
            split.merge(pieces[best], 1, Integer::sum);
            rem[best] = -1;
        }

        return new SuitStats(
                t,
                total,
                Collections.unmodifiableMap(split),
                toughness(t, plateGrade),
                (int) Math.round((15 + 7 * t) * (suitcaseTier > 0 ? SUITCASE_DURABILITY : 1)
                        * PlateGrade.durabilityFactor(plateGrade)),
                (float) (0.5 * t) + PlateGrade.attackBonus(plateGrade),
                (float) (0.02 * t),
                Scale.flightSpeed(scale),
                (float) Math.min(PROJECTILE_MAX, PROJECTILE_PER_TIER * t),
                fallResistance(t, plateGrade),
                blastResistance(t, plateGrade)
        );
    }

    public int armour(ArmourPiece piece) { return armourByPiece.getOrDefault(piece, 0); }

    public int durability(ArmourPiece piece) { return durabilityMultiplier * piece.durabilityFactor; }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "T=%.2f armour=%d %s toughness=%.1f durability=x%d attack=+%.1f knockback=%.2f flight=x%.2f projectile=-%.0f%% fall=-%.0f%% blast=-%.0f%%",
                tier, armour, armourByPiece, toughness, durabilityMultiplier, attackBonus, knockbackResistance,
                flightSpeed, projectileResistance * 100, fallResistance * 100, blastResistance * 100);
    }
}
