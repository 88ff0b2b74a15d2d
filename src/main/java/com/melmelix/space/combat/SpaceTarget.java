package com.melmelix.space.combat;

/**
 * Something a ship can fight: it knows its faction, how battered its hull is and how battered
 * its shields are.
 */
public interface SpaceTarget {
    Faction faction();

    /** 0 wrecked, 1 intact. */
    float hullFraction();

    /** The shield's state as a fraction. */
    float shieldFraction();

}
