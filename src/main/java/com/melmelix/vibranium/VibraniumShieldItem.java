package com.melmelix.vibranium;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * The vibranium shield.
 *
 * <p>Held, it blocks like a shield until it breaks; a broken shield can't be raised until repaired
 * with a vibranium ingot. It can be thrown from an active block (see {@link ThrownVibraniumShield}),
 * and perfect blocks are handled by {@link ShieldParry}. Dropped, it becomes a
 * {@link HeavyItemEntity}.</p>
 */
public class VibraniumShieldItem extends ShieldItem {

    /** Maximum durability of the shield. */
    public static final int DURABILITY = 3000;

    public VibraniumShieldItem(Properties properties) {
        super(properties);
    }

    /** Whether the stack is a vibranium shield. */
    public static boolean is(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof VibraniumShieldItem;
    }

    /**
     * Broken once damage reaches one below max; the shield never wears past that point and is
     * repaired with a vibranium ingot.
     */
    public static boolean broken(ItemStack stack) {
        // With DURABILITY 3000 the shield is broken at 2999 damage.
        return is(stack) && stack.isDamageableItem() && stack.getDamageValue() >= stack.getMaxDamage() - 1;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The reason belongs on screen: vanilla's silent refusal reads like the shield not working.
        if (broken(stack)) {
            if (player instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("message.melmelix.vibranium_shield.broken")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        return super.use(level, player, hand);
    }

    /**
     * Server side of a throw request: a raised, unbroken shield off cooldown is lowered and wound up
     * for a throw, unless the player is charging or locked in a move.
     */
    public static void requestThrow(ServerPlayer sp) {
        if (!sp.isAlive() || sp.isSpectator() || !sp.isUsingItem()) return;
        ItemStack stack = sp.getUseItem();
        if (!is(stack) || broken(stack)
                || sp.getCooldowns().isOnCooldown(stack.getItem())
                || ShieldCharge.charging(sp) || SoldierMoves.locked(sp)) return;
        InteractionHand hand = sp.getUsedItemHand();
        // Stops the block first so the wind-up doesn't run while the shield is still raised.
        sp.stopUsingItem();
        ThrownVibraniumShield.windUp(sp, hand);
    }

    @Override
    public boolean hasCustomEntity(ItemStack stack) {
        // Makes the world call createEntity when the stack is dropped, swapping the ordinary item
        // entity for a heavy one.
        return true;
    }

    @Override
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        return HeavyItemEntity.replacing(level, location, stack);
    }

    /** A broken shield can't perform any action, blocking included. */
    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility action) {
        // Refusing every ability also stops a broken shield blocking if it is somehow already
        // raised.
        return !broken(stack) && super.canPerformAction(stack, action);
    }

    @Override
    public boolean isValidRepairItem(ItemStack original, ItemStack repair) {
        return repair.is(LabComputerRegistry.VIBRANIUM_INGOT.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        if (broken(stack)) {
            tooltip.add(Component.translatable("tooltip.melmelix.vibranium_shield.broken")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            tooltip.add(Component.translatable("tooltip.melmelix.vibranium_shield.broken.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.melmelix.vibranium_shield.controls")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.vibranium_shield.controls2")
                .withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    /** Whether this stack is managed by the wear system below. */
    public static boolean intercept(ItemStack stack, int amount, ServerLevel level, LivingEntity holder) {
        // The amount, level and holder are not consulted; only the stack decides.
        return is(stack) && stack.isDamageableItem();
    }

    /**
     * Applies durability damage to a vibranium shield. Players with infinite materials take none;
     * with a level, the amount goes through the enchantment durability processing first.
     */
    public static void blastWear(ItemStack stack, int amount, ServerLevel level, LivingEntity holder) {
        if (!is(stack) || !stack.isDamageableItem() || amount <= 0) return;
        if (holder instanceof Player p && p.hasInfiniteMaterials()) return;
        // Enchantments such as Unbreaking can reduce the amount to zero, which the next check
        // catches.
        if (level != null) amount = EnchantmentHelper.processDurabilityChange(level, stack, amount);
        if (amount > 0) wear(stack, amount, holder);
    }

    /**
     * Wear the shield without ever reaching zero durability. An amount that would reach the last
     * point leaves the shield broken at max damage minus one, lowers it, and plays the break effects.
     */
    public static void wear(ItemStack stack, int amount, LivingEntity holder) {
        if (!is(stack) || amount <= 0 || broken(stack)) return;
        // A max damage of 0 gives -1 here; the later Math.max keeps the stored damage from going
        // negative.
        int last = stack.getMaxDamage() - 1;
        int next = stack.getDamageValue() + amount;
        // Example at max 3000: damage 2990 plus 5 stays at 2995; plus 20 would pass 2999 and is
        // clamped to it.
        if (next < last) {
            stack.setDamageValue(next);
            return;
        }
        stack.setDamageValue(Math.max(0, last));
        if (holder == null) return;
        // Only lowers the shield if the broken stack is the very one in use.
        if (holder.isUsingItem() && holder.getUseItem() == stack) holder.stopUsingItem();
        if (holder.level() instanceof ServerLevel level) {
            level.playSound(null, holder.getX(), holder.getY() + 1, holder.getZ(),
                    SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0f, 0.6f);
            level.playSound(null, holder.getX(), holder.getY() + 1, holder.getZ(),
                    SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 0.8f, 0.6f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    holder.getX(), holder.getY() + 1, holder.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
        }
        if (holder instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("message.melmelix.vibranium_shield.broke")
                    .withStyle(ChatFormatting.RED), true);
        }
    }
}
