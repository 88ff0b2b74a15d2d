package com.melmelix.nanotech;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The nano reactor, the finished piece of the {@link NanoSets#REACTOR} bench build. It carries a
 * two-line tooltip like the simple nano items.
 */
public class NanoReactorItem extends Item {

    public NanoReactorItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.melmelix.nano_reactor.desc1").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.melmelix.nano_reactor.desc2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
