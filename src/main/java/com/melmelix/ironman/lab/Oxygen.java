package com.melmelix.ironman.lab;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.ironman.lab.computer.OxygenTankItem;
import com.melmelix.ironman.suitfx.hud.LifeSupport;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.storm.MjolnirItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Oxygen handling for the tank worn in the accessory slot: the tank drains
 * while the player is in vacuum or underwater and refills slowly in open air.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Oxygen {
    private Oxygen() {
    }

    // Ticks between oxygen steps.
    public static final int STEP_TICKS = 20;
    // Air added to the tank per step while refilling.
    public static final int REFILL_PER_STEP = 5;

    /** Whether {@code pos} has no breathable air. */
    public static boolean airless(Level level, BlockPos pos) {
        return SpaceOxygen.isVacuum(level, pos);
    }

    /** Whether the player carries Mjolnir in a hand or the accessory slot. */
    public static boolean exempt(Player player) {
        // Checks both main and off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem()
                    instanceof MjolnirItem) {
                return true;
            }
        }
        return AccessorySlot.get(player).getItem() instanceof MjolnirItem;
    }

    /** The oxygen tank in the accessory slot, or EMPTY if none is worn. */
    public static ItemStack tank(Player player) {
        ItemStack s = AccessorySlot.get(player);
        return s.getItem() instanceof OxygenTankItem ? s : ItemStack.EMPTY;
    }

    /** Whether the player can breathe in vacuum without drawing on a tank. */
    public static boolean suppliedWithoutTank(Player player) {
        return exempt(player)
                || player.isCreative()
                || player.isSpectator()
                || LifeSupport.space(player)
                || SpaceOxygen.breathesInSpace(player);
    }

    /** Whether the player's eyes are in a fluid they would drown in. */
    public static boolean underwater(Player player) {
        // Air as the eye fluid, or a fluid the player cannot drown in, never counts as underwater.
        FluidType eye = player.getEyeInFluidType();
        if (eye.isAir() || !player.canDrownInFluidType(eye)) {
            return false;
        }
        // A bubble column refills air, so it doesn't count as drowning.
        if (player.level().getBlockState(
                BlockPos.containing(player.getX(),
                        player.getEyeY(), player.getZ()))
                .is(Blocks.BUBBLE_COLUMN)) {
            return false;
        }
        // Water breathing, invulnerability such as creative, or active life support all stop the
        // tank from draining underwater.
        return !MobEffectUtil.hasWaterBreathing(player)
                && !player.getAbilities().invulnerable
                && !LifeSupport.active(player);
    }

    /** Lets a player breathe while the worn tank still holds air. */
    @SubscribeEvent
    public static void onBreathe(LivingBreatheEvent event) {
        // Only steps in when vanilla would deny breathing. An empty tank leaves the vanilla result
        // unchanged.
        if (event.canBreathe()
                || !(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack worn = tank(player);
        if (!worn.isEmpty() && OxygenTankItem.air(worn) > 0) {
            event.setCanBreathe(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on the server every STEP_TICKS ticks, so one air unit lasts 20 ticks, about one
        // second at normal tick rate.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.isAlive()
                || player.tickCount % STEP_TICKS != 0) {
            return;
        }
        boolean airless = SpaceOxygen.isVacuum(player);
        ItemStack worn = tank(player);
        if (worn.isEmpty()) {
            return;
        }
        // Changes are made to a copy and written back only if the result differs, which avoids
        // resetting the slot every step.
        ItemStack tank = worn.copy();
        // Vacuum drains the tank only if nothing else supplies air. Underwater drains it
        // regardless.
        boolean space = airless && !suppliedWithoutTank(player);
        boolean water = underwater(player);
        if (space || water) {
            // Drain one unit per step while the tank has air left.
            if (OxygenTankItem.air(tank) > 0) {
                OxygenTankItem.setAir(tank,
                        OxygenTankItem.air(tank) - 1);
                // In vacuum the tank also keeps the air bar full.
                if (space) {
                    player.setAirSupply(player.getMaxAirSupply());
                }
            }
        } else if (!airless && player.getEyeInFluidType().isAir()
                && OxygenTankItem.air(tank)
                < 300) {
            OxygenTankItem.setAir(tank,
                    OxygenTankItem.air(tank) + REFILL_PER_STEP);
        }
        if (!ItemStack.matches(tank, worn)) {
            AccessorySlot.set(player, tank);
        }
    }

}
