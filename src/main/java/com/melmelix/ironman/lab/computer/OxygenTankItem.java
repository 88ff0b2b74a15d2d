/*
 * Models a tank whose air lives in item durability: full air means zero damage, and air() and
 * setAir() convert between the two. Using the item swaps it into the single accessory slot through
 * AccessorySlot. It refuses the swap when the worn item carries a binding-style curse outside
 * creative, or when held and worn stacks match. The replaced item returns to the hand. The tooltip
 * reports current air against CAPACITY, and the durability bar stays visible in a fixed colour.
 */
package com.melmelix.ironman.lab.computer;

import com.melmelix.accessory.AccessorySlot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * Oxygen tank worn in the accessory slot. The air it holds is tracked as
 * durability: {@link #CAPACITY} units when full.
 */
public class OxygenTankItem extends Item {

    /**
     * Also the max damage, set in the constructor, so air() and setAir() scale against 300.
     */
    public static final int CAPACITY = 300;

    public OxygenTankItem(Properties properties) {
        super(properties.durability(CAPACITY));
    }

    public static int air(ItemStack stack) {
        // With 120 damage, air is 300 - 120 = 180.
        return stack.getMaxDamage() - stack.getDamageValue();
    }

    public static void setAir(ItemStack stack, int air) {
        // Out-of-range values are clamped. setAir(400) stores 0 damage (full tank), and setAir(-5)
        // stores 300 damage (empty tank).
        int a = Math.max(0, Math.min(stack.getMaxDamage(), air));
        stack.setDamageValue(stack.getMaxDamage() - a);
    }

    /** No anvil repair. */
    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }

    // The air-gauge bar: always shown, light blue.
    @Override
    public boolean isBarVisible(ItemStack stack) { return true; }

    @Override
    public int getBarColor(ItemStack stack) { return 0x5EC8FF; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = AccessorySlot.get(player);
        // A binding-cursed worn item stays on outside creative.
        if (EnchantmentHelper.has(worn, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
                && !player.isCreative()) {
            // Fails without changing either slot.
            return InteractionResultHolder.fail(held);
        }
        // Identical held and worn stacks leave nothing to swap.
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        if (!level.isClientSide) {
            // The sound and the action-bar message happen server-side only. A null player argument
            // makes everyone nearby, including the wearer, hear the sound.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 1f);
            // Action-bar notice.
            player.displayClientMessage(Component.translatable("message.melmelix.oxygen_tank.worn")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // The swapped-out item goes back to the hand; creative keeps the held tank.
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        // The order matters: worn is cleared into back before the slot is overwritten. In creative
        // the slot gets a one-item copy and the held stack stays intact. Otherwise copyAndClear
        // moves the tank out of the hand.
        AccessorySlot.set(player, player.isCreative() ? held.copyWithCount(1) : held.copyAndClear());
        // Back becomes the hand item. It is the old worn item, or, when nothing was worn, the held
        // stack, which is empty by now outside creative.
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The air line takes two arguments, current air and CAPACITY, for example 180 and 300.
        tooltip.add(Component.translatable("tooltip.melmelix.oxygen_tank.air",
                air(stack), CAPACITY).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.melmelix.oxygen_tank.slot")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.oxygen_tank.water")
                .withStyle(ChatFormatting.GRAY));
        // The refill line is passed the fixed number 5 as its argument.
        tooltip.add(Component.translatable("tooltip.melmelix.oxygen_tank.refill",
                5).withStyle(ChatFormatting.DARK_GRAY));
    }
}
