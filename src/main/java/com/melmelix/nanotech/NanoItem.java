/*
 * Uses one item class for two nano items, chosen by Kind; the kinds differ only in which tooltip
 * keys they add.
 */
package com.melmelix.nanotech;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The two simple nano items, each with a two-line tooltip.
 */
public class NanoItem extends Item {

    public enum Kind {
        VIAL,
        LIQUID
    }

    private final Kind kind;

    public NanoItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // VIAL uses the nanite_vial stem and LIQUID uses nano_liquid, so a VIAL shows
        // item.melmelix.nanite_vial.desc1 in grey, then desc2 in dark grey.
        String base = "item.melmelix."
                + (kind == Kind.VIAL ? "nanite_vial" : "nano_liquid")
                + ".desc";
        lines.add(Component.translatable(base + "1").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable(base + "2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
