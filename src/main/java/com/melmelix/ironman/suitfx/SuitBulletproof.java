package com.melmelix.ironman.suitfx;

import com.melmelix.hydra.BulletEntity;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.raid.vehicle.RaidRoundEntity;
import com.melmelix.ironman.suitfx.weapons.WeaponDamage;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The bulletproof trait: a complete, unbroken suit deflects bullets off the plating. The wearer
 * takes nothing; the suit pieces take the wear instead.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitBulletproof {
    private SuitBulletproof() {}

    /** True when {@code source} is a bullet: the bullet damage tag, or a round of kind 0. */
    public static boolean bullet(DamageSource source) {
        if (source.is(WeaponDamage.BULLET)) return true;
        Entity direct = source.getDirectEntity();
        if (direct instanceof BulletEntity b) return b.kind() == 0;
        if (direct instanceof RaidRoundEntity r) return r.kind() == 0;
        return false;
    }

    /** The wearer in a complete, unbroken suit: every piece worn. */
    public static boolean intact(ServerPlayer player) {
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            if (!SuitDefence.suitPiece(player.getItemBySlot(slot))) return false;
        }
        return !SuitBreak.broken(player);
    }

    /**
     * LOWEST runs after the other handlers, such as the resistances, so the amount billed as wear
     * is the already-reduced one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) return;
        // Both a bullet and a complete, unbroken set are needed; a missing or broken piece lets
        // the round hit as normal.
        if (!bullet(event.getSource()) || !intact(player)) return;

        // The hit's wear (capped for a suit) is shared between the four pieces, at least 1 each.
        float wear = SuitDefence.armourWear(player, event.getAmount());
        // Example: 30 damage under the cap gives 7 per piece; a hit of 2 still costs each piece 1,
        // and one of 200 is capped at 40, so 10 each.
        int each = Math.max(1, (int) (wear / 4.0F));
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (SuitDefence.suitPiece(stack)) stack.hurtAndBreak(each, player, slot);
        }
        clank(player, event.getSource());
        // Cancelling drops the hit entirely, so the wearer takes no health loss and later handlers
        // never see it.
        event.setCanceled(true); // the round glances off; the wearer takes nothing
    }

    /** A muted ricochet — metal saying no — at the round's position. */
    private static void clank(ServerPlayer victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        Entity direct = source.getDirectEntity();
        // Damage with no projectile entity plays the effect at about chest height instead.
        Vec3 at = direct != null ? direct.position() : victim.position().add(0, victim.getBbHeight() * 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
            0.6F, 1.5F + victim.getRandom().nextFloat() * 0.3F);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 5, 0.1, 0.1, 0.1, 0.15);
    }
}
