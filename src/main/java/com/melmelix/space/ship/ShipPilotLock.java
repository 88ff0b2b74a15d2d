package com.melmelix.space.ship;

import net.minecraft.world.entity.player.Player;

/** While a player flies a ship, the ship's controls take their keys: every ability is locked. */
public final class ShipPilotLock {

    private ShipPilotLock() {}

    /** True while {@code p} is the pilot of a spaceship. */
    public static boolean abilitiesLocked(Player p) {
        return p.getVehicle() instanceof SpaceshipEntity ship && ship.getControllingPassenger() == p;
    }
}
