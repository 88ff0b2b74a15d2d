/*
 * Cloak item built on CapeItem and the LevitationCloak interface. It supplies a default dye color
 * and the elytra equip sound. Below the inherited tooltip lines it appends five translated ones.
 */
package com.melmelix.mystic.cloak;

import com.melmelix.item.CapeItem;
import com.melmelix.mystic.LevitationCloak;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Cloak of Levitation's item.
 */
public class LevitationCloakItem extends CapeItem implements LevitationCloak {

    /** Default dye color. */
    public static final int DEFAULT_COLOR = 0xA0202C;

    public LevitationCloakItem(Properties properties) {
        super(properties);
    }

    @Override
    public int defaultColor() {
        // The fixed default dye color this subclass hands to the CapeItem base.
        return DEFAULT_COLOR;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_ELYTRA;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Super runs first, so the five cloak lines land after whatever CapeItem adds.
        super.appendHoverText(stack, context, tooltip, flag);
        // The first line is gold and the remaining four are gray; the keys are numbered 1 to 5 in
        // display order.
        tooltip.add(Component.translatable("tooltip.melmelix.cloak_of_levitation.1").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.melmelix.cloak_of_levitation.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.cloak_of_levitation.3").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.cloak_of_levitation.4").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.cloak_of_levitation.5").withStyle(ChatFormatting.GRAY));
    }
}
