package com.melmelix.storm;

import com.melmelix.storm.armor.ThunderArmor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Storm damage delivery, and the shield that spares storm wielders.
 *
 * Players holding Stormbreaker (or with it in flight), wearing the storm armor bonus, or
 * holding Mjölnir in lightning mode are immune to storm-dealt damage and to lightning.
 * {@link #dealing}, {@link #bolting}, {@link #surging} and {@link #weapon} let other code
 * recognize a hit the system itself is delivering.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Electric {
    /**
     * These are counters rather than flags, so nested or reentrant hurt calls keep the state set
     * until the outermost call finishes.
     */
    private static int depth;
    private static int bolts;
    private static int surges;
    private static Weapon weapon;

    private Electric() {
    }

    /** Storm damage that skips immune players. */
    public static boolean hurt(LivingEntity target, DamageSource source, float amount) {
        if (immune(target)) {
            return false;
        }
        depth++;
        try {
            // Raising depth makes onIncoming cancel this hit if an immune player is hit anyway
            // through nested damage.
            return target.hurt(source, amount);
        } finally {
            depth--;
        }
    }

    /** Storm damage flagged as a bolt. */
    public static boolean bolt(LivingEntity target, DamageSource source, float amount) {
        bolts++;
        try {
            return hurt(target, source, amount);
        } finally {
            bolts--;
        }
    }

    /** Damage flagged as a surge; no immunity check. */
    public static boolean surge(LivingEntity target, DamageSource source, float amount) {
        // Surges do not raise depth, so onIncoming shields immune players from them only when the
        // damage type is lightning.
        surges++;
        try {
            return target.hurt(source, amount);
        } finally {
            surges--;
        }
    }

    /** Storm damage credited to {@code from}; no immunity check before the hit. */
    public static boolean strike(LivingEntity target, Weapon from, DamageSource source, float amount) {
        // The previous weapon is saved and put back afterwards, so a strike nested inside another
        // leaves the outer attribution in place.
        Weapon was = weapon;
        weapon = from;
        depth++;
        try {
            return target.hurt(source, amount);
        } finally {
            depth--;
            weapon = was;
        }
    }

    public static boolean bolting() {
        return bolts > 0;
    }

    public static boolean surging() {
        return surges > 0;
    }

    /** The weapon behind the strike being delivered, or null. */
    public static Weapon weapon() {
        return weapon;
    }

    /** True inside a hit the system itself is mid-delivering. */
    public static boolean dealing() {
        return depth > 0;
    }

    public static boolean immune(Entity e) {
        // This is only ever true on the server. Client-side checks always report players as not
        // immune.
        return e instanceof Player p && !p.level().isClientSide && (
                holds(p, Weapon.STORMBREAKER) || ThrownStormbreaker.inFlightFor(p, Weapon.STORMBREAKER)
                        || ThunderArmor.stormBonus(p)
                        || holds(p, Weapon.MJOLNIR) && LightningMode.isOn(p));
    }

    private static boolean holds(Player p, Weapon weapon) {
        return is(p.getMainHandItem(), weapon) || is(p.getOffhandItem(), weapon);
    }

    private static boolean is(ItemStack stack, Weapon weapon) {
        // Mjölnir counts only when it is not the plain variant. Stormbreaker counts whenever
        // Weapon.of says so.
        return stack.getItem() instanceof StormbreakerItem && Weapon.of(stack) == weapon
                && (weapon != Weapon.MJOLNIR || !MjolnirItem.plain(stack));
    }

    /** Lightning strikes spare immune players. */
    @SubscribeEvent
    public static void onStruck(EntityStruckByLightningEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && immune(p)) {
            event.setCanceled(true);
        }
    }

    /**
     * This runs at high priority so the hit is cancelled before normal-priority listeners react to
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Ordinary damage from other sources still reaches immune players. Only lightning, or hits
        // the system itself is delivering, are cancelled.
        if ((depth > 0 || event.getSource().is(DamageTypeTags.IS_LIGHTNING))
                && immune(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
