/*
 * Applies a shrink suit's protection on the server while QuantumBelt reports the player as suited.
 * Every fifth tick, three attribute modifiers are kept in line with the HeroSuits.ANT_MAN stats,
 * or removed when the suit is off. Damage that armour applies to wears down the belt stack in the
 * core slot. The modifiers are also stripped at logout.
 */
package com.melmelix.herosuit;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.quantum.belt.QuantumBelt;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class AntSuitArmour {
    private AntSuitArmour() {
    }

    public static final ResourceLocation ARMOR_ID = MelmeLixMod.id("ant_suit_armor");

    public static final ResourceLocation TOUGHNESS_ID = MelmeLixMod.id("ant_suit_toughness");

    public static final ResourceLocation KNOCKBACK_ID = MelmeLixMod.id("ant_suit_knockback");

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Only server players are handled, and only on ticks where tickCount mod 5 is 1 (ticks 1,
        // 6, 11 and so on), so the modifiers are reconciled every five ticks rather than every
        // tick.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 1) {
            return;
        }
        // A dead or unsuited player gets an amount of 0, which makes modifier remove any entry it
        // finds.
        boolean on = p.isAlive() && QuantumBelt.suited(p);
        HeroSuits.Stats t = HeroSuits.ANT_MAN;
        modifier(p, Attributes.ARMOR, ARMOR_ID, on ? t.armour() : 0);
        modifier(p, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, on ? t.totalToughness() : 0);
        modifier(p, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, on ? t.totalKnockback() : 0);
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || p.hasInfiniteMaterials() || !QuantumBelt.suited(p)
                || e.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            return;
        }
        // Wear is based on the damage left after the blocked part: 10 original with 4 blocked
        // gives 6 to poolWear.
        float taken = e.getOriginalDamage() - e.getBlockedDamage();
        int wear = HeroSuits.poolWear(taken);

        ItemStack belt = QuantumBelt.find(p);
        wear = HeroSuits.clampWear(belt, wear);
        if (wear <= 0) {
            return;
        }
        // The worn stack is a copy with the higher damage value, written back through CoreSlot.set
        // rather than changed in place.
        ItemStack copy = belt.copy();
        copy.setDamageValue(belt.getDamageValue() + wear);
        CoreSlot.set(p, copy);

        // The break sound and red action-bar message are played only when this hit leaves the
        // stack spent.
        if (HeroSuits.spent(copy)) {
            p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.8f, 0.7f);
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.quantum_belt.suit_spent").withStyle(ChatFormatting.RED), true);
        }
    }

    private static void modifier(Player p, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance inst = p.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        // An amount of zero means off, so the modifier is only ever removed here and never added
        // with 0.
        if (amount == 0) {
            if (current != null) {
                inst.removeModifier(id);
            }
            return;
        }
        // It writes only when the modifier is missing or its amount differs, so the five-tick
        // refresh leaves a matching modifier alone.
        if (current == null || current.amount() != amount) {
            inst.addOrUpdateTransientModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        Player p = e.getEntity();
        // Each pair holds an attribute and the id of the modifier this class adds to it, and the
        // two casts below depend on that order.
        for (Object[] m : new Object[][]{{Attributes.ARMOR, ARMOR_ID},
                {Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID},
                {Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID}}) {
            AttributeInstance inst = p.getAttribute((Holder<Attribute>) m[0]);
            if (inst != null) {
                inst.removeModifier((ResourceLocation) m[1]);
            }
        }
    }
}
