/*
 * Server-side event handlers tie the Mjölnir and Stormbreaker bonds to the player's stats. Each
 * player tick reads the bonds from StormBondData. A Mjölnir bond is dropped once WeaponLock says
 * the player can no longer lift it. Every fifth tick the movement-speed modifier is set again. The
 * handler also heals the player at a rate picked from the bond and LightningMode. A separate
 * damage handler scales Stormbreaker-item melee hits by the Sharpness level and
 * StormbreakerItem.might.
 */
package com.melmelix.storm;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.StoneBoosts;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.WeaponLock;
import com.melmelix.worthy.Worthiness;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Mjölnir & Stormbreaker powers: speed, healing and hit damage. */
@EventBusSubscriber(modid = "melmelix")
public final class WeaponEvents {

    private WeaponEvents() {}

    public static final double MJOLNIR_HEALTH = 180.0;

    public static final double STORMBREAKER_HEALTH = 1280.0;

    @Deprecated public static final int FULL_WORTHINESS = 1500;

    private static final ResourceLocation HEALTH_ID = MelmeLixMod.id("weapon_health");

    private static final ResourceLocation SPEED_ID = MelmeLixMod.id("weapon_speed");

    public static final double MJOLNIR_SPEED = 0.04;

    /** Stormbreaker outpaces Mjölnir. */
    public static final double STORMBREAKER_SPEED = 0.06;

    public static final int MJOLNIR_REGEN = 15;

    /** Mjölnir heals faster while Lightning Mode is on. */
    public static final int MJOLNIR_STORM_REGEN = 12;

    public static final int STORMBREAKER_REGEN = 10;

    /** Stormbreaker's storm eats wounds fastest. */
    public static final int STORMBREAKER_STORM_REGEN = 5;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side players are skipped, so bonds, modifiers and healing change only on the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A player who can't lift Mjölnir has it rejected every other tick.
        boolean lift = WeaponLock.mayLiftMjolnir(player);
        // rejectAll runs only on even ticks while the lift check fails.
        if (!lift && player.tickCount % 2 == 0) MjolnirItem.rejectAll(player);

        // A Mjölnir bond is dropped once the player can no longer lift it.
        StormBondData bonds = StormBondData.get(player.server);
        // The Stormbreaker bond is read without a lift check, and it takes precedence over Mjölnir
        // in the speed and regen choices below.
        boolean storm = bonds.get(Weapon.STORMBREAKER.key(player.getUUID())) != null;
        boolean mjoln = bonds.get(Weapon.MJOLNIR.key(player.getUUID())) != null;
        if (mjoln && !lift) {
            bonds.unbondKey(Weapon.MJOLNIR.key(player.getUUID()));
            StormLoyalty.sync(player);
            // The local flag is cleared so this same tick already treats the player as unbonded.
            mjoln = false;
        }

        // Speed/max-health rewards recompute on a slow cadence.
        if (player.tickCount % 5 == 0) {
            double speed = storm ? STORMBREAKER_SPEED : mjoln ? MJOLNIR_SPEED : 0.0;
            // Lightning Mode triples the bonus; e.g. Stormbreaker 0.06 becomes 0.18, which under
            // ADD_MULTIPLIED_BASE is +18% of base speed.
            if (LightningMode.isOn(player)) speed *= 3.0;
            AttributeInstance move = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (move != null) {
                AttributeModifier cur = move.getModifier(SPEED_ID);
                // The modifier is touched only when missing or when its amount differs. The old
                // one is removed before re-adding because the attribute rejects a second modifier
                // with the same id. A speed of zero just leaves it removed.
                if (cur == null || cur.amount() != speed) {
                    move.removeModifier(SPEED_ID);
                    if (speed > 0.0) {
                        move.addTransientModifier(
                                new AttributeModifier(
                                        SPEED_ID, speed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                    }
                }
            }
            // Max health is set to 0.0 under HEALTH_ID on every pass.
            StoneBoosts.setAmount(player, Attributes.MAX_HEALTH, HEALTH_ID, 0.0);
        }

        // A bonded weapon heals the wielder; Stormbreaker heals faster and more.
        boolean charged = LightningMode.isOn(player);
        // The value is a tick interval, not an amount. Stormbreaker in Lightning Mode heals 2.0
        // every 5 ticks, i.e. 8 health per second at 20 ticks/s. Unbonded gives 0, which also
        // stops the modulo below from dividing by zero.
        int every = storm ? (charged ? STORMBREAKER_STORM_REGEN : STORMBREAKER_REGEN)
                : mjoln ? (charged ? MJOLNIR_STORM_REGEN : MJOLNIR_REGEN) : 0;
        if (every > 0
                && player.tickCount % every == 0
                && player.getHealth() < player.getMaxHealth()
                && player.isAlive()) {
            player.heal(storm ? 2.0F : 1.0F);
        }
    }

    /**
     * Returns worthiness as a fraction of the Stormbreaker gate, clamped to [0, 1]. For example,
     * 750 against a gate of 1500 gives 0.5. The max(1, …) guards against a zero gate.
     */
    public static double healthScale(Player player) {
        int w = Worthiness.get(player);
        int full = Math.max(1, Gate.STORMBREAKER.of(player));
        return Math.max(0.0, Math.min(1.0, (double) w / full));
    }

    @SubscribeEvent
    public static void onHit(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getDirectEntity() instanceof Player player)) return;
        if (player.level().isClientSide) return;
        // Only direct player melee hits count, not projectiles or other damage types.
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)) return;
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof StormbreakerItem)) return;
        // The held item may still map to Mjölnir, so the Sharpness bonus is applied only to
        // Stormbreaker.
        Weapon weapon = Weapon.of(held);
        float amount = event.getAmount();
        // Stormbreaker gets extra damage from its Sharpness level.
        if (weapon == Weapon.STORMBREAKER) {
            int level =
                    EnchantmentHelper.getItemEnchantmentLevel(
                            player.level()
                                    .registryAccess()
                                    .registryOrThrow(Registries.ENCHANTMENT)
                                    .getHolderOrThrow(Enchantments.SHARPNESS),
                            held);
            // The bonus is linear in the level: level 1 adds 5.67 and level 5 adds 3.0 × 5.6666665
            // = 17.0. It is added before the might multiplier, so it is scaled too.
            if (level > 0) amount += (0.5F * level + 0.5F) * 5.6666665F;
        }
        event.setAmount(amount * StormbreakerItem.might(player, weapon));
    }
}
