package com.melmelix.quantum.realm.fauna;

import com.melmelix.quantum.realm.QuantumRegion;

/**
 * One realm species, from the table: a body plus a trait mask.
 *
 * @param role 'H' hostile, 'A' ambient
 * @param move 'F' or 'V' airborne, 'S' swimming, otherwise on the ground
 * @param plan body plan name
 * @param voice which sound palette it uses
 */
public record FaunaSpecies(String id, QuantumRegion region, char role, char move, String plan,
                           float width, float height, float scale, float shadow,
                           double health, double damage, double speed, int traits,
                           String voice, float pitch, int variants,
                           int texW, int texH, int cap, int altLo, int altHi,
                           int eggA, int eggB, int xp, int groupMin, int groupMax, float flap) {

    // Trait bits.
    public static final int POISON = 1;
    public static final int SLOW = 1 << 1;
    public static final int BURN = 1 << 2;
    public static final int SHOCK = 1 << 3;
    public static final int WEAKEN = 1 << 4;
    public static final int LEAP = 1 << 5;
    public static final int PACK = 1 << 6;
    public static final int BLINK = 1 << 7;
    public static final int SPORE = 1 << 8;
    public static final int HEAVY = 1 << 9;
    public static final int FIREPROOF = 1 << 10;
    public static final int SHY = 1 << 11;
    public static final int GLOW = 1 << 12;

    /**
     * Takes any mask and is true if at least one of its bits is set; has(POISON | BURN) is true
     * for either trait.
     */
    public boolean has(int trait) {
        return (traits & trait) != 0;
    }

    public boolean hostile() {
        return role == 'H';
    }

    /**
     * Role codes other than 'H' and 'A' are neither hostile nor ambient.
     */
    public boolean ambient() {
        return role == 'A';
    }

    public boolean airborne() {
        // Ground movers cover every code except 'F', 'V' and 'S'.
        return move == 'F' || move == 'V';
    }

    public boolean swims() {
        return move == 'S';
    }

}
