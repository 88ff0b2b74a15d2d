package com.melmelix.serum;

/**
 * The Super Soldier body: a low baseline multiplier on incoming damage.
 */
public interface SerumBody {

    /** Baseline multiplier on incoming damage (0.5 = take half). */
    float BASE_DAMAGE_TAKEN = 0.5f;

    /**
     * Implementers may override this; by default incoming damage is halved.
     */
    default float serumDamageTaken() {
        return BASE_DAMAGE_TAKEN;
    }
}
