package com.melmelix.space.ship.interior;

import com.melmelix.space.combat.SpaceCombat;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crew alerts for interior ships: hit jolts sent to everyone aboard, action-bar
 * announcements, and the status flags for the bridge.
 */
public final class InteriorAlerts {
    /** Remaining hull fraction below which the ship reports as damaged. */
    public static final float ALERT_HULL = 0.35f;
    /** Fraction of max hull lost between two checks that counts as a hit. */
    public static final float FELT = 0.004f;

    /** [last damage, last shield, tick of the last jolt], per ship. */
    private static final Map<UUID, float[]> SEEN = new ConcurrentHashMap<>();

    private InteriorAlerts() {}

    /**
     * Compares damage and shield against the last seen values and jolts the
     * crew when the ship has been hit.
     */
    static void watch(SpaceshipEntity ship) {
        float hull = ship.damage(), shield = ship.shield();
        float[] was = SEEN.get(ship.getUUID());
        if (was == null) {
            // The first sighting only seeds the values, so a ship first seen already damaged
            // causes no jolt.
            SEEN.put(ship.getUUID(), new float[]{hull, shield, 0});
            return;
        }
        float dHull = hull - was[0];
        // This is positive when the shield dropped. A hull hit takes precedence, so shield loss in
        // the same check is ignored.
        float dShield = was[1] - shield;
        was[0] = hull;
        was[1] = shield;

        // Flooring at 1 avoids dividing by zero.
        float maxHull = Math.max(1, ship.maxDamage());
        if (dHull > 0) {
            ShipFaults.onHullHit(ship, dHull);
            // With max hull 100 it takes 0.4 damage to count. A loss of 5 gives magnitude 0.3,
            // clamped to the range 0.15 to 1.
            if (dHull / maxHull >= FELT) {
                jolt(ship, was, Mth.clamp(dHull / maxHull * 6f, 0.15f, 1f), false);
            }
        } else if (dShield > 0 && ship.maxShield() > 0) {
            // A hit on the shield is still a hit, and the crew hears it.
            if (dShield / ship.maxShield() >= FELT * 4f) {
                // Shield hits need four times the fraction and jolt more softly, at most 0.5.
                jolt(ship, was, Mth.clamp(dShield / ship.maxShield() * 2f, 0.08f, 0.5f), true);
            }
        }
    }

    /** Send one crew hit, no more than once per tick per ship. */
    private static void jolt(SpaceshipEntity ship, float[] was, float mag, boolean onShield) {
        int tick = ship.tickCount;
        // was[2] holds the tick as a float, so a second jolt in the same tick is dropped.
        if (was[2] == tick) return;
        was[2] = tick;
        for (ServerPlayer p : ShipCrew.all(ship)) {
            PacketDistributor.sendToPlayer(p,
                    new InteriorNetwork.Alert(mag, onShield));
        }
    }

    /**
     * Jolts the crew directly for damage reported by the caller.
     *
     * @param shieldDown the hit was not taken on the shield
     */
    public static void hit(SpaceshipEntity ship, float hullLost, boolean shieldDown) {
        if (ship.level().isClientSide || !ship.tier().interior()) return;
        // Seeding here keeps the next watch from treating this same damage as a fresh hit.
        float[] was = SEEN.computeIfAbsent(ship.getUUID(), k -> new float[]{ship.damage(), ship.shield(), 0});
        was[0] = ship.damage();
        was[1] = ship.shield();
        jolt(ship, was, Mth.clamp(hullLost / Math.max(1, ship.maxDamage()) * 6f, 0.1f, 1f), !shieldDown);
    }

    /** Tell the crew on a ship. Every player on the ship, whether or not they are DRIVING it. */
    public static void announce(SpaceshipEntity ship, Component line) {
        if (ship.level().isClientSide) return;
        for (ServerPlayer p : ShipCrew.all(ship)) {
            p.displayClientMessage(line, true);
        }
        // Riders are crew too.
        for (Entity rider : ship.getPassengers()) {
            if (rider instanceof ServerPlayer p) p.displayClientMessage(line, true);
        }
    }

    /** Status flags: 1 damaged or faulted, 2 in combat, 4 boosting, 8 powered, 16 parked. */
    static int status(SpaceshipEntity ship) {
        int flags = 0;
        // This is remaining hull, 1 minus the damage fraction. Damage 70 of 100 leaves 0.3, which
        // is below ALERT_HULL.
        float hull = 1f - ship.damage() / Math.max(1f, ship.maxDamage());
        if (hull < ALERT_HULL || ShipFaults.bits(ship) != 0) flags |= 1;
        if (SpaceCombat.inCombat(ship)) flags |= 2;
        if ((ship.engines() & 0x20) != 0) flags |= 4;
        if (ship.powered()) flags |= 8;
        if (ship.parked()) flags |= 16;
        return flags;
    }

    /**
     * Drops a ship's tracked state, so its next watch reseeds instead of comparing against old
     * values.
     */
    static void forget(UUID ship) { SEEN.remove(ship); }
    static void clear() { SEEN.clear(); }
}
