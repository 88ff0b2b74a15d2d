/*
 * Defines the herb item. Using it from the hand defers entirely to CoreSlot.equip, and the
 * enchantment glint is always off. Its tooltip reads the PantherState component from the stack to
 * report the suit, treating a stack with no state as PantherState.EMPTY.
 */
package com.melmelix.panther;

import com.melmelix.accessory.CoreSlot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * <p>The <em>Heart-Shaped Herb</em>, the Panther's item.
 *
 * <p>Using the herb from the hand equips it into its slot (see
 * {@link CoreSlot}). Its tooltip shows the state of the suit it carries.
 */
public class HeartHerbItem extends Item {

    public HeartHerbItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return CoreSlot.equip(level, player, hand);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Returning false suppresses the glint even when the stack is enchanted.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.melmelix.heart_shaped_herb").withColor(0x9B5CFF));
        tooltip.add(Component.translatable("tooltip.melmelix.heart_shaped_herb.power")
                .withStyle(ChatFormatting.GRAY));
        PantherState s = stack.get(PantherRegistry.STATE.get());
        PantherState w = s == null ? PantherState.EMPTY : s;
        if (w.regrowing()) {
            // The regrow wait is the wear's share of the pool, times 3600 ticks, over 20 ticks a
            // second, rounded up and at least 1. For example, wear at half the pool gives 0.5 *
            // 3600 / 20 = 90 seconds, shown as "1:30".
            int secs = Math.max(1, Mth.ceil((float) w.wear() / PantherSuitWear.pool()
                    * 3600f / 20f));
            tooltip.add(Component.translatable("tooltip.melmelix.heart_shaped_herb.suit_regrowing",
                    String.format("%d:%02d", secs / 60, secs % 60)).withStyle(ChatFormatting.RED));
        } else if (w.variant() != 1) {
            // Integrity is taken as a fraction and rounded to a whole percent, so 0.874 shows as
            // 87.
            tooltip.add(Component.translatable("tooltip.melmelix.heart_shaped_herb.suit",
                    Math.round(PantherSuitWear.integrity(w) * 100f)).withStyle(ChatFormatting.DARK_GRAY));
        }
        // Tests s rather than w, so a stack with no stored state never gets this line.
        if (s != null && s.variant() == 1) {
            tooltip.add(Component.translatable("tooltip.melmelix.heart_shaped_herb.tchaka")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
