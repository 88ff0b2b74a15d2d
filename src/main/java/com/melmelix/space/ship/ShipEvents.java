package com.melmelix.space.ship;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Ship protection: damage aimed at an entity riding a ship above tier T1 is
 * redirected to the ship, unless it comes from the ship itself, one of its
 * passengers, the victim, or a player's own direct attack.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShipEvents {
    private ShipEvents() {}

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        // Only riders of a spaceship are covered.
        if (!(victim.getVehicle() instanceof SpaceshipEntity ship)) return;
        // T1 ships and removed ships don't protect their riders.
        if (ship.tier() == ShipTier.T1 || ship.isRemoved()) return;
        DamageSource source = event.getSource();
        Entity by = source.getEntity(), direct = source.getDirectEntity();
        // Damage without an attacker, or from the ship, its crew or the victim, passes through.
        if (by == null && direct == null) return;
        if (by == ship || direct == ship) return;
        if (by != null && (ship.hasPassenger(by) || by == victim)) return;
        if (by instanceof Player && direct == by) return; // a player's own direct attack
        // Cancelling stops the rider's damage; the ship is then hurt with the same source and
        // amount.
        event.setCanceled(true);
        // The hull takes the hit instead of the rider.
        ship.hurt(source, event.getAmount());
    }

}
