package com.melmelix.ironman.suitfx;

import com.melmelix.ironman.fab.ExoArmorItem;
import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.SuitState;
import com.melmelix.ironman.suit.Mark1Armor;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A suit piece worn past its last point <i>breaks</i> rather than is destroyed: it stays at one
 * point of durability, is marked broken, keeps only {@link #ARMOUR_LEFT} of its armour and says so
 * in its tooltip. {@link #repair} makes it whole again.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitBreak {
    private SuitBreak() {}

    public static final int TINT = 0xFF6E6A66;

    /** Share of its armour and toughness a broken piece keeps. */
    public static final float ARMOUR_LEFT = 0.25F;

    /** Players already told of their broken set — advised once, not nagged. */
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();

    public static boolean isBroken(ItemStack stack) {
        return !stack.isEmpty() && Boolean.TRUE.equals(stack.get(FabRegistry.SUIT_BROKEN.get()));
    }

    /** A piece that wears down and so can break: the suit pieces and the exo suit. */
    public static boolean wearsDown(ItemStack stack) {
        return SuitDefence.suitPiece(stack) || ExoArmorItem.is(stack);
    }

    /** Any piece of the wearer's suit broken. */
    public static boolean broken(LivingEntity entity) {
        if (entity == null) return false;
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack s = entity.getItemBySlot(slot);
            if (SuitDefence.suitPiece(s) && isBroken(s)) return true;
        }
        return false;
    }

    /** Any piece broken in a set. */
    public static boolean anyBroken(List<ItemStack> suit) {
        for (ItemStack s : suit) if (isBroken(s)) return true;
        return false;
    }

    /** Set wear as one fraction — a broken piece counts as fully worn; pieces without
     *  durability are skipped. */
    public static double wear(List<ItemStack> suit) {
        int dmg = 0, max = 0;
        for (ItemStack s : suit) {
            if (s.isEmpty() || !s.isDamageableItem()) continue;
            // A broken piece counts as fully worn even though it still holds one point; the min
            // keeps a damage value above max from counting more than the whole piece.
            dmg += Math.min(s.getMaxDamage(), isBroken(s) ? s.getMaxDamage() : s.getDamageValue());
            max += s.getMaxDamage();
        }
        // Example: pieces at 30/100 and broken 99/100 give (30 + 100) / 200 = 0.65; with no
        // damageable pieces max stays 0 and the set reads as unworn.
        return max <= 0 ? 0.0 : Math.min(1.0, dmg / (double) max);
    }

    /** The set has come apart at all — any piece damaged or broken. */
    public static boolean worn(List<ItemStack> suit) {
        for (ItemStack s : suit) {
            if (!s.isEmpty() && s.isDamageableItem() && (s.getDamageValue() > 0 || isBroken(s))) return true;
        }
        return false;
    }

    /** Whole again — clears the broken mark and all damage. */
    public static void repair(ItemStack stack) {
        if (stack.isEmpty()) return;
        stack.remove(FabRegistry.SUIT_BROKEN.get());
        if (stack.isDamageableItem()) stack.setDamageValue(0);
        SuitState.settle(stack);
    }

    /**
     * Takes over durability loss for a piece that wears down. Returns {@code true} when the loss
     * is handled here (creative players take none), {@code false} to leave the stack to vanilla.
     */
    public static boolean intercept(ItemStack stack, int amount, ServerLevel level, LivingEntity entity) {
        // Returning false leaves non-suit stacks and stacks without durability to vanilla's own
        // durability handling.
        if (!wearsDown(stack) || !stack.isDamageableItem()) return false; // not ours
        if (entity instanceof Player p && p.hasInfiniteMaterials()) return true; // creative: free
        // Run the blow through the durability enchantments first, as vanilla would.
        if (amount > 0 && level != null) amount = EnchantmentHelper.processDurabilityChange(level, stack, amount);
        if (amount > 0) wear(stack, amount, entity);
        return true;
    }

    /**
     * Take a hit: damage until only one point remains, then break. Only the wear up to that last
     * point is counted ({@link SuitState#onWear}).
     */
    public static void wear(ItemStack stack, int amount, LivingEntity wearer) {
        // A broken piece takes no further wear, so each piece breaks, and fires its break effects,
        // at most once until it is repaired.
        if (stack.isEmpty() || !stack.isDamageableItem() || amount <= 0 || isBroken(stack)) return;
        // A piece with a max of 1 gives last = 0, so the clamps below keep both the counted wear
        // and the stored damage at zero or above.
        int last = stack.getMaxDamage() - 1;             // the last point a suit can yield before breaking
        int next = stack.getDamageValue() + amount;
        // Only the wear up to the last point is counted: at 90 of 100 with a hit of 20, last is
        // 99, so 9 is counted and the remaining 11 are dropped.
        SuitState.onWear(stack, Math.min(amount, Math.max(0, last - stack.getDamageValue())));
        // Reaching exactly the last point also breaks the piece, so a stored damage value never
        // rests at last without the broken mark.
        if (next < last) {
            stack.setDamageValue(next);
            return;
        }
        // last point left, no more — mark it broken
        stack.setDamageValue(Math.max(0, last));
        SuitState.onBreak(stack);
        // The mark is set after the damage is pinned, so the piece never reaches max damage and
        // vanilla never destroys it.
        stack.set(FabRegistry.SUIT_BROKEN.get(), Boolean.TRUE);
        if (wearer != null && wearer.level() instanceof ServerLevel level) {
            level.playSound(null, wearer.getX(), wearer.getY() + 1.0, wearer.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
            level.playSound(null, wearer.getX(), wearer.getY() + 1.0, wearer.getZ(),
                    SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.8F, 0.6F);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, wearer.getX(), wearer.getY() + 1.0,
                    wearer.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
        }
        if (wearer instanceof ServerPlayer p)
            p.displayClientMessage(Component.translatable("message.melmelix.suit_broken.piece")
                    .withStyle(ChatFormatting.RED), true);
    }

    /** Breaks every damageable suit piece the wearer has on. */
    public static void breakWorn(LivingEntity entity) {
        for (EquipmentSlot slot : SuitRuntime.SLOTS) {
            ItemStack s = entity.getItemBySlot(slot);
            // Wearing a full max damage always reaches the last point, so every unbroken piece
            // breaks; pieces already broken are left alone.
            if (SuitDefence.suitPiece(s) && s.isDamageableItem()) wear(s, s.getMaxDamage(), entity);
        }
    }

    /** A broken piece keeps only {@link #ARMOUR_LEFT} of its armour and toughness. */
    @SubscribeEvent
    public static void onAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!isBroken(stack) || !wearsDown(stack)) return;
        // The list is copied first because replaceModifier changes the event's modifier list while
        // it is being iterated.
        for (var e : List.copyOf(event.getModifiers())) {
            if (!e.attribute().equals(Attributes.ARMOR)
                && !e.attribute().equals(Attributes.ARMOR_TOUGHNESS)) continue;
            var m = e.modifier();
            // The id, operation and slot are kept, so the reduced modifier takes the place of the
            // original rather than stacking with it. Example: 8 armour becomes 2.
            event.replaceModifier(e.attribute(),
                new AttributeModifier(m.id(), m.amount() * ARMOUR_LEFT, m.operation()), e.slot());
        }
    }

    /** The tooltip tells the truth: it won't protect you like it did. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!isBroken(stack) || !wearsDown(stack)) return;
        List<Component> lines = event.getToolTip();
        // Lines go in after the item name at index 0; an empty list puts them at the start
        // instead.
        int at = Math.min(1, lines.size());
        lines.add(at, Component.translatable("tooltip.melmelix.suit_broken")
            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        lines.add(at + 1,
            ExoArmorItem.is(stack) ? Component.translatable("tooltip.melmelix.exo_broken.hint")
                .withStyle(ChatFormatting.GRAY)
            : Component.translatable("tooltip.melmelix.suit_broken.hint")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * A broken piece in a worn suit (or a full Mark 1 set) leaves the suit offline. Checked every
     * ten ticks and told once; the notice re-arms once the suit is no longer offline.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The check runs only on every tenth tick to keep the per-tick cost low.
        if (player.tickCount % 10 != 0) return;
        boolean offline = broken(player)
            && (SuitRuntime.worn(player).isPresent() || Mark1Armor.fullSet(player));
        if (offline) {
            // add returns false when the player is already in the set, so the notice shows once
            // per offline spell.
            if (TOLD.add(player.getUUID()))
                player.displayClientMessage(Component.translatable("message.melmelix.suit_broken.offline")
                    .withStyle(ChatFormatting.RED), true);
        } else TOLD.remove(player.getUUID());
    }
}
