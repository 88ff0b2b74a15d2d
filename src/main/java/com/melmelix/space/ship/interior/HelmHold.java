package com.melmelix.space.ship.interior;

import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a powered interior ship level and still in atmosphere while nobody is
 * piloting it but someone is aboard.
 */
public final class HelmHold {
    /** Horizontal and vertical velocity kept per tick. */
    public static final double KEEP = 0.94;
    public static final double KEEP_Y = 0.80;
    /** Fuel burned per tick while holding. */
    public static final float BURN = 0.25f;

    private HelmHold() {}

    /** Hold the ship level and still. Returns true when it did. */
    public static boolean fly(SpaceshipEntity ship, LivingEntity rider) {
        // Only the server holds the ship, and only an interior-tier, powered, airborne ship in
        // atmosphere with no pilot and no landing in progress.
        if (rider != null || ship.level().isClientSide
                || !ship.tier().interior() || ship.inSpace() || !ship.powered() || ship.onGround()
                || ship.landingState() != 0) return false;

        // Nobody aboard and nobody at the helm: don't spend fuel holding it.
        if (ship.getPassengers().isEmpty() && ShipCrew.aboard(ship) == null) return false;

        // Levels pitch by at most 1.5 degrees per tick.
        if (ship.getXRot() != 0) ship.setXRot(Mth.approach(ship.getXRot(), 0, 1.5f));

        Vec3 v = ship.getDeltaMovement();
        // Horizontal speed decays faster per tick than it would... in fact slower: 1.0 falls to
        // about 0.54 after 10 ticks, while vertical falls to about 0.11.
        Vec3 nv = new Vec3(v.x * KEEP, v.y * KEEP_Y, v.z * KEEP);
        // Any speed below about 0.003 snaps to rest, so the ship doesn't drift forever.
        if (nv.lengthSqr() < 1.0e-5) nv = Vec3.ZERO;
        ship.setDeltaMovement(nv);
        // With no energy the ship is still held; only the burn is skipped.
        if (ship.energy() > 0) ShipFuel.burn(ship, null, BURN);
        return true;
    }
}
