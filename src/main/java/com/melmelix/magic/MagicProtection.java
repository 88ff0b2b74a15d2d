package com.melmelix.magic;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossFights;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The Magic Protection enchantment. Every level (up to {@link #MAX_LEVEL} per armour piece) reduces
 * a living target's incoming <em>magic</em> damage by {@link #PER_LEVEL}; the total reduction is
 * capped at {@link #CAP}. Levels stack across the target's armour. The reduction applies to magic
 * damage and to boss-power damage whose source is a boss in a fight.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MagicProtection {

    public static final ResourceKey<Enchantment> KEY =
            ResourceKey.create(Registries.ENCHANTMENT, MelmeLixMod.id("magic_protection"));

    /** Damage types counted as magic. */
    public static final TagKey<DamageType> MAGIC =
            TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("is_magic_power"));
    /** Boss power damage types; counted only when a boss is the source. */
    public static final TagKey<DamageType> BOSS_POWER =
            TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("boss_power"));

    /**
     * Example: four pieces at level 4 give 16 levels, 16 × 0.05 = 0.8, which CAP holds at 0.5.
     */
    public static final int MAX_LEVEL = 4;
    public static final float PER_LEVEL = 0.05f;
    public static final float CAP = 0.5f;

    private MagicProtection() {
    }

    public static Holder<Enchantment> holder(Level level) {
        // Null when the enchantment is not registered, and levels() then reports 0.
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(KEY).orElse(null);
    }

    /** Total Magic Protection levels across the target's armour (each piece capped at {@link #MAX_LEVEL}). */
    public static int levels(LivingEntity target) {
        Holder<Enchantment> holder = holder(target.level());
        if (holder == null) return 0;
        int total = 0;
        for (ItemStack armour : target.getArmorSlots()) {
            if (armour.isEmpty()) continue;
            // Higher levels on one piece count only up to MAX_LEVEL.
            total += Math.min(MAX_LEVEL, EnchantmentHelper.getItemEnchantmentLevel(holder, armour));
        }
        return total;
    }

    /** Fraction of magic damage removed for the given level total. */
    public static float reduction(int levels) {
        // Negative totals count as zero, so the fraction is always between 0 and CAP.
        return Math.min(CAP, Math.max(0, levels) * PER_LEVEL);
    }

    /** Whether this source is subject to Magic Protection. */
    public static boolean counts(DamageSource source) {
        // Damage that bypasses enchantments or invulnerability is never reduced, even if it is
        // tagged as magic.
        if (source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(MAGIC)) return true;
        // Boss power counts when either the attacker or the direct source, such as a projectile,
        // belongs to a boss fight.
        return source.is(BOSS_POWER) && (BossFights.of(source.getEntity()) != null
                || BossFights.of(source.getDirectEntity()) != null);
    }

    /** Scales down counted incoming damage by the victim's Magic Protection. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Low priority lets earlier handlers change the amount and the source first.
        if (victim.level().isClientSide() || event.getAmount() <= 0F || !counts(event.getSource())) return;
        int levels = levels(victim);
        if (levels <= 0) return; // nothing to mitigate — leave the amount untouched
        // Example: 10 damage with 6 levels is cut by 30 percent, leaving 7.
        event.setAmount(event.getAmount() * (1F - reduction(levels)));
    }
}
