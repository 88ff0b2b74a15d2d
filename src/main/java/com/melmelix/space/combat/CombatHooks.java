package com.melmelix.space.combat;

/**
 * Combat's entry points.
 */
public interface CombatHooks {

    /** Called each tick for a hostile craft. */
    void hostileTick(HostileShipEntity ship);
}
