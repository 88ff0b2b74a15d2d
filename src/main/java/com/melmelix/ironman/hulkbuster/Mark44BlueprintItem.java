package com.melmelix.ironman.hulkbuster;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Mark 44 schematic sheet.  One registered item covers every piece; the piece index
 * is read from the stack.
 */
public class Mark44BlueprintItem extends Item {

    /**
     * The piece is read from each stack at use, so the item keeps no state of its own.
     */
    public Mark44BlueprintItem(final Properties properties) {
        super(properties);
    }

    /** A sheet carrying a piece is named after it; one without keeps the plain item name. */
    @Override
    public Component getName(final ItemStack stack) {
        // The piece is negative when the stack carries none; that case keeps the plain name.
        int piece = Mark44Pieces.piece(stack);
        return piece < 0 ? super.getName(stack)
            : Component.translatable(
                "item.melmelix.mark44_blueprint.piece", Mark44Pieces.pieceName(piece));
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context,
                                final List<Component> tooltip,
                                final TooltipFlag flag) {
        // The parent lines come first, so the two lines below always follow them.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable(
                "tooltip.melmelix.mark44_blueprint")
            .withStyle(ChatFormatting.GRAY));
        // A sheet with no piece (negative index) gets the legacy line; any sheet with a piece gets
        // the cost line instead.
        tooltip.add(Component.translatable(
                Mark44Pieces.piece(stack) < 0
                    ? "tooltip.melmelix.mark44_blueprint.legacy"
                    : "tooltip.melmelix.mark44_blueprint.cost")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
