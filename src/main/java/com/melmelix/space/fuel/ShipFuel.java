package com.melmelix.space.fuel;

import com.melmelix.registry.ModItems;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Fuel for travelling ships. The fuel lives on {@link SpaceshipEntity}
 * ({@code energy()}/{@code tank()}); this class reads it in the unit of the
 * hull's fuel. Oil shows litres, other fuels a percentage.
 */
public final class ShipFuel {

    private ShipFuel() {
    }

    /** Reference tank size, in fuel units. */
    public static final float TANK = 6000f;

    /** One canister of oil, in fuel units. */
    public static final float PER_CANISTER = 1500f;

    /** Fuel units per displayed litre. */
    public static final float PER_LITRE = 150f;

    /** Below 20% a ship is flagged and the pilot is pointed at refuelling. */
    public static final float LOW = 0.20f;

    /** Pump rate, in fuel units. */
    public static final float PUMP = 25f;

    /** A ship must be moving slower than this to take on fuel. */
    public static final double DOCK_SPEED = 0.20;

    /** Share of the burn a reactor ship actually uses. */
    public static final float REACTOR_ECONOMY = 0.33333334f;

    public static float fuel(SpaceshipEntity ship) {
        return ship.energy();
    }

    /**
     * Divides by tank(), so a zero tank would give NaN or infinity.
     */
    public static float fraction(SpaceshipEntity ship) {
        return ship.energy() / ship.tank();
    }

    public static float tank(SpaceshipEntity ship) {
        return ship.tank();
    }

    /**
     * What one of this item adds to a tank of the given size, in fuel units —
     * or zero if it is not fuel for it.
     */
    public static float perItem(ShipTier.Fuel fuel, float tank, ItemStack stack) {
        return switch (fuel) {
            case OIL -> stack.is(Oil.OIL_CANISTER.get()) ? PER_CANISTER : 0f;
            // Uru refills a quarter of the tank per ingot, whatever the tank size. Battery hulls
            // take no items.
            case URU -> stack.is(ModItems.URU_INGOT.get()) ? tank * 0.25f : 0f;
            case BATTERY -> 0f;
        };
    }

    public static float perItem(ShipTier tier, ItemStack stack) {
        return perItem(tier.fuel(), tier.tank(), stack);
    }

    /** How much is left, in the unit its hull speaks. */
    public static String label(SpaceshipEntity ship) {
        if (ship.fit().fuel() == ShipTier.Fuel.OIL) {
            return litres(ship.energy()) + " / " + litres(ship.tank()) + " L";
        }
        return Math.round(fraction(ship) * 100f) + "%";
    }

    /** Whether any fuel is left. */
    public static boolean hasFuel(SpaceshipEntity ship) {
        return ship.energy() > 0f;
    }

    public static boolean isLow(SpaceshipEntity ship) {
        return fraction(ship) < LOW;
    }

    /** Displayed litres for a stored amount of fuel. */
    public static int litres(float units) {
        // Rounds to the nearest litre. For example, 6000 units gives 40 L, and 74 units gives 0.
        return Math.round(units / PER_LITRE);
    }

    /** Add fuel, never exceeding the tanks. Returns how much actually went in. */
    public static float add(SpaceshipEntity ship, float units) {
        // The result is clamped to between 0 and the free space, so negative or excess amounts
        // never drain or overfill the tank.
        float in = Math.max(0f, Math.min(units, ship.tank() - ship.energy()));
        ship.setEnergy(ship.energy() + in);
        return in;
    }

    /** Fill to the brim. Returns the amount taken on. */
    public static float fill(SpaceshipEntity ship) {
        return add(ship, ship.tank());
    }

    /**
     * Burns fuel, scaled by the ship's fit. Creative players burn nothing.
     * Tells the rider when the tank runs dry.
     */
    public static void burn(SpaceshipEntity ship, LivingEntity rider, float units) {
        if (units <= 0f) {
            return;
        }
        // Creative riders burn nothing, and the check happens before the fit multiplier is
        // applied.
        if (rider instanceof Player p && p.getAbilities().instabuild) {
            return;
        }
        float was = ship.energy();
        units *= ship.fit().energy().burn();
        // Reactor ships burn only a third as much.
        ship.setEnergy(was - (ship.reactor() ? units * 0.33333334f : units));

        // The empty message fires only on the tick that crosses from above zero to zero or below,
        // so it is not repeated.
        if (was > 0f && ship.energy() <= 0f && rider instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("message.melmelix.fuel.empty").withStyle(ChatFormatting.RED), true);
            ship.playSound(SoundEvents.BEACON_DEACTIVATE, 1f, 0.6f);
        }
    }

    /* ------------------------------------------------------------------ warnings */

    // UUID -> 1 low sent, 2 critical sent; absent when nothing was sent.
    private static final Map<UUID, Integer> TOLD =
            new ConcurrentHashMap<>();

    /** Server-side fuel handling per tick: slow refuelling and low-fuel warnings. */
    public static void serverTick(SpaceshipEntity ship, LivingEntity rider) {
        if (!(ship.level() instanceof ServerLevel level)) {
            return;
        }
        // The 0.5 tolerance treats float leftovers as full, so the pump stops.
        boolean full = ship.energy() >= ship.tank() - 0.5f;

        // Slow refuelling while nearly still within a refuel point's radius,
        // scaled to the size of the ship's tank.
        if (!full && ship.tickCount % 5 == 0
                && ship.getDeltaMovement().length() < DOCK_SPEED) {
            RefuelPoints.Point at = RefuelPoints.nearest(level, ship.position());
            if (at != null && at.pos().distanceTo(ship.position()) <= at.radius()) {
                add(ship, 125f * ship.tank() / TANK);
                if (ship.tickCount % 20 == 0) {
                    ship.playSound(SoundEvents.BREWING_STAND_BREW, 0.5f, 0.6f);
                    if (rider instanceof ServerPlayer sp) {
                        sp.displayClientMessage(Component.translatable(
                                "message.melmelix.fuel.refuelling", at.name(),
                                Math.round(fraction(ship) * 100f)).withStyle(ChatFormatting.GOLD), true);
                    }
                }
                if (ship.energy() >= ship.tank() - 0.5f && rider instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable(
                            "message.melmelix.fuel.full").withStyle(ChatFormatting.GREEN), true);
                    ship.playSound(SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.6f);
                }
            }
        }

        // Warnings are checked once a second, for the pilot only.
        if (ship.tickCount % 20 != 0 || !(rider instanceof ServerPlayer sp) || ship.getControllingPassenger() != sp) {
            return;
        }
        warn(ship, sp, level);
    }

    static void warn(SpaceshipEntity ship, ServerPlayer pilot, ServerLevel level) {
        float f = fraction(ship);
        // Level 2 is below 7%, level 1 is below 20%, and level 0 is fine.
        int lvl = f < 0.07f ? 2 : f < LOW ? 1 : 0;
        // Creative pilots get no warning, matching burn().
        if (pilot.getAbilities().instabuild) {
            lvl = 0;
        }
        int told = TOLD.getOrDefault(ship.getUUID(), 0);
        if (lvl == 0 && told == 0) {
            return;
        }

        // A message is sent only when the level rises, so the pilot hears low fuel and then
        // critical fuel once each. Recovery clears the record, so warnings can happen again.
        if (lvl > told) {
            pilot.sendSystemMessage(Component.translatable(lvl == 2
                    ? "message.melmelix.fuel.very_low" : "message.melmelix.fuel.low")
                    .withStyle(ChatFormatting.GOLD));
            pilot.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.9f, 0.7f);
            pilot.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.9f, 0.5f);
        }
        if (lvl != told) {
            if (lvl == 0) {
                TOLD.remove(ship.getUUID());
            } else {
                TOLD.put(ship.getUUID(), lvl);
            }
        }

        if (lvl == 0) {
            // A false beacon clears the HUD target whenever fuel is fine.
            NavNetwork.sendBeacon(pilot, null, Vec3.ZERO, false);
            return;
        }
        RefuelPoints.Point p = RefuelPoints.nearest(level, ship.position());
        if (p != null) {
            NavNetwork.sendBeacon(pilot, p.name(), p.pos(), true);
        } else {
            // No refuel point at all: say so on the beacon.
            NavNetwork.sendBeacon(pilot, Component.translatable(
                    "hud.melmelix.ship.refuel_none"),
                    Vec3.ZERO, true);
        }
    }

    /** Clears the warning state for a ship. */
    public static void forget(SpaceshipEntity ship) {
        TOLD.remove(ship.getUUID());
    }
}
