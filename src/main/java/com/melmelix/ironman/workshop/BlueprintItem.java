/*
 * Holds a suit-piece index and turns it into tooltip lines: after the default lines it appends the
 * gray SuitRecipe.needs(piece) text and then a dark-gray translatable hint.
 */
package com.melmelix.ironman.workshop;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A suit-piece blueprint; its tooltip lists what the piece needs. */
public class BlueprintItem extends Item {

    /** Index of the suit piece, as used by SuitRecipe.needs. */
    private final int piece;

    public BlueprintItem(int piece, Properties properties) {
        super(properties);
        this.piece = piece;
    }

    public int piece() {
        return piece;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The gray style is applied to a copy, leaving the component that needs returns unchanged.
        tooltip.add(SuitRecipe.needs(piece).copy().withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melmelix.blueprint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
