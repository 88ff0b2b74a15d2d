/*
 * Maps a plate grade, clamped into 1..5, to a cost multiplier, a durability multiplier, an attack
 * bonus and a Roman numeral label.
 */
package com.melmelix.ironman.design;

public final class PlateGrade {

    public static final int MIN = 1;
    public static final int MAX = 5;
    public static final int DEFAULT = 1;

    /**
     * Indexed by grade minus one, so grade 3 costs 4.25.
     */
    private static final double[] COST = {3.0, 3.6, 4.25, 5.0, 5.75};

    private PlateGrade() {}

    public static int clamp(int grade) {
        return Math.max(MIN, Math.min(MAX, grade));
    }

    public static double costFactor(int grade) {
        return COST[clamp(grade) - 1];
    }

    public static double durabilityFactor(int grade) {
        // Grows by 0.125 per grade, from 1.0 at grade 1 to 1.5 at grade 5.
        return 1.0 + 0.125 * (clamp(grade) - 1);
    }

    public static float attackBonus(int grade) {
        // Grade 1 adds nothing and grade 5 adds 2.0.
        return 0.5f * (clamp(grade) - 1);
    }

    public static String roman(int grade) {
        return switch (clamp(grade)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            // After clamping, 5 is the only value left for the default branch.
            default -> "V";
        };
    }
}
