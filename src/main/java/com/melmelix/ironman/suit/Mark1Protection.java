package com.melmelix.ironman.suit;

import com.melmelix.hydra.BulletEntity;
import com.melmelix.valkyrie.ValkyrieSpearEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Projectile protection for the Mark 1 — each worn piece blocks a quarter of a simple projectile's damage,
 * wearing the plates down in return; a full set cancels the hit outright.
 * Melee, fire, magic, and explosions pass straight through.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mark1Protection {

    private Mark1Protection() {}

    /** True for the simple ballistic shots the suit answers — plain projectiles, not fire/explosions/magic. */
    public static boolean simple(DamageSource source) {
        // Only the projectile damage type is considered; the checks below then exclude fire,
        // explosions and magic.
        if (!source.is(DamageTypeTags.IS_PROJECTILE)) return false;
        if (source.is(DamageTypeTags.IS_FIRE)) return false;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        if (source.is(DamageTypeTags.WITCH_RESISTANT_TO)) return false; // potions read as magic
        Entity direct = source.getDirectEntity();
        // Bullets are decided here by kind alone, before the general class checks that follow.
        if (direct instanceof BulletEntity b) return b.kind() == 0;   // only kind 0 bullets
        if (direct instanceof ThrownTrident
                || direct instanceof ValkyrieSpearEntity) return false; // tridents and spears pass through
        // By operator precedence this reads as arrows, or non-potion throwables, or llama spit.
        return direct instanceof AbstractArrow
                || direct instanceof ThrowableItemProjectile
                && !(direct instanceof ThrownPotion)
                || direct instanceof LlamaSpit;
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || event.getAmount() <= 0) return;
        int pieces = Mark1Armor.pieces(victim);
        if (pieces == 0 || !simple(event.getSource())) return;

        // Each piece takes a quarter: 10 damage against 2 pieces blocks 5 and lets 5 through.
        float blocked = event.getAmount() * pieces / 4f;
        // Wear is half the blocked amount, rounded up and at least 1, with the blocked amount
        // capped at 10 per piece: a 100-damage hit on a full set counts as 40 blocked, giving 20
        // wear points.
        chip(victim, Math.max(1, (int) Math.ceil(Math.min(blocked, 40f * pieces / 4f) * 0.5f)));
        clank(victim, event.getSource());
        // Full set cancels the hit outright; partial sets subtract the blocked share.
        if (pieces >= 4) event.setCanceled(true);
        else event.setAmount(event.getAmount() - blocked);
    }

    /** Spread the hit's wear across the worn suit pieces (round-robin from a random start)
     *  so the full set tapers together instead of one plate stripping to nothing first. */
    private static void chip(LivingEntity victim, int points) {
        java.util.List<EquipmentSlot> worn = new java.util.ArrayList<>(4);
        for (EquipmentSlot slot : Mark1Armor.SLOTS) {
            if (Mark1Armor.is(victim.getItemBySlot(slot))) worn.add(slot);
        }
        if (worn.isEmpty()) return;
        // Starting at a random slot keeps the leftover wear from always landing on the same piece
        // when points is not a multiple of the worn count.
        int at = victim.getRandom().nextInt(worn.size());
        for (int i = 0; i < points; i++) {
            EquipmentSlot slot = worn.get((at + i) % worn.size());
            ItemStack stack = victim.getItemBySlot(slot);
            // Checked again each time, because hurtAndBreak can break a piece earlier in the loop.
            if (Mark1Armor.is(stack)) stack.hurtAndBreak(1, victim, slot);
        }
    }

    private static void clank(LivingEntity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        Entity direct = source.getDirectEntity();
        // The clank sounds at the projectile if there is one, otherwise at 60% of the victim's
        // height.
        Vec3 at = direct != null ? direct.position()
                : victim.position().add(0, victim.getBbHeight() * 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.7f,
                1.3f + victim.getRandom().nextFloat() * 0.3f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 5, 0.1, 0.1, 0.1, 0.15);
    }
}
