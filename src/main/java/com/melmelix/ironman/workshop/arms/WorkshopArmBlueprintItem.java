package com.melmelix.ironman.workshop.arms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The workshop arm's blueprint. Read at the workbench once the arm is researched, it teaches the
 * arm's recipe (WorkbenchUnlocks).
 */
public class WorkshopArmBlueprintItem extends Item {
    public WorkshopArmBlueprintItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.melmelix.workshop_arm_blueprint")
                .withStyle(ChatFormatting.GRAY));
    }
}
