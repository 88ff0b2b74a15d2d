package com.melmelix.ironman.suitfx;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.worthy.BossHarm;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The worn suit's resistances: blast and projectile hits are scaled down by the suit's stats via
 * {@link LivingIncomingDamageEvent}, falls by its fall resistance.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitDefence {
    private SuitDefence() {}

    /** Damage types the suit's blast resistance applies to: the {@code #melmelix:suit_blast} tag. */
    public static final TagKey<DamageType> BLAST =
        TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("suit_blast"));

    /** The most wear a single hit bills while any suit piece is worn. */
    public static final float WEAR_CAP = 40.0F;

    /** The worn suit's blast resistance fraction (0 without a suit). */
    public static float blastResistance(Player player) {
        return SuitRuntime.worn(player).map(s -> s.data().stats().blastResistance()).orElse(0F);
    }

    /** The worn suit's projectile resistance fraction (0 without a suit). */
    public static float projectileResistance(Player player) {
        return SuitRuntime.worn(player).map(s -> s.data().stats().projectileResistance()).orElse(0F);
    }

    /** Whether {@code stack} is an Iron Man suit piece — a custom suit item, a Mark 1 piece, or a
     *  piece of a Mark suit. */
    public static boolean suitPiece(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof CustomSuitItem || Mark1Armor.is(stack)
            || MarkSuit.of(stack) != null);
    }

    /**
     * The wear a hit of {@code damage} bills: capped at {@link #WEAR_CAP} while any suit piece is
     * worn, otherwise the original {@code damage}.
     */
    public static float armourWear(Player player, float damage) {
        // The negated comparison also passes NaN through unchanged, not just damage at or below
        // the cap.
        if (!(damage > WEAR_CAP)) return damage;
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            // One suit piece in any slot is enough to apply the cap, even without a full set.
            if (suitPiece(player.getItemBySlot(slot))) return WEAR_CAP;
        }
        return damage;
    }

    /** The worn suit's fall resistance fraction (0 without a suit). */
    public static float fallResistance(Player player) {
        return SuitRuntime.worn(player).map(s -> s.data().stats().fallResistance()).orElse(0F);
    }

    /** Scales vanilla's fall damage by the suit's fall resistance; full resistance cancels it. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        float r = fallResistance(player);
        // Resistances at or above 0.999 cancel the fall damage outright, so rounding can never
        // leave a sliver of damage.
        if (r >= 0.999F) event.setDamageMultiplier(0F);
        else if (r > 0F) event.setDamageMultiplier(event.getDamageMultiplier() * (1F - r));
    }

    /** Suit resistances against blast and projectile hits. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Boss harm is never reduced.
        if (BossHarm.is(event.getSource())) return;
        if (event.getSource().is(BLAST)) {
            float b = blastResistance(player);
            // A hit in both the blast tag and the projectile tag is scaled twice: 10 damage at 0.5
            // blast and 0.4 projectile resistance becomes 3.
            if (b > 0F) event.setAmount(event.getAmount() * (1F - b));
        }
        if (!event.getSource().is(DamageTypeTags.IS_PROJECTILE)) return;
        float r = projectileResistance(player);
        if (r > 0F) event.setAmount(event.getAmount() * (1F - r));
    }
}
