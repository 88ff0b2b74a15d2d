package com.melmelix.space.planet.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A quest item with a lore line in its tooltip. {@code relic} ones
 * shimmer like enchanted items and carry an extra hint line.
 */
public class RelicItem extends Item {
    private final boolean relic;

    public RelicItem(Properties props, boolean relic) {
        super(props);
        this.relic = relic;
    }

    public boolean relic() {
        return relic;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Relic items always shimmer; other items shimmer only when the base Item would, for
        // example when enchanted.
        return relic || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tip, TooltipFlag flag) {
        // Every item gets a lore line keyed by its description id with ".lore" appended, so each
        // one needs that translation.
        tip.add(Component.translatable(getDescriptionId() + ".lore")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if (relic) {
            tip.add(Component.translatable("item.melmelix.relic.hint")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
