package com.melmelix.space.combat;

import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipStations;

import net.minecraft.util.Mth;

/**
 * How a ship flies and fights, derived from its fit and tier.
 *
 * Faulted bays cut the stats they feed: a faulted engine bay slows the
 * ship, a faulted weapons bay slows the turrets, and a faulted reactor bay
 * slows afterburner recharge.
 */
public final class ShipStats {
    private ShipStats() {}

    // --- bays ----------------------------------------------------------------

    /** Output multiplier for a bay: 0.6 while the bay is faulted, 1.0 otherwise. */
    public static float bay(SpaceshipEntity ship, ShipStations.Bay bay) {
        return ship.bayFault(bay) ? 0.6f : 1f;
    }
    public static float engines(SpaceshipEntity ship) { return bay(ship, ShipStations.Bay.ENGINE); }
    public static float gunnery(SpaceshipEntity ship) { return bay(ship, ShipStations.Bay.WEAPONS); }
    public static double spaceMax(SpaceshipEntity ship) { return ship.fit().flight().spaceMax() * engines(ship); }
    public static double spaceBoostMax(SpaceshipEntity ship) { return ship.fit().flight().spaceBoostMax() * engines(ship); }
    public static double airMax(SpaceshipEntity ship) { return ship.fit().flight().airMax() * engines(ship); }
    public static double airBoostMax(SpaceshipEntity ship) { return ship.fit().flight().airBoostMax() * engines(ship); }
    public static double accel(SpaceshipEntity ship) { return ship.fit().flight().accel() * engines(ship); }
    /** Turn rate is not affected by bay faults. */
    public static float turn(SpaceshipEntity ship) { return ship.fit().flight().turn(); }
    public static int boostTicks(SpaceshipEntity ship) { return ship.fit().flight().boostTicks(); }
    /** A faulted reactor bay charges the afterburner slowly. */
    public static int boostRefillTicks(SpaceshipEntity ship) {
        // Dividing by the bay multiplier lengthens the refill when the reactor bay is faulted,
        // e.g. 100 ticks becomes round(100 / 0.6) = 167.
        return Math.round(ship.fit().flight().boostRefillTicks() / bay(ship, ShipStations.Bay.REACTOR));
    }

    // --- mass ----------------------------------------------------------------

    /**
     * The tier's handling mass, shifted gently by hull length so longer
     * hulls are heavier than the 5.6-long baseline.
     */
    public static double mass(SpaceshipEntity ship) {
        double len = ship.tier().size().length();
        double base = 5.6;
        // Each block of hull length beyond 5.6 adds one sixteenth to the mass. A 10-long hull
        // gives 1 + 4.4 / 16 = 1.275.
        double hullFactor = 1.0 + (len - base) / 16.0;
        return hullFactor * ship.tier().handling().mass();
    }

    // --- defence ------------------------------------------------------------

    public static float hull(SpaceshipEntity ship) { return ship.maxDamage(); }
    /**
     * Armour is held to the range 0 to 0.8, whatever the fit reports.
     */
    public static float armour(SpaceshipEntity ship) { return Mth.clamp(ship.fit().armour(), 0f, 0.8f); }
    public static float shield(SpaceshipEntity ship) { return ship.maxShield(); }

    /** 1.0 healthy → 0.0 breaking up. */
    public static float hullFraction(SpaceshipEntity ship) {
        // The divisor is at least 1, so a ship whose maximum damage is zero or below cannot divide
        // by zero. Overkill damage still reads as 0.
        return 1f - Mth.clamp(ship.damage() / Math.max(1f, ship.maxDamage()), 0f, 1f);
    }

    /**
     * A ship with no shield capacity reports 0 rather than dividing by zero.
     */
    public static float shieldFraction(SpaceshipEntity ship) {
        float max = ship.maxShield();
        return max <= 0f ? 0f : Mth.clamp(ship.shield() / max, 0f, 1f);
    }

    // --- guns ---------------------------------------------------------------

    public static ShipTier.Weapons weapons(SpaceshipEntity ship) { return ship.fit().weapons(); }
    public static int turrets(SpaceshipEntity ship) { return ship.fit().turrets(); }
    public static float turretDamage(SpaceshipEntity ship) { return ship.fit().turretDamage(); }

    public static int turretCooldown(SpaceshipEntity ship) {
        // A faulted weapons bay stretches the cooldown, e.g. 20 becomes round(20 / 0.6) = 33. The
        // result is never below 4 ticks.
        return Math.max(4, Math.round(ship.fit().turretCooldown() / gunnery(ship)));
    }

    // --- radar --------------------------------------------------------------

    /** The scope's reach: the fitted range (320 if none), scaled by the tier's scan handling. */
    public static double radarRange(SpaceshipEntity ship) {
        double r = ship.fit().radarRange();
        // The negated test also catches NaN, so a NaN range falls back to 320 along with zero and
        // negative ones.
        if (!(r > 0)) r = 320;
        return r * ship.tier().handling().scan();
    }

    // --- countermeasures & holds --------------------------------------------

    public static int flares(SpaceshipEntity ship) { return Math.max(1, ship.fit().flares()); }

    /** Cargo slots the fit adds beyond the hull's built-in storage. */
    public static int cargoBonus(SpaceshipEntity ship) {
        // Floored at 0 so a fit with fewer slots than the hull never takes storage away.
        return Math.max(0, ship.fit().cargoSlots() - ship.tier().storageSlots());
    }
}
